/*
 * Holds one person's enrollment data: account, record and face code strings, a house id, a
 * username and four captured image files. Getters and setters store and return values as given
 * without checks, so setting null replaces the defaults.
 */
package com.quatavan.ui.face;

import java.io.File;
import java.math.BigInteger;

public class FaceData {
    /**
     * The three id strings start as "" rather than null, so callers reading them before a set get
     * an empty string.
     */
    private String accountId = "";
    private String recordId = "";
    private String faceCode = "";
    /**
     * Starts at BigInteger.ZERO, not null.
     */
    private BigInteger houseId = BigInteger.ZERO;
    /**
     * The username and all four image files start as null until set.
     */
    private String username;
    private File imageWithGlass;
    private File frontFace;
    private File profileFaceLeft;
    private File profileFaceRight;

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public String getFaceCode() {
        return faceCode;
    }

    public void setFaceCode(String faceCode) {
        this.faceCode = faceCode;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public File getImageWithGlass() {
        return imageWithGlass;
    }

    public void setImageWithGlass(File imageWithGlass) {
        this.imageWithGlass = imageWithGlass;
    }

    public File getFrontFace() {
        return frontFace;
    }

    public void setFrontFace(File frontFace) {
        this.frontFace = frontFace;
    }

    public File getProfileFaceLeft() {
        return profileFaceLeft;
    }

    public void setProfileFaceLeft(File profileFaceLeft) {
        this.profileFaceLeft = profileFaceLeft;
    }

    public File getProfileFaceRight() {
        return profileFaceRight;
    }

    public void setProfileFaceRight(File profileFaceRight) {
        this.profileFaceRight = profileFaceRight;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public BigInteger getHouseId() {
        return houseId;
    }

    public void setHouseId(BigInteger houseId) {
        this.houseId = houseId;
    }
}
