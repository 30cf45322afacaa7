import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** The help card and the extras: stats, tutorial, gallery, awards, reset progress. */
public class ExtrasTest
{
	@Test
	public void eachScreenPagesAndClosesAndResetClearsTheRecord() throws Exception
	{
		Game.start("extras", true, 37);

		// Main-menu entry 29: the help pages
		Game.choose(29);
		pages(0, 14);
		assertSame(GameCanvas.mainMenu, GameCanvas.currentMenu);

		Game.choose(4);
		assertSame(GameCanvas.extrasMenu, GameCanvas.currentMenu);
		Game.choose(17);
		pages(1, 3);
		// A gallery picture is shown once the quest has unlocked it: a 90-pixel picture puts the
		// arrows 4 pixels in
		GameCanvas.galleryFlags = 1;
		Game.choose(19);
		Game.waitFor(() -> GameCanvas.arrowInset == 4);
		pages(2, 8);
		Game.choose(20);
		pages(4, 6);

		// The tutorial, once a gameMode-9 round has chosen its texts
		GameCanvas.mostKindText = 0;
		Game.press(Game.SOFT_LEFT);
		Game.choose(4);
		Game.choose(18);
		assertEquals(4, GameCanvas.appState);
		assertEquals(18, GameCanvas.roundState);
		// Fire is pressed through the whole tutorial until the menu returns.
		Game.pressFireUntil(() -> GameCanvas.appState == 2);
		assertSame(GameCanvas.mainMenu, GameCanvas.currentMenu);

		// Reset progress: the answer yes clears the record
		GameCanvas.cellCount = 10;
		GameCanvas.recordTotal = 500;
		Game.choose(4);
		Game.choose(21);
		Game.choose(44);
		assertSame(GameCanvas.extrasMenu, GameCanvas.currentMenu);
		assertEquals(0, GameCanvas.cellCount);
		// The new JVM reads the record store, so this proves the reset was saved, not only held in
		// memory.
		assertEquals("cellCount=0\nrecordTotal=0\n", Game.restart("extras", "cellCount", "recordTotal"));
	}

	/** Turns all pages of the open screen right and one left, each wrapping, then closes it. */
	private static void pages(int mode, int count)
	{
		assertEquals(12, GameCanvas.appState);
		assertEquals(mode, GameCanvas.pageKind);
		assertEquals(count, GameCanvas.pageCount);
		for (int i = 1; i <= count; i++)
		{
			Game.press(Game.RIGHT);
			// The last right press wraps from the last page to page 0.
			assertEquals(i % count, GameCanvas.pageIndex);
		}
		// From page 0, left wraps to the last page.
		Game.press(Game.LEFT);
		assertEquals(count - 1, GameCanvas.pageIndex);
		Game.press(Game.SOFT_LEFT);
		assertEquals(2, GameCanvas.appState);
	}
}
