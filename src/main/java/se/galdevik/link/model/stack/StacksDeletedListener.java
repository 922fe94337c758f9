package se.galdevik.link.model.stack;

/**
 * Callback reporting the id of the stack a delete removed.
 */
public interface StacksDeletedListener {
    void stacksDeleted(long stackId);
}
