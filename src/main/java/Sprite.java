/*
 * A game object whose 16.16 fixed-point position is mirrored in whole pixels and drawn centred
 * through Dialog.drawSprite. Whichever form changed last must be copied with syncPixels or
 * syncFixed before the other is read.
 */
import javax.microedition.lcdui.Graphics;

class Sprite {
    int fixedX;
    int fixedY;
    int pixelX;
    int pixelY;
    int size;
    int kind;
    int mass;
    int imageId;
    int frameIndex;
    int scale = 1;

    public void draw(Graphics graphics) {
        Dialog.drawSprite(graphics, imageId, frameIndex, pixelX, pixelY, Graphics.HCENTER | Graphics.VCENTER);
    }

    public final void makePlanet() {
        kind = 2;
        // The mass grows with the cube of size; for example, size 2 gives 8*8*4 = 256.
        mass = 8 * size * size * size * 4;
    }

    /**
     * Drops the 16 fraction bits; for example, 0x18000 becomes pixel 1.
     */
    public final void syncPixels() {
        pixelX = fixedX >> 16;
        pixelY = fixedY >> 16;
    }

    public final void syncFixed() {
        fixedX = pixelX << 16;
        fixedY = pixelY << 16;
    }
}
