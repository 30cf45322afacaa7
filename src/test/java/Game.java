import java.io.File;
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
		File home = new File("target/rms/" + id);
		if (fresh)
		{
			delete(home);
		}
		System.setProperty("user.home", home.getAbsolutePath());
		Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "GloftPH", "--propertiesjad", "GloftPH.jad"});
		waitFor(new Condition()
		{
			public boolean holds()
			{
				return GameCanvas.screenState2 == 2 && GameCanvas.stepIndex == -1;
			}
		});
		if (GameCanvas.animFrames == GameCanvas.endSequence)
		{
			choose(language);
		}
		choose(57);
		waitFor(new Condition()
		{
			public boolean holds()
			{
				return GameCanvas.screenState2 == 1;
			}
		});
		press(FIRE);
		waitFor(new Condition()
		{
			public boolean holds()
			{
				return GameCanvas.animFrames == GameCanvas.keyMapNormal;
			}
		});
	}

	/** Presses and releases a key, between two frames, and lets two frames run. */
	static void press(int key)
	{
		waitFor(new Condition()
		{
			public boolean holds()
			{
				return GameCanvas.freezeTicks == 0;
			}
		});
		frames(1);
		sleep(25);
		GameCanvas.current.keyPressed(key);
		GameCanvas.current.keyReleased(key);
		frames(2);
	}

	/** Moves the menu cursor down to the entry with text id, then selects it. */
	static void choose(int id)
	{
		for (int i = 0; i < 20 && (GameCanvas.animFrames[GameCanvas.currentMode] & 0xffff) != id; i++)
		{
			press(DOWN);
		}
		if ((GameCanvas.animFrames[GameCanvas.currentMode] & 0xffff) != id)
		{
			throw new AssertionError("menu entry " + id + " not reachable");
		}
		press(FIRE);
	}

	static void frames(int n)
	{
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
