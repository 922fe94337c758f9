/*
 * Callback that is handed the Label once one is created.
 */
package se.galdevik.link.model.label;

public interface LabelCreateListener {

    public void labelCreated(Label label);
}
