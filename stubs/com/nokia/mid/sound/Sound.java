package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's tone player. The phone's sound hardware is a device that the
 * emulator does not have, so nothing is heard: the player keeps its state and tells its listener.
 */
public class Sound {
	public static final int FORMAT_TONE = 1;
	public static final int SOUND_PLAYING = 1;
	public static final int SOUND_STOPPED = 2;
	private int state = SOUND_STOPPED;
	private SoundListener listener;

	public Sound(byte[] data, int type) {
	}

	public void setSoundListener(SoundListener listener) {
		this.listener = listener;
	}

	public void setGain(int gain) {
		// Nothing is heard, so the volume has nothing to set.
	}

	public int getState() {
		return state;
	}

	public void play(int loop) {
		setState(SOUND_PLAYING);
	}

	public void stop() {
		setState(SOUND_STOPPED);
	}

	private void setState(int newState) {
		state = newState;
		if (listener != null) {
			listener.soundStateChanged(this, newState);
		}
	}
}
