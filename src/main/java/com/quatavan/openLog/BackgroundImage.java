package com.quatavan.openLog;

/**
 * The whole snapshot in the FTP face-data descriptor: base64 content, type, size and remote url.
 */
public class BackgroundImage {
    private String content;
    private String type;
    private int width;
    private int height;
    private String url;

    public void setContent(String content) {
        this.content = content;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
