/*
 * Draws the loading screen: a black background with image 10 framed and centred above the text
 * area. While asking it shows a question with two captions; after setActive(false) it shows an
 * animated loading line of sprite 17 and a message whose last two characters appear one at a time.
 * The frame counter that drives both animations is advanced in tick.
 */
import javax.microedition.lcdui.Graphics;

public final class LoadingScreen extends Dialog {
    int frameCounter;
    /**
     * Set only when the prompt is shown and kept after it, so the progress line is drawn where the
     * question text started.
     */
    int textY = -1;
    boolean asking;


    public LoadingScreen() {
        textColor = -1;
        noScroll = false;
        setActive(true);
    }

    final void paintBackground(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, Layouts.screenWidth, Layouts.screenHeight);

        final int dx = (Layouts.screenWidth - imageWidth(10)) / 2;
        // Centres the image in the space above textY, clamped at the top of the screen when that
        // space is smaller than the image.
        final int dy = Math.max((textY - imageHeight(10)) / 2, 0);

        g.setColor(0xffffff);
        g.drawRect(dx - 1, dy - 1, imageWidth(10) + 1, imageHeight(10) + 1);
        drawImageFrame(g, 10, dx, dy, Graphics.TOP | Graphics.LEFT);
    }

    final void setActive(boolean active) {
        if(active) {
             setCaptionIds(29, 30);
             setMessageId(52);

             textY = listTop();
        } else {
            setMessageId(-1);
            setCaptionIds(-1, 2);
        }

        computeLayout();
        asking = active;
        requestRedraw();
    }

    final void paintItems(Graphics g) {
        super.paintItems(g);

        if(!asking) {
           String message = App.getText(76);

           final int frameWidth = frameWidth(17);
           // Centres the sprite and the message together as one line.
           int dx = (Layouts.screenWidth - frameWidth - g.getFont().stringWidth(message))/2;

           drawSprite(g, 17, frameCounter % frameCount(17, 0), dx, textY + 1, Graphics.LEFT | Graphics.TOP);

           applyFont(g, Style.fontPlain);
           // animate the trailing dots of the message
           String portion = message.substring(0, message.length() - 2 + (frameCounter / 10) % 3);
           paintOutlinedText(g, portion, dx + frameWidth, textY, Graphics.TOP | Graphics.LEFT, textColor, 0);
        }
    }

    final void tick() {
        super.tick();
        ++frameCounter;
    }
}
