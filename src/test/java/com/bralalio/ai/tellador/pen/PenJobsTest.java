package com.bralalio.ai.tellador.pen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bralalio.ai.tellador.App;
import com.bralalio.ai.tellador.BackendStandIn;
import com.bralalio.ai.tellador.R;
import com.bralalio.ai.tellador.TransStandInOnce;
import com.bralalio.ai.tellador.activity.MainActivity;
import com.bralalio.ai.tellador.activity.PenSearchNothingActivity;
import com.bralalio.ai.tellador.activity.PenSearchResultActivity;
import com.bralalio.ai.tellador.activity.PenVersionUpdateActivity;
import com.bralalio.ai.tellador.activity.PlayRecordDataDetailActivity;
import com.bralalio.ai.tellador.activity.TellaDorSettingsActivity;
import com.bralalio.ai.tellador.activity.TellaDorStorageActivity;
import com.bralalio.ai.tellador.db.DBManager;
import com.bralalio.ai.tellador.db.RecoedDataEntity;
import com.bralalio.ai.tellador.dialog.CommonTipsDialog;
import com.bralalio.ai.tellador.dialog.SaveRecordFileTitleDialog;
import com.bralalio.ai.tellador.util.HttpUtils;
import com.torsatec.penblesdk.TntAgent;
import com.torsatec.penblesdk.core.IBleAgent;
import com.torsatec.penblesdk.core.IWifiAgent;
import com.torsatec.penblesdk.entity.bean.blepkg.request.MotorCmd;
import com.torsatec.penblesdk.viocedata.ISyncVoiceDataKeepOut;
import com.torsatec.penblesdk.entity.BleFile;
import com.torsatec.penblesdk.entity.bean.wifipkg.response.FileDeleteRsp;
import com.torsatec.penblesdk.entity.bean.wifipkg.response.GetFileListRsp;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import okhttp3.Request;
import standin.backend.BackendServer;
import standin.backend.PaidUser;
import standin.pen.PenDevice;
import standin.pen.PenHost;
import standin.pen.ShadowPenGatt;
import standin.pen.ShadowPenLeScanner;
import standin.pen.PenWifiClient;

/**
 * The pen jobs through the app's own screens, against the stand-in pen and the backend stand-in. The user is signed
 * in, so the start (WelcomeActivity) leads to MainActivity; its record tab (iv_bottom_tab_2) opens the pen search.
 */
@RunWith(RobolectricTestRunner.class)
public class PenJobsTest {
    /**
     * Static, so it keeps counting across the new test instance JUnit creates for each test; every
     * pen gets a distinct serial suffix.
     */
    private static final AtomicInteger PENS = new AtomicInteger();
    /**
     * The controllers of every activity this test opened, in opening order, for tearDown to pause,
     * stop and destroy.
     */
    private final List<ActivityController<?>> shown = new ArrayList<>();
    private Application app;
    private PenDevice pen;
    /**
     * mobile is the backend account this test signs into; token authorizes the direct server
     * queries in get().
     */
    private String mobile, token;

    @Before
    public void setUp() throws Exception {
        tearDown(); // an SDK agent another test left holds that test's application,
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null); // and its screens still listen
        app = RuntimeEnvironment.getApplication();
        // Granted before any screen opens, so the screens' storage and location permission checks
        // pass from the first create.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        mobile = BackendStandIn.newMobile();
        // Signing in with the application context leaves the session where the screens read it;
        // the token is kept for get().
        token = BackendStandIn.signIn(app, mobile, "secret1").getData().getToken();
        PenHost.bluetoothOn();
        // The fourteenth pen made in a run, for example, gets serial "TNT2024000124", whose last
        // four characters "0124" also name its WiFi network in wifiAgent.
        pen = new PenDevice("墨案AI录音笔", "TNT20240001" + (10 + PENS.incrementAndGet()), "C0:FF:EE:00:12:34"); // each its own: a pen binds to one account
    }

    @After
    public void tearDown() {
        // When setUp calls this, shown is still the new instance's empty list, so only the static
        // cleanup below has any effect.
        for (ActivityController<?> c : shown) c.pause().stop().destroy();
        // The SDK agent is a process-wide singleton, so it is destroyed here rather than left for
        // the next test.
        if (TntAgent.getInstant() != null) TntAgent.getInstant().destroy();
        PenHost.clear();
        // Cleared so the next test does not start with this test's pen already chosen.
        App.currChooseBleDevice = null;
    }

    /** The scan lists the pen, a tap connects, handshakes and binds it on the server. */
    @Test
    public void scanAndConnect() {
        MainActivity main = connect();
        assertTrue(App.getBleAgent().isBtConnected());
        // The pen stores the bound user with the account id at its start, so only the prefix is
        // compared.
        assertTrue(pen.getBoundUser().startsWith(App.getUserInfoData(main).getId()));
        // The server learns of the binding asynchronously, so its bind list is polled until it
        // names the pen's serial.
        until(() -> get("/api/device/userBind").contains(pen.serialNumber));
    }

    /** With no pen advertising the list stays empty and "no pen found" opens the no-pen screen. */
    @Test
    public void noPenFound() {
        PenSearchResultActivity search = open(PenSearchResultActivity.class, new Intent());
        ListView list = search.findViewById(R.id.list_view);
        // Two seconds of looper time let the scan run with nothing advertising.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, list.getAdapter().getCount());
        // The searching indicator must still be shown, not replaced by a result, while the list is
        // empty.
        assertEquals(View.VISIBLE, search.findViewById(R.id.layout_is_searching).getVisibility());
        search.findViewById(R.id.tv_no_find_pen).performClick();
        assertEquals(PenSearchNothingActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
        // The search screen is the only activity opened in this test, so its controller is the
        // last one recorded.
        ActivityController<?> searchScreen = shown.get(shown.size() - 1);
        // Pausing stands for leaving to the no-pen screen. The pen is added while the search
        // screen is paused, so it can only be found by the scan that resumes.
        searchScreen.pause();
        PenHost.add(pen);
        searchScreen.resume(); // back from the no-pen screen, the scan goes on
        until(() -> list.getAdapter().getCount() == 1);
    }

    /** Android's scanner without the scan permission: startScan throws. */
    @Implements(BluetoothLeScanner.class)
    public static class ShadowScanPermission extends ShadowPenLeScanner {
        @Implementation
        @Override
        protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
            if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("Need android.permission.BLUETOOTH_SCAN");
            }
            super.startScan(filters, settings, callback);
        }
    }

    /** A scan Android refused starts once the permission is given. */
    @Test
    @Config(shadows = ShadowScanPermission.class)
    public void aRefusedScanStartsOnceAllowed() {
        // Denied before the screen opens, so the screen's first scan hits the throwing shadow.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        PenHost.add(pen);
        PenSearchResultActivity search = open(PenSearchResultActivity.class, new Intent());
        // The app must have caught the refusal and report that it is not scanning.
        assertFalse(App.getBleAgent().isScanningBle());
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        // The retry goes straight through the agent, and its true result shows the scan started
        // this time.
        assertTrue(App.getBleAgent().scanBle(true));
        ListView list = search.findViewById(R.id.list_view);
        until(() -> list.getAdapter().getCount() == 1);
    }

    /** The record list shows the pen's files with their lengths, its battery, and warns of full storage. */
    @Test
    public void recordListShowsPenFiles() {
        // Timestamps are in seconds; the second recording is 3600 s later, so its row shows a time
        // one hour later.
        pen.addRecording(tone(3), 1700000000L);
        pen.addRecording(tone(5), 1700003600L);
        pen.totalStorage = pen.recordings().stream().mapToLong(PenDevice.Recording::size).sum() + 1000; // under 5% free
        MainActivity main = connect();
        ListView list = main.findViewById(R.id.list_view);
        // rows() yields the row's name and the first eight characters of its date-and-size text,
        // which is the duration, such as "00:00:03".
        until(() -> rows(list).containsAll(Arrays.asList("2023年11月14日 22:13 00:00:03", "2023年11月14日 23:13 00:00:05")));
        assertEquals("80%", ((TextView) main.findViewById(R.id.tv_pen_current_battery)).getText().toString());
        // Every shown dialog is searched, not only the latest, since other dialogs may open after
        // the storage warning.
        until(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof CommonTipsDialog
                && "笔端存储空间将满，请及时清理".equals(((TextView) d.findViewById(R.id.tv_content)).getText().toString())));
    }

    /** "Save audio" from a row's share sheet downloads the pen's file to PCM and WAV of the input's length, "email" offers the WAV to other apps; a file the pen no longer holds is reported. */
    @Test
    public void downloadRecording() throws Exception {
        // addRecording returns the pen's session id, which names the saved files; the second
        // recording is deleted on the pen later to test the missing-file path.
        long sid = pen.addRecording(tone(3), 1700100000L);
        long gone = pen.addRecording(tone(2), 1700103600L);
        MainActivity main = connect();
        ListView list = main.findViewById(R.id.list_view);
        until(() -> rows(list).containsAll(Arrays.asList("2023年11月16日 02:00 00:00:03", "2023年11月16日 03:00 00:00:02")));
        // The layout_share_item_4 entry is "save audio".
        share(list, "2023年11月16日 02:00 00:00:03", R.id.layout_share_item_4);
        File dir = new File(Environment.getExternalStorageDirectory(), "moan_record_pen");
        File wav = new File(dir, "rec_" + sid + ".wav");
        // The files are checked only after the saved-audio toast, once the download has finished.
        until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("音频文件已保存"));
        // 3 s × 16000 samples × 2 bytes gives 96000 bytes of PCM, the length of the pen's input.
        assertEquals(3 * 16000 * 2, new File(dir, "rec_" + sid + ".pcm").length());
        // The WAV is the same audio plus a 44-byte header: 96044 bytes.
        assertEquals(3 * 16000 * 2 + 44, wav.length());
        // The layout_share_item_2 entry is "email".
        share(list, "2023年11月16日 02:00 00:00:03", R.id.layout_share_item_2);
        // A one-element array, so the lambda below can store the intent it finds.
        Intent[] email = {null};
        until(() -> {
            // Every started activity is drained. The chooser wraps the actual send intent in
            // EXTRA_INTENT, and that inner intent holds the attachment.
            for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
                if (Intent.ACTION_CHOOSER.equals(i.getAction())) email[0] = i.getParcelableExtra(Intent.EXTRA_INTENT);
            }
            return email[0] != null;
        });
        Uri attached = email[0].getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment must be a content URI with a read grant, whose size equals the WAV's, so
        // other apps receive the saved WAV.
        assertEquals(ContentResolver.SCHEME_CONTENT, attached.getScheme());
        assertTrue((email[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(wav.length(), app.getContentResolver().openFileDescriptor(attached, "r").getStatSize());

        // The row is already on screen, so it still lists a file the pen no longer has.
        pen.deleteRecording(gone);
        share(list, "2023年11月16日 03:00 00:00:02", R.id.layout_share_item_4);
        until(() -> "笔端文件不存在".equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void share(ListView list, String rowText, int item) {
        // The row must be present; a missing text gives index -1 and the getView call fails.
        int row = rows(list).indexOf(rowText);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(row, null, list), row, row);
        // The first item of the long-press menu opens the share sheet, whose entry with the given
        // id is then clicked.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowDialog.getLatestDialog().findViewById(item).performClick();
    }

    /** Live recording from the pen with real-time transcription, saved with a title. */
    @Test
    public void liveRecordingWithTranscription() {
        System.setProperty("xf.rt.url", TransStandInOnce.SERVICE.rtUrl());
        short[] speech = new short[16000 * 5];
        // The 5 s buffer holds a 1 s tone at 0 s and another at 40000 samples (2.5 s), with
        // silence in between, so there are two separate utterances.
        for (int burst = 0; burst < 2; burst++) System.arraycopy(tone(1), 0, speech, burst * 40000, 16000);
        pen.setLiveSource(speech);
        // Paid time is given to this account before connecting, so the app's VIP info shows free
        // time to transcribe with.
        PaidUser.minutes(BackendStandIn.SERVER, mobile, 600_000);
        MainActivity main = connect();
        until(() -> App.vipInfoBean != null && App.vipInfoBean.getFreeTimes() > 0);
        // With a pen connected, the record tab opens the live recording screen instead of the pen
        // search.
        main.findViewById(R.id.iv_bottom_tab_2).performClick();
        PlayRecordDataDetailActivity play = open(PlayRecordDataDetailActivity.class, shadowOf(main).getNextStartedActivity());
        play.findViewById(R.id.iv_play).performClick();
        // Recording is under way only when both the screen's countdown timer and the pen report
        // it.
        until(() -> PlayRecordDataDetailActivity.isCountDownTimerStart && pen.isRecording());
        // The first tap is followed by waiting for an access token and the second by waiting for
        // transcribed text, so the second tap is the one that starts transcription.
        play.findViewById(R.id.layout_zhuanxie_group).performClick();
        until(() -> App.accessToken != null);
        play.findViewById(R.id.layout_zhuanxie_group).performClick();
        until(() -> PlayRecordDataDetailActivity.transStr.length() > 0);
        play.findViewById(R.id.tv_save).performClick();
        until(() -> ShadowDialog.getLatestDialog() instanceof SaveRecordFileTitleDialog);
        Dialog title = ShadowDialog.getLatestDialog();
        ((EditText) title.findViewById(R.id.et_title)).setText("周会");
        title.findViewById(R.id.btn_ok).performClick();
        // Saving with a title closes the screen, finishes the pen's recording, and stores a row
        // under the pen's session id with the title and transcript.
        assertTrue(play.isFinishing());
        assertTrue(pen.recordings().get(0).isDone());
        RecoedDataEntity saved = DBManager.getInstance(app).searchRecordDataBySessioinId(pen.recordings().get(0).sid).get(0);
        assertEquals("周会", saved.getName());
        assertTrue(saved.getTransContent(), saved.getTransContent().contains("第1句"));
    }

    /** With no pen connected, back closes the live recording screen. */
    @Test
    public void liveRecordingScreenClosesWithoutAPen() {
        // No connect() here, so the screen runs without a pen.
        PlayRecordDataDetailActivity play = open(PlayRecordDataDetailActivity.class, new Intent());
        play.findViewById(R.id.iv_back).performClick();
        assertTrue(play.isFinishing());
        // A second screen checks the hardware back key path separately from the on-screen back
        // button.
        play = open(PlayRecordDataDetailActivity.class, new Intent());
        play.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        assertTrue(play.isFinishing());
    }

    /** The radio drops the pen's unbind request (command 0x05) while {@code lost} is set. */
    @Implements(BluetoothGatt.class)
    public static class ShadowLostUnbind extends ShadowPenGatt {
        /**
         * These are static so the test can set and read them without reaching the shadow instance.
         * They are volatile so writes made on one thread are seen on the other.
         */
        static volatile boolean lost;
        static volatile int refused;

        @Implementation
        @Override
        protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
            byte[] v = characteristic.getValue();
            // The first three bytes 1, 5, 0 mark the unbind request. It is refused and never
            // reaches the pen, and false reports the write as failed to the caller.
            if (lost && v[0] == 1 && v[1] == 5 && v[2] == 0) {
                refused++;
                return false;
            }
            return super.writeCharacteristic(characteristic);
        }
    }

    /** The mine tab's pen settings switch the LED and privacy, wipe the pen's storage and unbind it; an unbind the pen never got keeps it bound. */
    @Test
    @Config(shadows = ShadowLostUnbind.class)
    public void penSettingsStorageAndUnbind() throws Exception {
        pen.addRecording(tone(2), 1700200000L);
        MainActivity main = connect();
        // The mine tab; its items are inflated later, hence the wait before clicking one.
        main.findViewById(R.id.layout_bottom_tab_3).performClick();
        until(() -> main.findViewById(R.id.layout_tab_item_1) != null);
        main.findViewById(R.id.layout_tab_item_1).performClick();
        TellaDorSettingsActivity settings = open(TellaDorSettingsActivity.class, shadowOf(main).getNextStartedActivity());
        CheckBox hideLed = settings.findViewById(R.id.check_hide_led);
        CheckBox privacy = settings.findViewById(R.id.check_sercurity_settings);
        until(() -> listening(hideLed) && listening(privacy)); // the boxes listen once the pen's state is read
        hideLed.performClick();
        privacy.performClick();
        // The pen's own state is polled, since each click's command reaches the pen
        // asynchronously.
        until(() -> !pen.isLedOn() && pen.isPrivacy());

        settings.findViewById(R.id.layout_to_pen_storage).performClick();
        TellaDorStorageActivity storage = open(TellaDorStorageActivity.class, shadowOf(settings).getNextStartedActivity());
        ListView files = storage.findViewById(R.id.list_view);
        until(() -> files.getAdapter().getCount() == 1);
        // A 2 s recording is listed with its duration as "00:00:02".
        assertEquals("00:00:02", ((TextView) files.getAdapter().getView(0, null, files).findViewById(R.id.tv_item_time)).getText().toString());
        storage.findViewById(R.id.tv_clean_all).performClick();
        // The latest dialog is the clean-all confirmation; ok wipes the pen and empties the list.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        until(() -> files.getAdapter().getCount() == 0 && pen.recordings().isEmpty());

        ShadowLostUnbind.lost = true;
        settings.findViewById(R.id.btn_unbind_pen).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        // The first unbind attempt is refused exactly once by the shadow.
        until(() -> ShadowLostUnbind.refused == 1);
        // A short real wait, then a looper idle, lets the app handle the failed write before its
        // state is checked.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(settings.isFinishing());
        // A lost unbind must leave the screen open and the pen bound, both on the pen and on the
        // server.
        assertTrue(pen.getBoundUser() != null && get("/api/device/userBind").contains(pen.serialNumber));
        ShadowLostUnbind.lost = false;
        settings.findViewById(R.id.btn_unbind_pen).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        until(settings::isFinishing);
        // After a successful unbind, the server's bind list for this account shows an empty
        // serial.
        until(() -> pen.getBoundUser() == null && get("/api/device/userBind").contains("\"sn\":\"\""));
    }

    /** A newer firmware on the server is downloaded and pushed to the pen to its last byte; the pen restarts on it. */
    @Test
    public void firmwareUpdate() throws Exception {
        File versions = Files.createTempDirectory("versions").toFile();
        byte[] image = new byte[50_000];
        // A fixed seed makes the 50000-byte image the same on every run.
        new Random(7).nextBytes(image);
        Files.write(new File(versions, "V1004.BIN").toPath(), image);
        // pen.json names the version and the image file the server offers.
        Files.write(new File(versions, "pen.json").toPath(), "{\"versionName\":\"V1004\",\"file\":\"V1004.BIN\"}".getBytes());
        // Cleared in finally, so later tests see the server without this version directory.
        System.setProperty(BackendServer.VERSIONS, versions.getPath());
        try {
            MainActivity main = connect();
            // The server's pen version answer must have arrived before the settings screen can
            // offer the update.
            until(() -> App.penVersionResponseBean != null);
            main.findViewById(R.id.layout_bottom_tab_3).performClick();
            until(() -> main.findViewById(R.id.layout_tab_item_1) != null);
            main.findViewById(R.id.layout_tab_item_1).performClick();
            TellaDorSettingsActivity settings = open(TellaDorSettingsActivity.class, shadowOf(main).getNextStartedActivity());
            settings.findViewById(R.id.layout_pen_version).performClick();
            PenVersionUpdateActivity update = open(PenVersionUpdateActivity.class, shadowOf(settings).getNextStartedActivityForResult().intent);
            // The private field free is read; the screen is ready once it has measured free space
            // above zero.
            until(() -> ReflectionHelpers.<Long>getField(update, "free") > 0);
            update.findViewById(R.id.btn_start).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
            // Android's download manager: fetch the file to its destination, then announce it
            DownloadManager.Request request = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0);
            // Robolectric's download manager only records the request. The test fetches the
            // request's URI itself and copies it to the requested destination, then sends the
            // completion broadcast the app waits for.
            try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
                Files.copy(in, new File(shadowOf(request).getDestination().getPath()).toPath());
            }
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            until(update::isFinishing);
            assertEquals(2, shadowOf(update).getResultCode());
            // The pen must have received the whole image byte for byte, and report the new version
            // after restarting.
            assertArrayEquals(image, pen.otaImage());
            assertEquals("V1004", pen.versionName());
        } finally {
            System.clearProperty(BackendServer.VERSIONS);
        }
    }

    /** The pen's own record button opens the live screen from the record list; pressed again, the recording is saved there. */
    @Test
    public void penButtonReachesRecordList() {
        pen.setLiveSource(tone(3));
        MainActivity main = connect();
        pen.pressRecordButton();
        // The pen's button reaches the app asynchronously, so the test waits until the main screen
        // has started an activity.
        until(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent live = shadowOf(main).getNextStartedActivity();
        // The extra tells the live screen to start recording at once instead of waiting for a tap.
        assertTrue(live.getBooleanExtra("needStartRecord", false));
        PlayRecordDataDetailActivity play = open(PlayRecordDataDetailActivity.class, live);
        // The screen has a session id and its timer has counted at least once, so recording is
        // under way.
        until(() -> PlayRecordDataDetailActivity.stSessionId > 0 && PlayRecordDataDetailActivity.countDownTimer >= 1);
        // The screen's session id must match a recording the pen holds.
        assertEquals(pen.recording(PlayRecordDataDetailActivity.stSessionId).sid, PlayRecordDataDetailActivity.stSessionId);
        // The second press stops recording and brings up the save-title dialog.
        pen.pressRecordButton();
        until(() -> ShadowDialog.getLatestDialog() instanceof SaveRecordFileTitleDialog);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_title)).setText("按键录音");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        ListView list = main.findViewById(R.id.list_view);
        // The saved row shows the title and a duration under ten seconds.
        until(() -> rows(list).stream().anyMatch(r -> r.startsWith("按键录音 00:00:0")));
        assertTrue(play.isFinishing());
    }

    /** Android's connectivity service: a callback is registered once at a time. */
    @Implements(ConnectivityManager.class)
    public static class ShadowOneRequestPerCallback extends ShadowConnectivityManager {
        @Implementation
        @Override
        protected void registerNetworkCallback(NetworkRequest request, ConnectivityManager.NetworkCallback callback, Handler handler) {
            // This throws as Android does when the same callback is registered twice, so a
            // repeated registration by the agent fails the test instead of passing silently.
            if (getNetworkCallbacks().contains(callback)) {
                throw new IllegalArgumentException("NetworkCallback was already registered");
            }
            super.registerNetworkCallback(request, callback, handler);
        }
    }

    /** The SDK's WiFi agent joins the pen's network, its server takes the pen in; list, sync, delete, speed test, log. */
    @Test
    @Config(shadows = ShadowOneRequestPerCallback.class)
    public void wifiAgent() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.INTERNET); // as Android does at install
        long sid = pen.addRecording(tone(2), 1700300000L);
        connect();
        IWifiAgent wifi = App.getAgentInstant().getWiFiAgent();
        // The agent asks the chosen pen, over Bluetooth, to join WiFi, and registers a network
        // callback.
        wifi.connectWifi("wifi-token", App.currChooseBleDevice);
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Android joins the pen's network ("name-last 4 of SN"), then tells the request's callback
        WifiInfo joined = ShadowWifiInfo.newInstance();
        shadowOf(joined).setSSID(pen.name + "-" + pen.serialNumber.substring(pen.serialNumber.length() - 4));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(joined);
        PenWifiClient[] client = new PenWifiClient[1];
        until(() -> { // the pen joins the agent's server (port 8081) once it listens
            // Each pass reports network 1 as available to every registered callback, then tries to
            // connect as the pen. A refused connection just leads to another pass.
            for (ConnectivityManager.NetworkCallback c : cm.getNetworkCallbacks()) c.onAvailable(ShadowNetwork.newInstance(1));
            try {
                return (client[0] = new PenWifiClient(pen, URI.create("ws://127.0.0.1:8081"))).connectBlocking(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        // The agent's own view of the connection is awaited too, not only the client's.
        until(wifi::isClientConnected);

        // Responses are collected in arrival order and checked by position: the file list at 0,
        // the sync start answer and last packet at 1 and 2, the delete answer at 3, then
        // speed-test reports.
        List<Object> got = new CopyOnWriteArrayList<>();
        wifi.getFileList(0, false, got::add);
        until(() -> got.size() == 1);
        BleFile listed = ((GetFileListRsp) got.get(0)).getFileList().get(0);
        assertEquals(sid, listed.getSessionId());
        assertEquals(pen.recording(sid).size(), listed.getFileSize());

        ByteArrayOutputStream synced = new ByteArrayOutputStream();
        wifi.fileSyncStart(sid, 0, 0, 0, got::add, c -> {
            // Data packets are gathered into synced, and the final packet is added to got, so the
            // wait for 3 entries ends once the sync is complete.
            if (!c.isLastPkg()) synced.write(c.getPkgData(), 0, c.getPkgData().length);
            else got.add(c);
        });
        until(() -> got.size() == 3);
        assertArrayEquals(pen.recording(sid).bytes(), synced.toByteArray());

        wifi.fileDelete(sid, 0, got::add);
        until(() -> got.size() == 4);
        // A status of 0 is expected, and the pen must really hold no recordings afterwards.
        assertEquals(0, ((FileDeleteRsp) got.get(3)).getStatus());
        assertTrue(pen.recordings().isEmpty());

        wifi.speedTest(true, 0, got::add);
        // More than 10 entries means at least seven speed-test reports after the four earlier
        // answers.
        until(() -> got.size() > 10);
        wifi.speedTest(false, 0, null);
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Packets with a negative offset add no bytes to the log.
        wifi.getDeviceLog(true, r -> log.write(r.getPkgData(), 0, r.getOffset() < 0 ? 0 : r.getPkgData().length));
        // The pen's log must record the deletion made above.
        until(() -> log.toString().contains("file deleted " + sid));
        client[0].closeBlocking();
    }

    /** The SDK's pen commands no screen calls, each answered by the pen: settings, motor, eye data, websocket, rate test, statistics, reset. */
    @Test
    public void otherPenCommands() {
        connect();
        IBleAgent ble = App.getBleAgent();
        // A concurrent map, since the answers come in on the SDK's threads.
        Map<String, Object> got = new ConcurrentHashMap<>();
        // The read is made inside the write's callback, so it can only see the value after it was
        // set.
        ble.setRechargeDuration(3600, null, r -> ble.getRechargeDuration(null, g -> got.put("settings", g.getValue())));
        // The list is likewise fetched only after the motor write is answered, so it holds the
        // command written here.
        ble.writeMotorCmd(new ArrayList<>(Arrays.asList(new MotorCmd(true, true, 5, 5, 100, 10, 10))), null, r -> {
            got.put("motor", r);
            ble.getMotorCmdList(null, l -> got.put("motorList", l.getMotorCmdList()));
        });
        ble.resetLens(null, r -> got.put("lens", r));
        ble.syncEyeData(null, r -> got.put("eyeSync", r));
        ble.clearEyeData(null, r -> got.put("eyeClear", r));
        ble.setWebsocketUrl("ws://10.0.0.2/pen", null, r -> got.put("wsUrl", r.getContent()));
        ble.testWebsocket(null, r -> got.put("wsTest", r));
        ByteArrayOutputStream rate = new ByteArrayOutputStream();
        ble.bleRateTest(null, new ISyncVoiceDataKeepOut<byte[]>() {
            public void receiveVoiceData(byte[] data, long offset) {
                rate.write(data, 0, data.length);
            }

            public void finish(int originalDataLen) {
            }
        });
        pen.statistics = true;
        ble.syncTime(null, r -> got.put("statistics", r.isHasStatistics()));
        // Nine keys are expected: settings, motor, motorList, lens, eyeSync, eyeClear, wsUrl,
        // wsTest and statistics. The wait also needs 800 bytes from the rate test and a line in
        // the pen's own log.
        until(() -> got.size() == 9 && rate.size() == 800 && new String(pen.deviceLog()).contains("cmd 0x3D"));
        assertEquals(3600L, got.get("settings"));
        List<MotorCmd> motors = (List<MotorCmd>) got.get("motorList");
        assertEquals(1, motors.size());
        assertEquals(5, motors.get(0).getLeftSpeed());
        assertEquals(10, motors.get(0).getRightDegreeEnd());
        assertEquals("ws://10.0.0.2/pen", got.get("wsUrl"));
        assertEquals(true, got.get("statistics"));
        // Reset runs last, after the checks, since it unbinds the pen, as the wait below confirms.
        ble.restoreFactorySettings(ok -> got.put("reset", ok));
        until(() -> got.containsKey("reset") && pen.getBoundUser() == null);
    }

    /** From the main screen through the pen search to a connected pen; returns the main screen. */
    private MainActivity connect() {
        // The pen must advertise before the search screen starts scanning.
        PenHost.add(pen);
        MainActivity main = open(MainActivity.class, new Intent());
        main.findViewById(R.id.iv_bottom_tab_2).performClick();
        PenSearchResultActivity search = open(PenSearchResultActivity.class, shadowOf(main).getNextStartedActivity());
        ListView list = search.findViewById(R.id.list_view);
        until(() -> list.getAdapter().getCount() == 1);
        // The search list holds only this pen, so its first row is tapped.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The search screen finishes once the pen is connected and bound.
        until(search::isFinishing);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the search screen's list refresh
        return main;
    }

    /** A 440 Hz tone of the given seconds at 16 kHz. */
    static short[] tone(int seconds) {
        short[] pcm = new short[16000 * seconds];
        // An amplitude of 8000 stays well inside the 16-bit range; tone(3) yields 48000 samples,
        // or 96000 bytes.
        for (int i = 0; i < pcm.length; i++) pcm[i] = (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 16000));
        return pcm;
    }

    /** The record list's rows as "name length" (the database may hold rows of other tests). */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // subSequence(0, 8) keeps only the duration at the start of the date-and-size text, so
            // rows from other tests can still be matched by name and duration.
            rows.add(((TextView) row.findViewById(R.id.tv_item_name)).getText() + " "
                    + ((TextView) row.findViewById(R.id.tv_item_date_size)).getText().subSequence(0, 8));
        }
        return rows;
    }

    private static boolean listening(CompoundButton box) {
        // This reads CompoundButton's private listener field; it is non-null once the screen has
        // attached its handler.
        return ReflectionHelpers.getField(box, "mOnCheckedChangeListener") != null;
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume before it is returned.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        shown.add(c);
        return c.get();
    }

    private String get(String path) {
        // The server expects the token with the "Token " scheme in the Authorization header.
        Request r = new Request.Builder().url(BackendStandIn.SERVER.baseUrl() + path).addHeader("Authorization", "Token " + token).build();
        try {
            return HttpUtils.getInstance().newCall(r).execute().body().string();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the main looper run (its clock going on as time passes) until the condition holds. */
    static void until(BooleanSupplier condition) {
        // The 20 s limit is real wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            // This advances the main looper's clock by 25 ms and runs whatever falls due, so the
            // app's delayed posts and timers move forward.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            // The condition is checked after each idle, so the method returns as soon as the app
            // has caught up.
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
