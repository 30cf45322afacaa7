import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** The pause menu of a round. */
public class PauseTest
{
	@Test
	public void aRoundIsPausedResumedAndQuitToTheMainMenu() throws Exception
	{
		Game.start("pause", true, 37);
		Game.startQuestRound();
		int score = GameCanvas.score;
		// The board is cloned because the array itself keeps changing; the copy is compared after
		// the resume.
		int[] board = GameCanvas.cellTypes.clone();

		Game.press(Game.SOFT_RIGHT);
		assertEquals(5, GameCanvas.appState);
		assertSame(GameCanvas.pauseMenu, GameCanvas.currentMenu);
		Game.choose(30);
		assertEquals(4, GameCanvas.appState);
		assertEquals(score, GameCanvas.score);
		assertArrayEquals(board, GameCanvas.cellTypes);

		// An interruption pauses the round too
		GameCanvas.current.hideNotify();
		GameCanvas.current.showNotify();
		// The pause comes from the frame loop after showNotify, so the test waits for it rather
		// than asserting at once.
		Game.waitFor(() -> GameCanvas.appState == 5);
		assertSame(GameCanvas.pauseMenu, GameCanvas.currentMenu);

		// Quit to the main menu: the question, then the round ends and the progress is saved
		int seconds = GameCanvas.playSeconds;
		Game.choose(0);
		assertSame(GameCanvas.quitRoundConfirmMenu, GameCanvas.currentMenu);
		Game.choose(47);
		assertEquals(2, GameCanvas.appState);
		assertSame(GameCanvas.mainMenu, GameCanvas.currentMenu);
		// Any overlay left over would be drawn over the main menu.
		assertEquals("no overlay left", 0, GameCanvas.overlayCount);
		String saved = Game.restart("pause", "playSeconds");
		assertEquals("playSeconds=" + seconds + "\n", saved);

		// The main menu is where the next round's quit returns to as well
		Game.choose(1);
		Game.waitUntilTurn();
		Game.press(Game.SOFT_RIGHT);
		Game.choose(0);
		Game.choose(47);
		assertEquals(2, GameCanvas.appState);
		assertSame(GameCanvas.mainMenu, GameCanvas.currentMenu);
	}
}
