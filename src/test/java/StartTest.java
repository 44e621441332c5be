/*
 * Starts the MIDlet and checks the start-up sequence: two logos, then the splash screen, then the
 * main menu. The menu is reached through the splash's Menu command and must list seven entries in
 * a fixed order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
	@Test
	public void logosThenSplashThenTheMenuCommandOpensTheMainMenu() throws Exception
	{
		long started = System.currentTimeMillis();
		Emulator.start();
		MainMenuScreen screen = (MainMenuScreen)Emulator.current();

		// Two logos of 1.5 s each come before the splash.
		assertEquals(2, screen.phase);
		// Two 1.5-second logos mean the splash cannot appear before 3000 ms have passed.
		assertTrue(System.currentTimeMillis() - started >= 3000);

		Emulator.command("Menu");
		Emulator.expect(MainMenuScreen.mainMenu);
		// The seven entries must appear in this exact order.
		assertArrayEquals(new String[] { "New game", "Choose level", "High scores", "Settings", "Help", "About", "Exit" },
			Emulator.items(MainMenuScreen.mainMenu));
	}
}
