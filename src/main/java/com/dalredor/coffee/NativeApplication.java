/*
 * Declares, without implementing, the operations the program asks of the host platform. These
 * cover storage paths and free space, device and app details, network state, and URL, phone, SMS,
 * mail and share actions. They also cover permissions and settings screens, plus factories for
 * text inputs, sound engines, localizers and HTTP requests. Several actions take a
 * CompletedCallback for their outcome instead of returning one.
 */
package com.dalredor.coffee;

import java.util.ArrayList;

/** Platform interface for application methods. */
public abstract class NativeApplication {
  public abstract String getDocumentsPath();

  public abstract String getResourcesPath();

  public abstract String getWritablePath();

  public abstract String getExternalStoragePath();

  public abstract String getSharedPhotosPath();

  public abstract long getStorageAvailable();

  public abstract long getExternalStorageAvailable();

  /**
   * Takes the nodes in their intended order plus the ids of nodes to remove.
   */
  public abstract void updateAccessibilityNodes(ArrayList<AccessibilityNode> ordered_nodes,
      ArrayList<Integer> delete_ids);

  public abstract int getDPI();

  public abstract NativeSize getScreenSize();

  public abstract String getCurrentLanguage();

  public abstract boolean isInternetReachable();

  public abstract boolean isNetworkMetered();

  public abstract void openUrl(String url);

  /**
   * The answer arrives through callback, not as a return value.
   */
  public abstract void canOpenUrl(String url, CompletedCallback callback);

  public abstract void layoutViews(ArrayList<NativeView> views);

  public abstract void terminate();

  public abstract void hide();

  public abstract void callNumber(String number, CompletedCallback callback);

  public abstract void sendSMS(ArrayList<String> numbers, String message, CompletedCallback callback);

  /**
   * These match the inputs of IntentUtils.buildSendMail: recipients, subject, body, cc, bcc and
   * attachments.
   */
  public abstract void sendMail(ArrayList<String> to, String subject, String body, ArrayList<String> cc,
      ArrayList<String> bcc, ArrayList<Attachment> attachments, CompletedCallback callback);

  public abstract void copyFileToClipboard(String label, String file, CompletedCallback callback);

  /**
   * nativeref is a raw handle passed through as a long.
   */
  public abstract NativeTextInput createTextInput(long nativeref);

  public abstract boolean isHttpRequestBlocking();

  public abstract void galleryScanFile(String path);

  /**
   * The returned handle cancels or resumes the request, while progress, completion and errors
   * reach callback.
   */
  public abstract NativeRequestHandle startHttpRequest(String url, NativeRequestOptions request_options,
      NativeRequestDelegate callback);

  public abstract void shareFiles(ArrayList<String> file, String type, String title, NativeRect rect);

  public abstract boolean shouldShowRatingUI();

  public abstract void requestRating();

  public abstract void openAppSettings();

  public abstract void requestIgnoreBatteryOptimizations();

  public abstract boolean isIgnoringBatteryOptimizations();

  public abstract void installApp(String path);

  public abstract void requestPermissions(ArrayList<Permission> requested_permissions, boolean show_settings);

  public abstract void checkPermissions(final ArrayList<Permission> checked_permissions);

  public abstract String getPackageName();

  public abstract String getOsVersion();

  public abstract String getAppVersion();

  public abstract String getManufacturer();

  public abstract String getBrand();

  public abstract String getModelName();

  public abstract String getModel();

  public abstract NativeSoundEngine getSoundEngine(boolean use_external);

  public abstract void setOrientation(Orientation new_orientation);

  public abstract void setRenderingPaused(boolean paused);

  public abstract GestureParams getNativeGestureParams();

  /**
   * Returns a NativeLocalize; LocalizerImpl is one such type, and its constructor maps a null name
   * to the device default.
   */
  public abstract NativeLocalize getLocalizer(String locale);

  public abstract void setAppReady(boolean v);

  public abstract void setScreenTimeoutEnabled(boolean enable);
}
