/*
 * Both tests share one game, started once with New game, and each begins by waiting for play.
 * Since both tests use the same game, the restart test reads the start column during its own run.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Pausing and the main menu during a game on the first level.
 */
public class GameMenuTest
{
	/**
	 * These match the game's state values that the waits poll.
	 */
	private static final int PLAY = 1, PAUSED = 2;

	@BeforeClass
	public static void start() throws Exception
	{
		Emulator.startToMenu();
		Emulator.newGame();
	}

	@Test
	public void starPausesAndResumesAndTheMenusBackItemResumes() throws Exception
	{
		PuzzleCanvas game = Emulator.waitForPlay();
		// The star key toggles between play and pause.
		Emulator.key(Canvas.KEY_STAR);
		Emulator.waitFor("the pause", () -> game.state == PAUSED, 2000);
		Emulator.key(Canvas.KEY_STAR);
		Emulator.waitFor("play again", () -> game.state == PLAY, 2000);

		// Leaving the game screen pauses; Back, the menu's first item, resumes.
		Emulator.command("Menu");
		Emulator.expect(MainMenuScreen.mainMenu);
		Emulator.waitFor("the pause", () -> game.state == PAUSED, 2000);
		// While a game runs, the first item reads Back, and after game over it reads New game.
		assertEquals("Back", MainMenuScreen.mainMenu.getString(0));
		Emulator.select("Back");
		Emulator.expect(game);
		assertEquals(PLAY, game.state);
	}

	@Test
	public void restartLevelCostsALifeAndRestartsTheLevel() throws Exception
	{
		PuzzleCanvas game = Emulator.waitForPlay();
		// Recorded before walking, so the restart can be checked against it.
		int startX = game.playerPos[0];
		Emulator.walk("RR");
		Emulator.command("Menu");
		Emulator.expect(MainMenuScreen.mainMenu);
		Emulator.select("Restart level");
		Emulator.expect(game);
		Emulator.waitFor("the ready picture", () -> game.state == 4, 10000);
		// The restart leaves one life fewer than the start, puts the player back at the starting
		// column and clears the count of boxes on goals.
		assertEquals(2, game.lives);
		assertEquals(startX, game.playerPos[0]);
		assertEquals(0, Emulator.intField(game, "boxesOnGoal"));
	}
}
