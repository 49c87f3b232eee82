/*
 * Starts ActivityMain with the DLNA search address pointed at a local renderer. It renders the
 * window to a 480x800 bitmap, writes it to target/screen.png and prints every visible non-empty
 * text. It asserts nothing. It does not extend AppTest, so no static state is reset after it runs.
 */
package com.seltelor.iptw;

import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import com.seltelor.upnp.UPNPPlayer;

import java.io.FileOutputStream;

import renderer.MediaRendererStandIn;

/**
 * Starts the app in its host: ActivityMain under Robolectric, with LazyIPTVApplication as the
 * manifest declares. Saves target/screen.png and prints the texts on the screen. DLNA searches go
 * to the stand-in renderer on 127.0.0.1.
 * Run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        MediaRendererStandIn renderer = new MediaRendererStandIn("Stand-in renderer");
        // commit() writes the preference at once, before the activity is built, so any UPNPPlayer
        // made later reads this local address instead of the multicast default.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(UPNPPlayer.SEARCH_ADDRESS_KEY, renderer.searchAddress()).commit();
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        View root = activity.getWindow().getDecorView();
        // No real window sizes the decor view, so EXACTLY specs and a layout are needed; without
        // them the drawing would have no size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and try-with-resources closes the file.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        printTexts(root);
        renderer.stop();
    }

    /**
     * Walks the views depth-first in child order. isShown skips views that are hidden themselves
     * or through a parent.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
