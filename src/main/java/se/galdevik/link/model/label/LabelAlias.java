/*
 * Two special label entries, each mapped to a fixed negative int.
 */
package se.galdevik.link.model.label;

public enum LabelAlias {

    ALL_NOTES(-1), EDIT_LABEL(-2);

    private int value;

    private LabelAlias(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
