/*
 * Draws numeric labels from a set of twelve glyph images: digits 0 to 9 at indexes 0 to 9, '+' at
 * 10 and '%' at 11. loadDigitImages must run before drawText, which places glyphs 8 pixels apart.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite-based digit font. Renders numeric strings (digits, '+' and '%')
 * using per-character glyph images from "/176/picsNum".
 */
public final class ScoreDigits {
    public static Image[] digitImages;

    /** Load glyph images once. */
    public static void loadDigitImages() {
        try {
            // Loads only on the first call; errors are swallowed.
            if (digitImages == null) {
                digitImages = new Image[12];
                Fabrika.loadImageRes(digitImages, null, "/176/picsNum", false);
            }
        } catch (Exception e) {
        }
    }

    /** Draw a numeric/string label with these glyphs. */
    public static void drawText(Graphics g, int x, int y, String text) {
        try {
            int glyph;
            int position;
            for (position = 0; position < text.length(); position++) {
                switch (text.charAt(position)) {
                    case '+':
                        glyph = 10;
                        break;
                    case '%':
                        glyph = 11;
                        break;
                    default:
                        // Any other character fails to parse, which stops drawing at that point,
                        // prints the text and keeps the glyphs already drawn.
                        glyph = Integer.parseInt("" + text.charAt(position));
                }

                drawDigit(g, x + position * 8, y, glyph);
            }
        } catch (Exception e) {
            System.out.println("Src: " + text);
            e.printStackTrace();
        }
    }

    private static void drawDigit(Graphics g, int x, int y, int glyphIndex) {
        // Anchor 20 is TOP | LEFT in MIDP Graphics.
        ConcertGame.drawImageIfPresent(g, digitImages[glyphIndex], x, y, 20);
    }
}
