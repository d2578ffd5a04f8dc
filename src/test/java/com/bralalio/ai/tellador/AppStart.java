package com.bralalio.ai.tellador;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import standin.backend.BackendServer;
import standin.pen.PenDevice;
import standin.pen.PenHost;
import standin.trans.TransStandIn;

/**
 * The app's start, as Android does it: Robolectric creates App from the manifest, then the launcher
 * intent's activity is started; activities it starts in turn are followed. The backend,
 * transcription and pen stand-ins run, and the settings point the app at them. Prints the screen
 * that shows with its visible texts and saves a screenshot (-Dstart.png, default target/start.png).
 * Run: mvn -q test -Dtest=AppStart (not a test: its name keeps it out of the test run).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        BackendServer backend = BackendStandIn.SERVER;
        TransStandIn trans = TransStandIn.start(0);
        TransStandIn.onFileDone = backend::transcribed;
        System.setProperty("xf.rt.url", trans.rtUrl());
        System.setProperty("xf.file.url", trans.fileUrl());
        System.setProperty("ali.rt.url", trans.rtUrl());
        System.setProperty("dui.rt.url", trans.rtUrl());
        System.setProperty("dui.file.url", trans.fileUrl());
        PenHost.bluetoothOn();
        PenHost.add(PenDevice.fromSettings());

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity shown = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        for (int step = 0; step < 10; step++) {
            settle();
            Intent next = shadowOf(shown).getNextStartedActivity();
            if (next == null) {
                break;
            }
            shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
        }
        settle();
        System.out.println("Screen: " + shown.getClass().getName());
        Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        canvas.drawColor(Color.WHITE);
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            View root = WindowManagerGlobal.getInstance().getRootView(name);
            if (root.isShown()) {
                printTexts(root);
                draw(root, canvas);
            }
        }
        try (FileOutputStream out = new FileOutputStream(System.getProperty("start.png", "target/start.png"))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        backend.stop();
        trans.stop();
    }

    /** Lets the stand-ins answer and the main looper run what they post. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Lays a window out on the 480x800 screen; windows smaller than it sit at its bottom. */
    private static void draw(View root, Canvas canvas) {
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, 480, root.getMeasuredHeight());
        canvas.save();
        canvas.translate(0, 800 - root.getMeasuredHeight());
        root.draw(canvas);
        canvas.restore();
    }
}
