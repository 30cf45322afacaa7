import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 13: the about screen. */
public class AboutTest
{
	@Test
	public void theTextScrollsAndAKeyReturnsToTheMainMenu() throws Exception
	{
		Game.start("about", true, 37);
		Game.choose(6);
		assertEquals(6, GameCanvas.screenState2);
		int position = GameCanvas.scrollPos;
		Game.frames(5);
		assertTrue(GameCanvas.scrollPos > position);

		Game.press(Game.FIRE);
		assertEquals(2, GameCanvas.screenState2);
		assertSame(GameCanvas.keyMapNormal, GameCanvas.animFrames);
		assertEquals(6, GameCanvas.keyMapNormal[GameCanvas.currentMode]);
	}
}
