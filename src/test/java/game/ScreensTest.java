/*
 * Drives the main menu, mission select, help, about, map briefing with its code entry, and pause
 * menu through one emulated phone, pressing keys and reading the game's fields by name. Before
 * each test the phone is sent back to the main menu. States and briefing stages are checked as the
 * raw numbers the game stores. The fog and the sound volume are statics, read by class name.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The screens around play, each driven by the phone's keys. */
public class ScreensTest {
	/**
	 * Started once for the class and shared by all its tests.
	 */
	static Phone phone;

	@BeforeClass
	public static void start() {
		phone = Phone.start();
	}

	@Before
	public void toMenu() {
		phone.menu();
	}

	@Test
	public void menuWalksItsFiveEntriesWrapping() {
		// LEFT from entry 0 wraps to 4 and RIGHT wraps back. The digit keys 6 and 4 step like
		// RIGHT and LEFT.
		assertEquals(0, phone.world("cursor"));
		phone.key(Phone.LEFT);
		assertEquals(4, phone.world("cursor"));
		phone.key(Phone.RIGHT);
		assertEquals(0, phone.world("cursor"));
		phone.key('6');
		phone.key('6');
		assertEquals(2, phone.world("cursor"));
		phone.key('4');
		assertEquals(1, phone.world("cursor"));
	}

	@Test
	public void startGameLoadsMapOneAndShowsItsBriefing() {
		// From entry 0 the left soft key starts map 1 at briefing stage 0 of nine sections.
		phone.key(Phone.LEFT_SOFT);
		assertEquals(17, phone.state());
		assertEquals(1, phone.world("level.mapNumber"));
		assertEquals(0, phone.world("stage"));
		assertEquals(9, phone.world("sectionCount"));
	}

	@Test
	public void missionSelectWithOneUnlockedMissionStaysOnIt() {
		// Entry 1 opens mission select, state 2. With one unlocked mission the cursor stays at 1
		// both ways. Key 5 picks an entry like the left soft key.
		phone.keys(Phone.RIGHT, Phone.LEFT_SOFT);
		assertEquals(2, phone.state());
		assertEquals(1, phone.world("cursor"));
		phone.key(Phone.RIGHT);
		assertEquals(1, phone.world("cursor"));
		phone.key(Phone.LEFT);
		assertEquals(1, phone.world("cursor"));
		phone.key(Phone.RIGHT_SOFT);
		assertEquals(1, phone.state());
		phone.keys(Phone.RIGHT, '5');
		assertEquals(2, phone.state());
		phone.key('5');
		assertEquals(17, phone.state());
		assertEquals(1, phone.world("level.mapNumber"));
	}

	@Test
	public void helpPagesClampAtBothEnds() {
		// Entry 2 opens help. Its two pages clamp at 0 and 1 instead of wrapping like the menu.
		phone.keys(Phone.RIGHT, Phone.RIGHT, Phone.LEFT_SOFT);
		assertEquals(4, phone.state());
		assertEquals(2, phone.world("pageCount"));
		phone.key(Phone.LEFT);
		assertEquals(0, phone.world("page"));
		phone.key(Phone.RIGHT);
		assertEquals(1, phone.world("page"));
		phone.key('6');
		assertEquals(1, phone.world("page"));
		phone.key('4');
		assertEquals(0, phone.world("page"));
		phone.key(Phone.RIGHT_SOFT);
		assertEquals(1, phone.state());
	}

	@Test
	public void aboutGoesBack() {
		// LEFT twice wraps 0 to 4 to 3. There only the right soft key does anything.
		phone.keys(Phone.LEFT, Phone.LEFT, Phone.LEFT_SOFT);
		assertEquals(3, phone.state());
		phone.key(Phone.LEFT_SOFT);
		assertEquals(3, phone.state());
		phone.key(Phone.RIGHT_SOFT);
		assertEquals(1, phone.state());
	}

	@Test
	public void rightCodeTurnsFogOff() {
		phone.key(Phone.LEFT_SOFT);
		// Stages before the code entry ignore the right soft key.
		phone.key(Phone.RIGHT_SOFT);
		assertEquals(0, phone.world("stage"));
		phone.keys(Phone.LEFT_SOFT, Phone.LEFT_SOFT, Phone.LEFT_SOFT, Phone.LEFT_SOFT,
				Phone.LEFT_SOFT);
		assertEquals(5, phone.world("stage"));
		// Each digit fills one hex nibble, so 1 then 2 gives 0x12. The right soft key drops the
		// last digit, leaving 1.
		phone.type("12");
		assertEquals(0x12, phone.world("enteredCode"));
		phone.key(Phone.RIGHT_SOFT);
		assertEquals(1, phone.world("digitCount"));
		assertEquals(1, phone.world("enteredCode"));
		phone.key(Phone.RIGHT_SOFT);
		// After the second delete clears the entry, 8688 confirmed reaches stage 6 with fog off.
		// The next press leads to state 16.
		phone.type("8688");
		phone.key(Phone.LEFT_SOFT);
		assertEquals(6, phone.world("stage"));
		assertEquals(Boolean.FALSE, phone.getStatic("unnamed.MapView", "fogEnabled"));
		phone.key(Phone.LEFT_SOFT);
		assertEquals(16, phone.state());
	}

	/** From the main menu: starts map 1 and pages its briefing to the code entry. */
	private void toCodeEntry() {
		// The first press starts map 1 from menu entry 0. Later presses page the briefing until
		// stage 5.
		while (phone.state() != 17 || phone.world("stage") < 5) {
			phone.key(Phone.LEFT_SOFT);
		}
	}

	@Test
	public void wrongCodeOffersRetryOrGiveUp() {
		toCodeEntry();
		// Seven digits at most are taken.
		phone.type("12345678");
		assertEquals(7, phone.world("digitCount"));
		phone.key(Phone.LEFT_SOFT);
		assertEquals(7, phone.world("stage"));
		assertEquals(Boolean.TRUE, phone.getStatic("unnamed.MapView", "fogEnabled"));
		// At stage 7 the left soft key retries from a cleared stage 5 and the right soft key gives
		// up at stage 8.
		phone.key(Phone.LEFT_SOFT);
		assertEquals(5, phone.world("stage"));
		assertEquals(0, phone.world("digitCount"));
		phone.type("5");
		phone.key(Phone.LEFT_SOFT);
		phone.key(Phone.RIGHT_SOFT);
		assertEquals(8, phone.world("stage"));
		phone.key(Phone.LEFT_SOFT);
		assertEquals(16, phone.state());
	}

	@Test
	public void noDigitsSkipsTheCodeEntry() {
		toCodeEntry();
		phone.key(Phone.RIGHT_SOFT);
		assertEquals(8, phone.world("stage"));
		phone.key(Phone.LEFT_SOFT);
		assertEquals(16, phone.state());
		assertTrue((Boolean) phone.getStatic("unnamed.MapView", "fogEnabled"));
	}

	@Test
	public void pauseMenuContinuesSwitchesSoundAndLeaves() {
		// The left soft key opens the pause menu, state 20, whose first entry continues.
		phone.play();
		phone.key(Phone.LEFT_SOFT);
		assertEquals(20, phone.state());
		phone.key(Phone.LEFT_SOFT);
		assertEquals(16, phone.state());
		// The second entry turns the effect volume to 0, and key 5 turns it back to 255.
		phone.keys(Phone.LEFT_SOFT, Phone.RIGHT, Phone.LEFT_SOFT);
		assertEquals(0, phone.getStatic("unnamed.SoundEffect", "volume"));
		phone.key('5');
		assertEquals(255, phone.getStatic("unnamed.SoundEffect", "volume"));
		phone.key(Phone.RIGHT_SOFT);
		assertEquals(16, phone.state());
		// LEFT wraps to the last entry, which leaves for the main menu.
		phone.keys(Phone.LEFT_SOFT, Phone.LEFT, Phone.LEFT_SOFT);
		assertEquals(1, phone.state());
	}
}
