import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.lang.reflect.Method;

import org.microemu.app.Headless;

/**
 * Runs GloftPH headless in the test's own JVM and class loader, and plays it through key presses.
 * The record store is kept in target/rms/{id}, so a later start with the same id finds it.
 */
final class Game
{
	// Key codes, as GameCanvas.mapKey reads them
	static final int UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -26, SOFT_LEFT = -1, SOFT_RIGHT = -4;

	interface Condition
	{
		boolean holds();
	}

	/**
	 * Starts the game and answers the first questions: on a first run the language menu with the
	 * entry language (37 English, 38 French), then sound off.
	 */
	static void start(String id, boolean fresh, int language)
	{
		// Each id has its own store, so tests do not share progress.
		File home = new File("target/rms/" + id);
		if (fresh)
		{
			// Deleting the store makes this a first run, with the language menu.
			delete(home);
		}
		// The file record store lives under user.home, so this must come before Headless.main.
		System.setProperty("user.home", home.getAbsolutePath());
		// The system class loader makes the game's GameCanvas statics the same ones this test
		// reads.
		Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "GloftPH", "--propertiesjad", "GloftPH.jad"});
		waitFor(new Condition()
		{
			public boolean holds()
			{
				return GameCanvas.appState == 2 && GameCanvas.stepIndex == -1;
			}
		});
		// The language menu appears only when no record store exists yet.
		if (GameCanvas.currentMenu == GameCanvas.firstRunLanguageMenu)
		{
			choose(language);
		}
		choose(57);
		waitFor(new Condition()
		{
			public boolean holds()
			{
				return GameCanvas.appState == 1;
			}
		});
		// State 1 waits for a key before the main menu.
		press(FIRE);
		waitFor(new Condition()
		{
			public boolean holds()
			{
				return GameCanvas.currentMenu == GameCanvas.mainMenu;
			}
		});
	}

	/**
	 * From the main menu, a new quest: the how-to-play card (first time), the quest title, then
	 * the first cell's round up to the player's first turn, its intro popup answered.
	 */
	static void startQuestRound()
	{
		choose(1);
		waitUntilTurn();
	}

	/** Answers the screens and popups before a round until the player's turn (a board or cards). */
	static void waitUntilTurn()
	{
		pressFireUntil(new Condition()
		{
			public boolean holds()
			{
				return GameCanvas.appState == 4 && GameCanvas.popupType == -1
						&& (GameCanvas.roundState == 0 || GameCanvas.roundState == 35);
			}
		});
	}

	/**
	 * Presses fire on every screen that waits for a key (popups, results, other states than a
	 * round, the memory game once won) until the condition holds; play is left to run.
	 */
	static void pressFireUntil(Condition condition)
	{
		// Allows 60 s, twice waitFor's limit, because a whole round may play out here.
		long end = System.currentTimeMillis() + 60000;
		while (!condition.holds())
		{
			int sub = GameCanvas.roundState;
			if (GameCanvas.popupType != -1 || GameCanvas.appState != 4 || sub == 8 || sub == 18 || sub == 21 || sub == 36
					|| sub == 35 && GameCanvas.goalReached)
			{
				press(FIRE);
			}
			frames(1);
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out in state " + GameCanvas.appState + "/" + sub);
			}
		}
	}

	/**
	 * Lays a board with no line on it (kinds 0 to 3 alternate along rows and columns) where
	 * swap(col, row + 1, RIGHT) lines up three 4s in column col, rows row - 1 to row + 1, the cell
	 * given among them. Needs row 1 to 5 and col 0 to 6. The game is held while the board changes.
	 */
	static void layBoard(int cell)
	{
		hold();
		for (int i = 0; i < 56; i++)
		{
			// Cell index is row * 8 + col. i = 0, 1, 8, 9 give kinds 0, 1, 2, 3, so no two
			// neighbours match along a row or column.
			GameCanvas.cellTypes[i] = i % 2 + 2 * (i / 8 % 2);
			GameCanvas.bakedTypes[i] = -1;
		}
		// Example cell 19 (col 3, row 2): cells 11 and 19 are 4, 27 is 5 and 28 is 4. Swapping 27
		// with 28 puts a 4 at 27, giving three 4s in column 3. Row 1 to 5 keeps cell - 8 and cell
		// + 9 on the 56-cell board. Col 0 to 6 keeps cell + 9 in the same row.
		GameCanvas.cellTypes[cell - 8] = 4;
		GameCanvas.cellTypes[cell] = 4;
		GameCanvas.cellTypes[cell + 8] = 5;
		GameCanvas.cellTypes[cell + 9] = 4;
		GameCanvas.boardEvaluated = false;
		GameCanvas.paused = false;
	}

	/**
	 * Holds the game between two frames, for a test to change its state: no frame has started
	 * for 300 ms, so the last one has ended. GameCanvas.paused = false lets it go on.
	 */
	static void hold()
	{
		GameCanvas.paused = true;
		// frame starts at -1, so at least one 300 ms wait always happens.
		for (int frame = -1; frame != GameCanvas.frameCounter;)
		{
			frame = GameCanvas.frameCounter;
			sleep(300);
		}
	}

	/** Picks the tile at (col, row) and swaps it with its neighbour in the key's direction. */
	static void swap(int col, int row, int key)
	{
		moveCursor(col, row);
		press(FIRE);
		press(key);
	}

	static void moveCursor(int col, int row)
	{
		while (GameCanvas.cursorCol != col)
		{
			press(GameCanvas.cursorCol < col ? RIGHT : LEFT);
		}
		while (GameCanvas.cursorRow != row)
		{
			press(GameCanvas.cursorRow < row ? DOWN : UP);
		}
	}

	/**
	 * Starts the game again in a new JVM on the same record store, and returns the values of the
	 * given GameCanvas fields there, as "name=value" lines (arrays as by Arrays.toString).
	 */
	static String restart(String id, String... fields) throws Exception
	{
		String[] command = {System.getProperty("java.home") + "/bin/java", "--patch-module", "java.base=src/main/resources",
				"-cp", System.getProperty("java.class.path"), "Game", id};
		String[] all = Arrays.copyOf(command, command.length + fields.length);
		System.arraycopy(fields, 0, all, command.length, fields.length);
		// stderr is merged into stdout, so one reader drains both and the child cannot block on a
		// full pipe.
		Process process = new ProcessBuilder(all).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		StringBuilder values = new StringBuilder();
		for (String line; (line = out.readLine()) != null;)
		{
			if (line.startsWith("field "))
			{
				// Only lines starting with "field " are kept; any other output is ignored.
				values.append(line.substring(6)).append('\n');
			}
		}
		// Waits only after all output is read. Waiting first could block on a child stuck writing.
		process.waitFor();
		return values.toString();
	}

	/** The new JVM of restart: starts the game on the record store of id, prints the fields. */
	public static void main(String[] args) throws Exception
	{
		start(args[0], false, 37);
		for (int i = 1; i < args.length; i++)
		{
			Object value = GameCanvas.class.getField(args[i]).get(null);
			// Only byte arrays are expanded; any other value prints by its own toString.
			System.out.println("field " + args[i] + "=" + (value instanceof byte[] ? Arrays.toString((byte[]) value) : value));
		}
		// Ends the JVM without waiting for the game's threads.
		System.exit(0);
	}

	/**
	 * Presses and releases a key between two frames, once the frame's paint is done and input is
	 * not locked, and lets two frames run.
	 */
	static void press(int key)
	{
		tap(key);
		frames(2);
	}

	/** Presses and releases a key as press does, without waiting: for a key that ends the game. */
	static void tap(int key)
	{
		// At least one frame passes, and the press waits while freezeTicks locks input.
		do
		{
			frames(1);
			sleep(25);
		}
		while (GameCanvas.freezeTicks > 0);
		GameCanvas.current.keyPressed(key);
		GameCanvas.current.keyReleased(key);
	}

	/** Moves the menu cursor down to the entry with text id, then selects it. */
	static void choose(int id)
	{
		// Only the low 16 bits of a menu entry are its text id. Gives up after 20 moves.
		for (int i = 0; i < 20 && (GameCanvas.currentMenu[GameCanvas.menuCursor] & 0xffff) != id; i++)
		{
			press(DOWN);
		}
		if ((GameCanvas.currentMenu[GameCanvas.menuCursor] & 0xffff) != id)
		{
			throw new AssertionError("menu entry " + id + " not reachable");
		}
		press(FIRE);
	}

	static void frames(int n)
	{
		// The target is taken once, before waiting.
		final int end = GameCanvas.frameCounter + n;
		waitFor(new Condition()
		{
			public boolean holds()
			{
				return GameCanvas.frameCounter >= end;
			}
		});
	}

	static void waitFor(Condition condition)
	{
		long end = System.currentTimeMillis() + 30000;
		while (!condition.holds())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out");
			}
			sleep(5);
		}
	}

	/** Calls a private static method of GameCanvas. */
	static Object call(String name, Class<?>[] types, Object... args) throws Exception
	{
		Method method = GameCanvas.class.getDeclaredMethod(name, types);
		// Needed because the methods called are private.
		method.setAccessible(true);
		return method.invoke(null, args);
	}

	static String string(int id) throws Exception
	{
		return (String) call("getString", new Class<?>[] {int.class}, id);
	}

	private static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException(e);
		}
	}

	private static void delete(File file)
	{
		// listFiles is null for a file or a missing path, which ends the recursion. A failed
		// delete is ignored.
		File[] children = file.listFiles();
		if (children != null)
		{
			for (File child : children)
			{
				delete(child);
			}
		}
		file.delete();
	}
}
