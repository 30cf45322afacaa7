import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The options: sound, vibration, tips and language, saved for the next start. */
public class OptionsTest
{
	@Test
	public void settingsChangeTheirMenuTextAndAreReadBackAtTheNextStart() throws Exception
	{
		Game.start("options", true, 37);
		Game.choose(5);
		assertSame(GameCanvas.optionsMenu, GameCanvas.currentMenu);

		// Sound was answered "no" at the start: turning it on plays through the emulator's player
		assertEquals("en23", text(22));
		Game.choose(22);
		assertTrue(GameCanvas.soundEnabled);
		assertEquals("en22", text(22));
		assertEquals(2, GameCanvas.currentSound);
		// 400 is the started state of the javax.microedition.media Player.
		assertEquals(400, GameCanvas.player.getState());

		assertEquals("en24", text(24));
		Game.choose(24);
		assertFalse(GameCanvas.vibrateEnabled);
		assertEquals("en25", text(24));

		assertEquals("en27", text(26));
		Game.choose(26);
		assertEquals(2, GameCanvas.tipMode);
		assertEquals("en28", text(26));

		Game.choose(36);
		Game.choose(38);
		assertEquals(1, GameCanvas.languageIndex);
		// Switching the language takes effect at once, both for plain strings and for the menu
		// item text.
		assertEquals("fr5", Game.string(5));
		assertEquals("fr25", text(24));
		Game.press(Game.SOFT_LEFT);
		Game.press(Game.SOFT_LEFT);
		assertSame(GameCanvas.mainMenu, GameCanvas.currentMenu);

		// The restart returns the named saved keys in the order asked for, as "name=value" lines.
		String saved = Game.restart("options", "languageIndex", "vibrateEnabled", "tipMode");
		assertEquals("languageIndex=1\nvibrateEnabled=false\ntipMode=2\n", saved);

		// Vibration on again: the round's low-time warning reaches the display's vibrator. (Sound
		// goes off first: with no sound device the emulator's MIDI player never ends, and the
		// warning waits for the sound playing to end.)
		Game.choose(5);
		Game.choose(22);
		Game.choose(24);
		Game.press(Game.SOFT_LEFT);
		Game.startQuestRound();
		assertEquals(0, GameCanvas.lastVibrateTime);
		// With 10 seconds left the round is inside its low-time warning.
		GameCanvas.timeLimit = 10;
		Game.waitFor(() -> GameCanvas.lastVibrateTime != 0);
	}

	/**
	 * This reads the text the menu draws for an item, through the private menuItemText.
	 */
	private static String text(int id) throws Exception
	{
		return (String) Game.call("menuItemText", new Class<?>[] {int.class}, id);
	}
}
