/*
 * Callback with no arguments, signalled when the labels change.
 */
package se.galdevik.link.model.label;

public interface LabelsChangeListener {

    public void labelsChanged();
}
