package unnamed;

/**
 * Whole-degree trigonometry in fixed point, for screen coordinates where y points down: angle 0
 * is right, 90 down, 180 left and 270 up. Sines and cosines are scaled by 1024.
 */
public class FixedMath {
	private static final int[] SINES = new int[91];

	static {
		for (int a = 0; a <= 90; a++) {
			SINES[a] = (int) (Math.sin(Math.toRadians(a)) * 1024 + 0.5);
		}
	}

	public static int sin(int a) {
		a %= 360;
		if (a < 0) {
			a += 360;
		}
		if (a <= 90) {
			return SINES[a];
		}
		if (a <= 180) {
			return SINES[180 - a];
		}
		if (a <= 270) {
			return -SINES[a - 180];
		}
		return -SINES[360 - a];
	}

	public static int cos(int a) {
		return sin(a + 90);
	}

	/**
	 * The angle from the origin to (dx, dy), 0 to 359. Example: (0, 5) gives 90.
	 */
	public static int angle(int dx, int dy) {
		int ax = Math.abs(dx);
		int ay = Math.abs(dy);
		// The first angle whose slope reaches ay / ax, found in the first quadrant.
		int a = 0;
		while (a < 90 && SINES[a] * ax < SINES[90 - a] * ay) {
			a++;
		}
		if (dx < 0) {
			a = 180 - a;
		}
		if (dy < 0) {
			a = 360 - a;
		}
		return a % 360;
	}

	/**
	 * The keypad direction nearest the angle: 6 right, 9 down-right, 8 down, 7 down-left, 4 left,
	 * 1 up-left, 2 up, 3 up-right.
	 */
	public static int directionFor(int angle) {
		return "69874123".charAt((angle + 22) % 360 / 45) - '0';
	}
}
