/*
 * Runnable that stores a scanned stack as a new stack in the database, then reports the stack's id
 * to the listener when one was given.
 */
package se.galdevik.link.model.stack;

import se.galdevik.link.model.database.Database;

public class StackJob implements Runnable {

    private StackJobListener mListener;
    private Stack mStack;
    private Database mDatabase;
    private final long mStackId;
    private long mLabelId;

    public interface StackJobListener {

        void onJobDone(long stackId);

    }

    public StackJob(Stack stack, Database db) {
        this(stack, db, null);
    }

    public StackJob(Stack stack, Database db, StackJobListener listener) {
        mStack = stack;
        // The id is read here, at construction, so the callback gets this value even if the stack
        // object's id changes later.
        mStackId = mStack.getId();
        mDatabase = db;
        mListener = listener;
    }

    @Override
    public void run() {
        mDatabase.newStackFromScan(mStack);
        if (mListener != null) {
            mListener.onJobDone(mStackId);
        }
    }

}
