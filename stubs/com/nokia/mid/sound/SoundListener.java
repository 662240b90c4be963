package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's sound listener: told when a Sound starts or stops.
 */
public interface SoundListener {
	void soundStateChanged(Sound sound, int event);
}
