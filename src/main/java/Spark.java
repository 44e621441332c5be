import javax.microedition.lcdui.Canvas;

public class Spark {
	
	public static PuzzleCanvas board;
	
	public int pixelX;
	public int pixelY;
	
	public int phase;
	public byte dir;
	
	public Spark(int tx, int ty) {
		pixelX = tx * board.tileWidth;
		pixelY = ty * board.tileHeight;
		phase = 0;
		dir = Canvas.UP;
	}
	
	public static void setBoard(PuzzleCanvas b) {
		board = b;
	}

	/**
	 * Rises one pixel per tick for three ticks, then sinks until phase drops below zero, when it
	 * removes itself from sparks.
	 */
	public void move() {
		if (dir == Canvas.UP) {
			pixelY -= 1;
			phase += 1;
			if (phase >= 3)
				dir = Canvas.DOWN;
		}
		else {
			pixelY += 1;
			phase -= 1;
			if (phase < 0)
				board.sparks.removeElement(this);
		}
	}
}
