/*
 * Runnable that hands the captured stacks to the database merge, so the work runs on whatever
 * thread executes it.
 */
package se.galdevik.link.model.stack;

import se.galdevik.link.model.database.Database;

public class MergeStackJob implements Runnable {

    private Stack[] mStacks;
    private Database mDatabase;

    public MergeStackJob(Stack[] stacks, Database database) {
         mStacks = stacks;
         mDatabase = database;
    }

    public void run() {
        mDatabase.merge(mStacks);
    }

}
