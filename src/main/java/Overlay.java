import javax.microedition.lcdui.Graphics;

/**
 * The top layer that paint() draws over every state, after the screen and the popup. Nothing in
 * the game puts anything on it, so it draws nothing; it must never throw.
 */
final class Overlay
{
	/**
	 * Runs on every paint, so any work here costs every frame.
	 */
	static void draw(Graphics g)
	{
	}
}
