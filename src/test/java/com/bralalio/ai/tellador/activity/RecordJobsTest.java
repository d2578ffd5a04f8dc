/*
 * Runs the jobs on saved recordings, always entering from MainActivity's record list and using the
 * backend that BackendStandIn provides. Setup signs in and empties the record database and lock
 * password, which DBManager and SharedPreferenceUtils keep in statics across tests. saved writes a
 * PCM file plus its DB row. openFromList and follow take the started intent and build the target
 * screen from it, so each screen sees exactly the extras its caller sent. Results go back by
 * passing the child's result code and intent to receiveResult on the parent.
 */
package com.bralalio.ai.tellador.activity;

import static com.bralalio.ai.tellador.BackendStandIn.SERVER;
import static com.bralalio.ai.tellador.BackendStandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bralalio.ai.tellador.App;
import com.bralalio.ai.tellador.BackendStandIn;
import com.bralalio.ai.tellador.R;
import com.bralalio.ai.tellador.customview.PlayWaveLineView;
import com.bralalio.ai.tellador.db.DBManager;
import com.bralalio.ai.tellador.db.RecoedDataEntity;
import com.bralalio.ai.tellador.util.SharedPreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import cn.jiguang.share.android.api.JShareInterface;
import cn.jiguang.share.wechat.Wechat;

/**
 * The jobs on saved recordings, each from MainActivity's record list (the screen WelcomeActivity opens
 * for a signed-in user), against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordJobsTest {

    /**
     * Holds the list screen from the last recordList call. Tests that close a detail screen read
     * this list afterwards to see what the detail changed.
     */
    private MainActivity main;

    @Before
    public void signIn() throws IOException {
        // Signing in first makes MainActivity open for a signed-in user, with a fresh mobile from
        // newMobile.
        BackendStandIn.signIn(RuntimeEnvironment.getApplication(), BackendStandIn.newMobile(), "secret1");
        noRecordings();
    }

    /** DBManager and SharedPreferenceUtils keep their database and preferences in statics across tests. */
    static void noRecordings() {
        DBManager db = DBManager.getInstance(RuntimeEnvironment.getApplication());
        // Both query flags are cleared, so no row left by an earlier test shifts the row positions
        // these tests tap.
        db.deleteRecordDataList(db.queryRecordDataList(false));
        db.deleteRecordDataList(db.queryRecordDataList(true));
        // Resetting the lock password keeps a password set in one test from locking records in the
        // next.
        SharedPreferenceUtils.setFileLockPwd(RuntimeEnvironment.getApplication(), "");
    }

    /** A recording saved on the phone as a download leaves it: PCM file plus its DB row. */
    static RecoedDataEntity saved(long sessionId, String name, String trans) throws IOException {
        // The share test later expects rec_<id>.txt in this same directory, next to the PCM file.
        File dir = new File(Environment.getExternalStorageDirectory(), "moan_record_pen");
        dir.mkdirs();
        File pcm = new File(dir, "rec_" + sessionId + ".pcm");
        byte[] data = new byte[32000 * 3];   // 3 s of a 440 Hz tone, 16 kHz 16-bit mono
        // Each 16-bit sample is written low byte first. For example, sample 1 is about
        // 8000·sin(0.1728) ≈ 1376, which is written as byte 96 then byte 5. 48000 samples at 2
        // bytes fill the 96000-byte buffer.
        for (int i = 0; i < data.length / 2; i++) {
            short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000.0));
            data[2 * i] = (byte) s;
            data[2 * i + 1] = (byte) (s >> 8);
        }
        try (FileOutputStream out = new FileOutputStream(pcm)) {
            out.write(data);
        }
        RecoedDataEntity e = new RecoedDataEntity();
        e.setSessionId(sessionId);
        e.setName(name);
        // The creation time is the wall clock, so recordings saved later in a test sort as newer;
        // the "newest first" comments further down rely on this.
        e.setCreateTime("" + System.currentTimeMillis());
        e.setDataSize("" + data.length / 8);
        e.setRecordLength("3000");
        e.setTransContent(trans);
        e.setRecordNatvieStoredPath(pcm.getPath());
        DBManager.getInstance(RuntimeEnvironment.getApplication()).insertRecordData(e);
        return e;
    }

    private ListView recordList() {
        // Each call builds a fresh MainActivity so the list shows the database as it is now, and
        // stores that screen in main.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return main.findViewById(R.id.list_view);
    }

    /**
     * Takes the next started intent, asserts its target class and builds that class from it. If
     * the screen started nothing, next is null and the call fails.
     */
    private <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Opens the record list and taps a row: the intent of the detail screen it starts. */
    private Intent openFromList(int position) {
        // The view is null and the position doubles as the id; the row tap must start the detail
        // screen.
        recordList().performItemClick(null, position, position);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(RecordingDataDetail2Activity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private RecordingDataDetail2Activity openDetail(int position) {
        return Robolectric.buildActivity(RecordingDataDetail2Activity.class, openFromList(position)).setup().get();
    }

    @Test
    public void playWithOutputModeAndHeadset() throws IOException {
        saved(101, "会议", "");
        // Row 0 is the only recording saved in this test.
        RecordingDataDetail2Activity detail = openDetail(0);
        TextView out = detail.findViewById(R.id.tv_ou_speak);
        assertEquals("外放", out.getText().toString());

        detail.findViewById(R.id.iv_play).performClick();
        PlayWaveLineView wave = detail.findViewById(R.id.play_wave_line_view);
        // await polls until the wave view reports a current time of at least 2000, so playback is
        // underway before the output changes.
        await(() -> wave.getCurrentTime() >= 2000);

        // Plugging in a wired headset must turn the output label grey. The looper is idled so the
        // receiver runs before the check.
        detail.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(detail.getResources().getColor(R.color.common_999999), out.getCurrentTextColor());

        // Marking a Bluetooth headset as connected and broadcasting the change must switch the
        // label text.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        detail.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("蓝牙", out.getText().toString());

        // Choosing the first mode and confirming must close the dialog and leave the label grey.
        detail.findViewById(R.id.layout_bottom_item_3).performClick();
        Dialog modes = ShadowDialog.getLatestDialog();
        ((ListView) modes.findViewById(R.id.list_view)).performItemClick(null, 0, 0);
        modes.findViewById(R.id.btn_ok).performClick();
        assertEquals(detail.getResources().getColor(R.color.common_999999), out.getCurrentTextColor());
        assertTrue(!modes.isShowing());
    }

    @Test
    public void editShareAndExportTranscript() throws IOException {
        saved(102, "周会", "原来的文字");
        // The controller is kept so the screen can be driven through destroy. The edited
        // transcript must be in the database once the screen is destroyed.
        ActivityController<RecordingDataDetail2Activity> c = Robolectric.buildActivity(RecordingDataDetail2Activity.class,
                openFromList(0)).setup();
        RecordingDataDetail2Activity detail = c.get();
        detail.findViewById(R.id.tv_trans_data).performClick();
        Intent editIntent = shadowOf(detail).getNextStartedActivity();
        EditTransDataDetailActivity edit = Robolectric.buildActivity(EditTransDataDetailActivity.class, editIntent).setup().get();
        ((EditText) edit.findViewById(R.id.et_trans_data)).setText("改过的文字");
        edit.findViewById(R.id.tv_save).performClick();
        // The edit screen's reply is handed back by hand: its result code and intent go to
        // receiveResult together with the intent that started it.
        shadowOf(detail).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertEquals("改过的文字", ((TextView) detail.findViewById(R.id.tv_trans_data)).getText().toString());

        detail.findViewById(R.id.iv_share).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.layout_share_item_3).performClick();   // the transcript as text
        // Sharing as text writes rec_<sessionId>.txt. After trimming, its content must be the
        // edited transcript, not the one first saved.
        File txt = new File(Environment.getExternalStorageDirectory(), "moan_record_pen/rec_102.txt");
        assertEquals("改过的文字", new String(Files.readAllBytes(txt.toPath()), StandardCharsets.UTF_8).trim());
        // Idling lets the share callback run before the authorization check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(JShareInterface.isAuthorize(Wechat.Name));

        c.pause().stop().destroy();
        assertEquals("改过的文字", DBManager.getInstance(detail).searchRecordDataBySessioinId(102).get(0).getTransContent());
    }

    @Test
    public void renameLockAndUnlockWithSmsCode() throws IOException {
        saved(103, "旧名字", "");
        ActivityController<RecordingDataDetail2Activity> c = Robolectric.buildActivity(RecordingDataDetail2Activity.class,
                openFromList(0)).setup();
        RecordingDataDetail2Activity detail = c.get();
        detail.findViewById(R.id.tv_record_data_title).performClick();
        Dialog title = ShadowDialog.getLatestDialog();
        ((EditText) title.findViewById(R.id.et_title)).setText("新名字");
        title.findViewById(R.id.btn_ok).performClick();

        // The more menu's dialog exists only after the looper is idled.
        detail.findViewById(R.id.iv_more).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.check_enter_need_pwd).performClick();   // no password yet: set one
        setPassword(ShadowDialog.getLatestDialog(), "1234");
        detail.findViewById(R.id.iv_more).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.check_enter_need_pwd).performClick();   // now the record locks
        // Destroying the detail screen and idling lets MainActivity's list pick up the rename and
        // the lock. Row 0 is then built straight from the adapter and checked.
        c.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = main.findViewById(R.id.list_view);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("新名字", ((TextView) row.findViewById(R.id.tv_item_name)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_lock).getVisibility());

        list.performItemClick(null, 0, 0);                      // locked: asks the password; forgot it
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_forget_record_data_pwd).performClick();
        // Forgetting the password starts VerifyCodeCheckActivity. The code is read from SERVER for
        // this account's mobile and typed in, and the screen finishes by itself once it accepts
        // the code.
        Intent verify = shadowOf(main).getNextStartedActivity();
        VerifyCodeCheckActivity check = Robolectric.buildActivity(VerifyCodeCheckActivity.class, verify).setup().get();
        String mobile = App.getUserInfoData(check).getMobile();
        await(() -> SERVER.verifyCode(mobile, 5) != null);
        ((EditText) check.findViewById(R.id.captcha_input_view)).setText(SERVER.verifyCode(mobile, 5));
        await(check::isFinishing);
        // Only the result code goes back to main, with no intent; main then shows the dialog for
        // setting a new password.
        shadowOf(main).receiveResult(verify, shadowOf(check).getResultCode(), null);
        setPassword(ShadowDialog.getLatestDialog(), "5678");

        // With the new password set, tapping the locked row and typing it must open the detail
        // screen.
        list.performItemClick(null, 0, 0);
        Dialog ask = ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.et_password)).setText("5678");
        ask.findViewById(R.id.btn_ok).performClick();
        assertEquals(RecordingDataDetail2Activity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Fills both password fields with the same text and confirms. The success toast must follow,
     * so a rejected password fails the test here.
     */
    private static void setPassword(Dialog d, String pwd) {
        ((EditText) d.findViewById(R.id.et_password)).setText(pwd);
        ((EditText) d.findViewById(R.id.et_password2)).setText(pwd);
        d.findViewById(R.id.btn_ok).performClick();
        assertEquals("加密密码设置成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteThenRestoreAndEmptyRecycleBin() throws IOException {
        saved(104, "甲", "");
        saved(105, "乙", "");
        saved(106, "丙", "");
        ActivityController<RecordingDataDetail2Activity> c = Robolectric.buildActivity(RecordingDataDetail2Activity.class,
                openFromList(0)).setup();                         // newest first: 丙
        c.get().findViewById(R.id.iv_more).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Deleting from the detail menu asks for confirmation, and confirming must close the
        // detail screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.layout_delete_file).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();

        // Three recordings were saved and one was deleted from the detail screen. Deleting row 0
        // here through the manage list must leave exactly one.
        main.findViewById(R.id.iv_title_right).performClick();
        MainDeleteRecordFileLsitActivity manage = follow(main, MainDeleteRecordFileLsitActivity.class);
        ((ListView) manage.findViewById(R.id.list_view)).performItemClick(null, 0, 0);
        manage.findViewById(R.id.layout_bottom_delete_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ListView) main.findViewById(R.id.list_view)).getAdapter().getCount());

        // The third bottom tab and its second item lead to the recycle bin, which must hold both
        // deleted recordings.
        main.findViewById(R.id.layout_bottom_tab_3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.layout_item_2).performClick();
        RecycleStationActivity bin = follow(main, RecycleStationActivity.class);
        ListView binList = bin.findViewById(R.id.list_view);
        assertEquals(2, binList.getAdapter().getCount());
        // Restoring row 0 and then clearing the rest must leave the bin empty and two live
        // recordings: the untouched one and the restored one.
        binList.getAdapter().getView(0, null, binList).findViewById(R.id.iv_recycle_cancel).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        bin.findViewById(R.id.tv_clear_all).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertEquals(0, DBManager.getInstance(bin).getRecycleDataCount());
        assertEquals(2, DBManager.getInstance(bin).queryRecordDataList(false).size());
    }

    @Test
    public void searchFindsByTitleAndTranscriptAndAsksLockedOnesForThePassword() throws IOException {
        saved(107, "项目周会", "");
        RecoedDataEntity locked = saved(108, "客户拜访", "讨论了周会安排");
        // The second recording is locked through its flag, with 1234 as the lock password. Its
        // transcript holds the keyword; its title does not.
        locked.setNeedEnterPwd(true);
        DBManager.getInstance(RuntimeEnvironment.getApplication()).updateRecordData(locked);
        SharedPreferenceUtils.setFileLockPwd(RuntimeEnvironment.getApplication(), "1234");
        recordList();
        main.findViewById(R.id.layout_search_group).performClick();
        PenDataSearchListActivity search = follow(main, PenDataSearchListActivity.class);
        EditText key = search.findViewById(R.id.et_search);
        key.setText("周会");
        // The search runs on the keyboard's search action. Both recordings must match, one by
        // title and one by transcript.
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView found = search.findViewById(R.id.list_view);
        assertEquals(2, found.getAdapter().getCount());

        found.performItemClick(null, 0, 0);                       // newest first: the locked one
        Dialog ask = ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.et_password)).setText("1234");
        ask.findViewById(R.id.btn_ok).performClick();
        follow(search, RecordingDataDetail2Activity.class);
        // The opened detail screen exposes its record as the static recoedDataEntity, which must
        // be the locked recording.
        assertEquals("客户拜访", RecordingDataDetail2Activity.recoedDataEntity.getName());
    }
}
