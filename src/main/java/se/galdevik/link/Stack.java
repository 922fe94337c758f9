package se.galdevik.link;

import java.util.ArrayList;

/**
 * An immutable class holding a note stack info.
 */

public final class Stack {
    final int mId;
    final String mName;
    final Label mLabel;
    final ArrayList<Note> mNotes;

    /**
     * The notes list is kept by reference and getNotes returns that same list, so changes made
     * through either are seen by both.
     */
    public Stack(final int id, final String name, final Label label, final ArrayList<Note> notes) {
        mId = id;
        mName = name;
        mLabel = label;
        mNotes = notes;
    }

    /**
     * Get the internal database id for this stack.
     *
     * @return id.
     */
    public int getId() {
        return mId;
    }

    /**
     * Get name.
     *
     * @return name.
     */
    public String getName() {
        return mName;
    }

    /**
     * Get the <code>Label</code> assigned to this stack.
     *
     * @return label.
     */
    public Label getLabel() {
        return mLabel;
    }

    /**
     * Get all <code>Notes</code> of this stack.
     *
     * @return notes.
     */
    public ArrayList<Note> getNotes() {
        return mNotes;
    }

    /**
     * mNotes goes through ArrayList.toString, which calls Note.toString on each note, so the
     * output grows with the note count.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Stack{");
        sb.append("mId=").append(mId);
        sb.append(",mName=").append(mName);
        sb.append(",mLabel=").append(mLabel);
        sb.append(",mNotes=").append(mNotes);
        sb.append("}");
        return sb.toString();
    }
}
