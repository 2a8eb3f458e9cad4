/*
 * Holds the string keys used as Intent extras for a VoIP call's name and number, and for an open
 * ID.
 */
package com.quatavan.common;

/**
 * Intent Extra Keys
 */

public class IntentExtraNames {

    public static final String EXTRA_CALL_NAME = "con.quatavan.entrance.VoIP_CALL_NAME";
    public static final String EXTRA_CALL_NUMBER = "con.quatavan.entrance.VoIP_CALL_NUMBER";

    public static final String OPEN_ID = "OPEN_ID";
}
