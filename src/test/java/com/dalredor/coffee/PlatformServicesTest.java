/*
 * Drives the platform services the started app exposes through NativeApplication and checks their
 * effects on the Android side using Robolectric shadows. Each test starts the app with
 * Launch.start() and then reads what the app did: started intents and their request codes, window
 * flags, broadcasts, and calls recorded by Engine. Other apps are simulated by registering a
 * ResolveInfo for an intent. Asynchronous results come back through Launch.Completed lists as
 * "success:message" strings, or through Engine's recorded permissionsResult calls. Tests that
 * change static state, such as the default ProxySelector or sPermissionMap, restore it in a
 * finally block.
 */
package com.dalredor.coffee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.WindowManager;


import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import se.galdevik.link.Galdevik;
import se.galdevik.link.Launch;
import standin.engine.Engine;

/** The platform services the engine calls on the started app through Application.getNativeApplication(). */
@RunWith(RobolectricTestRunner.class)
public class PlatformServicesTest {
    /**
     * Files under the app's files directory are expected to be shared as content URIs made of this
     * prefix plus the file name.
     */
    private static final String PROVIDER = "content://se.galdevik.link.provider/files/";
    private Galdevik activity;
    private ShadowActivity shadow;
    private NativeApplication app;

    @Before
    public void setUp() {
        // Launch.start() hands back something whose get() gives the running activity.
        activity = Launch.start().get();
        shadow = shadowOf(activity);
        app = Application.getNativeApplication();
    }

    /** Lets another app's activity handle the intent. */
    private Intent handled(String action, String uri) {
        return handled(new Intent(action, Uri.parse(uri)));
    }

    /**
     * Registering the ResolveInfo under another package makes the package manager resolve this
     * exact intent; it is returned so tests can compare it with filterEquals.
     */
    private Intent handled(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.other";
        info.activityInfo.name = "com.other.Handler";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
        return intent;
    }

    /**
     * Returns a mutable ArrayList because the app's methods take ArrayList parameters.
     */
    private static <T> ArrayList<T> list(T... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    private File file(String name) throws IOException {
        File file = new File(activity.getFilesDir(), name);
        // createNewFile must return true, which also proves the file did not exist before.
        assertTrue(file.createNewFile());
        return file;
    }

    private void setNetwork(int type, boolean connected) {
        // The arguments are detailed state, network type, subtype, availability and state, with
        // both states following connected.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    @Test
    public void deviceAndAppInfo() {
        ShadowBuild.setBrand("Brandy");
        ShadowBuild.setModel("M-7");
        ShadowBuild.setManufacturer("Maker");
        ShadowBuild.setVersionRelease("15.1");
        assertEquals("se.galdevik.link", app.getPackageName());
        assertEquals("6.2.1677", app.getAppVersion());
        assertEquals("15.1 Brandy M-7 M-7 Maker", app.getOsVersion() + " " + app.getBrand() + " " + app.getModel()
                + " " + app.getModelName() + " " + app.getManufacturer());
        // 160 is the density the test environment reports for its display.
        assertEquals(160, app.getDPI());
        NativeSize size = app.getScreenSize();
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, size.getWidth());
        assertEquals(activity.getResources().getDisplayMetrics().heightPixels, size.getHeight());
        GestureParams gestures = app.getNativeGestureParams();
        assertEquals("500 115 300", gestures.getLongPressTimeout() + " " + gestures.getTapTimeout() + " " + gestures.getDoubleTapTimeout());
        Locale.setDefault(new Locale("iw", "IL"));
        // The legacy language code "iw" is expected to be reported as "he".
        assertEquals("he", app.getCurrentLanguage());
    }

    @Test
    public void pathsAndStorage() {
        assertEquals(activity.getApplicationInfo().sourceDir, app.getResourcesPath());
        assertEquals(activity.getFilesDir().getAbsolutePath(), app.getWritablePath());
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), app.getExternalStoragePath());
        // The documents path, unlike the others, ends with a separator.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + "/", app.getDocumentsPath());
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath(), app.getSharedPhotosPath());

        // 4096-byte blocks: a million of them is more than an int holds.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 3_000_000, 2_000_000, 1_000_000);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 300, 200, 100);
        // Available blocks, not free ones, count: 1,000,000 × 4096 = 4,096,000,000, above
        // Integer.MAX_VALUE, so the product must be computed as a long.
        assertEquals(4_096_000_000L, app.getStorageAvailable());
        // 100 available blocks × 4096 bytes = 409,600.
        assertEquals(409_600L, app.getExternalStorageAvailable());

        app.galleryScanFile("/sdcard/Pictures/note.jpg");
        List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
        Intent scan = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        // The path is passed to the scanner as a file: URI.
        assertEquals("file:///sdcard/Pictures/note.jpg", scan.getDataString());
    }

    @Test
    public void networkState() {
        List<URI> attempts = new ArrayList<>();
        ProxySelector previous = ProxySelector.getDefault();
        // Replaces the default selector so every outgoing probe is both recorded and sent to a
        // port that refuses.
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<Proxy> select(URI uri) {
                attempts.add(uri);
                // A closed local port: an attempt fails at once and reaches no outside host.
                return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
            }
            @Override public void connectFailed(URI uri, SocketAddress address, IOException e) {}
        });
        try {
            shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
            assertFalse(app.isInternetReachable());
            setNetwork(ConnectivityManager.TYPE_WIFI, false);
            assertFalse(app.isInternetReachable());
            // No network, or a disconnected one, must answer false without any connection attempt.
            assertEquals(List.of(), attempts);
            // With a connected network it does try, so the selector sees attempts.
            setNetwork(ConnectivityManager.TYPE_WIFI, true);
            assertFalse(app.isInternetReachable());
            // Exactly one probe is made per check once a network is connected.
            assertEquals(1, attempts.size());
        } finally {
            // Restored even if an assertion fails, because the selector is JVM-wide.
            ProxySelector.setDefault(previous);
        }
        // The Wi-Fi network set above is not metered, while a connected mobile network is.
        assertFalse(app.isNetworkMetered());
        setNetwork(ConnectivityManager.TYPE_MOBILE, true);
        assertTrue(app.isNetworkMetered());
    }

    @Test
    public void urlsAndSystemScreens() {
        app.hide();
        Intent home = shadow.getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // The flags must be exactly NEW_TASK, with no other bit set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, home.getFlags());

        // ActivityInfo.SCREEN_ORIENTATION_* for LOCKED, UNSPECIFIED, FULLSENSOR, FULLUSER, LANDSCAPE, PORTRAIT,
        // REVERSELANDSCAPE, REVERSEPORTRAIT, SENSOR, SENSORLANDSCAPE, SENSORPORTRAIT, USER, USERLANDSCAPE, USERPORTRAIT.
        int[] expected = {14, -1, 10, 13, 0, 1, 8, 9, 4, 6, 7, 2, 11, 12};
        for (Orientation orientation : Orientation.values()) {
            app.setOrientation(orientation);
            // Indexed by ordinal, so the array order above must follow the Orientation enum's
            // order.
            assertEquals(orientation.name(), expected[orientation.ordinal()], activity.getRequestedOrientation());
        }

        app.setScreenTimeoutEnabled(false);
        // Disabling the timeout is expected to set FLAG_KEEP_SCREEN_ON on the window, and enabling
        // it to clear the flag.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        app.setScreenTimeoutEnabled(true);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // From here an intent that no activity handles is not started.
        shadowOf(activity.getApplication()).checkActivities(true);
        handled(Intent.ACTION_VIEW, "https://example.org/a");
        app.openUrl("https://example.org/a");
        assertEquals("https://example.org/a", shadow.getNextStartedActivity().getDataString());
        app.openUrl("nowhere:b");
        // No handler is registered for the "nowhere" scheme, so nothing is started.
        assertNull(shadow.getNextStartedActivity());
        Launch.Completed yes = new Launch.Completed();
        Launch.Completed no = new Launch.Completed();
        app.canOpenUrl("https://example.org/a", yes);
        app.canOpenUrl("nowhere:b", no);
        // Results arrive as "success:message"; a success carries an empty message.
        assertEquals(List.of("true:"), yes.results);
        assertEquals(List.of("false:"), no.results);

        // The settings screen is addressed with a package: URI naming this app.
        Intent settings = handled(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package:se.galdevik.link");
        app.openAppSettings();
        assertTrue(settings.filterEquals(shadow.getNextStartedActivity()));

        // No store app: the store's web page.
        handled(Intent.ACTION_VIEW, "https://play.google.com/store/apps/details?id=se.galdevik.link");
        app.requestRating();
        assertEquals("https://play.google.com/store/apps/details?id=se.galdevik.link", shadow.getNextStartedActivity().getDataString());
        handled(Intent.ACTION_VIEW, "amzn://apps/android?p=se.galdevik.link");
        // With the manufacturer set to Amazon, the rating request switches to the amzn: store
        // link.
        ShadowBuild.setManufacturer("Amazon");
        app.requestRating();
        assertEquals("amzn://apps/android?p=se.galdevik.link", shadow.getNextStartedActivity().getDataString());

        handled(Intent.ACTION_VIEW, "market://details?id=com.other");
        app.installApp("com.other");
        IntentForResult install = shadow.getNextStartedActivityForResult();
        assertEquals("market://details?id=com.other", install.intent.getDataString());
        // The request codes seen here are 103 for mail, 105 for calls, 106 for SMS, 107 for
        // installs and 108 for permissions.
        assertEquals(107, install.requestCode);

        app.terminate();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareFiles() throws IOException {
        File one = file("one.jpg");
        // Two files go out as ACTION_SEND_MULTIPLE wrapped in a chooser titled with the given
        // string.
        app.shareFiles(list(one.getPath(), file("two.jpg").getPath()), "image/jpeg", "Share", new NativeRect(0, 0, 1, 1));
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals(List.of(Uri.parse(PROVIDER + "one.jpg"), Uri.parse(PROVIDER + "two.jpg")),
                send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        // A single file uses ACTION_SEND with one stream extra, and a null rect is accepted.
        app.shareFiles(list(one.getPath()), "image/png", "Share", null);
        send = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals(Uri.parse(PROVIDER + "one.jpg"), send.getParcelableExtra(Intent.EXTRA_STREAM));

        app.shareFiles(list(), "image/jpeg", "Share", null);
        app.shareFiles(list(one.getPath() + ".gone"), "image/jpeg", "Share", null);
        // Neither an empty list nor a file that does not exist starts an activity.
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void mailSmsAndCallsCompleteOnResult() throws IOException {
        app.setAppReady(true);
        File attachment = file("note.pdf");
        Intent mailType = handled(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("message/rfc822"));
        Launch.Completed mail = new Launch.Completed();
        app.sendMail(list("to@x.se"), "Subject", "Body", list("cc@x.se"), list("bcc@x.se"),
                list(new Attachment(attachment.getPath(), "application/pdf")), mail);
        // Mail is started for a result, so completion waits for the activity to report back.
        IntentForResult sent = shadow.getNextStartedActivityForResult();
        assertEquals(103, sent.requestCode);
        Intent intent = sent.intent;
        assertTrue(mailType.filterEquals(intent));
        assertEquals("to@x.se cc@x.se bcc@x.se Subject Body", intent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0] + " "
                + intent.getStringArrayExtra(Intent.EXTRA_CC)[0] + " " + intent.getStringArrayExtra(Intent.EXTRA_BCC)[0]
                + " " + intent.getStringExtra(Intent.EXTRA_SUBJECT) + " " + intent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(List.of(Uri.parse(PROVIDER + "note.pdf")), intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        shadow.receiveResult(intent, Activity.RESULT_OK, null);
        // RESULT_OK completes the callback with success.
        assertEquals(List.of("true:"), mail.results);

        Launch.Completed missing = new Launch.Completed();
        app.sendMail(list("to@x.se"), "S", "B", list(), list(), list(new Attachment("/no/such.pdf", "application/pdf")), missing);
        // A missing attachment fails at once with its path in the message, before any activity is
        // started.
        assertEquals(List.of("false:File does not exist: /no/such.pdf"), missing.results);
        assertNull(shadow.getNextStartedActivityForResult());

        Launch.Completed sms = new Launch.Completed();
        app.sendSMS(list("123", "456"), "Hi", sms);
        sent = shadow.getNextStartedActivityForResult();
        assertEquals(106, sent.requestCode);
        assertEquals(Intent.ACTION_SENDTO + " smsto:123,456 Hi",
                sent.intent.getAction() + " " + sent.intent.getDataString() + " " + sent.intent.getStringExtra("sms_body"));
        shadow.receiveResult(sent.intent, Activity.RESULT_CANCELED, null);
        // RESULT_CANCELED is reported as "Failed".
        assertEquals(List.of("false:Failed"), sms.results);

        Launch.Completed call = new Launch.Completed();
        app.callNumber("555", call);
        // With nothing to handle ACTION_DIAL yet, the call fails at once.
        assertEquals(List.of("false:No call-capable app installed"), call.results);
        handled(Intent.ACTION_DIAL, "tel:555");
        call = new Launch.Completed();
        app.callNumber("555", call);
        assertEquals(105, shadow.getNextStartedActivityForResult().requestCode);
        // A new request while one is pending cancels the pending one.
        Launch.Completed second = new Launch.Completed();
        app.sendSMS(list("1"), "", second);
        assertEquals(List.of("false:Cancelled"), call.results);
        // The second request stays pending and completes on its own result.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals(List.of("true:"), second.results);

        Launch.Completed clipboard = new Launch.Completed();
        app.copyFileToClipboard("label", attachment.getPath(), clipboard);
        // Copying a file to the clipboard always fails on this platform, and the callback gets the
        // reason.
        assertEquals(List.of("false:Not supported on Android"), clipboard.results);
    }

    private String lastPermissionsResult() {
        // Engine records every call by name, and the latest permissionsResult call is read through
        // its toString form.
        List<Engine.Call> calls = Engine.calls("Application.permissionsResult");
        return calls.get(calls.size() - 1).toString();
    }

    @Test
    public void permissions() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        ArrayList<Permission> asked = list(Permission.CAMERA, Permission.RECORD_AUDIO, Permission.LOCATION_FINE);
        // CAMERA is granted, RECORD_AUDIO has a rationale to show and LOCATION_FINE is neither, so
        // it is reported as denied.
        String atOnce = "Application.permissionsResult([CAMERA, RECORD_AUDIO, LOCATION_FINE], [GRANTED, SHOULD_SHOW_RATIONALE, DENIED])";

        app.checkPermissions(asked);
        assertEquals(atOnce, lastPermissionsResult());
        // A rationale to show answers at once, as does a request of granted permissions.
        app.requestPermissions(asked, false);
        assertEquals(atOnce, lastPermissionsResult());
        app.requestPermissions(list(Permission.CAMERA), false);
        assertEquals("Application.permissionsResult([CAMERA], [GRANTED])", lastPermissionsResult());
        // None of the requests so far reached the system dialog.
        assertNull(shadow.getLastRequestedPermission());

        int reported = Engine.calls("Application.permissionsResult").size();
        app.requestPermissions(asked, true);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(108, request.requestCode);
        // Passing true asks the system even when a rationale applies, but only for permissions
        // that are not yet granted, so CAMERA is left out.
        assertEquals(List.of(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION),
                Arrays.asList(request.requestedPermissions));
        // Nothing is reported until the system's result arrives.
        assertEquals(reported, Engine.calls("Application.permissionsResult").size());
        activity.onRequestPermissionsResult(108, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        // RECORD_AUDIO was denied while its rationale flag is still set, so it comes back as
        // SHOULD_SHOW_RATIONALE; fine location turns GRANTED.
        assertEquals("Application.permissionsResult([CAMERA, RECORD_AUDIO, LOCATION_FINE], [GRANTED, SHOULD_SHOW_RATIONALE, GRANTED])",
                lastPermissionsResult());
    }

    @Test
    public void permissionsSharingOneStringAllGetItsResult() {
        // Below SDK 29 background location asks for fine location too.
        NativeApplicationImpl.sPermissionMap.put(Permission.LOCATION_BACKGROUND, Manifest.permission.ACCESS_FINE_LOCATION);
        try {
            // Both values now map to the same manifest string, and each must still get a result of
            // its own.
            app.requestPermissions(list(Permission.LOCATION_FINE, Permission.LOCATION_BACKGROUND), true);
            activity.onRequestPermissionsResult(108, shadow.getLastRequestedPermission().requestedPermissions,
                    new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
            assertEquals("Application.permissionsResult([LOCATION_FINE, LOCATION_BACKGROUND], [GRANTED, GRANTED])",
                    lastPermissionsResult());
        } finally {
            // The map is static, so the entry is put back for other tests.
            NativeApplicationImpl.sPermissionMap.put(Permission.LOCATION_BACKGROUND, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }
    }

    @Test
    public void batteryOptimizations() {
        Intent settings = handled(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, "package:se.galdevik.link");
        assertFalse(app.isIgnoringBatteryOptimizations());
        app.requestIgnoreBatteryOptimizations();
        // While optimizations are not ignored, the request opens the settings intent for a result.
        assertTrue(settings.filterEquals(shadow.getNextStartedActivityForResult().intent));

        shadowOf(activity.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations("se.galdevik.link", true);
        assertTrue(app.isIgnoringBatteryOptimizations());
        app.requestIgnoreBatteryOptimizations();
        // Once the app is already ignored, asking again starts nothing.
        assertNull(shadow.getNextStartedActivityForResult());
    }
}
