package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.SoundEffect;

public class Gamelet extends MIDlet {
	public static Gamelet instance;

	public GameCanvas canvas;

	public void startApp() {
		// The instance is stored before the canvas thread starts, because GameCanvas.run reads it
		// to end the MIDlet.
		instance = this;
		// On a resume after a pause, the game, its sound setting and its thread go on as they were.
		if (canvas != null) {
			Display.getDisplay(this).setCurrent(canvas);
			return;
		}
		SoundEffect.volume = 255;
		
		canvas = new GameCanvas();
		Display.getDisplay(this).setCurrent(canvas);
		new Thread(canvas).start();
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		instance = null;
	}
}
