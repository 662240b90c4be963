package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Play on map 1, driven by the phone's keys. */
public class PlayTest {
	static Phone phone;
	Object screen;

	@BeforeClass
	public static void start() {
		phone = Phone.start();
	}

	@Before
	public void newGame() {
		phone.menu();
		phone.play();
		screen = Phone.get(phone.world, "level");
	}

	int screen(String path) {
		return phone.getInt(screen, path);
	}

	Vector<?> list(String path) {
		return (Vector<?>) Phone.get(screen, path);
	}

	Object last(String path) {
		return list(path).lastElement();
	}

	void cursorTo(int x, int y) {
		while (screen("level.cursorX") != x) {
			phone.key(screen("level.cursorX") < x ? '6' : '4');
		}
		while (screen("level.cursorY") != y) {
			phone.key(screen("level.cursorY") < y ? '8' : '2');
		}
	}

	/** Opens the base's menu, chooses the slots and places the building at x, y. */
	void build(int x, int y, int... slots) {
		cursorTo(4, 4);
		phone.key('5');
		phone.keys(slots);
		assertEquals(3, screen("state"));
		cursorTo(x, y);
		phone.frames(2);
		phone.key('5');
		assertEquals(0, screen("state"));
	}

	@Test
	public void cursorMovesScrollsStopsAtTheEdgesAndReturnsToTheBase() {
		assertEquals(4, screen("level.cursorX"));
		assertEquals(4, screen("level.cursorY"));
		phone.keys('4', '4', '4', '4', '4');
		assertEquals(0, screen("level.cursorX"));
		assertEquals(0, screen("level.viewX"));
		for (int i = 0; i < 8; i++) {
			phone.key('6');
			assertTrue(screen("level.cursorX") - screen("level.viewX") < 6);
		}
		assertEquals(3, screen("level.viewX"));
		while (screen("level.cursorY") < 23) {
			phone.key('8');
		}
		phone.key('8');
		assertEquals(23, screen("level.cursorY"));
		assertEquals(18, screen("level.viewY"));
		phone.key(Phone.RIGHT_SOFT);
		assertEquals(4, screen("level.cursorX"));
		assertEquals(4, screen("level.cursorY"));
		assertEquals(0, screen("level.viewX"));
		assertEquals(1, screen("level.viewY"));
		phone.keys('2', '3');
		assertEquals(4, screen("level.cursorY"));
	}

	@Test
	public void actionMenuShowsTheSlotsThatWhatIsBuiltAllows() {
		phone.key('5');
		assertTrue((Boolean) Phone.get(screen, "selector.visible"));
		// Build and sell can be chosen; the two that need a power plant and a factory are hidden.
		assertEquals(0x00010001, screen("selector.enabledMask"));
		phone.key(Phone.UP);
		assertEquals(0, screen("selector.index"));
		phone.key(Phone.RIGHT);
		assertEquals(1, screen("selector.index"));
		assertEquals(0x00000001, screen("selector.enabledMask"));
		phone.key(Phone.RIGHT_SOFT);
		assertFalse((Boolean) Phone.get(screen, "selector.visible"));
	}

	@Test
	public void buildingIsPlacedNextToTheBaseAndGoesUpPaidStepByStep() {
		phone.keys('5', Phone.RIGHT, Phone.RIGHT);
		assertEquals(3, screen("state"));
		assertEquals(1, screen("tileIndex"));
		// On the base itself the footprint does not fit, and 5 places nothing.
		phone.frames(2);
		assertFalse((Boolean) Phone.get(screen, "canPlace"));
		phone.key('5');
		assertEquals(3, screen("state"));
		phone.keys('6', '6');
		phone.frames(2);
		assertTrue((Boolean) Phone.get(screen, "canPlace"));
		phone.key('5');
		assertEquals(2, list("playerBoard.entities").size());
		final Object plant = last("playerBoard.entities");
		assertEquals(1, phone.getInt(plant, "type"));
		java.util.Set<Integer> paid = new java.util.HashSet<Integer>();
		while (phone.getInt(plant, "state") == 2) {
			paid.add(screen("playerBoard.limit"));
			phone.frames(1);
		}
		assertTrue(paid.size() > 10);
		assertEquals(800, screen("playerBoard.limit"));
		assertEquals(50, screen("playerBoard.totalWeight"));
		// The right soft key cancels a placement.
		phone.keys('4', '4', '5', Phone.RIGHT, Phone.RIGHT, Phone.RIGHT_SOFT);
		assertEquals(0, screen("state"));
		assertEquals(2, list("playerBoard.entities").size());
	}

	@Test
	public void sellingAsksThenRefundsHalfTheCost() {
		phone.keys('5', Phone.DOWN);
		assertEquals(6, phone.state());
		phone.key(Phone.RIGHT_SOFT);
		assertEquals(16, phone.state());
		assertEquals(1, list("playerBoard.entities").size());
		phone.keys(Phone.DOWN, Phone.LEFT_SOFT);
		assertEquals(16, phone.state());
		phone.frames(2);
		assertEquals(0, list("playerBoard.entities").size());
		assertEquals(1500, screen("playerBoard.limit"));
	}
}
