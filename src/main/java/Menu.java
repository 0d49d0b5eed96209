/*
 * An icon menu whose entries sit on a circular arc drawn around a corner decoration, with a halo
 * sprite over the selected entry. The constructor filters the item rows, lays out positions once
 * and selects the first entry; key presses move the selection, select updates the caption message,
 * and fire applies the entry's action before asking the game loop for the entry's target screen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Menu extends Dialog {
    Vector items;
    int[][] positions;
    int selected;
    int offsetX;
    int offsetY;
    static long lastTick;
    static int decorationFrame;
    static int haloFrame = 0;

    /**
     * Item rows hold an action or message id at [0], target screen at [1], icon frame at [2] and
     * an optional flag at [3]; rows flagged 0 are dropped, while rows too short to have [3] throw
     * into the catch and are kept.
     */
    public Menu(int titleId, int[][] itemData) {
        items = new Vector(itemData.length);

        for (int index = 0; index < itemData.length; index++) {
            try {
                if (itemData[index][3] == 0) continue;
            } catch (Exception ignored) {}
            items.addElement(itemData[index]);
        }

        titleLines = wrapText(App.getText(titleId), Style.fontSmall, Layouts.screenWidth);
        setCaptionIds(0, 1);
        select(0);
        computeLayout();
        int size = frameHeight(15) / 2 + 1;
        int iconSize;
        // The arc radius is half the decoration height plus half the halo height, each plus one;
        // when both axes have room to spare, it grows by half the spare room of the smaller axis.
        int arc = (iconSize = frameHeight(16) / 2 + 1) + size;
        int maxX = Layouts.screenWidth - arc;
        int maxY = listTop() - arc;
        offsetY = Math.min(0, maxY - arc);
        offsetX = Math.min(0, maxX - arc);

        if (maxX > arc && maxY > arc) {
            arc = (iconSize += (Math.min(maxX, maxY) - arc) / 2) + size;
            listTop();
        }

        int startAngle = arcSin(size - (iconSize + offsetY), arc);
        int endAngle = arcCos(size - (iconSize + offsetX), arc);
        if (startAngle > endAngle) startAngle -= 360;

        int stepLimit = 225 * atan2(size, arc) / 100 + 1;
        // Items are spread evenly, no wider apart than stepLimit, centred on the middle of the
        // range: for start 10, end 80 and four items, step is 23 and the first angle 45 - 34 = 11,
        // giving 11, 34, 57 and 80.
        int step = Math.min((endAngle - startAngle) / (items.size() - 1), stepLimit);
        int angle = (startAngle + endAngle) / 2 - step * (items.size() - 1) / 2;
        positions = new int[items.size()][2];

        for (int i = 0; i < positions.length; i++) {
            positions[i][0] = iconSize + offsetX + scaledCos(arc, angle);
            positions[i][1] = iconSize + offsetY + scaledSin(arc, angle);
            angle += step;
        }
    }

    final void tick() {
        // Both animation frames advance at most once per 150 clock units, wrapping at each
        // sprite's frame count.
        if (App.gameLoop.clock > lastTick + 150) {
            decorationFrame = (decorationFrame + 1) % frameCount(16, 0);
            haloFrame = (haloFrame + 1) % frameCount(15, 0);
            lastTick = App.gameLoop.clock;
            App.gameLoop.requestRepaint();
        }

        super.tick();
    }

    final boolean handleKey(int key) {
        boolean moved = false;

        switch (key) {
            // Up and right move toward the first item, left and down toward the last; the result
            // is true only when the selection changed.
            case Canvas.UP:
            case Canvas.RIGHT: {
                if (selected > 0) {
                    select(selected - 1);
                    moved = true;
                }
                break;
            }
            case Canvas.LEFT:
            case Canvas.DOWN: {
                if (selected < items.size() - 1) {
                    select(selected + 1);
                    moved = true;
                }
                break;
            }
        }

        return moved;
    }

    public final void reset() {
        select(selected);
        refresh();
    }

    final void selectFirst() {
        select(0);
    }

    public final void fire() {
        int[] item;

        switch ((item = (int[])items.elementAt(selected))[0]) {
            case 3:
            // The target screen is a Menu here; it is reset to its first entry before the switch
            // at the end of this method.
            case 55: {
                ((Menu)App.gameLoop.screens[item[1]]).selectFirst();
            }
            break;

            case 8: {
                // Playback is stopped while sound is still on, then the flag flips and track 0 is
                // requested; the new setting is saved.
                if (SoundPlayer.enabled) {
                    SoundPlayer.stopPlayback();
                }

                SoundPlayer.enabled = !SoundPlayer.enabled;
                SoundPlayer.play(0);
                App.gameLoop.saveGame();
                break;
            }

            case 10: {
                SoundPlayer.sfxOn = !SoundPlayer.sfxOn;
                App.gameLoop.saveGame();
                break;
            }
        }

        App.gameLoop.requestScreen(item[1]);
    }

    private void select(int index) {
        selected = index;
        if (scrollPos > selected) scrollPos = selected;
        haloFrame = 2;

        int[] item = (int[])items.elementAt(index);
        int offset = 0;
        switch (item[0]) {
            case 8: {
                // Toggle items show the message right after their own id when their setting is
                // off, matching the next icon frame used in paintDialog.
                if (!SoundPlayer.enabled) offset = 1;
                break;
            }

            case 10: {
                if (!SoundPlayer.sfxOn) offset = 1;
                break;
            }
        }

        setMessageId(item[0] + offset);
    }

    final void paintItems(Graphics g) {
        drawSprite(g, 16, decorationFrame, offsetX, offsetY, 0);
        drawSprite(g, 15, haloFrame, positions[selected][0], positions[selected][1], Graphics.HCENTER | Graphics.VCENTER);
        super.paintItems(g);
    }

    final void paintDialog(Graphics g) {
        for (int i = 0; i < positions.length; i++) {
            int[] item;
            int frame = (item = (int[])items.elementAt(i))[2];

            switch (item[0]) {
                case 8: {
                    if (!SoundPlayer.enabled) frame++;
                    break;
                }

                case 10: {
                    if (!SoundPlayer.sfxOn) frame++;
                    break;
                }
            }

            drawSprite(g, i == selected ? 8 : 7, frame, positions[i][0], positions[i][1], Graphics.HCENTER | Graphics.VCENTER);
        }

        super.paintDialog(g);
    }

    final void paintItem(Graphics g, int index, int y) {
        g.drawString(lines[index], Layouts.screenWidth / 2, y + 2, Graphics.HCENTER | Graphics.TOP);
    }

    final int lineHeight(Font font) {
        return super.lineHeight(font);
    }
}
