/*
 * Plays the about screen: menu entry 6 opens it (state 6), its scroll position grows over five
 * frames, and fire returns to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The about screen. */
public class AboutTest
{
	@Test
	public void theTextScrollsAndAKeyReturnsToTheMainMenu() throws Exception
	{
		Game.start("about", true, 37);
		Game.choose(6);
		assertEquals(6, GameCanvas.appState);
		int position = GameCanvas.scrollPos;
		Game.frames(5);
		assertTrue(GameCanvas.scrollPos > position);

		Game.press(Game.FIRE);
		assertEquals(2, GameCanvas.appState);
		assertSame(GameCanvas.mainMenu, GameCanvas.currentMenu);
		// The cursor is left on the about entry.
		assertEquals(6, GameCanvas.mainMenu[GameCanvas.menuCursor]);
	}
}
