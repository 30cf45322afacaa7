import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The quest: a cell's round, its result screen, what it unlocks, kept by the next start. */
public class QuestTest
{
	@Test
	public void theLastCellOfABlockUnlocksTheNextAndTheProgressIsReadBackAtTheNextStart() throws Exception
	{
		Game.start("quest", true, 37);
		Game.startQuestRound();
		assertEquals(0, GameCanvas.currentCell);

		// As if the block's other four cells were done; then all five pieces of this one are
		// collected, which wins the round
		for (int i = 1; i < 5; i++)
		{
			// A value of 1 marks a cell done. Cells 0 to 4 make up the first block.
			GameCanvas.cellVisited[i] = 1;
		}
		for (int k = 0; k < 5; k++)
		{
			// Each of the five pieces is set to a count of 30, which is taken as collected.
			GameCanvas.comboCounts[k] = 30;
		}
		Game.pressFireUntil(() -> GameCanvas.appState == 17);

		assertEquals(1, GameCanvas.cellVisited[0]);
		assertTrue("rated", GameCanvas.cellRating[0] > 0);
		// A block has five cells, so the count of 10 opens cells 5 to 9.
		assertEquals("the next block of cells", 10, GameCanvas.cellCount);
		assertEquals("the next floor", 1, GameCanvas.floorUnlocked[1]);
		assertEquals("free-play mode 13", 1, GameCanvas.unlockedModes & 1);
		int points = GameCanvas.recordTotal;
		assertTrue(points > 0);

		// The result screen goes on with the quest: a cell of the next block
		Game.press(Game.FIRE);
		Game.waitUntilTurn();
		assertTrue(GameCanvas.currentCell >= 5 && GameCanvas.currentCell < 10);

		String saved = Game.restart("quest", "cellCount", "unlockedModes", "recordTotal", "cellVisited", "floorUnlocked");
		assertTrue(saved, saved.contains("cellCount=10\n"));
		assertTrue(saved, saved.contains("unlockedModes=1\n"));
		assertTrue(saved, saved.contains("recordTotal=" + points + "\n"));
		// The arrays are saved in the form of Arrays.toString.
		assertTrue(saved, saved.contains("cellVisited=[1, 1, 1, 1, 1, 0,"));
		assertTrue(saved, saved.contains("floorUnlocked=[1, 1, 0,"));

		// From the map (menu entry 2), with floor 0's boss game open: the boss game lost returns
		// to the map, and a cell lost after it returns to its floor's cells
		Game.press(Game.SOFT_RIGHT);
		Game.choose(0);
		Game.choose(47);
		Game.hold();
		// While held, the frame loop does not advance; clearing paused lets it run again with
		// floor 0's boss game open.
		GameCanvas.bonusFloorStates[0] = 0;
		GameCanvas.paused = false;
		Game.choose(2);
		Game.waitFor(() -> GameCanvas.appState == 14);
		Game.press(Game.RIGHT);
		assertEquals(1, GameCanvas.curFloor);
		Game.waitUntilTurn();
		assertEquals(35, GameCanvas.roundState);
		// A limit of 0 loses the boss game without playing it.
		GameCanvas.timeLimit = 0;
		Game.pressFireUntil(() -> GameCanvas.appState == 14);
		Game.press(Game.LEFT);
		Game.waitUntilTurn();
		assertEquals(0, GameCanvas.gameMode);
		GameCanvas.timeLimit = 1;
		Game.waitFor(() -> GameCanvas.roundState == 7);
		// Waiting for either state lets a wrong return fail the assertion below instead of timing
		// out.
		Game.pressFireUntil(() -> GameCanvas.appState == 14 || GameCanvas.appState == 16);
		assertEquals(16, GameCanvas.appState);
	}
}
