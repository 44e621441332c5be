import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
		assertEquals(1, game.sparks.size());
		// Every goal is filled, so the exit at the row's end opens.
		assertEquals(3, game.map[7][2]);

		// Walking on, the spark rises over the filled goal, not over the player.
		int goalX = game.playerPos[0], goalY = game.playerPos[1];
		int drawn[] = { -1, -1 };
		game.boxSprite = new ClippedSprite(Image.createImage(1, 1), 0, 0, 1, 1, 0, 0) {
			public void drawWrapped(Graphics g, int x, int y) { drawn[0] = x; drawn[1] = y; }
		};
		int right = game.getKeyCode(Canvas.RIGHT);
		Emulator.display().keyPressed(right);
		Emulator.waitFor("a step off the goal", () -> game.playerPos[0] != goalX, 5000);
		game.paintPlay(Image.createImage(game.getWidth(), game.getHeight()).getGraphics());
		Emulator.display().keyReleased(right);
		assertEquals(goalX + game.mapOffsetX, drawn[0]);
		assertTrue(drawn[1] <= goalY - game.tileHeight + game.mapOffsetY);
		Emulator.waitFor("the step's end", () -> game.pendingMove == -1, 5000);

		// Leaving the cell under the box lets it fall into the freed cell and on into the hole.
		Emulator.walk("RR");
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
