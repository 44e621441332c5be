import javax.microedition.lcdui.Graphics;

/**
 * A creature on the map. state is 0 for a creature walking along its row, 1 for a creature
 * hatching on a nest, 2 for the bonus that a crushed creature leaves. setBoard must be called
 * before the first update.
 */
public class Pickup {
	
	public static PuzzleCanvas board;
	
	/**
	 * True on the 12-pixel tiles, where a creature moves 2 pixels an update; on the 8-pixel tiles
	 * it moves 1, so it always lands on cells.
	 */
	public static boolean largeTiles;
	
	/** Top-left pixel in map space. */
	public int[] position = new int[2];
	public byte state;
	
	/** -1 walks left, 1 walks right. */
	public int dir = 1;
	public boolean walking;
	public int frame;
	public long frameTime;
	public boolean hit;
	public boolean collected;
	
	public Pickup(int x, int y, byte state) {
		position[0] = x;
		position[1] = y;
		this.state = state;
		frameTime = System.currentTimeMillis();
	}
	
	public static void setBoard(PuzzleCanvas b) {
		board = b;
	}
	
	/**
	 * One play tick; px and py are the player's position in map space.
	 */
	public void update(int px, int py) {
		hit = false;
		if (System.currentTimeMillis() - frameTime >= 200) {
			frame++;
			frameTime = System.currentTimeMillis();
		}
		
		switch (state) {
		case 1:
			// Harmless while the hatching frames play once; the nest stays under the creature.
			if (frame >= board.tileVariants[1][0].length + board.tileVariants[1][1].length) {
				state = 0;
				frame = 0;
				board.drawTile(position[0] / board.tileWidth, position[1] / board.tileHeight, (byte) 5);
			}
			break;
			
		case 0:
			walk();
			for (int i = 0; i < board.movers.size(); i++) {
				Mover m = (Mover) board.movers.elementAt(i);
				if (overlaps(m.pixelX, m.pixelY)) {
					// Crushed by a box: the bonus takes its place.
					state = 2;
					frame = 0;
					return;
				}
			}
			hit = board.phase == 0 && overlaps(px, py);
			break;
			
		case 2:
			collected = overlaps(px, py);
			break;
		}
	}
	
	/**
	 * On a cell, goes on into the next one if it is floor, the player's or a nest, else turns back;
	 * stands where both sides are shut.
	 */
	private void walk() {
		if (position[0] % board.tileWidth == 0) {
			int col = position[0] / board.tileWidth;
			int row = position[1] / board.tileHeight;
			
			walking = canEnter(col + dir, row);
			if (!walking) {
				dir = -dir;
				walking = canEnter(col + dir, row);
			}
		}
		
		if (walking)
			position[0] += dir * (largeTiles ? 2 : 1);
	}
	
	private boolean canEnter(int col, int row) {
		if (col < 0 || col >= board.mapCols)
			return false;
		byte tile = board.map[col][row];
		return tile == 6 || tile == 7 || tile == 5;
	}
	
	/**
	 * Tile-sized boxes; the inequalities are strict, so touching edges do not count.
	 */
	private boolean overlaps(int x, int y) {
		return x < position[0] + board.tileWidth && x + board.tileWidth > position[0] &&
			y < position[1] + board.tileHeight && y + board.tileHeight > position[1];
	}
	
	public boolean hitsPlayer() {
		return hit;
	}
	
	public boolean isCollected() {
		return collected;
	}
	
	/**
	 * Takes the bonus off the map.
	 */
	public void collect() {
		board.pickups.removeElement(this);
	}
	
	public void draw(Graphics g) {
		ClippedSprite[] frames;
		int index = frame;
		
		if (state == 2) {
			frames = board.goalSprites;
		} else if (state == 1) {
			frames = board.tileVariants[1][0];
			if (index >= frames.length) {
				index -= frames.length;
				frames = board.tileVariants[1][1];
			}
		} else {
			frames = board.tileVariants[0][walking ? 1 : 0];
		}
		
		frames[index % frames.length].drawWrapped(g, position[0] + board.mapOffsetX, position[1] + board.mapOffsetY);
	}
}
