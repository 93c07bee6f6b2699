/*
 * Renders a view offscreen and saves it as a PNG: it measures the view 480 pixels wide and at most
 * 800 tall, lays it out at that size, draws it into an ARGB bitmap and compresses it losslessly
 * into a file named by the caller.
 */
package com.zenbeTia;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Draws a window's view into target/tour/ as a PNG, for the README's start and example. */
public final class ScreenPng {

    private ScreenPng() {
    }

    public static void write(View view, String name) throws IOException {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory; a missing parent folder is created first.
        File file = new File("target/tour", name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + file.getPath());
    }
}
