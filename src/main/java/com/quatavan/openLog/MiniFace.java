package com.quatavan.openLog;

import android.graphics.Bitmap;

/**
 * One face cut out of a snapshot by FaceCropper: the face bitmap, its box (tx,ty)-(bx,by) in the
 * snapshot of size width x height, and the ids LogService gives it for the FTP upload.
 */
public class MiniFace {
    private Bitmap faceBitmap;
    private int tx;
    private int ty;
    private int bx;
    private int by;
    private int width;
    private int height;
    private float eyesDistance;
    private String path;
    private String objectId;
    private String no;

    public MiniFace(Bitmap faceBitmap, int tx, int ty, int bx, int by, int width, int height) {
        this.faceBitmap = faceBitmap;
        this.tx = tx;
        this.ty = ty;
        this.bx = bx;
        this.by = by;
        this.width = width;
        this.height = height;
    }

    public Bitmap getFaceBitmap() {
        return faceBitmap;
    }

    public int getTx() {
        return tx;
    }

    public int getTy() {
        return ty;
    }

    public int getBx() {
        return bx;
    }

    public int getBy() {
        return by;
    }

    public float getEyesDistance() {
        return eyesDistance;
    }

    public void setEyesDistance(float eyesDistance) {
        this.eyesDistance = eyesDistance;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getNo() {
        return no;
    }

    public void setNo(String no) {
        this.no = no;
    }
}
