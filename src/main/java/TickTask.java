import java.util.TimerTask;

/**
 * TimerTask that passes each tick to the game logic.
 */
public class TickTask extends TimerTask {
	
	/**
	 * Reference to the game logic that receives the ticks.
	 */
	public PuzzleCanvas board;
		
	/**
	 * Stores the game logic and records the current time as its start time.
	 */
    public TickTask(PuzzleCanvas b) {
        board = b;
        // Set at construction, so any delay before the timer first fires counts toward the state
        // time.
        board.stateStartTime = System.currentTimeMillis();
    }
    
	/**
	 * Runs one update of the game logic.
	 */
	public void run() {
		// Runs on the Timer's own thread.
		board.update();
	}

}
