/*
 * Holds a label's name, id, color, list position, dirty and selected flags and note count, and
 * carries them between components through a Parcel. The two createFrom factories copy id, name,
 * color and position from se.galdevik.link.Label objects, so the dirty flag, selected flag and
 * note count keep their defaults. equals and hashCode compare every field except the note count.
 * The Parcel code writes and reads all seven fields in one fixed order.
 */
package se.galdevik.link.model.label;

import android.graphics.drawable.ColorDrawable;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Label implements Parcelable {

    public static final String KEY_LABEL_ID = "label";

    private String mName;
    /**
     * -1 is the value isNew treats as new, so a label stays new until setId gives it another id.
     */
    private long mId = -1;
    private int mColor;
    private boolean mDirty;
    private boolean selected;

    /**
     * Stays -1 until setNoteCount is called; it travels through the Parcel but takes no part in
     * equals or hashCode.
     */
    private int mNoteCount = -1;
    private int position;

    public static Label createFrom(se.galdevik.link.Label legacyLabel) {
        Label label = new Label();
        label.setId(legacyLabel.getId());
        label.setName(legacyLabel.getName());
        label.setColor(legacyLabel.getColor());
        label.setPosition(legacyLabel.getPosition());
        return label;
    }

    public static ArrayList<Label> createFrom(ArrayList<se.galdevik.link.Label> legacyLabels) {
        // The output keeps the input order, with index i copied from index i; a null list throws
        // NullPointerException at size().
        ArrayList<Label> labels = new ArrayList<Label>(legacyLabels.size());
        int length = legacyLabels.size();
        for (int i = 0; i < length; i++) {
            se.galdevik.link.Label legacyLabel = legacyLabels.get(i);
            labels.add(createFrom(legacyLabel));
        }
        return labels;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public int getColor() {
        return mColor;
    }

    public int getColorDrawable() {
        // Wraps the color in a fresh ColorDrawable and reads it back; with the drawable's default
        // full alpha this gives the same int as getColor.
        return new ColorDrawable(getColor()).getColor();
    }

    public void setColor(int color) {
        mColor = color;
    }

    public boolean isDirty() {
        return mDirty;
    }

    public void setDirty(boolean dirty) {
        mDirty = dirty;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public String toString() {
        return "Label [mName=" + mName + ", mId=" + mId + ", mColor=" + mColor
                + ", mDirty=" + mDirty + ", selected=" + selected + ", position=" + position + "]";
    }

    @Override
    public int hashCode() {
        // Folds fields with the usual 31 multiplier: booleans add 1231 or 1237, and the long id
        // adds the xor of its two halves. It must use the same fields as equals, which is why
        // mNoteCount is left out.
        final int prime = 31;
        int hash = 1;

        hash = prime * hash + mColor;
        hash = prime * hash + (mDirty ? 1231 : 1237);
        hash = prime * hash + (int) (mId ^ (mId >>> 32));
        hash = prime * hash + ((mName == null) ? 0 : mName.hashCode());
        hash = prime * hash + position;
        hash = prime * hash + (selected ? 1231 : 1237);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // Check identity
        if (this == object) {
            return true;
        }

        // Check null
        if (object == null) {
            return false;
        }

        // Check class
        if (getClass() != object.getClass()) {
            return false;
        }

        // Check fields
        Label other = (Label) object;
        // The note count is not compared, so two labels that differ only in count are equal.
        if (mColor != other.mColor) {
            return false;
        }
        if (mDirty != other.mDirty) {
            return false;
        }
        if (mId != other.mId) {
            return false;
        }
        if (mName == null) {
            if (other.mName != null) {
                return false;
            }
        } else if (!mName.equals(other.mName)) {
            return false;
        }
        if (position != other.position) {
            return false;
        }
        if (selected != other.selected) {
            return false;
        }

        // All the same.
        return true;
    }

    public void setNoteCount(int noteCount) {
        mNoteCount = noteCount;
    }

    public int getNoteCount() {
        return mNoteCount;
    }

    /**
     * Matches the exact, case-sensitive name "Unsorted"; a null name gives false rather than
     * throwing.
     */
    public boolean isUnsorted() {
        return "Unsorted".equals(getName());
    }

    public boolean isNew() {
        return getId() == -1;
    }

    /**
     * Reads fields in the order writeToParcel writes them: name, id, color, dirty, selected,
     * position, note count.
     */
    public static final Parcelable.Creator<Label> CREATOR = new Parcelable.Creator<Label>() {

        @Override
        public Label createFromParcel(Parcel source) {
            Label label = new Label();

            label.mName = source.readString();
            label.mId = source.readLong();
            label.mColor = source.readInt();
            // Booleans travel as ints, and any positive value reads back as true.
            label.mDirty = source.readInt() > 0 ? true : false;
            label.selected = source.readInt() > 0 ? true : false;

            label.position = source.readInt();
            label.mNoteCount = source.readInt();

            return label;
        }

        @Override
        public Label[] newArray(int size) {
            return new Label[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep this order in step with createFromParcel; changing one side alone shifts every
        // later field.
        dest.writeString(mName);
        dest.writeLong(mId);
        dest.writeInt(mColor);
        dest.writeInt(mDirty ? 1 : 0);
        dest.writeInt(selected ? 1 : 0);

        dest.writeInt(position);
        dest.writeInt(mNoteCount);
    }

}
