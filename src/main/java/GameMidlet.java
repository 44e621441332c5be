import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Owns the single running instance, the shared high-score screen and the game tick timer.
 */
public class GameMidlet extends MIDlet
{
	public static GameMidlet instance = null;
	public PuzzleCanvas gameCanvas = null;
	public TickTask tickTask;
	public HighScoreCanvas highScores;
	public Timer timer = null;
	
	public void startApp()
	{
		// startApp runs again after every pause; this guard keeps the setup to the first call
		// that completes.
		if (instance == null)
		{
			instance = this;

			try
			{
				StringTable.load("/local.bin");
			
				highScores = new HighScoreCanvas(this);

				PuzzleCanvas.loadMusic();
				Display.getDisplay(this).setCurrent(new MainMenuScreen(this, true));
			}
			catch (Exception e) 
		  	{
				e.printStackTrace();
				// Cleared so that the next startApp tries the setup again.
				instance = null;
				Alert alert = new Alert("An exception has occured", e.toString(), null, AlertType.ERROR);
				alert.setTimeout(Alert.FOREVER);
				Display.getDisplay(this).setCurrent(alert);
		  	}
		}
	}
	
	public void destroyApp(boolean unconditional) 
	{
		PuzzleCanvas.stopMusic(6);
	}
	
	public void pauseApp()
	{}
	
	public static void shutdown() 
	{
		if (instance.timer != null)
		{
			instance.timer.cancel();
			instance.timer = null;
		}

		// Call shutdown only while instance is set; it clears instance at the end.
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}
	
	public void startGame()
	{
		try
		{
			if (gameCanvas == null)
				gameCanvas = new PuzzleCanvas(this);
			else
				gameCanvas.startLevel(PuzzleCanvas.startingLevel);

			tickTask = new TickTask(gameCanvas);
			timer = new Timer();
			// The game ticks every 50 ms, starting 50 ms after this call.
			timer.schedule(tickTask, 50, 50);
			Display.getDisplay(this).setCurrent(gameCanvas);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Alert alert = new Alert("An exception has occured", e.toString(), null, AlertType.ERROR);
			// The error stays until dismissed, then a fresh menu without branding is shown.
			alert.setTimeout(Alert.FOREVER);
			Display.getDisplay(this).setCurrent(alert, new MainMenuScreen(this, false));
		}
	}
}
