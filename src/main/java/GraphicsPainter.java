import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing wrapper around a raw Graphics. graphics itself is never translated:
 * every drawing method of the painter adds offsetX/offsetY, which translate() sets.
 */
public final class GraphicsPainter {
	private static final int MAX_SAVES = 16;

	public Graphics graphics;
	public int offsetX, offsetY;

	// save()/restore() stack: colour, font, stroke style
	private final int[] savedColor = new int[MAX_SAVES];
	private final Font[] savedFont = new Font[MAX_SAVES];
	private final byte[] savedStroke = new byte[MAX_SAVES];
	private int depth;

	// clip saved by beginClip()
	private int clipX, clipY, clipW, clipH;
	private boolean clipSaved;

	public GraphicsPainter(Graphics g) {
		this.setGraphics(g);
	}

	public final void setGraphics(Graphics g) {
		this.graphics = g;
		this.offsetX = 0;
		this.offsetY = 0;
		this.depth = 0;
		this.clipSaved = false;
	}

	/** Sets the absolute translation (Graphics.translate is not used). */
	public final void translate(int dx, int dy) {
		this.offsetX = dx;
		this.offsetY = dy;
	}

	public final void save() {
		// unbalanced saves happen: when full, the newest entry is overwritten
		int i = this.depth < MAX_SAVES ? this.depth++ : MAX_SAVES - 1;
		this.savedColor[i] = this.graphics.getColor();
		this.savedFont[i] = this.graphics.getFont();
		this.savedStroke[i] = (byte)this.graphics.getStrokeStyle();
	}

	public final void restore() {
		if (this.depth <= 0) {
			return;
		}
		int i = --this.depth;
		this.graphics.setColor(this.savedColor[i]);
		this.graphics.setFont(this.savedFont[i]);
		this.graphics.setStrokeStyle(this.savedStroke[i]);
		this.savedFont[i] = null;
	}

	public final void setColor(int rgb) {
		this.graphics.setColor(rgb);
	}

	public final void setFont(Font f) {
		this.graphics.setFont(f != null ? f : Font.getDefaultFont());
	}

	public final void setFontIndex(int fontIndex) {
		this.setFont(StringUtil.getFont(fontIndex));
	}

	/** 0 = solid, 1 = dotted. */
	public final void setStyle(int stroke) {
		this.graphics.setStrokeStyle(stroke == 1 ? Graphics.DOTTED : Graphics.SOLID);
	}

	public final void fillRect(int x, int y, int w, int h) {
		this.graphics.fillRect(x + this.offsetX, y + this.offsetY, w, h);
	}

	public final void drawRect(int x, int y, int w, int h) {
		this.graphics.drawRect(x + this.offsetX, y + this.offsetY, w, h);
	}

	public final void drawLine(int x1, int y1, int x2, int y2) {
		this.graphics.drawLine(x1 + this.offsetX, y1 + this.offsetY, x2 + this.offsetX, y2 + this.offsetY);
	}

	/** 1-px border of outer size w x h without the 4 corner pixels. */
	public final void drawFrame(int x, int y, int w, int h) {
		this.drawCornerFrame(x, y, w, h, 1);
	}

	/** Like drawFrame, with 2-px rounded corners when round is true. */
	public final void drawRoundFrame(int x, int y, int w, int h, boolean round) {
		this.drawCornerFrame(x, y, w, h, round ? 2 : 1);
		if (round && w > 3 && h > 3) {
			this.drawLine(x + 1, y + 1, x + 1, y + 1);
			this.drawLine(x + w - 2, y + 1, x + w - 2, y + 1);
			this.drawLine(x + 1, y + h - 2, x + 1, y + h - 2);
			this.drawLine(x + w - 2, y + h - 2, x + w - 2, y + h - 2);
		}
	}

	private void drawCornerFrame(int x, int y, int w, int h, int c) {
		int r = x + w - 1;
		int b = y + h - 1;
		this.drawLine(x + c, y, r - c, y);
		this.drawLine(x + c, b, r - c, b);
		this.drawLine(x, y + c, x, b - c);
		this.drawLine(r, y + c, r, b - c);
	}

	/**
	 * light[i] on the top/left and dark[i] on the bottom/right, at inset i, inside the outer size w x h.
	 * With cut, the corner pixels of the outer ring are left out.
	 */
	public final void drawBevel(int x, int y, int w, int h, int[] light, int[] dark, boolean cut) {
		int color = this.graphics.getColor();
		int n = Math.max(light.length, dark.length);
		for (int i = 0; i < n; ++i) {
			int c = (cut && i == 0) ? 1 : 0;
			int l = x + i;
			int t = y + i;
			int r = x + w - 1 - i;
			int b = y + h - 1 - i;
			if (i < light.length) {
				this.graphics.setColor(light[i]);
				this.drawLine(l + c, t, r - c, t);
				this.drawLine(l, t + c, l, b - c);
			}
			if (i < dark.length) {
				this.graphics.setColor(dark[i]);
				this.drawLine(l + c, b, r - c, b);
				this.drawLine(r, t + c, r, b - c);
			}
		}
		this.graphics.setColor(color);
	}

	public final void drawImage(Image img, int x, int y, int anchor) {
		if (img != null) {
			this.graphics.drawImage(img, x + this.offsetX, y + this.offsetY, anchor == 0 ? 20 : anchor);
		}
	}

	public final void drawChars(char[] c, int off, int len, int x, int y, int anchor) {
		this.graphics.drawChars(c, off, len, x + this.offsetX, y + this.offsetY, anchor == 0 ? 20 : anchor);
	}

	public final void drawString(String s, int x, int y, int anchor) {
		if (s != null) {
			this.graphics.drawString(s, x + this.offsetX, y + this.offsetY, anchor == 0 ? 20 : anchor);
		}
	}

	/** Text aligned in the box: hAlign 1 left, 2 centre, 3 right; vAlign 1 top, 2 middle, 3 bottom. */
	public final void drawText(String s, int x, int y, int w, int h, int hAlign, int vAlign, boolean clip) {
		if (s == null) {
			return;
		}
		int cx = 0, cy = 0, cw = 0, ch = 0;
		if (clip) {
			cx = this.graphics.getClipX();
			cy = this.graphics.getClipY();
			cw = this.graphics.getClipWidth();
			ch = this.graphics.getClipHeight();
			this.graphics.clipRect(x + this.offsetX, y + this.offsetY, w, h);
		}
		int fh = this.graphics.getFont().getHeight();
		int ty = vAlign == 2 ? y + (h - fh) / 2 : vAlign == 3 ? y + h - fh : y;
		int tx = x;
		int anchor = Graphics.TOP | Graphics.LEFT;
		if (hAlign == 2) {
			tx = x + w / 2;
			anchor = Graphics.TOP | Graphics.HCENTER;
		}
		else if (hAlign == 3) {
			tx = x + w;
			anchor = Graphics.TOP | Graphics.RIGHT;
		}
		this.graphics.drawString(s, tx + this.offsetX, ty + this.offsetY, anchor);
		if (clip) {
			this.graphics.setClip(cx, cy, cw, ch);
		}
	}

	/** drawText clipped to the box. */
	public final void drawTextIn(String s, int x, int y, int w, int h, int hAlign, int vAlign) {
		this.drawText(s, x, y, w, h, hAlign, vAlign, true);
	}

	/** Vertical gradient through the colour stops, top to bottom, in 1-px rows. */
	public final void paintGradient(int[] colors, int x, int y, int w, int h, boolean button) {
		// button: same gradient (the stops already carry the button look)
		int n = colors.length;
		if (n == 0 || w <= 0 || h <= 0) {
			return;
		}
		int color = this.graphics.getColor();
		int x0 = x + this.offsetX;
		int y0 = y + this.offsetY;
		for (int r = 0; r < h; ++r) {
			int rgb = colors[0];
			if (n > 1 && h > 1) {
				int pos = r * (n - 1) * 256 / (h - 1);
				int seg = Math.min(pos >> 8, n - 2);
				rgb = blend(colors[seg], colors[seg + 1], pos - (seg << 8));
			}
			this.graphics.setColor(rgb);
			this.graphics.fillRect(x0, y0 + r, w, 1);
		}
		this.graphics.setColor(color);
	}

	/** a + (b - a) * f / 256 per channel. */
	private static int blend(int a, int b, int f) {
		int rgb = 0;
		for (int s = 16; s >= 0; s -= 8) {
			int ca = (a >> s) & 0xFF;
			int cb = (b >> s) & 0xFF;
			rgb |= (ca + (cb - ca) * f / 256) << s;
		}
		return rgb;
	}

	public final void beginClip() {
		this.clipX = this.graphics.getClipX();
		this.clipY = this.graphics.getClipY();
		this.clipW = this.graphics.getClipWidth();
		this.clipH = this.graphics.getClipHeight();
		this.clipSaved = true;
	}

	public final void clipRect(int x, int y, int w, int h) {
		this.graphics.clipRect(x + this.offsetX, y + this.offsetY, w, h);
	}

	public final void endClip() {
		if (this.clipSaved) {
			this.graphics.setClip(this.clipX, this.clipY, this.clipW, this.clipH);
			this.clipSaved = false;
		}
	}
}
