/*
 * Covers the options screen 9, reached from main-menu row 4, and the other main-menu rows. It
 * checks the language choice and its survival across a restart, the JAD Locale fallback, the about
 * screen and the music toggle, help, and both ways of ending the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class OptionsTest {

    @Test
    public void languageChoiceReloadsTheTextsAndIsKeptAfterARestart() throws Exception {
        GameLoop game = Phone.toMenu();
        Phone.choose(4);
        Phone.waitScreen(9);
        assertEquals(Arrays.asList(16, 8, 70, 1), Phone.rows(game.screens[9]));
        // Row 70 opens the language list, screen 11, and its row 67 switches the texts to Russian;
        // the options title and the menu text change at once.
        Phone.choose(70);
        Phone.waitScreen(11);
        Phone.choose(67);
        Phone.waitScreen(9);
        assertEquals("Настройки", game.screens[9].titleLines[0]);
        Phone.press(Phone.BACK);
        Phone.waitScreen(GameLoop.SCR_MENU);
        assertEquals("Играть", Phone.text(game.screens[GameLoop.SCR_MENU]));

        // Phone.restart resets GameLoop.localeIndex, as a new VM would, so Russian showing after
        // the restart proves the choice was read back from the record stores.
        game = Phone.toMenu(Phone.restart());
        assertEquals("Играть", Phone.text(game.screens[GameLoop.SCR_MENU]));
        Phone.choose(4);
        Phone.choose(70);
        // Row 68 switches the texts back, and the options title reads "Options" again.
        Phone.choose(68);
        Phone.waitScreen(9);
        assertEquals("Options", game.screens[9].titleLines[0]);
    }

    @Test
    public void theJadLocalePicksTheLanguageWhileNoneIsSaved() throws Exception {
        // On an empty phone with no language saved, the JAD's Locale line chooses Russian.
        GameLoop game = Phone.toMenu("Locale: ru");
        assertEquals("Играть", Phone.text(game.screens[GameLoop.SCR_MENU]));
    }

    @Test
    public void aboutShowsTheVersionAndMusicToggles() throws Exception {
        GameLoop game = Phone.toMenu();
        Phone.choose(4);
        // Row 16 of the options opens the about screen 7.
        Phone.choose(16);
        Phone.waitScreen(7);
        assertEquals("Version 1.0.0", Phone.text(game.screens[7]));
        Phone.press(Phone.SELECT);
        Phone.waitScreen(9);

        // toMenu answered No, so sound starts off; choosing row 8 presses SELECT once, which turns
        // it on, and the next SELECT turns it off.
        Phone.choose(8);
        assertTrue(SoundPlayer.enabled);
        assertEquals("Music: on", Phone.text(game.screens[9]));
        Phone.press(Phone.SELECT);
        assertFalse(SoundPlayer.enabled);
        assertEquals("Music: off", Phone.text(game.screens[9]));
        Phone.press(Phone.BACK);
        Phone.waitScreen(GameLoop.SCR_MENU);
    }

    @Test
    public void helpShowsHowToPlayAndOkReturnsToTheMenu() throws Exception {
        GameLoop game = Phone.toMenu();
        Phone.choose(5);
        Phone.waitScreen(GameLoop.SCR_HELP);
        assertTrue(Phone.text(game.screens[GameLoop.SCR_HELP]).contains("gravity"));
        Phone.press(Phone.SELECT);
        Phone.waitScreen(GameLoop.SCR_MENU);
    }

    @Test
    public void exitRowAndBackOnTheMainMenuEndTheMidlet() throws Exception {
        GameLoop game = Phone.toMenu();
        // Row 2 stops the game loop: running becomes false and the screen id becomes SCR_SHUTDOWN.
        Phone.choose(2);
        Phone.waitFor(() -> !game.running);
        assertEquals(GameLoop.SCR_SHUTDOWN, game.screenId);

        GameLoop again = Phone.toMenu(Phone.restart());
        // On a restarted phone, BACK on the main menu also stops the loop.
        Phone.press(Phone.BACK);
        Phone.waitFor(() -> !again.running);
    }
}
