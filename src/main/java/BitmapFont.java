/*
 * Draws text from one font atlas image, using a per-glyph metrics table read from a resource.
 * create loads the metrics first, because they set glyphCount and the wide-layout bases that
 * mapChar needs, and then loads the image. Every measuring and drawing path goes through mapChar
 * to turn a character into a table column, then reads widths, heights and offsets from
 * glyphMetrics. drawString places the run with alignOffset and draws each glyph through a clip
 * window onto the shared atlas.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
	String fontName = "", metricsName = "";
	boolean wide = false;
	int glyphCount = 127, accentBase, extraBase, lowerBase, highBase;
	/**
	 * Six rows indexed by glyph: rows 0 and 1 locate the glyph in the atlas, row 2 is its width,
	 * row 3 its height, and rows 4 and 5 its horizontal and vertical drawing offsets.
	 */
	int[][] glyphMetrics = null;
	Image fontImage = null;
	boolean accentMode = false;
	int tracking = 1, leading = 1;

	public static BitmapFont create(String fontName, String metricsName) {
		BitmapFont bf = new BitmapFont();
		bf.fontName = fontName;
		bf.metricsName = metricsName;
		bf.loadMetrics();
		bf.loadImage();
		return bf;
	}

	private void loadMetrics() {
		byte[] mdata = MenuScreen.loadResource("/cf" + metricsName + ".png", 0, -1);
		if (mdata == null) { return; }
		// Each glyph takes six bytes; more than 135 glyphs selects the wide layout, which has
		// separate lower-case and accent ranges.
		glyphCount = mdata.length / 6;
		wide = glyphCount > 135;
		glyphMetrics = new int[6][glyphCount + 2];

		for (int i = 0, p = 0; i < glyphCount; i++) {
			for (int j = 0; j < 6; j++) { glyphMetrics[j][i] = mdata[p++]; }
			// Only the atlas coordinates are read as unsigned, so they can reach 255; the other
			// rows stay signed, so offsets may be negative.
			if (glyphMetrics[0][i] < 0) {
				glyphMetrics[0][i] += 256;
			}
			if (glyphMetrics[1][i] < 0) {
				glyphMetrics[1][i] += 256;
			}
		}

		if (wide) {
			accentBase = glyphCount - 73;
			extraBase = accentBase + 31;
			// These bases make mapChar land 'a' exactly on accentBase, since 97 + (accentBase -
			// 65) - 32 = accentBase, and they land 0xE0 on extraBase in the same way.
			lowerBase = accentBase - 97 + 32;
			highBase = extraBase - 224 + 32;
		}
	}

	private void loadImage() {
		try {
			fontImage = Image.createImage("/font" + fontName + ".png");
		} catch (Exception ex) {}
	}

	/**
	 * Returns a column of glyphMetrics, and any result outside 0..glyphCount-1 falls back to
	 * column 0. In the narrow layout lower case shares upper-case glyphs: 'a' gives 97 - 32 - 32 =
	 * 33, the same column as 'A' (65 - 32).
	 */
	private int mapChar(int c) {
		if (c >= 0xFF80) {
			c -= 0xFF00;
		} //0xFF80-0xFFFF down to 0x80-0xFF
		if (c > 0x0350) {
			c -= 0x0350;
		} //cyrillic chars
		if (c == 0xA8) {
			c = 0xC5;
		}
		if (c == 0xB8) {
			c = 0xE5;
		}

		int c2 = c;
		if (c2 >= 97 && c2 <= 122) {
			c2 = wide ? c2 + lowerBase : c2 - 32;
		} //lower case
		else if (c2 >= 0xC0 && c2 <= 0xDF) {
			c2 -= 96;
		} //UC special characters
		else if (c2 >= 0xE0 && c2 <= 0xFF) {
			c2 = wide ? c2 + highBase : c2 - 128;
		} //LC special characters
		else if (c2 >= 0x9A && c2 <= 0xBF) {
			c2 -= 26;
		}
		c2 -= 32;

		if (c == 0x80 || c == 0x88) {
			c2 = accentBase + 26;
		} //0x80 and 0x88 share one glyph
		//Accent characters
		if (accentMode && wide) {
			switch (c) {
				case 0xC0: case 0xC4: c2 = accentBase + 63; break; //AÀ, AÄ
				case 0xD3: case 0xDC: c2 = accentBase + 66; break; //OÓ, UÜ
				case 0xE0: case 0xE4: c2 = accentBase + 67; break; //aà, aä
				case 0xF3: case 0xFC: c2 = accentBase + 70; break; //oó, uü
				case 0xA7: case 0xDF: case 0xE2: c2 = accentBase + 68; break; //§, ß, â
				case 0xCE: case 0xD6: c2 = accentBase + 65; break; //IÎ, OÖ
				case 0xEE: case 0xF6: c2 = accentBase + 69; break; //iî, oö
				case 0xC2: c2 = accentBase + 64; break; //AÂ
			}
		}

		return (c2 >= 0 && c2 < glyphCount) ? c2 : 0;
	}

	public final void setLeading(int height) {
		leading = height;
	}

	public final int getLineHeight() {
		// Line height is the leading plus the height of one fixed reference glyph.
		return leading + glyphMetrics[3][mapChar(0x426)];
	}

	public final int getCharAdvance(char ch) {
		int adv = tracking + glyphMetrics[2][mapChar(ch)];
		// Line breaks take no horizontal space, even though their mapped glyph has a width.
		if (ch == '\n' || ch == '\r') { adv = 0; }
		return adv;
	}

	public final int getStringWidth(String st) {
		int w = 0, len = st.length();
		for (int i = 0; i < len; i++) {
			w += getCharAdvance(st.charAt(i));
		}
		return w;
	}

	private int measureWidth(String st, int ofs, int len) {
		int w = 0;
		for (int i = ofs; i < ofs + len && i < st.length(); i++) {
			w += getCharAdvance(st.charAt(i));
		}
		return w;
	}

	private void drawSubstring(Graphics g, String st, int ofs, int len, int x, int y, int anchor) {
		// yo moves y from the top of the line down to the baseline, which drawChar measures glyphs
		// upward from.
		int xo = x, yo = y + getLineHeight() - leading, az[] = alignOffset(st, anchor, ofs, len);
		x = xo + az[0];
		y = yo + az[1];
		for (int i = ofs; i < ofs + len; i++) {
			x += drawChar(g, st.charAt(i), x, y);
		}
	}

	public final void drawString(Graphics g, String st, int x, int y, int anchor) {
		drawSubstring(g, st, 0, st.length(), x, y, anchor);
	}

	private final int[] alignOffset(String st, int anchor, int ofs, int len) {
		int az[] = new int[2], h = getLineHeight(), w = measureWidth(st, ofs, len);
		// TOP and LEFT need no shift. For example, HCENTER on a run 41 pixels wide shifts it left
		// by 20.
		if ((anchor & Graphics.BOTTOM) > 0) { az[1] -= h; }
		if ((anchor & Graphics.VCENTER) > 0) { az[1] -= (h >> 1); }
		if ((anchor & Graphics.RIGHT) > 0) { az[0] -= w; }
		if ((anchor & Graphics.HCENTER) > 0) { az[0] -= (w >> 1); }
		return az;
	}

	private int drawChar(Graphics g, char ch, int x, int y) {
		// The caller's clip is saved here so it can be restored after each glyph.
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch1 = g.getClipHeight();
		int ci = mapChar(ch), fh = glyphMetrics[3][ci];
		x += glyphMetrics[4][ci];
		y -= (glyphMetrics[5][ci] + fh);

		int dw = glyphMetrics[2][ci], dh = glyphMetrics[3][ci], dx = x, dy = y;
		// Intersects the glyph cell with the current clip; the whole atlas is then drawn shifted,
		// so only this glyph shows through the narrowed clip.
		if (dx < cx) { dw -= cx - dx; dx = cx; }
		if (dy < cy) { dh -= cy - dy; dy = cy; }
		if (dx + dw > cx + cw) { dw = cx + cw - dx; }
		if (dy + dh > cy + ch1) { dh = cy + ch1 - dy; }

		if (dw > 0 && dh > 0 && x >= -dw) {
			g.setClip(dx, dy, dw, dh);
			g.drawImage(fontImage, x - glyphMetrics[0][ci], y - glyphMetrics[1][ci], Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(cx, cy, cw, ch1);

		return getCharAdvance(ch);
	}
}
