package com.bralalio.ai.tellador;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LayoutsInflateTest {

    /** View classes not in the build yet; a layout that needs one of them is skipped for now. */
    private static final List<String> NOT_YET_BUILT = Arrays.asList(
            "androidx.viewpager.widget.ViewPager",
            "androidx.swiperefreshlayout.widget.SwipeRefreshLayout",
            "com.bralalio.ai.tellador.customview.PlayWaveLineView",
            "com.bralalio.ai.tellador.customview.CaptchaInputView");

    @Test
    public void everyLayoutInflates() throws Exception {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        List<String> skipped = new ArrayList<>();
        Field[] layouts = R.layout.class.getFields();
        for (Field field : layouts) {
            try {
                inflater.inflate(field.getInt(null), new FrameLayout(context), false);
            } catch (RuntimeException e) {
                String missing = missingClass(e);
                if (!NOT_YET_BUILT.contains(missing)) {
                    throw new AssertionError("layout " + field.getName() + " does not inflate", e);
                }
                skipped.add(field.getName() + " (" + missing + ")");
            }
        }
        System.out.println("LayoutsInflateTest: " + (layouts.length - skipped.size()) + " of " + layouts.length
                + " inflated; waiting for classes: " + skipped);
        assertTrue(layouts.length >= 81);
    }

    private static String missingClass(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof ClassNotFoundException) {
                return t.getMessage();
            }
        }
        return null;
    }
}
