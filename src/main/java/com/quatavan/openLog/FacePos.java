package com.quatavan.openLog;

/**
 * A face box in the background image: top-left (tx, ty) and bottom-right (bx, by) in pixels.
 */
public class FacePos {
    private int tx;
    private int ty;
    private int bx;
    private int by;

    public FacePos(int tx, int ty, int bx, int by) {
        this.tx = tx;
        this.ty = ty;
        this.bx = bx;
        this.by = by;
    }
}
