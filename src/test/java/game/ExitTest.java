/*
 * Opens the main menu, presses left and then the left soft key, and checks that the game loop
 * stops counting frames.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The main menu's last entry ends the MIDlet. */
public class ExitTest {
	@Test
	public void exitStopsTheGameLoop() {
		Phone phone = Phone.start();
		phone.menu();
		phone.key(Phone.LEFT);
		// Pressed without Phone.key, whose wait for frames would fail once the loop has stopped.
		Phone.call(phone.canvas, "keyPressed", Phone.LEFT_SOFT);
		Phone.pause(500);
		assertEquals(Boolean.TRUE, Phone.get(phone.canvas, "stopped"));
		Object frames = Phone.get(phone.canvas, "heldFrames");
		Phone.pause(500);
		assertEquals(frames, Phone.get(phone.canvas, "heldFrames"));
	}
}
