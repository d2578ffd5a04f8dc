/*
 * Robolectric tests that start each job from the screen a user would use: the login flow into the
 * pen help tips, and the buttons on MainActivity's mine tab. Those buttons open purchases, order
 * and usage history, push messages, help documents and feedback. mineTab signs in a new user and
 * returns the tab's view. open taps a view and passes the resulting Intent to next, which asserts
 * the target class before building the screen, so a wrong destination fails right at the tap.
 * Server data is seeded either through SERVER or by posting JSON with the signed-in user's token
 * through post and used. Every check waits with await on adapter counts or texts, because the
 * screens load asynchronously.
 */
package com.bralalio.ai.tellador.activity;

import static com.bralalio.ai.tellador.BackendStandIn.SERVER;
import static com.bralalio.ai.tellador.BackendStandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.bralalio.ai.tellador.App;
import com.bralalio.ai.tellador.BackendStandIn;
import com.bralalio.ai.tellador.R;
import com.bralalio.ai.tellador.util.HttpConstants;
import com.bralalio.ai.tellador.util.HttpUtils;
import com.bralalio.ai.tellador.wxapi.WXPayEntryActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import okhttp3.Request;
import okhttp3.RequestBody;
import standin.pen.PenHost;

/** Help tips, purchases, order and usage history, push messages and feedback, from where the user starts them: the tips after log-in, and the mine tab of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MineTabJobsTest {

    /** Signed in as a new user: the mine tab of MainActivity. */
    private static View mineTab() throws Exception {
        // Signing in stores the user in App, so the token that post reads later belongs to this
        // user.
        BackendStandIn.signIn(RuntimeEnvironment.getApplication(), BackendStandIn.newMobile(), "secret1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.layout_bottom_tab_3).performClick();
        // Idling lets the tab switch finish before the container is read.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup container = main.findViewById(R.id.container);
        // The last child of the container is taken as the mine tab's view.
        return container.getChildAt(container.getChildCount() - 1);
    }

    /**
     * Taps viewId inside from and builds the screen that the tap started.
     */
    private static <T extends Activity> T open(View from, int viewId, Class<T> screen) {
        from.findViewById(viewId).performClick();
        return next(screen);
    }

    private static <T extends Activity> T open(Activity from, int viewId, Class<T> screen) {
        // Searches the activity's whole decor view, so any view in its window can be tapped.
        return open(from.getWindow().getDecorView(), viewId, screen);
    }

    private static <T extends Activity> T next(Class<T> screen) {
        // Read from the application's shadow, so starts made by activities and by views of the tab
        // are both seen. Reading takes the Intent off the queue.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Fails on the spot if the tap opened a different screen than expected.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static String text(View root, int id) {
        // The id must name a TextView, or the cast throws.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void helpTipsAfterLoginLeadToPenSearchAndHelpDocumentsLoadBothPages() throws Exception {
        String mobile = BackendStandIn.newMobile();
        // The user is registered but not signed in, so logging in through the form is part of what
        // this test covers.
        BackendStandIn.register(mobile, "secret1");
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.et_mobile_phone_num)).setText(mobile);
        ((EditText) login.findViewById(R.id.et_password)).setText("secret1");
        login.findViewById(R.id.btn_login).performClick();
        // Login runs asynchronously, so the test waits until it starts the next screen.
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        PenHelpTipsActivity tips = next(PenHelpTipsActivity.class);
        ViewPager pager = tips.findViewById(R.id.viewPager);
        Button next = tips.findViewById(R.id.btn_next);
        // Three taps move from page 0 to the last page, 3, where the button changes to the label
        // for turning Bluetooth on.
        for (int i = 0; i < 3; i++) next.performClick();
        assertEquals(3, pager.getCurrentItem());
        assertEquals("去开启", next.getText().toString());
        // On the last page, the button opens the system Bluetooth settings and expects a result.
        next.performClick();
        ShadowActivity.IntentForResult settings = shadowOf(tips).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, settings.intent.getAction());
        // Bluetooth is switched on before RESULT_OK comes back, so the tips screen goes on to the
        // pen search.
        PenHost.bluetoothOn();
        shadowOf(tips).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(PenSearchResultActivity.class.getName(), shadowOf(tips).getNextStartedActivity().getComponent().getClassName());

        View main = mineTab();
        PenHelpDocumentActivity help = open(main, R.id.layout_item_6, PenHelpDocumentActivity.class);
        WebView web = help.findViewById(R.id.web_view);
        // The URL the web view last loaded is fetched with HttpUtils and must hold the hardware
        // help heading. The software tab must then load the second page.
        assertTrue(page(shadowOf(web).getLastLoadedUrl()).contains("<h1>硬件帮助文档</h1>"));
        help.findViewById(R.id.tv_software_help).performClick();
        assertTrue(page(shadowOf(web).getLastLoadedUrl()).contains("<h1>软件帮助文档</h1>"));
    }

    private static String page(String url) throws Exception {
        // Uses the app's own HttpUtils client and returns the whole response body as text.
        return HttpUtils.getInstance().newCall(new Request.Builder().url(url).build()).execute().body().string();
    }

    @Test
    public void minutesByWeChatWithAnUnknownCouponAndVipByAlipayStayUnpaidAndShowInOrders() throws Exception {
        View main = mineTab();
        // The buy button on the mine tab opens the minutes account screen.
        MyPayTimeAccountDetailActivity minutes = open(main, R.id.btn_pay, MyPayTimeAccountDetailActivity.class);
        GridView prices = minutes.findViewById(R.id.gview);
        // The adapter is set only after the prices load, so it is null-checked before its three
        // cells are counted.
        await(() -> prices.getAdapter() != null && prices.getAdapter().getCount() == 3);
        // Picks the second price cell, at position 1.
        prices.performItemClick(prices.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));   // the grid redraws the cells
        ((CheckBox) minutes.findViewById(R.id.checkbox_buy_vip)).setChecked(true);
        minutes.findViewById(R.id.btn_pay).performClick();
        Dialog channels = ShadowDialog.getLatestDialog();
        // With cell 1 picked and the VIP box ticked, the channel dialog must show a total of
        // 120.0.
        assertEquals("120.0", text(channels.getWindow().getDecorView(), R.id.tv_pay_price));
        ((EditText) channels.findViewById(R.id.et_youhui_code)).setText("ABCD1234EFGH5678");
        // A code the server does not know brings up the coupon-not-found toast.
        await(() -> "优惠码不存在".equals(ShadowToast.getTextOfLatestToast()));
        channels.findViewById(R.id.layout_pay_wechat).performClick();
        channels.findViewById(R.id.btn_commit).performClick();
        // WeChat pay starts WXPayEntryActivity. The wait holds until that start is queued.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        next(WXPayEntryActivity.class);
        // Building the WeChat result screen gives the cancel toast, so the minutes order stays
        // unpaid.
        assertEquals("取消支付", ShadowToast.getTextOfLatestToast());

        MyPayVIPAccountDetailActivity vip = open(main, R.id.iv_vip_card, MyPayVIPAccountDetailActivity.class);
        // The yearly VIP price is loaded from the server. The day price 0.82 matches 298 ÷ 365 ≈
        // 0.816, rounded.
        await(() -> "298.00/年".equals(text(vip.getWindow().getDecorView(), R.id.tv_current_vip_price)));
        assertEquals("12个月 | 0.82元/天", text(vip.getWindow().getDecorView(), R.id.tv_vip_day_price));
        ((CheckBox) vip.findViewById(R.id.checkbox_buy_vip)).setChecked(true);
        vip.findViewById(R.id.btn_pay).performClick();
        Dialog vipChannels = ShadowDialog.getLatestDialog();
        vipChannels.findViewById(R.id.layout_pay_alipay).performClick();
        vipChannels.findViewById(R.id.btn_commit).performClick();
        await(() -> "用户中途取消".equals(ShadowToast.getTextOfLatestToast()));
        // A second of idle time lets any refresh after payment run before the status is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The user is still not a VIP, because the Alipay order was cancelled.
        assertEquals("您还不是VIP会员", text(vip.getWindow().getDecorView(), R.id.tv_vip_expire_title));
        assertNotEquals(31, shadowOf(vip).getResultCode());   // 31: minutes/VIP refreshed after a payment
        assertNotEquals(31, shadowOf(minutes).getResultCode());

        // In the orders screen, the first tab lists minute orders and tab_item_2 lists VIP orders.
        // Each tab holds the one unpaid order placed above.
        VIPPayUseListActivity orders = open(main, R.id.layout_tab_item_3, VIPPayUseListActivity.class);
        ListView list = orders.findViewById(R.id.list_view);
        await(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("330分钟套餐", text(row, R.id.tv_pay_title));
        // The order was never paid, so the amount actually paid is zero.
        assertEquals("实付 ¥0.00", text(row, R.id.tv_pay_time_value));
        orders.findViewById(R.id.tab_item_2).performClick();
        // The wait also checks the row text, so that it does not pass on the minutes row still
        // left in the adapter from the first tab.
        await(() -> list.getAdapter().getCount() == 1 && text(list.getAdapter().getView(0, null, list), R.id.tv_pay_item_1).startsWith("开通日期："));
        assertEquals("VIP会员", text(list.getAdapter().getView(0, null, list), R.id.tv_pay_title));
    }

    @Test
    public void usageHistoryListsEachTranscriptionAndItsTabsFilterByState() throws Exception {
        View main = mineTab();
        // Two usage records, posted the way the recording screens report them. They differ in
        // fileId, amount used and type.
        used("{\"fileId\":\"1700000000\",\"used\":65000,\"type\":1}");
        used("{\"fileId\":\"1700000600\",\"used\":30000,\"type\":2}");
        VIPRecordingUsedListActivity usage = open(main, R.id.layout_tab_item_2, VIPRecordingUsedListActivity.class);
        ListView list = usage.findViewById(R.id.list_view);
        await(() -> list.getAdapter().getCount() == 2);
        // tab_item_2 and tab_item_3 each show just one of the two records, split by state.
        usage.findViewById(R.id.tab_item_2).performClick();
        await(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("APP端非实时", text(row, R.id.tv_trans_status));
        assertEquals("正在转写", text(row, R.id.tv_item_3));
        usage.findViewById(R.id.tab_item_3).performClick();
        await(() -> list.getAdapter().getCount() == 1
                && "已完成".equals(text(list.getAdapter().getView(0, null, list), R.id.tv_item_3)));
        row = list.getAdapter().getView(0, null, list);
        // The title matches fileId 1700000000 read as epoch seconds, so the completed row is the
        // first record posted.
        assertEquals("2023年11月14日 22:13", text(row, R.id.tv_item_title));   // no such recording here: its session time
        // The row's action looks for the recording on the device. Since none exists, it shows the
        // not-found toast instead.
        row.findViewById(R.id.tv_item_4).performClick();
        assertEquals("设备中找不到该文件", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void usageHistoryLoadsTheNextPageAtTheEndOfTheList() throws Exception {
        View main = mineTab();
        // 21 records are one more than a first page of 20.
        for (int i = 0; i < 21; i++) used("{\"fileId\":\"" + (1700000000 + i) + "\",\"used\":1000,\"type\":1}");
        VIPRecordingUsedListActivity usage = open(main, R.id.layout_tab_item_2, VIPRecordingUsedListActivity.class);
        ListView list = usage.findViewById(R.id.list_view);
        await(() -> list.getAdapter().getCount() == 20);
        // Measures and lays out the list tall enough that every loaded row is on screen, so the
        // listener sees the last row as visible.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100_000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 100_000);
        // Robolectric does not scroll, so the screen's listener is read from the private
        // AbsListView field. Reporting IDLE to it makes it check whether the end of the list has
        // been reached.
        android.widget.AbsListView.OnScrollListener scroll = org.robolectric.util.ReflectionHelpers.getField(list, "mOnScrollListener");
        scroll.onScrollStateChanged(list, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        await(() -> list.getAdapter().getCount() == 21);
    }

    @Test
    public void vipOrdersLoadTheNextPageAfterThePayListEnded() throws Exception {
        View main = mineTab();
        // 21 VIP orders are posted directly, one past a first page of 20.
        for (int i = 0; i < 21; i++) post(HttpConstants.URL_VIP_ORDER_VIP_ORDER, "{\"payKey\":\"vip_year\",\"payType\":2}");
        VIPPayUseListActivity orders = open(main, R.id.layout_tab_item_3, VIPPayUseListActivity.class);
        // No pay orders exist, so the first tab's list ends with the empty layout.
        await(() -> orders.findViewById(R.id.layout_no_message).getVisibility() == View.VISIBLE);   // no pay orders: that list ended
        // Switching to the VIP tab loads its first page of 20.
        orders.findViewById(R.id.tab_item_2).performClick();
        ListView list = orders.findViewById(R.id.list_view);
        await(() -> list.getAdapter().getCount() == 20);
        // Binding row 19, the last row of page one, loads the 21st order, even though the other
        // tab's list had already ended.
        list.getAdapter().getView(19, null, list);
        await(() -> list.getAdapter().getCount() == 21);
    }

    /** A usage record as the recording screens report one. */
    private static void used(String json) throws Exception {
        post(HttpConstants.URL_VIP_UPLOAD_USED_RECORD, json);
    }

    private static void post(String url, String json) throws Exception {
        // Sends the JSON with the signed-in user's token and closes the response without reading
        // its body.
        HttpUtils.getInstance().newCall(new Request.Builder().url(url)
                .addHeader("Authorization", "Token " + App.getUserInfoData(RuntimeEnvironment.getApplication()).getToken())
                .post(RequestBody.create(HttpUtils.JSON, json)).build()).execute().close();
    }

    @Test
    public void aMessageTheServerPushesShowsBehindTheMineTabsBell() throws Exception {
        View main = mineTab();
        // The message is addressed by the user id stored in App after sign-in.
        SERVER.pushMessage(App.getUserInfoData(RuntimeEnvironment.getApplication()).getId(), "您的录音转写已完成");
        // The bell icon in the title bar opens the message list.
        PushMessageListActivity messages = open(main, R.id.iv_title_right, PushMessageListActivity.class);
        ListView list = messages.findViewById(R.id.list_view);
        await(() -> list.getAdapter().getCount() == 1);
        assertEquals("您的录音转写已完成", text(list.getAdapter().getView(0, null, list), R.id.tv_msg_title));
    }

    @Test
    public void faqOpensAndFeedbackWithAScreenshotGetsTheServersReply() throws Exception {
        View main = mineTab();
        UserSuggestionsListActivity suggestions = open(main, R.id.layout_tab_item_4, UserSuggestionsListActivity.class);
        ViewPager pager = suggestions.findViewById(R.id.view_pager);
        ListView common = pager.getChildAt(0).findViewById(R.id.list_view);
        // Expects the two common questions from the server.
        await(() -> common.getAdapter().getCount() == 2);
        View group = common.getAdapter().getView(0, null, common);
        // Expanding group 0 reveals its sub-questions. Child 1 opens that question's detail
        // screen.
        group.findViewById(R.id.main_group_view).performClick();
        ((ViewGroup) group.findViewById(R.id.layout_sub_view_group)).getChildAt(1).performClick();
        CommonQuestionDetailActivity faq = next(CommonQuestionDetailActivity.class);
        assertEquals("如何给录音笔升级固件？", text(faq.getWindow().getDecorView(), R.id.tv_question_title));

        // The commit button on the list screen opens a new feedback form.
        NewSuggestionsActivity form = open(suggestions, R.id.btn_commit, NewSuggestionsActivity.class);
        form.findViewById(R.id.iv_suggestion_screen_shot).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        // Tapping the screenshot slot starts an ACTION_PICK for a result.
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Returning a content Uri makes the form start a crop, whose output extra names the file
        // to write.
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/1")));
        ShadowActivity.IntentForResult crop = shadowOf(form).getNextStartedActivityForResult();
        File shot = new File(((Uri) crop.intent.getParcelableExtra("output")).getPath());   // the crop app writes it
        // The test writes a small 30×30 JPEG there itself, since no crop app runs.
        shot.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(shot)) {
            Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        shadowOf(form).receiveResult(crop.intent, Activity.RESULT_OK, null);
        // After the crop result, the form shows the delete icon for the attached shot.
        assertEquals(View.VISIBLE, form.findViewById(R.id.iv_delete).getVisibility());
        ((EditText) form.findViewById(R.id.et_suggestions)).setText("同步后没有声音");
        form.findViewById(R.id.btn_commit).performClick();
        await(() -> form.findViewById(R.id.layout_commit_success_tips).getVisibility() == View.VISIBLE);
        // Once the success tips are showing, the same button closes the form.
        form.findViewById(R.id.btn_commit).performClick();
        assertTrue(form.isFinishing());

        View minePage = pager.getChildAt(1);
        ListView mine = minePage.findViewById(R.id.list_view);
        // Pulls the user's own feedback page so that it reloads and shows the new entry.
        pull(minePage.findViewById(R.id.swipe_refresh_layout));
        await(() -> mine.getAdapter().getCount() == 1);
        // Replies to the entry by the id the screen holds in myFeedbackList.
        SERVER.replyFeedback(suggestions.myFeedbackList.get(0).getId(), "请更新到最新版本");
        pull(minePage.findViewById(R.id.swipe_refresh_layout));
        // A second pull reloads the list. The wait holds until the reply status "1" has reached
        // the screen's data.
        await(() -> mine.getAdapter().getCount() == 1 && "1".equals(suggestions.myFeedbackList.get(0).getReplyStatus()));
        View row = mine.getAdapter().getView(0, null, mine);
        assertEquals("[已回复]", text(row, R.id.tv_my_suggestion_reply_status));
        // The screenshot sent with the feedback is marked on the row and on the detail screen.
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_screen_shot).getVisibility());
        row.performClick();
        // Tapping the row opens the detail screen, which shows the server's reply.
        MySuggestionDetailActivity detail = next(MySuggestionDetailActivity.class);
        assertEquals("请更新到最新版本", text(detail.getWindow().getDecorView(), R.id.tv_answer_content));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.iv_screen_shot).getVisibility());
    }

    /** The user pulls the list down. */
    private static void pull(View swipe) {
        // A down at y 0 and an up at y 2000, with no move events in between, make a long downward
        // drag.
        swipe.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        swipe.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 2000, 0));
    }
}
