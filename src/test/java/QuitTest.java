import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Quitting from the main menu. */
public class QuitTest
{
	@Test
	public void noKeepsTheGameAndYesEndsTheMidlet() throws Exception
	{
		Game.start("quit", true, 37);
		Game.choose(7);
		assertSame(GameCanvas.quitGameConfirmMenu, GameCanvas.currentMenu);
		Game.choose(35);
		assertSame(GameCanvas.mainMenu, GameCanvas.currentMenu);
		// Answering no leaves the cursor on the quit entry, 7.
		assertEquals(7, GameCanvas.mainMenu[GameCanvas.menuCursor]);
		assertFalse(GameCanvas.exitRequested);

		Game.choose(7);
		Game.press(Game.DOWN);
		// Yes is entry 34, one step below the default answer.
		assertEquals(34, GameCanvas.quitGameConfirmMenu[GameCanvas.menuCursor]);
		Game.tap(Game.FIRE);
		// The frame loop ends, destroyApp ends the MIDlet and the host goes back to its launcher
		Game.waitFor(() -> MIDletBridge.getCurrentMIDlet() != GloftPH.getInstance());
	}
}
