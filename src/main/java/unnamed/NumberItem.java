/*
 * Screen element that shows an integer as glyphs from a sprite sheet. setImage picks the sheet and
 * layout, setValue parses and formats the number, and draw renders it through
 * GameUtil.drawDigitString at a position summed from the element's values array. Negative numbers
 * use a separate glyph frame, while the signed flag decides which sign character, if any, appears
 * in the text. Nothing is drawn until both a sheet and text are set.
 */
package unnamed;

public class NumberItem extends Element implements Paintable {
   public SpriteSheet icon;
   public String text;
   public int value;
   public int frame;
   public int negativeFrame;
   public int spacing;
   public int anchor;
   public boolean signed;

   public NumberItem(Scene host, int id, int[] values, String tag) {
      super(host, id, values, tag);
   }

   /**
    * Creates a copy attached to the given host with id 0 and the same tag, and lets copyTo carry
    * over the base element state. It then copies every digit-display field; the sprite sheet
    * reference is shared, not cloned.
    */
   public Element duplicate(Scene host) {
      NumberItem copy = new NumberItem(host, 0, this.cloneValues(), this.tag);
      this.copyTo(copy);
      copy.icon = this.icon;
      copy.text = this.text;
      copy.value = this.value;
      copy.frame = this.frame;
      copy.negativeFrame = this.negativeFrame;
      copy.spacing = this.spacing;
      copy.anchor = this.anchor;
      copy.signed = this.signed;
      return copy;
   }

   /**
    * A null name leaves the sheet and all layout fields unchanged, so in that case every other
    * argument is ignored.
    */
   public void setImage(String name, boolean signed, int frame, int negativeFrame, int spacing, int anchor) {
      if(name != null) {
         this.icon = ((SpriteSheet) GameUtil.getObjectSetting(name));
         this.frame = frame;
         this.negativeFrame = negativeFrame;
         this.spacing = spacing;
         this.anchor = anchor;
         this.signed = signed;
      }
   }

   /**
    * Parses the text as a decimal int; a non-numeric string makes Integer.parseInt throw
    * NumberFormatException. It then rebuilds the text in canonical form. With signed set, "-5"
    * stays "-5" and "007" becomes "+7". With it clear, "-5" becomes "5", so only the choice of
    * negativeFrame in draw tells a negative apart, and "007" becomes "7". A null text keeps the
    * previous value and hides the number in draw.
    */
   public void setValue(String text) {
      this.text = text;
      if(this.text != null) {
         this.value = Integer.parseInt(text);
         if(this.value < 0) {
            if(this.signed) {
               this.text = new StringBuffer().append("-").append(-this.value).toString();
            } else {
               this.text = new StringBuffer().append("").append(-this.value).toString();
            }
         } else if(this.signed) {
            this.text = new StringBuffer().append("+").append(this.value).toString();
         } else {
            this.text = new StringBuffer().append("").append(this.value).toString();
         }
      }
   }

   /**
    * The x position is the sum of entries 7, 9 and 31 of the inherited values array, and the y
    * position the sum of entries 8, 10 and 32. The sign of the parsed value picks negativeFrame or
    * frame, and spacing and anchor pass through unchanged.
    */
   public void draw() {
      if(this.icon != null && this.text != null) {
         if(this.value < 0) {
            GameUtil.drawDigitString(NetTask.screenGraphics, this.icon, this.negativeFrame, this.text, this.values[7] + this.values[9] + this.values[31], this.values[8] + this.values[10] + this.values[32], this.spacing, this.anchor);
         } else {
            GameUtil.drawDigitString(NetTask.screenGraphics, this.icon, this.frame, this.text, this.values[7] + this.values[9] + this.values[31], this.values[8] + this.values[10] + this.values[32], this.spacing, this.anchor);
         }
      }
   }
}
