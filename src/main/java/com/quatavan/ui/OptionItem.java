package com.quatavan.ui;

/**
 * One spinner choice: the value that is saved and the text that is shown.
 */
public class OptionItem {
    private String value;
    private String text;

    public OptionItem(String value, String text) {
        this.value = value;
        this.text = text;
    }

    public String getValue() {
        return value;
    }

    public String getText() {
        return text;
    }

    /**
     * ArrayAdapter shows toString(), so this is the text.
     */
    @Override
    public String toString() {
        return text;
    }
}
