package se.galdevik.link;

/**
 * An immutable class holding a note info.
 */

public final class Note {
    /**
     * Fields are final and set only in the constructor. AnalyzeResult is kept as the same
     * reference that was passed in.
     */
    final int mId;
    final int mStackId;
    final int mStackIndex;
    final String mFileName;
    final String mName;
    final AnalyzeResult mAnalyzeResult;

    /**
     * Stores the arguments as given, with no checks. fileName, name and result may be null;
     * toString then prints them as "null".
     */
    public Note(final int id, final int stackId, final int stackIndex,
                final String fileName, final String name, final AnalyzeResult result) {
        mId = id;
        mStackId = stackId;
        mStackIndex = stackIndex;
        mFileName = fileName;
        mName = name;
        mAnalyzeResult = result;
    }

    /**
     * Get internal database id.
     *
     * @return id.
     */
    public int getId() {
        return mId;
    }

    /**
     * Get id of the <code>Stack</code> this note belongs to.
     *
     * @return id.
     */
    public int getStackId() {
        return mStackId;
    }

    /**
     * Get the <code>Stack</code> index of this note.
     *
     * @return stackIndex
     */
    public int getStackIndex() {
        return mStackIndex;
    }

    /**
     * Get file name for note image.
     *
     * @return fileName.
     */
    public String getFileName() {
        return mFileName;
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
     * Get the <code>AnalyzeResult</code>.
     *
     * @return analyzeResult
     */
    public AnalyzeResult getAnalyzeResult() {
        return mAnalyzeResult;
    }

    /**
     * Lists every field in declaration order, for example
     * Note{mId=1,mStackId=2,mStackIndex=0,...}.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Note{");
        sb.append("mId=").append(mId);
        sb.append(",mStackId=").append(mStackId);
        sb.append(",mStackIndex=").append(mStackIndex);
        sb.append(",mFileName=").append(mFileName);
        sb.append(",mName=").append(mName);
        sb.append(",mAnalyzeResult=").append(mAnalyzeResult);
        sb.append("}");
        return sb.toString();
    }
}
