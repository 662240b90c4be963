package game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs game.Gamelet in MicroEmulator without a window, as a player would, and presses its keys.
 * The game's objects come from the emulator's class loader, so they are read by reflection.
 */
public class Phone {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6,
			RIGHT_SOFT = -7, POUND = 35;

	public final Object canvas;
	public final Object world;
	/** The states that the game went through while it started. */
	public final java.util.List<Integer> startStates = new java.util.ArrayList<Integer>();

	private Phone(Object canvas) {
		this.canvas = canvas;
		this.world = get(canvas, "world");
	}

	/** Starts the game and waits for the title screen. */
	public static Phone start() {
		System.setProperty("java.awt.headless", "true");
		Thread host = new Thread() {
			public void run() {
				Headless.main(new String[] { "game.Gamelet" });
			}
		};
		host.setDaemon(true);
		host.start();
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			MIDlet midlet = MIDletBridge.getCurrentMIDlet();
			if (midlet != null && midlet.getClass().getName().equals("game.Gamelet")
					&& get(midlet, "canvas") != null) {
				Phone phone = new Phone(get(midlet, "canvas"));
				while (phone.state() != 0) {
					if (!phone.startStates.contains(phone.state())) {
						phone.startStates.add(phone.state());
					}
					pause(5);
				}
				phone.startStates.add(0);
				// The state changes before the rest of its entry runs.
				phone.frames(1);
				return phone;
			}
			pause(20);
		}
		throw new AssertionError("the MIDlet did not start");
	}

	/** One press and release of a key, then the frames that take its effect. */
	public void key(int code) {
		call(canvas, "keyPressed", code);
		frames(1);
		call(canvas, "keyReleased", code);
		frames(2);
	}

	public void keys(int... codes) {
		for (int i = 0; i < codes.length; i++) {
			key(codes[i]);
		}
	}

	/** Digit keys by their characters, as the phone sends them. */
	public void type(String digits) {
		for (int i = 0; i < digits.length(); i++) {
			key(digits.charAt(i));
		}
	}

	/** Waits for n frames of the game loop. */
	public void frames(int n) {
		int seen = 0;
		Object last = get(canvas, "heldFrames");
		long end = System.currentTimeMillis() + 2000L * n;
		while (seen < n) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the game loop stopped");
			}
			pause(2);
			Object now = get(canvas, "heldFrames");
			if (!now.equals(last)) {
				seen++;
				last = now;
			}
		}
	}

	/** Goes back to the main menu the way a player would, from any screen. */
	public void menu() {
		switch (state()) {
		case 0:
			key('1');
			break;
		case 16:
			key(LEFT_SOFT);
			menu();
			break;
		case 20:
			while (world("cursor") != 2) {
				key(RIGHT);
			}
			key(LEFT_SOFT);
			break;
		case 17:
			play();
			menu();
			break;
		case 18:
			waitFor("mission end", "phase", 0, false);
			key(RIGHT_SOFT);
			break;
		case 1:
			while (world("cursor") != 0) {
				key(LEFT);
			}
			break;
		default:
			key(RIGHT_SOFT);
		}
		waitForState(1);
	}

	/** From the main menu: starts map 1 and goes through its briefing into play. */
	public void play() {
		play(null);
	}

	/** As play, giving the code (or skipping it when null) at the code entry. */
	public void play(String code) {
		if (state() == 1) {
			while (world("cursor") != 0) {
				key(LEFT);
			}
			key(LEFT_SOFT);
		}
		while (state() == 17) {
			if (world("stage") == 5 && code != null) {
				type(code);
			}
			key(world("stage") == 5 && code == null ? RIGHT_SOFT : LEFT_SOFT);
		}
		waitForState(16);
	}

	/** Waits, for at most the given number of frames, until the condition holds. */
	public void until(String what, java.util.concurrent.Callable<Boolean> condition, int most) {
		try {
			for (int i = 0; i < most && !condition.call(); i++) {
				frames(1);
			}
			if (!condition.call()) {
				throw new AssertionError(what);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Waits until the field has the value (or, with equal false, has another value), and then for
	 * the rest of the frame that set it, which may still be at work, such as saving.
	 */
	public void waitFor(String what, String path, int value, boolean equal) {
		for (int i = 0; i < 1000; i++) {
			if ((world(path) == value) == equal) {
				frames(1);
				return;
			}
			frames(1);
		}
		throw new AssertionError(what + ": " + path + " stays " + get(world, path));
	}

	public int state() {
		return (Integer) get(world, "state");
	}

	public void waitForState(int state) {
		for (int i = 0; i < 600 && state() != state; i++) {
			frames(1);
		}
		if (state() != state) {
			throw new AssertionError("state " + state() + " instead of " + state);
		}
	}

	/** Reads a field of the game's object, or a path of them such as "level.playerBoard". */
	public static Object get(Object o, String path) {
		String[] names = path.split("\\.");
		for (int i = 0; i < names.length && o != null; i++) {
			o = get(o, o.getClass(), names[i]);
		}
		return o;
	}

	private static Object get(Object o, Class<?> type, String name) {
		try {
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (NoSuchFieldException e) {
			if (type.getSuperclass() == null) {
				throw new AssertionError("no field " + name);
			}
			return get(o, type.getSuperclass(), name);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	/** A static field of one of the game's classes, as the emulator loaded it. */
	public Object getStatic(String className, String name) {
		try {
			Field f = Class.forName(className, true, world.getClass().getClassLoader())
					.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(null);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** A number in the game's front-end controller, such as "cursor" or "level.mapNumber". */
	public int world(String path) {
		return getInt(world, path);
	}

	public int getInt(Object o, String path) {
		return ((Number) get(o, path)).intValue();
	}

	/** Calls a method of the game's object; numbers are passed as ints. */
	public static Object call(Object o, String name, Object... args) {
		for (Class<?> type = o.getClass(); type != null; type = type.getSuperclass()) {
			for (Method m : type.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					try {
						m.setAccessible(true);
						return m.invoke(o, args);
					} catch (Exception e) {
						throw new AssertionError(e);
					}
				}
			}
		}
		throw new AssertionError("no method " + name);
	}

	static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
