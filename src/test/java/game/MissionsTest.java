/*
 * Ends missions with the # key, then checks the saved unlock count, the briefing that opens next,
 * how the mission-select cursor wraps, and the closing text after the third map. The tests share
 * one running game.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Mission ends, the unlocked missions, the later briefings and the closing text. */
public class MissionsTest {
	static final int UNLOCKED = 268500992;
	static Phone phone;

	@BeforeClass
	public static void start() {
		phone = Phone.start();
	}

	@Before
	public void toMenu() {
		phone.menu();
	}

	/** Ends the mission in play with #, and waits for the screen after "mission complete". */
	private void endMission() {
		phone.key(Phone.POUND);
		// State 18 is the mission-end screen.
		assertEquals(18, phone.state());
		phone.waitFor("mission end", "phase", 0, false);
	}

	/** The unlocked count as a new start of the game reads it from the record store. */
	private int storedUnlock() throws Exception {
		// Loaded through the game's own class loader, since the emulator's classes differ from the
		// test's.
		Object save = Class.forName("unnamed.SaveData", true,
				phone.world.getClass().getClassLoader()).newInstance();
		return ((Byte) Phone.call(save, "getByte", UNLOCKED)).intValue();
	}

	@Test
	public void missionEndUnlocksAndOpensTheNextBriefing() throws Exception {
		phone.play();
		endMission();
		// Phase 1 is the screen after an ordinary mission; the last mission gives phase 2.
		assertEquals(1, phone.world("phase"));
		assertEquals(2, storedUnlock());
		phone.key(Phone.LEFT_SOFT);
		assertEquals(17, phone.state());
		assertEquals(2, phone.world("level.mapNumber"));
		// Map 2's stage string in the map resource has three characters.
		assertEquals(3, phone.world("sectionCount"));
		phone.key(Phone.LEFT_SOFT);
		assertEquals(1, phone.world("stage"));
		phone.key(Phone.RIGHT_SOFT);
		assertEquals(16, phone.state());
	}

	@Test
	public void missionSelectWalksTheUnlockedAndTheLastMissionEndsTheGame() throws Exception {
		phone.play();
		endMission();
		phone.key(Phone.RIGHT_SOFT);
		assertEquals(1, phone.state());
		// Entry 1 of the main menu is mission select.
		phone.keys(Phone.RIGHT, Phone.LEFT_SOFT);
		phone.keys(Phone.RIGHT);
		assertEquals(2, phone.world("cursor"));
		// With two missions unlocked the cursor wraps within 1 and 2: left goes to 1 and then
		// round to 2.
		phone.keys(Phone.LEFT, Phone.LEFT);
		assertEquals(2, phone.world("cursor"));
		phone.key(Phone.LEFT_SOFT);
		assertEquals(2, phone.world("level.mapNumber"));
		phone.play();
		endMission();
		phone.key(Phone.LEFT_SOFT);
		assertEquals(3, phone.world("level.mapNumber"));
		phone.play();
		endMission();
		assertEquals(2, phone.world("phase"));
		// The seven lines of the closing text.
		assertEquals(7, phone.world("taskDescription.count"));
		assertEquals(3, storedUnlock());
		phone.key(Phone.RIGHT_SOFT);
		assertEquals(1, phone.state());
		// With three unlocked, left wraps round to 3, and right from 3 wraps back to 1.
		phone.keys(Phone.RIGHT, Phone.LEFT_SOFT, Phone.LEFT);
		assertEquals(3, phone.world("cursor"));
		phone.key(Phone.RIGHT);
		assertEquals(1, phone.world("cursor"));
	}
}
