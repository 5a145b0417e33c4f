/* Stand-in for the platform (not part of the permission module): visibility values of a list column
   (NOT hides it). */
package kd.bos.form;

public enum ListVisible {
    NOT(0), DEFAULT(1);

    private final int visible;

    ListVisible(int visible) {
        this.visible = visible;
    }

    public int getVisible() {
        return visible;
    }
}
