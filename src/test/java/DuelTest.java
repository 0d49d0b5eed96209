/*
 * Drives whole duels on the emulated phone through Phone's key presses and waits, then checks the
 * game's state fields and dialogs. Each test starts a fresh phone through Phone.toMenu or
 * Phone.roundAgainstThePhone. A test sees what earlier steps left in the record stores, such as
 * the save record, only when it starts the MIDlet again with Phone.restart. The tests cover a duel
 * against the phone, the next round and its save, continuing that save after a restart, a
 * five-round two-player match, and the pause screen, including a host pause and resume.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;

import org.junit.Test;

public class DuelTest {

    @Test
    public void duelAgainstThePhone() throws Exception {
        // The game loop is kept so the round-end dialog, screen 15, can be read from its screens
        // array later.
        GameLoop game = Phone.toMenu();
        // Mode row 55 with side row 57 puts the player on side 57 and the phone on 58, as the
        // controller values show: 0 for the human, 1 for the phone.
        GameScreen duel = Phone.newGame(55, 57);
        Meter player = Phone.ship(duel, 57);
        Meter phone = Phone.ship(duel, 58);
        assertEquals(0, player.controller);
        assertEquals(1, phone.controller);

        // the player's ship is announced, then moved with the keys and placed
        Phone.waitFor(() -> duel.state == GameScreen.STATE_PAUSED && duel.previousState == GameScreen.STATE_PLACE);
        // The first RIGHT dismisses the paused announcement, so the presses after it move the
        // ship.
        Phone.press(Phone.RIGHT);
        int x = player.pixelX;
        Phone.press(Phone.LEFT);
        // If LEFT could not move the ship, as when an edge holds it, two RIGHT presses move it
        // away from x so the assertion below still holds.
        if (player.pixelX == x) {
            Phone.press(Phone.RIGHT, Phone.RIGHT);
        }
        assertNotEquals(x, player.pixelX);
        Phone.press(Phone.FIRE);

        // the phone places its ship by itself; the player aims and fires
        Phone.waitFor(() -> duel.state == GameScreen.STATE_PAUSED && duel.previousState == GameScreen.STATE_AIM);
        // GameScreen.obstacles is a static list shared with the running game, and it is what ships
        // and shots collide with; the phone's ship joins it once placed.
        assertTrue(GameScreen.obstacles.contains(phone));
        // RIGHT dismisses the aim announcement, and the next three keys change the aim; the three
        // assertions pin the result.
        Phone.press(Phone.RIGHT, Phone.UP, Phone.RIGHT, '0');
        assertEquals(51, player.power);
        assertEquals(1, player.angle);
        assertEquals(1, player.shotMode);
        // '0' is pressed once more, and then FIRE launches the player's shot.
        Phone.press('0', Phone.FIRE);

        // the phone aims and fires by itself, and both shots fly
        Phone.waitFor(() -> duel.state == GameScreen.STATE_SIMULATE);
        assertTrue(phone.active);
        // Only once the simulation runs does playRound set side 58's energy to zero, so the player
        // wins round 1.
        Phone.playRound(duel, 58);
        Phone.waitScreen(15);
        // After a won round against the phone, the dialog offers Next and Main menu, and its text
        // carries the round number, the round score and the running total.
        Dialog end = game.screens[15];
        assertEquals("Round won", end.titleLines[0]);
        assertTrue(Phone.text(end), Phone.text(end).startsWith("Round 1 won Score: "));
        assertTrue(Phone.text(end), Phone.text(end).contains("Total: " + duel.totalScore));
        assertEquals("Next", end.getCaption(0));
        assertEquals("Main menu", end.getCaption(1));
    }

    @Test
    public void nextRoundKeepsTheTotalAndSavesIt() throws Exception {
        // The player takes side 58 and the phone's side 57 loses, so the round score added to the
        // total is above zero.
        GameScreen duel = Phone.roundAgainstThePhone(58, 57);
        int total = duel.totalScore;
        assertTrue(total > 0);

        // SELECT takes the first caption, Next, which opens round 2 with the total carried over.
        Phone.press(Phone.SELECT);
        Phone.waitScreen(GameLoop.SCR_GAME);
        assertEquals(2, duel.round);
        assertEquals(total, duel.totalScore);

        // The newest record is taken as the one with ID getNextRecordID() - 1, which relies on
        // record IDs growing by one per added record.
        RecordStore store = RecordStore.openRecordStore("GPsave", false);
        DataInputStream save = new DataInputStream(new ByteArrayInputStream(store.getRecord(store.getNextRecordID() - 1)));
        store.closeRecordStore();
        // The record is read as a boolean and three ints; the last int must equal the total kept
        // across the round.
        assertTrue(save.readBoolean());
        assertEquals(0, save.readInt());    // Red, the side menu's first row
        assertEquals(1, save.readInt());
        assertEquals(total, save.readInt());
    }

    @Test
    public void continueASavedGameAfterARestart() throws Exception {
        GameScreen duel = Phone.roundAgainstThePhone(57, 58);
        int total = duel.totalScore;

        // restart keeps the record stores on the phone, so what the finished round saved is still
        // there after the new start.
        GameLoop game = Phone.toMenu(Phone.restart());
        // A two-player game is begun and left through the pause screen's row 22, back to the main
        // menu; the saved duel against the phone must survive this.
        Phone.newGame(56, 0);
        Phone.press(Phone.BACK);
        Phone.waitScreen(10);
        Phone.choose(22);
        Phone.waitScreen(GameLoop.SCR_MENU);
        // Picking mode 55 while a save exists opens screen 30 instead of the side rows, and its
        // row 21 continues the saved game.
        Phone.choose(77);
        Phone.choose(55);
        Phone.waitScreen(30);
        assertEquals(Arrays.asList(21, 3, 1), Phone.rows(game.screens[30]));
        Phone.choose(21);
        Phone.waitScreen(GameLoop.SCR_GAME);
        GameScreen continued = game.gameScreen;
        // The continued game resumes at round 2 with the saved total, and with the player and the
        // phone on the same sides as before.
        assertEquals(2, continued.round);
        assertEquals(total, continued.totalScore);
        assertEquals(0, Phone.ship(continued, 57).controller);
        assertEquals(1, Phone.ship(continued, 58).controller);
    }

    @Test
    public void twoPlayerMatch() throws Exception {
        GameLoop game = Phone.toMenu();
        // Mode 56 asks for no side, and both ships have controller 0, so their sum is 0.
        GameScreen duel = Phone.newGame(56, 0);
        assertEquals(0, duel.balls[0].controller + duel.balls[1].controller);
        // Rounds 1 to 4 each end with a tally on the game screen; the regular expression accepts
        // round:0 or 0:round, so the match passes whichever ship leads.
        for (int round = 1; round < 5; round++) {
            Phone.playRound(duel, 58);
            assertTrue(Phone.text(duel), Phone.text(duel).matches("Blue wins Score: (" + round + ":0|0:" + round + ")"));
        }
        // The fifth round ends the match with the Game over dialog.
        Phone.playRound(duel, 58);
        Phone.waitScreen(15);
        Dialog end = game.screens[15];
        assertEquals("Game over", end.titleLines[0]);
        assertTrue(Phone.text(end), Phone.text(end).endsWith("Play again?"));

        // SELECT on "Play again?" restarts at round 1, with both ships still human.
        Phone.press(Phone.SELECT);
        Phone.waitScreen(GameLoop.SCR_GAME);
        assertEquals(1, duel.round);
        assertEquals(0, duel.balls[0].controller + duel.balls[1].controller);
    }

    @Test
    public void pauseMenu() throws Exception {
        GameLoop game = Phone.toMenu();
        GameScreen duel = Phone.newGame(55, 57);
        Phone.waitFor(() -> duel.state == GameScreen.STATE_PAUSED && duel.previousState == GameScreen.STATE_PLACE);
        // The announcement is dismissed so that the ship's position can be recorded at the placing
        // turn.
        Phone.press(Phone.RIGHT);
        Meter player = Phone.ship(duel, 57);
        int x = player.pixelX;
        int y = player.pixelY;

        // BACK during the game opens screen 10; its row 5 leads to help, and SELECT there returns
        // to screen 10, not to the main menu.
        Phone.press(Phone.BACK);
        Phone.waitScreen(10);
        assertEquals(Arrays.asList(21, 5, 8, 22), Phone.rows(game.screens[10]));
        Phone.choose(5);
        Phone.waitScreen(GameLoop.SCR_HELP);
        Phone.press(Phone.SELECT);
        Phone.waitScreen(10);
        // Resuming through row 21 puts the game back in the placing state with the ship exactly
        // where it was.
        Phone.choose(21);
        Phone.waitScreen(GameLoop.SCR_GAME);
        assertEquals(GameScreen.STATE_PLACE, duel.state);
        assertEquals(x, player.pixelX);
        assertEquals(y, player.pixelY);

        // the host pauses the MIDlet and resumes it
        MIDletBridge.getMIDletAccess(App.instance).pauseApp();
        MIDletBridge.getMIDletAccess(App.instance).startApp();
        // After the host resumes the MIDlet, screen 10 shows instead of the running game, and its
        // row 22 leads to the main menu.
        Phone.waitScreen(10);
        Phone.choose(22);
        Phone.waitScreen(GameLoop.SCR_MENU);
    }
}

