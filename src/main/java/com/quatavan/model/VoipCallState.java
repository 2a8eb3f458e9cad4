/*
 * Integer codes for call states: init 0, calling 1, ended 2.
 */
package com.quatavan.model;

public class VoipCallState {
    public static Integer CALLINIT = 0;

    public static Integer CALLING = 1;

    public static Integer CALLEND = 2;
}
