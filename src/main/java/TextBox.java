import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text box drawn at once onto the screen Graphics (MathUtil.graphics): Game.textBoxes[2] is the
 * speech text above an actor.
 */
final class TextBox {
    /** 0 plain dark box, 1 speech bubble (white with a black border and a tail). */
    int style;

    void setStyle(int style) {
        this.style = style;
    }

    /**
     * Draws text with font in a box placed at screen (x, y) by anchor: the MIDP bits
     * HCENTER 1 / VCENTER 2 centre it on that axis, LEFT 4 / TOP 16 put that edge there, RIGHT 8 /
     * BOTTOM 32 the other edge; 3 centres the box on the point.
     */
    void show(Font font, String text, int x, int y, int anchor) {
        Graphics g = MathUtil.graphics;
        if (g == null || text == null) {
            return;
        }
        // The padding is 4 px on each side and 2 px above and below, matching the text offset at
        // left + 4, top + 2.
        int w = font.stringWidth(text) + 8;
        int h = font.getHeight() + 4;
        int left = x;
        int top = y;
        // HCENTER is tested before RIGHT, so centring wins if both are set. With LEFT or no
        // horizontal bit, x stays the left edge.
        if ((anchor & Graphics.HCENTER) != 0) {
            left = x - w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            left = x - w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            top = y - h / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            top = y - h;
        }
        g.setFont(font);
        if (style == 1) {
            g.setColor(0xFFFFFF);
            g.fillRoundRect(left, top, w, h, 6, 6);
            // The tail hangs 5 px below the box. With a BOTTOM anchor it reaches below y.
            g.fillTriangle(left + w / 2 - 4, top + h - 1, left + w / 2 + 4, top + h - 1, left + w / 2, top + h + 5);
            g.setColor(0x000000);
            // Outlines cover width + 1 pixels in MIDP, so w - 1 and h - 1 keep the border inside
            // the filled box.
            g.drawRoundRect(left, top, w - 1, h - 1, 6, 6);
        } else {
            g.setColor(0x202020);
            g.fillRect(left, top, w, h);
            // White text on the dark box. In the bubble, the text stays black from the border
            // colour.
            g.setColor(0xFFFFFF);
        }
        g.drawString(text, left + 4, top + 2, Graphics.TOP | Graphics.LEFT);
    }
}
