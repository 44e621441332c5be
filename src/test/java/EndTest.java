/*
 * Plays the last level, walks seven cells right for a score of 70, and checks that the end picture
 * comes first and that a key on it opens the name entry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class EndTest
{
	@Test
	public void finishingTheLastLevelShowsTheEndPictureAndAKeyOpensTheNameEntry() throws Exception
	{
		Emulator.startToMenu();
		PuzzleCanvas game = Emulator.playLevel(PuzzleCanvas.levelData.length - 1);

		Emulator.walk("RRRRRRR");
		assertEquals(70, Emulator.intField(game, "score"));
		Emulator.waitFor("the end picture", () -> (Boolean)Emulator.field(game, "gameFinished"), 5000);
		assertTrue(game.endImage != null);
		// The end picture is still on the game canvas here, before any form shows.
		assertFalse(Emulator.current() instanceof Form);

		Emulator.key(Canvas.KEY_NUM5);
		Form entry = (Form)Emulator.expect(Form.class);
		assertEquals("New high score", entry.getTitle());
		// Index 0 of the scores is the top entry.
		assertEquals(70, GameMidlet.instance.highScores.scores[0]);
	}
}
