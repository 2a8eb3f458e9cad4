package com.quatavan.support;

/**
 * Outcome of an open attempt, with integer code 1 for Success and 0 for Fail.
 */
public enum OpenResult {

    Success(1),
    Fail(0);

    private int value = 0;

    OpenResult(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return this.value;
    }
}
