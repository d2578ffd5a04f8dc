/*
 * Runs the account flows end to end under Robolectric against the backend server. Each step clicks
 * a view, takes the started intent via started, builds the next activity from it, and hands its
 * result back to the opener with receiveResult. Answers that come over HTTP arrive on other
 * threads, so every check that depends on one goes through await. Verification codes are read from
 * SERVER.verifyCode by mobile and type. Each test starts logged out with a fresh WeChat user in a
 * system property, which is removed afterwards.
 */
package com.bralalio.ai.tellador.activity;

import static com.bralalio.ai.tellador.BackendStandIn.SERVER;
import static com.bralalio.ai.tellador.BackendStandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.bralalio.ai.tellador.App;
import com.bralalio.ai.tellador.BackendStandIn;
import com.bralalio.ai.tellador.R;
import com.bralalio.ai.tellador.response.UserInfoData;
import com.bralalio.ai.tellador.util.SharedPreferenceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.jiguang.share.android.api.JShareInterface;

import java.util.ArrayList;

/**
 * The account jobs from the login screen (where WelcomeActivity sends a logged-out user) and from the mine tab
 * (MainActivity's third tab, where it sends a logged-in one), against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void loggedOut() {
        // An empty UserInfoData is saved so the app sees no logged-in user, then App.clearUserInfo
        // is called as signIn does after its save.
        SharedPreferenceUtils.saveUserInfo(app, new UserInfoData());
        App.clearUserInfo();
        // The openid includes nanoTime, so each test meets a WeChat user the backend has not seen;
        // the nickname is checked later.
        System.setProperty(JShareInterface.USER_PROPERTY, "{\"openid\":\"wx-" + System.nanoTime() + "\",\"nickname\":\"微信用户\"}");
    }

    @After
    public void noWeChatUser() {
        // The property is removed so later test classes in the same JVM see no WeChat user.
        System.clearProperty(JShareInterface.USER_PROPERTY);
    }

    /** Register with a wrong then the right code, then log in with a wrong then the right password. */
    @Test
    public void registerThenLogIn() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // Register and forgot password both open FindBackPwdActivity; the checks below confirm the
        // intent opened it in register mode.
        login.findViewById(R.id.tv_register).performClick();
        IntentForResult toRegister = started(login, FindBackPwdActivity.class);
        FindBackPwdActivity register = Robolectric.buildActivity(FindBackPwdActivity.class, toRegister.intent).setup().get();
        ArrayList<View> headings = new ArrayList<>();
        register.getWindow().getDecorView().findViewsWithText(headings, "找回密码", View.FIND_VIEWS_WITH_TEXT);
        assertTrue(headings.isEmpty());
        assertEquals("注册账号", ((TextView) register.findViewById(R.id.tv_title_tips)).getText().toString());
        String mobile = BackendStandIn.newMobile();
        // Type 1 is the code type used for registering.
        String code = requestCode(register, mobile, 1);
        ((CheckBox) register.findViewById(R.id.checkbox_user_privacy)).setChecked(true);
        // The wrong code goes first so that the error toast is checked before the right code is
        // tried.
        submitCode(register, wrong(code));
        await(() -> "验证码不正确".equals(ShadowToast.getTextOfLatestToast()));
        submitCode(register, code);
        IntentForResult toSetPwd = started(register, SetNewPwdActivity.class);
        SetNewPwdActivity setPwd = setPassword(toSetPwd, "secret1");
        // The password screen's result code 2 is passed back to register by hand, then register's
        // result goes to login, which then opens PenHelpTipsActivity.
        assertEquals(2, shadowOf(setPwd).getResultCode());
        shadowOf(register).receiveResult(toSetPwd.intent, 2, null);
        shadowOf(login).receiveResult(toRegister.intent, shadowOf(register).getResultCode(), null);
        started(login, PenHelpTipsActivity.class);

        // Registration left a user stored, so the login below has to start logged out again.
        loggedOut();
        LoginActivity again = Robolectric.setupActivity(LoginActivity.class);
        // secret2 is wrong for this account, and the toast confirms the refusal before the right
        // password is tried.
        logIn(again, mobile, "secret2");
        await(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        logIn(again, mobile, "secret1");
        started(again, PenHelpTipsActivity.class);
        assertEquals(mobile, App.getUserInfoData(app).getMobile());
    }

    /** Forgot password from the login screen, then change it in account and security. */
    @Test
    public void forgotThenChangePassword() throws Exception {
        String mobile = BackendStandIn.newMobile();
        BackendStandIn.register(mobile, "secret1");
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.findViewById(R.id.tv_find_back_pwd).performClick();
        FindBackPwdActivity forgot = Robolectric.buildActivity(FindBackPwdActivity.class,
                started(login, FindBackPwdActivity.class).intent).setup().get();
        // Type 2 codes serve the forgot-password flow.
        submitCode(forgot, requestCode(forgot, mobile, 2));
        IntentForResult toSetPwd = started(forgot, SetNewPwdActivity.class);
        shadowOf(forgot).receiveResult(toSetPwd.intent, shadowOf(setPassword(toSetPwd, "secret2")).getResultCode(), null);
        assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
        logIn(Robolectric.setupActivity(LoginActivity.class), mobile, "secret2");
        // Login success is read from the stored user rather than from a started screen.
        await(() -> mobile.equals(App.getUserInfoData(app).getMobile()));

        AccountAndSecurityActivity account = Robolectric.setupActivity(AccountAndSecurityActivity.class);
        // The edit-password row asks for confirmation in a dialog, and its OK button opens the
        // code check.
        account.findViewById(R.id.layout_edit_password).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        IntentForResult toCheck = started(account, VerifyCodeCheckActivity.class);
        VerifyCodeCheckActivity check = Robolectric.buildActivity(VerifyCodeCheckActivity.class, toCheck.intent).setup().get();
        await(() -> SERVER.verifyCode(mobile, 2) != null);
        ((EditText) check.findViewById(R.id.captcha_input_view)).setText(SERVER.verifyCode(mobile, 2));
        await(check::isFinishing);
        shadowOf(account).receiveResult(toCheck.intent, shadowOf(check).getResultCode(), null);
        IntentForResult toNewPwd = started(account, SetNewPwdActivity.class);
        shadowOf(account).receiveResult(toNewPwd.intent, shadowOf(setPassword(toNewPwd, "secret3")).getResultCode(), null);
        assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
        LoginActivity third = Robolectric.setupActivity(LoginActivity.class);
        // The password set in the forgot flow no longer works after the change.
        logIn(third, mobile, "secret2");
        await(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        logIn(third, mobile, "secret3");
        started(third, PenHelpTipsActivity.class);
    }

    /** WeChat login of a new WeChat user, who must bind a mobile before going on; then changing that mobile. */
    @Test
    public void weChatLoginBindsAMobile() {
        String mobile = BackendStandIn.newMobile();
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.findViewById(R.id.layout_wechat_login).performClick();
        // A new WeChat user is sent to the bind screen before going on.
        IntentForResult toBind = started(login, ThirdLoginBindAccountActivity.class);
        ThirdLoginBindAccountActivity bind = Robolectric.buildActivity(ThirdLoginBindAccountActivity.class, toBind.intent).setup().get();
        // Type 3 is used for binding a mobile.
        String code = requestCode(bind, mobile, 3);
        ((EditText) bind.findViewById(R.id.et_verify_code_input)).setText(wrong(code));
        bind.findViewById(R.id.btn_submit).performClick();
        // This screen's wrong-code toast text differs from the register screen's.
        await(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) bind.findViewById(R.id.et_verify_code_input)).setText(code);
        bind.findViewById(R.id.btn_submit).performClick();
        await(bind::isFinishing);
        shadowOf(login).receiveResult(toBind.intent, shadowOf(bind).getResultCode(), null);
        started(login, PenHelpTipsActivity.class);
        // After binding, the stored user carries the bound mobile and the WeChat nickname.
        assertEquals(mobile, App.getUserInfoData(app).getMobile());
        assertEquals("微信用户", App.getUserInfoData(app).getNickName());

        AccountAndSecurityActivity account = Robolectric.setupActivity(AccountAndSecurityActivity.class);
        account.findViewById(R.id.layout_bind_user_mobile).performClick();
        // This dialog's confirm view is layout_ok, not btn_ok as on the password dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.layout_ok).performClick();
        IntentForResult toCheck = started(account, VerifyCodeCheckActivity.class);
        VerifyCodeCheckActivity check = Robolectric.buildActivity(VerifyCodeCheckActivity.class, toCheck.intent).setup().get();
        // Changing the bound mobile first verifies the current one with a type 6 code.
        await(() -> SERVER.verifyCode(mobile, 6) != null);
        ((EditText) check.findViewById(R.id.captcha_input_view)).setText(SERVER.verifyCode(mobile, 6));
        await(check::isFinishing);
        shadowOf(account).receiveResult(toCheck.intent, shadowOf(check).getResultCode(), null);
        IntentForResult toRebind = started(account, BindUserMobileActivity.class);
        BindUserMobileActivity rebind = Robolectric.buildActivity(BindUserMobileActivity.class, toRebind.intent).setup().get();
        String other = BackendStandIn.newMobile();
        // The new mobile is bound with a type 3 code, as in the first binding.
        submitCode(rebind, requestCode(rebind, other, 3));
        await(rebind::isFinishing);
        shadowOf(account).receiveResult(toRebind.intent, shadowOf(rebind).getResultCode(), null);
        // The status shows the mobile masked as its first 3 digits, four stars, then the digits
        // from index 7, so 13900001345 shows as 139****1345.
        assertEquals(other.substring(0, 3) + "****" + other.substring(7),
                ((TextView) account.findViewById(R.id.tv_mobile_bind_status)).getText().toString());
    }

    /** The mine tab, profile edit, system settings (account and security with WeChat binding, privacy), log out. */
    @Test
    public void mineTabProfileAndSystemSettings() throws Exception {
        String mobile = BackendStandIn.newMobile();
        // signIn stores the login directly, so MainActivity starts logged in.
        BackendStandIn.signIn(app, mobile, "secret1");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.layout_bottom_tab_3).performClick();
        // Runs what the tab switch posted before the name is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        TextView name = main.findViewById(R.id.tv_username);
        // The default name is 用户 plus the last four digits of the mobile, so 13900001345 gives
        // 用户1345.
        assertEquals("用户" + mobile.substring(7), name.getText().toString());
        // The remaining-duration text is filled in by a later HTTP answer.
        await(() -> ((TextView) main.findViewById(R.id.tv_user_duration_tips)).getText().toString().startsWith("剩余"));

        main.findViewById(R.id.iv_user_logo).performClick();
        IntentForResult toEdit = started(main, EditUserInfoActivity.class);
        EditUserInfoActivity edit = Robolectric.buildActivity(EditUserInfoActivity.class, toEdit.intent).setup().get();
        ((EditText) edit.findViewById(R.id.et_nick_name)).setText("新昵称");
        edit.findViewById(R.id.tv_save).performClick();
        await(edit::isFinishing);
        // The name view shows the new nickname once the edit result reaches MainActivity.
        shadowOf(main).receiveResult(toEdit.intent, shadowOf(edit).getResultCode(), null);
        assertEquals("新昵称", name.getText().toString());

        main.findViewById(R.id.layout_item_5).performClick();
        IntentForResult toSettings = started(main, SystemSettingsActivity.class);
        SystemSettingsActivity settings = Robolectric.buildActivity(SystemSettingsActivity.class, toSettings.intent).setup().get();
        settings.findViewById(R.id.layout_account_and_security).performClick();
        Activity account = Robolectric.buildActivity(AccountAndSecurityActivity.class,
                started(settings, AccountAndSecurityActivity.class).intent).setup().get();
        assertEquals(mobile.substring(0, 3) + "****" + mobile.substring(7),
                ((TextView) account.findViewById(R.id.tv_mobile_bind_status)).getText().toString());
        account.findViewById(R.id.layout_bind_wechat_account).performClick();
        // Confirming binds the WeChat user set in loggedOut, and the status then shows its
        // nickname.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        TextView weChat = account.findViewById(R.id.tv_wechat_bind_status);
        await(() -> "微信用户".equals(weChat.getText().toString()));
        settings.findViewById(R.id.layout_privacy).performClick();
        Activity privacy = Robolectric.buildActivity(PrivacyActivity.class, started(settings, PrivacyActivity.class).intent).setup().get();
        privacy.findViewById(R.id.layout_privacy_protocol).performClick();
        started(privacy, PrivacyAndUseragreementActivity.class);

        settings.findViewById(R.id.btn_logout).performClick();
        // The logout result is handed to MainActivity, which then opens login and is finishing.
        shadowOf(main).receiveResult(toSettings.intent, shadowOf(settings).getResultCode(), null);
        started(main, LoginActivity.class);
        assertTrue(main.isFinishing());
    }

    /** The next start of the given screen (starts are kept in one list for all activities), once it comes. */
    private static IntentForResult started(Activity from, Class<? extends Activity> screen) {
        // A one-element array lets the lambda store the match.
        IntentForResult[] found = new IntentForResult[1];
        await(() -> {
            // Drains queued starts until one targets the screen. Starts that don't match are
            // consumed, so callers must ask for screens in the order they are started.
            for (IntentForResult r; found[0] == null && (r = shadowOf(from).getNextStartedActivityForResult()) != null; )
                if (r.intent.getComponent() != null && r.intent.getComponent().getClassName().equals(screen.getName())) found[0] = r;
            return found[0] != null;
        });
        return found[0];
    }

    /** Asks the stand-in for a code on the screen's get-code button; returns the code it printed. */
    private static String requestCode(Activity screen, String mobile, int type) {
        ((EditText) screen.findViewById(R.id.et_mobile_phone_num)).setText(mobile);
        screen.findViewById(R.id.tv_get_verify_code).performClick();
        // The server records a code per mobile and type once the request arrives.
        await(() -> SERVER.verifyCode(mobile, type) != null);
        return SERVER.verifyCode(mobile, type);
    }

    private static void submitCode(Activity screen, String code) {
        ((EditText) screen.findViewById(R.id.et_verify_code_input)).setText(code);
        screen.findViewById(R.id.btn_submit).performClick();
    }

    private static String wrong(String code) {
        // Always returns a six-digit code that differs from code: "111111" when code is "000000",
        // otherwise "000000".
        return code.equals("000000") ? "111111" : "000000";
    }

    private static SetNewPwdActivity setPassword(IntentForResult request, String password) {
        // Both fields get the same password, and the returned finished screen lets the caller read
        // its result code.
        SetNewPwdActivity screen = Robolectric.buildActivity(SetNewPwdActivity.class, request.intent).setup().get();
        ((EditText) screen.findViewById(R.id.et_password)).setText(password);
        ((EditText) screen.findViewById(R.id.et_password_again)).setText(password);
        screen.findViewById(R.id.btn_submit).performClick();
        await(screen::isFinishing);
        return screen;
    }

    private static void logIn(LoginActivity login, String mobile, String password) {
        ((EditText) login.findViewById(R.id.et_mobile_phone_num)).setText(mobile);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        // There is no wait here; callers follow with await or started.
        login.findViewById(R.id.btn_login).performClick();
    }
}
