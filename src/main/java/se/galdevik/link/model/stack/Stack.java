/*
 * Holds one stack of notes in memory: id, name, creation timestamp, image file, expected note
 * count, share bit flags, label and note list. The Parcel methods carry every field except the
 * note list. Share targets are combined with bitwise OR so a stack can be shared to several at
 * once, and getSharedSet turns those bits into an enum set. Loaders fill the note list after
 * reading the stack row, and the persistence helpers split that list by each note's shouldPersist
 * flag.
 */
package se.galdevik.link.model.stack;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import se.galdevik.link.ShareType;
import se.galdevik.link.model.label.Label;
import se.galdevik.link.model.note.Note;

public class Stack implements Parcelable {

    public static final String KEY_NR_OF_NOTES = "mNrOfNotes";
    /**
     * -1 is the value until setId or a parcel supplies an id.
     */
    private long mId = -1;
    private String mName;
    private long mTimestamp;
    private String mFileName;
    private int mNrOfNotes;
    /**
     * Bit set of ShareType flags; 0 means shared nowhere.
     */
    private int mShared = 0;
    private Label label;
    /**
     * Starts empty so size and getFirstNote work before setNotes; setNotes stores the given list
     * reference itself.
     */
    private List<Note> notes = new ArrayList<>();

    public Stack() {
        // Creation time in milliseconds, which equals and hashCode also rely on.
        mTimestamp = new Date().getTime();
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public String getDate(){
        // Two-digit day, full English month name and four-digit year; a new formatter is built on
        // each call.
        SimpleDateFormat formatter = new SimpleDateFormat("dd MMMM yyyy", Locale.ENGLISH);
        return formatter.format(mTimestamp);
    }

    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    public Label getLabel() {
        return label;
    }

    public void setLabel(Label label) {
        this.label = label;
    }

    public List<Note> getNotes() {
        return notes;
    }

    public void setNotes(List<Note> notes) {
        this.notes = notes;
    }

    /**
     * Picks the lowest stack index rather than list position; the strict comparison keeps the
     * earlier note on ties, and an empty list gives null.
     */
    public Note getFirstNote() {
        if (notes.isEmpty()) {
            return null;
        }
        int index = notes.get(0).getStackIndex();
        Note first = notes.get(0);
        for (Note note : notes) {
            if (note.getStackIndex() < index) {
                index = note.getStackIndex();
                first = note;
            }
        }
        return first;
    }

    /**
     * Goes by list position only, unlike getFirstNote.
     */
    public Note getLastNote() {
        return (notes.size() >= 1) ? notes.get(notes.size() - 1) : null;
    }

    public String getImageFileName() {
        return mFileName;
    }

    public void setImageFileName(String fileName) {
        mFileName = fileName;
    }

    public String getImageFilePath() {
        return "file://" + mFileName;
    }

    public String getImageThumbnailFilePath() {
        return "file://" + mFileName + ".thumb";
    }

    public int size() {
        return notes.size();
    }

    /**
     * Stored separately from size(), which counts only the notes actually loaded.
     */
    public int getExpectedNoteCount() {
        return mNrOfNotes;
    }

    public void setExpectedNoteCount(int count) {
        mNrOfNotes = count;
    }

    public int indexOf(Note note) {
        return notes.indexOf(note);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Stack> CREATOR = new Parcelable.Creator<Stack>() {

        @Override
        public Stack createFromParcel(Parcel in) {
            // Fields must be read in exactly the order writeToParcel writes them; notes are not
            // parceled, so the recreated stack has an empty list.
            Stack stack = new Stack();

            stack.mId = in.readLong();
            stack.mName = in.readString();
            stack.mTimestamp = in.readLong();
            stack.mFileName = in.readString();
            stack.mNrOfNotes = in.readInt();
            stack.mShared = in.readInt();
            stack.label = in.readParcelable(Label.class.getClassLoader());

            return stack;
        }

        @Override
        public Stack[] newArray(int i) {
            return new Stack[i];
        }
    };

    public void addNote(final Note note) {
        notes.add(note);
    }

    public Note[] getNotesArray() {
        List<Note> notes = getNotes();
        return notes.toArray(new Note[notes.size()]);
    }

    public String[] getFilenames() {
        final String[] filenames = new String[getNotes().size()];
        final List<Note> notes = getNotes();
        for (int i = 0; i < notes.size(); i++) {
            filenames[i] = notes.get(i).getImageFileName();
        }
        return filenames;
    }

    /**
     * Maps each int flag that is set to its matching enum constant.
     */
    public EnumSet<ShareType> getSharedSet() {
        EnumSet<ShareType> shared = EnumSet.noneOf(ShareType.class);
        if (isSharedTo(se.galdevik.link.model.share.ShareType.MAIL)) {
            shared.add(ShareType.MAIL);
        }
        if (isSharedTo(se.galdevik.link.model.share.ShareType.DROPBOX)) {
            shared.add(ShareType.DROPBOX);
        }
        if (isSharedTo(se.galdevik.link.model.share.ShareType.EVERNOTE)) {
            shared.add(ShareType.EVERNOTE);
        }
        return shared;
    }

    public int getShared() {
        return mShared;
    }

    public void setShared(final int shared) {
        mShared = shared;
    }

    public void addShared(final int type) {
        // OR sets the bits: flags 0, add MAIL (1) then DROPBOX (4), gives 5.
        mShared = (mShared | type);
    }

    public void removeShared(final int type) {
        // AND with the inverted mask clears the bits: 5 with MAIL removed gives 4.
        mShared = (mShared & ~type);
    }

    public boolean isShared() {
        return (mShared != 0);
    }

    public boolean isSharedTo(final int shareType) {
        // True if any bit of the argument is set, so a combined mask such as MAIL|DROPBOX matches
        // when either one is shared.
        return ((shareType & mShared) != 0);
    }

    // Hash is based on the timestamp, which equals compares
    @Override
    public int hashCode() {
        return Long.hashCode(mTimestamp);
    }

    @Override
    public boolean equals(Object o) {
        // Labels match when both are null or when their ids are equal, and names are compared
        // null-safely. The thumbnail path is never null because concatenation yields a string. Id
        // and share flags are not compared.
        if (o instanceof Stack) {
            Stack s = (Stack) o;
            if (s.getTimestamp() == this.getTimestamp() &&
                    s.getNotes().equals(this.getNotes()) &&
                    (s.getLabel() == null ? this.getLabel() == null
                            : this.getLabel() != null && s.getLabel().getId() == this.getLabel().getId()) &&
                    s.getImageThumbnailFilePath().equals(this.getImageThumbnailFilePath()) &&
                    Objects.equals(s.getName(), this.getName()) &&
                    s.getExpectedNoteCount() == this.getExpectedNoteCount()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "Stack " + getId() + " name: " + getName() + " notes: " + getNotes().size();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the read order in CREATOR.
        dest.writeLong(mId);
        dest.writeString(mName);
        dest.writeLong(mTimestamp);
        dest.writeString(mFileName);
        dest.writeInt(mNrOfNotes);
        dest.writeInt(mShared);
        dest.writeParcelable(label, flags);
    }

    public boolean hasPersistableNotes() {
        // A null or empty list counts as having nothing to persist.
        if (this.notes == null || this.notes.isEmpty()) {
            return false;
        }
        for (Note note : this.notes) {
            if (note.shouldPersist()) {
                return true;
            }
        }
        return false;
    }

    public ArrayList<Note> getNotesToPersist() {
        ArrayList<Note> tempList = new ArrayList<>(notes.size());
        for (Note note : notes) {
            if (note.shouldPersist()) {
                tempList.add(note);
            }
        }
        return tempList;
    }

    /**
     * Returns the notes whose shouldPersist is false, the complement of getNotesToPersist.
     */
    public ArrayList<Note> getPersistedNotes() {
        ArrayList<Note> tempList = new ArrayList<>(notes.size());
        for (Note note : notes) {
            if (!note.shouldPersist()) {
                tempList.add(note);
            }
        }
        return tempList;
    }
}
