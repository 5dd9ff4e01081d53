/*
 * Stand-in for the phone's Nokia UI API backlight control (com.nokia.mid.ui.DeviceControl), which
 * no package registry serves. The backlight is a device and is not rebuilt: calls do nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    /**
     * The Nokia API sets the backlight; this does nothing.
     */
    public static void setLights(int num, int level) {
    }
}
