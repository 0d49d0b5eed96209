/*
 * Draws a framed, optionally scrolling text box on an MIDP Canvas, and holds static helpers that
 * other code shares: word wrapping, integer trigonometry, clip save and restore, and sprite-sheet
 * drawing from images cached by numeric resource id. The constructors wrap the title and message
 * into lines, then the layout methods work out how many lines fit, where the box starts and where
 * the animated rows sit, from the screen size, caption strip and title height. paint draws a
 * random tiled background (built once and kept in a static field), the border and title gradient,
 * the slice of lines starting at scrollPos, and the captions with scroll arrows. handleKey moves
 * scrollPos, and tick, driven by App.gameLoop.clock, requests repaints and steps the animation.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Dialog {
    /**
     * Minimum gap in App.gameLoop.clock units between the plain repaints that tick requests.
     */
    private static final int ANIMATION_DELAY = 25;
    /**
     * Marks board cells not yet filled by generateBoard; -2 marks cells covered by a wider or
     * taller tile, and paintBoard draws only positive values, so both are skipped.
     */
    private static final int EMPTY = -1;
    String[] lines;
    String[] titleLines;
    String[] captions;
    /**
     * Index of the first visible wrapped line; handleKey keeps it between 0 and itemCount -
     * visibleCount.
     */
    int scrollPos;
    int visibleCount;
    int itemCount;
    /**
     * When true, listTop is 0, the content area is not cleared to black and the text may be
     * centred vertically; the no-argument constructor sets it false only after its first layout
     * pass.
     */
    boolean noScroll = true;
    boolean centerVertically = true;
    boolean dirty;
    /**
     * Static, so the repaint and animation throttles are shared by every Dialog instance.
     */
    static long lastFrameTime;
    static long lastAnimTime;
    /**
     * Animated row shown as active by paintItems; tick cycles it through 0..animCount-1.
     */
    int animFrame;
    int animCount;
    /**
     * Background board built on first paint and shared by all dialogs; it is kept until something
     * sets it back to null.
     */
    static int[][] boardCache;
    /**
     * Height reserved at the bottom of the screen for the captions: 0 when both captions are null,
     * otherwise the default font height plus 4.
     */
    int headerHeight;
    /**
     * Top y of the first animated row, set by computeAnimationLayout.
     */
    int startY;
    int textColor = 0xea590e;
    /**
     * Seeded from the clock, so the background board differs from run to run.
     */
    static Random random = new Random(System.currentTimeMillis());
    // sine of 0..90 degrees, 16.16 fixed point
    static final int[] sinTable = {0, 1143, 2287, 3429, 4571, 5711, 6850, 7986, 9120, 10252, 11380, 12504, 13625, 14742, 15854,
            16961, 18064, 19160, 20251, 21336, 22414, 23486, 24550, 25606, 26655, 27696, 28729, 29752, 30767, 31772,
            32767, 33753, 34728, 35693, 36647, 37589, 38521, 39440, 40347, 41243, 42125, 42995, 43852, 44695, 45525,
            46340, 47142, 47929, 48702, 49460, 50203, 50931, 51643, 52339, 53019, 53683, 54331, 54963, 55577, 56175,
            56755, 57319, 57864, 58393, 58903, 59395, 59870, 60326, 60763, 61183, 61583, 61965, 62328, 62672, 62997,
            63302, 63589, 63856, 64103, 64331, 64540, 64729, 64898, 65047, 65176, 65286, 65376, 65446, 65496, 65526,
            65536};

    /**
     * Images indexed by resourceId - 7 in 20 slots, filled lazily by loadImage.
     */
    private static Image[] imageCache;

    /**
     * computeLayout runs while noScroll is still true; scrolling is enabled afterwards.
     */
    public Dialog() {
        computeLayout();
        noScroll = false;
    }

    public Dialog(int titleId, int descriptionId) {
        this(App.getText(titleId), App.getText(descriptionId));
    }

    /**
     * The title must be wrapped before setMessage, because setMessage recomputes the layout and
     * availableHeight depends on the title's height.
     */
    public Dialog(String title, String text) {
        setCaptionIds(15, -1);
        wrapTitle(title);
        setMessage(text);
    }

    /**
     * Returns to the first line and first animation row, then asks for a repaint.
     */
    public void reset() {
        scrollPos = 0;
        animFrame = 0;
        refresh();
    }

    final String getCaption(int side) {
        return captions[side];
    }

    /**
     * A null caption and an empty caption both count as absent.
     */
    final boolean hasCaption(int side) {
        String caption = getCaption(side);
        return caption != null && caption.length() != 0;
    }

    /**
     * Two independent throttles: a repaint once more than ANIMATION_DELAY has passed, and a step
     * of animFrame once more than 200 has passed, but only if there are animated rows. The modulo
     * wraps the frame, so with animCount 3 it runs 0, 1, 2, 0.
     */
    void tick() {
        if (App.gameLoop.clock > lastFrameTime + ANIMATION_DELAY) {
            lastFrameTime = App.gameLoop.clock;
            App.gameLoop.repaint();
        }
        if (App.gameLoop.clock > lastAnimTime + 200L && animCount > 0) {
            lastAnimTime = App.gameLoop.clock;
            animFrame = (animFrame + 1) % animCount;
            App.gameLoop.repaint();
        }
    }

    /**
     * Only the UP and DOWN game actions are handled. Example: with 10 lines and 4 visible, DOWN
     * stops at scrollPos 6. The method returns true only when the position changed, and only then
     * is a redraw requested.
     */
    boolean handleKey(int key) {
        boolean needsRefresh = false;
        switch (key) {
            case Canvas.UP:
                if (scrollPos > 0) {
                    scrollPos--;
                    needsRefresh = true;
                }
                break;
            case Canvas.DOWN:
                if (scrollPos + visibleCount < itemCount) {
                    scrollPos++;
                    needsRefresh = true;
                }
                break;
        }
        if (needsRefresh) {
            requestRedraw();
        }
        return needsRefresh;
    }

    /**
     * The grid covers the screen rounded up to whole tiles; for example, a 176-pixel width with
     * 16-pixel tiles gives (176 + 15) / 16 = 11 columns. Each cell packs a sprite sheet id in its
     * low byte and a frame index from bit 8 upward. With center set, the bottom-right cell gets a
     * sheet-12 tile, and the cells left of it and one and two rows above it are reserved as -2.
     */
    static int[][] generateBoard(boolean center) {
        int tileSize = frameHeight(21);
        int width = (Layouts.screenWidth + tileSize - 1) / tileSize;
        int height = (Layouts.screenHeight + tileSize - 1) / tileSize;

        int[][] board = new int[width][height];
        for (int x = 0; x < board.length; x++) {
            for (int y = 0; y < board[0].length; y++) {
                board[x][y] = EMPTY;
            }
        }

        if (center) {
            int x = board.length - 1;
            int y = board[0].length - 1;
            board[x][y] = 0xc | (0 << 8);
            if (x > 0) {
                board[x - 1][y] = -2;
            }
            if (y > 0) {
                board[x][y - 1] = -2;
            }
            if (y > 1) {
                board[x][y - 2] = -2;
            }
        }

        // Cells are filled from the bottom-right toward the top-left, so the neighbours a tile
        // claims at x-1, y-1 and y-2 are still unvisited; the != EMPTY test then skips them.
        for (int y = board[0].length - 1; y >= 0; y--) {
            for (int x = board.length - 1; x >= 0; x--) {
                if (board[x][y] != EMPTY) {
                    continue;
                }
                int type = 21;
                int frame = randomInt(frameCount(21, 0));

                // About a 25% chance of a sheet-11 tile that also covers its left neighbour, with
                // a frame below frameCount(11, 1). Failing that, a second 25% draw gives a
                // sheet-12 tile, which also needs y > 2 for the two cells above it. Otherwise the
                // tile is a random sheet-21 frame.
                if (chance(25) && x > 0 && board[x - 1][y] == EMPTY) {
                    type = 11;
                    frame = randomInt(frameCount(11, 1));
                } else if (chance(25) && x > 0 && y > 2 && board[x - 1][y] == EMPTY) {
                    type = 0xc;
                    frame = 0;
                }

                // Packing example: sheet 21, frame 3 gives 21 | (3 << 8) = 789.
                board[x][y] = type | (frame << 8);

                if (type == 11 && x > 0) {
                    board[x - 1][y] = -2;
                } else if (type == 0xc) {
                    board[x - 1][y] = -2;
                    board[x][y - 1] = -2;
                    board[x][y - 2] = -2;
                }
            }
        }
        return board;
    }

    /**
     * Lines that fit at the plain font's line height; for example, 130 pixels of available height
     * at 13 per line gives 10.
     */
    final void computeLayout() {
        visibleCount = availableHeight() / lineHeight(Style.fontPlain);
        computeAnimationLayout();
    }

    /**
     * Fits rows into the space below listTop, each row taking a slot three tiles tall, with the
     * last row two tiles tall, and centres the whole block. Example: height 100 and tile 10 give
     * animCount 3 and a block of 2*30 + 20 = 80, so startY = top + 10.
     */
    private void computeAnimationLayout() {
        int top = listTop();
        int height = Layouts.screenHeight - headerHeight - top;
        frameWidth(13);
        int tileHeight = frameHeight(13);
        animCount = height / (3 * tileHeight);
        startY = top + (height - (animCount - 1) * 3 * tileHeight - 2 * tileHeight) / 2;
    }

    final void setCaptionIds(int left, int right) {
        setCaptions(App.getText(left), App.getText(right));
    }

    /**
     * Any non-null caption, even an empty one, reserves the strip; with a 14-pixel default font
     * the strip is 18 pixels.
     */
    final void setCaptions(String left, String right) {
        if (captions == null) {
            captions = new String[2];
        }
        captions[0] = left;
        captions[1] = right;

        if (captions[0] == null && captions[1] == null) {
            headerHeight = 0;
        } else {
            headerHeight = Style.fontDefault.getHeight() + 4;
        }
        refresh();
    }

    /**
     * The title uses the full text width in the small font, while message lines get 8 pixels less
     * in the plain font.
     */
    private void wrapTitle(String text) {
        titleLines = wrapText(text, Style.fontSmall, textWidth());
    }

    final void setMessageId(int textId) {
        setMessage(App.getText(textId));
    }

    /**
     * A null text gives null lines and itemCount 0. The layout is redone because listTop, and so
     * the animation rows, depend on itemCount.
     */
    final void setMessage(String text) {
        lines = wrapText(text, Style.fontPlain, textWidth() - 8);
        itemCount = (lines != null) ? lines.length : 0;
        computeLayout();
        refresh();
    }

    /**
     * The screen width minus, on each side, one border tile and 8 pixels of padding; for example,
     * 176 with 8-pixel tiles gives 176 - 32 = 144.
     */
    static int textWidth() {
        return Layouts.screenWidth - 2 * (frameWidth(13) + 4 + 4);
    }

    /**
     * The screen height minus the caption strip, the top and bottom border tiles, and the title
     * block plus the tile-high separator below it, when there is a title.
     */
    final int availableHeight() {
        int titleHeight = linesHeight(titleLines);
        if (titleHeight > 0) {
            titleHeight += frameHeight(13);
        }
        return Layouts.screenHeight - headerHeight - 2 * frameHeight(13) - titleHeight;
    }

    /**
     * Always measures with the small font's height and no extra spacing pixel, whatever font the
     * lines were wrapped with.
     */
    private static int linesHeight(String[] lines) {
        if (lines == null) {
            return 0;
        }
        return lines.length * Style.fontSmall.getHeight();
    }

    /**
     * In scrolling mode, pushes the box down so that it ends just above the captions and fits only
     * the lines shown. Example: availableHeight 130, line height 13, 10 visible and 4 items give
     * 130 - 52 = 78.
     */
    final int listTop() {
        if (noScroll) {
            return 0;
        }
        int lines = visibleCount;
        if (!noScroll && itemCount < visibleCount) {
            lines = itemCount;
        }
        return availableHeight() - lines * lineHeight(Style.fontPlain);
    }

    /**
     * One pixel of spacing is added between lines.
     */
    int lineHeight(Font font) {
        return font.getHeight() + 1;
    }

    /**
     * Works out the same y that paintDialog reaches for its first text line: listTop, one tile
     * plus 2 pixels, the centring offset, then the title and its separator.
     */
    final int contentTop() {
        int top = listTop();
        int tileHeight = frameHeight(13);
        top += tileHeight + 2;
        if (centerVertically && noScroll) {
            top += (availableHeight() - lineHeight(Style.fontPlain) * Math.min(visibleCount, itemCount)) / 2;
        }
        int titleHeight = linesHeight(titleLines);
        if (titleHeight > 0) {
            top += titleHeight + tileHeight;
        }
        return top;
    }

    /**
     * Items are painted after the content, so the active animated row is drawn over the base rows.
     */
    final void paint(Graphics g) {
        paintContent(g);
        paintItems(g);
    }

    /**
     * Redraws the active row with frames 8 and 9 over the frames 10 and 11 that paintDialog draws
     * on every row.
     */
    void paintItems(Graphics g) {
        if (animCount > 0) {
            paintFrameEdges(g, animFrame, 8);
        }
    }

    private void paintContent(Graphics g) {
        paintBackground(g);
        paintDialog(g);
        paintCaptions(g);
    }

    static void requestRedraw() {
        App.gameLoop.repaint();
    }

    final void refresh() {
        requestRedraw();
    }

    void paintBackground(Graphics g) {
        if (boardCache == null) {
            boardCache = generateBoard(true);
        }
        paintBoard(g, boardCache);
    }

    /**
     * Aligns the last column and row to the right and bottom edges. Tiles are anchored at their
     * bottom-right corner, so with 11 columns of 16 pixels on a 176-pixel screen, originX is 16
     * and column 10 ends at 176. value >> 8 recovers the frame and value & 0xff the sheet.
     */
    static void paintBoard(Graphics g, int[][] board) {
        g.setColor(0);
        g.fillRect(0, 0, Layouts.screenWidth, Layouts.screenHeight);

        int tileSize = frameHeight(21);
        int originX = Layouts.screenWidth - (board.length - 1) * tileSize;
        int originY = Layouts.screenHeight - (board[0].length - 1) * tileSize;

        for (int x = board.length - 1; x >= 0; x--) {
            for (int y = board[0].length - 1; y >= 0; y--) {
                int value;
                if ((value = board[x][y]) > 0) {
                    drawSprite(g, value & 0xff, value >> 8,
                               x * tileSize + originX, y * tileSize + originY, Graphics.RIGHT | Graphics.BOTTOM);
                }
            }
        }
    }

    /**
     * Draws length / tileWidth + 1 copies of frame 4 and clips to length, so the last copy is cut
     * off; for example, length 50 with 8-pixel tiles draws 7 tiles (56 pixels) clipped to 50.
     */
    private static void paintHorizontalBorder(Graphics g, int x, int y, int length) {
        int[] state = pushClip(g, x, y, length, Layouts.screenHeight);
        int tileWidth = frameWidth(13);
        int repeatCount = length / tileWidth + 1;
        for (int i = 0; i < repeatCount; i++) {
            drawSprite(g, 13, 4, x, y, 0);
            x += tileWidth;
        }
        popClip(g, state);
    }

    /**
     * Same scheme as the horizontal border, but vertical, using frame 3.
     */
    private static void paintVerticalBorder(Graphics g, int x, int y, int length) {
        int[] state = pushClip(g, x, y, Layouts.screenWidth, length);
        int tileHeight = frameHeight(13);
        int repeatCount = length / tileHeight + 1;
        for (int i = 0; i < repeatCount; i++) {
            drawSprite(g, 13, 3, x, y, 0);
            y += tileHeight;
        }
        popClip(g, state);
    }

    /**
     * Draws two stacked tiles, frame and frame + 1, at both the left and right edges of the box
     * for row anim; rows are three tiles apart starting at startY.
     */
    private void paintFrameEdges(Graphics g, int anim, int frame) {
        int width = Layouts.screenWidth - 8;
        int x = (Layouts.screenWidth - width) / 2;
        int tileWidth = frameWidth(13);
        int tileHeight = frameHeight(13);
        int y = startY + anim * 3 * tileHeight;
        int rightX = x + width - tileWidth;

        for (int i = 0; i < 2; i++) {
            drawSprite(g, 13, frame, x, y, 0);
            drawSprite(g, 13, frame, rightX, y, 0);
            y += tileHeight;
            frame++;
        }
    }

    /**
     * Draws nothing when there is neither text nor title. left holds the box's top y, and height
     * runs from there down to the caption strip. The sides are drawn first, then corner frames 0,
     * 2, 5 and 7, then the top and bottom edges.
     */
    void paintDialog(Graphics g) {
        if (itemCount == 0 && titleLines == null) {
            return;
        }

        int tileW = frameWidth(13);
        int tileH = frameHeight(13);
        int left = listTop();
        int width = Layouts.screenWidth - 8;
        int x = (Layouts.screenWidth - width) / 2;
        int height = Layouts.screenHeight - headerHeight - left;

        paintVerticalBorder(g, x, left + tileH, height - 2 * tileH);
        paintVerticalBorder(g, x + width - tileW, left + tileH, height - 2 * tileH);
        drawSprite(g, 13, 0, x, left, 0);
        drawSprite(g, 13, 2, x, left + height - tileH, 0);
        drawSprite(g, 13, 5, x + width - tileW, left, 0);
        drawSprite(g, 13, 7, x + width - tileW, left + height - tileH, 0);
        paintHorizontalBorder(g, x + tileW, left, width - 2 * tileW);
        paintHorizontalBorder(g, x + tileW, left + height - tileH, width - 2 * tileW);

        int titleBarHeight = linesHeight(titleLines);
        if (titleBarHeight > 0) {
            // Vertical gradient: each row adds titleColorStep scaled by i/height to the base
            // colour titleColor.
            for (int i = 0; i < titleBarHeight; i++) {
                int[] color = new int[3];
                System.arraycopy(Style.titleColor, 0, color, 0, 3);
                for (int ch = 0; ch < 3; ch++) {
                    // Example: a base channel of 40, a step of 100 and a bar 20 rows tall give 40
                    // + 50 = 90 on row 10.
                    color[ch] += Style.titleColorStep[ch] * i / titleBarHeight;
                }
                g.setColor(color[0], color[1], color[2]);
                g.fillRect(x + tileW, left + tileH + i, width - 2 * tileW, 1);
            }

            // Frames 1 and 6 join the separator under the title to the side borders.
            int barY = left + tileH + titleBarHeight;
            drawSprite(g, 13, 1, x, barY, 0);
            paintHorizontalBorder(g, x + tileW, barY, width - 2 * tileW);
            drawSprite(g, 13, 6, x + width - tileW, barY, 0);

            g.setFont(Style.fontSmall);
            int textShadow = 0;
            int textColor = 0xffffff;
            // The shadow colour 0 differs from white, so paintOutlinedText draws a black outline
            // before the white text.
            paintLines(g, titleLines, Layouts.screenWidth / 2 - textShadow, left + tileH + textShadow + 2,
                       Graphics.HCENTER | Graphics.TOP, textColor, textShadow);

            // Moves past the title and its separator; titleBarHeight grows by the tile height too,
            // so the black fill below shrinks to match.
            left += titleBarHeight + tileH;
            titleBarHeight += tileH;
        }

        // Every row gets the base frames; paintItems then overdraws the active one.
        for (int i = 0; i < animCount; i++) {
            paintFrameEdges(g, i, 10);
        }

        int contentY = left + tileH;
        int contentHeight = height - 2 * tileH;
        g.setColor(0);
        if (!noScroll) {
            g.fillRect(x + tileW, contentY, width - 2 * tileW, contentHeight - titleBarHeight);
        }

        int lineHeight = lineHeight(Style.fontPlain);
        // Centres the shown lines in availableHeight, only when not scrolling.
        if (centerVertically && noScroll) {
            contentY += (availableHeight() - lineHeight * Math.min(visibleCount, itemCount)) / 2;
        }
        applyFont(g, Style.fontPlain);
        contentY += 2;
        g.setColor(0xffffff);

        // Draws only lines scrollPos to scrollPos + visibleCount - 1, and stops early at
        // itemCount.
        for (int i = scrollPos; i < scrollPos + visibleCount && i < itemCount; i++) {
            paintItem(g, i, contentY);
            contentY += lineHeight;
        }
    }

    void paintItem(Graphics g, int index, int y) {
        g.drawString(lines[index], Layouts.screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
    }

    private void paintLines(Graphics g, String[] lines, int anchorX, int anchorY, int anchor,
                            int color, int shadowColor) {
        int lineHeight = lineHeight(g.getFont());
        for (int i = 0; i < lines.length; i++) {
            paintOutlinedText(g, lines[i], anchorX, anchorY + i * lineHeight, anchor, color, shadowColor);
        }
    }

    /**
     * Passes 0 to 3 draw the shadow colour offset by (0,-1), (-1,0), (0,1) and (1,0), and pass 4
     * draws the text colour with no offset. When the two colours are equal, only the final pass
     * runs.
     */
    static void paintOutlinedText(Graphics graphics, String text, int anchorX, int anchorY,
                                  int anchor, int color, int shadowColor) {
        int startLayer = 0;
        if (color == shadowColor) {
            startLayer = 4;
        } else {
            graphics.setColor(shadowColor);
        }

        for (int i = startLayer; i <= 4; i++) {
            int offsetX = 0;
            int offsetY = 0;
            if (i == 4) {
                graphics.setColor(color);
            } else if (i % 2 == 0) {
                offsetY = i - 1;
            } else {
                offsetX = i - 2;
            }
            graphics.drawString(text, anchorX + offsetX, anchorY + offsetY, anchor);
        }
    }

    /**
     * The left caption is left-aligned at x 4 and the right one right-aligned at 4 from the edge,
     * both 4 pixels below the top of the strip. The arrows are centred in the strip. The field
     * textColor is used here; paintDialog uses a local of the same name.
     */
    void paintCaptions(Graphics g) {
        applyFont(g, Style.fontDefault);
        g.setColor(textColor);

        for (int i = 0; i < 2; i++) {
            if (captions[i] != null) {
                if (i == 0) {
                    g.drawString(captions[i], 4, Layouts.screenHeight - headerHeight + 2 + 2,
                                 Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawString(captions[i], Layouts.screenWidth - 4, Layouts.screenHeight - headerHeight + 2 + 2,
                                 Graphics.TOP | Graphics.RIGHT);
                }
            }
        }

        paintScrollArrows(g, Layouts.screenWidth / 2, Layouts.screenHeight - headerHeight / 2);
    }

    /**
     * Each triangle is built from rows of width 2i + 1. The up arrow's one-pixel tip is at y -
     * size and the down arrow's tip at y + size, and each is shown only while more lines lie in
     * that direction.
     */
    private void paintScrollArrows(Graphics g, int x, int y) {
        g.setColor(0x10a010);
        int size = arrowSize(g);

        if (scrollPos > 0) {
            for (int i = 0; i < size; i++) {
                g.fillRect(x - i, y - size + i, 2 * i + 1, 1);
            }
        }
        if (scrollPos + visibleCount < itemCount) {
            for (int i = 0; i < size; i++) {
                g.fillRect(x - i, y + size - i, 2 * i + 1, 1);
            }
        }
    }

    /**
     * Half the font height minus 2, but at least 5; for example, 16 gives 6 and 12 gives 5.
     */
    private static int arrowSize(Graphics g) {
        return Math.max(g.getFont().getHeight() / 2 - 2, 5);
    }

    static void applyFont(Graphics g, Font font) {
        g.setFont(font);
    }

    /**
     * Draws sheet 14 as a left cap (frame 0), a right cap (frame 2) ending at x + width, and frame
     * 1 repeated between them, clipped so that it does not run under the right cap.
     */
    static void paintTitleBar(Graphics g, int x, int y, int width) {
        int tileWidth = frameWidth(14);
        int innerWidth = width - 2 * tileWidth;

        drawSprite(g, 14, 0, x, y, Graphics.TOP | Graphics.LEFT);
        x += tileWidth;
        int rightX = x + innerWidth;
        drawSprite(g, 14, 2, rightX, y, Graphics.TOP | Graphics.LEFT);

        int[] state = pushClip(g, x, 0, innerWidth, Layouts.screenHeight);
        while (x < rightX) {
            drawSprite(g, 14, 1, x, y, Graphics.TOP | Graphics.LEFT);
            x += tileWidth;
        }
        popClip(g, state);
    }

    /**
     * A bound of 0 returns 0 instead of dividing by zero; otherwise the result is reduced below
     * bound.
     */
    static int randomInt(int bound) {
        if (bound == 0) {
            return 0;
        }
        return Math.abs(random.nextInt()) % bound;
    }

    /**
     * Example: range 3 gives randomInt(7) - 3, which is in -3..3.
     */
    static int randomSigned(int range) {
        return randomInt(2 * range + 1) - range;
    }

    private static boolean chance(int percentage) {
        return randomInt(100) < percentage;
    }

    /**
     * Example: -90 gives 270, and 725 gives 5.
     */
    static final int normalizeAngle(int angle) {
        int a = angle % 360;
        if (a < 0) {
            a += 360;
        }
        return a;
    }

    /**
     * Integer degrees in, a 16.16 result out, using the table's first quadrant and symmetry; for
     * example, 150 returns sinTable[30] = 32767, about 0.5, and 200 returns -sinTable[20].
     */
    static int sin(int angle) {
        int a = normalizeAngle(angle);
        if (a <= 90) {
            return sinTable[a];
        } else if (a <= 180) {
            return sinTable[180 - a];
        } else if (a <= 270) {
            return -sinTable[a - 180];
        } else {
            return -sinTable[360 - a];
        }
    }

    static int cos(int angle) {
        return sin(90 - angle);
    }

    /**
     * Example: magnitude 100 at 30 degrees gives 3276700 >> 16 = 49. The int product overflows
     * once magnitude exceeds 32767.
     */
    static int scaledSin(int magnitude, int angle) {
        return (sin(angle) * magnitude) >> 16;
    }

    static int scaledCos(int magnitude, int angle) {
        return scaledSin(magnitude, 90 - angle);
    }

    /**
     * Example: 3 and 4 give isqrt(25) = 5.
     */
    static int hypot(long a, long b) {
        return isqrt(a * a + b * b);
    }

    /**
     * Newton iteration with halves rounded up, stopping once the estimate no longer falls; the
     * final check corrects values equal to y*(y-1). Example: 6 goes 6, 4, 3, then 6 / 3 = 2 = y -
     * 1 with no remainder, so the result is 2. Values of 0 or less give 0.
     */
    private static int isqrt(long value) {
        long x = value;
        long y = value;
        if (value <= 0) {
            return 0;
        }
        while (true) {
            long t = value / x + x;
            x = (t >> 1) + (t & 1);
            if (y > x) {
                y = x;
            } else {
                break;
            }
        }
        if (value / y == y - 1 && value % y == 0) {
            y -= 1;
        }
        return (int) y;
    }

    /**
     * Returns whole degrees in 0..360 from the first-quadrant angle; for example, y = -1 and x =
     * -1 give 45, then 180 + 45 = 225.
     */
    static int atan2(int y, int x) {
        int result = atanAngle(Math.abs(y), Math.abs(x));
        if (y >= 0) {
            if (x >= 0) {
                return result;
            }
            return 180 - result;
        }
        if (x >= 0) {
            return 360 - result;
        }
        return 180 + result;
    }

    /**
     * Bisects 0..90 until the cosine of angle, scaled by the hypotenuse, equals x or angle reaches
     * a bound; a cosine below x means the angle is too large. Example: y = 0 and x = 10 narrow 45,
     * 22, 11, 5, 2, 1, 0 and return 0. The sum y*y + x*x is computed in int before the cast to
     * long.
     */
    private static int atanAngle(int y, int x) {
        int angle = 45;
        int minAngle = 0;
        int maxAngle = 90;
        int magnitude = isqrt((long) (y * y + x * x));
        int cos;
        while (angle != minAngle && angle != maxAngle && (cos = scaledCos(magnitude, angle)) != x) {
            if (cos < x) {
                maxAngle = angle;
                angle = (minAngle + angle) / 2;
            } else {
                minAngle = angle;
                angle = (maxAngle + angle) / 2;
            }
        }
        return angle;
    }

    /**
     * Builds the adjacent side from the radius; for example, y = 5 and radius 10 give isqrt(75) =
     * 8, then atan2(5, 8).
     */
    static int arcSin(int y, int radius) {
        return atan2(y, isqrt((long) (radius * radius - y * y)));
    }

    static int arcCos(int y, int radius) {
        return atan2(isqrt((long) (radius * radius - y * y)), y);
    }

    /**
     * clipRect intersects with the current clip, so nested pushes only narrow it. Each call must
     * be paired with popClip, passing the returned array.
     */
    static int[] pushClip(Graphics g, int x, int y, int w, int h) {
        int[] saved = new int[4];
        saved[0] = g.getClipX();
        saved[1] = g.getClipY();
        saved[2] = g.getClipWidth();
        saved[3] = g.getClipHeight();
        g.clipRect(x, y, w, h);
        return saved;
    }

    static void popClip(Graphics g, int[] saved) {
        g.setClip(saved[0], saved[1], saved[2], saved[3]);
    }

    /**
     * Greedy wrapping: it measures the text from lineStart through each character. The last space
     * or tab that still fits becomes the break, a newline breaks at once, and the position after
     * the last '.' or '@' is remembered for words too long for a line. A null text or font gives
     * null, and an empty string gives an empty array.
     */
    public static String[] wrapText(String text, Font font, int width) {
        if (text == null || font == null) {
            return null;
        }

        Vector lines = new Vector();
        int lineEnd = -1;
        int lastDotEnd = -1;
        int length = text.length();
        boolean appendLine;

        // a line ending on a separator skips that separator for the next line
        for (int lineStart = 0; lineStart < length; lineStart = lineEnd + (appendLine ? 0 : 1)) {
            int i = lineStart;
            appendLine = true;
            while (true) {
                if (i == length) {
                    lineEnd = length;
                    break;
                }

                char ch = text.charAt(i);
                appendLine = true;
                // Width of the text from lineStart through character i, inclusive.
                int candidateWidth = font.substringWidth(text, lineStart, i + 1 - lineStart);
                if (ch == ' ' || ch == '\n' || ch == '\t') {
                    lineEnd = i;
                    appendLine = false;
                    if (ch == '\n') {
                        break;
                    }
                }
                if (candidateWidth <= width) {
                    if (ch == '.' || ch == '@') {
                        lastDotEnd = i + 1;
                    }
                    i++;
                    continue;
                }
                // No whitespace fitted on this line, so break after the last '.' or '@', or else
                // just before the character that overflowed.
                if (lineEnd <= lineStart) {
                    lineEnd = lastDotEnd;
                    if (lastDotEnd <= lineStart) {
                        lineEnd = i;
                    }
                    // A single character wider than width still forms a line of its own, so the
                    // loop always advances.
                    if (lineEnd == lineStart) {
                        lineEnd += 1;
                    }
                }
                break;
            }

            // Trimming removes spaces left at the edges by forced breaks.
            lines.addElement(text.substring(lineStart, lineEnd).trim());
        }

        String[] result = new String[lines.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) lines.elementAt(i);
        }
        return result;
    }

    /**
     * Drops one character at a time and appends "." until the text fits; for example, "Hello"
     * tries "Hell.", then "Hel.". It returns "" for null text or when nothing fits.
     */
    public static String truncateText(String text, Font font, int maxWidth) {
        if (text == null) {
            return "";
        }
        int length = text.length();
        while (length > 0) {
            String candidate = (length == text.length())
                ? text
                : new StringBuffer().append(text.substring(0, length)).append(".").toString();
            if (font.stringWidth(candidate) <= maxWidth) {
                return candidate;
            }
            length--;
        }
        return "";
    }

    /**
     * Adds a leading "/" if missing and reads the whole stream in 1 KB chunks. Any exception,
     * including the null stream returned for a missing resource, makes it return null.
     */
    public static byte[] loadResource(String path) {
        if (path.charAt(0) != '/') {
            path = new StringBuffer().append('/').append(path).toString();
        }

        try {
            InputStream in = App.instance.getClass().getResourceAsStream(path);
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Starts at 1 so the loop runs at least once; it ends when read returns -1.
            int read = 1;
            while (read > 0) {
                if ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Id 3 is served from ScoreUploader.pubIcon in memory; any other id loads the resource named
     * by its decimal digits.
     */
    public static byte[] loadData(int resourceId) {
        if (resourceId == 3) {
            return ScoreUploader.pubIcon;
        }
        return loadResourceById(resourceId);
    }

    private static byte[] loadResourceById(int resourceId) {
        return loadResource(Integer.toString(resourceId));
    }

    /**
     * A failed load leaves the slot null, so the next call tries again and callers get null in the
     * meantime.
     */
    private static Image loadImage(int resourceId) {
        if (imageCache == null) {
            imageCache = new Image[20];
        }

        int index = resourceId - 7;
        if (imageCache[index] == null) {
            try {
                imageCache[index] = Image.createImage(new StringBuffer().append("/").append(resourceId).toString());
            } catch (Throwable t) {
            }
        }
        return imageCache[index];
    }

    /**
     * The next drawSprite call for this id loads the image again.
     */
    public static void releaseImage(int resourceId) {
        imageCache[resourceId - 7] = null;
        System.gc();
    }

    /**
     * A sheet is a grid of frames numbered row by row. The anchor is converted to a top-left
     * corner, the clip is narrowed to one frame, and the whole image is shifted so the chosen
     * frame lands under the clip. Example: frame 5 with 4 columns is column 1, row 1. Nothing is
     * drawn if the image does not load.
     */
    public static void drawSprite(Graphics g, int resourceId, int frameIndex, int x, int y, int anchor) {
        Image image;
        if ((image = loadImage(resourceId)) == null) {
            return;
        }

        int tileWidth = frameWidth(resourceId);
        int tileHeight = frameHeight(resourceId);
        int columns = frameCount(resourceId, 0);

        if ((anchor & Graphics.HCENTER) != 0) {
            x -= tileWidth / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= tileWidth;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= tileHeight / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= tileHeight;
        }

        int[] clip = pushClip(g, x, y, tileWidth, tileHeight);
        g.drawImage(image, x - tileWidth * (frameIndex % columns), y - tileHeight * (frameIndex / columns),
                    Graphics.TOP | Graphics.LEFT);
        popClip(g, clip);
    }

    public static final void drawImageFrame(Graphics g, int resourceId, int x, int y, int anchor) {
        drawSprite(g, resourceId, 0, x, y, anchor);
    }

    /**
     * Returns 0 when the image does not load, because the null dereference is caught.
     */
    public static int imageWidth(int resourceId) {
        int width = 0;
        try {
            width = loadImage(resourceId).getWidth();
        } catch (Exception e) {
        }
        return width;
    }

    public static int imageHeight(int resourceId) {
        int height = 0;
        try {
            height = loadImage(resourceId).getHeight();
        } catch (Exception e) {
        }
        return height;
    }

    /**
     * Orientation 0 gives columns and 1 gives rows, taken from Layouts.frameGrid at resourceId -
     * 7. A 0 there means the count is inferred: rows default to 1, and columns are the width
     * divided by the frame height, which assumes square frames; for example, a 64x16 image with 1
     * row gives 4. Any exception gives 0.
     */
    public static int frameCount(int resourceId, int orientation) {
        int count = 0;
        try {
            int index;
            if ((index = resourceId - 7) < Layouts.frameGrid.length) {
                count = Layouts.frameGrid[index][orientation];
            }
            if (count == 0) {
                if (orientation == 1) {
                    count = 1;
                } else {
                    Image image;
                    count = (image = loadImage(resourceId)).getWidth() /
                            (image.getHeight() / frameCount(resourceId, 1));
                }
            }
        } catch (Exception e) {
        }
        return count;
    }

    public static int frameWidth(int resourceId) {
        return imageWidth(resourceId) / frameCount(resourceId, 0);
    }

    public static int frameHeight(int resourceId) {
        return imageHeight(resourceId) / frameCount(resourceId, 1);
    }
}
