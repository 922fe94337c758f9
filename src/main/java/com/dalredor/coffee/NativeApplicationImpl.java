/*
 * Implements the Android side of the native application interface: device, locale and storage
 * queries, intents for sharing, mail, SMS, calls, store pages and settings, runtime permissions,
 * blocking HTTP requests and a registry of platform views. Results of activities started for a
 * result arrive through onSMSResult, onMailResult, onCallResult, onNoResult or onPermissionResult,
 * which complete the single pending mCallback or the pending permission list. Only one deferred
 * callback is held at a time, so starting a new SMS, mail or call completes the previous one with
 * "Cancelled". Most methods need setContext to have supplied an Activity, and the permission and
 * accessibility paths cast it to CoffeeActivity.
 */
package com.dalredor.coffee;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map.Entry;

/**
 * Holds two contexts: the application context for system services and package data, and an
 * optional Activity for anything that starts activities, touches the window or checks permissions.
 */
public class NativeApplicationImpl extends NativeApplication implements PlatformViewManager {
	private static final String TAG = "NativeApplicationImpl";

	/**
	 * Request codes passed to startActivityForResult and requestPermissions so the result dispatch
	 * can tell which flow finished.
	 */
	public static final int SEND_EMAIL_ACTIVITY_REQUEST_CODE = 103;
	public static final int CHOOSE_FILE_ACTIVITY_REQUEST_CODE = 104;
	public static final int CALL_PHONE_ACTIVITY_REQUEST_CODE = 105;
	public static final int SEND_SMS_ACTIVITY_REQUEST_CODE = 106;
	public static final int INSTALL_APP_ACTIVITY_REQUEST_CODE = 107;
	public static final int PERMISSIONS_REQUEST_CODE = 108;

	private Context mAppContext; // application context
	private Activity mContext; // activity that can start new intents; may be null.
	private CompletedCallback mCallback; // callback for functions which run activities which should receive a result
	/**
	 * Requests awaiting the system permission dialog, set by requestPermissions and taken once by
	 * onPermissionResult; null when nothing is pending.
	 */
	private ArrayList<PermissionRequest> mPermissionsResult;

	/**
	 * Parent layout handed to each text input from createTextInput; null until setFrameLayout is
	 * called.
	 */
	private FrameLayout mFrameLayout;

	/**
	 * Rebuilt by setContext for each non-null activity; getSoundEngine returns it whatever flag is
	 * passed.
	 */
	private NativeSoundEngine mSoundEngine;

	/**
	 * Keyed by the id the caller supplies; adding an id that is already present replaces the
	 * earlier view.
	 */
	private final HashMap<Long, View> mPlatformViews = new HashMap<>();

	/**
	 * Maps each cross-platform permission to its manifest string. Where the running SDK lacks a
	 * finer permission, an older broader one is used, so several keys can share a value, which
	 * onPermissionResult relies on when matching results. POST_NOTIFICATIONS has no entry below
	 * Android 13, so lookups for it return null there.
	 */
	static EnumMap<Permission, String> sPermissionMap = new EnumMap<>(Permission.class);
	static {
		sPermissionMap.put(Permission.EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		sPermissionMap.put(Permission.LOCATION_FINE, Manifest.permission.ACCESS_FINE_LOCATION);
		sPermissionMap.put(Permission.LOCATION_COARSE, Manifest.permission.ACCESS_COARSE_LOCATION);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			sPermissionMap.put(Permission.LOCATION_BACKGROUND, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
		} else {
			sPermissionMap.put(Permission.LOCATION_BACKGROUND, Manifest.permission.ACCESS_FINE_LOCATION);
		}
		sPermissionMap.put(Permission.CAMERA, Manifest.permission.CAMERA);
		sPermissionMap.put(Permission.RECORD_AUDIO, Manifest.permission.RECORD_AUDIO);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			sPermissionMap.put(Permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_SCAN);
			sPermissionMap.put(Permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_ADVERTISE);
			sPermissionMap.put(Permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_CONNECT);
		} else {
			sPermissionMap.put(Permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH);
			sPermissionMap.put(Permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH);
			sPermissionMap.put(Permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			sPermissionMap.put(Permission.POST_NOTIFICATIONS, Manifest.permission.POST_NOTIFICATIONS);
		}
	}

	public NativeApplicationImpl(Context applicationContext, Activity activityContext) {
		mAppContext = applicationContext;
		setContext(activityContext);
	}

	/**
	 * Swaps the activity used for intents and window work. A new SoundEngine is built for each
	 * non-null activity; passing null keeps the previous engine but leaves mContext null, and
	 * methods that dereference mContext need a non-null activity.
	 */
	public void setContext(Activity context) {
		mContext = context;
		if (context != null) {
			mSoundEngine = new SoundEngine(context);
		}
	}
	
	/**
	 * Completes a pending deferred call as failed with "Cancelled" and clears it, so a later
	 * result cannot complete the same callback twice.
	 */
	public void onNoResult() {
		if (mCallback != null) {
			mCallback.completed(false, "Cancelled");
			mCallback = null;
		}
	}

	/**
	 * Same as onNoResult but reports "onDestroy", so the caller is never left waiting once the
	 * activity goes away.
	 */
	public void onDestroy() {
		if (mCallback != null) {
			mCallback.completed(false, "onDestroy");
			mCallback = null;
		}
	}

	// Public methods that are not overrides
	public static boolean externalMemoryAvailable() {
		// True only for MEDIA_MOUNTED; a read-only mount counts as unavailable.
		String state = Environment.getExternalStorageState();
		return state.equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Each enum value listed maps one-to-one onto an ActivityInfo constant and returns directly; a
	 * value not listed falls through to UNSPECIFIED.
	 */
	public static int orientationToAndroidInt(Orientation orientation) {
		switch (orientation) {
			case FULLSENSOR: return ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
			case FULLUSER: return ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
			case LANDSCAPE: return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			case LOCKED: return ActivityInfo.SCREEN_ORIENTATION_LOCKED;
			case PORTRAIT: return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			case REVERSELANDSCAPE: return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			case REVERSEPORTRAIT: return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			case SENSOR: return ActivityInfo.SCREEN_ORIENTATION_SENSOR;
			case SENSORLANDSCAPE: return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
			case SENSORPORTRAIT: return ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
			case USER: return ActivityInfo.SCREEN_ORIENTATION_USER;
			case USERLANDSCAPE: return ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
			case USERPORTRAIT: return ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;
		}
		// A null orientation throws in the switch before reaching here.
		return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
	}

	@Override
	public void terminate() {
		if (mContext != null) {
			mContext.finish();
		}
	}
	
	@Override
	public void hide() {
		// Sends the app to the background by launching the home screen; FLAG_ACTIVITY_NEW_TASK
		// lets the launcher start in its own task instead of on top of this one.
		Intent home = new Intent(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		
		home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(home);
	}

	@Override
	public void setAppReady(boolean isReady) {
		((CoffeeActivity)mContext).setIsReady(isReady);
	}

	@Override
	public void setRenderingPaused(boolean isPaused) {
		CoffeeActivity.setRenderingPaused(isPaused);
	}


	@Override
	public void setScreenTimeoutEnabled(boolean enabled) {
		if (enabled) {
			// Re-enable the sleep timeout.
			mContext.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			// Prevent the sleep timeout in order to always keep the screen on.
			mContext.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	@Override
	public String getPackageName() {
		return mAppContext.getPackageName();
	}
	
	@Override
	public String getAppVersion() {
		return getApplicationVersion(getPackageName());
	}

	@Override
	public String getCurrentLanguage() {
		// Example: a Hebrew locale may report "iw", which is returned as "he"; any other code,
		// such as "fr", is only lowercased.
		String language = Locale.getDefault().getLanguage();
		//  Map legacy ISO language codes to their current form
		if(language.equalsIgnoreCase("IW")) {
			return "he";
		} else if(language.equalsIgnoreCase("IN")) {
			return "id";
		} else if(language.equalsIgnoreCase("JI")) {
			return "yi";
		} else {
			return language.toLowerCase();
		}
	}

	@Override
	public boolean isInternetReachable() {
		// Two stages: the active network must exist and be connected, then a live probe is made.
		// The probe blocks the calling thread for the connect and the response.
		ConnectivityManager cm = (ConnectivityManager) mAppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni==null || !ni.isConnected()) {
			Log.e(TAG, "no network info or is not connected");
			return false;
		}

		HttpURLConnection urlc = null;
		try {
			// Endpoint that answers HTTP 204 with an empty body; a captive portal or proxy that
			// rewrites the reply yields another code or a body, so the check fails.
			urlc = (HttpURLConnection) new URL("https://clients3.google.com/generate_204").openConnection();
			urlc.setRequestProperty("User-Agent", "Android");
			urlc.setRequestProperty("Connection", "close");
			// Only the connect is bounded at 1.5 s; reading the response uses the default read
			// timeout.
			urlc.setConnectTimeout(1500);
			urlc.connect();
			// Both a 204 status and a zero content length are required for true.
			return urlc.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT &&
					urlc.getContentLength() == 0;
		} catch(IOException e) {
			e.printStackTrace();
		} finally {
			if (urlc != null) { urlc.disconnect(); }
		}
		// Reached only after an IOException, so any probe failure reports unreachable.
		return false;
	}
	
	@Override
	public boolean isNetworkMetered(){
		ConnectivityManager cm = (ConnectivityManager) mAppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.isActiveNetworkMetered();
	}

	@Override
	public boolean isHttpRequestBlocking() {
		// Tells the caller that RequestHandleImpl.resume does its I/O synchronously on the calling
		// thread.
		return true;
	}

	/**
	 * Only parses the URL and creates the connection object; no traffic happens until resume is
	 * called on the returned handle. On a bad URL or open failure the delegate is told at once and
	 * a DummyHandle is returned, so callers can still call cancel and resume with no effect.
	 */
	@Override
	public NativeRequestHandle startHttpRequest(String url, NativeRequestOptions options, NativeRequestDelegate delegate) {
		URL httpURL;
		try {
			httpURL = new URL(url);
		} catch (MalformedURLException e) {
			delegate.onError(NativeRequestError.MALFORMED_URL, getStackTrace(e));
			return new DummyHandle();
		}

		HttpURLConnection connection;
		try {
			connection = (HttpURLConnection) httpURL.openConnection();
		} catch (IOException e) {
			delegate.onError(NativeRequestError.UNKNOWN, getStackTrace(e));
			return new DummyHandle();
		}

		return new RequestHandleImpl(connection, options, delegate);
	}

	@Override
	public void layoutViews(ArrayList<NativeView> views) {}

	@Override
	public String getResourcesPath() {
		// Path of the installed APK file.
		return mAppContext.getApplicationInfo().sourceDir;
	}

	@Override
	public String getWritablePath() {
		return mAppContext.getFilesDir().getAbsolutePath();
	}

	@Override
	public String getExternalStoragePath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	@Override
	public String getDocumentsPath() {
		// Unlike the other path getters, this one ends with a slash, so a file name can be
		// appended directly.
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + '/';
	}

	@Override
	public String getSharedPhotosPath() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
	}

	@Override
	public long getStorageAvailable() {
		StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
		// Free bytes as block size times available blocks; the long getters keep the product from
		// overflowing int on large volumes.
		return statFs.getBlockSizeLong() * statFs.getAvailableBlocksLong();
	}

	@Override
	public long getExternalStorageAvailable() {
		StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return statFs.getBlockSizeLong() * statFs.getAvailableBlocksLong();
	}
	
	@Override
	public void galleryScanFile(String path) {
		// Asks the media scanner to index the file so it shows up in gallery apps; the path is
		// turned into a file URI.
		Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri contentUri = Uri.fromFile(new File(path));
		scanFileIntent.setData(contentUri);
		mContext.sendBroadcast(scanFileIntent);
	}
	
	@Override
	public String getOsVersion(){
		return Build.VERSION.RELEASE;
	}

	@Override
	public String getBrand(){
		return Build.BRAND;
	}

	@Override
	public String getModel(){
		return Build.MODEL;
	}

	@Override
	public String getModelName(){
		return Build.MODEL;
	}

	@Override
	public String getManufacturer(){
		return Build.MANUFACTURER;
	}

	@Override
	public void setOrientation(Orientation orientation) {
		mContext.setRequestedOrientation(orientationToAndroidInt(orientation));
	}

	@Override
	public int getDPI(){
		return mAppContext.getResources().getDisplayMetrics().densityDpi;
	}

	@Override
	public NativeSize getScreenSize() {
		// getRealSize includes system decorations such as the navigation bar, so the result is the
		// full display in pixels. Returns null instead of throwing when no window manager or
		// display is available.
		try {
			final WindowManager wm = mContext.getWindowManager();
			if (wm == null) { return null; }

			final Display display = wm.getDefaultDisplay();
			if (display == null) { return null; }

			final Point point = new Point();
			display.getRealSize(point);

			return new NativeSize(point.x, point.y);
		} catch (ClassCastException cce) { // in case getWindowManager returns something unexpected
			return null;
		}
	}

	@Override
	public GestureParams getNativeGestureParams() {
		// Platform timeouts in milliseconds, in the order long-press, tap, double-tap.
		return new GestureParams(ViewConfiguration.getLongPressTimeout(), ViewConfiguration.getTapTimeout(), ViewConfiguration.getDoubleTapTimeout());
	}

	@Override
	public NativeTextInput createTextInput(long nativeViewId) {
		// The input receives mFrameLayout, which is null until setFrameLayout has run.
		return new NativeTextInputImpl(nativeViewId, mFrameLayout, this);
	}

	@Override
	public NativeSoundEngine getSoundEngine(boolean useExternal) {
		return mSoundEngine;
	}

	@Override
	public NativeLocalize getLocalizer(String locale) {
		return new LocalizerImpl(locale);
	}

	@Override
	public boolean shouldShowRatingUI() {
		return true;
	}

	@Override
	public void openUrl(String url) {
		// A missing handler is only logged, so the caller gets no signal; canOpenUrl can check
		// beforehand.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		try {
			mContext.startActivity(browserIntent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void canOpenUrl(String url, final CompletedCallback callback) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// resolveActivity finds a handler without launching it; the message is empty in both
		// outcomes.
		if (intent.resolveActivity(mContext.getPackageManager()) != null) {
			callback.completed(true, "");
		} else {
			callback.completed(false, "");
		}
	}

	@Override
	public void openAppSettings() {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// Opens this app's own details page in system settings; nothing happens if no settings
		// activity resolves.
		Uri uri = Uri.parse("package:" + getPackageName());
		intent.setData(uri);
		if (intent.resolveActivity(mContext.getPackageManager()) != null) {
			mContext.startActivity(intent);
		}
	}

	@Override
	public void shareFiles(ArrayList<String> files, String type, String title, NativeRect rect) {
		// An empty list is ignored. Any failure building or starting the chooser is logged and
		// swallowed.
		if (files.size() == 0) { return; }

		// send Intent
		try {
			Intent sendIntent = IntentUtils.buildShareFiles(mContext, files, type);
			mContext.startActivity(Intent.createChooser(sendIntent, title));

		} catch (Exception e) {
			Log.e(TAG, "shareFile", e);
		}
	}

	@Override
	public void copyFileToClipboard(String label, String file, CompletedCallback completed) {
		completed.completed(false, "Not supported on Android");
	}

	@Override
	public void sendSMS(ArrayList<String> phoneNumbers, String message, CompletedCallback deferred) {
		// Only one deferred result is tracked: a still-pending callback from an earlier SMS, mail
		// or call is completed as cancelled and replaced. The new one is later completed by
		// onSMSResult or onNoResult.
		if (mCallback != null) {
			mCallback.completed(false, "Cancelled");
		}
		mCallback = deferred;

		// Numbers are joined with commas into one smsto URI, e.g. ["123","456"] gives
		// "smsto:123,456". The list must not be empty, since index 0 is read unconditionally.
		String uri = "smsto:" + phoneNumbers.get(0);
		if (phoneNumbers.size() > 1) {
			for (int i = 1; i < phoneNumbers.size(); i++) {
				uri += "," + phoneNumbers.get(i);
			}
		}
		Log.d(TAG, "send " + uri  + ", body: '" + message + "'");
		Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri));
		// sms_body is the extra messaging apps read for the prefilled text.
		smsIntent.putExtra("sms_body", message);
		mContext.startActivityForResult(smsIntent, SEND_SMS_ACTIVITY_REQUEST_CODE);
	}

	@Override
	public void sendMail(ArrayList<String> recipients, String subject, String body, ArrayList<String> cc, ArrayList<String> bcc, ArrayList<Attachment> attachments, CompletedCallback deferred) {
		if (mCallback != null) {
			mCallback.completed(false, "Cancelled");
		}

		mCallback = deferred;
		try {
			Intent intent = IntentUtils.buildSendMail(mContext, recipients, subject, body, cc, bcc, attachments);
			// When no app can handle the intent the callback is cleared and completed at once, so
			// it is never left pending.
			if (intent.resolveActivity(mContext.getPackageManager()) != null) {
				mContext.startActivityForResult(intent, SEND_EMAIL_ACTIVITY_REQUEST_CODE);
			} else {
				mCallback = null;
				deferred.completed(false, "No email-capable app installed");
			}

		} catch (FileNotFoundException e) {
			// A FileNotFoundException while building the intent fails the request with its message
			// and clears the pending callback.
			mCallback = null;
			deferred.completed(false, e.getMessage());
		}
	}

	@Override
	public void callNumber(String phoneNumber, CompletedCallback deferred) {
		if (mCallback != null) {
			mCallback.completed(false, "Cancelled");
		}
		mCallback = deferred;

		String uri = "tel:" + phoneNumber;
		// ACTION_DIAL only opens the dialer with the number filled in; the user still places the
		// call, so no call permission is needed.
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse(uri));

		if (intent.resolveActivity(mContext.getPackageManager()) != null) {
			mContext.startActivityForResult(intent, CALL_PHONE_ACTIVITY_REQUEST_CODE);
		} else {
			mCallback = null;
			deferred.completed(false, "No call-capable app installed");
		}
	}

	@Override
	public void requestRating() {
		Log.d(TAG, "requestRating: " + getPackageName());

		final String GOOGLE_PLAY_APP_URL = "market://details?id=%s";
		final String GOOGLE_PLAY_WEB_URL = "https://play.google.com/store/apps/details?id=%s";

		final String AMAZON_APP_STORE_APP_URL = "amzn://apps/android?p=%s";
		final String AMAZON_APP_STORE_WEB_URL = "http://www.amazon.com/gp/mas/dl/android?p=%s";

		final String[] APP_URLS = {GOOGLE_PLAY_APP_URL, AMAZON_APP_STORE_APP_URL};
		final String[] WEB_URLS = {GOOGLE_PLAY_WEB_URL, AMAZON_APP_STORE_WEB_URL};

		// Manufacturers containing "amazon" in any case use index 1 of both URL arrays; all others
		// use index 0.
		int typeIndex = getManufacturer().toLowerCase().contains("amazon") ? 1 : 0;

		// Pull up the Play Store and request a review
		try {
			// The store app link is tried first; if no activity handles it, the matching web page
			// is opened instead.
			Intent intent = rateIntentForFormatUrl(APP_URLS[typeIndex]);
			mContext.startActivity(intent);
		} catch(ActivityNotFoundException ignored) {
			// No Play Store / Amazon App Store
			Intent webIntent = rateIntentForFormatUrl(WEB_URLS[typeIndex]);
			mContext.startActivity(webIntent);
		}
	}

	@Override
	public void installApp(String appStoreAppId) {
		try {
			// Same app-then-web fallback as requestRating, started for a result with
			// INSTALL_APP_ACTIVITY_REQUEST_CODE.
			mContext.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appStoreAppId)), INSTALL_APP_ACTIVITY_REQUEST_CODE);
		} catch (android.content.ActivityNotFoundException ignored) {
			// App store wasn't found, go to web
			mContext.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appStoreAppId)), INSTALL_APP_ACTIVITY_REQUEST_CODE);
		}
	}

	/**
	 * Builds one PermissionRequest per input in input order, so output index i matches permissions
	 * index i. Granted ones become GRANTED; ungranted ones get SHOULD_SHOW_RATIONALE only when
	 * showInAppDialog is false and the system advises a rationale, otherwise they are queued for
	 * the system dialog. Unmapped permissions keep the default DENIED.
	 */
	@Override
	public void requestPermissions(ArrayList<Permission> permissions, boolean showInAppDialog) {
		ArrayList<PermissionRequest> output = new ArrayList<>(permissions.size());

		ArrayList<String> permissionsNeedingRequest = new ArrayList<>(permissions.size());
		boolean requestingRationale = false;
		boolean showingSystemDialog = false;

		for (int i = 0; i < permissions.size(); i++) {
			Permission permission = permissions.get(i);
			String androidPermission = sPermissionMap.get(permission);

			output.add(new PermissionRequest(permission, androidPermission));

			if (androidPermission == null) {
				Log.e(TAG, "Could not map permission " + permission + " to native android permission");
				continue;
			}

			if (mContext.checkSelfPermission(androidPermission) != PackageManager.PERMISSION_GRANTED) {
				if (!showInAppDialog && mContext.shouldShowRequestPermissionRationale(androidPermission)) {
					requestingRationale = true;
					output.get(i).result = PermissionResult.SHOULD_SHOW_RATIONALE;
				} else {
					showingSystemDialog = true;
					permissionsNeedingRequest.add(androidPermission);
				}
			} else { // Already granted
				output.get(i).result = PermissionResult.GRANTED;
			}
		}

		// Report directly when a rationale is needed or nothing needs to be requested
		if (requestingRationale || !showingSystemDialog) {
			// If any permission needs a rationale, the system dialog is skipped for all, and
			// queued ones are reported with their default DENIED. Example: CAMERA needing a
			// rationale plus RECORD_AUDIO never asked reports SHOULD_SHOW_RATIONALE, DENIED.
			sendPermissionsResult(output);
			return;
		}

		// Stored before the request so onPermissionResult can fill it in; a second call before the
		// result arrives replaces the pending list.
		mPermissionsResult = output;
		mContext.requestPermissions(permissionsNeedingRequest.toArray(new String[0]), PERMISSIONS_REQUEST_CODE);
	}

	/**
	 * Reports current state without any dialog. Unlike requestPermissions, an unmapped permission
	 * is reported GRANTED, e.g. POST_NOTIFICATIONS below Android 13.
	 */
	@Override
	public void checkPermissions(ArrayList<Permission> permissions) {
		ArrayList<PermissionRequest> output = new ArrayList<>(permissions.size());

		for (int i = 0; i < permissions.size(); i++) {
			Permission permission = permissions.get(i);
			String androidPermission = sPermissionMap.get(permission);

			output.add(new PermissionRequest(permission, androidPermission));

			if (androidPermission == null) {
				output.get(i).result = PermissionResult.GRANTED;
				continue;
			}

			if (mContext.checkSelfPermission(androidPermission) != PackageManager.PERMISSION_GRANTED) {
				// An ungranted permission splits on the rationale flag: true gives
				// SHOULD_SHOW_RATIONALE, false gives DENIED, which covers both never asked and
				// denied without further prompts.
				output.get(i).result = mContext.shouldShowRequestPermissionRationale(androidPermission) ?
						PermissionResult.SHOULD_SHOW_RATIONALE : PermissionResult.DENIED;
			} else { // Already granted
				output.get(i).result = PermissionResult.GRANTED;
			}
		}

		sendPermissionsResult(output);
	}

	@Override
	public boolean isIgnoringBatteryOptimizations() {
		// Reports false when the power service is unavailable.
		PowerManager pwrm = (PowerManager)mAppContext.getSystemService(Context.POWER_SERVICE);
		if (pwrm != null) {
			String name = getPackageName();
			return pwrm.isIgnoringBatteryOptimizations(name);
		} else {
			return false;
		}
	}

	@Override
	public void requestIgnoreBatteryOptimizations() {
		final String SCHEME_PACKAGE = "package";
		Intent requestIgnoreIntent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
		requestIgnoreIntent.setData(Uri.fromParts(SCHEME_PACKAGE, getPackageName(), null));
		PackageManager pm = mAppContext.getPackageManager();
		// The settings request is shown only when the app is not yet exempt and some activity can
		// handle it; it uses request code 0.
		if (!isIgnoringBatteryOptimizations() && requestIgnoreIntent.resolveActivity(pm) != null)
			mContext.startActivityForResult(requestIgnoreIntent, 0);
	}

	@Override
	public void updateAccessibilityNodes(ArrayList<AccessibilityNode> nodes, ArrayList<Integer> deleteIds)  {
		// Without an activity the update is dropped; otherwise the surface view's accessibility
		// handler gets the new nodes and the ids to delete.
		if (mContext == null) { return; }
		((CoffeeActivity)mContext).mSurfaceView.getAccessibilityHandler().update(nodes, deleteIds);
	}

	@Override
	public void addPlatformView(long viewId, View view) {
		// Each add or remove triggers a parameterless update of the accessibility handler after
		// the map changes.
		mPlatformViews.put(viewId, view);
		((CoffeeActivity)mContext).mSurfaceView.getAccessibilityHandler().update();
	}

	@Override
	public void removePlatformView(long viewId) {
		mPlatformViews.remove(viewId);
		((CoffeeActivity)mContext).mSurfaceView.getAccessibilityHandler().update();
	}

	@Override
	public View getPlatformView(long viewId) {
		// Returns null for an id that was never added or was removed.
		return mPlatformViews.get(viewId);
	}

	// Results of activities started for a result.
	public void onSMSResult(int resultCode) {
		// A result with nothing pending is ignored; only RESULT_OK counts as success, any other
		// code reports "Failed", and the callback is cleared after completing.
		Log.d(TAG, "onSMSResult: " + resultCode);
		if (null == mCallback) {
			return;
		}
		boolean success = resultCode == Activity.RESULT_OK;
		mCallback.completed(success, success ? "" : "Failed");
		mCallback = null;
	}

	/**
	 * Same handling as onSMSResult, for the mail composer.
	 */
	public void onMailResult(int resultCode) {
		Log.d(TAG, "onMailResult: " + resultCode);
		if (null == mCallback) {
			return;
		}
		boolean success = resultCode == Activity.RESULT_OK;
		mCallback.completed(success, success ? "" : "Failed");
		mCallback = null;
	}

	/**
	 * Same handling as onSMSResult, for the dialer.
	 */
	public void onCallResult(int resultCode) {
		Log.d(TAG, "onCallResult: " + resultCode);
		if (null == mCallback) {
			return;
		}
		boolean success = resultCode == Activity.RESULT_OK;
		mCallback.completed(success, success ? "" : "Failed");
		mCallback = null;
	}

	/**
	 * Copies until end of stream in 4 KB chunks and returns the byte count as a long, so totals
	 * above 2 GB do not overflow; e.g. a 10,000-byte stream takes at least three reads and returns
	 * 10000. Neither stream is closed here; the caller owns both.
	 */
	public static long copyLarge(InputStream input, OutputStream output) throws IOException {
		final int DEFAULT_BUFFER_SIZE = 1024 * 4; // default buffer size: 4KB

		byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
		long count = 0;
		int n;
		while (-1 != (n = input.read(buffer))) {
			output.write(buffer, 0, n);
			count += n;
		}
		return count;
	}

	/**
	 * Maps the system dialog's answers back onto the pending list and reports the whole list,
	 * including entries decided before the dialog. The pending list is cleared before reporting,
	 * so a duplicate delivery finds it null and returns early.
	 */
	public void onPermissionResult(String[] permissions, int[] grantResults) {
		if (mPermissionsResult == null || permissions.length != grantResults.length) {
			String permissionsStr = Arrays.toString(permissions);
			String grantResultsStr = Arrays.toString(grantResults);

			CoffeeActivity activity = (CoffeeActivity)mContext;
			activity.mApplication.logError("onPermissionResult: mPermissions was null. permissions: (" + permissionsStr + "), grantResults: (" + grantResultsStr + ")");

			// Only a missing pending request stops here; a length mismatch is logged and still processed.
			if (mPermissionsResult == null) {
				return;
			}
		}

		ArrayList<PermissionRequest> transmitting = mPermissionsResult;
		mPermissionsResult = null;

		for (int i = 0; i < grantResults.length; i++) {
			// Denied answers are refined with the rationale flag, as in checkPermissions.
			PermissionResult result = grantResults[i] == PackageManager.PERMISSION_GRANTED ? PermissionResult.GRANTED :
					mContext.shouldShowRequestPermissionRationale(permissions[i]) ? PermissionResult.SHOULD_SHOW_RATIONALE : PermissionResult.DENIED;

			String androidPermission = permissions[i];
			boolean matched = false;

			// Every pending entry with an equal string is updated. On older SDKs several
			// permissions share one string: both location permissions map to ACCESS_FINE_LOCATION,
			// and all three Bluetooth permissions map to BLUETOOTH.
			for (int j = 0; j < transmitting.size(); j++) {
				// Pending requests for unmapped permissions have no android permission
				if (androidPermission.equals(transmitting.get(j).androidPermission)) {
					PermissionRequest request = transmitting.get(j);
					request.result = result;
					matched = true;
				}
			}

			// No pending entry had this string.
			if (!matched) {
				Log.e(TAG, "Got permission result that did not match any pending request");
			}
		}

		// Entries the dialog did not cover keep their earlier result, e.g. GRANTED set before the
		// request.
		sendPermissionsResult(transmitting);
	}

	/**
	 * Splits the requests into two parallel lists of equal length and order, then hands them to
	 * the application object held by CoffeeActivity.
	 */
	private void sendPermissionsResult(ArrayList<PermissionRequest> results) {
		ArrayList<Permission> permissions = new ArrayList<>(results.size());
		ArrayList<PermissionResult> permissionResults = new ArrayList<>(results.size());

		for (PermissionRequest request : results) {
			permissions.add(request.permission);
			permissionResults.add(request.result);
		}

		((CoffeeActivity)mContext).mApplication.permissionsResult(permissions, permissionResults);
	}


	public void setFrameLayout(FrameLayout frameLayout) {
		mFrameLayout = frameLayout;
	}

	/// Internal Tools
	public String getApplicationVersion(String packageName) {
		// Scans all installed packages for an exact name match and returns its versionName; an
		// unknown package gives an empty string.
		List<PackageInfo> packs = mAppContext.getPackageManager().getInstalledPackages(0);
		for (PackageInfo pi : packs) {
			if (pi.packageName.equals(packageName)) {
				return pi.versionName;
			}
		}
		return "";
	}

	private Intent rateIntentForFormatUrl(String format) {
		// The format's single %s receives this app's package name.
		Intent rateIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(String.format(format, getPackageName())));

		// NO_HISTORY keeps the store page off the back stack, and MULTIPLE_TASK with NEW_DOCUMENT
		// opens it as a separate task.
		int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
		rateIntent.addFlags(flags);
		return rateIntent;
	}

	// Handle returned when a request could not be created
	private static class DummyHandle extends NativeRequestHandle {
		@Override
		public void cancel() {}

		@Override
		public void resume() {}
	}

	private static class RequestHandleImpl extends NativeRequestHandle {

		private boolean mAborted = false; // Used to handle ABORTED state.

		public final HttpURLConnection mConnection;
		public final NativeRequestOptions mOptions;
		public NativeRequestDelegate mDelegate;

		RequestHandleImpl(HttpURLConnection connection, NativeRequestOptions options, NativeRequestDelegate delegate) {
			mConnection = connection;
			mOptions = options;
			mDelegate = delegate;
		}

		/**
		 * Marks the handle aborted before disconnecting, so an IOException that the disconnect
		 * causes inside a running resume is reported as ABORTED instead of a network error.
		 */
		@Override
		public void cancel() {
			try {
				// only disconnect if we actually have a connection.
				if (mConnection != null) {
					mAborted = true;
					mConnection.disconnect();
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Every failure path in resume goes through here, so once cancelled the delegate sees
		 * ABORTED whatever the underlying error.
		 */
		private void onError(NativeRequestError error, String errorMessage) {
			if (mAborted) {
				mDelegate.onError(NativeRequestError.ABORTED, "Aborted");
			} else {
				mDelegate.onError(error, errorMessage);
			}
		}

		@Override
		public void resume() {
			// A handle cancelled before resume has not connected yet, and disconnect does not stop
			// a later connect.
			if (mAborted) {
				onError(NativeRequestError.ABORTED, "Aborted");
				return;
			}
			try {
				boolean isWriting = false;
				try {
					// Set the request method
					boolean useDoOutput = mOptions.mMethod.equals("POST") || mOptions.mMethod.equals("PUT");
					if (useDoOutput) {
						isWriting = true;
						mConnection.setDoOutput(true);
					}
					// setRequestMethod throws ProtocolException for a method HttpURLConnection
					// does not accept, which ends the request as UNKNOWN.
					mConnection.setRequestMethod(mOptions.mMethod);
				} catch (ProtocolException e) {
					onError(NativeRequestError.UNKNOWN, getStackTrace(e));
					return;
				}

				// Set the request headers
				if (mOptions.mHeaders != null) {
					for (Entry<String, String> entry : mOptions.mHeaders.entrySet()) {
						mConnection.setRequestProperty(entry.getKey(), entry.getValue());
					}
				}

				// Set the timeouts
				int duration = (int)(mOptions.mTimeout * 1000.0f);
				// The timeout is in seconds and becomes milliseconds for both connect and each
				// read: 2.5 gives 2500 ms. A value of 0 gives 0, which HttpURLConnection treats as
				// no timeout.
				mConnection.setConnectTimeout(duration);
				mConnection.setReadTimeout(duration);

				if (isWriting && mOptions.mBody != null) {
					OutputStream stream = null;
					try {
						// getOutputStream opens the connection; the stream is closed in finally
						// even if the write fails, and the write error then reaches the outer
						// catch.
						stream = mConnection.getOutputStream();
						stream.write(mOptions.mBody);
					} finally {
						if (stream != null) { stream.close(); }
					}
				}
				// Sends the request if nothing was written and waits for the status line; a
				// timeout here arrives as SocketTimeoutException and is reported as TIMEOUT.
				int responseCode = mConnection.getResponseCode();

				HashMap<String, String> headers = new HashMap<>();
				// Names are lowercased with a fixed locale so lookups ignore case and the device
				// language; repeated headers are joined with commas, e.g. two values a and b
				// become "a,b". The status line has a null key and is skipped.
				for (Entry<String, List<String>> entry : mConnection.getHeaderFields().entrySet()) {
					if (entry.getKey() == null) { continue; }
					headers.put(entry.getKey().toLowerCase(Locale.US), TextUtils.join(",", entry.getValue()));
				}

				ByteArrayOutputStream output = new ByteArrayOutputStream();

				// A 304 reply carries no body, so nothing is read and an empty array is delivered.
				if (responseCode != HttpURLConnection.HTTP_NOT_MODIFIED) {
					BufferedInputStream inputStream = null;

					try {
						// Only 2xx bodies come from getInputStream. Every other status is read
						// from the error stream, which is null when the reply has no body.
						if (responseCode >= HttpURLConnection.HTTP_OK && responseCode < HttpURLConnection.HTTP_MULT_CHOICE) {
							inputStream = new BufferedInputStream(mConnection.getInputStream());
						} else {
							InputStream errorStream = mConnection.getErrorStream();
							inputStream = new BufferedInputStream(errorStream != null ? errorStream : new ByteArrayInputStream(new byte[0]));
						}

						copyLarge(inputStream, output);
					} finally {
						if (inputStream != null) { inputStream.close(); }
					}
				}
				// The delegate gets status, headers and body for any HTTP status, error codes
				// included; only I/O failures go to onError.
				mDelegate.onDone(responseCode, headers, output.toByteArray());
			} catch (SocketTimeoutException e) {
				onError(NativeRequestError.TIMEOUT, getStackTrace(e));
			} catch (IOException e) {
				onError(NativeRequestError.UNKNOWN, getStackTrace(e));
			} finally {
				// The connection is released on every path, success or failure.
				mConnection.disconnect();
			}
		}
	}

	/**
	 * Renders a throwable's full stack trace, including causes, into a string for delegate error
	 * messages.
	 */
	public static String getStackTrace(Throwable e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		return sw.toString();
	}

	/**
	 * Pairs a requested permission with its manifest string, null when unmapped, and the result
	 * filled in as checks and the dialog proceed.
	 */
	private static class PermissionRequest {
		/**
		 * DENIED remains for unmapped permissions and for queued ones the dialog did not answer.
		 */
		PermissionResult result = PermissionResult.DENIED; // Sensible default
		final Permission permission;
		final String androidPermission;

		PermissionRequest(Permission permission, String androidPermission) {
			this.permission = permission;
			this.androidPermission = androidPermission;
		}
	}
}
