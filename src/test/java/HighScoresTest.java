/*
 * Checks the local high-score board from end to end: the end-of-game dialog leading to the board,
 * the name entry that BACK opens on the board, and the name and score surviving a restart over the
 * same record stores. The name entry is driven by calling GameLoop.commandAction with okCommand or
 * closeCommand, not by key presses.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class HighScoresTest {

    @Test
    public void aLostGameEntersTheBoardWithTheNameGivenAndBothAreKeptAfterARestart() throws Exception {
        // The player on side 57 loses the round, so the dialog reads Game over and offers only OK.
        GameScreen duel = Phone.roundAgainstThePhone(57, 57);
        GameLoop game = App.gameLoop;
        Dialog end = game.screens[15];
        assertEquals("Game over", end.titleLines[0]);
        assertEquals("OK", end.getCaption(0));
        assertNull(end.getCaption(1));
        int total = duel.totalScore;

        // OK opens the board with the new total in row 0 under the default name Player, and that
        // row is selected.
        Phone.press(Phone.SELECT);
        Phone.waitScreen(GameLoop.SCR_SCORES);
        ScoreBoard board = (ScoreBoard) game.screens[GameLoop.SCR_SCORES];
        assertEquals(0, board.selected);
        assertEquals(total, board.scoreAt(0));
        assertEquals("Player", board.nameAt(0));

        // BACK on the board opens the name entry, filled with the current name and limited to 10
        // characters.
        Phone.press(Phone.BACK);
        Phone.waitFor(() -> game.screenId == GameLoop.SCR_ENTER);
        assertEquals("Player", game.inputBox.getString());
        assertEquals(10, game.inputBox.getMaxSize());
        // A name of only a space is refused, so the entry screen stays open.
        game.inputBox.setString(" ");
        game.commandAction(game.okCommand, game.inputBox);
        assertEquals(GameLoop.SCR_ENTER, game.screenId);
        // A real name is accepted, the board returns, and row 0 takes the new name.
        game.inputBox.setString("Ann");
        game.commandAction(game.okCommand, game.inputBox);
        assertEquals(GameLoop.SCR_SCORES, game.screenId);
        assertEquals("Ann", board.nameAt(0));

        Phone.press(Phone.BACK);
        Phone.waitFor(() -> game.screenId == GameLoop.SCR_ENTER);
        assertEquals("Ann", game.inputBox.getString());
        // closeCommand throws away the typed "Bob", so the row keeps "Ann".
        game.inputBox.setString("Bob");
        game.commandAction(game.closeCommand, game.inputBox);
        assertEquals("Ann", board.nameAt(0));
        Phone.press(Phone.SELECT);
        Phone.waitScreen(17);

        // The restart keeps the record stores and replaces the G4RT-NET line; inputText shows that
        // the saved name "Ann" is loaded at start.
        GameLoop again = Phone.toMenu(Phone.restart("G4RT-NET: 0"));
        assertEquals("Ann", again.inputText);
        // With this G4RT-NET value, row 14 leads straight to the board, not to the online screen 8
        // as it does in OnlineTest.
        Phone.choose(14);
        Phone.waitScreen(GameLoop.SCR_SCORES);
        ScoreBoard kept = (ScoreBoard) again.screens[GameLoop.SCR_SCORES];
        assertEquals("Ann", kept.nameAt(0));
        assertEquals(total, kept.scoreAt(0));
        Phone.press(Phone.SELECT);
        Phone.waitScreen(GameLoop.SCR_MENU);
    }

    @Test
    public void mainMenuAfterAWonRoundEntersTheBoard() throws Exception {
        // After a won round, BACK on the dialog goes to the board, which now holds the game's
        // total in row 0 of an empty phone.
        GameScreen duel = Phone.roundAgainstThePhone(57, 58);
        GameLoop game = App.gameLoop;
        Phone.press(Phone.BACK);
        Phone.waitScreen(GameLoop.SCR_SCORES);
        assertEquals(duel.totalScore, ((ScoreBoard) game.screens[GameLoop.SCR_SCORES]).scoreAt(0));
    }
}
