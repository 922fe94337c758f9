/*
 * Static logging helpers where only the two e methods reach the Android log; d, i and v do nothing
 * and w only formats. Error tags are built from the caller's stack frame as file name plus line
 * number. Any failure while logging falls back to a fixed tag, so the message is still written.
 */
package se.galdevik.link.util;

import android.util.Log;

import java.util.Locale;

/**
 *
 *
 * <li>{@link #d(String, Object...)} for generic debug purposes during development.
 * <li>{@link #v(String, Object...)} for generic verbose purposes during development.
 *
 <p>
 ----- This file is deprecated. -----
 <p>
 */
@Deprecated
public class ALog {

    private static final boolean DEBUG = false;

    public static void d(String formatString, Object... args) { }

    public static void e(final String message, final Throwable throwable) {
        try {
            // If building the tag or logging throws, the catch logs both the failure and the
            // original message under the fixed tag.
            Log.e(getTagFromStackInfo(getStackInfo()), message, throwable);
        } catch (Exception e) {
            Log.e("Galdevik", "Failed to log message", e);
            Log.e("Galdevik", message, throwable);
        }
    }

    public static void e(String formatString, Object... args) {
        try {
            if (args.length > 0) {
                // Formats only when arguments are given, so a lone message containing % is not
                // parsed; "id %d" with 7 gives "id 7".
                formatString = String.format(java.util.Locale.ENGLISH, formatString, args);
            }
            Log.e(getTagFromStackInfo(getStackInfo()), formatString);
        } catch (Exception e) {
            Log.e("Galdevik", "Failed to log message", e);
            Log.e("Galdevik", formatString);
        }
    }

    public static void i(String formatString, Object... args) { }

    public static void v(String formatString, Object... args) { }

    // Formats the message but does not forward it anywhere.
    public static void w(String formatString, Object... args) {
        try {
            if (args.length > 0) {
                formatString = String.format(java.util.Locale.ENGLISH, formatString, args);
            }

            getStackInfo();
        } catch (Exception e) {
            // Resolves to the Throwable overload of e.
            e("Failed to log message", e);
        }
    }

    private static StackTraceElement getStackInfo() {
        StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        // Index 4 skips the frames of the stack walk, this helper and the public logging method; a
        // shorter trace gives null, which becomes an empty tag.
        if (ste.length >= 5) {
            return ste[4];
        } else {
            return null;
        }
    }

    private static String getTagFromStackInfo(StackTraceElement stackInfo) {
        if (stackInfo == null) {
            return "";
        } else {
            return stackInfo.getFileName() + ":" + stackInfo.getLineNumber();
        }
    }

}
