/*
 * Contract for items that can be selected, activated and told their index.
 */
package unnamed;

public interface Selectable {
    void setSelected(boolean selected);

    boolean isSelected();

    void onActivate();

    void setIndex(int index);
}
