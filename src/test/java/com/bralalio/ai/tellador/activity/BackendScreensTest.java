/*
 * Robolectric tests that drive the feedback form, the feedback list, the push-message list and the
 * time-card purchase screens against SERVER, and check what each screen shows once its network
 * calls have finished. Before every test, signIn signs in a freshly made mobile number, so the
 * messages and orders seeded for that number belong to this test alone. Screens are built with
 * Robolectric and read through their adapters. Each await names the loaded state that a later
 * assertion depends on.
 */
package com.bralalio.ai.tellador.activity;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.bralalio.ai.tellador.App;
import com.bralalio.ai.tellador.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.bralalio.ai.tellador.BackendStandIn.SERVER;
import static com.bralalio.ai.tellador.BackendStandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The feedback, push-message and purchase screens talking to the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BackendScreensTest {
    /**
     * Set by signIn before every test. The push-message tests seed messages for this number.
     */
    private String mobile;

    @Before
    public void signIn() throws Exception {
        // A new number for every test keeps feedback, messages and orders from other tests out of
        // the exact counts asserted below.
        mobile = com.bralalio.ai.tellador.BackendStandIn.newMobile();
        com.bralalio.ai.tellador.BackendStandIn.signIn(RuntimeEnvironment.getApplication(), mobile, "secret1");
    }

    @Test
    public void newFeedbackShowsInMyFeedbackBesideTheCommonQuestions() {
        Activity form = Robolectric.setupActivity(NewSuggestionsActivity.class);
        ((EditText) form.findViewById(R.id.et_suggestions)).setText("录音笔连不上");
        // Submitting shows the success tips after the backend accepts the text. Waiting for them
        // ensures the list opened next already has the new entry.
        form.findViewById(R.id.btn_commit).performClick();
        await(() -> form.findViewById(R.id.layout_commit_success_tips).getVisibility() == View.VISIBLE);

        // The list screen loads by itself on setup, so its pages are read straight after it is
        // built.
        Activity list = Robolectric.setupActivity(UserSuggestionsListActivity.class);
        ViewPager pager = list.findViewById(R.id.view_pager);
        // Page 0 of the pager holds the common questions and page 1 the user's own feedback.
        ListView common = pager.getChildAt(0).findViewById(R.id.list_view);
        ListView mine = pager.getChildAt(1).findViewById(R.id.list_view);
        // Expects the two common questions and exactly the one entry just sent, which also proves
        // that entries from other users are not listed.
        await(() -> common.getAdapter().getCount() == 2 && mine.getAdapter().getCount() == 1);
        View row = mine.getAdapter().getView(0, null, mine);
        assertEquals("录音笔连不上", ((TextView) row.findViewById(R.id.tv_my_suggestion_content)).getText().toString());
        // A new entry has no reply yet, so its status label is the pending one.
        assertEquals("[待回复]", ((TextView) row.findViewById(R.id.tv_my_suggestion_reply_status)).getText().toString());
    }

    @Test
    public void pushMessagesListNewestFirstAndClearAllEmptiesIt() {
        // Sent in this order so that the second message is the newer one.
        SERVER.pushMessage(mobile, "第一条");
        SERVER.pushMessage(mobile, "第二条");
        Activity screen = Robolectric.setupActivity(PushMessageListActivity.class);
        ListView list = screen.findViewById(R.id.list_view);
        await(() -> list.getAdapter().getCount() == 2);
        View first = list.getAdapter().getView(0, null, list);
        // Row 0 shows the later push, which shows the list is ordered newest first.
        assertEquals("第二条", ((TextView) first.findViewById(R.id.tv_msg_title)).getText().toString());

        screen.findViewById(R.id.tv_clear_all).performClick();
        // Clear-all asks for confirmation in a dialog, and only its OK button sends the delete.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        // The empty-state layout appears only after the server's answer comes back, and the
        // adapter must then hold no rows.
        await(() -> screen.findViewById(R.id.layout_no_message).getVisibility() == View.VISIBLE);
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void pushMessagesAskForEachPageOnceWhenTheLastRowIsBoundAgain() throws Exception {
        // 25 messages fill a first page of 20 and leave 5 for a second page.
        for (int i = 0; i < 25; i++) SERVER.pushMessage(mobile, "消息" + i);
        Activity screen = Robolectric.setupActivity(PushMessageListActivity.class);
        ListView list = screen.findViewById(R.id.list_view);
        await(() -> list.getAdapter().getCount() == 20);
        // Binding the last row of page one, index 19, asks for the next page. Binding it a second
        // time must not ask again, or the rows would be appended twice and the count would reach
        // 30 instead of 25.
        list.getAdapter().getView(19, null, list);
        list.getAdapter().getView(19, null, list);
        await(() -> list.getAdapter().getCount() >= 25);
        // The pause leaves time for a second, duplicate page request to land before the exact
        // count is checked.
        Thread.sleep(500);
        await(() -> true);
        assertEquals(25, list.getAdapter().getCount());
    }

    @Test
    public void timeCardOrderIsPlacedButStaysUnpaid() {
        Activity buy = Robolectric.setupActivity(UserPayMoneyBuyTimeActivity.class);
        LinearLayout prices = buy.findViewById(R.id.layout_price_list_group);
        // Three price rows must arrive from the backend before one can be picked.
        await(() -> prices.getChildCount() == 3);
        prices.getChildAt(0).performClick();
        buy.findViewById(R.id.btn_pay).performClick();
        Dialog channels = ShadowDialog.getLatestDialog();
        // Picking Alipay and committing places the order. The toast the test waits for is the
        // cancel toast, so the payment never completes.
        channels.findViewById(R.id.layout_pay_alipay).performClick();
        channels.findViewById(R.id.btn_commit).performClick();
        await(() -> "用户中途取消".equals(ShadowToast.getTextOfLatestToast()));
        // No duration is set in App, because no payment went through.
        assertNull(App.userDurationBean);

        buy.findViewById(R.id.tv_pay_record).performClick();
        // The pay-record link starts the history screen, which is built from that started Intent
        // so it keeps any extras the buy screen put in it.
        Activity history = Robolectric.buildActivity(UserPayHistoryListActivity.class,
                shadowOf(buy).getNextStartedActivity()).setup().get();
        ListView orders = history.findViewById(R.id.list_view);
        await(() -> orders.getAdapter().getCount() == 1);
        View row = orders.getAdapter().getView(0, null, orders);
        // The single unpaid order still shows in the history, with its content built from the 30.0
        // price of the first option.
        assertEquals("充值话费30.0元", ((TextView) row.findViewById(R.id.tv_pay_content)).getText().toString());
    }
}
