import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Boxes and nests that land or are pushed, on levels 3 to 5 (indices 2 to 4), each picked from Choose level. Map cells count
 * the border that loadLevel adds, so inner cell (c, r) is map[c + 1][r + 1].
 */
public class BoxTest
{
	private static final byte CREATURE = 0, HATCHING = 1, BONUS = 2;

	@BeforeClass
	public static void start() throws Exception
	{
		Emulator.startToMenu();
	}

	private static Pickup onlyPickup(PuzzleCanvas game)
	{
		assertEquals(1, game.pickups.size());
		return (Pickup)game.pickups.elementAt(0);
	}

	@Test
	public void aBoxThatLandsOnACreatureLeavesABonusWorthTen() throws Exception
	{
		PuzzleCanvas game = Emulator.playLevel(2);
		Pickup creature = onlyPickup(game);
		assertEquals(CREATURE, creature.state);

		// Leaving the cell under the box lets it fall through the creature below.
		Emulator.walk("RRRR");
		Emulator.waitFor("the bonus", () -> creature.state == BONUS, 2000);
		Emulator.waitFor("the box to land", () -> game.movers.isEmpty(), 2000);
		assertEquals(0, game.map[4][4]);
		int score = Emulator.intField(game, "score");

		Emulator.walk("LD");
		assertEquals(score + 10, Emulator.intField(game, "score"));
		assertEquals(0, game.pickups.size());
		assertEquals(0, game.phase);
	}

	@Test
	public void aBoxThatLandsOnANestHatchesACreature() throws Exception
	{
		PuzzleCanvas game = Emulator.playLevel(3);
		assertEquals(0, game.pickups.size());

		Emulator.walk("RRRR");
		Emulator.waitFor("the hatching", () -> game.pickups.size() == 1, 2000);
		Pickup hatchling = onlyPickup(game);
		assertEquals(HATCHING, hatchling.state);
		assertEquals(4 * game.tileWidth, hatchling.position[0]);
		assertEquals(3 * game.tileHeight, hatchling.position[1]);

		Emulator.waitFor("the creature", () -> hatchling.state == CREATURE, 3000);
		// The box rests on the nest, which stays; the creature, shut in by rock, stands on it.
		Emulator.waitFor("the box to land", () -> game.movers.isEmpty(), 2000);
		assertEquals(0, game.map[4][2]);
		assertEquals(5, game.map[4][3]);
		assertEquals(false, hatchling.walking);
		assertEquals(0, game.phase);
	}

	@Test
	public void aPushedBoxSlidesIntoAFreeCellAndALandingNestHatches() throws Exception
	{
		PuzzleCanvas game = Emulator.playLevel(4);

		// Two cells of dirt, then the box: a rock under its next cell holds it there.
		Emulator.walk("RRR");
		Emulator.waitFor("the box to stop", () -> game.movers.isEmpty(), 2000);
		assertEquals(0, game.map[5][2]);

		// Leaving the second dirt cell let the nest above fall into the hole below it.
		Pickup hatchling = onlyPickup(game);
		assertEquals(HATCHING, hatchling.state);
		assertEquals(5, game.map[3][4]);

		// Pushed again, the box slides over a free cell and falls into it.
		Emulator.walk("R");
		Emulator.waitFor("the box to land", () -> game.movers.isEmpty(), 2000);
		assertEquals(6, game.map[6][2]);
		assertEquals(0, game.map[6][3]);
	}
}
