import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the game's text with the phone's small system font, in one colour
 * that reads on the dark backgrounds. The font argument (always 101) names
 * the one font there is.
 */
public final class TextBox {
	private static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static final int COLOR = 0xFFFFFF;

	public static int textWidth(String text, int font) {
		return FONT.stringWidth(text);
	}

	public static void drawString(Graphics g, String text, int x, int y, int width, int anchor, int font) {
		drawWrapped(g, text, x, y, width, anchor, font);
	}

	public static void drawText(Graphics g, String text, int x, int y, int width, int anchor, int font) {
		drawWrapped(g, text, x, y, width, anchor, font);
	}

	public static void drawBox(Graphics g, String text, int x, int y, int width, int anchor, int font) {
		drawWrapped(g, text, x, y, width, anchor, font);
	}

	public static void drawText(Graphics g, String text, int x, int y, int anchor) {
		drawWrapped(g, text, x, y, Integer.MAX_VALUE, anchor, 101);
	}

	// Breaks the text at spaces so that each line fits the width; MIDP refuses VCENTER for text, so the block is centred here.
	public static void drawWrapped(Graphics g, String text, int x, int y, int width, int anchor, int font) {
		Vector lines = new Vector();
		int start = 0;
		while (start < text.length()) {
			int end = start;
			int next = start;
			while (next < text.length()) {
				int space = text.indexOf(' ', next);
				if (space < 0) {
					space = text.length();
				}
				if (end > start && FONT.substringWidth(text, start, space - start) > width) {
					break;
				}
				end = space;
				next = space + 1;
			}
			lines.addElement(text.substring(start, end));
			start = next;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= lines.size() * FONT.getHeight() / 2;
			anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
		}
		g.setFont(FONT);
		g.setColor(COLOR);
		for (int i = 0; i < lines.size(); i++) {
			g.drawString((String) lines.elementAt(i), x, y + i * FONT.getHeight(), anchor);
		}
	}
}
