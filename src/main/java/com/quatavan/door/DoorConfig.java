package com.quatavan.door;

/**
 * Mutable door-sensor settings filled by DoorManager.getConfig(); a positive state is enabled, 0
 * disabled. port is the GPIO read for the door state, portPath the chosen port's path, timeout the
 * seconds the door may stay open before a warning.
 */
public class DoorConfig {
    private int state;
    private int port;
    private String portPath;
    private int timeout;

    public boolean isEnabled() {
        return state > 0;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getPortPath() {
        return portPath;
    }

    public void setPortPath(String portPath) {
        this.portPath = portPath;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
