package com.example.fireworkjumptv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The host's part, once: an app lays the guide over a TV-sized camera frame with two players
 * (one confirmed, one waiting) and draws it. Run with {@code mvn -B test -Dtest=CaptureGuideExample};
 * the picture lands in target/capture-guide-example.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureGuideExample {

    @Test
    public void drawGuide() throws Exception {
        int w = 1280, h = 720;
        CaptureGuideView view = new CaptureGuideView(RuntimeEnvironment.getApplication());
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, w, h);

        // A camera frame: two people as a head and a body each, on a dark room.
        Bitmap frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas fc = new Canvas(frame);
        fc.drawColor(Color.rgb(40, 60, 90));
        Paint person = new Paint(Paint.ANTI_ALIAS_FLAG);
        person.setColor(Color.rgb(230, 120, 80));
        fc.drawCircle(w * 0.3f, h * 0.3f, 50, person);
        fc.drawRect(w * 0.3f - 70, h * 0.3f + 60, w * 0.3f + 70, h * 0.85f, person);
        person.setColor(Color.rgb(90, 200, 120));
        fc.drawCircle(w * 0.7f, h * 0.3f, 50, person);
        fc.drawRect(w * 0.7f - 70, h * 0.3f + 60, w * 0.7f + 70, h * 0.85f, person);

        view.update(true, true, 0.6f, false);
        view.setFrame(frame);
        view.setPlayers(new JumpDetector.PlayerBox[]{
                new JumpDetector.PlayerBox(0.3f, 0.2f, 0.85f, true),
                new JumpDetector.PlayerBox(0.7f, 0.2f, 0.85f, false)});
        for (int i = 0; i < 10; i++) view.update(true, true, 0.6f, false); // let the ring ease in

        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawColor(Color.rgb(20, 20, 30));
        view.draw(canvas);
        File png = new File("target/capture-guide-example.png");
        try (FileOutputStream os = new FileOutputStream(png)) {
            out.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("Wrote " + png.getAbsolutePath());
    }
}
