import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PlayTest
{
	@Test
	public void newGamePlaysTheFirstLevelToItsExitAndUnlocksTheNext() throws Exception
	{
		Emulator.startToMenu();
		PuzzleCanvas game = Emulator.newGame();
		assertEquals(1, Emulator.intField(game, "goalCount"));

		// The goal is the first cell to the right: +20 and a spark.
		Emulator.walk("R");
		assertEquals(20, Emulator.intField(game, "score"));
		assertEquals(1, Emulator.intField(game, "boxesOnGoal"));
		assertEquals(1, game.markers.size());
		// Every goal is filled, so the exit at the row's end opens.
		assertEquals(3, game.map[7][2]);

		// Leaving the cell under the box lets it fall into the freed cell and on into the hole.
		Emulator.walk("RRR");
		Emulator.waitFor("the box to land", () -> game.movers.isEmpty(), 2000);
		assertEquals(0, game.map[4][3]);
		assertEquals(6, game.map[4][1]);

		// Key 6 walks right too; MicroEmulator's phone gives it no game action, so the player walks
		// on after its release, here onto the exit.
		Emulator.key(Canvas.KEY_NUM6);
		Emulator.waitFor("the next level's intro", () -> game.state == 5, 3000);
		assertEquals(70, Emulator.intField(game, "score"));
		Emulator.waitForPlay();
		assertEquals(1, PuzzleCanvas.maxLevelReached);
		assertEquals(1, Emulator.storedByte("levels"));
	}
}
