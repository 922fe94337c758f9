/*
 * Callback taking a merged stack's id and an int size.
 */
package se.galdevik.link.model.database;

public interface StacksMergedListener {
	void stackMerged(long stackId, int size);
}
