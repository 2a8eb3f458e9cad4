/*
 * Holds everything Gson writes for one face-data descriptor: device and time fields, person and
 * house fields, position and resolution as strings, one background snapshot and a list of face
 * crops. Callers fill it through the setters, and only a few fields can be read back.
 */
package com.quatavan.openLog;

import java.util.List;

/**
 * The face-data descriptor of one opening, written as JSON (Gson) and sent over FTP with the
 * face and background images.
 */
public class FaceData {
    /**
     * Gson names each JSON key after its field, so renaming any field here changes the
     * descriptor's keys.
     */
    private String deviceId;
    private String deviceTime;
    private String localTime;
    private String phone;
    private String standardAddr;
    private String checkInName;
    private String checkInIdcard;
    private String houseRel;
    private String buildingName;
    private String unitName;
    private String houseName;
    private String houseFullName;
    private String accountId;
    private String extraInfo;
    /**
     * Latitude and longitude are kept as text, not numbers, so they reach the JSON as quoted
     * strings.
     */
    private String latitude;
    private String longitude;
    private String resolutionRatio;
    /**
     * Serialized as a nested JSON object. If it is left null, Gson's default settings drop the key
     * entirely.
     */
    private BackgroundImage backgroundImage;
    private List<FaceImage> faceImages;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceTime() {
        return deviceTime;
    }

    public void setDeviceTime(String deviceTime) {
        this.deviceTime = deviceTime;
    }

    public String getLocalTime() {
        return localTime;
    }

    public void setLocalTime(String localTime) {
        this.localTime = localTime;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setStandardAddr(String standardAddr) {
        this.standardAddr = standardAddr;
    }

    public void setCheckInName(String checkInName) {
        this.checkInName = checkInName;
    }

    public void setCheckInIdcard(String checkInIdcard) {
        this.checkInIdcard = checkInIdcard;
    }

    public void setHouseRel(String houseRel) {
        this.houseRel = houseRel;
    }

    public void setBuildingName(String buildingName) {
        this.buildingName = buildingName;
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }

    public void setHouseName(String houseName) {
        this.houseName = houseName;
    }

    public void setHouseFullName(String houseFullName) {
        this.houseFullName = houseFullName;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setResolutionRatio(String resolutionRatio) {
        this.resolutionRatio = resolutionRatio;
    }

    public void setBackgroundImage(BackgroundImage backgroundImage) {
        this.backgroundImage = backgroundImage;
    }

    /**
     * The list is kept, not copied, so faces added to it after this call still appear in the JSON.
     * Each element becomes one object of a JSON array.
     */
    public void setFaceImages(List<FaceImage> faceImages) {
        this.faceImages = faceImages;
    }
}
