package com.weltenix.imnotme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrolor.mobihelp.HelpdeskHost;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app in its host, Robolectric, with the back end and helpdesk replacements on
 * 127.0.0.1 (the app's settings pointed at them, the helpdesk SDK started from them): the
 * launcher activity is created (and each activity it opens), the last screen is drawn to a PNG
 * and its visible text printed. With -Dimnotme.user=EMAIL that account exists and its login is
 * kept, so the start signs in by itself. Run: mvn -B test -Dtest=RunApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp extends AppTestBase {
    @Test
    public void run() throws Exception {
        String user = System.getProperty("imnotme.user");
        String png = System.getProperty("imnotme.png", System.getProperty("java.io.tmpdir") + "/imnotme-screen.png");
        HelpdeskHost helpdesk = startHelpdesk();
        startSdk(helpdesk);
        if (user != null) {
            backend.addAccount(user, PASSWORD);
            backend.setCredits(user, 10, 0);
            app.getSharedPreferences("AnonText", 0).edit().putString("email", user).putString("password", PASSWORD).commit();
        }
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        while (intent != null) {
            activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            System.out.println("started " + activity.getClass().getName());
            intent = null;
            for (long end = System.currentTimeMillis() + 3000; intent == null && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
                helpdesk.drain();
                shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
                intent = shadowOf(activity).getNextStartedActivity();
            }
        }
        draw(activity.getWindow().getDecorView(), png);
        System.out.print(text(activity.getWindow().getDecorView()));
        Dialog dialog = DialogHelper.getDialog();
        if (dialog != null && dialog.isShowing()) {
            draw(dialog.getWindow().getDecorView(), png.replace(".png", "-dialog.png"));
            System.out.print(text(dialog.getWindow().getDecorView()));
        }
        helpdesk.stop();
    }

    private static void draw(View view, String file) throws Exception {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("drawn to " + file);
    }

    /** The text of the shown TextViews, one a line. */
    static String text(View view) {
        StringBuilder text = new StringBuilder();
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0)
            text.append("  ").append(((TextView) view).getText()).append('\n');
        if (view.isShown() && view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                text.append(text(((ViewGroup) view).getChildAt(i)));
        return text.toString();
    }
}
