package se.galdevik.link.model.note;

import se.galdevik.link.R;

/**
 * Maps a paper type index to a string resource id.
 */
public class NoteType {
    
    /**
     * 31 entries for indices 0..30, all filled by the static block.
     */
    static private NoteType[] sTypes = new NoteType[31];
    /** Resource string usage of note */
    private int mUsage;

    /** Table used to convert from mType value to string resource value */
    static {
        // 0 is unused in NCode (set it to something)
        sTypes[0] = new NoteType(R.string.note_type_unused);
        // Notebook - phone grid
        sTypes[1] = new NoteType(R.string.note_type_a4_phone_grid);
        // Notebook - dot pattern
        sTypes[2] = new NoteType(R.string.note_type_a4_dots);
        // Notebook - isometric pattern.
        sTypes[3] = new NoteType(R.string.note_type_a4_isometric);
        // Notebook - Lined Ruling.
        sTypes[4] = new NoteType(R.string.note_type_a4_lined);
        // Notebook - Squared Grid.
        sTypes[5] = new NoteType(R.string.note_type_a4_squared);
        // Notebook - A5 lined
        sTypes[6] = new NoteType(R.string.note_type_a5_lined);
        // Notebook - A5 squared
        sTypes[7] = new NoteType(R.string.note_type_a5_squared);
        // Notebook - Lined Ruling
        sTypes[8] = new NoteType(R.string.note_type_a4_lined);
        // Notebook - Squared Grid
        sTypes[9] = new NoteType(R.string.note_type_a4_squared);
        // Notebook - A5 lined
        sTypes[10] = new NoteType(R.string.note_type_a5_lined);
        // Codes with no paper of their own map to the unused string.
        sTypes[11] = new NoteType(R.string.note_type_unused);
        sTypes[12] = new NoteType(R.string.note_type_unused);
        sTypes[13] = new NoteType(R.string.note_type_unused);
        sTypes[14] = new NoteType(R.string.note_type_unused);
        // A5 dots
        sTypes[15] = new NoteType(R.string.note_type_a5_dots);
        sTypes[16] = new NoteType(R.string.note_type_unused);
        sTypes[17] = new NoteType(R.string.note_type_unused);
        sTypes[18] = new NoteType(R.string.note_type_unused);
        // Whiteboard
        sTypes[19] = new NoteType(R.string.note_type_whiteboard);
        sTypes[20] = new NoteType(R.string.note_type_unused);
        sTypes[21] = new NoteType(R.string.note_type_unused);
        sTypes[22] = new NoteType(R.string.note_type_unused);
        sTypes[23] = new NoteType(R.string.note_type_unused);
        sTypes[24] = new NoteType(R.string.note_type_unused);
        sTypes[25] = new NoteType(R.string.note_type_unused);
        sTypes[26] = new NoteType(R.string.note_type_unused);
        // Active (smart) whiteboard
        sTypes[27] = new NoteType(R.string.note_type_whiteboard);
        sTypes[28] = new NoteType(R.string.note_type_unused);
        sTypes[29] = new NoteType(R.string.note_type_unused);
        // 30 shares the A5 squared string with 7, as getPaperTypeName also folds 30 into 7.
        sTypes[30] = new NoteType(R.string.note_type_a5_squared);
    }
    
    public final static NoteType getType(int type) {
        // Values above 30 fall back to entry 0. Negative values are not clamped and throw
        // ArrayIndexOutOfBoundsException.
        if (type > 30) type = 0;
        return sTypes[type];
    }
    
    private NoteType(int usage) {
        mUsage = usage;
    }
    
    public int getResourceId() {
        return mUsage;
    }
}
