package se.galdevik.link.util;

/**
 * Keys for persistent user settings.
 */
public class PrefsConstants {

	/**
	 * The string values are what is stored on the device. Changing one loses any setting already
	 * saved under the old key, so keep values even when they differ from the constant name.
	 */
	public static final String FIRST_INSTALL = "first_install";
	public static final String HAS_INSTALLED_BEFORE = "available_memory";
	public static final String WELCOME_NOTE_ADDED = "welcome_note";
	/**
	 * Name of the preferences file the keys are stored in.
	 */
	public static final String PREFS_NAME = "LinkSettings";

	// Key to the email address to use by default.
	public static final String EMAIL_DEFAULT_RECIPIENT = "mail_default_recipient";

	// Key to a flag determining if we have told the user about a bad camera.
	public static final String TOLD_ABOUT_BAD_CAMERA = "told_user_about_bad_camera";

	// The user name of the connected Evernote account.
	public static final String EVERNOTE_USERNAME = "evernote_username";

	// The name of the default Evernote notebook.
	public static final String EVERNOTE_DEFAULT_NOTEBOOK = "evernote_default_notebook";
	
	// The GUID of the default Evernote notebook.
	public static final String EVERNOTE_DEFAULT_NOTEBOOK_GUID = "evernote_default_notebook_guid";

	// Whether to always use the specified notebook when sharing notes to Evernote.
	public static final String EVERNOTE_ALWAYS_USE_FOLDER = "evernote_always_use_folder";

	// The user name of the connected Dropbox account.
	public static final String DROPBOX_USERNAME = "dropbox_username";

	// The path of the selected Dropbox folder.
	public static final String DROPBOX_SELECTED_FOLDER = "dropbox_selected_folder";

	// Whether to always use the specified Dropbox folder when sharing notes to Dropbox.
	public static final String DROPBOX_ALWAYS_USE_FOLDER = "dropbox_always_use_folder";
	
	public static final String PDF_SETTING = "pdf_setting";

	public static final String SELECTED_LABEL_POSITION = "selected_label_position";

	public static final String SELECTED_LABEL_ID = "selected_label_id";

	// Key to the flag telling that the OpenCV library is not needed
	public static final String OPENCV_NOT_NEEDED = "opencv_not_needed";
}
