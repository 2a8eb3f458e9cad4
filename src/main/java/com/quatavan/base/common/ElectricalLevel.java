package com.quatavan.base.common;

/**
 * GPIO电平; getValue() is the level as the board reads and writes it.
 */
public enum ElectricalLevel {
    HIGH(1),
    LOW(0);

    private final int value;

    ElectricalLevel(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
