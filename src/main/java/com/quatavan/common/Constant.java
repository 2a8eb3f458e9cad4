/*
 * Shared string constants for third-party authorization types, screen sizes, home-screen ad
 * position names and ad media types.
 */
package com.quatavan.common;

public class Constant {
    // 三方授权类型
    public static final String TETCH_AUTHTYPE_DEFAULT = "2";
    public static final String TETCH_AUTHTYPE_ADMIN = "1";
    public static final String TETCH_AUTHTYPE_PARTNER = "3";

    /**
     * Screen diagonal sizes as strings; each size has a matching home ad position below.
     */
    public static final String SCREEN_SIZE_TYPE_133 = "13.3";
    public static final String SCREEN_SIZE_TYPE_215 = "21.5";



    public static final String AD_POSITION_HOME_133_V1 = "Entrance_Home_13.3_V1";
    public static final String AD_POSITION_HOME_215_V1 = "Entrance_Home_21.5_V1";

    // ad_media 类型：1视频 ，2图片，3图文
    public static final String AD_MEDIA_TYPE_VIDEO = "1";
    public static final String AD_MEDIA_TYPE_IMAGE = "2";
    public static final String AD_MEDIA_TYPE_IMAGETEXT = "3";

}
