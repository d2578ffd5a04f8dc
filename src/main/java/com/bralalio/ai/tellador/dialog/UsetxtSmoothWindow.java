/*
 * Shows a full-width informational popup in the centre of the screen. The popup takes focus and
 * closes on a tap anywhere on its content or outside it.
 */
package com.bralalio.ai.tellador.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.bralalio.ai.tellador.R;

/**
 * A popup over the transcript screen that explains text smoothing; a tap closes it.
 */
public class UsetxtSmoothWindow {

    public static void showAppOptWindow(Activity activity, View rootView) {
        View contentView = activity.getLayoutInflater().inflate(R.layout.window_usetxt_smooth, null);
        // focusable true lets the popup take touch and key focus, so the back key closes it.
        final PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background drawable, here transparent, goes with setOutsideTouchable so that a touch
        // outside the popup dismisses it.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        // A tap on the content itself also closes the popup.
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        // rootView is used only to get the window token; the popup is centred in the window with
        // no offset.
        popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
    }
}
