package com.quatavan.support;

/**
 * Kinds of open method, each with a fixed integer code running from 0 for Unknow to 8 for Face.
 */
public enum OpenType {

    Unknow(0),
    Card(1),
    CallPhone(2),
    Password(3),
    CallOwner(4),
    CallProperty(5),
    QrCode(6),
    WavePassword(7),
    Face(8);

    private int value = 0;

    OpenType(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return this.value;
    }
}
