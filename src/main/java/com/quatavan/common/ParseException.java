package com.quatavan.common;

// Thrown when parsing fails
class ParseException extends Exception {
    /**
     * Checked exception, so callers must catch or declare it.
     */
    public ParseException(String detailMessage) {
        super(detailMessage);
    }
}
