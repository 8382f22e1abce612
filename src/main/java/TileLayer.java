/*
 * Renders a scrolling tile map with sprites through an off-screen buffer used as a wrap-around
 * store, where world point (wx, wy) is kept at (wx mod buffer width, wy mod buffer height).
 * setTileSheet and setTile build the map, initSprites and addSprite fill a sprite list, and
 * setScroll moves the view. On paint, updateBuffer redraws only the strips scrolled into view,
 * redrawRegion splits each strip at the buffer edges, drawTiles clears each piece and draws tiles
 * then sprites, and drawBufferWrapped copies the buffer to the screen in up to four pieces.
 * setTile and initSprites mark the layer dirty, which forces a full redraw on the next paint.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileLayer {

    /**
     * When true the layer owns an off-screen buffer and paint draws through it; when false paint
     * draws nothing.
     */
    private final boolean fixed;
    /**
     * Width of the off-screen buffer and of the painted area, not of one map tile; map tiles
     * measure sheetTileWidth.
     */
    private final int tileWidth;
    private final int tileHeight;
    /**
     * World position of the view's top-left corner; modulo the buffer size it also gives where the
     * view starts inside the buffer.
     */
    private int scrollX;
    private int scrollY;
    private Image buffer;
    private Graphics bufferGraphics;
    /**
     * Scroll position the buffer contents currently match; updateBuffer compares it with scrollX
     * to find the newly exposed strip.
     */
    private int lastScrollX;
    private int lastScrollY;
    /**
     * Set by setTile and initSprites; makes the next updateBuffer treat the whole view as stale.
     */
    private boolean dirty;
    private int columns;
    private int rows;
    /**
     * Row-major map of columns × rows cells; the low 12 bits hold a tile number where 0 means
     * empty and n draws sheet cell n-1.
     */
    private short[] tileMap;
    private char[] tileIds;
    /**
     * When true no sheet image or cell offsets are kept and drawTileRegion draws nothing.
     */
    private final boolean imageOnly;
    private Image tileSheet;
    /**
     * Pixel x of each sheet cell, numbered left to right then top to bottom; sheetY holds the
     * matching y.
     */
    private char[] sheetX;
    private char[] sheetY;
    private int sheetTileWidth;
    private int sheetTileHeight;
    private boolean[] tileEnabled;
    private int spriteCount;
    private SpriteBase[] sprites;
    /**
     * Per sprite, its packed left, top and frame as built in addSprite.
     */
    private int[] spriteKeys;
    /**
     * Per sprite, the sort coordinate in the upper 16 bits and the sprite's insertion index in the
     * lower 16, so sorting the ints orders by coordinate and still identifies the sprite.
     */
    private int[] spriteSortKeys;
    /**
     * Largest sprite extent along the sort axis; drawSprites starts its search this far early so
     * sprites that begin before a region but reach into it are found.
     */
    private int maxSpriteSize;
    /**
     * Set by initSprites and cleared once drawSprites has sorted spriteSortKeys.
     */
    private boolean sortDirty;
    private boolean sortByY;
    /**
     * Scratch list of sprites overlapping the region being drawn, reused on every call.
     */
    private int[] visibleSpriteIndices;

    /**
     * Builds a buffered layer whose buffer and painted view both measure width × height pixels.
     */
    public static TileLayer create(int width, int height) {
        return new TileLayer(true, false, width, height);
    }

    /**
     * The buffer and its Graphics are allocated once, here, and only for fixed layers.
     */
    private TileLayer(boolean fixed, boolean imageOnly, int width, int height) {
        this.fixed = fixed;
        this.tileWidth = width;
        this.tileHeight = height;
        if (fixed && this.buffer == null) {
            this.buffer = Image.createImage(width, height);
            this.bufferGraphics = this.buffer.getGraphics();
        }
        this.imageOnly = imageOnly;
    }

    /**
     * Only records the position; the buffer catches up lazily on the next paint.
     */
    public void setScroll(int x, int y) {
        this.scrollX = x;
        this.scrollY = y;
    }

    public int getScrollX() {
        return this.scrollX;
    }

    public int getScrollY() {
        return this.scrollY;
    }

    public void paint(Graphics graphics) {
        if (this.fixed) {
            paintBuffer(graphics);
        }
    }

    private void paintBuffer(Graphics graphics) {
        Object ignored = null;
        if (GameCanvas.checkHash9()) {
            return;
        }
        // The buffer is refreshed before it is copied, otherwise newly exposed strips would show
        // stale content.
        updateBuffer();
        drawBufferWrapped(graphics);
    }

    /**
     * The view's top-left lies at (offsetX, offsetY) inside the buffer, so the screen is rebuilt
     * from up to four buffer pieces. Example: buffer 100×80, scroll (130, 20) gives offsets 30 and
     * 20; buffer columns 30..99 go to screen x 0 and columns 0..29 to screen x 70.
     */
    private void drawBufferWrapped(Graphics graphics) {
        int offsetX = this.scrollX % this.tileWidth;
        int offsetY = this.scrollY % this.tileHeight;
        // Aligned with the buffer: one straight copy.
        if (offsetX == 0) {
            if (offsetY == 0) {
                GameCanvas2.drawImageRegion(this.buffer, 0, 0, this.tileWidth, this.tileHeight, graphics, 0, 0);
                return;
            }
            // Vertical wrap only: buffer rows from offsetY down go on top, the first offsetY rows
            // go below them.
            int bottomH = this.tileHeight - offsetY;
            GameCanvas2.drawImageRegion(this.buffer, 0, offsetY, this.tileWidth, bottomH, graphics, 0, 0);
            GameCanvas2.drawImageRegion(this.buffer, 0, 0, this.tileWidth, offsetY, graphics, 0, bottomH);
            return;
        }
        if (offsetY == 0) {
            // Horizontal wrap only: buffer columns from offsetX go left, the first offsetX columns
            // go right of them.
            int rightW = this.tileWidth - offsetX;
            GameCanvas2.drawImageRegion(this.buffer, offsetX, 0, rightW, this.tileHeight, graphics, 0, 0);
            GameCanvas2.drawImageRegion(this.buffer, 0, 0, offsetX, this.tileHeight, graphics, rightW, 0);
            return;
        }
        // Both axes wrap: the four buffer quadrants are swapped diagonally onto the screen.
        int bottomH = this.tileHeight - offsetY;
        int rightW = this.tileWidth - offsetX;
        GameCanvas2.drawImageRegion(this.buffer, offsetX, offsetY, rightW, bottomH, graphics, 0, 0);
        GameCanvas2.drawImageRegion(this.buffer, 0, offsetY, offsetX, bottomH, graphics, rightW, 0);
        GameCanvas2.drawImageRegion(this.buffer, offsetX, 0, rightW, offsetY, graphics, 0, bottomH);
        GameCanvas2.drawImageRegion(this.buffer, 0, 0, offsetX, offsetY, graphics, rightW, bottomH);
    }

    /**
     * Redraws only the strips scrolled into view since the last refresh, each capped at the buffer
     * size. Moving right redraws the rightmost columns of the view, moving left the leftmost.
     * Example: width 100, lastScrollX 130, scrollX 150 gives dxW 20 and x 150 + 80 = 230, the
     * world strip 230..249.
     */
    private void updateBuffer() {
        if (this.dirty) {
            this.dirty = false;
            // Pretending the last position was one full view up and left makes dxW and dyH reach
            // their maximum, so the whole view is redrawn below.
            this.lastScrollX = this.scrollX - this.tileWidth;
            this.lastScrollY = this.scrollY - this.tileHeight;
        }
        // No movement since the last refresh: the buffer already matches.
        if (this.lastScrollX == this.scrollX && this.lastScrollY == this.scrollY) {
            return;
        }
        int x = this.scrollX;
        int dxW = Math.min(this.tileWidth, Math.abs(this.lastScrollX - this.scrollX));
        if (this.lastScrollX < this.scrollX) {
            x += this.tileWidth - dxW;
        }
        this.lastScrollX = this.scrollX;
        int y = this.scrollY;
        int dyH = Math.min(this.tileHeight, Math.abs(this.lastScrollY - this.scrollY));
        if (this.lastScrollY < this.scrollY) {
            y += this.tileHeight - dyH;
        }
        this.lastScrollY = this.scrollY;
        // A jump of at least a full view on both axes replaces everything, so one redraw covers it
        // without drawing the strips separately.
        if (dxW == this.tileWidth && dyH == this.tileHeight) {
            redrawRegion(this.scrollX, this.scrollY, dxW, dyH);
            return;
        }
        // The horizontal strip spans the full view height and the vertical strip the full width;
        // the corner where they cross is drawn by both.
        if (dxW > 0) {
            redrawRegion(x, this.scrollY, dxW, this.tileHeight);
        }
        if (dyH > 0) {
            redrawRegion(this.scrollX, y, this.tileWidth, dyH);
        }
    }

    /**
     * Maps a world rectangle into the wrap-around buffer, splitting it where it passes the
     * buffer's right or bottom edge; each piece goes to drawTiles with its world origin and its
     * buffer origin. Example: width 100, x 290, w 20 gives startX 90 and overflowX 10, so world
     * 290..299 lands at buffer 90..99 and world 300..309 at buffer 0..9.
     */
    private void redrawRegion(int x, int y, int w, int h) {
        int startX = x % this.tileWidth;
        int startY = y % this.tileHeight;
        // Positive overflow is how far the piece runs past the buffer edge; callers keep w and h
        // within the buffer size, so one wrap per axis is enough.
        int overflowX = startX + w - this.tileWidth;
        int overflowY = startY + h - this.tileHeight;
        if (overflowX <= 0) {
            if (overflowY <= 0) {
                drawTiles(bufferGraphics, x, y, startX, startY, w, h);
                return;
            }
            int fitH = h - overflowY;
            drawTiles(bufferGraphics, x, y, startX, startY, w, fitH);
            drawTiles(bufferGraphics, x, y + fitH, startX, 0, w, overflowY);
            return;
        }
        // Width that fits before the right edge; the overflowX remainder continues at buffer x 0.
        int fitW = w - overflowX;
        if (overflowY <= 0) {
            drawTiles(bufferGraphics, x, y, startX, startY, fitW, h);
            drawTiles(bufferGraphics, x + fitW, y, 0, startY, overflowX, h);
            return;
        }
        int fitH = h - overflowY;
        // Four pieces in turn: top-left, bottom-left, bottom-right, then top-right.
        drawTiles(bufferGraphics, x, y, startX, startY, fitW, fitH);
        int wrapY = y + fitH;
        drawTiles(bufferGraphics, x, wrapY, startX, 0, fitW, overflowY);
        int wrapX = x + fitW;
        drawTiles(bufferGraphics, wrapX, wrapY, 0, 0, overflowX, overflowY);
        // wrapY - fitH is back at y, giving the top-right piece.
        drawTiles(bufferGraphics, wrapX, wrapY - fitH, 0, startY, overflowX, fitH);
    }

    /**
     * Paints one unwrapped piece: (x, y) is its world origin and (srcX, srcY) where it lands in
     * the buffer. Clearing to white first leaves empty cells as background, and sprites are drawn
     * after tiles so they sit on top.
     */
    private void drawTiles(Graphics graphics, int x, int y, int srcX, int srcY, int w, int h) {
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(srcX, srcY, w, h);
        if (this.tileMap != null) {
            drawTileRegion(graphics, x, y, srcX, srcY, w, h);
        }
        if (this.spriteCount > 0) {
            drawSprites(x, y, srcX, srcY, w, h, graphics);
        }
    }

    /**
     * Draws the map tiles under a world rectangle into the buffer, trimming edge tiles so partial
     * tiles land exactly. It starts at the bottom-right tile and walks left then up, so index only
     * decrements within a row. Example: 16 px tiles, x 20, w 30 gives lastCol 3, colSpan 2, offX 4
     * and endOffX 14, so tile 3 (48..63) draws only 48..49.
     */
    private void drawTileRegion(Graphics graphics, int x, int y, int srcX, int srcY, int w, int h) {
        int lastCol = (x + w - 1) / this.sheetTileWidth;
        int colSpan = lastCol - (x / this.sheetTileWidth);
        int lastRow = (y + h - 1) / this.sheetTileHeight;
        int index = lastCol + lastRow * this.columns;
        int rowSpan = lastRow - (y / this.sheetTileHeight);
        int offX = x % this.sheetTileWidth;
        int offY = y % this.sheetTileHeight;
        int startX = offX;
        int startY = offY;
        // Java's % keeps the dividend's sign, so the negative remainder is shifted into
        // 0..sheetTileWidth-1; a region ending exactly on a tile edge gives 0.
        int endOffX = -(offX + w) % this.sheetTileWidth;
        if (endOffX < 0) {
            endOffX += this.sheetTileWidth;
        }
        int endOffY = -(offY + h) % this.sheetTileHeight;
        if (endOffY < 0) {
            endOffY += this.sheetTileHeight;
        }
        // Buffer x of the rightmost tile's left edge: srcX back by offX to the first tile's edge,
        // then colSpan tiles to the right.
        int destX = srcX - offX + this.sheetTileWidth * colSpan;
        int destY = srcY - offY + this.sheetTileHeight * rowSpan;
        // Walk tiles from the bottom-right corner backwards
        for (int row = rowSpan; row >= 0; row--) {
            for (int col = colSpan; col >= 0; col--) {
                // Only the low 12 bits are the tile number; higher bits are masked off.
                int tileIndex = this.tileMap[index--] & 0xFFF;
                // 0 marks an empty cell and leaves the white background showing.
                if (tileIndex > 0) {
                    tileIndex--;
                    int leftTrim = 0;
                    int topTrim = 0;
                    int rightTrim = 0;
                    int bottomTrim = 0;
                    // Only edge tiles are trimmed: the first column by the offset into it, the
                    // last by endOffX, and likewise for rows; a single tile can take both trims.
                    if (col == 0) {
                        leftTrim = startX;
                    }
                    if (col == colSpan) {
                        rightTrim = endOffX;
                    }
                    if (row == 0) {
                        topTrim = startY;
                    }
                    if (row == rowSpan) {
                        bottomTrim = endOffY;
                    }
                    if (!this.imageOnly) {
                        // Trims shift source and destination together so the visible part stays in
                        // place; anchor 20 is Graphics.TOP | Graphics.LEFT.
                        graphics.drawRegion(this.tileSheet, this.sheetX[tileIndex] + leftTrim, this.sheetY[tileIndex] + topTrim, (this.sheetTileWidth - leftTrim) - rightTrim, (this.sheetTileHeight - topTrim) - bottomTrim, 0, destX + leftTrim, destY + topTrim, 20);
                    }
                }
                destX -= this.sheetTileWidth;
            }
            // The row pass moved index left by colSpan + 1 cells; adding that back and subtracting
            // columns reaches the last column of the row above, and destX returns to the right
            // edge.
            index += 1 + colSpan - this.columns;
            destX += this.sheetTileWidth * (colSpan + 1);
            destY -= this.sheetTileHeight;
        }
    }

    /**
     * Creates an empty columns × rows map and cuts the image into tileWidth × tileHeight cells;
     * edge pixels that don't fill a whole cell are ignored. Example: a 64×32 image with 16×16
     * cells gives count 8, cells 0..3 on the top row.
     */
    public void setTileSheet(int columns, int rows, Image image, int tileWidth, int tileHeight) {
        clearTileSheet();
        this.columns = columns;
        this.rows = rows;
        // A new array is all zeros, so every map cell starts empty.
        this.tileMap = new short[columns * rows];
        this.tileIds = new char[0];
        this.sheetTileWidth = tileWidth;
        this.sheetTileHeight = tileHeight;
        int width = image.getWidth();
        int height = image.getHeight();
        int count = (width / this.sheetTileWidth) * (height / this.sheetTileHeight);
        int maxX = width - this.sheetTileWidth;
        int maxY = height - this.sheetTileHeight;
        if (!this.imageOnly) {
            this.tileSheet = image;
            this.sheetX = new char[count];
            this.sheetY = new char[count];
            int idx = 0;
            // Both loops stop at the last position where a full cell fits, giving exactly count
            // entries.
            for (int row = 0; row <= maxY; row += this.sheetTileHeight) {
                for (int col = 0; col <= maxX; col += this.sheetTileWidth) {
                    this.sheetX[idx] = (char) col;
                    this.sheetY[idx] = (char) row;
                    idx++;
                }
            }
        }
        this.tileEnabled = new boolean[0];
    }

    /**
     * With tileMap null, drawTiles skips tile drawing entirely.
     */
    public void clearTileSheet() {
        this.tileMap = null;
        if (!this.imageOnly) {
            this.tileSheet = null;
            this.sheetX = null;
            this.sheetY = null;
        }
        this.tileEnabled = null;
    }

    /**
     * x must lie in 0..columns-1 and y in 0..rows-1; the id is stored raw and only its low 12 bits
     * are read when drawing. Marking dirty forces a full redraw on the next paint.
     */
    public void setTile(int x, int y, int id) {
        this.tileMap[(y * this.columns) + x] = (short) id;
        this.dirty = true;
    }

    public int getColumns() {
        return this.columns;
    }

    public int getRows() {
        return this.rows;
    }

    /**
     * Resets the sprite list to hold up to count sprites; with count 0 or less the arrays stay
     * null and drawTiles skips sprites because spriteCount is 0. sortByY picks the axis used for
     * sorting and culling.
     */
    public void initSprites(int count, boolean sortByY) {
        this.spriteCount = 0;
        this.sprites = null;
        this.spriteKeys = null;
        this.spriteSortKeys = null;
        this.maxSpriteSize = 0;
        this.sortDirty = true;
        this.visibleSpriteIndices = null;
        this.dirty = true;
        if (count > 0) {
            this.sortByY = sortByY;
            this.sprites = new SpriteBase[count];
            this.spriteKeys = new int[count];
            this.spriteSortKeys = new int[count];
            this.visibleSpriteIndices = new int[count];
        }
    }

    /**
     * Stores the sprite's top-left after the frame's transform offsets; at most the count given to
     * initSprites can be added.
     */
    public void addSprite(SpriteBase sprite, int x, int y, int frame) {
        this.sprites[this.spriteCount] = sprite;
        int left = x + sprite.getTransformedX(frame);
        int top = y + sprite.getTransformedY(frame);
        // Packs left into the upper 15 bits, top into the middle 15 bits and the frame into the low 2 bits
        this.spriteKeys[this.spriteCount] = (left << 17) | (((top << 17) >>> 15) | frame);
        // Ties on the coordinate are broken by insertion order.
        this.spriteSortKeys[this.spriteCount] = ((this.sortByY ? top : left) << 16) | this.spriteCount;
        // Only the extent along the sort axis matters for the early-start search in drawSprites.
        this.maxSpriteSize = Math.max(this.maxSpriteSize, this.sortByY ? sprite.getTransformedHeight(frame) : sprite.getTransformedWidth(frame));
        this.spriteCount++;
    }

    /**
     * Draws every sprite overlapping a world rectangle into the buffer piece at (clipX, clipY).
     * Sorted keys let the scan begin near the region and stop at the first sprite starting past
     * its far edge; the survivors are then re-sorted by insertion index so they paint in the order
     * added.
     */
    private void drawSprites(int regionX, int regionY, int clipX, int clipY, int clipW, int clipH, Graphics graphics) {
        int clipXSaved = graphics.getClipX();
        int clipYSaved = graphics.getClipY();
        int clipWSaved = graphics.getClipWidth();
        int clipHSaved = graphics.getClipHeight();
        // The clip confines sprite pixels to this piece; the caller's clip is restored at the end.
        graphics.setClip(clipX, clipY, clipW, clipH);
        if (this.sortDirty) {
            GameCanvas2.sort(this.spriteSortKeys, this.spriteCount);
            this.sortDirty = false;
        }
        int endX = clipW + regionX;
        int endY = clipH + regionY;
        int sortLimit = this.sortByY ? endY : endX;
        int visibleCount = 0;
        // Starts one maximum sprite size early, since a sprite beginning that far before the
        // region can still reach into it. Example: sortByY, regionY 100, maxSpriteSize 24 searches
        // from y 76.
        int startKey = ((this.sortByY ? regionY : regionX) - this.maxSpriteSize) << 16;
        int startIndex = GameCanvas2.lowerBound(this.spriteSortKeys, this.spriteCount - 1, startKey);
        while (startIndex < this.spriteCount) {
            int key = this.spriteSortKeys[startIndex];
            // Keys ascend, so the first one at or past the far edge ends the scan.
            if ((key >> 16) < sortLimit) {
                int spriteIdx = key & 0xFFFF;
                int packed = this.spriteKeys[spriteIdx];
                int spriteLeft = packed >> 17;
                // The short cast keeps bits 1..16 with the top field's sign bit, and the second
                // shift drops the frame bit.
                int spriteTop = ((short) (packed >> 1)) >> 1;
                if (spriteLeft < endX && spriteTop < endY) {
                    SpriteBase sprite = this.sprites[spriteIdx];
                    int frame = this.spriteKeys[spriteIdx] & 3;
                    // Exact overlap test on the near edges using the frame's transformed size.
                    if (regionX < spriteLeft + sprite.getTransformedWidth(frame) && regionY < spriteTop + sprite.getTransformedHeight(frame)) {
                        this.visibleSpriteIndices[visibleCount++] = spriteIdx;
                    }
                }
                startIndex++;
            } else {
                break;
            }
        }
        // Ascending insertion index is add order, so sprites added later paint over earlier ones.
        GameCanvas2.sort(this.visibleSpriteIndices, visibleCount);
        // Turns world positions into buffer positions, and subtracting the transform offsets
        // undoes the adjustment made in addSprite. Example: regionX 230, clipX 30 gives offset
        // 200, so a sprite at world 250 lands at buffer 50.
        int offsetX = regionX - clipX;
        int offsetY = regionY - clipY;
        for (int i = 0; i < visibleCount; i++) {
            int spriteIdx = this.visibleSpriteIndices[i];
            SpriteBase sprite = this.sprites[spriteIdx];
            int packed = this.spriteKeys[spriteIdx];
            int frame = packed & 3;
            sprite.paint(graphics, (packed >> 17) - sprite.getTransformedX(frame) - offsetX, (((short) (packed >> 1)) >> 1) - sprite.getTransformedY(frame) - offsetY, frame);
        }
        graphics.setClip(clipXSaved, clipYSaved, clipWSaved, clipHSaved);
    }
}
