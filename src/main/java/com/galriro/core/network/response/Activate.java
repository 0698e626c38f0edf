package com.galriro.core.network.response;

/**
 * One drone activation as ActivateTable stores it: the drone's firmware version and serial, where
 * and when it was activated, and whether the activation reached the web service.
 */
public class Activate {
    private String version;
    private String serial_number;
    private String position;
    private long time;
    private boolean activated;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getSerial_number() {
        return serial_number;
    }

    public void setSerial_number(String serial_number) {
        this.serial_number = serial_number;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public boolean isActivated() {
        return activated;
    }

    public void setActivated(boolean activated) {
        this.activated = activated;
    }
}
