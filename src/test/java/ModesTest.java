import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The free-play modes, locked until the quest unlocks them, each with its end rule. */
public class ModesTest
{
	@Test
	public void aLockedModeCannotBeChosenAndEachUnlockedModeEndsByItsRule() throws Exception
	{
		Game.start("modes", true, 37);
		// A quest round first, quit: the modes after it are not the quest's timed rounds
		Game.startQuestRound();
		Game.press(Game.SOFT_RIGHT);
		Game.choose(0);
		Game.choose(47);
		Game.choose(3);
		assertSame(GameCanvas.freePlayMenu, GameCanvas.currentMenu);
		// The 0x10000 bit of a menu entry marks it locked. Choosing a locked entry leaves both the
		// app state and the menu as they were.
		assertTrue("locked", (GameCanvas.freePlayMenu[1] & 0x10000) != 0);
		Game.press(Game.FIRE);
		assertEquals(2, GameCanvas.appState);
		assertSame(GameCanvas.freePlayMenu, GameCanvas.currentMenu);
		Game.press(Game.SOFT_LEFT);

		// The quest unlocks the four modes through these bits
		GameCanvas.unlockedModes = 15;

		// 13, gameMode 1 without the quest: a score round of 300 seconds, then its results
		Game.choose(3);
		Game.choose(13);
		Game.waitUntilTurn();
		assertEquals(1, GameCanvas.gameMode);
		assertEquals(300, GameCanvas.timeLimit);
		// Cutting the limit to 1 lets the 300-second round end at once instead of running out.
		GameCanvas.timeLimit = 1;
		Game.waitFor(() -> GameCanvas.roundState == 6);
		Game.pressFireUntil(() -> GameCanvas.roundState == 8);
		Game.pressFireUntil(() -> GameCanvas.appState == 2);
		assertSame(GameCanvas.mainMenu, GameCanvas.currentMenu);

		// 16, gameMode 9: the round ends once the prize under a cell is uncovered
		Game.choose(3);
		Game.choose(16);
		Game.waitUntilTurn();
		assertEquals(9, GameCanvas.gameMode);
		int prize = 0;
		// This finds the cell whose kind is 30, the prize. The loop assumes such a cell exists and
		// has no bound of its own.
		while (GameCanvas.cellKinds[prize] != 30)
		{
			prize++;
		}
		Game.layBoard(prize);
		// For prize 19 this gives column 3, row 3.
		Game.swap(prize % 8, prize / 8 + 1, Game.RIGHT);
		Game.pressFireUntil(() -> GameCanvas.roundState == 18);
		Game.pressFireUntil(() -> GameCanvas.appState == 2);

		// 15, gameMode 8: the score carries on from the last game, and reaching the next
		// threshold (10) raises the level
		GameCanvas.carriedScore = 9;
		Game.choose(3);
		Game.choose(15);
		Game.waitUntilTurn();
		assertEquals(8, GameCanvas.gameMode);
		assertEquals(9, GameCanvas.score);
		// The board is laid so that the swap at column 1, row 2 clears at once.
		Game.layBoard(9);
		Game.swap(1, 2, Game.RIGHT);
		Game.waitFor(() -> GameCanvas.statLevels == 1);
		Game.pressFireUntil(() -> GameCanvas.roundState == 0);
		Game.press(Game.SOFT_RIGHT);
		Game.choose(0);
		Game.choose(47);
		assertEquals(2, GameCanvas.appState);

		// 14, gameMode 5: the memory game ends when its last pair is found. Its award for a
		// game under 120 seconds is already won, so no award screen follows the results
		GameCanvas.achievementFlags |= 8;
		Game.choose(3);
		Game.choose(14);
		Game.waitUntilTurn();
		assertEquals(35, GameCanvas.roundState);
		// With two cards left, the pair found here is the last one.
		GameCanvas.memoryCardsLeft = 2;
		int first = 0, second = 1;
		// This finds a card with the same value as card 0 that lies inside the board's width and
		// height. Cards are indexed with 8 columns whatever the board's width.
		while (GameCanvas.cardValues[second] != GameCanvas.cardValues[first] || second % 8 >= GameCanvas.boardWidth
				|| second / 8 >= GameCanvas.boardHeight)
		{
			second++;
		}
		Game.moveCursor(first % 8, first / 8);
		Game.press(Game.FIRE);
		Game.moveCursor(second % 8, second / 8);
		Game.press(Game.FIRE);
		Game.pressFireUntil(() -> GameCanvas.roundState == 36);
		Game.pressFireUntil(() -> GameCanvas.appState == 2);
		// The best share of pairs found, set on the results, is kept by the next start
		assertTrue(GameCanvas.memoryBestPercent > 0);
		assertEquals("memoryBestPercent=" + GameCanvas.memoryBestPercent + "\n", Game.restart("modes", "memoryBestPercent"));
	}
}
