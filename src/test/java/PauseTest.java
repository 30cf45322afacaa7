import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** Issue 9: the pause menu of a round. */
public class PauseTest
{
	@Test
	public void aRoundIsPausedResumedAndQuitToTheMainMenu() throws Exception
	{
		Game.start("pause", true, 37);
		Game.startQuestRound();
		int score = GameCanvas.score;
		int[] board = GameCanvas.cellTypes.clone();

		Game.press(Game.SOFT_RIGHT);
		assertEquals(5, GameCanvas.screenState2);
		assertSame(GameCanvas.exitTileIds, GameCanvas.animFrames);
		Game.choose(30);
		assertEquals(4, GameCanvas.screenState2);
		assertEquals(score, GameCanvas.score);
		assertArrayEquals(board, GameCanvas.cellTypes);

		// An interruption pauses the round too
		GameCanvas.current.hideNotify();
		GameCanvas.current.showNotify();
		Game.waitFor(() -> GameCanvas.screenState2 == 5);
		assertSame(GameCanvas.exitTileIds, GameCanvas.animFrames);

		// Quit to the main menu: the question, then the round ends and the progress is saved
		int seconds = GameCanvas.statGames;
		Game.choose(0);
		assertSame(GameCanvas.ironTiles, GameCanvas.animFrames);
		Game.choose(47);
		assertEquals(2, GameCanvas.screenState2);
		assertSame(GameCanvas.keyMapNormal, GameCanvas.animFrames);
		assertEquals("no overlay left", 0, GameCanvas.objectCount);
		String saved = Game.restart("pause", "statGames");
		assertEquals("statGames=" + seconds + "\n", saved);

		// The main menu is where the next round's quit returns to as well
		Game.choose(1);
		Game.waitUntilTurn();
		Game.press(Game.SOFT_RIGHT);
		Game.choose(0);
		Game.choose(47);
		assertEquals(2, GameCanvas.screenState2);
		assertSame(GameCanvas.keyMapNormal, GameCanvas.animFrames);
	}
}
