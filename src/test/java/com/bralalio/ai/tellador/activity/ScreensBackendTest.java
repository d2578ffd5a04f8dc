package com.bralalio.ai.tellador.activity;

import static com.bralalio.ai.tellador.BackendStandIn.SERVER;
import static com.bralalio.ai.tellador.BackendStandIn.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.bralalio.ai.tellador.App;
import com.bralalio.ai.tellador.BackendStandIn;
import com.bralalio.ai.tellador.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Register through SetNewPwdActivity, then edit the profile, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ScreensBackendTest {

    @Test
    public void registerThenEditNickName() {
        FindBackPwdActivity caller = Robolectric.buildActivity(FindBackPwdActivity.class,
                new Intent().putExtra("type", 1)).setup().get();
        String mobile = BackendStandIn.newMobile();
        ((EditText) caller.findViewById(R.id.et_mobile_phone_num)).setText(mobile);
        caller.findViewById(R.id.tv_get_verify_code).performClick();
        await(() -> SERVER.verifyCode(mobile, 1) != null);
        ((EditText) caller.findViewById(R.id.et_verify_code_input)).setText(SERVER.verifyCode(mobile, 1));
        caller.onCheckVerifyCodeSuccess(true);
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();

        SetNewPwdActivity setPwd = Robolectric.buildActivity(SetNewPwdActivity.class, request.intent).setup().get();
        ((EditText) setPwd.findViewById(R.id.et_password)).setText("secret1");
        ((EditText) setPwd.findViewById(R.id.et_password_again)).setText("secret1");
        setPwd.findViewById(R.id.btn_submit).performClick();
        await(setPwd::isFinishing);
        assertEquals(2, shadowOf(setPwd).getResultCode());
        assertEquals(mobile, App.getUserInfoData(RuntimeEnvironment.getApplication()).getMobile());

        EditUserInfoActivity edit = Robolectric.buildActivity(EditUserInfoActivity.class).setup().get();
        ((EditText) edit.findViewById(R.id.et_nick_name)).setText("新昵称");
        edit.findViewById(R.id.tv_save).performClick();
        await(edit::isFinishing);
        assertEquals(3, shadowOf(edit).getResultCode());
        assertEquals("新昵称", App.getUserInfoData(RuntimeEnvironment.getApplication()).getNickName());
    }
}
