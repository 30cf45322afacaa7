import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. startApp creates the one GameCanvas, whose own thread runs the game; the frame loop
 * ends in destroyApp, which opens a link chosen on the links screen before the MIDlet ends.
 */
public class GloftPH extends MIDlet
{
	/**
	 * Null until the host constructs the MIDlet.
	 */
	private static GloftPH instance;

	/**
	 * Set by the links screen right before it ends the game; destroyApp opens it.
	 */
	public static String pendingUrl;

	private boolean destroyed;


	public GloftPH()
	{
		instance = this;
	}

	public static GloftPH getInstance()
	{
		return instance;
	}

	public void startApp()
	{
		// startApp runs again after a pause; only the first call creates the canvas.
		if (GameCanvas.current == null)
		{
			new GameCanvas();
		}
		else
		{
			GameCanvas.current.showGameDisplay();
		}
	}

	public void pauseApp()
	{
		GameCanvas.pauseGame();
	}

	/**
	 * Called by the frame loop once it has ended, and by the host. The second call does nothing.
	 */
	public void destroyApp(boolean unconditional)
	{
		// Set before the destroyed check, so every call asks the frame loop to stop.
		GameCanvas.exitRequested = true;
		if (destroyed)
		{
			return;
		}
		destroyed = true;

		// The link is requested before notifyDestroyed, and a failed request still lets the MIDlet
		// end.
		if (pendingUrl != null)
		{
			try
			{
				platformRequest(pendingUrl);
			}
			catch (ConnectionNotFoundException e)
			{
			}
		}
		notifyDestroyed();
	}
}
