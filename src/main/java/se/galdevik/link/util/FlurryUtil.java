package se.galdevik.link.util;

import android.content.ComponentName;
import android.content.Intent;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import se.galdevik.link.engine.PageAnalyzeResult;
import se.galdevik.link.model.note.Note;
import se.galdevik.link.model.share.ShareType;

public abstract class FlurryUtil {

	/**
	 * Helper method to build the parameters of a "NoteShared" event in a consistent style.
	 *
	 * @param target Intent that was used to share the note(s)
	 * @param from Info about from where note was shared (grid view / detailed view)
	 * @param numberOfNotes How many notes are being shared
	 * @return HashMap with the event parameters
	 */
	public static HashMap<String, String> logShared(Intent target, String from, int numberOfNotes) {
		// Holds two entries, or four when the target intent names an explicit component; a null
		// target or implicit intent adds no SHARED_TO keys.
		HashMap<String, String> dictionary = new HashMap<>(3);
		dictionary.put("SHARED_FROM", from);
		dictionary.put("NUMBER_OF_NOTES", String.valueOf(numberOfNotes));
		final ComponentName componentName = (target == null) ? null : target.getComponent();
		if (componentName != null) {
			dictionary.put("SHARED_TO_CLASS", componentName.getClassName());
			dictionary.put("SHARED_TO_PACKAGE", componentName.getPackageName());
		}
		return dictionary;
	}

	public static HashMap<String, String> logCaptureSaved(Note note, PageAnalyzeResult pageAnalysis) {
		
		// Callers must handle a null result for a null note. A null analysis only logs a warning
		// and leaves out RATIO and ORIENTATION.
		if (note == null) {
			ALog.w("Called logCaptureSaved with null note");
			return null;
		}
		if (pageAnalysis == null) {
			ALog.w("Called logCaptureSaved with null page analysis");
		}
		
		// Checked in fixed order so the joined value is stable, e.g. "Dropbox, E-mail" when those
		// two apply.
		ArrayList<String> checkboxes = new ArrayList<>(3);
		if (note.isSharedTo(ShareType.DROPBOX)) {
			checkboxes.add("Dropbox");
		}
		if (note.isSharedTo(ShareType.EVERNOTE)) {
			checkboxes.add("Evernote");
		}
		if (note.isSharedTo(ShareType.MAIL)) {
			checkboxes.add("E-mail");
		}
		String checkboxForFlurry;
		if (checkboxes.size() > 0) {
			checkboxForFlurry = TextUtils.join(", ", checkboxes);
		} else {
			checkboxForFlurry = "None";
		}
		
		HashMap<String, String> dictionary = new HashMap<>(5);
		// Checkboxes active (if any)
		dictionary.put("CHECKBOXES", checkboxForFlurry);
		// Page code analyzed
		dictionary.put("PAGE_CODE", String.format(Locale.ENGLISH, "%08X", note.getType()));
		if (pageAnalysis != null && pageAnalysis.isWhiteboard()) {
			// Ratio
			int ratioPercent = (int)(100 * pageAnalysis.whiteboardWidthHeightRatio);
			// Stored as a truncated percentage, e.g. a ratio of 1.333 is sent as 133.
			dictionary.put("RATIO", String.valueOf(ratioPercent));
			// Orientation of the capture
			String orientation;
			switch(pageAnalysis.captureOrientation) {
				case PageAnalyzeResult.CAPTURE_ORIENTATION_PORTRAIT:
					orientation = "Up";
					break;
				case PageAnalyzeResult.CAPTURE_ORIENTATION_REVERSE_PORTRAIT:
					orientation = "Down";
					break;
				case PageAnalyzeResult.CAPTURE_ORIENTATION_LANDSCAPE_LEFT:
					orientation = "Left";
					break;
				case PageAnalyzeResult.CAPTURE_ORIENTATION_LANDSCAPE_RIGHT:
					orientation = "Right";
					break;
				default:
					orientation = "Unknown";
			}
			dictionary.put("ORIENTATION", orientation);
		}
		return dictionary;
	}

}
