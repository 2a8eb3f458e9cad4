/*
 * Lists the face engine version strings the app accepts. isSupport does an exact, case-sensitive
 * match and returns false for null or any unlisted value.
 */
package com.quatavan.face;

public class Constant {
    public static final String VERSION_V741 = "v741";

    public static final String[] VERSION_SUPPORTS = {
            VERSION_V741
    };

    public static boolean isSupport(String version) {
        for (String support : VERSION_SUPPORTS) {
            if (support.equals(version)) {
                return true;
            }
        }
        return false;
    }

    public static final String FACE_ASSETS_SOURCES = "sources";
}
