/*
 * Plain holder for the temperature settings that TemperatureManager.getConfig fills from the
 * temperature_config preferences and caches for a minute; values are kept exactly as read.
 */
package com.quatavan.temperature;

public class Config {
    private boolean enabled;
    private boolean visitorModeEnabled;
    private boolean visitorJkmEnabled;
    private String port;
    /**
     * Upper and lower bounds, which isAllowedTemperature treats as inclusive; unset preferences
     * give 37.3 and 36.0.
     */
    private float max;
    private float min;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isVisitorModeEnabled() {
        return visitorModeEnabled;
    }

    public void setVisitorModeEnabled(boolean visitorModeEnabled) {
        this.visitorModeEnabled = visitorModeEnabled;
    }

    public boolean isVisitorJkmEnabled() {
        return visitorJkmEnabled;
    }

    public void setVisitorJkmEnabled(boolean visitorJkmEnabled) {
        this.visitorJkmEnabled = visitorJkmEnabled;
    }

    /**
     * True only when both flags are set; TemperatureManager.isVisitorJkmModeEnabled reads this.
     */
    public boolean isVisitorModeAndJkmEnabled() {
        return visitorModeEnabled && visitorJkmEnabled;
    }

    public float getMax() {
        return max;
    }

    public void setMax(float max) {
        this.max = max;
    }

    public float getMin() {
        return min;
    }

    public void setMin(float min) {
        this.min = min;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }
}
