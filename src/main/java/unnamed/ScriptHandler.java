/*
 * Declares a status byte, a count and a message callback taking a scope and a SpriteSet.
 */
package unnamed;

public interface ScriptHandler {
   public byte getStatus();
   public int getCount();
   public void onMessage(String scope, SpriteSet action);
}
