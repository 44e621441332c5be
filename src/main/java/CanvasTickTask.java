import java.util.TimerTask;

/**
 * TimerTask that passes each tick to the menu screen.
 */
public class CanvasTickTask extends TimerTask {
	
	/**
	 * Reference to the menu screen that receives the ticks.
	 */
	public MainMenuScreen screen;
	
    public CanvasTickTask(MainMenuScreen s) {
        screen = s;
    }
    
	/**
	 * Runs one tick of the menu screen.
	 */
	public void run() {
		// Runs on the Timer's own thread.
		screen.tick();
	}

}
