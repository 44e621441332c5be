/*
 * Walks the main menu's screens on one emulator, which all tests share because it is started once
 * per class. Each test returns to the main menu so the next one can start there. Settings and high
 * scores are written to record storage. Each test proves the write by building a fresh
 * MainMenuScreen or HighScoreCanvas and reading the values back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The main menu's screens, before any game is started; each test ends on the main menu.
 */
public class MenuTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Emulator.startToMenu();
	}

	/**
	 * Uses the current screen's Back command and waits until the main menu is shown again.
	 */
	private static void back() throws Exception
	{
		Emulator.command("Back");
		Emulator.expect(MainMenuScreen.mainMenu);
	}

	/** Saves the name on the entry form and waits for the table. */
	private static void save() throws Exception
	{
		Emulator.expect(Form.class);
		Emulator.command("Save");
		Emulator.expect(GameMidlet.instance.highScores);
	}

	@Test
	public void settingsSaveKeepsTheByteInRmsAndANewMenuScreenReadsItBack() throws Exception
	{
		Emulator.select("Settings");
		Emulator.expect(MainMenuScreen.settingsForm);
		// Index 0 is the title-music choice; clearing it leaves the other choices as they were.
		MainMenuScreen.settingsChoices.setSelectedIndex(0, false);
		Emulator.command("Save");
		Emulator.expect(MainMenuScreen.mainMenu);

		// Music (2) and paused (4) stay set; title music (1) is off.
		assertEquals(6, Emulator.storedByte("settings"));

		// The flag is set on purpose so that the assertion below shows the constructor reloading
		// it from the stored byte.
		PuzzleCanvas.titleMusicOn = true;
		new MainMenuScreen(GameMidlet.instance, false);
		assertFalse(PuzzleCanvas.titleMusicOn);
		assertFalse(MainMenuScreen.settingsChoices.isSelected(0));
		assertTrue(MainMenuScreen.settingsChoices.isSelected(1));
		// Building the screen does not switch back to the menu here, so the menu is set current
		// again for the next test.
		Display.getDisplay(GameMidlet.instance).setCurrent(MainMenuScreen.mainMenu);
		Emulator.expect(MainMenuScreen.mainMenu);
	}

	@Test
	public void highScoresShowSixEntriesAndANewScoreIsStoredWithTheTypedName() throws Exception
	{
		Emulator.select("High scores");
		HighScoreCanvas table = GameMidlet.instance.highScores;
		Emulator.expect(table);
		// An empty table holds six placeholder names.
		assertArrayEquals(new String[] { "---", "---", "---", "---", "---", "---" }, table.names);
		back();

		// A score that places returns true and opens the name form at once.
		assertTrue(table.insertScore(50, MainMenuScreen.mainMenu));
		Emulator.expect(Form.class);
		assertEquals("Place 1, score 50. Your name:", table.nameField.getLabel());
		table.nameField.setString("ANNA");
		Emulator.command("Save");
		Emulator.expect(table);

		// An equal score ranks below the older one; an empty name is kept as one space.
		assertTrue(table.insertScore(50, MainMenuScreen.mainMenu));
		assertEquals(1, table.newEntryIndex);
		save();
		assertTrue(table.insertScore(60, MainMenuScreen.mainMenu));
		assertEquals(0, table.newEntryIndex);
		table.nameField.setString("BO");
		save();
		// A score of 0 only ties the empty entries, and ties rank below older ones, so it does not
		// place.
		assertFalse(table.insertScore(0, MainMenuScreen.mainMenu));

		// A new table reads its names and scores back from storage, which proves the saves were
		// written.
		HighScoreCanvas stored = new HighScoreCanvas(GameMidlet.instance);
		assertArrayEquals(new String[] { "BO", "ANNA", " ", "---", "---", "---" }, stored.names);
		assertArrayEquals(new int[] { 60, 50, 50, 0, 0, 0 }, stored.scores);
		back();
	}

	@Test
	public void chooseLevelListsTheUnlockedLevelsAndBack() throws Exception
	{
		Emulator.select("Choose level");
		List levels = Emulator.levelList(null);
		assertEquals("Choose level", levels.getTitle());
		assertArrayEquals(new String[] { "Level 1", "Back" }, Emulator.items(levels));
		Emulator.select("Back");
		Emulator.expect(MainMenuScreen.mainMenu);

		// The list offers one entry beyond the highest level reached, so 2 gives three levels.
		PuzzleCanvas.maxLevelReached = 2;
		Emulator.select("Choose level");
		assertArrayEquals(new String[] { "Level 1", "Level 2", "Level 3", "Back" }, Emulator.items(Emulator.levelList(levels)));
		Emulator.select("Back");
		Emulator.expect(MainMenuScreen.mainMenu);
		// Restores the value so that other tests see only the first level unlocked.
		PuzzleCanvas.maxLevelReached = 0;
	}

	@Test
	public void helpAndAboutOpenAndGoBack() throws Exception
	{
		Emulator.select("Help");
		Emulator.expect(MainMenuScreen.helpForm);
		assertEquals("Help", MainMenuScreen.helpForm.getTitle());
		back();

		Emulator.select("About");
		Emulator.expect(MainMenuScreen.aboutForm);
		String text = ((StringItem)MainMenuScreen.aboutForm.get(0)).getText();
		// The version is expected on a line of its own in the About text.
		assertTrue(text, text.contains("\n1.0.0\n"));
		back();
	}
}
