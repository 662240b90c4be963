/*
 * Each test starts a new game on map 1 and drives it with keypad digits, arrows and soft keys,
 * reading the play screen's fields by reflection. The screen object holds a level field, the map
 * with its cursor and scroll position, and playerBoard and enemyBoard with each side's entities
 * (buildings) and sprites (units). Expected numbers follow from the generated type table and map
 * 1: the base at tile 3,3, 1000 starting credits, and each type's cost, hit points and power.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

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
		newGame(null);
	}

	/** A new game on map 1, with the code given at the code entry (null skips it). */
	void newGame(String code) {
		phone.menu();
		phone.play(code);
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

	/**
	 * Moves x first, then y; 6 and 8 raise the coordinates, 4 and 2 lower them.
	 */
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
		// Tile 4,4 is the middle of the base, which map 1 places at 3,3 with a 3 by 3 footprint.
		cursorTo(4, 4);
		phone.key('5');
		// Slots are arrow keys: right opens the build row, whose right, left, down and up give
		// power plant, refinery, factory and radar; left opens the next row, whose right slot is
		// the turret.
		phone.keys(slots);
		assertEquals(3, screen("state"));
		cursorTo(x, y);
		// canPlace is worked out during a frame, so two frames pass before 5 reads it at the new
		// cursor.
		phone.frames(2);
		phone.key('5');
		assertEquals(0, screen("state"));
	}

	@Test
	public void cursorMovesScrollsStopsAtTheEdgesAndReturnsToTheBase() {
		assertEquals(4, screen("level.cursorX"));
		assertEquals(4, screen("level.cursorY"));
		// The fifth 4 is held at the left edge.
		phone.keys('4', '4', '4', '4', '4');
		assertEquals(0, screen("level.cursorX"));
		assertEquals(0, screen("level.viewX"));
		// The view scrolls to keep the cursor under six columns from its left edge, so x 8 leaves
		// it at 3.
		for (int i = 0; i < 8; i++) {
			phone.key('6');
			assertTrue(screen("level.cursorX") - screen("level.viewX") < 6);
		}
		assertEquals(3, screen("level.viewX"));
		while (screen("level.cursorY") < 23) {
			phone.key('8');
		}
		// Map 1 has 24 rows, so 23 is the last and one more 8 is held there.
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
		// The up slot is upgrade, hidden without a factory, so up leaves the menu on row 0; right
		// is build, which opens row 1.
		phone.key(Phone.UP);
		assertEquals(0, screen("selector.index"));
		phone.key(Phone.RIGHT);
		assertEquals(1, screen("selector.index"));
		// In row 1 only the power plant needs nothing built; the refinery needs a power plant, and
		// the factory and radar a refinery.
		assertEquals(0x00000001, screen("selector.enabledMask"));
		phone.key(Phone.RIGHT_SOFT);
		assertFalse((Boolean) Phone.get(screen, "selector.visible"));
	}

	@Test
	public void buildingIsPlacedNextToTheBaseAndGoesUpPaidStepByStep() {
		phone.keys('5', Phone.RIGHT, Phone.RIGHT);
		assertEquals(3, screen("state"));
		assertEquals(1, screen("placingType"));
		// On the base itself the footprint does not fit, and 5 places nothing.
		phone.frames(2);
		assertFalse((Boolean) Phone.get(screen, "canPlace"));
		phone.key('5');
		assertEquals(3, screen("state"));
		// Two columns right, the plant's 2 by 2 footprint clears the base.
		phone.keys('6', '6');
		phone.frames(2);
		assertTrue((Boolean) Phone.get(screen, "canPlace"));
		phone.key('5');
		assertEquals(2, list("playerBoard.entities").size());
		final Object plant = last("playerBoard.entities");
		assertEquals(1, phone.getInt(plant, "type"));
		java.util.Set<Integer> paid = new java.util.HashSet<Integer>();
		// State 2 is construction: the cost is taken in many small steps while it lasts, not at
		// once.
		while (phone.getInt(plant, "state") == 2) {
			paid.add(screen("playerBoard.credits"));
			phone.frames(1);
		}
		assertTrue(paid.size() > 10);
		// Starting money 1000 less the plant's cost, 20 * 10 in the type table.
		assertEquals(800, screen("playerBoard.credits"));
		// Power supply of the base's 20 and the plant's 30.
		assertEquals(50, screen("playerBoard.totalWeight"));
		// The right soft key cancels a placement.
		phone.keys('4', '4', '5', Phone.RIGHT, Phone.RIGHT, Phone.RIGHT_SOFT);
		assertEquals(0, screen("state"));
		assertEquals(2, list("playerBoard.entities").size());
	}

	@Test
	public void sellingAsksThenRefundsHalfTheCost() {
		// Down is sell; state 6 is the confirmation, which the right soft key declines and the
		// left soft key accepts.
		phone.keys('5', Phone.DOWN);
		assertEquals(6, phone.state());
		phone.key(Phone.RIGHT_SOFT);
		assertEquals(16, phone.state());
		assertEquals(1, list("playerBoard.entities").size());
		phone.keys(Phone.DOWN, Phone.LEFT_SOFT);
		assertEquals(16, phone.state());
		phone.frames(2);
		assertEquals(0, list("playerBoard.entities").size());
		// 1000 at the start plus half the base's cost of 1000.
		assertEquals(1500, screen("playerBoard.credits"));
	}
	Object unitAt(String board, int x, int y) {
		Vector<?> units = list(board + ".sprites");
		for (int i = 0; i < units.size(); i++) {
			Object u = units.get(i);
			if (phone.getInt(u, "x") >> 4 == x && phone.getInt(u, "y") >> 4 == y) {
				return u;
			}
		}
		return null;
	}

	@Test
	public void unitsGoAroundWallsAndAttackEnemies() {
		newGame("8688");
		final Object a = unitAt("playerBoard", 4, 8);
		cursorTo(4, 8);
		phone.key('5');
		assertTrue((Boolean) Phone.get(a, "active"));
		// 17,9 lies past the wall that map 1 builds down column 15 from row 5 to row 13, so the
		// path has to bend round it.
		cursorTo(17, 9);
		phone.key('5');
		phone.until("the unit goes round the wall", () -> phone.getInt(a, "x") == 17 * 16 + 8
				&& phone.getInt(a, "y") == 9 * 16 + 8, 600);
		// Told to attack, it follows the enemy until the enemy is destroyed.
		final Object scout = unitAt("enemyBoard", 20, 4);
		cursorTo(20, 4);
		// State 1: the unit is still selected, so 5 on the enemy gives an attack order.
		assertEquals(1, screen("state"));
		phone.key('5');
		phone.until("the scout is destroyed", () -> !list("enemyBoard.sprites").contains(scout),
				900);
		// Sent next to an enemy, an idle unit attacks it by itself.
		final Object b = unitAt("playerBoard", 6, 9);
		final Object other = unitAt("enemyBoard", 12, 17);
		phone.key(Phone.RIGHT_SOFT);
		cursorTo(6, 9);
		phone.key('5');
		// 11,15 is about two tiles from the infantry at 12,17, inside the car's range of 3.
		cursorTo(11, 15);
		phone.key('5');
		phone.until("the other scout is destroyed",
				() -> !list("enemyBoard.sprites").contains(other), 900);
		assertTrue(list("playerBoard.sprites").contains(b));
	}

	@Test
	public void aUnitStandingOffItsTileCentreIsPickedFromItsTile() {
		// A car 6 pixels up and left of the centre of tile 5,10; by x >> 4 and y >> 4 it still
		// stands on 5,10.
		Object unit = Phone.call(Phone.get(screen, "playerBoard"), "addSprite", 12, 5 * 16 + 2,
				10 * 16 + 2);
		Phone.call(unit, "setState", 0);
		cursorTo(5, 10);
		phone.key('5');
		assertTrue((Boolean) Phone.get(unit, "active"));
	}

	Object unitOfType(String board, int type) {
		Vector<?> units = list(board + ".sprites");
		for (int i = 0; i < units.size(); i++) {
			if (phone.getInt(units.get(i), "type") == type) {
				return units.get(i);
			}
		}
		return null;
	}

	void waitUntilBuilt(final Object building) {
		phone.until("built", () -> phone.getInt(building, "state") == 0, 600);
	}

	@Test
	public void trainingPutsAUnitBesideTheFactoryAndAnAddOnGreysTheOthers() {
		// Power plant, refinery, then the factory at 8,4, whose 3 by 2 footprint covers columns 8
		// to 10 and rows 4 and 5.
		build(6, 4, Phone.RIGHT, Phone.RIGHT);
		build(6, 6, Phone.RIGHT, Phone.LEFT);
		build(8, 4, Phone.RIGHT, Phone.DOWN);
		Object factory = last("playerBoard.entities");
		assertEquals(3, phone.getInt(factory, "type"));
		waitUntilBuilt(factory);
		cursorTo(9, 4);
		phone.key('5');
		// The factory's menu row in the type table is 4: car, tank, rocket and sell.
		assertEquals(4, screen("selector.index"));
		phone.key(Phone.RIGHT);
		Object car = last("playerBoard.sprites");
		assertEquals(12, phone.getInt(car, "type"));
		int x = phone.getInt(car, "x") >> 4, y = phone.getInt(car, "y") >> 4;
		// A tile of the ring round the footprint: columns 7 to 11, rows 3 to 6.
		assertTrue(x >= 7 && x <= 11 && y >= 3 && y <= 6);
		waitUntilBuilt(car);
		cursorTo(4, 4);
		phone.keys('5', Phone.UP);
		assertEquals(3, screen("selector.index"));
		// One byte a slot, right lowest: the attack and defence add-ons can be chosen (1), and the
		// tech add-on, which needs a radar, is hidden (0).
		assertEquals(0x00000101, screen("selector.enabledMask"));
		phone.key(Phone.RIGHT);
		Object addOn = last("playerBoard.entities");
		assertEquals(8, phone.getInt(addOn, "type"));
		assertEquals(48, phone.getInt(addOn, "x"));
		phone.keys('5', Phone.UP);
		// With an add-on in place both slots read 2, shown greyed, and left adds no second add-on.
		assertEquals(0x00000202, screen("selector.enabledMask"));
		phone.key(Phone.LEFT);
		assertEquals(addOn, last("playerBoard.entities"));
	}

	@Test
	public void oreTruckMinesAndPaysItsLoadIntoTheMoney() {
		// Map 1 starts with no ore truck; the one read below exists once the refinery is built.
		build(6, 4, Phone.RIGHT, Phone.RIGHT);
		build(6, 6, Phone.RIGHT, Phone.LEFT);
		waitUntilBuilt(last("playerBoard.entities"));
		final Object truck = unitOfType("playerBoard", 16);
		// Order 6 is mining, 8 unloading, and 0 idle again once the load is paid.
		phone.until("mining", () -> phone.getInt(truck, "order") == 6, 600);
		int money = screen("playerBoard.credits");
		// 1000 less the plant's 200 and the refinery's 300.
		assertEquals(500, money);
		phone.until("unloading", () -> phone.getInt(truck, "order") == 8, 900);
		phone.until("paid", () -> phone.getInt(truck, "order") == 0, 100);
		assertEquals(money + 1000, screen("playerBoard.credits"));
	}

	@Test
	public void defencesOfBothSidesShootWhatComesInRange() {
		// Power plant, then a turret at 6,3: left opens the second build row, whose right slot is
		// the turret.
		build(6, 4, Phone.RIGHT, Phone.RIGHT);
		build(6, 3, Phone.LEFT, Phone.RIGHT);
		final Object turret = last("playerBoard.entities");
		assertEquals(4, phone.getInt(turret, "type"));
		waitUntilBuilt(turret);
		// Enemy infantry at tile 8,1, about three tiles from the turret and inside its range of 4.
		final Object enemy = Phone.call(Phone.get(screen, "enemyBoard"), "addSprite", 11,
				8 * 16 + 8, 16 + 8);
		Phone.call(enemy, "setState", 0);
		phone.until("hit", () -> phone.getInt(enemy, "hitFlash") > 0, 200);
		assertTrue(phone.getInt(enemy, "hitpoints") < 150);
		phone.until("destroyed", () -> !list("enemyBoard.sprites").contains(enemy), 600);
		// The enemy's turret on the other side shoots a unit of the player's.
		final Object unit = Phone.call(Phone.get(screen, "playerBoard"), "addSprite", 13,
				23 * 16 + 8, 19 * 16 + 8);
		Phone.call(unit, "setState", 0);
		// The enemy's second building on map 1 is its turret at 23,16; the tank at 23,19 stands
		// three tiles below it, inside its range.
		final Object enemyTurret = list("enemyBoard.entities").get(1);
		assertEquals(4, phone.getInt(enemyTurret, "type"));
		phone.until("hit back", () -> Phone.get(enemyTurret, "targetUnit") == unit
				&& phone.getInt(unit, "hitFlash") > 0, 300);
	}

	@Test
	public void minimapShowsWithARadarOrWithoutFog() {
		phone.key('0');
		assertFalse((Boolean) Phone.get(screen, "showMinimap"));
		build(6, 4, Phone.RIGHT, Phone.RIGHT);
		build(6, 6, Phone.RIGHT, Phone.LEFT);
		build(8, 4, Phone.RIGHT, Phone.UP);
		assertEquals(6, phone.getInt(last("playerBoard.entities"), "type"));
		phone.key('0');
		assertTrue((Boolean) Phone.get(screen, "showMinimap"));
		phone.key('0');
		assertFalse((Boolean) Phone.get(screen, "showMinimap"));
		newGame("8688");
		phone.key('0');
		assertTrue((Boolean) Phone.get(screen, "showMinimap"));
		short[] pixels = (short[]) Phone.get(screen, "minimap");
		// Two pixels a cell, 64 a row: the player's base in red, the enemy's in green.
		assertEquals(0x1F00, pixels[3 * 2 * 64 + 3 * 2]);
		assertEquals(0x20F0, pixels[18 * 2 * 64 + 26 * 2]);
	}

	Object add(String board, String method, int type, int x, int y) {
		return Phone.call(Phone.get(screen, board), method, type, x << 4, y << 4);
	}

	@Test
	public void constructionWaitsWhilePowerIsShortButPowerPlantsGoOn() {
		add("playerBoard", "addEntity", 7, 2, 12);
		add("playerBoard", "addEntity", 7, 5, 12);
		add("playerBoard", "addEntity", 7, 2, 15);
		Object radar = add("playerBoard", "addEntity", 6, 5, 15);
		Object plant = add("playerBoard", "addEntity", 1, 2, 18);
		// Supply 20 + 30 against demand 3 * 20 + 10.
		assertTrue(screen("playerBoard.totalWeight") < screen("playerBoard.capacity"));
		// With demand above supply, the radar's construction does not advance over ten frames,
		// while the power plant's does.
		phone.frames(10);
		assertEquals(0, phone.getInt(radar, "stateTicks"));
		assertTrue(phone.getInt(plant, "stateTicks") >= 5);
	}

	@Test
	public void damageIsFifteenPlusAttackLessArmourAndTheDestroyedAreRemoved() {
		final Object car = list("playerBoard.sprites").get(0);
		final Object base = list("playerBoard.entities").get(0);
		cursorTo(phone.getInt(car, "x") >> 4, phone.getInt(car, "y") >> 4);
		// The frame that cursorTo saw start has drawn by now, so no draw counts the flash down
		// before it is read.
		Phone.pause(30);
		// Car: 25 * 10 = 250 hit points and armour 5, so 250 - (15 + 10 - 5) = 230.
		assertEquals(230, Phone.call(car, "takeDamage", 10));
		assertEquals(20, phone.getInt(car, "hitFlash"));
		// Base: 600 hit points and armour 10, so 600 - (15 + 20 - 10) = 575.
		assertEquals(575, Phone.call(base, "takeDamage", 20));
		assertEquals(0, Phone.call(car, "takeDamage", 1000));
		assertEquals(1, phone.getInt(car, "state"));
		// Its destruction is drawn where the car stands on the screen.
		Image shot = Image.createImage(128, 128);
		Phone.call(car, "draw", shot.getGraphics());
		int[] pixel = new int[1];
		Object map = Phone.get(screen, "level");
		shot.getRGB(pixel, 0, 1, (Integer) Phone.call(map, "toScreenX", phone.getInt(car, "x")),
				(Integer) Phone.call(map, "toScreenY", phone.getInt(car, "y")), 1, 1);
		// 0xFF8000 is the colour of the destruction strip, entry 17 of the raw resource.
		assertEquals(0xFF8000, pixel[0] & 0xFFFFFF);
		Phone.call(base, "takeDamage", 1000);
		phone.until("removed", () -> !list("playerBoard.sprites").contains(car)
				&& list("playerBoard.entities").isEmpty(), 20);
	}

	@Test
	public void atTheUnitLimitTrainingShowsAHint() {
		Object factory = add("playerBoard", "addEntity", 3, 9, 4);
		Phone.call(factory, "setState", 0);
		// Map 1 gives the player two units, so 18 more reach 20, the limit.
		for (int i = 0; i < 18; i++) {
			add("playerBoard", "addSprite", 12, 2 + i % 6, 19 + i / 6);
		}
		cursorTo(9, 4);
		phone.keys('5', Phone.RIGHT);
		assertEquals(6, phone.state());
		assertEquals(20, list("playerBoard.sprites").size());
		phone.key(Phone.LEFT_SOFT);
		assertEquals(16, phone.state());
	}

	@Test
	public void withNoFreeTileBesideTheFactoryTrainingWaits() {
		Object factory = add("playerBoard", "addEntity", 3, 9, 4);
		Phone.call(factory, "setState", 0);
		// Cars on every tile of the ring round the factory's footprint, columns 8 to 12 and rows 3
		// to 6.
		for (int x = 8; x <= 12; x++) {
			for (int y = 3; y <= 6; y++) {
				if (x == 8 || x == 12 || y == 3 || y == 6) {
					Phone.call(Phone.get(screen, "playerBoard"), "addSprite", 12, x * 16 + 8,
							y * 16 + 8);
				}
			}
		}
		int units = list("playerBoard.sprites").size();
		cursorTo(10, 4);
		phone.keys('5', Phone.RIGHT);
		assertEquals(units, list("playerBoard.sprites").size());
		assertTrue((Boolean) Phone.get(screen, "selector.visible"));
	}

	@Test
	public void missionEndsWhenEitherSideHasNothingLeft() {
		destroyAll("enemyBoard");
		phone.waitForState(18);
		newGame(null);
		destroyAll("playerBoard");
		phone.waitForState(18);
	}

	/**
	 * 10000 is beyond any type's hit points, the highest being 60 * 10 = 600.
	 */
	void destroyAll(String board) {
		for (String list : new String[] { ".entities", ".sprites" }) {
			Vector<?> all = list(board + list);
			for (int i = 0; i < all.size(); i++) {
				Phone.call(all.get(i), "takeDamage", 10000);
			}
		}
	}

	@Test
	public void routingStepsFollowTheKeypadDirections() {
		// A car on open ground at tile 8,18, away from map 1's walls and ore.
		Object unit = Phone.call(Phone.get(screen, "playerBoard"), "addSprite", 12, 8 * 16 + 8,
				18 * 16 + 8);
		// Speed 3: straight steps move one axis by 3, diagonal steps both by 3 * 181 >> 8.
		int[][] steps = { { 1, -2, -2 }, { 2, 0, -3 }, { 3, 2, -2 }, { 4, -3, 0 }, { 6, 3, 0 },
				{ 7, -2, 2 }, { 8, 0, 3 }, { 9, 2, 2 } };
		for (int[] step : steps) {
			int x = phone.getInt(unit, "x"), y = phone.getInt(unit, "y");
			assertEquals(Boolean.TRUE, Phone.call(unit, "tryDirection", step[0]));
			assertEquals(x + step[1], phone.getInt(unit, "x"));
			assertEquals(y + step[2], phone.getInt(unit, "y"));
		}
	}
}
