/*
 * Builds share and email Intents that carry local files as content URIs from the app's
 * FileProvider. It also grants read access on those URIs to every activity that can resolve the
 * Intent. buildShareFiles and buildSendMail first check that each path exists, then convert each
 * file using the authority from getAuthority, attach the URIs as EXTRA_STREAM, and only then call
 * one of the two grantRead overloads. A missing file throws FileNotFoundException before any
 * permission is granted, so a failed build leaves no grants behind.
 */
package com.dalredor.coffee;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class IntentUtils {

  /**
   * Return the app-scoped file provider authority for the current package.
   */
  public static String getAuthority(Context context) {
    // This must match the authority of a FileProvider registered by the app, since getUriForFile
    // looks up the provider by this string.
    return context.getPackageName() + ".provider";
  }

  /**
   * Explicitly grant read permission for {@code uris} to each app
   * which can resolve {@code intent}.
   */
  public static void grantRead(Context context, Intent intent, List<Uri> uris) {
    // MATCH_ALL widens the query beyond default-category activities, so every app that might
    // handle the Intent gets access; grants are not revoked here.
    List<ResolveInfo> resInfoList =
        context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_ALL);

    for (ResolveInfo resolveInfo : resInfoList) {
      String packageName = resolveInfo.activityInfo.packageName;
      for (Uri uri : uris) {
        // Each package gets a separate grant for each URI, so 3 packages and 2 URIs make 6 calls.
        context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
      }
    }
  }

  /**
   * Explicitly grant read permission for {@code uri} to each app
   * which can resolve {@code intent}.
   */
  public static void grantRead(Context context, Intent intent, Uri uri) {
    List<ResolveInfo> resInfoList =
        context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_ALL);

    for (ResolveInfo resolveInfo : resInfoList) {
      String packageName = resolveInfo.activityInfo.packageName;
      context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
  }

  /**
   * Exactly one path gives ACTION_SEND with a single Uri extra; any other count gives
   * ACTION_SEND_MULTIPLE with a Uri list, so an empty list yields ACTION_SEND_MULTIPLE with no
   * streams. The same mimeType is applied to all files.
   */
  public static Intent buildShareFiles(Context context, ArrayList<String> paths, String mimeType)
      throws FileNotFoundException {

    String authority = getAuthority(context);
    Intent shareIntent;
    if (paths.size() == 1) {
      String filePath = paths.get(0);
      shareIntent = new Intent(Intent.ACTION_SEND);

      File file = new File(filePath);
      if (!file.exists()) {
        throw new FileNotFoundException("File does not exist: " + filePath);
      }

      shareIntent.setType(mimeType);

      // getUriForFile throws IllegalArgumentException if the file lies outside the paths
      // configured for the provider.
      Uri shareUri = FileProvider.getUriForFile(context, authority, file);
      shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);

      // This must come after setType, because grantRead resolves this Intent and its action and
      // type decide which packages receive access.
      IntentUtils.grantRead(context, shareIntent, shareUri);

    } else {
      shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
      shareIntent.setType(mimeType);

      ArrayList<Uri> imageUris = new ArrayList<Uri>();

      for (String filePath : paths) {
        File file = new File(filePath);
        if (!file.exists()) {
          throw new FileNotFoundException("File does not exist: " + filePath);
        }

        Uri shareUri = FileProvider.getUriForFile(context, authority, file);
        imageUris.add(shareUri);
      }

      shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);

      IntentUtils.grantRead(context, shareIntent, imageUris);
    }

    return shareIntent;
  }

  /**
   * ACTION_SEND_MULTIPLE is chosen whenever there is at least one attachment, even a single one,
   * and ACTION_SEND when there are none. Empty recipient lists become empty arrays, while a null
   * list would throw on toArray.
   */
  public static Intent buildSendMail(Context context, ArrayList<String> recipients, String subject, String body,
      ArrayList<String> recipientsCC, ArrayList<String> recipientsBCC, ArrayList<Attachment> attachements)
      throws FileNotFoundException {

    Intent emailIntent;
    emailIntent =
        new Intent(attachements.size() > 0 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);

    emailIntent.setType("message/rfc822");

    emailIntent.putExtra(Intent.EXTRA_CC, recipientsCC.toArray(new String[0]));
    emailIntent.putExtra(Intent.EXTRA_BCC, recipientsBCC.toArray(new String[0]));
    emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients.toArray(new String[0]));
    emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
    emailIntent.putExtra(Intent.EXTRA_TEXT, body);

    if (attachements.size() > 0) {
      String authority = getAuthority(context);
      ArrayList<Uri> allUris = new ArrayList<Uri>();
      for (Attachment attachment : attachements) {
        // getFileName is treated as a file path, not just a name.
        File file = new File(attachment.getFileName());
        if (!file.exists()) {
          throw new FileNotFoundException("File does not exist: " + attachment.getFileName());
        }
        Uri uri = FileProvider.getUriForFile(context, authority, file);
        allUris.add(uri);
      }

      emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, allUris);

      IntentUtils.grantRead(context, emailIntent, allUris);
    }

    return emailIntent;
  }
}
