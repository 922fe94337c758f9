package se.galdevik.link.model.stack;

/**
 * Callback reporting how many stacks a delete removed.
 */
public interface StacksDeletedListener {
    void stacksDeleted(long numberOfDeletedStacks);
}
