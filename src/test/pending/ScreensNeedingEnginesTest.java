// Not compiled yet: OpenBleTipsActivity and SystemSettingsActivity reach MainActivity, which waits for the dui/ali
// engines. Once those compile, move this file to src/test/java/com/bralalio/ai/tellador/activity/.
package com.bralalio.ai.tellador.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.bralalio.ai.tellador.App;
import com.bralalio.ai.tellador.R;
import com.bralalio.ai.tellador.response.UserInfoData;
import com.bralalio.ai.tellador.util.SharedPreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreensNeedingEnginesTest {

    @Test
    public void openBleTipsGoesOnToPenSearchOnceBluetoothIsOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        OpenBleTipsActivity screen = Robolectric.buildActivity(OpenBleTipsActivity.class).setup().get();
        screen.findViewById(R.id.btn_open_ble).performClick();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, settings.getAction());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(PenSearchResultActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void systemSettingsLogsOutWithResult2() {
        assertLoggedOutWith2(Robolectric.buildActivity(SystemSettingsActivity.class).setup().get(), false);
    }

    @Test
    public void accountDeletedInAccountAndSecurityLogsOut() {
        assertLoggedOutWith2(Robolectric.buildActivity(SystemSettingsActivity.class).setup().get(), true);
    }

    private static void assertLoggedOutWith2(SystemSettingsActivity screen, boolean accountDeleted) {
        Context context = RuntimeEnvironment.getApplication();
        UserInfoData user = new UserInfoData();
        user.setToken("t");
        SharedPreferenceUtils.saveUserInfo(context, user);
        App.clearUserInfo();
        if (accountDeleted) {
            screen.findViewById(R.id.layout_account_and_security).performClick();
            shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), 33, null);
        } else {
            screen.findViewById(R.id.btn_logout).performClick();
        }
        assertEquals(2, shadowOf(screen).getResultCode());
        assertNull(App.getUserInfoData(context).getToken());
    }
}
