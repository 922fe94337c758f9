package se.galdevik.link.model.stack;

import se.galdevik.link.model.label.Label;

/**
 * Notified when the set of stacks changes because the labels changed.
 */
public interface StacksChangeListener {

    /**
     * Called when the list of all stacks has changed because of a change in list of labels
     * (a label has been added, deleted or renamed).
     * @param id label id for selected stackcard with menu open.
     * @param cLabel current label
     */
    public void stacksChanged(final long id, Label cLabel);

}
