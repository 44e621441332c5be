/*
 * Picks Exit on the main menu and checks that the game's MIDlet is gone.
 */
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
	@Test
	public void exitEndsTheMidlet() throws Exception
	{
		Emulator.startToMenu();
		Emulator.select("Exit");

		// The menu's Exit item cancels the timer before shutting down.
		assertNull(GameMidlet.instance);
		assertTrue(!(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet));
	}
}
