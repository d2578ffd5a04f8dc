/*
 * Shows three CommonAlertDialogs on a Robolectric activity and checks their layout and clicks. An
 * empty title hides the title view, and setBtnText relabels the ok button after show. A click on
 * ok or cancel dismisses the dialog and runs only that button's listener. The shared calls buffer
 * records which listeners ran, in order.
 */
package com.bralalio.ai.tellador.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.bralalio.ai.tellador.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonAlertDialogTest {

    @Test
    public void okAndCancelReachTheirListenersAndCloseTheDialog() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StringBuilder calls = new StringBuilder();
        CommonAlertDialog dialog = new CommonAlertDialog(activity, "", "确定要清空回收站吗?",
                () -> calls.append("ok "), () -> calls.append("cancel "));
        dialog.show();
        // The empty title string leads the dialog to hide its title view.
        assertEquals(View.GONE, dialog.findViewById(R.id.tv_title).getVisibility());
        // Called after show, so the button view already exists to relabel.
        dialog.setBtnText("升级");
        assertEquals("升级", ((TextView) dialog.findViewById(R.id.btn_ok)).getText().toString());
        dialog.findViewById(R.id.btn_ok).performClick();
        assertFalse(dialog.isShowing());

        CommonAlertDialog second = new CommonAlertDialog(activity, "温馨提示", "请先打开网络", () -> calls.append("ok2 "),
                () -> calls.append("cancel "));
        second.show();
        // Only the cancel listener of this second dialog should run, appending "cancel ", never
        // "ok2 ".
        second.findViewById(R.id.btn_cancel).performClick();
        assertFalse(second.isShowing());

        CommonAlertDialog okOnly = new CommonAlertDialog(activity, "", "内容", () -> calls.append("ok3"));
        okOnly.show();
        // The ok-only constructor still inflates a cancel button; hideCancelBtn is what sets it to
        // GONE.
        okOnly.hideCancelBtn();
        assertEquals(View.GONE, okOnly.findViewById(R.id.btn_cancel).getVisibility());
        // One ok click from the first dialog and one cancel click from the second give "ok cancel
        // ". The third dialog is never clicked, so "ok3" is absent.
        assertEquals("ok cancel ", calls.toString());
    }
}
