package com.bralalio.ai.tellador.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.bralalio.ai.tellador.App;
import com.bralalio.ai.tellador.R;
import com.bralalio.ai.tellador.util.HttpConstants;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import standin.backend.BackendServer;

/**
 * Register through SetNewPwdActivity, then edit the profile, against the backend stand-in. Runs only where
 * HttpConstants.URL_HEAD is the setting "tellador.url.head" and was read after it was set here.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensBackendTest {

    private static BackendServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = BackendServer.current() != null ? BackendServer.current() : BackendServer.start(0);
        if (System.getProperty("tellador.url.head") == null) {
            System.setProperty("tellador.url.head", server.baseUrl());
        }
        Assume.assumeTrue("HttpConstants.URL_HEAD does not point at the stand-in",
                HttpConstants.URL_HEAD.equals(System.getProperty("tellador.url.head")));
    }

    @Test
    public void registerThenEditNickName() throws Exception {
        FindBackPwdActivity caller = Robolectric.buildActivity(FindBackPwdActivity.class,
                new Intent().putExtra("type", 1)).setup().get();
        String mobile = "139" + (System.nanoTime() % 100000000L + 100000000L) % 100000000L;
        ((EditText) caller.findViewById(R.id.et_mobile_phone_num)).setText(mobile);
        caller.findViewById(R.id.tv_get_verify_code).performClick();
        for (int i = 0; i < 100 && server.verifyCode(mobile, 1) == null; i++) Thread.sleep(50);
        ((EditText) caller.findViewById(R.id.et_verify_code_input)).setText(server.verifyCode(mobile, 1));
        caller.onCheckVerifyCodeSuccess(true);
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();

        SetNewPwdActivity setPwd = Robolectric.buildActivity(SetNewPwdActivity.class, request.intent).setup().get();
        ((EditText) setPwd.findViewById(R.id.et_password)).setText("secret1");
        ((EditText) setPwd.findViewById(R.id.et_password_again)).setText("secret1");
        setPwd.findViewById(R.id.btn_submit).performClick();
        waitFinished(setPwd);
        assertEquals(2, shadowOf(setPwd).getResultCode());
        assertEquals(mobile, App.getUserInfoData(RuntimeEnvironment.getApplication()).getMobile());

        EditUserInfoActivity edit = Robolectric.buildActivity(EditUserInfoActivity.class).setup().get();
        ((EditText) edit.findViewById(R.id.et_nick_name)).setText("新昵称");
        edit.findViewById(R.id.tv_save).performClick();
        waitFinished(edit);
        assertEquals(3, shadowOf(edit).getResultCode());
        assertEquals("新昵称", App.getUserInfoData(RuntimeEnvironment.getApplication()).getNickName());
    }

    private static void waitFinished(Activity activity) throws InterruptedException {
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
    }
}
