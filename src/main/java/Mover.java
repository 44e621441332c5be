/*
 * Slides map tiles one cell at a time over board.map, keeping each live mover in board.movers and
 * writing through the shared static board. The constructor saves the starting cell's value into
 * tileUnder and marks the start and target cells. It also takes the first step and can start more
 * movers above the start cell, which can chain. Each move() call advances step pixels, and only on
 * an exact tile boundary does it decide again. It either falls, turns sideways or stops; stopping
 * writes tileUnder back and removes the mover from board.movers.
 */
import javax.microedition.lcdui.Canvas;

/**
 * Slides one tile across the map, `step` pixels per move() call: LEFT lowers pixelX, RIGHT raises
 * pixelX and DOWN raises pixelY. setBoard must be called before the first Mover is built, because
 * the constructor reads board.
 */
public class Mover {
	
	/**
	 * Shared by every Mover and read from the first constructor line on.
	 */
	public static PuzzleCanvas board;
	
	/**
	 * Pixel position of the tile's top-left corner; move() turns it back into cell indices by
	 * integer division only at tile boundaries.
	 */
	public int pixelX, pixelY;
	public int dir;
	
	/**
	 * move() decides again only when the position lands exactly on a multiple of the tile size, so
	 * the tile size must be a multiple of step. With 16-pixel tiles and step 8, a mover built at
	 * tx = 2 starts at pixelX 32 and steps to 40; the next move() goes to 48, and the one after
	 * that is aligned at cell 3.
	 */
	public static byte step = 8;
	
	/** Tile the mover covered; put back into the map when the mover stops. */
	public byte tileUnder;
	
	/**
	 * The target cell must exist: RIGHT needs tx + 1 < mapCols, LEFT needs tx > 0, and DOWN
	 * needs ty + 1 < mapRows. Nested constructor calls can start a chain of further movers before
	 * this one takes its first step.
	 */
	public Mover(int tx, int ty, int d) {
		pixelX = tx * board.tileWidth;
		pixelY = ty * board.tileHeight;
		dir = d;
		// Read before clearTile so the start cell's original value survives until the mover stops.
		tileUnder = board.map[tx][ty];
		board.clearTile(tx, ty);
		// Added before the switch, so movers made by the nested constructor calls below come after
		// this one in the vector.
		board.movers.addElement(this);
			
		switch (dir) {
		case Canvas.RIGHT:
			// Both the vacated cell and the destination get marker values, which move() and the
			// spawn checks of other movers test for.
			board.map[tx][ty] = 15;
			board.map[tx + 1][ty] = 17;
			
			// Starts a RIGHT mover at (tx - 1, ty - 1) only when that cell is 0 and the cell below
			// it is 0 or 5.
			if (ty > 0) {
				byte tr = board.map[tx][ty - 1];
				if (tr == 6 || tr == 15) {
					if (tx > 0) {
						byte tl = board.map[tx - 1][ty];
						byte tu = board.map[tx - 1][ty - 1];
						if (tu == 0 &&
								(tl == 0 || tl == 5))
							new Mover(tx - 1, ty - 1, Canvas.RIGHT);
					}
				}
			}
			
			// The constructor already takes the first step, so the first move() call is off-grid
			// and does not decide again at the start cell.
			pixelX += step;
			break;
			
		case Canvas.LEFT:
			board.map[tx][ty] = 15;
			board.map[tx - 1][ty] = 17;
			
			if (ty > 0) {
				byte tl = board.map[tx][ty - 1];
				if (tl == 6 || tl == 15) {
					if (tx < board.mapCols - 1) {
						byte tr = board.map[tx + 1][ty];
						byte tu = board.map[tx + 1][ty - 1];
						if (tu == 0 &&
								(tr == 0 || tr == 5))
							new Mover(tx + 1, ty - 1, Canvas.LEFT);
					}
				}
			}
			
			pixelX -= step;
			break;
			
		case Canvas.DOWN:
			board.map[tx][ty] = 16;
			board.map[tx][ty + 1] = 17;
			
			if (ty > 0) {
				byte tr = board.map[tx][ty - 1];
				// A mover is spawned straight above unless that cell is 0, or is 5 with no pickup.
				// Cells 6 and 15 instead try a RIGHT mover on the left, then a LEFT mover on the
				// right.
				if (tr != 0 && (
						tr != 5 || board.hasPickupAt(pixelX, pixelY - board.tileHeight))) {
					if ((tr == 6 || tr == 15)) {
						if (tx > 0 && board.map[tx - 1][ty - 1] == 0
								&& (board.map[tx - 1][ty] == 0 || board.map[tx - 1][ty] == 5))
							new Mover(tx - 1, ty - 1, Canvas.RIGHT);
						else if (tx < board.mapCols - 1) {
							byte tt = board.map[tx + 1][ty];
							byte tu = board.map[tx + 1][ty - 1];

							if (tu == 0 && (tt == 0 
									|| tt == 5))
								new Mover(tx + 1, ty - 1, Canvas.LEFT);
						}
					}
				}
				else 
					new Mover(tx, ty - 1, Canvas.DOWN);
			}
			
			// Taking the first step here keeps the next alignment at row ty + 1, so move() can
			// read the cell above without a bounds check.
			pixelY += step;
			break;
		}
	}
	
	public static void setBoard(PuzzleCanvas b) {
		board = b;
	}
	
	/**
	 * Advances one step per call, or at a tile boundary picks the next action. Each case first
	 * tries to fall, then to run sideways, and breaks out as soon as one works; when none of them
	 * applies, control reaches the stop code at the end of the case.
	 */
	public void move() {
		int tx, ty;
		switch (dir) {
		case Canvas.LEFT:
			if (pixelX % board.tileHeight == 0) {
				tx = pixelX / board.tileWidth;
				ty = pixelY / board.tileHeight;

				// For LEFT, tx is the cell just entered and tx + 1 is the cell left behind; a 15
				// there becomes 6. If the cell above that 6 is 0, a DOWN mover starts for the cell
				// above.
				if (board.map[tx + 1][ty] == 15)
					board.map[tx + 1][ty] = 6;
			
				if (board.map[tx + 1][ty] == 6) {
					if (ty > 0 && board.map[tx + 1][ty - 1] == 0)
						new Mover(tx + 1, ty - 1, Canvas.DOWN);
				}
							
				// On the bottom row no fall or sideways run is tried, so the mover always stops
				// there.
				if (ty < board.mapRows - 1) {
					byte b = board.map[tx][ty + 1];
					// If the cell below holds 6 or 16, the mover turns to DOWN, re-marks its
					// cells, repeats the constructor's spawn checks above itself and takes its
					// first downward step.
					if (b == 6 || b == 16) {
						board.map[tx][ty] = 16;
						board.map[tx][ty + 1] = 17;
						dir = Canvas.DOWN;

						if (ty > 0) {
							byte tr = board.map[tx][ty - 1];
							if (tr != 0 && (
									tr != 5 || board.hasPickupAt(pixelX, pixelY - board.tileHeight))) {
								if ((tr == 6 || tr == 15)) {
									if (tx > 0 && board.map[tx - 1][ty - 1] == 0
											&& (board.map[tx - 1][ty] == 0 || board.map[tx - 1][ty] == 5))
										new Mover(tx - 1, ty - 1, Canvas.RIGHT);
									else if (tx < board.mapCols - 1) {
										byte tt = board.map[tx + 1][ty];
										byte tu = board.map[tx + 1][ty - 1];

										if (tu == 0 && (tt == 0 
												|| tt == 5))
											new Mover(tx + 1, ty - 1, Canvas.LEFT);
									}
								}
							}
							else 
								new Mover(tx, ty - 1, Canvas.DOWN);
						}

						pixelY += step;
						break;
					}
					else if (b == 5 && !board.hasPickupAt(pixelX, pixelY + board.tileHeight))
						board.pickups.addElement(new Pickup(pixelX, pixelY + board.tileHeight, (byte) 1));
					
					// A sideways run is tried only when the carried value is not 5 and the cell
					// below is 0, 17 or 5.
					if (tileUnder != 5 && (b == 0 || 
							b == 17 || b == 5)) {
						// For LEFT, carrying on left is tried before reversing. It needs 6 or 15
						// beside the mover and 6, 16 or 15 diagonally below on that side.
						if (tx > 0) {
							byte tl = board.map[tx - 1][ty];
							byte tdl = board.map[tx - 1][ty + 1];
							if ((tl == 6 || tl == 15)
								&& (tdl == 6 || tdl == 16
										|| tdl == 15)) {
								board.map[tx][ty] = 15;
								board.map[tx - 1][ty] = 17;

								pixelX -= step;
								
								if (ty > 0) {
									byte tt = board.map[tx][ty - 1];
									
									if ((tt == 6 || tt == 15) 
											&& tx < board.mapCols - 1) {
										byte tr = board.map[tx + 1][ty];
										byte tu = board.map[tx + 1][ty - 1];
										if (tu == 0
												&& (tr == 0 || tr == 5))
											new Mover(tx + 1, ty - 1, Canvas.LEFT);
									}
								}
								break;
							}
						}
						if (tx < board.mapCols - 1) {
							byte tr = board.map[tx + 1][ty];
							byte tdr = board.map[tx + 1][ty + 1];
						
							if ((tr == 6 || tr == 15)
									&& (tdr == 6 || tdr == 16
											|| tdr == 15)) {
								board.map[tx][ty] = 15;
								board.map[tx + 1][ty] = 17;
								dir = Canvas.RIGHT;

								if (ty > 0) {
									byte tl = board.map[tx][ty - 1];
									
									if ((tl == 6 || tl == 15)
											&& tx > 0) {
										byte tt = board.map[tx - 1][ty];
										byte tu = board.map[tx - 1][ty - 1];
										if (tu == 0 
										&& (tt == 0 || tt == 5))
											new Mover(tx - 1, ty - 1, Canvas.RIGHT);
									}
								}

								pixelX += step;
	
								break;
							}
						}
					}
				}
				
				// Stop: the carried value goes back into the map and is redrawn, and the mover
				// leaves board.movers.
				board.map[tx][ty] = tileUnder;
				board.drawTile(tx, ty, tileUnder);
				board.movers.removeElement(this);
			}
			else
				pixelX -= step;
			break;
			
		case Canvas.RIGHT:
			if (pixelX % board.tileHeight == 0) {
				tx = pixelX / board.tileWidth;
				ty = pixelY / board.tileHeight;

				// Mirror of the LEFT case: tx - 1 is the cell left behind.
				if (board.map[tx - 1][ty] == 15)
					board.map[tx - 1][ty] = 6;
				
				if (board.map[tx - 1][ty] == 6) {
					if (ty > 0 && board.map[tx - 1][ty - 1] == 0)
						new Mover(tx - 1, ty - 1, Canvas.DOWN);
				}
							
				if (ty < board.mapRows - 1) {
					byte b = board.map[tx][ty + 1];
					if (b == 6 || b == 16) {
						board.map[tx][ty] = 16;
						board.map[tx][ty + 1] = 17;
						dir = Canvas.DOWN;

						if (ty > 0) {
							byte tr = board.map[tx][ty - 1];
							if (tr != 0 && (
									tr != 5 || board.hasPickupAt(pixelX, pixelY - board.tileHeight))) {
								if ((tr == 6 || tr == 15)) {
									if (tx > 0 && board.map[tx - 1][ty - 1] == 0
											&& (board.map[tx - 1][ty] == 0 || board.map[tx - 1][ty] == 5))
										new Mover(tx - 1, ty - 1, Canvas.RIGHT);
									else if (tx < board.mapCols - 1) {
										byte tt = board.map[tx + 1][ty];
										byte tu = board.map[tx + 1][ty - 1];

										if (tu == 0 && (tt == 0 
												|| tt == 5))
											new Mover(tx + 1, ty - 1, Canvas.LEFT);
									}
								}
							}
							else 
								new Mover(tx, ty - 1, Canvas.DOWN);
						}

						pixelY += step;
						break;
					}
					else if (b == 5 && !board.hasPickupAt(pixelX, pixelY + board.tileHeight))
						board.pickups.addElement(new Pickup(pixelX, pixelY + board.tileHeight, (byte) 1));

					// For RIGHT, carrying on right is tried before reversing to the left.
					if (tileUnder != 5 && (b == 0 || 
							b == 17 || b == 5)) {
						if (tx < board.mapCols - 1) {
							byte tr = board.map[tx + 1][ty];
							byte tdr = board.map[tx + 1][ty + 1];
						
							if ((tr == 6 || tr == 15)
								&& (tdr == 6 || tdr == 16
										|| tdr == 15)) {
								board.map[tx][ty] = 15;
								board.map[tx + 1][ty] = 17;

								if (ty > 0) {
									byte tt = board.map[tx][ty - 1];
									
									if ((tt == 6 || tt == 15) 
											&& tx > 0) {
										byte tl = board.map[tx - 1][ty];
										byte tu = board.map[tx - 1][ty - 1];
										if (tu == 0
												&& (tl == 0 || tl == 5))
											new Mover(tx - 1, ty - 1, Canvas.RIGHT);
									}
								}
								pixelX += step;
								break;
							}
						}
						if (tx > 0) {
							byte tl = board.map[tx - 1][ty];
							byte tdl = board.map[tx - 1][ty + 1];
							if ((tl == 6 || tl == 15)
									&& (tdl == 6 || tdl == 16
											|| tdl == 15)) {
								// Reversing to LEFT sets dir, so the next call takes the LEFT
								// branch.
								board.map[tx][ty] = 15;
								board.map[tx - 1][ty] = 17;
								dir = Canvas.LEFT;

								if (ty > 0) {
									byte tr = board.map[tx][ty - 1];
									
									if ((tr == 6 || tr == 15)
											&& tx < board.mapCols - 1) {
										byte tt = board.map[tx + 1][ty];
										byte tu = board.map[tx + 1][ty - 1];
										if (tu == 0 
										&& (tt == 0 || tt == 5))
											new Mover(tx + 1, ty - 1, Canvas.LEFT);
									}
								}

								pixelX -= step;
	
								break;
							}
						}
					}
				}
				
				board.map[tx][ty] = tileUnder;
				board.drawTile(tx, ty, tileUnder);
				board.movers.removeElement(this);
			}
			else
				pixelX += step;
			break;
			
		case Canvas.DOWN:
			// A DOWN mover is always aligned at row 1 or lower, because it took a step down before
			// this check. That is why ty - 1 is read without a bounds check.
			if (pixelY % board.tileHeight == 0) {
				tx = pixelX / board.tileWidth;
				ty = pixelY / board.tileHeight;
				
				if (board.map[tx][ty - 1] == 16)
					board.map[tx][ty - 1] = 6;
				
				if (ty < board.mapRows - 1) {
					byte b = board.map[tx][ty + 1];
					// Unlike the sideways cases, a falling mover also keeps falling onto a 7.
					if (b == 6 || b == 7 ||
										b == 16) {
						board.map[tx][ty] = 16;
						board.map[tx][ty + 1] = 17;

						if (ty > 0) {
							byte tr = board.map[tx][ty - 1];
							if (tr != 0 && (
									tr != 5 || board.hasPickupAt(pixelX, pixelY - board.tileHeight))) {
								if ((tr == 6 || tr == 15)) {
									if (tx > 0 && board.map[tx - 1][ty - 1] == 0
											&& (board.map[tx - 1][ty] == 0 || board.map[tx - 1][ty] == 5))
										new Mover(tx - 1, ty - 1, Canvas.RIGHT);
									else if (tx < board.mapCols - 1) {
										byte tt = board.map[tx + 1][ty];
										byte tu = board.map[tx + 1][ty - 1];

										if (tu == 0 && (tt == 0 
												|| tt == 5))
											new Mover(tx + 1, ty - 1, Canvas.LEFT);
									}
								}
							}
							else 
								new Mover(tx, ty - 1, Canvas.DOWN);
						}

						pixelY += step;
						break;
					}
					else if (b == 5 && !board.hasPickupAt(pixelX, pixelY + board.tileHeight))
						board.pickups.addElement(new Pickup(pixelX, pixelY + board.tileHeight, (byte) 1));
					
					if (tileUnder != 5 && (b == 0 || 
							b == 17 || b == 5)) {
						// For DOWN, running right is tried before running left.
						if (tx < board.mapCols - 1) {
							byte tr = board.map[tx + 1][ty];
							byte tdr = board.map[tx + 1][ty + 1];
						
							if ((tr == 6 || tr == 15)
								&& (tdr == 6 || tdr == 16
										|| tdr == 15)) {
								board.map[tx][ty] = 15;
								board.map[tx + 1][ty] = 17;
								dir = Canvas.RIGHT;

								if (ty > 0) {
									byte tl = board.map[tx][ty - 1];
									
									if ((tl == 6 || tl == 15)
											&& tx > 0) {
										byte tt = board.map[tx - 1][ty];
										byte tu = board.map[tx - 1][ty - 1];
										if (tu == 0 
										&& (tt == 0 || tt == 5))
											new Mover(tx - 1, ty - 1, Canvas.RIGHT);
									}
								}

								pixelX += step;
	
								break;
							}
						}
						if (tx > 0) {
							byte tl = board.map[tx - 1][ty];
							byte tdl = board.map[tx - 1][ty + 1];
							if ((tl == 6 || tl == 15)
									&& (tdl == 6 || tdl == 16
											|| tdl == 15)) {
								board.map[tx][ty] = 15;
								board.map[tx - 1][ty] = 17;
								dir = Canvas.LEFT;

								if (ty > 0) {
									byte tr = board.map[tx][ty - 1];
									
									if ((tr == 6 || tr == 15)
											&& tx < board.mapCols - 1) {
										byte tt = board.map[tx + 1][ty];
										byte tu = board.map[tx + 1][ty - 1];
										if (tu == 0 
										&& (tt == 0 || tt == 5))
											new Mover(tx + 1, ty - 1, Canvas.LEFT);
									}
								}

								pixelX -= step;
	
								break;
							}
						}
					}
				}
				
				board.map[tx][ty] = tileUnder;
				// A carried 5 comes back as a Pickup at the mover's pixel position instead of a
				// redrawn tile.
				if (tileUnder == 5)
					board.pickups.addElement(new Pickup(pixelX, pixelY, (byte) 1));
				else
					board.drawTile(tx, ty, tileUnder);
				board.movers.removeElement(this);
			}
			else
				pixelY += step;
			break;
		}
	}
	
	/**
	 * Reports overlap only while board.phase is 0. It treats the mover and the player as
	 * tile-sized boxes and uses strict comparisons, so boxes that only touch do not count. With
	 * 16-pixel tiles, pixelX 32 and player x 48, the test 48 > 48 fails, so there is no collision.
	 */
	public boolean collidesWithPlayer() {
		if (board.phase != 0)
			return false;
		if (pixelX < board.playerPos[0] + board.tileWidth && pixelX + board.tileWidth > board.playerPos[0] &&
			pixelY < board.playerPos[1] + board.tileHeight && pixelY + board.tileHeight > board.playerPos[1]) {
			return true;
		}
		return false;
	}
}
