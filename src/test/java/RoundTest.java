import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A round of the gem game, through the quest's first cell (gameMode 0). */
public class RoundTest
{
	@Test
	public void aSwapThatLinesUpClearsAndRefillsAndOneThatDoesNotIsSwappedBack() throws Exception
	{
		Game.start("round", true, 37);
		Game.startQuestRound();
		assertEquals(0, GameCanvas.gameMode);

		// A known board where one swap lines up three 4s in column 1, rows 4 to 6
		Game.layBoard(41);
		int score = GameCanvas.score;

		Game.moveCursor(1, 6);
		Game.press(Game.FIRE);
		assertEquals(1, GameCanvas.roundState);
		Game.press(Game.RIGHT);
		Game.waitFor(() -> GameCanvas.roundState == 0 && GameCanvas.activeOverlayCount == 0);
		assertTrue("score rose", GameCanvas.score > score);
		// This checks cells 33, 41 and 49, which are column 1, rows 4 to 6.
		for (int i = 33; i < 50; i += 8)
		{
			// New tiles are of kinds 0 to 5.
			assertTrue("cell " + i + " refilled", GameCanvas.cellTypes[i] >= 0 && GameCanvas.cellTypes[i] < 6);
		}

		// Swapping the last two tiles of row 3 (2 3 -> 3 2) lines up nothing: they are swapped back
		score = GameCanvas.score;
		// Cells 30 and 31 are row 3, columns 6 and 7.
		int left = GameCanvas.cellTypes[30], right = GameCanvas.cellTypes[31];
		Game.swap(6, 3, Game.RIGHT);
		// An animation counter of 0 means the swap back has finished moving as well.
		Game.waitFor(() -> GameCanvas.roundState == 0 && GameCanvas.animCounter == 0);
		assertEquals(left, GameCanvas.cellTypes[30]);
		assertEquals(right, GameCanvas.cellTypes[31]);
		assertEquals(score, GameCanvas.score);
	}
}
