/*
 * Draws a guide overlay for capturing players: a row of five round picture-in-picture slots cut
 * from the latest camera frame, a dashed viewfinder with bright corner brackets pushed below that
 * row, and a progress ring or jump hint near the viewfinder bottom. Callers push state through
 * update, setFrame and setPlayers, which store it in fields that onDraw reads. The ring's drawn
 * sweep only eases toward the target progress once per update call, so update must keep being
 * called (for example each frame) for the ring to catch up. Nothing is drawn while the guide is
 * not visible.
 */
package com.example.fireworkjumptv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.Arrays;

/**
 * 采集 UI 引导层：
 *   · 顶部：多人头像小窗（镜像画面）
 *   · 中间：虚线取景框 + 四角加亮
 *   · 底部：准备好手势圆环
 * setFrame/setPlayers 负责刷新头像窗。
 */
public class CaptureGuideView extends View {

    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pipPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint pipBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pipBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pipEmptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final RectF arcRect = new RectF();
    private final Path arcPath = new Path();
    private final Path clipPath = new Path();

    // 头像窗（采集前真人画面）：最多显示 5 个固定坑位。坑位按镜像后的屏幕横向排序，
    // 最左是第 1 个坑位，最右是第 5 个坑位。
    private static final int SLOT_COUNT = 5;
    private Bitmap previewFrame;
    /**
     * Any negative value marks the slot as empty, and onDraw checks for that; slotNy, slotH and
     * slotJoined are only meaningful when slotNx is non-negative.
     */
    private final float[] slotNx = new float[SLOT_COUNT]; // -1=空位；真实画面横向质心，画面会镜像
    private final float[] slotNy = new float[SLOT_COUNT]; // 头像中心 Y（身体上部，归一化）
    private final float[] slotH = new float[SLOT_COUNT];  // 身体归一化高度，用来裁出“大头像”
    private final boolean[] slotJoined = new boolean[SLOT_COUNT]; // 当前是否已稳定加入采集

    private boolean guideVisible;
    private boolean poseMode = true;
    /**
     * ringProgress is the clamped target from update, while sweep is the eased value that is
     * actually drawn.
     */
    private float ringProgress;
    private float sweep;
    private boolean joinedAny;

    public CaptureGuideView(Context context) { super(context); init(); }
    public CaptureGuideView(Context context, AttributeSet attrs) { super(context, attrs); init(); }

    /**
     * Sizes are multiplied by density so strokes and text keep the same physical size on any
     * screen; slotNx starts at -1 so all five slots begin empty.
     */
    private void init() {
        float d = getResources().getDisplayMetrics().density;
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2.5f * d);
        framePaint.setColor(Color.argb(90, 255, 228, 180));
        framePaint.setPathEffect(new DashPathEffect(new float[]{10 * d, 8 * d}, 0));

        cornerPaint.setStyle(Paint.Style.STROKE);
        cornerPaint.setStrokeWidth(4f * d);
        cornerPaint.setStrokeCap(Paint.Cap.ROUND);
        cornerPaint.setColor(Color.argb(210, 255, 214, 140));

        arcBgPaint.setStyle(Paint.Style.STROKE);
        arcBgPaint.setStrokeWidth(6f * d);
        arcBgPaint.setColor(Color.argb(70, 255, 255, 255));
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(6f * d);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(Color.argb(240, 255, 196, 92));

        textPaint.setColor(Color.argb(220, 255, 240, 214));
        textPaint.setTextSize(14f * d);
        textPaint.setTextAlign(Paint.Align.CENTER);

        pipBgPaint.setStyle(Paint.Style.FILL);
        pipBgPaint.setColor(Color.argb(150, 26, 18, 20));
        pipBorderPaint.setStyle(Paint.Style.STROKE);
        pipBorderPaint.setStrokeWidth(3f * d);
        pipBorderPaint.setColor(Color.argb(235, 255, 199, 122));
        pipEmptyPaint.setStyle(Paint.Style.STROKE);
        pipEmptyPaint.setStrokeWidth(2f * d);
        pipEmptyPaint.setColor(Color.argb(70, 255, 225, 185));
        pipEmptyPaint.setPathEffect(new DashPathEffect(new float[]{7 * d, 7 * d}, 0));

        Arrays.fill(slotNx, -1f);
    }

    /**
     * @param poseMode true=动作模式（手势圆环）；
     *                 false=轻量模式（提示“跳一下”）
     */
    public void update(boolean visible, boolean poseMode, float progress, boolean joined) {
        // Compares against the stored state before it is overwritten below; a progress change of
        // 0.01 or less does not by itself force a redraw.
        boolean needInvalidate = (visible != guideVisible)
                || (poseMode != this.poseMode)
                || (joined != joinedAny)
                || (Math.abs(progress - ringProgress) > 0.01f);
        this.guideVisible = visible;
        this.poseMode = poseMode;
        this.ringProgress = Math.max(0f, Math.min(1f, progress));
        this.joinedAny = joined;
        // Sweep closes 35% of the remaining gap per call; from 0 toward 1 it goes 0.35, 0.5775,
        // 0.725, so it approaches the target without a jump.
        sweep += (ringProgress - sweep) * 0.35f;
        // Keeps redrawing while sweep is more than 0.005 from the target, either way, even when
        // the inputs have not changed.
        if (needInvalidate || Math.abs(ringProgress - sweep) > 0.005f) invalidate();
    }

    /** 喂入最新一帧可见画面，用于头像窗裁剪不同人物的画面。 */
    public void setFrame(Bitmap bmp) {
        // A repeat of the same Bitmap instance is ignored, so no redraw is requested from here
        // when the caller reuses one object.
        if (bmp == null || bmp == previewFrame) return;
        previewFrame = bmp;
        if (guideVisible) invalidate();
    }

    /**
     * 喂入最新的可见人体快照；按镜像后的屏幕横向顺序映射到头像坑位。
     */
    public void setPlayers(JumpDetector.PlayerBox[] players) {
        // Every slot is emptied first so players who left disappear, and slots beyond the player
        // count stay empty.
        Arrays.fill(slotNx, -1f);
        if (players != null && players.length > 0) {
            // Sorting a cloned array leaves the caller's order untouched.
            JumpDetector.PlayerBox[] order = players.clone();
            // 镜像画面后原本靠左的人显示在最右；按显示坑位重新排序，避免左右对应反了。
            Arrays.sort(order, (a, b) -> Float.compare(1f - a.cx, 1f - b.cx));
            // Only the first five after sorting are kept; any extra players with the smallest cx
            // get no slot.
            int n = Math.min(order.length, SLOT_COUNT);
            for (int i = 0; i < n; i++) {
                JumpDetector.PlayerBox b = order[i];
                slotNx[i] = b.cx;
                // The crop center sits 32% of the way down the box, e.g. y1 0.2 and y2 0.9 give
                // 0.2 + 0.7 × 0.32 = 0.424.
                slotNy[i] = b.y1 + (b.y2 - b.y1) * 0.32f;
                slotH[i] = b.y2 - b.y1;
                slotJoined[i] = b.confirmed;
            }
        }
        if (guideVisible) invalidate();
    }

    /** 清掉旧画面和头像坑位。 */
    public void clearFrame() {
        // Unlike the setters, this always requests a redraw, even while the guide is hidden.
        previewFrame = null;
        Arrays.fill(slotNx, -1f);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!guideVisible) return;
        int w = getWidth();
        int h = getHeight();
        float d = getResources().getDisplayMetrics().density;

        // 头像窗：最多 5 个固定坑位；空位显示虚线底和“空位”文字，无人时不显示本人画面。
        float pipR = Math.min(w * 0.088f, h * 0.14f);
        float pipCy = 56f * d + pipR;
        for (int i = 0; i < SLOT_COUNT; i++) {
            // Slot centers fall at 10%, 30%, 50%, 70% and 90% of the width.
            float cx = w * (0.1f + i * 0.2f);
            canvas.drawCircle(cx, pipCy, pipR, pipBgPaint);
            if (previewFrame != null && previewFrame.getWidth() > 0 && slotNx[i] >= 0) {
                // The 0.08 floor keeps a tiny or zero-height box from producing a huge zoom; e.g.
                // radius 151.2, slotH 0.7 and h 1080 give 257.04 / 756 ≈ 0.34, which is then
                // clamped to 0.28–1.35.
                float personH = Math.max(0.08f, slotH[i]) * h;
                float zoom = (pipR * 1.7f) / personH; // 头部+上半身都进入大头像坑位
                zoom = Math.max(0.28f, Math.min(1.35f, zoom));
                // The horizontal flip below mirrors around this column, so the bitmap column at
                // w·cx (the player) lands on the slot center, e.g. cx 0.3 at w 1920 gives column 576.
                float lx = slotNx[i] * w; // 人体在画面中的横向坐标
                float ly = slotNy[i] * h;
                // Save and restore keep the circular clip and transforms from affecting the border
                // and later drawing.
                canvas.save();
                clipPath.reset();
                clipPath.addCircle(cx, pipCy, pipR, Path.Direction.CCW);
                canvas.clipPath(clipPath);
                canvas.translate(cx, pipCy);
                canvas.scale(zoom, zoom);
                canvas.scale(-1f, 1f); // 真实画面镜像。
                canvas.translate(-lx, -ly); // 当前画面里该人物的横向位置保持不变，只是换到固定坑位。
                // The frame is stretched to the full view size so normalized coordinates times w
                // and h address it; the transforms move the point (lx, ly) to the slot center.
                canvas.drawBitmap(previewFrame, null, new RectF(0f, 0f, w, h), pipPaint);
                canvas.restore();
                // pipBorderPaint is shared by every slot, so both alpha and width are set each
                // time: joined slots get a brighter, thicker border.
                pipBorderPaint.setAlpha(slotJoined[i] ? 235 : 150);
                pipBorderPaint.setStrokeWidth((slotJoined[i] ? 3f : 2f) * d);
                canvas.drawCircle(cx, pipCy, pipR, pipBorderPaint);
            } else {
                canvas.drawCircle(cx, pipCy, pipR, pipEmptyPaint);
                textPaint.setAlpha(120);
                canvas.drawText("空位", cx, pipCy + 5f * d, textPaint);
                textPaint.setAlpha(230);
            }
        }

        // 取景框
        float left = w * 0.22f, top = h * 0.04f;
        float right = w * 0.78f, bottom = h * 0.72f;
        rect.set(left, top, right, bottom);
        // 上半部避开头像窗：向下平移，底部只外扩少许
        float pipBottom = pipCy + pipR;
        float gapPx = 12f * d;
        // need is how far the frame top overlaps the avatar row plus a 12dp gap; at d 2 and
        // 1920×1080, pipBottom 414.4 gives need 395.2, moving the top to 438.4 and the bottom from
        // 777.6 to 935.68.
        float need = pipBottom + gapPx - top;
        if (need > 0) {
            rect.top += need;
            float bottomExtra = need * 0.4f;              // 底部只小幅下移
            rect.bottom += bottomExtra;
            // The corner brackets below use these locals, so they must follow the moved rectangle.
            top = rect.top; bottom = rect.bottom;
        }
        // Once anyone has joined, the frame, corners and text fade so the guide gets out of the
        // way.
        framePaint.setAlpha(joinedAny ? 46 : 90);
        cornerPaint.setAlpha(joinedAny ? 90 : 210);
        textPaint.setAlpha(joinedAny ? 160 : 230);
        canvas.drawRoundRect(rect, 26f * d, 26f * d, framePaint);
        // Each bracket is an L whose arms are 4.5% of the shorter view side.
        float corner = Math.min(w, h) * 0.045f;
        Path p = new Path();
        p.moveTo(left, top + corner); p.lineTo(left, top); p.lineTo(left + corner, top);
        p.moveTo(right - corner, top); p.lineTo(right, top); p.lineTo(right, top + corner);
        p.moveTo(left, bottom - corner); p.lineTo(left, bottom); p.lineTo(left + corner, bottom);
        p.moveTo(right - corner, bottom); p.lineTo(right, bottom); p.lineTo(right, bottom - corner);
        canvas.drawPath(p, cornerPaint);

        // 动作模式才展示手势圆环进度；轻模式下文案改为“跳一下”。
        float r = 30f * d;
        // The ring sits inside the viewfinder, its bottom edge 26dp above the frame bottom.
        float acx = w * 0.5f, acy = bottom - r - 26f * d;
        arcRect.set(acx - r, acy - r, acx + r, acy + r);
        canvas.drawCircle(acx, acy, r, arcBgPaint);
        if (poseMode) {
            // The arc starts at 12 o'clock (-90°) and runs clockwise, e.g. sweep 0.5 gives 180°;
            // near-zero sweeps are skipped.
            if (sweep > 0.01f) {
                arcPath.reset();
                arcPath.addArc(arcRect, -90f, 360f * sweep);
                canvas.drawPath(arcPath, arcPaint);
            }
            canvas.drawText(joinedAny ? "已加入" : "举双手·合掌成环", acx, acy + r + 20f * d, textPaint);
            // The second hint line is hidden once someone has joined or the drawn sweep reaches
            // full.
            if (!joinedAny && sweep < 1f) {
                canvas.drawText("保持一下即可领小兔", acx, acy + r + 40f * d, textPaint);
            }
        } else {
            canvas.drawText("轻量模式：跳一下领小兔", acx, acy + r + 20f * d, textPaint);
        }
    }
}
