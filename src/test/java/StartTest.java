/*
 * Starts the MIDlet on an empty phone and checks its first screens: every screen loaded, the sound
 * question, and the main menu that each answer leads to. SELECT answers Yes, while Phone.toMenu
 * answers No with BACK, and SoundPlayer.enabled follows the answer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;

public class StartTest {

    @Test
    public void loadsEveryScreenAsksForSoundAndYesOpensTheMainMenuWithSound() throws Exception {
        // Phone.start returns only once loadIndex reaches NUM_SCREENS, yet the loading screen
        // still shows, now asking about sound.
        GameLoop game = Phone.start();
        assertEquals(GameLoop.NUM_SCREENS, game.loadIndex);
        assertEquals(GameLoop.SCR_LOADING, game.screenId);
        assertEquals("Enable sound?", Phone.text(game.screens[GameLoop.SCR_LOADING]));

        Phone.press(Phone.SELECT);
        Phone.waitScreen(GameLoop.SCR_MENU);
        assertTrue(SoundPlayer.enabled);
        assertEquals(Arrays.asList(77, 4, 14, 5, 2), Phone.rows(game.screens[GameLoop.SCR_MENU]));
        assertEquals("Play", Phone.text(game.screens[GameLoop.SCR_MENU]));

        // leaving the splash screen lets the loading picture go
        Field images = Dialog.class.getDeclaredField("imageCache");
        // Reflection is needed because imageCache is a private static array of Dialog.
        images.setAccessible(true);
        assertNull(((Object[]) images.get(null))[10 - 7]);

        // the menu's icons are centred on their arc: the first and the last mirror each other
        int[][] icons = ((Menu) game.screens[GameLoop.SCR_MENU]).positions;
        // The first icon's two coordinates show up swapped in the last icon.
        assertEquals(icons[0][0], icons[icons.length - 1][1]);
        assertEquals(icons[0][1], icons[icons.length - 1][0]);
    }

    @Test
    public void noOpensTheMainMenuWithoutSound() throws Exception {
        // toMenu answers No with BACK, so sound stays off.
        Phone.toMenu();
        assertFalse(SoundPlayer.enabled);
    }
}
