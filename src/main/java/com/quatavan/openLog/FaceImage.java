package com.quatavan.openLog;

/**
 * One face of the FTP face-data descriptor: its id, base64 content, type, remote url and box.
 */
public class FaceImage {
    private String faceId;
    private String content;
    private String type;
    private String url;
    private FacePos facePos;

    public String getFaceId() {
        return faceId;
    }

    public void setFaceId(String faceId) {
        this.faceId = faceId;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setFacePos(FacePos facePos) {
        this.facePos = facePos;
    }
}
