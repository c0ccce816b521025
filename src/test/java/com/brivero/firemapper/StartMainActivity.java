/*
 * Launches MainActivity under Robolectric with native graphics as a one-shot start check. The
 * launch intent becomes an ACTION_VIEW for the start.uri property when that property is set. The
 * app is then given five seconds to settle, and the decor view and every dialog still showing are
 * walked for visible non-empty texts, which are printed. The test fails only if the main window
 * shows no text. Finally the window is laid out at 480 by 800 and drawn into a bitmap that is
 * written as a PNG.
 */
package com.brivero.firemapper;

import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: launches MainActivity as Android would (optionally with the intent's URI given as
 * -Dstart.uri=...), lets the app answer it, prints the texts on screen and in the dialogs shown,
 * and saves a screenshot of the window to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartMainActivity {

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        String uri = System.getProperty("start.uri");
        // An empty property counts as absent, so the plain launcher intent is used.
        if (uri != null && !uri.isEmpty()) {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(uri));
        }
        // setup() takes the activity through create, start and resume before the app is left to
        // run.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The app's own threads answer the intent (an import, a sign-in) within a few seconds.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            // The loop always runs the full 5000 ms, even if the app settles sooner, idling and
            // then sleeping 20 ms on each pass.
            AppTestSupport.idle();
        }

        View root = activity.getWindow().getDecorView();
        assertFalse("nothing on screen", printTexts("[screen] ", root).isEmpty());
        // Robolectric's list can still hold dialogs that have since been dismissed, so only those
        // still showing are printed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                printTexts("[dialog] ", dialog.getWindow().getDecorView());
            }
        }

        // The decor view is measured and laid out at exactly the bitmap's size, so that the draw
        // below fills the 480 by 800 image.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The result of mkdirs is ignored, because it is false whenever target already exists.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Prints the texts shown in the view, each after the label, and returns them. */
    private static List<String> printTexts(String label, View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        for (String text : texts) {
            System.out.println(label + text);
        }
        return texts;
    }

    /**
     * Walks the tree depth-first in screen order. A view that is not VISIBLE returns at once, so
     * its whole subtree is left out. Buttons and edit fields are TextViews too, so their labels
     * and contents are collected as well.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
