package com.bralalio.ai.tellador.activity;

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
import android.widget.ListView;
import android.widget.TextView;

import com.bralalio.ai.tellador.BackendStandIn;
import com.bralalio.ai.tellador.R;
import com.bralalio.ai.tellador.customview.PlayWaveLineView;
import com.bralalio.ai.tellador.db.DBManager;
import com.bralalio.ai.tellador.db.RecoedDataEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The jobs on saved recordings (J12, J14-J17), each from MainActivity's record list (the screen WelcomeActivity opens
 * for a signed-in user), against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordJobsTest {

    private MainActivity main;

    @Before
    public void signIn() throws IOException {
        BackendStandIn.signIn(RuntimeEnvironment.getApplication(), BackendStandIn.newMobile(), "secret1");
    }

    /** A recording saved on the phone as a download leaves it: PCM file plus its DB row. */
    static RecoedDataEntity saved(long sessionId, String name, String trans) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), "moan_record_pen");
        dir.mkdirs();
        File pcm = new File(dir, "rec_" + sessionId + ".pcm");
        byte[] data = new byte[32000 * 3];   // 3 s of a 440 Hz tone, 16 kHz 16-bit mono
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
        e.setCreateTime("" + System.currentTimeMillis());
        e.setDataSize("" + data.length / 8);
        e.setRecordLength("3000");
        e.setTransContent(trans);
        e.setRecordNatvieStoredPath(pcm.getPath());
        DBManager.getInstance(RuntimeEnvironment.getApplication()).insertRecordData(e);
        return e;
    }

    private ListView recordList() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return main.findViewById(R.id.list_view);
    }

    private <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private RecordingDataDetail2Activity openDetail(int position) {
        ListView list = recordList();
        list.performItemClick(null, position, position);
        return follow(main, RecordingDataDetail2Activity.class);
    }

    @Test
    public void playWithOutputModeAndHeadset() throws IOException {
        saved(101, "会议", "");
        RecordingDataDetail2Activity detail = openDetail(0);
        TextView out = detail.findViewById(R.id.tv_ou_speak);
        assertEquals("外放", out.getText().toString());

        detail.findViewById(R.id.iv_play).performClick();
        PlayWaveLineView wave = detail.findViewById(R.id.play_wave_line_view);
        await(() -> wave.getCurrentTime() >= 2000);

        detail.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(detail.getResources().getColor(R.color.common_999999), out.getCurrentTextColor());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        detail.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("蓝牙", out.getText().toString());

        detail.findViewById(R.id.layout_bottom_item_3).performClick();
        Dialog modes = ShadowDialog.getLatestDialog();
        ((ListView) modes.findViewById(R.id.list_view)).performItemClick(null, 0, 0);
        modes.findViewById(R.id.btn_ok).performClick();
        assertEquals(detail.getResources().getColor(R.color.common_999999), out.getCurrentTextColor());
        assertTrue(!modes.isShowing());
    }
}
