import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet: frames (a pixel box around the frame origin and optional reference points),
 * anim-frame records (frame id, flip bits, offset and duration of one animation step),
 * animations (a run of records), palettes and the sheet image.
 * <p>
 * The art is missing, so each sheet's image is a blank placeholder filled with one colour; a
 * frame is drawn as its box: the region of the image (when the sheet has a fill colour) and an
 * outline in the colour of the current palette. The numbers are real data, read from
 * /sheets.txt by loadSheets.
 */
public class Frame {

    /** Flip bits of a sheet: bit 1 mirrors in x, bit 2 mirrors in y. */
    private static final int FLIP_X = 1;
    private static final int FLIP_Y = 2;

    /** Highest sheet index plus one. */
    private static final int SHEET_COUNT = 71;

    /** Per animation: index of its first anim-frame record. */
    public short[] sequenceFrames;

    /** Per anim-frame record: flip bits of that step. */
    public byte[] flipFlags;

    /** Number of palettes (colour variants), at least 1. */
    public int paletteCount;

    /** Secondary colour selector written by callers before drawing, -1 = none (not drawn). */
    public int tintIndex = -1;

    /** Per animation: number of steps (0 = no such animation). */
    private short[] animSteps;

    /** Per record: frame id, offset and duration in ms. */
    private short[] recordFrame;
    private short[] recordX;
    private short[] recordY;
    private short[] recordTime;

    /** Per frame id: box left, top (relative to the origin), width, height; width 0 = empty. */
    private short[] boxLeft;
    private short[] boxTop;
    private short[] boxWidth;
    private short[] boxHeight;

    /** Per frame id: reference points as (x, y) pairs, or null. */
    private int[][] points;

    /** Outline colour of each palette. */
    private int[] colors;

    /** Selected palette. */
    private int palette;

    /** Blank placeholder image of the sheet, filled with fillColor. */
    private Image image;

    /** Colour the placeholder image is filled with, -1 = frames are drawn as outlines only. */
    private int fillColor;

    /**
     * Sheets are made only by build and the copy constructor.
     */
    private Frame() {
    }

    /** A sheet with the same tables and image as f but its own palette and tint selection. */
    private Frame(Frame f) {
        // The tables and the image are shared, not copied. palette starts at 0 and tintIndex at -1
        // here, rather than taking f's values.
        sequenceFrames = f.sequenceFrames;
        flipFlags = f.flipFlags;
        paletteCount = f.paletteCount;
        animSteps = f.animSteps;
        recordFrame = f.recordFrame;
        recordX = f.recordX;
        recordY = f.recordY;
        recordTime = f.recordTime;
        boxLeft = f.boxLeft;
        boxTop = f.boxTop;
        boxWidth = f.boxWidth;
        boxHeight = f.boxHeight;
        points = f.points;
        colors = f.colors;
        image = f.image;
        fillColor = f.fillColor;
    }

    /**
     * Paints sheet frame id f with its origin at (x, y) using the current palette; flags bit 1
     * flips x, bit 2 flips y, other bits are ignored. A bad id draws nothing.
     */
    public void drawFrame(Graphics g, int f, int x, int y, int flags) {
        if (g == null || !hasFrame(f)) {
            return;
        }
        int w = boxWidth[f];
        int h = boxHeight[f];
        // Flipping mirrors the box around the origin, so its far edge becomes the near one.
        // Example: boxLeft -4, width 10, x 100 gives 96..106 unflipped and 94..104 flipped in x.
        int left = (flags & FLIP_X) != 0 ? x - boxLeft[f] - w : x + boxLeft[f];
        int top = (flags & FLIP_Y) != 0 ? y - boxTop[f] - h : y + boxTop[f];
        if (fillColor >= 0) {
            // MIDP transforms: 2 = TRANS_MIRROR (flip x), 1 = TRANS_MIRROR_ROT180 (flip y),
            // 3 = TRANS_ROT180 (both).
            int transform = 0;
            // Only the two flip bits select the transform; other bits of flags have no effect.
            switch (flags & (FLIP_X | FLIP_Y)) {
            case FLIP_X:
                transform = 2;
                break;
            case FLIP_Y:
                transform = 1;
                break;
            case FLIP_X | FLIP_Y:
                transform = 3;
                break;
            default:
                break;
            }
            // The region starts at the image's top-left corner. build makes the image as large as
            // the widest and tallest box of the sheet, so a w by h region always fits inside it.
            g.drawRegion(image, 0, 0, w, h, transform, left, top, Graphics.TOP | Graphics.LEFT);
        }
        // The caller's colour is restored after the outline.
        int oldColor = g.getColor();
        g.setColor(colors[palette]);
        // drawRect spans width + 1 pixels, hence w - 1 for an outline exactly w pixels wide.
        g.drawRect(left, top, w - 1, h - 1);
        // The inner outline is drawn only when both sides exceed 4 pixels, so it stays a real
        // rectangle inside the first.
        if (w > 4 && h > 4) {
            g.drawRect(left + 1, top + 1, w - 3, h - 3);
        }
        g.setColor(oldColor);
    }

    /** drawFrame with an extra pixel offset (hx, hy) added to the origin. */
    public void drawFrame(Graphics g, int f, int x, int y, int flags, int hx, int hy) {
        drawFrame(g, f, x + hx, y + hy, flags);
    }

    /**
     * Paints step i of animation a at (x, y): its frame moved by the record offset (mirrored by
     * flags) and flipped by flags XOR the record's flip bits; (hx, hy) is an extra offset.
     */
    public void drawAnimated(Graphics g, int a, int i, int x, int y, int flags, int hx, int hy) {
        int r = record(a, i);
        if (r < 0) {
            return;
        }
        // The record's flip bits toggle the caller's. A record flipped in x and drawn with flags 1
        // gives 0, an unflipped view of it.
        drawFrame(g, recordFrame[r], x + offsetX(r, flags) + hx, y + offsetY(r, flags) + hy,
                flags ^ flipFlags[r]);
    }

    /**
     * Writes into out[0..3] the box (left, top, right, bottom) of step i of animation a drawn at
     * (x, y) with flags; a bad animation or step gives the empty box [x, y, x, y].
     */
    public void getAnimBounds(int[] out, int a, int i, int x, int y, int flags) {
        int r = record(a, i);
        if (r < 0) {
            out[0] = x;
            out[1] = y;
            out[2] = x;
            out[3] = y;
            return;
        }
        getFrameBounds(out, recordFrame[r], x + offsetX(r, flags), y + offsetY(r, flags),
                flags ^ flipFlags[r]);
    }

    /**
     * Writes into out[0..3] the box (left, top, right, bottom) of sheet frame id f with its origin
     * at (x, y), flipped by flags bits 1 and 2; a bad id gives the empty box [x, y, x, y].
     */
    public void getFrameBounds(int[] out, int f, int x, int y, int flags) {
        if (!hasFrame(f)) {
            out[0] = x;
            out[1] = y;
            out[2] = x;
            out[3] = y;
            return;
        }
        // right and bottom are exclusive: one past the last pixel of the box.
        int left = boxLeft[f];
        int top = boxTop[f];
        int right = left + boxWidth[f];
        int bottom = top + boxHeight[f];
        if ((flags & FLIP_X) != 0) {
            // Flipped in x, the box runs from x - right to x - left. Example: left -4, width 10, x
            // 100 gives 94..104.
            out[0] = x - right;
            out[2] = x - left;
        } else {
            out[0] = x + left;
            out[2] = x + right;
        }
        if ((flags & FLIP_Y) != 0) {
            out[1] = y - bottom;
            out[3] = y - top;
        } else {
            out[1] = y + top;
            out[3] = y + bottom;
        }
    }

    /** Box of animation a as a whole: the box of its step 0. */
    public void animationBounds(int[] out, int a, int x, int y, int flags) {
        getAnimBounds(out, a, 0, x, y, flags);
    }

    /** Number of steps of animation a; 1 for a bad index, never 0. */
    public int getFrameCount(int a) {
        if (a < 0 || a >= animSteps.length || animSteps[a] <= 0) {
            return 1;
        }
        return animSteps[a];
    }

    /** Sheet frame id shown at step i of animation a; 0 for a bad index. */
    public int frameIndex(int a, int i) {
        int r = record(a, i);
        if (r < 0) {
            return 0;
        }
        return recordFrame[r];
    }

    /** A new copy of the reference points of sheet frame id f, or null when it has none. */
    public int[] getPoints(int f) {
        // A copy is handed out because the stored array is shared by a range of frame ids and by
        // sheets made from copy lines.
        if (f < 0 || f >= points.length || points[f] == null) {
            return null;
        }
        int[] p = points[f];
        int[] copy = new int[p.length];
        System.arraycopy(p, 0, copy, 0, p.length);
        return copy;
    }

    /** x pixel offset of anim-frame record r; 0 for a bad index. */
    public int getOffsetX(int r) {
        if (r < 0 || r >= recordX.length) {
            return 0;
        }
        return recordX[r];
    }

    /** y pixel offset of anim-frame record r; 0 for a bad index. */
    public int getOffsetY(int r) {
        if (r < 0 || r >= recordY.length) {
            return 0;
        }
        return recordY[r];
    }

    /** 0 when sheet frame id f is empty or does not exist, else its box area. */
    public int frameSize(int f) {
        if (!hasFrame(f)) {
            return 0;
        }
        return boxWidth[f] * boxHeight[f];
    }

    /** Selects palette p (clamped to 0..paletteCount-1) for all later drawing of this sheet. */
    public void setPalette(int p) {
        if (p < 0) {
            p = 0;
        }
        if (p > paletteCount - 1) {
            p = paletteCount - 1;
        }
        palette = p;
    }

    /** Duration in ms (at least 1) of step i of animation a; 1 for a bad index. Used by Sprite. */
    int duration(int a, int i) {
        int r = record(a, i);
        // A stored duration of 0 or less also reads as 1 ms.
        if (r < 0 || recordTime[r] <= 0) {
            return 1;
        }
        return recordTime[r];
    }

    /** Record index of step i of animation a, -1 when there is none. */
    private int record(int a, int i) {
        // i must be below the animation's step count, so an animation no line named (0 steps) has
        // no records.
        if (a < 0 || a >= animSteps.length || i < 0 || i >= animSteps[a]) {
            return -1;
        }
        int r = sequenceFrames[a] + i;
        // The start index comes from the data, so the record is checked against the table as well.
        if (r < 0 || r >= recordFrame.length) {
            return -1;
        }
        return r;
    }

    /** Record offset in x as drawn with flags (mirrored when flags flip x). */
    private int offsetX(int r, int flags) {
        // A flip in x mirrors the record offset as well as the frame, so the step stays on the
        // same side of the mirrored sprite.
        return (flags & FLIP_X) != 0 ? -recordX[r] : recordX[r];
    }

    private int offsetY(int r, int flags) {
        return (flags & FLIP_Y) != 0 ? -recordY[r] : recordY[r];
    }

    /**
     * Both sides must be positive; ids no frame line set have width 0.
     */
    private boolean hasFrame(int f) {
        return f >= 0 && f < boxWidth.length && boxWidth[f] > 0 && boxHeight[f] > 0;
    }

    /**
     * Loads the sheet table from /sheets.txt: index -> Frame, null where no sheet is needed.
     * <p>
     * Lines (numbers decimal or 0x hex, # starts a comment):
     * <pre>
     * sheet N FILL C0 C1 ...   start sheet N; FILL = image colour or -1; Ci = palette outline colours
     * like M                   take the frame and record lines of sheet M
     * frame ID COUNT LEFT TOP W H [X Y ...]   frames ID..ID+COUNT-1: box and reference points
     * rec COUNT FLIP DX DY FRAME FSTEP MS      COUNT records showing FRAME, FRAME+FSTEP, ...
     * anim FIRST COUNT STRIDE REC STEPS RSTRIDE
     *                          animations FIRST + k*STRIDE (k < COUNT) start at record
     *                          REC + k*RSTRIDE and have STEPS steps (a later line overrides)
     * copy N M                 sheet N is sheet M's data with its own palette selection
     * </pre>
     */
    static Frame[] loadSheets() {
        Frame[] sheets = new Frame[SHEET_COUNT];
        // Kept per sheet index so a later like line can reuse a closed sheet's lines.
        Vector[] frameLines = new Vector[SHEET_COUNT];
        Vector[] recordLines = new Vector[SHEET_COUNT];
        Vector frames = null;
        Vector records = null;
        Vector anims = null;
        int[] head = null;
        String text = readText("/sheets.txt");
        int pos = 0;
        while (pos < text.length()) {
            // The last line may lack a newline; it then runs to the end of the text.
            int end = text.indexOf('\n', pos);
            if (end < 0) {
                end = text.length();
            }
            String s = text.substring(pos, end);
            pos = end + 1;
            // A # anywhere ends the line's content.
            int hash = s.indexOf('#');
            if (hash >= 0) {
                s = s.substring(0, hash);
            }
            Vector words = split(s);
            if (words.size() == 0) {
                continue;
            }
            String word = (String) words.elementAt(0);
            int[] line = new int[words.size() - 1];
            for (int k = 0; k < line.length; k++) {
                line[k] = parseNumber((String) words.elementAt(k + 1));
            }
            if (word.equals("frame")) {
                // frame, rec, anim and like lines must come after a sheet line; before the first
                // one the vectors are null.
                frames.addElement(line);
            } else if (word.equals("rec")) {
                records.addElement(line);
            } else if (word.equals("anim")) {
                anims.addElement(line);
            } else if (word.equals("like")) {
                // Sheet M must have been closed by an earlier sheet or copy line, because only
                // then are its lines stored. Naming the open sheet, a later one or a copied one
                // gives null here. M's anim lines are not taken.
                appendAll(frames, frameLines[line[0]]);
                appendAll(records, recordLines[line[0]]);
            } else {
                // sheet or copy: the sheet read so far is complete
                if (head != null) {
                    sheets[head[0]] = build(head, frames, records, anims);
                    frameLines[head[0]] = frames;
                    recordLines[head[0]] = records;
                    // Cleared so that a following copy line does not build and store the same
                    // sheet again.
                    head = null;
                }
                if (word.equals("sheet")) {
                    head = line;
                    frames = new Vector();
                    records = new Vector();
                    anims = new Vector();
                } else if (word.equals("copy")) {
                    // Sheet M must already be built. The copy is not recorded in frameLines or
                    // recordLines, so no later like line can name it.
                    sheets[line[0]] = new Frame(sheets[line[1]]);
                }
            }
        }
        // The last sheet is built at the end of the text. Its lines are not stored, since no line
        // follows that could name it.
        if (head != null) {
            sheets[head[0]] = build(head, frames, records, anims);
        }
        return sheets;
    }

    /** Builds one sheet from its head line (index, fill, palette colours) and its data lines. */
    private static Frame build(int[] head, Vector frames, Vector records, Vector anims) {
        Frame sheet = new Frame();
        sheet.fillColor = head[1];
        sheet.paletteCount = head.length - 2;
        sheet.colors = new int[sheet.paletteCount];
        System.arraycopy(head, 2, sheet.colors, 0, sheet.paletteCount);

        int frameCount = 0;
        // Starts at 1 so the placeholder image is at least 1 by 1, even for a sheet without
        // frames.
        int maxW = 1;
        int maxH = 1;
        for (int k = 0; k < frames.size(); k++) {
            int[] l = (int[]) frames.elementAt(k);
            // The tables are sized one past the highest id any line covers. Ids that no line names
            // keep width 0 and count as empty.
            frameCount = Math.max(frameCount, l[0] + l[1]);
            maxW = Math.max(maxW, l[4]);
            maxH = Math.max(maxH, l[5]);
        }
        sheet.boxLeft = new short[frameCount];
        sheet.boxTop = new short[frameCount];
        sheet.boxWidth = new short[frameCount];
        sheet.boxHeight = new short[frameCount];
        sheet.points = new int[frameCount][];
        for (int k = 0; k < frames.size(); k++) {
            int[] l = (int[]) frames.elementAt(k);
            int[] p = null;
            // One points array is shared by every frame id of the line's range.
            if (l.length > 6) {
                p = new int[l.length - 6];
                System.arraycopy(l, 6, p, 0, p.length);
            }
            // A later line naming the same id overwrites the earlier one.
            for (int f = l[0]; f < l[0] + l[1]; f++) {
                sheet.boxLeft[f] = (short) l[2];
                sheet.boxTop[f] = (short) l[3];
                sheet.boxWidth[f] = (short) l[4];
                sheet.boxHeight[f] = (short) l[5];
                sheet.points[f] = p;
            }
        }

        // Records are numbered in line order across all rec lines of the sheet, including those a
        // like line appended where it stood. The REC numbers of anim lines count in this
        // numbering.
        int recordCount = 0;
        for (int k = 0; k < records.size(); k++) {
            recordCount += ((int[]) records.elementAt(k))[0];
        }
        sheet.flipFlags = new byte[recordCount];
        sheet.recordX = new short[recordCount];
        sheet.recordY = new short[recordCount];
        sheet.recordFrame = new short[recordCount];
        sheet.recordTime = new short[recordCount];
        int r = 0;
        for (int k = 0; k < records.size(); k++) {
            int[] l = (int[]) records.elementAt(k);
            for (int n = 0; n < l[0]; n++, r++) {
                sheet.flipFlags[r] = (byte) l[1];
                sheet.recordX[r] = (short) l[2];
                sheet.recordY[r] = (short) l[3];
                // Example: FRAME 4, FSTEP 2, COUNT 3 gives records showing frames 4, 6 and 8.
                sheet.recordFrame[r] = (short) (l[4] + n * l[5]);
                sheet.recordTime[r] = (short) l[6];
            }
        }

        int animCount = 0;
        for (int k = 0; k < anims.size(); k++) {
            int[] l = (int[]) anims.elementAt(k);
            // One past the highest animation index. Example: FIRST 2, COUNT 3, STRIDE 4 names
            // animations 2, 6 and 10, so animCount is 11.
            animCount = Math.max(animCount, l[0] + (l[1] - 1) * l[2] + 1);
        }
        sheet.sequenceFrames = new short[animCount];
        sheet.animSteps = new short[animCount];
        for (int k = 0; k < anims.size(); k++) {
            int[] l = (int[]) anims.elementAt(k);
            for (int n = 0; n < l[1]; n++) {
                int a = l[0] + n * l[2];
                // Example: REC 5, RSTRIDE 3 starts those three animations at records 5, 8 and 11.
                // Animations no line names keep 0 steps.
                sheet.sequenceFrames[a] = (short) (l[3] + n * l[5]);
                sheet.animSteps[a] = (short) l[4];
            }
        }

        // The image is filled only when fillColor is not negative; otherwise drawFrame never draws
        // it.
        sheet.image = Image.createImage(maxW, maxH);
        if (sheet.fillColor >= 0) {
            Graphics g = sheet.image.getGraphics();
            g.setColor(sheet.fillColor);
            g.fillRect(0, 0, maxW, maxH);
        }
        return sheet;
    }

    private static void appendAll(Vector to, Vector from) {
        for (int k = 0; k < from.size(); k++) {
            to.addElement(from.elementAt(k));
        }
    }

    /** The words of s separated by spaces and tabs. */
    private static Vector split(String s) {
        Vector words = new Vector();
        int start = -1;
        for (int k = 0; k <= s.length(); k++) {
            // A space past the end flushes the last word without a separate check.
            char c = k < s.length() ? s.charAt(k) : ' ';
            // \r counts as a separator, so lines ending in \r\n split the same way.
            if (c == ' ' || c == '\t' || c == '\r') {
                if (start >= 0) {
                    words.addElement(s.substring(start, k));
                    start = -1;
                }
            } else if (start < 0) {
                start = k;
            }
        }
        return words;
    }

    private static int parseNumber(String s) {
        // Only unsigned hex is read here; a word such as -0x10 goes to parseInt and throws
        // NumberFormatException.
        if (s.startsWith("0x")) {
            return Integer.parseInt(s.substring(2), 16);
        }
        return Integer.parseInt(s);
    }

    private static String readText(String name) {
        try {
            InputStream in = Frame.class.getResourceAsStream(name);
            StringBuffer sb = new StringBuffer();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                for (int k = 0; k < n; k++) {
                    // Each byte becomes one char in 0..255, so the file is read as single-byte
                    // text.
                    sb.append((char) (buf[k] & 0xFF));
                }
            }
            in.close();
            return sb.toString();
        } catch (IOException e) {
            // Rethrown unchecked so loadSheets needs no throws clause.
            throw new RuntimeException(e.toString());
        }
    }
}
