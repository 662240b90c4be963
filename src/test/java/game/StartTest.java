/*
 * Follows the game from launch: the splash states, the title with its sound playing and its
 * blinking, the first key press, and a pause and resume of the MIDlet. The tests share one phone
 * and run in name order. Each test therefore finds the phone where the one before left it: on the
 * title, then on the main menu.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The start: the splash, then the title, which any key leaves for the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
	static Phone phone;

	@BeforeClass
	public static void start() {
		phone = Phone.start();
	}

	@Test
	public void splashLeadsToTheTitleWhichPlaysAndBlinks() {
		// The states recorded since launch must end 60, 61, 62, then 0 for the title.
		assertEquals(Arrays.asList(60, 61, 62, 0), phone.startStates.subList(
				phone.startStates.indexOf(60), phone.startStates.size()));
		Object sound = Phone.get(phone.world, "sound.mSound");
		assertEquals(phone.getStatic("com.nokia.mid.sound.Sound", "SOUND_PLAYING"),
				Phone.call(sound, "getState"));
		boolean shown = false, hidden = false;
		// Over nine frames the counter must go both below 4 and to 4 or above, so the title is
		// seen shown and hidden.
		for (int i = 0; i < 9; i++) {
			phone.frames(1);
			int counter = phone.world("frameCounter");
			shown |= counter < 4;
			hidden |= counter >= 4;
		}
		assertTrue(shown && hidden);
	}

	@Test
	public void titleOpensTheMenuOnAnyKey() {
		phone.key('9');
		assertEquals(1, phone.state());
		assertEquals(0, phone.world("cursor"));
	}

	@Test
	public void whenThePhoneResumesTheGameItGoesOnWhereItWas() throws Exception {
		Object midlet = MIDletBridge.getCurrentMIDlet();
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		phone.frames(3);
		// The resumed MIDlet must keep the same canvas object.
		assertTrue(Phone.get(midlet, "canvas") == phone.canvas);
		assertEquals(1, phone.state());
	}
}
