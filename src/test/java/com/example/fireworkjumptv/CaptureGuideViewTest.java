package com.example.fireworkjumptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The view at 1280×720 and density 1: slot centres at x 128, 384, 640, 896, 1152 and y 156.8
 * (radius 100.8); the frame pushed down to top 269.6, bottom 614.7; the ring centred at
 * (640, 558.7), radius 30; hint baselines at y 608.7 and 628.7.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureGuideViewTest {

    private static final int W = 1280, H = 720;
    private static final int EMPTY_SLOT = 0x961a1113; // the slot background alone
    private static final float RING_X = 640f, RING_Y = 558.72f, RING_R = 30f;
    private CaptureGuideView view;

    @Before
    public void layOut() {
        view = new CaptureGuideView(RuntimeEnvironment.getApplication());
        view.measure(View.MeasureSpec.makeMeasureSpec(W, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(H, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, W, H);
    }

    private Bitmap draw() {
        Bitmap out = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(out));
        return out;
    }

    /** The pixel on the ring at a clock angle in degrees (0 = 3 o'clock, 90 = 6 o'clock). */
    private static int ring(Bitmap b, double degrees) {
        double a = Math.toRadians(degrees);
        return b.getPixel((int) (RING_X + RING_R * Math.cos(a)), (int) (RING_Y + RING_R * Math.sin(a)));
    }

    private static boolean arc(int pixel) {
        return Color.alpha(pixel) > 200 && Color.blue(pixel) < 150;
    }

    /** The pixel 40 px above a slot's centre, dx right of it. */
    private static int slot(Bitmap b, int slot, int dx) {
        return b.getPixel(128 + 256 * slot + dx, 117);
    }

    /** Whether any text or line is drawn in the box. */
    private static boolean lit(Bitmap b, int x0, int y0, int x1, int y1) {
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                if (Color.alpha(b.getPixel(x, y)) > 100) return true;
            }
        }
        return false;
    }

    /** A camera frame: blue, with a green stripe just left of x 0.8 and a red one left of 0.2. */
    private static Bitmap frame() {
        Bitmap f = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(f);
        c.drawColor(Color.BLUE);
        Paint stripe = new Paint();
        stripe.setColor(Color.GREEN);
        c.drawRect(964, 0, 1024, H, stripe);
        stripe.setColor(Color.RED);
        c.drawRect(196, 0, 256, H, stripe);
        return f;
    }

    private static JumpDetector.PlayerBox player(float cx, boolean confirmed) {
        return new JumpDetector.PlayerBox(cx, 0.1f, 0.9f, confirmed);
    }

    @Test
    public void poseGuideDrawsFrameRingAndHintsOnlyWhileVisible() {
        view.update(true, true, 1f, false); // the arc eases to 0.35: 12 o'clock round to 3 and on
        Bitmap b = draw();
        assertTrue(arc(ring(b, -80)) && arc(ring(b, 0)));
        assertFalse(arc(ring(b, 90)) || arc(ring(b, 180)));
        assertTrue(Color.alpha(ring(b, 90)) > 0); // the ring's background
        assertTrue(Color.alpha(b.getPixel(281, 285)) > 180); // a lit corner below the avatar row
        assertTrue(lit(b, 592, 596, 612, 611)); // "举双手·合掌成环"
        assertTrue(lit(b, 580, 617, 700, 631)); // "保持一下即可领小兔"

        view.update(true, true, 1f, true);
        b = draw();
        assertTrue(Color.alpha(b.getPixel(281, 285)) < 140);
        assertTrue(lit(b, 620, 596, 660, 611)); // "已加入"
        assertFalse(lit(b, 592, 596, 612, 611) || lit(b, 580, 617, 700, 631));

        view.update(false, true, 1f, true);
        b = draw();
        assertEquals(0, Color.alpha(ring(b, 90)) + Color.alpha(b.getPixel(281, 285))
                + Color.alpha(slot(b, 0, 0)));
    }

    @Test
    public void lightGuideDrawsRingBackgroundAndJumpHint() {
        view.update(true, false, 1f, false);
        Bitmap b = draw();
        for (int degrees = -80; degrees < 270; degrees += 45) {
            assertFalse(arc(ring(b, degrees)));
            assertTrue(Color.alpha(ring(b, degrees)) > 0);
        }
        assertTrue(lit(b, 562, 596, 580, 611)); // the longer "轻量模式：跳一下领小兔"
        assertFalse(lit(b, 580, 617, 700, 631));
    }

    @Test
    public void avatarSlotsShowMirroredPlayersInScreenOrder() {
        view.update(true, true, 0f, false);
        view.setPlayers(new JumpDetector.PlayerBox[]{player(0.2f, true), player(0.8f, false)});
        Bitmap b = draw();
        for (int i = 0; i < 5; i++) assertEquals(EMPTY_SLOT, slot(b, i, 9)); // no frame yet

        view.setFrame(frame());
        b = draw();
        // The player at 0.8 is leftmost; the stripe left of each player shows right of the centre.
        assertEquals(Color.GREEN, slot(b, 0, 9));
        assertEquals(Color.BLUE, slot(b, 0, -9));
        assertEquals(Color.BLUE, slot(b, 0, 25)); // zoomed out by the body's height: 60 px, 18 here
        assertEquals(Color.RED, slot(b, 1, 9));
        assertEquals(Color.BLUE, slot(b, 1, -9));
        for (int i = 2; i < 5; i++) assertEquals(EMPTY_SLOT, slot(b, i, 9));
        // The confirmed player's border (slot 1) is brighter and thicker than the waiting one's.
        assertTrue(Color.alpha(b.getPixel(384, 55)) > Color.alpha(b.getPixel(128, 55)));
        assertTrue(Color.alpha(b.getPixel(384, 54)) > 0); // 3 px wide
        assertEquals(0, Color.alpha(b.getPixel(128, 54))); // 2 px wide
    }

    @Test
    public void clearFrameEmptiesEverySlot() {
        view.update(true, true, 0f, false);
        view.setFrame(frame());
        JumpDetector.PlayerBox[] players = {player(0.8f, true)};
        view.setPlayers(players);
        view.clearFrame();
        Bitmap b = draw();
        for (int i = 0; i < 5; i++) assertEquals(EMPTY_SLOT, slot(b, i, 9));
        view.setPlayers(players); // the frame is gone...
        assertEquals(EMPTY_SLOT, slot(draw(), 0, 9));
        view.clearFrame();
        view.setFrame(frame()); // ...and so are the players
        assertEquals(EMPTY_SLOT, slot(draw(), 0, 9));
    }

    @Test
    public void setPlayersCapsAtFiveKeepsCallersOrderAndNullEmpties() {
        view.update(true, true, 0f, false);
        view.setFrame(frame());
        JumpDetector.PlayerBox[] players = new JumpDetector.PlayerBox[6];
        for (int i = 0; i < 6; i++) players[i] = player(0.05f + 0.1f * i, false);
        JumpDetector.PlayerBox first = players[0];
        view.setPlayers(players);
        assertSame(first, players[0]);
        Bitmap b = draw();
        for (int i = 0; i < 5; i++) assertTrue(slot(b, i, 9) != EMPTY_SLOT);
        view.setPlayers(null);
        b = draw();
        for (int i = 0; i < 5; i++) assertEquals(EMPTY_SLOT, slot(b, i, 9));
    }

    @Test
    public void setFrameIgnoresNullAndTheSameBitmap() {
        view.update(true, true, 0f, false);
        Bitmap f = frame();
        view.setFrame(f);
        view.setPlayers(new JumpDetector.PlayerBox[]{player(0.8f, true)});
        view.setFrame(null);
        assertEquals(Color.GREEN, slot(draw(), 0, 9));
        shadowOf(view).clearWasInvalidated();
        view.setFrame(f);
        assertFalse(shadowOf(view).wasInvalidated());
        view.setFrame(frame());
        assertTrue(shadowOf(view).wasInvalidated());
    }

    @Test
    public void updateClampsProgressAndEases35PercentOfTheGap() {
        view.update(true, true, 2f, false); // clamped to 1: 0.35, short of 6 o'clock
        assertFalse(arc(ring(draw(), 90)));
        view.update(true, true, 1f, false); // 0.5775: past 6 o'clock, short of 9
        Bitmap b = draw();
        assertTrue(arc(ring(b, 90)));
        assertFalse(arc(ring(b, 180)));
        view.update(true, true, -1f, false); // clamped to 0: 0.375, still past 3 o'clock
        assertTrue(arc(ring(draw(), 0)));
    }

    @Test
    public void updateRedrawsOnChangeOrWhileTheRingMoves() {
        view.update(true, true, 0f, false);
        shadowOf(view).clearWasInvalidated();
        view.update(true, true, 0.005f, false);
        assertFalse(shadowOf(view).wasInvalidated());
        for (int i = 0; i < 20; i++) view.update(true, true, 1f, false);
        shadowOf(view).clearWasInvalidated();
        view.update(true, true, 1f, false);
        assertFalse(shadowOf(view).wasInvalidated());
        view.update(true, true, 0f, false);
        shadowOf(view).clearWasInvalidated();
        view.update(true, true, 0f, false); // the ring is still easing down
        assertTrue(shadowOf(view).wasInvalidated());
    }
}
