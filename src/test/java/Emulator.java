import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs GameMidlet in MicroEmulator's headless phone, in this JVM, and works its screens as a
 * player does: soft-key commands, list items and keys.
 */
public class Emulator
{
	/** Starts the MIDlet and waits, past the logos, for the splash. */
	public static void start() throws Exception
	{
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
			"--propertiesjad", "src/main/game.jad", "GameMidlet" });
		waitFor("the splash", () -> current() instanceof MainMenuScreen && ((MainMenuScreen)current()).menuReady, 10000);
	}

	/** Starts the MIDlet and opens the main menu with a key on the splash. */
	public static void startToMenu() throws Exception
	{
		start();
		key(Canvas.KEY_NUM5);
		expect(MainMenuScreen.mainMenu);
	}

	public static Displayable current()
	{
		return GameMidlet.instance == null ? null : Display.getDisplay(GameMidlet.instance).getCurrent();
	}

	public static void waitFor(String what, BooleanSupplier done, long millis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + millis;
		while (!done.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what + "; showing " + current());
			Thread.sleep(5);
		}
	}

	static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Fires the soft-key command with this label on the current screen. */
	public static void command(String label) throws Exception
	{
		Displayable screen = current();
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		Vector list = (Vector)commands.invoke(screen);
		for (int i = 0; i < list.size(); i++)
		{
			Command c = (Command)list.elementAt(i);
			if (c.getLabel().equals(label))
			{
				display().commandAction(c, screen);
				return;
			}
		}
		fail("no command " + label + " on " + screen);
	}

	/** Picks the item with this text in the list on screen. */
	public static void select(String item)
	{
		List list = (List)current();
		for (int i = 0; i < list.size(); i++)
		{
			if (list.getString(i).equals(item))
			{
				list.setSelectedIndex(i, true);
				display().commandAction(List.SELECT_COMMAND, list);
				return;
			}
		}
		fail("no item " + item);
	}

	public static String[] items(List list)
	{
		String items[] = new String[list.size()];
		for (int i = 0; i < items.length; i++)
			items[i] = list.getString(i);
		return items;
	}

	/** Presses and releases a key on the current screen. */
	public static void key(int keyCode)
	{
		display().keyPressed(keyCode);
		display().keyReleased(keyCode);
	}

	public static PuzzleCanvas game()
	{
		return GameMidlet.instance.gameCanvas;
	}

	/** Picks New game on the main menu and waits for play. */
	public static PuzzleCanvas newGame() throws Exception
	{
		select("New game");
		return waitForPlay();
	}

	/**
	 * Opens the main menu (with the game's Menu command while a game runs), unlocks the level
	 * and picks it from Choose level; waits for play.
	 */
	public static PuzzleCanvas playLevel(int level) throws Exception
	{
		if (game() != null && current() == game())
			command("Menu");
		expect(MainMenuScreen.mainMenu);
		PuzzleCanvas.maxLevelReached = (byte)level;
		select("Choose level");
		levelList(null);
		select("Level " + (level + 1));
		waitFor("the intro", () -> game() != null && game().state == 5, 5000);
		return waitForPlay();
	}

	/** Waits for a level list other than the old one, and returns it. */
	public static List levelList(List old) throws InterruptedException
	{
		waitFor("the level list", () -> current() instanceof List
			&& current() != MainMenuScreen.mainMenu && current() != old, 5000);
		return (List)current();
	}

	/** Waits until the game screen takes keys: the level's intro is over and play has begun. */
	public static PuzzleCanvas waitForPlay() throws Exception
	{
		waitFor("play", () -> game() != null && current() == game() && game().state == 1 && game().phase == 0, 20000);
		return game();
	}

	/**
	 * Walks one cell with the arrow key of a game action (Canvas.LEFT and so on), holding the key
	 * until the step starts, as a player does; waits until the step is over.
	 */
	public static void step(int action) throws Exception
	{
		PuzzleCanvas game = game();
		int x = game.playerPos[0], y = game.playerPos[1];
		int code = game.getKeyCode(action);
		display().keyPressed(code);
		waitFor("a step", () -> game.playerPos[0] != x || game.playerPos[1] != y || game.state != 1, 5000);
		display().keyReleased(code);
		waitFor("the step's end", () -> game.pendingMove == -1 || game.state != 1, 5000);
	}

	/** Walks a path of steps: L, R, U and D. */
	public static void walk(String path) throws Exception
	{
		for (int i = 0; i < path.length(); i++)
			step(new int[] { Canvas.LEFT, Canvas.RIGHT, Canvas.UP, Canvas.DOWN }["LRUD".indexOf(path.charAt(i))]);
	}

	/** A private field of the game's own objects, such as the score. */
	public static Object field(Object owner, String name)
	{
		try
		{
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	public static int intField(Object owner, String name)
	{
		return ((Number)field(owner, name)).intValue();
	}

	/** The first byte of record 1 in a record store. */
	public static byte storedByte(String store) throws Exception
	{
		RecordStore rs = RecordStore.openRecordStore(store, false);
		byte data[] = rs.getRecord(1);
		rs.closeRecordStore();
		return data[0];
	}

	/** Waits until this screen shows; the emulator sets screens on its own thread. */
	public static void expect(Displayable screen) throws InterruptedException
	{
		waitFor(screen.toString(), () -> current() == screen, 5000);
	}

	/** Waits until a screen of this type shows, and returns it. */
	public static Displayable expect(Class type) throws InterruptedException
	{
		waitFor(type.getName(), () -> type.isInstance(current()), 5000);
		return current();
	}
}
