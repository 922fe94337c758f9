/*
 * Saves bitmaps as JPEG or PNG files, builds the app's image folder path under internal files
 * storage, creates second-resolution timestamp file names, and deletes files. Both save methods
 * compress into a file stream, close it in finally, and return false when compression or opening
 * the file fails.
 */
package se.galdevik.link.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileUtil {

	public static boolean saveJpeg(Bitmap b, int quality, String path) {

		ALog.d("saveJPEG: %s", path);
		File imageFile = new File(path);
		// mkdir creates only the last directory level and its result is ignored. A missing higher
		// directory shows up as an IOException from the stream constructor, which is caught.
		imageFile.getParentFile().mkdir();
		
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(imageFile);
			if (!b.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
				ALog.e("Compress/Write failed");
				return false;
			}
		} catch (IOException e) {
			ALog.e("Can't save the image", e);
			return false;
		} finally {
			// This runs on every exit once the stream exists, including the early false return. A
			// close failure is only logged, so the method can still return true.
			if (out != null) {
				try {
                    out.flush();
					out.close();
				} catch (IOException e) {
					ALog.e("Can't close file stream!", e);
				}
			}
		}
		return true;
	}

	public static boolean savePng(Bitmap b, int quality, String path) {
		ALog.d("saveJPEG: %s", path);
		File imageFile = new File(path);
		imageFile.getParentFile().mkdir();

		FileOutputStream out = null;
		try {
			out = new FileOutputStream(imageFile);
			// Android ignores the quality value for PNG because PNG is lossless.
			if (!b.compress(Bitmap.CompressFormat.PNG, quality, out)) {
				ALog.e("Compress/Write failed");
				return false;
			}
		} catch (IOException e) {
			ALog.e("Can't save the image", e);
			return false;
		} finally {
			if (out != null) {
				try {
					out.flush();
					out.close();
				} catch (IOException e) {
					ALog.e("Can't close file stream!", e);
				}
			}
		}
		return true;
	}

	private static final String WL_IMG_FOLDER = "/img/";

	public static String getPath(Context context) {
		return context.getFilesDir() + WL_IMG_FOLDER;
	}

	public static String getFileNameFromDate() {
		// Names have one-second resolution, so two calls within the same second produce the same
		// name.
		SimpleDateFormat s = new SimpleDateFormat("yyyyMMdd-HHmmss");
		return s.format(new Date()) + ".png";
	}
	public static String getPdfFileNameFromDate() {
		SimpleDateFormat s = new SimpleDateFormat("yyyyMMdd-HHmmss");
		return s.format(new Date()) + ".pdf";
	}

	public static boolean delete(String absoluteFilePath) {
		File file = new File(absoluteFilePath);
		// Returns false both when the file does not exist and when the delete fails.
		return file.exists() && file.delete();
	}

}
