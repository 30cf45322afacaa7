import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The more-games links screen. */
public class LinksTest
{
	/**
	 * Written from the thread that reports the message and read by the test thread.
	 */
	private static volatile String requested;

	@Test
	public void theChosenLinkIsOpenedWhenTheGameEnds() throws Exception
	{
		// The headless host reports a platformRequest as a message
		Message.addListener(new MessageListener()
		{
			public void showMessage(int level, String title, String text, Throwable throwable)
			{
				requested = text;
			}
		});
		Game.start("links", true, 37);
		Game.choose(74);
		Game.waitFor(() -> GameCanvas.appState == 10);

		// The right soft key opens the exit menu: 75 goes back to the links, 76 leaves
		Game.press(Game.SOFT_RIGHT);
		assertSame(GameCanvas.linksExitMenu, GameCanvas.currentMenu);
		Game.choose(75);
		assertEquals(10, GameCanvas.appState);
		Game.press(Game.SOFT_RIGHT);
		Game.choose(76);
		assertSame(GameCanvas.mainMenu, GameCanvas.currentMenu);

		Game.choose(74);
		Game.waitFor(() -> GameCanvas.appState == 10);
		// Moves to the second link.
		Game.press(Game.RIGHT);
		// tap, not press, because this fire ends the game and no more frames would come.
		Game.tap(Game.FIRE);
		Game.waitFor(() -> requested != null);
		// The URL is set before the game ends, and exitRequested tells the frame loop to stop.
		assertEquals("http://localhost:8080/games/2", GloftPH.pendingUrl);
		assertTrue(GameCanvas.exitRequested);
		assertTrue(requested, requested.endsWith("http://localhost:8080/games/2"));
	}
}
