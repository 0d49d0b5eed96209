/*
 * Tests the game's rules by calling GameScreen, Comet, Meter and ScoreBoard directly, not through
 * keys. heldDuel sets up a real duel, so a test can move sprites, edit the static obstacles and
 * flying lists, and call tick or handleKey itself. Positions are kept as pixels and as fixed-point
 * values, which are the pixel value shifted left by 16; put keeps the two in step.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class RulesTest {

    /** A duel against the phone at the player's placing turn, its game loop held as when the game is hidden. */
    static GameScreen heldDuel() throws Exception {
        Phone.toMenu();
        GameScreen duel = Phone.newGame(55, 57);
        Phone.waitFor(() -> duel.state == GameScreen.STATE_PAUSED && duel.previousState == GameScreen.STATE_PLACE);
        // Dismisses the announcement, so the player's placing turn is live when the loop is held.
        Phone.press(Phone.RIGHT);
        App.gameLoop.hideNotify();
        // The sleep gives the loop time to act on hideNotify before the test changes shared state.
        Phone.sleep(100);
        return duel;
    }

    static void put(Sprite sprite, int x, int y) {
        sprite.pixelX = x;
        sprite.pixelY = y;
        // syncFixed is called after the pixel fields are set, so the fixed-point position used by
        // moves and collisions matches them.
        sprite.syncFixed();
        GameScreen.obstacles.addElement(sprite);
    }

    @Test
    public void shotsBendTowardsPlanetsAndStopOnThem() {
        // gravity is static, so this value stays set for any later test in the same JVM.
        GameScreen.gravity = 5000;
        Sprite planet = new Sprite();
        planet.size = 16;
        planet.makePlanet();
        planet.fixedX = 80 << 16;
        planet.fixedY = 60 << 16;
        Vector field = new Vector();
        field.addElement(planet);

        // Starting 60 px left of the planet and 20 px above it while moving right, a single step
        // hits nothing but bends the shot down and speeds it up towards the planet.
        Comet shot = new Comet(0);
        shot.fixedX = 20 << 16;
        shot.fixedY = 40 << 16;
        shot.dx = 1 << 16;
        assertNull(shot.moveAndCollide(field));
        assertTrue(shot.dy > 0);
        assertTrue(shot.dx > 1 << 16);

        // Level with the planet's centre and moving 2 px per step, the shot hits within 20 steps
        // and stops outside the planet: half of size 16 is 8, so pixelX stays below 72.
        Comet straight = new Comet(0);
        straight.fixedX = 60 << 16;
        straight.fixedY = 60 << 16;
        straight.dx = 2 << 16;
        Sprite hit = null;
        for (int i = 0; i < 20 && hit == null; i++) {
            hit = straight.moveAndCollide(field);
        }
        assertSame(planet, hit);
        assertTrue(straight.pixelX < 80 - 8);
    }

    @Test
    public void shipsAreStoppedByTheEdgesAndByPlanets() throws Exception {
        GameScreen duel = heldDuel();
        Meter player = Phone.ship(duel, 57);
        GameScreen.obstacles.removeAllElements();
        // Half the ship's size from x 0 puts the ship's left side on the edge, and the edge holds
        // it where it is.
        put(player, player.size / 2, 50);
        duel.handleKey(2);
        assertEquals(player.size / 2, player.pixelX);

        Sprite planet = new Sprite();
        planet.size = 16;
        // A planet 20 px to the right keeps handleKey(5) from changing x, while handleKey(6) still
        // moves the ship one pixel in y, from 50 to 51.
        put(planet, player.pixelX + 20, 50);
        duel.handleKey(5);
        assertEquals(player.size / 2, player.pixelX);
        duel.handleKey(6);
        assertEquals(51, player.pixelY);
    }

    @Test
    public void aShotThatHitsAShipTakesEnergyAndCountsForTheShooter() throws Exception {
        GameScreen duel = heldDuel();
        Meter player = Phone.ship(duel, 57);
        Meter phone = Phone.ship(duel, 58);
        // With the obstacles cleared and only the two ships put back, nothing else on the field
        // can stop the shot.
        GameScreen.obstacles.removeAllElements();
        put(player, 40, 100);
        put(phone, 120, 100);
        // Both ships sit on y 100, 80 px apart and at full energy; with these settings the
        // launched shot must reach the phone's ship.
        player.level = 100;
        phone.level = 100;
        player.angle = 0;
        player.power = 100;
        player.shotMode = 0;
        // The shot from launch is added to the flying list by hand, and tick is called at most 200
        // times, ending early once the state leaves STATE_SIMULATE.
        GameScreen.flying.addElement(player.launch());
        duel.state = GameScreen.STATE_SIMULATE;
        for (int i = 0; i < 200 && duel.state == GameScreen.STATE_SIMULATE; i++) {
            duel.tick();
        }
        assertTrue(phone.level < 100);
        assertEquals(100, player.level);
        assertEquals(1, player.hits);
    }

    @Test
    public void aRoundsPointsCountThePlayersShotsAndHitsWhicheverShipMovesFirst() throws Exception {
        GameScreen duel = heldDuel();
        Meter player = Phone.ship(duel, 57);
        Meter phone = Phone.ship(duel, 58);
        // Swapping the ships puts the phone's ship first in balls, so the scoring cannot depend on
        // the player's ship being first.
        duel.balls[0] = phone;
        duel.balls[1] = player;
        player.shots = 1;
        player.hits = 1;
        phone.shots = 3;
        // The phone's ship has no energy left, so a single tick in the simulation state ends the
        // round.
        phone.level = 0;
        duel.state = GameScreen.STATE_SIMULATE;
        duel.tick();
        // round 1, turn 1: 100 + (1000 - 1 - 1) + (1000 - 1 * 100)
        assertEquals("Round 1 won Score: 1998 Total: 1998", Phone.text(App.gameLoop.screens[15]));
    }

    @Test
    public void theBoardKeepsTheTenBestInOrderAndOffersANameOnlyToAPlacedScore() throws Exception {
        Phone.toMenu();
        // This board stands apart from the game's screens; toMenu before it gives a fully started
        // game.
        ScoreBoard board = new ScoreBoard(28);
        // Ten scores, 100 to 1000, fill the board; another 100 only ties the lowest, so it is not
        // placed: selected stays -1 and the Name caption is missing.
        for (int score = 100; score <= 1000; score += 100) {
            board.insertScore("P" + score, score);
        }
        board.insertScore("Low", 100);
        assertEquals(-1, board.selected);
        assertNull(board.getCaption(1));

        // Scores 1000 to 600 take rows 0 to 4, so 550 goes in at row 5; the old 100 drops off,
        // leaving ten rows that end with 200.
        board.insertScore("Ann", 550);
        assertEquals(5, board.selected);
        assertEquals("Name", board.getCaption(1));
        assertEquals(10, board.entries.size());
        assertEquals(1000, board.scoreAt(0));
        assertEquals("Ann", board.nameAt(5));
        assertEquals(200, board.scoreAt(9));
    }
}
