package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's device control. The backlight is the phone's hardware, which the
 * emulator does not have, so this does nothing.
 */
public class DeviceControl {
	public static void setLights(int num, int level) {
	}
}
