import javax.microedition.lcdui.Graphics;

/**
 * One sprite: modules (w x h rectangles), frames made of module parts, animations made of frames,
 * and colour palettes. A sprite with a font block is also the bitmap font of the text methods.
 * The art is not shipped, so a part is drawn as a box (colour 0 fill, colour 1 outline) and a
 * glyph as a filled box in colour 1 of the current palette; colour alpha 0 draws nothing.
 */
public class Sprite
{
	/**
	 * Line table of the last wrapText(String, int): [0] = line count, then start/end char index
	 * pairs.
	 */
	public static short[] wrapLines;

	/**
	 * Width in px of the widest line of the last setText.
	 */
	public static int maxLineWidth;

	/**
	 * Height in px of the last setText: n * line height + (n - 1) * lineSpacing.
	 */
	public static int lastHeight;

	/**
	 * Header flags. Bit 0x20000000: palettes fixed (updateMessage then leaves palette 3 alone).
	 */
	public int flags;

	/**
	 * palettes[p][c] = colour c (0xAARRGGBB) of palette p, read at draw time.
	 */
	public int[][] palettes;

	/**
	 * Font metrics: [0] = line height in px.
	 */
	public byte[] glyphData;

	/**
	 * Text box padding: [0] = horizontal padding in px.
	 */
	public byte[] paddingX;

	/**
	 * Text box padding: [0] = vertical padding in px.
	 */
	public byte[] paddingY;

	/**
	 * Extra px between text lines.
	 */
	public int lineSpacing = 1;

	// Module sizes: w, h per module
	private int[] modules;

	// Per frame: module, dx, dy per part
	private int[][] frames;

	// Per animation: its frames, one per step
	private int[][] anims;

	// Glyph advances of the font, the first for firstChar; any other char uses advances[0]
	private byte[] advances;

	private int firstChar;

	// Palette chosen by setFont
	private int palette;

	// Palette of the text being drawn, switched by the '\u0001' escape
	private int textPalette;


	/**
	 * Makes an empty sprite; load fills it.
	 */
	public Sprite()
	{
	}


	/**
	 * Parses one sprite entry from data[offset]: flags, modules, frames, animations and palettes,
	 * then an optional font block. data is not changed.
	 */
	public void load(byte[] data, int offset)
	{
		int p = offset;
		flags = readLE(data, p, 4);
		p += 4;

		int n = readLE(data, p, 2);
		p += 2;
		modules = new int[n * 2];
		for (int i = 0; i < n * 2; i++)
		{
			modules[i] = data[p++] & 0xff;
		}

		n = readLE(data, p, 2);
		p += 2;
		frames = new int[n][];
		for (int i = 0; i < n; i++)
		{
			int[] parts = frames[i] = new int[(data[p++] & 0xff) * 3];
			for (int j = 0; j < parts.length; j += 3, p += 6)
			{
				parts[j] = readLE(data, p, 2);
				parts[j + 1] = (short) readLE(data, p + 2, 2);
				parts[j + 2] = (short) readLE(data, p + 4, 2);
			}
		}

		n = readLE(data, p, 2);
		p += 2;
		anims = new int[n][];
		for (int i = 0; i < n; i++)
		{
			int[] steps = anims[i] = new int[data[p++] & 0xff];
			for (int j = 0; j < steps.length; j++, p += 2)
			{
				steps[j] = readLE(data, p, 2);
			}
		}

		n = data[p++] & 0xff;
		palettes = new int[n][data[p++] & 0xff];
		for (int i = 0; i < n; i++)
		{
			for (int j = 0; j < palettes[i].length; j++, p += 4)
			{
				palettes[i][j] = readLE(data, p, 4);
			}
		}

		if (data[p++] == 1)
		{
			glyphData = new byte[] { data[p++] };
			paddingX = new byte[] { data[p++] };
			paddingY = new byte[] { data[p++] };
			firstChar = data[p++] & 0xff;
			advances = new byte[data[p++] & 0xff];
			System.arraycopy(data, p, advances, 0, advances.length);
		}
		else
		{
			glyphData = new byte[1];
			paddingX = new byte[1];
			paddingY = new byte[1];
			advances = new byte[1];
		}
	}

	/**
	 * Would build a drawing cache for one palette; boxes need none, so it does nothing.
	 */
	public void buildModules(int palette, int firstModule, int lastModule, int d)
	{
	}

	/**
	 * Would free load-time data; the sprite keeps everything it draws from.
	 */
	public void finishLoading()
	{
	}

	/**
	 * Selects the palette of all later frame and text draws (an unknown one draws as palette 0).
	 */
	public void setFont(int palette)
	{
		this.palette = palette;
	}


	/**
	 * Draws frame `frame` with its origin at (x, y). A missing frame draws nothing.
	 */
	public void draw(Graphics g, int frame, int x, int y, int flags, int p5, int p6)
	{
		if (frame < 0 || frame >= frames.length)
		{
			return;
		}
		int[] parts = frames[frame];
		for (int i = 0; i < parts.length; i += 3)
		{
			drawFrameAt(g, parts[i], x + parts[i + 1], y + parts[i + 2], 0);
		}
	}

	/**
	 * Draws step `step` (modulo the animation length) of animation `anim` at (x, y).
	 */
	public void drawFrame(Graphics g, int anim, int step, int x, int y, int flags, int p6, int p7)
	{
		int n = getFrameCount(anim);
		if (n > 0)
		{
			step %= n;
			draw(g, anims[anim][step < 0 ? step + n : step], x, y, 0, 0, 0);
		}
	}

	/**
	 * Draws module `module` as a box with its top-left at (x, y).
	 */
	public void drawFrameAt(Graphics g, int module, int x, int y, int flags)
	{
		if (module < 0 || module * 2 >= modules.length)
		{
			return;
		}
		int w = modules[module * 2];
		int h = modules[module * 2 + 1];
		int c = color(palette, 0);
		if ((c >>> 24) != 0)
		{
			g.setColor(c & 0xffffff);
			g.fillRect(x, y, w, h);
		}
		c = color(palette, 1);
		if ((c >>> 24) != 0)
		{
			g.setColor(c & 0xffffff);
			g.drawRect(x, y, w - 1, h - 1);
		}
	}

	/**
	 * Number of steps of animation `anim`, 0 if there is no such animation.
	 */
	public int getFrameCount(int anim)
	{
		return anim < 0 || anim >= anims.length ? 0 : anims[anim].length;
	}

	/**
	 * Fills out[0..3] = left, top, right, bottom of frame `frame` with its origin at (x, y), in
	 * 8.8 fixed point. A missing or empty frame gives x, y, x, y.
	 */
	public void getBounds(int[] out, int frame, int x, int y, int flags, int p5, int p6)
	{
		int[] parts = frame < 0 || frame >= frames.length ? new int[0] : frames[frame];
		int left = parts.length == 0 ? 0 : Integer.MAX_VALUE;
		int top = left;
		int right = parts.length == 0 ? 0 : Integer.MIN_VALUE;
		int bottom = right;
		for (int i = 0; i < parts.length; i += 3)
		{
			int m = parts[i] * 2;
			int w = m < modules.length ? modules[m] : 0;
			int h = m < modules.length ? modules[m + 1] : 0;
			left = Math.min(left, parts[i + 1]);
			top = Math.min(top, parts[i + 2]);
			right = Math.max(right, parts[i + 1] + w);
			bottom = Math.max(bottom, parts[i + 2] + h);
		}
		out[0] = (x + left) << 8;
		out[1] = (y + top) << 8;
		out[2] = (x + right) << 8;
		out[3] = (y + bottom) << 8;
	}

	/**
	 * Draws a dashed line, size x size dots one px apart along the longer axis, 3 on and 3 off;
	 * the dashes move along with phase.
	 */
	public static void drawDashedLine(Graphics g, int x1, int y1, int x2, int y2, int color, int size, int phase)
	{
		g.setColor(color & 0xffffff);
		int dx = x2 - x1;
		int dy = y2 - y1;
		int n = Math.max(Math.abs(dx), Math.abs(dy));
		for (int i = 0; i <= n; i++)
		{
			if ((i + phase) % 6 < 3)
			{
				g.fillRect(x1 + (n == 0 ? 0 : dx * i / n), y1 + (n == 0 ? 0 : dy * i / n), size, size);
			}
		}
	}


	/**
	 * Draws s in the current palette; a '\n' starts a new line. The vertical anchor places the
	 * whole block, the horizontal one each line.
	 */
	public void drawText(Graphics g, String s, int x, int y, int anchor)
	{
		int n = 1;
		for (int i = lineEnd(s, 0); i < s.length(); i = lineEnd(s, i + 1))
		{
			n++;
		}
		int pitch = (glyphData[0] & 0xff) + lineSpacing;
		y = anchorY(y, n * pitch - lineSpacing, anchor);
		textPalette = palette;
		for (int start = 0; start <= s.length(); y += pitch)
		{
			int end = lineEnd(s, start);
			drawLine(g, s, start, end, anchorX(x, lineWidth(s, start, end), anchor), y);
			start = end + 1;
		}
	}

	/**
	 * Draws s as a block of lines split at '\n' only (no width wrapping), like drawText.
	 */
	public void drawTextCentered(Graphics g, String s, int x, int y, int anchor)
	{
		drawText(g, s, x, y, anchor);
	}

	/**
	 * Only measures s: sets maxLineWidth to its widest line and lastHeight to its block height.
	 */
	public void setText(String s)
	{
		int n = 0;
		maxLineWidth = 0;
		for (int start = 0; start <= s.length(); n++)
		{
			int end = lineEnd(s, start);
			maxLineWidth = Math.max(maxLineWidth, lineWidth(s, start, end));
			start = end + 1;
		}
		lastHeight = n * (glyphData[0] & 0xff) + (n - 1) * lineSpacing;
	}

	/**
	 * Splits s into lines at '\n' and between words, so that each line fits maxWidth px (a longer
	 * word keeps a line of its own). Returns a new table, also stored in wrapLines: [0] = line
	 * count, then each line's start and end char index.
	 */
	public short[] wrapText(String s, int maxWidth)
	{
		int len = s.length();
		short[] lines = new short[len * 2 + 3];
		int n = 0;
		for (int start = 0; start <= len; n++)
		{
			int end = start;
			int width = 0;
			int space = -1;
			for (; end < len && s.charAt(end) != '\n'; end++)
			{
				char c = s.charAt(end);
				if (c == 1 || c == 2)
				{
					end++;
					continue;
				}
				width += advance(c);
				if (c == ' ')
				{
					space = end;
				}
				else if (width > maxWidth && space > start)
				{
					end = space;
					break;
				}
			}
			end = Math.min(end, len);
			lines[n * 2 + 1] = (short) start;
			lines[n * 2 + 2] = (short) end;
			start = end + 1;
		}
		lines[0] = (short) n;
		return wrapLines = lines;
	}

	/**
	 * Draws lines firstLine.. (lineCount of them, -1 = all) of a wrapText table of s. The block is
	 * anchored vertically at y, each line horizontally at x; palette escapes carry over lines.
	 */
	public void drawWrapped(Graphics g, String s, short[] lines, int x, int y, int firstLine, int lineCount, int anchor)
	{
		int n = lines[0] - firstLine;
		if (lineCount >= 0 && lineCount < n)
		{
			n = lineCount;
		}
		int pitch = (glyphData[0] & 0xff) + lineSpacing;
		y = anchorY(y, n * pitch - lineSpacing, anchor);
		textPalette = palette;
		for (int i = firstLine; i < firstLine + n; i++, y += pitch)
		{
			int start = lines[i * 2 + 1];
			int end = Math.min(lines[i * 2 + 2], s.length());
			drawLine(g, s, start, end, anchorX(x, lineWidth(s, start, end), anchor), y);
		}
	}

	/**
	 * Counts the lines of text[start, end) split at sep: the number of seps + 1. Their positions
	 * go into breaks while there is room.
	 */
	public static int wrapText(String text, int start, int end, char sep, int[] breaks)
	{
		int n = 0;
		for (int i = start; i < end; i++)
		{
			if (text.charAt(i) == sep)
			{
				if (n < breaks.length)
				{
					breaks[n] = i;
				}
				n++;
			}
		}
		return n + 1;
	}


	// Reads an n-byte little-endian value at data[at]
	private static int readLE(byte[] data, int at, int n)
	{
		int v = 0;
		for (int i = n - 1; i >= 0; i--)
		{
			v = v << 8 | data[at + i] & 0xff;
		}
		return v;
	}

	// Colour c of palette p (palette 0 if p is unknown); 0, which draws nothing, if missing
	private int color(int p, int c)
	{
		if (p < 0 || p >= palettes.length)
		{
			p = 0;
		}
		return p < palettes.length && c < palettes[p].length ? palettes[p][c] : 0;
	}

	// Advance in px of char c
	private int advance(char c)
	{
		int i = c - firstChar;
		return (i >= 0 && i < advances.length ? advances[i] : advances[0]) & 0xff;
	}

	// Index of the '\n' that ends the line starting at start, or s.length()
	private static int lineEnd(String s, int start)
	{
		int i = start;
		while (i < s.length() && s.charAt(i) != '\n')
		{
			i += s.charAt(i) == 1 || s.charAt(i) == 2 ? 2 : 1;
		}
		return Math.min(i, s.length());
	}

	// Width in px of s[start, end) as one line; escapes and '\n' have no width
	private int lineWidth(String s, int start, int end)
	{
		int w = 0;
		for (int i = start; i < end; i++)
		{
			char c = s.charAt(i);
			if (c == 1 || c == 2)
			{
				i++;
			}
			else if (c != '\n')
			{
				w += advance(c);
			}
		}
		return w;
	}

	// Draws s[start, end) as one line of glyph boxes from (x, y) on, following palette escapes
	private void drawLine(Graphics g, String s, int start, int end, int x, int y)
	{
		int h = glyphData[0] & 0xff;
		for (int i = start; i < end; i++)
		{
			char c = s.charAt(i);
			if (c == 1 || c == 2)
			{
				if (++i < s.length() && c == 1)
				{
					textPalette = s.charAt(i) == 0xff ? palette : s.charAt(i);
				}
			}
			else if (c != '\n')
			{
				int a = advance(c);
				int col = color(textPalette, 1);
				if (c != ' ' && (col >>> 24) != 0)
				{
					g.setColor(col & 0xffffff);
					g.fillRect(x, y, a - 1, h - 1);
				}
				x += a;
			}
		}
	}

	// Left x of a line w px wide anchored at x
	private static int anchorX(int x, int w, int anchor)
	{
		if ((anchor & Graphics.HCENTER) != 0)
		{
			return x - w / 2;
		}
		return (anchor & Graphics.RIGHT) != 0 ? x - w : x;
	}

	// Top y of a block h px high anchored at y
	private static int anchorY(int y, int h, int anchor)
	{
		if ((anchor & Graphics.VCENTER) != 0)
		{
			return y - h / 2;
		}
		return (anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0 ? y - h : y;
	}
}
