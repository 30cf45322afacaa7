import javax.microedition.lcdui.Graphics;

/**
 * One entry of GameCanvas's overlay list: a short effect drawn over the screen that ends by
 * itself. Each update advances it by one tick; once it is finished ticksLeft is 0 and
 * removeDeadOverlays drops it. The kinds: an animation played once (type 1 with {anim}, or moving
 * to a target), an animation looped for some ticks (types 0/1 with a tick count), a rising number
 * (type 2) and a frame flying to a target (type 5). Any other type ends at its first update.
 */
public class AnimatedSprite
{
	// Kinds of overlay
	private static final int PLAY = 0;
	private static final int LOOP = 1;
	private static final int NUMBER = 2;
	/**
	 * Type 5 maps to this kind. draw and length branch on kind, never on type.
	 */
	private static final int FLY = 3;

	// A type-2 number lives this many ticks, rising 1 px per tick
	private static final int NUMBER_TICKS = 16;

	/**
	 * The type the overlay was made with.
	 */
	public int type;

	/**
	 * The sprite it draws with (a font for type 2).
	 */
	public Sprite sprite;

	/**
	 * Ticks since the start (after the delay); for an animation, its current step.
	 */
	public int frame;

	/**
	 * Sort key in the overlay list, set by insertOverlay.
	 */
	public int layer;

	/**
	 * Counted in GameCanvas's active overlays; set by GameCanvas, not a draw switch.
	 */
	public boolean visible;

	/**
	 * 0 once finished; non-zero while alive.
	 */
	public int ticksLeft = -1;

	/**
	 * Ticks to wait before starting; nothing is drawn meanwhile.
	 */
	public int delay;

	/**
	 * Scale, 16.16 fixed point. Not used for drawing.
	 */
	public int scale = 65536;

	/**
	 * -1 makes length() 0, so an overlay of an unknown type ends at its first update.
	 */
	private int kind = -1;

	// Animation (PLAY, LOOP), frame (FLY) or number (NUMBER) to draw
	private int anim;

	// Start and target position
	private int x, y, tx, ty;

	// Lifetime in ticks (LOOP, NUMBER) or flight time (FLY)
	private int ticks;

	// Extra ticks a FLY overlay stays at its target
	private int hold;


	/**
	 * Form A. type 1 {anim}: plays anim once at (x, y). type 2 {value, 0}: the number value,
	 * rising. type 5 {tx, ty, frame, ticks, hold}: frame moving to (tx, ty) in ticks ticks, then
	 * staying hold more ticks.
	 */
	public AnimatedSprite(int type, int[] params, Sprite sprite, int x, int y)
	{
		// Target equals start, so type 1 plays params[0] in place. For type 2, anim holds the
		// number value to draw.
		this(type, sprite, params[0], x, y, x, y);
		if (type == 2)
		{
			kind = NUMBER;
			ticks = NUMBER_TICKS;
		}
		else if (type == 5)
		{
			kind = FLY;
			tx = params[0];
			ty = params[1];
			anim = params[2];
			ticks = params[3];
			// A negative hold is clamped to 0 so it cannot cut the flight short.
			hold = Math.max(params[4], 0);
		}
		else if (type != 1)
		{
			kind = -1;
		}
	}

	/**
	 * Form B (types 0 and 1): loops anim at (x, y) for ticks ticks.
	 */
	public AnimatedSprite(int type, int ticks, Sprite sprite, int anim, int x, int y)
	{
		this(type, sprite, anim, x, y, x, y);
		// Form B is always LOOP, whatever type it gets.
		kind = LOOP;
		this.ticks = ticks;
	}

	/**
	 * Form C: plays anim once while moving from (x, y) to (tx, ty).
	 */
	public AnimatedSprite(int type, Sprite sprite, int anim, int x, int y, int tx, int ty)
	{
		this.type = type;
		this.sprite = sprite;
		this.anim = anim;
		this.x = x;
		this.y = y;
		this.tx = tx;
		this.ty = ty;
		kind = PLAY;
	}


	/**
	 * One tick: counts the delay down, or else advances frame and ends the overlay once frame
	 * reaches its length.
	 */
	public void update()
	{
		if (delay > 0)
		{
			delay--;
		}
		else if (++frame >= length())
		{
			// frame is left at length(), so draw's own frame check also stops drawing.
			ticksLeft = 0;
		}
	}

	/**
	 * Draws the overlay at its current tick; nothing during the delay or once finished.
	 */
	public void draw(Graphics g)
	{
		// The frame >= length() test also covers length 0, before sprite is used.
		if (delay > 0 || ticksLeft == 0 || frame >= length())
		{
			return;
		}
		if (kind == PLAY)
		{
			// Dividing by length - 1 puts the last step exactly on the target. Example: 5 steps
			// gives n = 4, and step 2 is halfway. The max avoids dividing by 0 for a one-step
			// animation.
			int n = Math.max(length() - 1, 1);
			sprite.drawFrame(g, anim, frame, x + (tx - x) * frame / n, y + (ty - y) * frame / n, 0, 0, 0);
		}
		else if (kind == LOOP)
		{
			// drawFrame takes frame modulo the animation length, so a 3-step animation over 10
			// ticks plays three times and then one step.
			sprite.drawFrame(g, anim, frame, x, y, 0, 0, 0);
		}
		else if (kind == NUMBER)
		{
			// Rises 1 px per tick, 16 px over its life.
			sprite.drawText(g, Integer.toString(anim), x, y - frame, Graphics.HCENTER | Graphics.VCENTER);
		}
		else if (frame >= ticks)
		{
			sprite.draw(g, anim, tx, ty, 0, 0, 0);
		}
		else
		{
			// Only reached with frame < ticks, so ticks is at least 1 here.
			sprite.draw(g, anim, x + (tx - x) * frame / ticks, y + (ty - y) * frame / ticks, 0, 0, 0);
		}
	}


	// Ticks the overlay lives once started; 0 for a null sprite, a missing animation or an unknown type
	private int length()
	{
		if (sprite == null || kind < 0)
		{
			return 0;
		}
		if (kind == PLAY)
		{
			return sprite.getFrameCount(anim);
		}
		if (kind == LOOP)
		{
			// A loop over a missing animation ends at once instead of ticking with nothing to
			// draw.
			return sprite.getFrameCount(anim) == 0 ? 0 : ticks;
		}
		return kind == NUMBER ? ticks : ticks + hold;
	}
}
