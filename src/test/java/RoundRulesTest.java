import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules a round rests on: key repeat, tips, items, the reshuffle and the quest's time. */
public class RoundRulesTest
{
	@Test
	public void roundRules() throws Exception
	{
		Game.start("rules", true, 37);
		Game.startQuestRound();

		// A held direction key repeats
		Game.moveCursor(0, 0);
		Game.frames(1);
		GameCanvas.current.keyPressed(Game.RIGHT);
		// Held for 12 frames, the key moves at least 3 columns: one on the press and the rest by
		// repeat.
		Game.frames(12);
		GameCanvas.current.keyReleased(Game.RIGHT);
		assertTrue("moved " + GameCanvas.cursorCol, GameCanvas.cursorCol >= 3);

		// Two lines at once leave a blocker, and with tips on its tip pops up
		Game.layBoard(35);
		// Cells 41 and 42 are row 5, columns 1 and 2.
		GameCanvas.cellTypes[41] = 4;
		GameCanvas.cellTypes[42] = 4;
		Game.swap(3, 5, Game.RIGHT);
		Game.waitFor(() -> GameCanvas.popupType == 2);
		assertEquals(21, GameCanvas.popupTileIcon);
		Game.pressFireUntil(() -> GameCanvas.popupType == -1 && GameCanvas.roundState == 0);

		// An item swapped with a tile of another kind (here 1) clears every tile of that kind
		Game.layBoard(35);
		// The value 0x80 puts an item in cell 0.
		GameCanvas.cellTypes[0] = 0x80;
		int ones = 0;
		for (int i = 0; i < 56; i++)
		{
			ones += GameCanvas.cellTypes[i] == 1 ? 1 : 0;
		}
		// At least every 1 counted above must clear; tiles that fall in afterwards may add more.
		int before = GameCanvas.roundKindCounts[1];
		Game.swap(0, 0, Game.RIGHT);
		Game.waitFor(() -> GameCanvas.roundState == 0 && GameCanvas.activeOverlayCount == 0);
		assertTrue("cleared " + (GameCanvas.roundKindCounts[1] - before), GameCanvas.roundKindCounts[1] - before >= ones);

		// With no move left the board is dealt again, and a hole stays a hole
		Game.hold();
		// Type 26 with kind 2 makes cell 20 a hole.
		GameCanvas.cellTypes[20] = 26;
		GameCanvas.cellKinds[20] = 2;
		// State 17 starts the deal-again step directly.
		GameCanvas.roundState = 17;
		GameCanvas.paused = false;
		Game.waitFor(() -> GameCanvas.roundState == 0);
		assertEquals(26, GameCanvas.cellTypes[20]);

		// Out of time, a quest round is lost: its cell is not done, and the quest goes on
		GameCanvas.timeLimit = 1;
		Game.waitFor(() -> GameCanvas.roundState == 7);
		Game.waitUntilTurn();
		// The lost cell stays not done.
		assertEquals(0, GameCanvas.cellVisited[0]);
	}
}
