/*
 * Dies three times on the first level, scoring 20 before each death. Lives run 2, then 1, then 0,
 * and the score carries over to 60. At 0 lives the game-over state opens the high-score name form.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class LoseLifeTest
{
	/**
	 * These are game states: the game-over picture and the ready picture shown before a retry.
	 */
	private static final int DIED = 3, RETRY = 4;

	/**
	 * On the first level: the goal (+20), then down into the hole under the box, which falls on
	 * the player.
	 */
	private static void scoreAndDie(PuzzleCanvas game) throws Exception
	{
		Emulator.walk("RRRD");
		// Phase 1 is the dying animation, which starts once the box lands on the player.
		Emulator.waitFor("the dying animation", () -> game.phase == 1, 2000);
	}

	@Test
	public void aFallingBoxCostsALifeAndAtNoLivesAHighScoreOpensTheNameEntry() throws Exception
	{
		Emulator.startToMenu();
		final PuzzleCanvas game = Emulator.newGame();

		for (int lives = 2; lives > 0; lives--)
		{
			scoreAndDie(game);
			Emulator.waitFor("the ready picture", () -> game.state == RETRY, 10000);
			// Each death before the last shows the ready picture with one life fewer.
			assertEquals(lives, game.lives);
			Emulator.waitForPlay();
		}

		scoreAndDie(game);
		Emulator.waitFor("the game-over picture", () -> game.state == DIED, 10000);
		assertEquals(0, game.lives);
		Form entry = (Form)Emulator.expect(Form.class);
		assertEquals("New high score", entry.getTitle());
		// Three rounds of +20 make 60, so the score is not reset on a lost life.
		assertEquals(60, GameMidlet.instance.highScores.scores[0]);
		assertFalse(MainMenuScreen.mainMenu.getString(0).equals("Back"));
	}
}
