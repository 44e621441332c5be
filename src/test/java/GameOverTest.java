/*
 * Loses every life to level 2's creature (index 1) without scoring, and checks that the game ends
 * on the main menu with no high score.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameOverTest
{
	@Test
	public void aCreatureCostsALifeAndAtNoLivesWithoutAHighScoreTheMainMenuShows() throws Exception
	{
		Emulator.startToMenu();
		PuzzleCanvas game = Emulator.playLevel(1);

		// Each life walks down through the dirt into the creature's row, without scoring.
		for (int lives = 2; lives >= 0; lives--)
		{
			Emulator.waitForPlay();
			Emulator.walk("RRRDD");
			// The game's phase turns 1 when the creature hits.
			Emulator.waitFor("the creature", () -> game.phase == 1, 5000);
			// This is a final copy of the loop counter, which the lambda needs.
			int left = lives;
			Emulator.waitFor("the life lost", () -> game.lives == left, 5000);
		}

		Emulator.expect(MainMenuScreen.mainMenu);
		assertEquals(0, game.lives);
		assertEquals("New game", MainMenuScreen.mainMenu.getString(0));
		assertEquals(0, GameMidlet.instance.highScores.scores[0]);
	}
}
