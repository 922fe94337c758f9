/*
 * Collects table expressions, projections and an update statement shared by queries over notes,
 * stacks and labels. The stack and label projections end with a COUNT aggregate, so a query using
 * them without GROUP BY would fold all rows into one.
 */
package se.galdevik.link.model.database;

public class SQLStatements {
	
	public static final String getNotesSelection = NoteTable.TABLE + " ";

	/**
	 * Cross joins stacks and notes, then left joins labels on the stack's label. Stacks without a
	 * label still appear, with null label columns. Matching notes to their stacks is left to the
	 * query's selection.
	 */
	public static final String getStacksSelection = StackTable.TABLE + ", " + NoteTable.TABLE +
			" LEFT JOIN labels ON " + StackTable.TABLE + "." + StackTable.COLUMN_LABEL + "=" + LabelTable.TABLE + "." + LabelTable.COLUMN_ID;
	
	public static final String getLabelsSelection = LabelTable.TABLE + " LEFT JOIN stacks ON stacks.label = labels._id";
	
	public static final String[] noteFields = { 
		NoteTable.TABLE + "." + NoteTable.COLUMN_ID,
		NoteTable.TABLE + "." + NoteTable.COLUMN_NAME,
		NoteTable.TABLE + "." + NoteTable.COLUMN_FILE_NAME,
		NoteTable.TABLE + "." + NoteTable.COLUMN_PAPER_TYPE,
		NoteTable.TABLE + "." + NoteTable.COLUMN_TIME,
		NoteTable.TABLE + "." + NoteTable.COLUMN_LOCATION,
		NoteTable.TABLE + "." + NoteTable.COLUMN_SHARED,
		NoteTable.TABLE + "." + NoteTable.COLUMN_STATE,
		NoteTable.TABLE + "." + NoteTable.COLUMN_LONGITUDE + " as longitude",
		NoteTable.TABLE + "." + NoteTable.COLUMN_LATITUDE + " as latitude",
		NoteTable.TABLE + "." + NoteTable.COLUMN_LOCATION_ACCURACY + " as location_accuracy",
		NoteTable.TABLE + "." + NoteTable.COLUMN_STACK_INDEX,
		NoteTable.TABLE + "." + NoteTable.COLUMN_STACK_ID};
	
	public static final String[] stackAndLabelFields = { 
		StackTable.TABLE + "." + StackTable.COLUMN_ID,
		StackTable.TABLE + "." + StackTable.COLUMN_NAME,
		StackTable.TABLE + "." + StackTable.COLUMN_TIME,
		StackTable.TABLE + "." + StackTable.COLUMN_THUMBNAIL,
		StackTable.TABLE + "." + StackTable.COLUMN_SHARED,
		LabelTable.TABLE + "." + LabelTable.COLUMN_ID,
		LabelTable.TABLE + "." + LabelTable.COLUMN_NAME,
		LabelTable.TABLE + "." + LabelTable.COLUMN_COLOR,
		LabelTable.TABLE + "." + LabelTable.COLUMN_POSITION,
		"COUNT(" + NoteTable.TABLE + "." + NoteTable.COLUMN_ID + ") as note_count"
		};
	
	/**
	 * _id and name are qualified because stacks has columns with the same names; the other label
	 * columns exist only in labels. COUNT(stacks._id) skips the nulls from the left join, so a
	 * label without stacks counts 0.
	 */
	public static final String[] labelFields = { 
		LabelTable.TABLE + "." + LabelTable.COLUMN_ID,
		LabelTable.TABLE + "." + LabelTable.COLUMN_NAME,
		LabelTable.COLUMN_COLOR,
		LabelTable.COLUMN_WEIGHT,
		LabelTable.COLUMN_FALLBACK,
		LabelTable.COLUMN_WRITEABLE,
		LabelTable.COLUMN_POSITION,
		"COUNT(" + StackTable.TABLE + "." + StackTable.COLUMN_ID + ") AS note_count"
		};
	
	/**
	 * Closes the gap a note leaves in its stack: later notes in the same stack move down one
	 * index. For example, if notes sit at indices 0 to 3 and the note at 1 leaves, the notes at 2
	 * and 3 become 1 and 2. The subquery reads the note's current index, so this must run before
	 * that note is deleted or moved. If no row has that id, the comparison is null and nothing
	 * changes.
	 */
	public static String getUpdateIndexQuery(long id, long stackId) {
		return "UPDATE " + NoteTable.TABLE + " SET " + NoteTable.COLUMN_STACK_INDEX + " = " + NoteTable.COLUMN_STACK_INDEX + " - 1 WHERE "
			+ NoteTable.COLUMN_STACK_ID + " = " + stackId + " AND " + NoteTable.COLUMN_STACK_INDEX + " > (SELECT " + NoteTable.COLUMN_STACK_INDEX + " FROM "
			+ NoteTable.TABLE + " WHERE " + NoteTable.COLUMN_ID + " = " + id + ")";	
	}
}
