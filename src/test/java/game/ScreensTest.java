package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The screens around play, each driven by the phone's keys. */
public class ScreensTest {
	static Phone phone;

	@BeforeClass
	public static void start() {
		phone = Phone.start();
	}

	@Before
	public void toMenu() {
		phone.menu();
	}

	private int world(String path) {
		return phone.getInt(phone.world, path);
	}

	@Test
	public void menuWalksItsFiveEntriesWrapping() {
		assertEquals(0, world("cursor"));
		phone.key(Phone.LEFT);
		assertEquals(4, world("cursor"));
		phone.key(Phone.RIGHT);
		assertEquals(0, world("cursor"));
		phone.key('6');
		phone.key('6');
		assertEquals(2, world("cursor"));
		phone.key('4');
		assertEquals(1, world("cursor"));
	}

	@Test
	public void startGameLoadsMapOneAndShowsItsBriefing() {
		phone.key(Phone.LEFT_SOFT);
		assertEquals(17, phone.state());
		assertEquals(1, world("level.mapNumber"));
		assertEquals(0, world("stage"));
		assertEquals(9, world("sectionCount"));
	}

	@Test
	public void missionSelectWithOneUnlockedMissionStaysOnIt() {
		phone.keys(Phone.RIGHT, Phone.LEFT_SOFT);
		assertEquals(2, phone.state());
		assertEquals(1, world("cursor"));
		phone.key(Phone.RIGHT);
		assertEquals(1, world("cursor"));
		phone.key(Phone.LEFT);
		assertEquals(1, world("cursor"));
		phone.key(Phone.RIGHT_SOFT);
		assertEquals(1, phone.state());
		phone.keys(Phone.RIGHT, '5');
		assertEquals(2, phone.state());
		phone.key('5');
		assertEquals(17, phone.state());
		assertEquals(1, world("level.mapNumber"));
	}

	@Test
	public void helpPagesClampAtBothEnds() {
		phone.keys(Phone.RIGHT, Phone.RIGHT, Phone.LEFT_SOFT);
		assertEquals(4, phone.state());
		assertEquals(2, world("pageCount"));
		phone.key(Phone.LEFT);
		assertEquals(0, world("page"));
		phone.key(Phone.RIGHT);
		assertEquals(1, world("page"));
		phone.key('6');
		assertEquals(1, world("page"));
		phone.key('4');
		assertEquals(0, world("page"));
		phone.key(Phone.RIGHT_SOFT);
		assertEquals(1, phone.state());
	}

	@Test
	public void aboutGoesBack() {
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
		assertEquals(0, world("stage"));
		phone.keys(Phone.LEFT_SOFT, Phone.LEFT_SOFT, Phone.LEFT_SOFT, Phone.LEFT_SOFT,
				Phone.LEFT_SOFT);
		assertEquals(5, world("stage"));
		phone.type("12");
		assertEquals(0x12, world("enteredCode"));
		phone.key(Phone.RIGHT_SOFT);
		assertEquals(1, world("digitCount"));
		assertEquals(1, world("enteredCode"));
		phone.key(Phone.RIGHT_SOFT);
		phone.type("8688");
		phone.key(Phone.LEFT_SOFT);
		assertEquals(6, world("stage"));
		assertEquals(Boolean.FALSE, phone.getStatic("unnamed.MapView", "fogEnabled"));
		phone.key(Phone.LEFT_SOFT);
		assertEquals(16, phone.state());
	}

	@Test
	public void wrongCodeOffersRetryOrGiveUp() {
		phone.keys(Phone.LEFT_SOFT, Phone.LEFT_SOFT, Phone.LEFT_SOFT, Phone.LEFT_SOFT,
				Phone.LEFT_SOFT, Phone.LEFT_SOFT);
		phone.type("1234");
		phone.key(Phone.LEFT_SOFT);
		assertEquals(7, world("stage"));
		assertEquals(Boolean.TRUE, phone.getStatic("unnamed.MapView", "fogEnabled"));
		phone.key(Phone.LEFT_SOFT);
		assertEquals(5, world("stage"));
		assertEquals(0, world("digitCount"));
		phone.type("5");
		phone.key(Phone.LEFT_SOFT);
		phone.key(Phone.RIGHT_SOFT);
		assertEquals(8, world("stage"));
		phone.key(Phone.LEFT_SOFT);
		assertEquals(16, phone.state());
	}

	@Test
	public void noDigitsSkipsTheCodeEntry() {
		phone.keys(Phone.LEFT_SOFT, Phone.LEFT_SOFT, Phone.LEFT_SOFT, Phone.LEFT_SOFT,
				Phone.LEFT_SOFT, Phone.LEFT_SOFT);
		phone.key(Phone.RIGHT_SOFT);
		assertEquals(8, world("stage"));
		phone.key(Phone.LEFT_SOFT);
		assertEquals(16, phone.state());
		assertTrue((Boolean) phone.getStatic("unnamed.MapView", "fogEnabled"));
	}

	@Test
	public void pauseMenuContinuesSwitchesSoundAndLeaves() {
		phone.play();
		phone.key(Phone.LEFT_SOFT);
		assertEquals(20, phone.state());
		phone.key(Phone.LEFT_SOFT);
		assertEquals(16, phone.state());
		phone.keys(Phone.LEFT_SOFT, Phone.RIGHT, Phone.LEFT_SOFT);
		assertEquals(0, phone.getStatic("unnamed.SoundEffect", "volume"));
		phone.key('5');
		assertEquals(255, phone.getStatic("unnamed.SoundEffect", "volume"));
		phone.key(Phone.RIGHT_SOFT);
		assertEquals(16, phone.state());
		phone.keys(Phone.LEFT_SOFT, Phone.LEFT, Phone.LEFT_SOFT);
		assertEquals(1, phone.state());
		assertFalse(phone.state() == 16);
	}
}
