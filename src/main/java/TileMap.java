/*
 * Loads and queries one level's tile map, read from the resource "md" followed by the level
 * number. The data holds two tile layers per cell, a list of points, a few pairs, and rectangles
 * with a group byte each. load opens the stream and stores the tile sheet, readHeader parses the
 * data, and close releases the stream. loadLevel separately rereads just the path coordinates.
 * getTileType maps a pixel to a code taken from the cell's tile bytes, findRect and getRectType
 * look up rectangles by tile cell, and paintMap draws the visible tiles at the position set by
 * setScroll.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class TileMap {

    /**
     * -1 until a level is loaded, and again after readHeader fails.
     */
    private int loadedLevel;
    private Image sheet;
    /**
     * Per-cell tile indices for the base layer (A) and the overlay layer (B), row-major at
     * mapTilesX * row + col, with room for 8192 cells.
     */
    private byte[] tileCombosA;
    private byte[] tileCombosB;
    /**
     * Pixel origin in the sheet of tile index i, filled by readHeader for indices 0..127.
     */
    private short[] sheetTileX;
    private short[] sheetTileY;
    /**
     * Four shorts per rectangle: left column, top row, right column and bottom row, all inclusive,
     * as tested by findRect.
     */
    private short[] collisionRects;
    /**
     * One group byte per rectangle, returned by getRectType.
     */
    private byte[] rectGroup;
    private int rectCount;
    private int tilesAcross;
    private int tilesDown;
    private int mapTilesX;
    private int mapTilesY;
    private int mapWidth;
    private int mapHeight;
    /**
     * Map size in pixels minus the 168-pixel view. A negative value ends up clamped to 0 by
     * setScroll.
     */
    private int scrollMaxX;
    private int scrollMaxY;
    /**
     * First tile column and row drawn by the last paintMap call.
     */
    private int scrollTileX;
    private int scrollTileY;
    private int scrollX;
    private int scrollY;
    private int fileVariant;
    short[] pairX;
    short[] pairY;
    short[] points;
    int pointCount;
    InputStream is;
    DataInputStream dis;
    /**
     * Cell-count thresholds set by readHeader, splitting the tile read into quarters.
     */
    int loadLimit;
    int loadQuarter;
    int loadHalf;
    int loadThreeQuarters;
    int loadTotal;

    public TileMap() {
        this.tileCombosA = new byte[8192];
        this.tileCombosB = new byte[8192];
        this.sheetTileX = new short[128];
        this.sheetTileY = new short[128];
        this.collisionRects = new short[256];
        this.rectGroup = new byte[64];
        this.tilesAcross = 1;
        this.tilesDown = 1;
        this.pairX = new short[3];
        this.pairY = new short[3];
        this.points = new short[128];
        this.pointCount = 0;
        this.is = null;
        this.dis = null;
        this.loadLimit = 0;
        this.loadedLevel = -1;
    }

    void unload() {
        this.sheet = null;
    }

    /**
     * Only opens the stream; nothing is parsed until readHeader. If the resource is missing, the
     * stream is null and the first read in readHeader fails, setting loadedLevel to -1.
     */
    void load(int _level, Image _sheet) {
        this.sheet = _sheet;
        this.loadedLevel = _level;
        this.loadLimit = 0;
        try {
            this.is = this.getClass().getResourceAsStream("md" + _level);
            this.dis = new DataInputStream(this.is);
        } catch (Exception e) {
        }
    }

    /**
     * Close failures are ignored, and both references are cleared in any case.
     */
    void close() {
        try {
            if (this.dis != null) {
                this.dis.close();
            }
        } catch (Exception e) {
        }
        this.is = null;
        this.dis = null;
        System.gc();
    }

    /**
     * Must follow load. Reads, in order: an int, the width and height in tiles, two interleaved
     * bytes per cell (A then B), pointCount pairs of shorts, a count and that many x,y pairs, then
     * a rectangle count with four shorts and one byte per rectangle. Any exception sets
     * loadedLevel to -1; the return value is always 0.
     */
    int readHeader() {
        int statuscode = 0;
        try {
            // Tiles are 24 pixels square. For example, a 240-pixel-wide sheet gives tilesAcross
            // 10, so tile 13 sits at (3 * 24, 1 * 24) = (72, 24).
            this.tilesAcross = this.sheet.getWidth() / 24;
            this.tilesDown = this.sheet.getHeight() / 24;
            for (int i = 0; i < 128; ++i) {
                this.sheetTileX[i] = (short) (i % this.tilesAcross * 24);
                this.sheetTileY[i] = (short) (i / this.tilesAcross * 24);
            }
            this.fileVariant = this.dis.readInt();
            this.mapTilesX = this.dis.readShort();
            this.mapTilesY = this.dis.readShort();
            this.mapWidth = this.mapTilesX * 24;
            this.mapHeight = this.mapTilesY * 24;
            this.scrollMaxX = this.mapWidth - 168;
            this.scrollMaxY = this.mapHeight - 168;
            this.scrollX = 0;
            this.scrollY = 0;
            int tileCount = this.mapTilesX * this.mapTilesY;
            // A 10 by 10 map has 100 cells, giving thresholds of 25, 50, 75 and 100.
            this.loadQuarter = tileCount * 1 / 4;
            this.loadHalf = tileCount * 2 / 4;
            this.loadThreeQuarters = tileCount * 3 / 4;
            this.loadTotal = tileCount * 4 / 4;
            int i;
            // tile layers are read in four chunks
            for (i = 0; i < this.loadQuarter; ++i) {
                this.tileCombosA[i] = this.dis.readByte();
                this.tileCombosB[i] = this.dis.readByte();
            }
            for (i = this.loadQuarter; i < this.loadHalf; ++i) {
                this.tileCombosA[i] = this.dis.readByte();
                this.tileCombosB[i] = this.dis.readByte();
            }
            for (i = this.loadHalf; i < this.loadThreeQuarters; ++i) {
                this.tileCombosA[i] = this.dis.readByte();
                this.tileCombosB[i] = this.dis.readByte();
            }
            for (i = this.loadThreeQuarters; i < this.loadTotal; ++i) {
                this.tileCombosA[i] = this.dis.readByte();
                this.tileCombosB[i] = this.dis.readByte();
            }
            this.pointCount = this.dis.readShort(); 
            for (i = 0; i < this.pointCount * 2; ++i)
            {
                // Holds pointCount * 2 shorts in a buffer of 128.
                this.points[i] = this.dis.readShort();
            }
            int pairCount = this.dis.readShort(); 
            for (i = 0; i < pairCount; ++i)
            {
                // pairX and pairY hold at most 3 pairs.
                this.pairX[i] = this.dis.readShort(); 
                this.pairY[i] = this.dis.readShort(); 
            }
            this.rectCount = this.dis.readShort(); 
            // i advances four slots per rectangle in collisionRects, while j indexes rectGroup.
            i = 0;
            for (int j = 0; j < this.rectCount; ++j) {
                this.collisionRects[i++] = this.dis.readShort();
                this.collisionRects[i++] = this.dis.readShort();
                this.collisionRects[i++] = this.dis.readShort(); 
                this.collisionRects[i++] = this.dis.readShort(); 
                this.rectGroup[j] = this.dis.readByte();
            }
        } catch (Exception e) {
            this.loadedLevel = -1;
        }
        return statuscode;
    }

    /**
     * Opens the resource again and reads only the waypoints. size receives the width and height in
     * tiles, and skipBytes passes over both layer bytes of every cell.
     */
    void loadLevel(int _level, short[][] pathXs, short[][] pathYs, int[] size) {
        DataInputStream dis;

        dis = null;
        try {
            InputStream is = this.getClass().getResourceAsStream("md" + _level);
            dis = new DataInputStream(is);
            dis.readInt();
            size[0] = dis.readShort();
            size[1] = dis.readShort();
            dis.skipBytes(2 * size[0] * size[1]);
            int count = dis.readShort();
            // Slot 0 is kept for the pair read at the end, so the points fill slots 1..count.
            pathXs[_level] = new short[count + 1];
            pathYs[_level] = new short[count + 1];
            for (int i = 0; i < count; ++i) 
            {
                pathXs[_level][i + 1] = dis.readShort();
                pathYs[_level][i + 1] = dis.readShort();
            }
            // Following readHeader's layout, these skip the pair count and the first pair, so slot
            // 0 receives the second pair's coordinates.
            dis.readShort();
            dis.readShort();
            dis.readShort();
            pathXs[_level][0] = dis.readShort();
            pathYs[_level][0] = dis.readShort();
        } catch (Exception e) {
        } finally {
            try {
                // Close errors, including a null stream after an early failure, are ignored.
                dis.close();
            } catch (Exception ee) {
            }
            dis = null;
        }
    }

    /**
     * Converts the pixel to a tile cell and returns the index of the first rectangle that contains
     * it, bounds inclusive, or -1. For example, pixel (50, 30) is cell (2, 1), which lies inside a
     * rectangle stored as 0, 0, 3, 3.
     */
    int findRect(int x, int y) {
        int col = x / 24;
        int row = y / 24;
        int found = -1;
        int i = 0;
        int j = 0;
        while (i < this.rectCount) {
            if (col >= this.collisionRects[j] && this.collisionRects[j + 2] >= col && row >= this.collisionRects[j + 1] && this.collisionRects[j + 3] >= row) {
                found = i;
                break;
            }
            ++i;
            j += 4;
        }
        return found;
    }

    /**
     * Passes -1 (no rectangle) through; otherwise returns the group byte widened with its sign.
     */
    int getRectType(int rect) {
        if (rect < 0) {
            return -1;
        }
        return this.rectGroup[rect];
    }

    /**
     * Pixels off the map return 30. Otherwise the base layer is checked, then the overlay. A layer
     * whose byte matches a case overwrites out, so the overlay's code wins when both match, and 0
     * is returned when neither matches.
     */
    int getTileType(int x, int y) {
        int id = 0;
        int out = 0; 
        if (0 > x || this.mapTilesX <= x / 24 || 0 > y || this.mapTilesY <= y / 24) {
            return 30; 
        }
        id = this.mapTilesX * (y / 24) + x / 24;
        byte a = this.tileCombosA[id];
        byte b = this.tileCombosB[id];
        byte t = 0;
        // Offset inside the tile, 0..23, used by the diagonal cases below.
        int xx = x % 24;
        int yy = y % 24;
        for (int i = 0; i < 2; ++i) {
            switch (i) {
                case 0: {
                    t = a;
                    break;
                }
                case 1: {
                    t = b;
                    break;
                }
            }
            switch (t) {
                case 14: 
                case 20: 
                case 21: 
                case 22: 
                case 23: 
                case 28: 
                case 29: 
                case 30: 
                case 31: {
                    out = 11; 
                    break;
                }
                case 16: 
                case 17: 
                case 18: 
                case 19: 
                case 25: 
                case 26: 
                case 27: 
                case 64: 
                case 65: 
                case 66: 
                case 67: 
                case 76: 
                case 77: {
                    out = 13; 
                    break;
                }
                case 5:
                case 6:
                case 7:
                case 13:
                case 15:
                case 72:
                case 73: {
                    out = 12; 
                    break;
                }
                case 8: 
                case 44: 
                case 45: 
                case 46: 
                case 47: 
                case 52: 
                case 53: 
                case 54: 
                case 55: 
                case 63: {
                    out = 10; 
                    break;
                }
                case 1: {
                    out = 32; 
                    break;
                }
                case 10: {
                    out = 30; 
                    break;
                }
                case 9: {
                    // Upper-right triangle, diagonal included: (10, 3) gives 32, while (3, 10)
                    // leaves out unchanged.
                    if (xx >= yy) {
                        out = 32; 
                        break;
                    }
                    break;
                }
                case 11: {
                    // Upper-left half: (5, 5) gives 5 + 5 = 10 <= 23, so it matches.
                    if (xx + yy <= 23) {
                        out = 31; 
                        break;
                    }
                    break;
                }
                case 4: {
                    // Lower-right half, the anti-diagonal included.
                    if (xx + yy >= 23) {
                        out = 33; 
                        break;
                    }
                    break;
                }
                case 12: {
                    // Lower-left triangle, the diagonal included.
                    if (xx <= yy) {
                        out = 34; 
                        break;
                    }
                    break;
                }
                case 2: {
                    out = 30; 
                    break;
                }
                case 3: {
                    out = 31; 
                    break;
                }
                case 24: {
                    out = 20; 
                    break;
                }
                case 36: {
                    out = 19; 
                    break;
                }
                case 32: 
                case 33: 
                case 34: 
                case 35: 
                case 37: 
                case 38: 
                case 39: 
                case 40: 
                case 41: 
                case 48: 
                case 49: 
                case 56: 
                case 57: 
                case 58: 
                case 59: 
                case 60: {
                    out = 30; 
                    break;
                }
            }
        }
        return out;
    }

    int getScrollX() {
        return this.scrollX;
    }

    int getScrollY() {
        return this.scrollY;
    }

    /**
     * The maximum is applied before the minimum. A map 6 tiles wide has scrollMaxX = 144 - 168 =
     * -24, so scrollX ends up at 0.
     */
    void setScroll(int x, int y) {
        this.scrollX = x;
        this.scrollY = y;
        if (this.scrollX > this.scrollMaxX) {
            this.scrollX = this.scrollMaxX;
        }
        if (this.scrollY > this.scrollMaxY) {
            this.scrollY = this.scrollMaxY;
        }
        if (this.scrollX < 0) {
            this.scrollX = 0;
        }
        if (this.scrollY < 0) {
            this.scrollY = 0;
        }
    }

    /**
     * Returns false without drawing when no sheet is set. Otherwise it draws up to 8 by 8 tiles
     * from the tile under the scroll position, shifted by the scroll remainder, so partial edge
     * tiles cover the 168-pixel view of 7 full tiles. For example, scrollX 30 starts at column 1,
     * drawn at x = -6.
     */
    boolean paintMap(GameWorld game, Graphics g) {
        if (null == this.sheet) {
            return false; 
        }
        int startTX = this.scrollX / 24;
        int startTY = this.scrollY / 24;
        int xstart = -(this.scrollX % 24);
        int ystart = -(this.scrollY % 24);
        game.clipView(0, 0, 168, 168);
        int y = ystart;
        for (int ty = startTY; ty < startTY + 7 + 1 && ty < this.mapTilesY; ++ty) {
            int idx = this.mapTilesX * ty;
            int x = xstart;
            for (int tx = startTX; tx < startTX + 7 + 1 && tx < this.mapTilesX; ++tx) {
                byte a = this.tileCombosA[idx + tx];
                byte b = this.tileCombosB[idx + tx];
                game.drawFrame(g, this.sheet, this.sheetTileX[a], this.sheetTileY[a], 24, 24, x, y);
                // An overlay byte of 0 or below draws no second tile.
                if (0 < b)
                {
                    game.drawFrame(g, this.sheet, this.sheetTileX[b], this.sheetTileY[b], 24, 24, x, y);
                }
                x += 24;
            }
            y += 24;
        }
        // Leaves the clip at the 168x168 view for later drawing.
        g.setClip(0, 0, 168, 168);
        this.scrollTileX = startTX;
        this.scrollTileY = startTY;
        return true; 
    }
}
