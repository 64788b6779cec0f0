/*
 * Carries one visible person's box from the detector to the guide as a plain mutable value; the
 * constructor copies its four arguments in unchanged.
 */
package com.example.fireworkjumptv;

/** 跳跃检测：这里只有它交给引导层的人体快照。 */
public class JumpDetector {

    /** 一个可见人体的框，坐标为归一化的画面坐标（0..1）。 */
    public static class PlayerBox {
        public float cx;          // 横向质心
        public float y1;          // 框顶
        public float y2;          // 框底
        public boolean confirmed; // 是否已稳定加入采集

        /**
         * Nothing here clamps values to 0..1 or checks that y1 lies above y2; callers must supply
         * sane boxes.
         */
        public PlayerBox(float cx, float y1, float y2, boolean confirmed) {
            this.cx = cx;
            this.y1 = y1;
            this.y2 = y2;
            this.confirmed = confirmed;
        }
    }
}
