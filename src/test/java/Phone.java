import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Test helper: starts the game's MIDlet in MicroEmulator's headless mode with the project's JAD
 * (some properties replaced), presses keys as a player would and waits for the game to answer.
 */
final class Phone {
    /**
     * The soft key codes that Nokia-style phones send; the other keys are digit keys.
     */
    static final int SELECT = -6;
    static final int BACK = -7;
    static final int UP = '2';
    static final int DOWN = '8';
    static final int LEFT = '4';
    static final int RIGHT = '6';
    static final int FIRE = '5';

    /** The phone's file record stores live in a folder of this JVM's own. */
    static final Path HOME;

    static {
        try {
            HOME = Files.createTempDirectory("phone");
        } catch (java.io.IOException e) {
            throw new ExceptionInInitializerError(e);
        }
        // Set before any MIDlet start, so MicroEmulator's file record stores go into the temporary
        // folder and not the user's home.
        System.setProperty("user.home", HOME.toString());
    }

    /** Starts the MIDlet on an empty phone; each override is a whole JAD line such as "Locale: ru". */
    static GameLoop start(String... overrides) throws Exception {
        try (java.util.stream.Stream<Path> files = Files.walk(HOME)) {
            // Deepest paths first, so each file is deleted before its folder; HOME itself is kept.
            files.sorted(java.util.Comparator.reverseOrder()).filter(f -> !f.equals(HOME)).forEach(f -> f.toFile().delete());
        }
        return restart(overrides);
    }

    /** Starts the MIDlet again over the record stores that are on the phone. */
    static GameLoop restart(String... overrides) throws Exception {
        List<String> jad = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("gravity-duel.jad"))) {
            // The key keeps its colon; an override replaces only a line that already exists, and
            // of several matching overrides the last wins.
            String key = line.substring(0, line.indexOf(':') + 1);
            for (String o : overrides) {
                if (o.startsWith(key)) {
                    line = o;
                }
            }
            jad.add(line);
        }
        Path file = Files.createTempFile("game", ".jad");
        Files.write(file, jad);
        if (App.gameLoop != null) {
            // The previous game loop is stopped and given time to end before the next start.
            App.gameLoop.running = false;
            sleep(100);
        }
        App.gameLoop = null;
        // what a new start of the phone's VM has, where the game keeps it in statics
        GameLoop.localeIndex = -1;
        ScoreUploader.serverUrl = null;
        ScoreUploader.loaded = false;
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--propertiesjad", file.toString(), "App"});
        // Loading is finished once loadIndex reaches NUM_SCREENS.
        waitFor(() -> App.gameLoop != null && App.gameLoop.loadIndex == GameLoop.NUM_SCREENS);
        return App.gameLoop;
    }

    /** Starts the MIDlet and answers the sound question with No, as far as the main menu. */
    static GameLoop toMenu(String... overrides) throws Exception {
        return toMenu(start(overrides));
    }

    /** Answers the sound question of a started MIDlet with No, as far as the main menu. */
    static GameLoop toMenu(GameLoop game) {
        // BACK answers No to the sound question; SELECT would answer Yes.
        press(BACK);
        waitScreen(GameLoop.SCR_MENU);
        return game;
    }

    /** Moves the current menu's selection down to the row showing text id row, and selects it. */
    static void choose(int row) {
        Menu menu = (Menu) App.gameLoop.screens[App.gameLoop.screenId];
        // The search always starts from the top row.
        while (menu.selected > 0) {
            press(UP);
        }
        for (int i = 0; ((int[]) menu.items.elementAt(menu.selected))[0] != row; i++) {
            // Gives up after more presses than there are rows, so a missing row fails instead of
            // looping.
            if (i > menu.items.size()) {
                throw new AssertionError("no row " + row + " on screen " + App.gameLoop.screenId);
            }
            press(DOWN);
        }
        press(SELECT);
    }

    /** From the main menu to a new game: Play, then the game mode row (55 or 56), then the side row (57 or 58). */
    static GameScreen newGame(int mode, int side) {
        choose(77);
        choose(mode);
        // Only the game against the phone asks for a side.
        if (mode == 55) {
            choose(side);
        }
        waitScreen(GameLoop.SCR_GAME);
        return App.gameLoop.gameScreen;
    }

    /** On an empty phone, the first round against the phone as side 57 or 58, up to its round-end dialog. */
    static GameScreen roundAgainstThePhone(int side, int loser) throws Exception {
        toMenu();
        GameScreen duel = newGame(55, side);
        playRound(duel, loser);
        waitScreen(15);
        return duel;
    }

    /** The ship of a side (57 or 58). */
    static Meter ship(GameScreen duel, int side) {
        // Sides are identified by their text id, nameId.
        return duel.balls[0].nameId == side ? duel.balls[0] : duel.balls[1];
    }

    /**
     * Plays the round on as every human player would: each announcement dismissed, each ship
     * placed and fired where it stands. Once the shots fly, the losing side's energy is lowered to
     * nothing, so the round ends with the round-end dialog or, in two-player games, the tally.
     */
    static void playRound(GameScreen duel, int loser) {
        // One deadline for the whole round, longer than the 20 seconds each waitFor allows.
        long deadline = System.currentTimeMillis() + 60000;
        // The tally of the last round is dismissed first, so the loop below does not mistake it
        // for the end of this round.
        if (duel.state == GameScreen.STATE_PAUSED && duel.previousState == GameScreen.STATE_ROUND_END) {
            press(RIGHT);  // the tally of the last round
            waitFor(() -> duel.state != GameScreen.STATE_ROUND_END && duel.previousState != GameScreen.STATE_ROUND_END);
        }
        while (App.gameLoop.screenId == GameLoop.SCR_GAME
                && !(duel.state == GameScreen.STATE_PAUSED && duel.previousState == GameScreen.STATE_ROUND_END)) {
            Meter turn = duel.balls[duel.currentIndex];
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("round does not end; state " + duel.state);
            } else if (duel.state == GameScreen.STATE_SIMULATE) {
                // The loser's energy is zeroed only while shots fly, so the game's own check ends
                // the round; it is repeated until it does.
                ship(duel, loser).level = 0;
                sleep(20);
            } else if (duel.state == GameScreen.STATE_PAUSED) {
                press(RIGHT);
            } else if (duel.state <= GameScreen.STATE_AIM && turn.controller == 0 && !turn.active) {
                press(FIRE);
            } else {
                sleep(20);
            }
        }
    }

    /** The text ids of a menu's rows. */
    static List<Integer> rows(Dialog menu) {
        List<Integer> ids = new ArrayList<>();
        for (Object row : ((Menu) menu).items) {
            ids.add(((int[]) row)[0]);
        }
        return ids;
    }

    /** What a dialog shows, its lines joined by spaces. */
    static String text(Dialog dialog) {
        return String.join(" ", dialog.lines);
    }

    static void press(int... keys) {
        for (int key : keys) {
            App.gameLoop.keyPressed(key);
            App.gameLoop.keyReleased(key);
            // Waits until the game has taken the key and no screen change is pending, then pauses
            // briefly.
            waitFor(() -> App.gameLoop.pendingKeys.isEmpty() && App.gameLoop.requestedScreen == -1);
            sleep(60);
        }
    }

    static void waitScreen(int screen) {
        // requestedScreen is -1 while no screen change is pending.
        waitFor(() -> App.gameLoop.screenId == screen && App.gameLoop.requestedScreen == -1);
        sleep(60);
    }

    static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out; screen " + (App.gameLoop == null ? -1 : App.gameLoop.screenId));
            }
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
