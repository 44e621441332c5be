/*
 * Checks every level string for a correct size, one player, one exit and at least one goal. It
 * then loads each level and checks the tile size, border, goal count and player position. Finally
 * it asserts that each of the nine tile values appears somewhere.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LevelsTest
{
	@Test
	public void everyLevelLoadsWithOnePlayerOneExitAndAGoal() throws Exception
	{
		Emulator.startToMenu();
		PuzzleCanvas game = Emulator.newGame();
		// Paused, the game's tick leaves the map alone while each level is loaded.
		Emulator.key(Canvas.KEY_STAR);
		Emulator.waitFor("the pause", () -> game.state == 2, 2000);
		boolean used[] = new boolean[9];

		for (short level = 0; level < PuzzleCanvas.levelData.length; level++)
		{
			String data = PuzzleCanvas.levelData[level];
			// The first two characters hold the column and row counts, so a 4 by 3 level is 14
			// characters long.
			int cols = data.charAt(0), rows = data.charAt(1);
			assertEquals("level " + level, 2 + cols * rows, data.length());
			int players = 0, exits = 0, goals = 0, player = -1;
			for (int i = 2; i < data.length(); i++)
			{
				int tile = data.charAt(i);
				// Tile values must lie from 0 to 8, or this index throws.
				used[tile] = true;
				if (tile == 7) { players++; player = i - 2; }
				if (tile == 3) exits++;
				if (tile == 4) goals++;
			}
			assertEquals("players on level " + level, 1, players);
			assertEquals("exits on level " + level, 1, exits);
			assertTrue("goals on level " + level, goals > 0);

			game.loadLevel(level);
			// Levels from 6 on use 8-wide tiles and no border; earlier ones use 12-wide tiles and
			// a one-cell border.
			boolean whole = level >= 6;
			int border = whole ? 0 : 1;
			assertEquals(whole ? 8 : 12, game.tileWidth);
			assertEquals(cols + 2 * border, game.mapCols);
			assertTrue("level " + level + " fits the screen", whole || cols <= 12);
			assertEquals(goals, Emulator.intField(game, "goalCount"));
			// In a 4-column level with a border and 12-wide tiles, index 5 is column 1, row 1, so
			// the player's x is 24.
			assertEquals((player % cols + border) * game.tileWidth, game.playerPos[0]);
			assertEquals((player / cols + border) * game.tileHeight, game.playerPos[1]);
		}

		for (int tile = 0; tile < used.length; tile++)
			assertTrue("tile " + tile + " is used", used[tile]);
	}
}
