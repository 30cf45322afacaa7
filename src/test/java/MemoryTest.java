/*
 * Plays the memory game with a known deal: turning a matching pair keeps both cards open and takes
 * two from the cards left, while a non-matching pair leaves the count unchanged.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The memory card game (free-play entry 14). */
public class MemoryTest
{
	@Test
	public void aMatchingPairStaysOpenAndAMissTurnsBack() throws Exception
	{
		Game.start("memory", true, 37);
		GameCanvas.unlockedModes = 8;
		Game.choose(3);
		Game.choose(14);
		Game.waitUntilTurn();
		assertEquals(35, GameCanvas.roundState);
		assertEquals(36, GameCanvas.memoryCardsLeft);

		// A known deal on the 6x6 board: cards (0,0) and (1,0) are a pair, (2,0) and (4,0) are not
		Game.hold();
		for (int i = 0; i < 56; i++)
		{
			// Cells 0 and 1 both give 0, cell 2 gives 1 and cell 4 gives 2.
			GameCanvas.cardValues[i] = (i % 8 + i / 8 * 6) / 2 % 6;
		}
		GameCanvas.paused = false;

		turn(0, 0);
		turn(1, 0);
		Game.waitFor(() -> GameCanvas.firstFlipped == -1);
		assertTrue((GameCanvas.cellTypes[0] & 0x8000) != 0);
		assertTrue((GameCanvas.cellTypes[1] & 0x8000) != 0);
		assertEquals("one pair fewer", 34, GameCanvas.memoryCardsLeft);

		turn(2, 0);
		turn(4, 0);
		Game.waitFor(() -> GameCanvas.firstFlipped == -1);
		assertEquals(25, GameCanvas.cellTypes[2]);
		assertEquals(25, GameCanvas.cellTypes[4]);
		assertEquals(34, GameCanvas.memoryCardsLeft);
	}

	/**
	 * Moves the cursor to the card and presses fire to turn it.
	 */
	private static void turn(int col, int row)
	{
		Game.moveCursor(col, row);
		Game.press(Game.FIRE);
	}
}
