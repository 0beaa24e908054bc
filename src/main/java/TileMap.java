/**
 * The map: a grid of cols x rows cells, each cell cellWidth x cellHeight pixels made of 16-px
 * tiles, one type code per cell, and the camera scroll of each layer.
 */
public class TileMap {

    /** Number of map cells = cols * rows = cells.length. */
    public static int cellCount;

    /** Map cells across and down. */
    public static int cols;
    public static int rows;

    /** One code per cell, row-major; low 5 bits = cell type. */
    public static byte[] cells;

    /** Size of one cell in whole pixels. */
    public static int cellWidth;
    public static int cellHeight;

    /** Per layer: [2] cell width in 16-px tiles, [3] cell height in tiles; [0], [1] unused (0). */
    public static int[][] layerInfo = new int[1][4];

    /** Camera scroll of each layer in whole pixels (world pixel of the view's top left). */
    private static int[] scrollXs = new int[1];
    private static int[] scrollYs = new int[1];

    /** Sets the map the level loader read; the scroll goes back to 0. */
    public static void setMap(int cols, int rows, int cellWidthTiles, int cellHeightTiles, byte[] cells) {
        TileMap.cols = cols;
        TileMap.rows = rows;
        // cellCount must match cells.length. Lookups index cells row-major with cols as the
        // stride.
        TileMap.cellCount = cols * rows;
        TileMap.cells = cells;
        layerInfo = new int[][] { { 0, 0, cellWidthTiles, cellHeightTiles } };
        cellWidth = cellWidthTiles * 16;
        cellHeight = cellHeightTiles * 16;
        // The scroll arrays are sized to the layers and start at 0, so every layer begins at the
        // map's top left.
        scrollXs = new int[layerInfo.length];
        scrollYs = new int[layerInfo.length];
    }

    /** Sets the camera scroll of a layer, whole pixels. */
    public static void setScroll(int layer, int x, int y) {
        scrollXs[layer] = x;
        scrollYs[layer] = y;
    }

    public static int getScrollX(int layer) {
        return scrollXs[layer];
    }

    public static int getScrollY(int layer) {
        return scrollYs[layer];
    }

    /** Width of a layer in pixels. */
    public static int getWidth(int layer) {
        // For example, 10 cols with 4-tile cells gives 10 * 4 * 16 = 640 px.
        return cols * layerInfo[layer][2] * 16;
    }

    /** Height of a layer in pixels. */
    public static int getHeight(int layer) {
        return rows * layerInfo[layer][3] * 16;
    }

    /** Index of the 16-px tile under pixel (px, py), the point kept inside the layer. */
    public static int tileAt(int layer, int px, int py) {
        int w = getWidth(layer);
        int h = getHeight(layer);
        // The point is clamped before dividing, so points off the layer map to the edge tile and
        // never to a tile outside the layer.
        if (px > w - 1) {
            px = w - 1;
        }
        if (px < 0) {
            px = 0;
        }
        if (py > h - 1) {
            py = h - 1;
        }
        if (py < 0) {
            py = 0;
        }
        // Row-major over w / 16 tiles per row. For example, with w 640, px 50 and py 40, the
        // result is 2 * 40 + 3 = 83.
        return (py / 16) * (w / 16) + px / 16;
    }

    /** Index of the cell holding the fixed-point position (fx, fy), -1 off the map. */
    public static int cellIndexOf(int fx, int fy) {
        int x = MathUtil.fromFixed(fx);
        int y = MathUtil.fromFixed(fy);
        // This check comes first because integer division truncates toward zero: x -1 would
        // otherwise fall into column 0.
        if (x < 0 || y < 0 || x >= cols * cellWidth || y >= rows * cellHeight) {
            return -1;
        }
        return (y / cellHeight) * cols + x / cellWidth;
    }

    /** Type (0..31) of the cell at the fixed-point position (fx, fy); 0 off the map. */
    public static int tileTypeAt(int fx, int fy) {
        int i = cellIndexOf(fx, fy);
        if (i < 0) {
            return 0;
        }
        // The mask gives 0..31 even for a negative byte, since the higher bits are dropped.
        return cells[i] & 0x1F;
    }

    /** Pixel x of the left edge of cell n. */
    public static int cellX(int n) {
        // For example, with cols 10 and cellWidth 64, n 23 gives column 3 and x 192. cellY gives
        // row 2 and y 128.
        return (n % cols) * cellWidth;
    }

    /** Pixel y of the top edge of cell n. */
    public static int cellY(int n) {
        return (n / cols) * cellHeight;
    }

    /** 16-px tiles per row of layer 0. */
    public static int getColumns() {
        return cols * layerInfo[0][2];
    }

    /** 16-px tile rows of layer 0. */
    public static int getRows() {
        return rows * layerInfo[0][3];
    }

    /** Width of a cell of the layer in 16-px tiles. */
    public static int cellWidthInTiles(int layer) {
        return layerInfo[layer][2];
    }

    /** Height of a cell of the layer in 16-px tiles. */
    public static int cellHeightInTiles(int layer) {
        return layerInfo[layer][3];
    }

    /** Pixel x -> tile column, kept inside 0..stride-1. */
    public static int toColumn(int x, int stride) {
        // stride is the number of tiles in a row. x from -15 to -1 already truncates to 0, and
        // smaller x is clamped.
        int c = x / 16;
        if (c > stride - 1) {
            c = stride - 1;
        }
        if (c < 0) {
            c = 0;
        }
        return c;
    }

    /** Pixel y -> tile row of the layer, kept inside the layer. */
    public static int toRow(int layer, int y) {
        int r = y / 16;
        // The index of the last tile row of the layer, which is the upper clamp.
        int last = getHeight(layer) / 16 - 1;
        if (r > last) {
            r = last;
        }
        if (r < 0) {
            r = 0;
        }
        return r;
    }

    /**
     * The camera has jumped: the whole view must be drawn afresh. The map keeps no cached view
     * here (the background is drawn from the tiles under the current scroll), so nothing stale
     * is left to drop.
     */
    public static void invalidate() {
    }
}
