/*
 * Tests the transcription of a saved recording from its detail screen. The screen is reached
 * through MainActivity's record list, after a pen has been connected through
 * PenSearchResultActivity. With no paid minutes, the first attempt ends in the top-up toast. After
 * PaidUser credits minutes and the mine tab refreshes App.vipInfoBean, a second attempt uploads
 * the recording and shows the in-progress tips. The test then leaves, reopens the same recording
 * and asks again, expecting the updated-content toast and text in the first transcript row. The
 * finally block restores the pen host and the App statics this test changed.
 */
package com.bralalio.ai.tellador.activity;

import static com.bralalio.ai.tellador.BackendStandIn.SERVER;
import static com.bralalio.ai.tellador.BackendStandIn.await;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.bralalio.ai.tellador.App;
import com.bralalio.ai.tellador.BackendStandIn;
import com.bralalio.ai.tellador.R;
import com.bralalio.ai.tellador.TransStandInOnce;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.backend.PaidUser;
import standin.pen.PenDevice;
import standin.pen.PenHost;

/**
 * A saved recording transcribed from its detail screen (record list, pen connected through the pen search):
 * refused while the user has no minutes, then run through the file engine once the user is paid.
 */
@RunWith(RobolectricTestRunner.class)
public class FileTransJobTest {

    /** Taps the transcribe button and confirms the tips and the language choice. */
    private static void transcribe(RecordingDataDetail2Activity detail) {
        // Clearing earlier dialogs means getLatestDialog only returns one that this tap opened.
        ShadowDialog.reset();
        detail.findViewById(R.id.layout_bottom_item_1).performClick();
        // Up to three prompts may follow the tap. The loop stops as soon as no dialog is showing,
        // so a flow with fewer prompts also works.
        for (int i = 0; i < 3; i++) {
            // Idling the main looper lets the next dialog open before it is looked up.
            shadowOf(Looper.getMainLooper()).idle();
            Dialog d = ShadowDialog.getLatestDialog();
            if (d == null || !d.isShowing()) break;
            d.findViewById(R.id.btn_ok).performClick();
        }
    }

    @Test
    public void refusedWithoutMinutesThenTranscribedWhenPaid() throws Exception {
        TransStandInOnce.toBackend();
        App.TRANS_ENGINE_RECORDING = App.TYPE_TRANS_ENGINE_IFLY;   // as WelcomeActivity sets it from the stand-in's config
        String mobile = BackendStandIn.newMobile();
        BackendStandIn.signIn(RuntimeEnvironment.getApplication(), mobile, "secret1");
        // An empty record list plus one saved recording makes row 0 of the main list that
        // recording.
        RecordJobsTest.noRecordings();
        RecordJobsTest.saved(301, "访谈", "");

        // The pen search and the recording files need these runtime permissions granted up front.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // A host with Bluetooth on and one pen built from settings gives the search something to
        // find.
        PenHost.bluetoothOn();
        PenHost.add(PenDevice.fromSettings());
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Tapping the pen tips starts the search screen, which is built from that started
            // Intent.
            main.findViewById(R.id.tv_pen_bottom_tips).performClick();
            PenSearchResultActivity search = Robolectric.buildActivity(PenSearchResultActivity.class,
                    shadowOf(main).getNextStartedActivity()).setup().get();
            ListView pens = search.findViewById(R.id.list_view);
            await(() -> pens.getAdapter().getCount() > 0);
            pens.performItemClick(null, 0, 0);
            // Waits for both the Bluetooth link and the VIP info, because the first transcribe
            // attempt depends on both.
            await(() -> App.getBleAgent().isBtConnected() && App.vipInfoBean != null);

            ((ListView) main.findViewById(R.id.list_view)).performItemClick(null, 0, 0);
            // Tapping row 0 of the main list starts the detail screen for the saved recording.
            Intent open = shadowOf(main).getNextStartedActivity();
            RecordingDataDetail2Activity detail = Robolectric.buildActivity(RecordingDataDetail2Activity.class, open).setup().get();
            transcribe(detail);
            // With no minutes, the screen refuses and shows the top-up toast instead of uploading.
            await(() -> "转写时间不足，请充值".equals(ShadowToast.getTextOfLatestToast()));

            // Credits this mobile. Opening the mine tab makes the app fetch the new balance, which
            // the await checks through getFreeTimes.
            PaidUser.minutes(SERVER, mobile, 3_600_000);
            main.findViewById(R.id.layout_bottom_tab_3).performClick();
            await(() -> App.vipInfoBean.getFreeTimes() > 0);
            transcribe(detail);
            TextView tips = detail.findViewById(R.id.tv_uploading_data_tips);
            // Each poll advances the main looper by 100 ms so that the delayed tips text can
            // arrive.
            await(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));   // its text comes 500 ms after the upload
                return "正在转写中，请耐心等待...".equals(tips.getText().toString());
            });
            detail.findViewById(R.id.iv_back).performClick();   // leave while it runs, come back later and ask again
            ((ListView) main.findViewById(R.id.list_view)).performItemClick(null, 0, 0);
            // A new detail screen for the same recording, row 0 again.
            RecordingDataDetail2Activity again = Robolectric.buildActivity(RecordingDataDetail2Activity.class,
                    shadowOf(main).getNextStartedActivity()).setup().get();
            transcribe(again);
            // This time the await expects the toast saying the transcript content was updated.
            await(() -> "转写内容已更新".equals(ShadowToast.getTextOfLatestToast()));
            TextView firstLine = (TextView) ((ListView) again.findViewById(R.id.list_view)).getAdapter()
                    .getView(0, null, null).findViewById(R.id.tv_trans_data);
            // Any text in the first transcript row counts. Only its presence is checked, not its
            // wording.
            assertTrue(firstLine.getText().length() > 0);
        } finally {
            // Restores the pen host, the default DUI engine and the VIP info, so that later tests
            // do not inherit this test's state.
            PenHost.clear();
            App.TRANS_ENGINE_RECORDING = App.TYPE_TRANS_ENGINE_DUI;
            App.vipInfoBean = null;
        }
    }
}
