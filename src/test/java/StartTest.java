/*
 * Starts the game once and checks the state its first-run answers leave: the main menu is open,
 * language index 1 is chosen, sound is off, the version text is set, and the first 38 sprites and
 * the help animation data are loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The game loads, asks its first-run questions and opens the main menu. */
public class StartTest
{
	@Test
	public void firstRunAsksLanguageAndSoundThenOpensMainMenu() throws Exception
	{
		Game.start("start", true, 38);

		assertEquals(2, GameCanvas.appState);
		assertSame(GameCanvas.mainMenu, GameCanvas.currentMenu);
		// Language index 1 selects the "fr" strings, as string 5 then reads "fr5".
		assertEquals(1, GameCanvas.languageIndex);
		assertEquals("fr5", Game.string(5));
		assertTrue("sound answered no", !GameCanvas.soundEnabled);
		assertEquals("1.0.0", GameCanvas.versionText);
		for (int i = 0; i < 38; i++)
		{
			assertTrue("sprite " + i, GameCanvas.sprites[i] != null);
		}
		assertTrue("help animation pages", GameCanvas.howToPlayData != null);
	}
}
