/*
 * Runs the game loop on its own thread: each 70 ms frame updates the backlight timer, then
 * repaints synchronously, and paint both advances the game state and draws it. Key callbacks store
 * codes in fields that processInput consumes once per frame, with (1 << 28) - 1 meaning no key.
 * The static light methods drive the display backlight through the Nokia DeviceControl API.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import game.Gamelet;

import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas implements Runnable {
	private final long frameMillis = 70L;
	public int lastKey, pendingKey, releasedKey;
	public int heldFrames;
	private GameCanvas2 world;
	private boolean stopped;
	private static long timerStart, timerEnd;
	private static boolean lightsOn;
	private static int lightMode;
	public static boolean flashEnabled = true;

	public GameCanvas() {
		world = new GameCanvas2(this);
		lastKey = (1 << 28) - 1;
		pendingKey = (1 << 28) - 1;
		releasedKey = (1 << 28) - 1;
		heldFrames = 0;
		stopped = false;
	}

	public void stop() {
		stopped = true;
	}

	public void run() {
		try {
			while (!stopped) {
				tickLights();
				long deadline = System.currentTimeMillis() + this.frameMillis;
				repaint();
				// serviceRepaints blocks until paint has run, so game logic and drawing finish
				// before the wait; the busy wait with yield then holds each frame to 70 ms.
				serviceRepaints();
				while (deadline > System.currentTimeMillis()) {
					Thread.yield();
				}
			}
		} catch (Exception e) {
		}
		// Reached when stop is called or any exception leaves the loop; the MIDlet then ends.
		Gamelet.instance.notifyDestroyed();
	}

	private void update() {
		// While offsetY is not negative, each frame calls init instead of running gameplay, and
		// paint draws nothing.
		if (this.world.offsetY < 0) {
			this.world.enterState();
			processInput();
			this.world.update();
		} else {
			this.world.init();
		}
		System.gc();
	}

	private void processInput() {
		this.world.handleKey(this.lastKey);
		this.lastKey = (1 << 28) - 1;
		this.heldFrames++;
		// pendingKey stays set while the key is held, and heldFrames counts the frames since the
		// press. Release clears both keys.
		this.world.onKeyHeld(this.pendingKey, this.heldFrames);
		if (this.releasedKey != (1 << 28) - 1) {
			this.world.onKeyReleased(this.releasedKey);
			this.releasedKey = (1 << 28) - 1;
			this.pendingKey = (1 << 28) - 1;
		}
	}

	public void paint(Graphics g) {
		if (this.world == null) {
			return;
		}
		update();
		if (this.world.offsetY < 0) {
			this.world.paint(g);
		}
	}

	public void keyPressed(int keyCode) {
		this.lastKey = keyCode;
		this.pendingKey = keyCode;
		this.heldFrames = 0;
	}

	public void keyReleased(int keyCode) {
		this.releasedKey = keyCode;
	}

	public static void flashLights(long seg) {
		timerStart = System.currentTimeMillis();
		timerEnd = timerStart + seg;
		lightsOn = true;
		DeviceControl.setLights(0, 100);
	}

	public static void dimLights(long seg) {
		timerStart = System.currentTimeMillis();
		timerEnd = timerStart + seg;
		lightsOn = false;
		DeviceControl.setLights(0, 0);
	}

	private static void tickLights() {
		switch (lightMode) {
		case 2:
			if (timerEnd <= System.currentTimeMillis()) {
				flashLights(1000);
			}
			break;
		// Mode 1 toggles the light on and off with the period set by flashFor; mode 2 relights for
		// another second each time, keeping the light on.
		case 1:
			if (timerEnd <= System.currentTimeMillis()) {
				if (lightsOn) {
					dimLights(timerEnd - timerStart);
				} else {
					flashLights(timerEnd - timerStart);
				}
			}
			break;
		case 0:
		}
	}

	public static void flashFor(long seg) {
		lightMode = 1;
		flashLights(seg);
	}

	public static void pulse() {
		lightMode = 2;
		flashLights(1000);
	}
}
