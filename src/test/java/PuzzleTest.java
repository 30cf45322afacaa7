import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

/** A puzzle level (the quest's gameMode-4 cell) with undo and redo. */
public class PuzzleTest
{
	@Test
	public void aMoveIsTakenBackAndRedone() throws Exception
	{
		Game.start("puzzle", true, 37);
		// The map, the first floor, its fifth cell
		Game.choose(2);
		Game.pressFireUntil(() -> GameCanvas.appState == 16);
		for (int i = 0; i < 4; i++)
		{
			Game.press(Game.RIGHT);
		}
		Game.waitUntilTurn();
		assertEquals(4, GameCanvas.gameMode);
		// Undo index 0 means the starting board is recorded; without this wait the undo could have
		// nothing to go back to.
		Game.waitFor(() -> GameCanvas.undoIndex == 0);
		int[] start = GameCanvas.cellTypes.clone();

		// Level 0: rows 1 and 2 hold two blocks "0 0 1 / 1 1 0" and "3 3 2 / 2 2 3"; swapping the
		// first block's right column clears it, and the second block is left
		Game.swap(2, 1, Game.DOWN);
		// Both conditions are needed: the move has settled and it has been recorded as undo step
		// 1.
		Game.waitFor(() -> GameCanvas.roundState == 0 && GameCanvas.undoIndex == 1);
		int[] moved = GameCanvas.cellTypes.clone();
		assertFalse(Arrays.equals(start, moved));
		assertEquals(1, GameCanvas.actionCount);

		// Key 1 takes a move back and key 3 redoes it; the action count follows both.
		Game.press('1');
		assertArrayEquals(start, GameCanvas.cellTypes);
		assertEquals(0, GameCanvas.actionCount);

		Game.press('3');
		assertArrayEquals(moved, GameCanvas.cellTypes);
		assertEquals(1, GameCanvas.actionCount);
	}
}
