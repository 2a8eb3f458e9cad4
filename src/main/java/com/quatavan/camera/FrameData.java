/*
 * Holds one camera frame as a byte array with its sequence number, width, height and an optional
 * face box, and can be serialized. mirror() replaces the bytes with a transposed, reversed copy of
 * a YUV frame whose interleaved chroma follows the Y plane. copy() returns a new frame over a
 * cloned array, so the copy's bytes are not shared with the original.
 */
package com.quatavan.camera;

import java.io.Serializable;

public class FrameData implements Serializable {

    /**
     * Four corner coordinates of a face box; as an inner class, each instance belongs to an
     * enclosing FrameData.
     */
    class Face implements Serializable {

        public int getLeftCornerValue() {
            return leftCornerValue;
        }

        public void setLeftCornerValue(int leftCornerValue) {
            this.leftCornerValue = leftCornerValue;
        }

        public int getTopCornerValue() {
            return topCornerValue;
        }

        public void setTopCornerValue(int topCornerValue) {
            this.topCornerValue = topCornerValue;
        }

        public int getRightCornerValue() {
            return rightCornerValue;
        }

        public void setRightCornerValue(int rightCornerValue) {
            this.rightCornerValue = rightCornerValue;
        }

        public int getBottomCornerValue() {
            return bottomCornerValue;
        }

        public void setBottomCornerValue(int bottomCornerValue) {
            this.bottomCornerValue = bottomCornerValue;
        }

        private int leftCornerValue;
        private int topCornerValue;
        private int rightCornerValue;
        private int bottomCornerValue;
    }

    private byte[] data;
    private int number;
    private int frameWidth;
    private int frameHeight;
    private Face face;

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public int getFrameWidth() {
        return frameWidth;
    }

    public void setFrameWidth(int frameWidth) {
        this.frameWidth = frameWidth;
    }

    public int getFrameHeight() {
        return frameHeight;
    }

    public void setFrameHeight(int frameHeight) {
        this.frameHeight = frameHeight;
    }

    public Face getFace() {
        return face;
    }

    public void setFace(Face face) {
        this.face = face;
    }

    public boolean isValidData() {
        return data != null && data.length != 0;
    }

    public void mirror() {
        data = rotateYUVDegree270AndMirror(data, getFrameWidth(), getFrameHeight());
    }

    /**
     * Reads source columns from right to left and, within each column, rows from bottom to top, so
     * output row k is source column width-1-k read upward. The chroma pass does the same on byte
     * pairs and keeps each pair in order. A 4x2 frame gives 12 output bytes: 8 from the Y pass,
     * then 4 from the chroma pairs at columns 2-3 and 0-1 of its single chroma row.
     */
    private byte[] rotateYUVDegree270AndMirror(byte[] data, int imageWidth, int imageHeight) {
        byte[] yuv = new byte[imageWidth * imageHeight * 3 / 2];
        int i = 0;
        int count = 0;
        // Y plane
        for (i = imageWidth - 1; i >= 0; i--) {
            for (int j = imageHeight - 1; j >= 0; j--) {
                yuv[count++] = data[imageWidth * j + i];
            }
        }
        // interleaved chroma plane, two bytes per sample
        for (i = imageWidth - 1; i > 0; i = i - 2) {
            for (int j = imageHeight / 2 - 1; j >= 0; j--) {
                yuv[count++] = data[imageWidth * imageHeight + imageWidth * j + i - 1];
                yuv[count++] = data[imageWidth * imageHeight + imageWidth * j + i];
            }
        }
        return yuv;
    }

    /**
     * Leaves data null, so isValidData is false and copy throws until setData is called.
     */
    public FrameData() {
    }

    public FrameData(byte[] data, int number, int frameWidth, int frameHeight) {
        this.data = data;
        this.number = number;
        this.frameHeight = frameHeight;
        this.frameWidth = frameWidth;
    }

    /**
     * Clones the array but not the face, which stays null in the copy; a null data array throws
     * NullPointerException here.
     */
    public FrameData copy() {
        return new FrameData(this.getData().clone(), this.getNumber(), this.getFrameWidth(), this.getFrameHeight());
    }
}
