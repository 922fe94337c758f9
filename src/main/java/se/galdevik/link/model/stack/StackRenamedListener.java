/*
 * Callback that receives a stack's new name.
 */
package se.galdevik.link.model.stack;

public interface StackRenamedListener {
    void stackRenamed(String newName);
}
