/*
 * Drives screens that other screens open. Each one is built from the intent its caller would send.
 * The tests check what the caller relies on: extras, result codes, toasts, loaded URLs and the
 * next screen started. Robolectric shadows stand in for the calling screen and read every outcome.
 * The two logout tests share assertLoggedOutWith2, which saves a user with a token before acting
 * so the cleared token can be seen afterwards.
 */
package com.bralalio.ai.tellador.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.bralalio.ai.tellador.App;
import com.bralalio.ai.tellador.R;
import com.bralalio.ai.tellador.response.UserInfoData;
import com.bralalio.ai.tellador.util.HttpConstants;
import com.bralalio.ai.tellador.util.SharedPreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The screens the callers start: each driven by the intent its caller builds, checked for what the caller reads. */
@RunWith(RobolectricTestRunner.class)
public class MissingScreensTest {

    @Test
    public void setNewPwdFromFindBackPwdRefusesEmptyPassword() {
        // Type 1 puts FindBackPwdActivity in the flow tested here. The code typed into the verify
        // field is what must come out as the verifyCode extra.
        FindBackPwdActivity caller = Robolectric.buildActivity(FindBackPwdActivity.class,
                new Intent().putExtra("type", 1)).setup().get();
        ((EditText) caller.findViewById(R.id.et_mobile_phone_num)).setText("13800000000");
        ((EditText) caller.findViewById(R.id.et_verify_code_input)).setText("123456");
        // Calling the success callback directly skips the SMS round trip and makes the caller
        // start the next screen for a result.
        caller.onCheckVerifyCodeSuccess(true);
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(SetNewPwdActivity.class.getName(), request.intent.getComponent().getClassName());
        // The request code is pinned at 1, so changing it in the caller makes this test fail.
        assertEquals(1, request.requestCode);
        assertEquals("123456", request.intent.getStringExtra("verifyCode"));

        // The new screen is built from the captured intent, so it sees the caller's extras.
        // Submitting with no password typed must show the prompt toast and leave the screen open.
        SetNewPwdActivity screen = Robolectric.buildActivity(SetNewPwdActivity.class, request.intent).setup().get();
        screen.findViewById(R.id.btn_submit).performClick();
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void editTransDataReturnsTheEditedText() {
        // The caller passes the current transcript as transData, and the edit box must come up
        // filled with it.
        Intent request = new Intent(RuntimeEnvironment.getApplication(), EditTransDataDetailActivity.class)
                .putExtra("transData", "原来的转写");
        EditTransDataDetailActivity screen = Robolectric.buildActivity(EditTransDataDetailActivity.class, request).setup().get();
        EditText edit = screen.findViewById(R.id.et_trans_data);
        assertEquals("原来的转写", edit.getText().toString());
        edit.setText("改过的转写");
        screen.findViewById(R.id.tv_save).performClick();
        // Result code 2 plus the transDataEdit extra is the reply the detail screen reads back in
        // RecordJobsTest.
        assertEquals(2, shadowOf(screen).getResultCode());
        assertEquals("改过的转写", shadowOf(screen).getResultIntent().getStringExtra("transDataEdit"));
    }

    @Test
    public void recLocationReturnsThePickedPlace() {
        // The bundle gives a fixed position and an area name. The picked result must return lat
        // and lon unchanged, while name and address come from the search.
        Bundle bundle = new Bundle();
        bundle.putDouble("lat", 31.2);
        bundle.putDouble("lon", 121.5);
        bundle.putString("aoiAddr", "人民广场");
        RecLocationSearchListActivity screen = Robolectric.buildActivity(RecLocationSearchListActivity.class,
                new Intent().putExtras(bundle)).setup().get();
        ((EditText) screen.findViewById(R.id.et_search)).setText("会议室");
        screen.findViewById(R.id.tv_search).performClick();
        ListView list = screen.findViewById(R.id.list_view);
        // Searching for the typed text gives two rows. The first row must carry the keyword as
        // both name and address.
        assertEquals(2, list.getCount());
        shadowOf(list).performItemClick(0);

        assertEquals(2, shadowOf(screen).getResultCode());
        Bundle result = shadowOf(screen).getResultIntent().getExtras();
        // A delta of 0 requires the coordinates to come back exactly equal to the ones passed in.
        assertEquals(31.2, result.getDouble("lat"), 0);
        assertEquals(121.5, result.getDouble("lon"), 0);
        assertEquals("会议室", result.getString("aoiName"));
        assertEquals("会议室", result.getString("address"));
    }

    @Test
    public void penHelpDocumentShowsBothHelpPages() {
        PenHelpDocumentActivity screen = Robolectric.buildActivity(PenHelpDocumentActivity.class).setup().get();
        WebView web = screen.findViewById(R.id.web_view);
        // The hardware help page loads when the screen starts. Tapping the software tab must
        // replace it in the same WebView.
        assertEquals(HttpConstants.URL_HARDWARE_HELP_DOC, shadowOf(web).getLastLoadedUrl());
        screen.findViewById(R.id.tv_software_help).performClick();
        assertEquals(HttpConstants.URL_SOFTWARE_HELP_DOC, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void openBleTipsGoesOnToPenSearchOnceBluetoothIsOn() {
        // Bluetooth starts off, so the button must send the user to the system Bluetooth settings.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        OpenBleTipsActivity screen = Robolectric.buildActivity(OpenBleTipsActivity.class).setup().get();
        screen.findViewById(R.id.btn_open_ble).performClick();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, settings.getAction());
        // Bluetooth is switched on before the settings screen answers. The returned result then
        // finds it enabled, and the screen must go on to pen search and close.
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

    /**
     * Saves a user whose token is "t" and then calls App.clearUserInfo before acting. The final
     * check finds a null token only if the logout path cleared the saved user.
     */
    private static void assertLoggedOutWith2(SystemSettingsActivity screen, boolean accountDeleted) {
        Context context = RuntimeEnvironment.getApplication();
        UserInfoData user = new UserInfoData();
        user.setToken("t");
        SharedPreferenceUtils.saveUserInfo(context, user);
        App.clearUserInfo();
        if (accountDeleted) {
            screen.findViewById(R.id.layout_account_and_security).performClick();
            // The account screen started by the tap is answered with result code 33. The test
            // expects that answer to log out just as the logout button does.
            shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), 33, null);
        } else {
            screen.findViewById(R.id.btn_logout).performClick();
        }
        // Both paths must leave result code 2 for whichever screen opened the settings.
        assertEquals(2, shadowOf(screen).getResultCode());
        assertNull(App.getUserInfoData(context).getToken());
    }
}
