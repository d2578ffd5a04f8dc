/*
 * Covers what WelcomeActivity does at launch, answered by the backend BackendStandIn serves. This
 * includes first-run consent, the no-network dialog, routing to login, main or pen search, the
 * engine choice and the update offer. The backend's answers are set through system properties
 * named in BackendServer. noUpdate clears them after each test, so later tests see neither an
 * update nor chosen engines. These answers arrive asynchronously, so nextScreen and await poll
 * until the screen has started something before a route is checked.
 */
package com.bralalio.ai.tellador.activity;

import static com.bralalio.ai.tellador.BackendStandIn.SERVER;
import static com.bralalio.ai.tellador.BackendStandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManagerGlobal;

import com.bralalio.ai.tellador.App;
import com.bralalio.ai.tellador.BackendStandIn;
import com.bralalio.ai.tellador.R;
import com.bralalio.ai.tellador.response.UserInfoData;
import com.bralalio.ai.tellador.util.SPUtils;
import com.bralalio.ai.tellador.util.SharedPreferenceUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.nio.file.Files;
import java.nio.file.Path;

import standin.backend.BackendServer;

/** The start's routing and the app update, from the launcher WelcomeActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    /**
     * With all four permissions granted, a signed-in start goes to pen search instead of main. The
     * routing test grants them only in its last step.
     */
    private static final String[] ROUTE_PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};
    /** Touching the stand-in starts it before the first screen asks it anything. */
    private static final String BACKEND = SERVER.baseUrl();
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void noUpdate() {
        System.clearProperty(BackendServer.VERSIONS);
        System.clearProperty(BackendServer.ENGINE_ONLINE);
        System.clearProperty(BackendServer.ENGINE_RECORDING);
    }

    /** The backend's engine config chooses the engines the transcription screens use. */
    @Test
    public void engineConfigChoosesTheTranscriptionEngines() {
        // App keeps the engine choice in static fields, so the old values are saved here and
        // restored at the end for later tests.
        int online = App.TRANS_ENGINE_ONLINE_TYPE, recording = App.TRANS_ENGINE_RECORDING;
        System.setProperty(BackendServer.ENGINE_ONLINE, "ali");
        System.setProperty(BackendServer.ENGINE_RECORDING, "sbc");
        // GEBAOFA is stored as false, the value the consent button leaves behind, so the start
        // goes on as after a confirmed first run.
        SPUtils.put(app, WelcomeActivity.GEBAOFA, false);
        nextScreen(Robolectric.setupActivity(WelcomeActivity.class));
        // The config arrives asynchronously, so the online engine is awaited. "sbc" for recording
        // must map to the DUI type.
        await(() -> App.TRANS_ENGINE_ONLINE_TYPE == App.TYPE_TRANS_ENGINE_ALI);
        assertEquals(App.TYPE_TRANS_ENGINE_DUI, App.TRANS_ENGINE_RECORDING);
        App.TRANS_ENGINE_ONLINE_TYPE = online;
        App.TRANS_ENGINE_RECORDING = recording;
    }

    @Test
    public void firstRunConsentAndNetworkThenLoginOrMainOrPenSearch() throws Exception {
        // A saved user with no fields set means no one is signed in, so routing must end at login.
        SharedPreferenceUtils.saveUserInfo(app, new UserInfoData());
        App.clearUserInfo();
        ActivityController<WelcomeActivity> left = Robolectric.buildActivity(WelcomeActivity.class).setup();
        left.get().onBackPressed();   // within the first second: no consent popup on the closed screen
        left.pause().stop().destroy();
        // Idling for one second covers the delay before the consent popup. No popup may appear for
        // the closed screen.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertFalse(shows(R.id.btn_confim));
        Activity welcome = Robolectric.setupActivity(WelcomeActivity.class);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = network.getActiveNetworkInfo();
        // The network is removed before consent, so confirming leads to the no-network dialog and
        // then to Wi-Fi settings. It is restored before settings answer, so routing can reach the
        // backend.
        shadowOf(network).setActiveNetworkInfo(null);
        windowWith(R.id.btn_confim).findViewById(R.id.btn_confim).performClick();
        assertFalse((Boolean) SPUtils.get(app, WelcomeActivity.GEBAOFA, true));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        Intent settings = shadowOf(welcome).getNextStartedActivity();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, settings.getAction());
        shadowOf(network).setActiveNetworkInfo(wifi);
        shadowOf(welcome).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(LoginActivity.class.getName(), nextScreen(welcome).getComponent().getClassName());

        // Once signed in, a new start must go to MainActivity while the route permissions are
        // still missing.
        BackendStandIn.signIn(app, BackendStandIn.newMobile(), "secret1");
        assertEquals(MainActivity.class.getName(), nextScreen(Robolectric.setupActivity(WelcomeActivity.class)).getComponent().getClassName());

        shadowOf(app).grantPermissions(ROUTE_PERMISSIONS);
        Intent search = nextScreen(Robolectric.setupActivity(WelcomeActivity.class));
        assertEquals(PenSearchResultActivity.class.getName(), search.getComponent().getClassName());
        // Pen search must be asked to connect to the pen automatically.
        assertTrue(search.getBooleanExtra("autoConnectBle", false));
    }

    @Test
    public void updateOfferedAndDownloadStartedFromWelcomeAndFromAbout() throws Exception {
        // A versions directory with a higher versionCode makes the backend offer an update. The
        // expected APK URL is the backend base URL plus /versions/ plus the file name.
        Path versions = Files.createTempDirectory("versions");
        Files.writeString(versions.resolve("app.json"),
                "{\"versionCode\":99999,\"versionName\":\"9.9\",\"file\":\"tellador_9.9.apk\",\"note\":\"修复问题\"}");
        System.setProperty(BackendServer.VERSIONS, versions.toString());
        SPUtils.put(app, WelcomeActivity.GEBAOFA, false);

        WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);
        await(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        // Confirming the update asks for storage permission with request code 1. The grant is then
        // delivered by hand, which must start exactly one download.
        assertEquals(1, shadowOf(welcome).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        welcome.onRequestPermissionsResult(1, shadowOf(welcome).getLastRequestedPermission().requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        String apkUrl = BACKEND + "/versions/tellador_9.9.apk";
        assertEquals(apkUrl, shadowOf(downloads.getRequest(0)).getUri().toString());

        // The About screen, reached from system settings, must show the red dot for the newer
        // version. Accepting the update there must queue a second download of the same APK.
        SystemSettingsActivity settings = Robolectric.setupActivity(SystemSettingsActivity.class);
        settings.findViewById(R.id.layout_about).performClick();
        Activity about = Robolectric.buildActivity(AboutMoAnActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        assertEquals(View.VISIBLE, about.findViewById(R.id.iv_version_red_point).getVisibility());
        about.findViewById(R.id.layout_app_check_version).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertEquals(2, downloads.getRequestCount());
        assertEquals(apkUrl, shadowOf(downloads.getRequest(1)).getUri().toString());
        // A download-complete broadcast must make About start an installer intent with the APK
        // MIME type.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent install = shadowOf(about).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    /** The screen the activity starts, once the stand-in's answers have come. */
    private static Intent nextScreen(Activity from) {
        // peek leaves the intent in the queue, so getNextStartedActivity can still take it.
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /**
     * Searches every root view held by WindowManagerGlobal, so windows outside the activity's own
     * view tree also count.
     */
    private static boolean shows(int id) {
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            if (WindowManagerGlobal.getInstance().getRootView(name).findViewById(id) != null) return true;
        }
        return false;
    }

    /**
     * Does the same search but returns the matching root, so the caller can click inside it. Fails
     * with the view id when no window holds that view.
     */
    private static View windowWith(int id) {
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            View root = WindowManagerGlobal.getInstance().getRootView(name);
            if (root.findViewById(id) != null) return root;
        }
        throw new AssertionError("no window shows view " + id);
    }
}
