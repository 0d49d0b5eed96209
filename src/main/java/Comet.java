/*
 * Moves a point sprite by its velocity each step, staying put when it would touch another sprite
 * and otherwise bending its velocity toward each other sprite by gravity. moveAndCollide updates
 * the pixel position and the three-point trail that draw paints, lowers ttl, and records
 * GameScreen.closestApproach.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

class Comet extends Sprite {
    int dx;
    int dy;
    int[][] trail = new int[3][2];
    Meter owner;
    int ttl;

    /**
     * Other kinds keep Sprite's size and mass; trail slots start at -1 so they paint off-screen
     * until three moves have filled them.
     */
    public Comet(int kind) {
        this.kind = kind;
        switch (kind) {
            case 0: {
                size = 1;
                mass = 1;
                break;
            }
            case 1: {
                size = Dialog.frameHeight(9);
                mass = 10;
                break;
            }
        }
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 2; j++) {
                trail[i][j] = -1;
            }
        }
    }

    public void draw(Graphics g) {
        g.setColor(0xF8F8);
        // Even and odd clock ticks alternate diagonal and orthogonal dots, so the point twinkles.
        if (App.gameLoop.clock % 2L == 0L) {
            g.fillRect(pixelX - 1, pixelY - 1, 1, 1);
            g.fillRect(pixelX + 1, pixelY - 1, 1, 1);
            g.fillRect(pixelX - 1, pixelY + 1, 1, 1);
            g.fillRect(pixelX + 1, pixelY + 1, 1, 1);
        } else {
            g.fillRect(pixelX, pixelY - 1, 1, 1);
            g.fillRect(pixelX + 1, pixelY, 1, 1);
            g.fillRect(pixelX, pixelY + 1, 1, 1);
            g.fillRect(pixelX - 1, pixelY, 1, 1);
        }
        for (int i = 0; i < 3; i++) {
            g.fillRect(trail[i][0], trail[i][1], 1, 1);
        }
    }

    public final Sprite moveAndCollide(Vector sprites) {
        int x = fixedX;
        int y = fixedY;
        fixedX += dx;
        fixedY += dy;
        for (int i = 0; i < sprites.size(); i++) {
            Sprite sprite;
            if ((sprite = (Sprite)sprites.elementAt(i)) != this) {
                int rx = sprite.fixedX - fixedX;
                int ry = sprite.fixedY - fixedY;
                long distSq = (long)rx * rx + (long)ry * ry;
                if (kind == 0 && sprite.kind == 1 && owner.controller > 0 && ((Meter)sprite).controller == 0 && GameScreen.closestApproach > distSq) GameScreen.closestApproach = distSq;
                // With sizes 1 and 10, contact means distSq >> 30 falls below 101. The move is
                // undone, but pull already added from sprites checked earlier stays in dx and dy,
                // and ttl is not lowered.
                if (distSq >> 30 < size * size + sprite.size * sprite.size) {
                    fixedX = x;
                    fixedY = y;
                    return sprite;
                }
                long pull = GameScreen.gravity * sprite.mass / scale;
                // Pull times r over distance squared changes velocity by an amount that falls off
                // as one over distance.
                dx += pull * rx / distSq;
                dy += pull * ry / distSq;
            }
        }
        syncPixels();
        for (int i = 0; i < 2; i++) {
            trail[i][0] = trail[i + 1][0];
            trail[i][1] = trail[i + 1][1];
        }
        trail[2][0] = pixelX;
        trail[2][1] = pixelY;
        ttl--;
        return null;
    }
}
