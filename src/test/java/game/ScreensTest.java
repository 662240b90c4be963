package game;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScreensTest {
	static Phone phone;

	@BeforeClass
	public static void start() {
		phone = Phone.start();
	}

	@Test
	public void titleOpensTheMenu() {
		phone.key('1');
		assertEquals(1, phone.state());
	}
}
