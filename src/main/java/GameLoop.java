/*
 * Runs the game as a screen state machine on a canvas, driven by a thread that executes run()
 * every tick. Key presses arrive on the event thread and are queued, then consumed one per tick by
 * the game thread. requestScreen only records a target, and applyPendingScreen switches to it on
 * the next tick, doing that screen's entry work. updateState advances timed screens (logo, intro,
 * loading one screen per tick, splash) and ticks the current dialog, while paint draws it.
 * Settings, scores and the player name are kept in one fixed-size record-store record, read by
 * loadSaveData and written by writeSaveData.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The screens array is indexed by screen id, so each SCR_ constant and bare number used with
 * requestScreen, createScreen and navigateAfter is a slot in it.
 */
public final class GameLoop extends BaseCanvas implements Runnable, CommandListener {
    static final int SCR_LOGO     = 0;
    static final int SCR_INTRO    = 1;
    static final int SCR_LOADING  = 2;
    static final int SCR_SPLASH   = 3;
    static final int SCR_MENU     = 4;
    static final int SCR_GAME     = 5;
    static final int SCR_HELP     = 6;
    static final int SCR_ENTER    = 14;
    static final int SCR_SHUTDOWN = 16;
    static final int SCR_WORLD_REQUEST = 19;
    static final int SCR_SCORES   = 20;
    static final int SCR_ERROR    = 22;
    static final int SCR_PUBS     = 28;

    /**
     * Size of screens, so valid ids are 0 to 30; id 32 is handled by requestScreen as "stay on the
     * current screen" and never indexes the array.
     */
    static final int NUM_SCREENS = 31;

    static final int INTRO_MS     = 1000;
    static final int SPLASH_MS    = 1200;
    /**
     * run sleeps this long on every iteration, so a frame takes at least 25 ms plus the work done
     * in it.
     */
    static final long TICK_MS     = 25;
    /**
     * Key repeat is timed from clock: a press sets the deadline 400 ms ahead, and processKeys
     * repeats once clock passes it by more than KEY_DELAY_REPEAT. The first repeat therefore comes
     * after just over 500 ms, and later ones each time another 100 ms has passed, rounded up to
     * the next tick.
     */
    static final int KEY_DELAY_INITIAL = 400;
    static final int KEY_DELAY_REPEAT  = 100;


    /**
     * Holds 1, 2 or 3 for the overlay panel opened by startOverlay, and 4 once processResult has
     * started a submission; onServiceResult and navigateAfter only act on server results and
     * cancels while it is 4.
     */
    int requestMode;

    /**
     * requestedScreen is -1 when no switch is pending, and pendingSkips counts ticks that
     * processResult lets pass before it acts.
     */
    int screenId = SCR_LOGO;
    int loadIndex;
    int requestedScreen = -1;
    int pendingSkips = 0;

    boolean running = true;
    /**
     * While paused, run still advances clock and sleeps but skips keys, screen switches, updates
     * and painting.
     */
    boolean paused = false;

    App app;
    Dialog[] screens;
    GameScreen gameScreen;

    String inputText;            // Player name

    long screenStartTime;
    /**
     * Milliseconds summed from elapsedSinceLastFrame; only differences of clock are compared,
     * against screenStartTime and keyRepeatDeadline.
     */
    long clock;
    boolean repaintPending;

    TextBox inputBox;
    Command okCommand;
    Command closeCommand;

    /**
     * Saved as a single byte by writeSaveData, so it must stay within byte range; -1 means no
     * locale has been chosen from the language menu.
     */
    static int localeIndex = -1;
    /**
     * Chooses screen 24 instead of the main menu after the splash and on back from the menu;
     * initMenuScreen clears it.
     */
    boolean firstRun = false;
    boolean networkEnabled;
    boolean moreEnabled;
    /**
     * Set only by finishLoading; the loading screen waits for it before moving to the splash.
     */
    boolean registered = false;

    /**
     * Shared between keyPressed on the event thread and processKeys on the game thread; both lock
     * on the vector itself.
     */
    Vector pendingKeys = new Vector();
    boolean returnFlag;         // used by SCR_HELP to select where to return
    int heldKey;
    long keyRepeatDeadline;
    boolean musicPending = true;

    /**
     * Starts at 0, so the first elapsedSinceLastFrame call returns the whole current time and
     * clock starts at that large value.
     */
    long lastTick;

    Image logo;
    /**
     * Static so drawScreen can reach the image that applyPendingScreen decoded for the publicity
     * screen; null when there is none.
     */
    static Image previewImage;

    public GameLoop(App app) {
        SoundPlayer.prefetchMidi();

        this.app = app;
        screens = new Dialog[NUM_SCREENS];

        // load the settings
        loadSaveData(false);


        // The network is off only when the application property is exactly "0"; a missing property
        // leaves it on.
        networkEnabled = !"0".equals(app.getAppProperty("G4RT-NET"));
        // The extra menu entry needs the network, the first listed locale as the Locale property,
        // and G4RT-More not set to "0".
        moreEnabled = networkEnabled && Layouts.locales[0].equals(app.getAppProperty("Locale"));
        moreEnabled = moreEnabled && !"0".equals(app.getAppProperty("G4RT-More"));

        if(!moreEnabled) {
           // Sets column 3 of main-menu row 4 to 0, the same column initMenuScreen sets to 1 for
           // the last row before the menu is built.
           Layouts.mainMenu[4][3] = 0;
        }

        // If more than 1 localization, then enable the language menu
        // Check if string bundle for each locale exists in jar
        int n = 0;
        // Counts locales whose "text_<locale>.utf" bundle is present as a resource, closing each
        // stream found; only the count is used.
        for(int i = 0; i < Layouts.locales.length; ++i) {
            InputStream is = app.getClass().getResourceAsStream("text_" + Layouts.locales[i] + ".utf");
            if(is != null) {
                ++n;
                try { is.close(); } catch (Exception ignored) {}
            }
        }
        if(n <= 1) {
            // With one bundle or none, options row 3 gets 0 in column 3.
            Layouts.optionsMenu[3][3] = 0;
        }

        Layouts.optionsMenu[2][3] = 0;

        // Taken from the frame height of image 22.
        Layouts.obstacleSize = Dialog.frameHeight(22);
    }


    public final void run() {
        App.sleepMillis((int) TICK_MS);
        // Order within an iteration matters: keys are handled first, then the pending switch is
        // applied, then the state update may request another switch for the next tick, and the
        // repaint is forced with serviceRepaints so drawing finishes before the next sleep.
        for (; running; ) {
           try {
               clock += elapsedSinceLastFrame();
               App.sleepMillis((int) TICK_MS);

               if(paused) {
                   continue;
               }

               // Only process key inputs if we're not switching screens
               if (requestedScreen == -1) {
                   processKeys();
               }

               applyPendingScreen();

               // Once the shutdown screen is current the loop keeps sleeping but no longer updates
               // or paints.
               if (screenId != SCR_SHUTDOWN) {
                   updateState();
                   if (repaintPending) {
                       repaintPending = false;
                       repaint();
                       serviceRepaints();
                   }

                   // musicPending is only cleared, so this starts the music once, on the first
                   // arrival at 24 or the menu.
                   if ((screenId == 24 || screenId == SCR_MENU) && musicPending) {
                       musicPending = false;
                       SoundPlayer.play(0);
                   }
               }

           } catch (Throwable th) {
           }
        }
    }

    protected final void hideNotify() {
        pause();
    }

    protected final void showNotify() {
        resume();
    }

    /**
     * Switches to requestedScreen on the game thread; dbox stays null for ids that have no screen
     * object, so each entry action that casts dbox only runs for ids whose screen exists.
     */
    private void applyPendingScreen() {
        if (requestedScreen < 0) {
            return;
        }

        // Leaving the splash frees images 10 and 17 and both slots, which share one LoadingScreen
        // object, since neither screen is shown again.
        if (screenId == SCR_SPLASH) {
            Dialog.releaseImage(10);
            Dialog.releaseImage(17);
            screens[SCR_SPLASH] = null;
            screens[SCR_LOADING] = null;
            System.gc();
        }

        Dialog dbox;

        if ((dbox = screens[requestedScreen]) != null) {
            // A dirty screen, marked by reloadScreens after a language change, is rebuilt so its
            // text comes from the new locale; otherwise it is reset, and refreshed only when it is
            // actually being entered from another screen.
            if (dbox.dirty) {
                screens[requestedScreen] = dbox = createScreen(requestedScreen);
                dbox.dirty = false;
            } else {
                dbox.reset();
                if (requestedScreen != screenId) {
                    dbox.refresh();
                }
            }
        }


        switch (requestedScreen) {
            case SCR_LOADING:
                loadIndex = 0;
                break;

            case SCR_MENU:
                if (screenId != SCR_SPLASH && screenId != 24) {
                    SoundPlayer.play(0);
                }
                break;

            // The screen being left picks the game action: from pause (10) the game resumes
            // untouched, from 15 the next round starts, from the continue menu (30) the saved game
            // is reloaded, and any other source starts a new game.
            case SCR_GAME:
                switch (screenId) {
                    case 10:
                        break;

                    case 15:
                        gameScreen.nextRound();
                        break;

                    case 30:
                        gameScreen.reloadGame();
                        break;

                    default:
                        gameScreen.startGame();
                        break;
                }
                break;

            case 10:
                if (screenId == SCR_GAME) {
                    ((Menu) dbox).selectFirst();
                    SoundPlayer.play(0);
                }
                // fall through

            case SCR_HELP:
                // When help is entered from the pause menu (10), returnFlag is true, so closing
                // help in handleScreenAction goes back to 10 instead of the main menu.
                returnFlag = (screenId == 10);
                break;

            case 8:
                ((ScoreBoard) screens[SCR_SCORES]).clearSelection();
                break;

            case SCR_ENTER:
                // The box holds at most 10 characters and starts with the current name; while
                // screenId is SCR_ENTER, getDisplayable returns it instead of the canvas.
                inputBox = new TextBox(App.getText(19), inputText, 10, TextField.ANY);
                inputBox.addCommand(okCommand);
                inputBox.addCommand(closeCommand);
                inputBox.setCommandListener(this);
                app.showScreen(inputBox);
                break;

            case SCR_SHUTDOWN:
                app.quit();
                break;

            case SCR_WORLD_REQUEST:
                // The same iteration runs updateState right after this, which uses up the skip, so
                // the overlay is painted once before processResult starts the submission on the
                // next tick.
                pendingSkips = 1;
                break;

            case SCR_SCORES:
                if (screenId == SCR_MENU || screenId == 8) {
                    ((ScoreBoard) dbox).clearSelection();
                }
                break;

            // The publicity dialog is rebuilt on each entry; the slot created by createScreen is
            // replaced by this new dialog.
            case SCR_PUBS: {
                ScoreUploader.recordView();

                String msg = ScoreUploader.pubBody;
                // Blank lines are put before the message so the text starts below the image: for
                // an image 40 px high and a 12 px line, padLines is 1 + 40 / 12 = 4. drawScreen
                // uses the same count to place the image.
                int padLines = 1;
                Dialog dialog = new Dialog(ScoreUploader.pubHeader, null);
                if(ScoreUploader.pubImage.length != 0) {
                    previewImage = Image.createImage(ScoreUploader.pubImage, 0, ScoreUploader.pubImage.length);
                    padLines += previewImage.getHeight() / dialog.lineHeight(Style.fontPlain);
                    for(int i = 0; i < padLines; ++i) {
                        msg = "\n" + msg;
                    }
                } else {
                    previewImage = null;
                }

                dialog.centerVertically = false;
                dialog.setMessage(msg);
                dialog.setCaptions(null, App.getText(1));
                screens[SCR_PUBS] = dialog;

                SoundPlayer.loadSound(3);
                SoundPlayer.play(3);
                break;
            }
        }

        // Only a real change clears queued and held keys and repaints; requestScreen(32) re-enters
        // the current screen without dropping keys.
        if (requestedScreen != screenId) {
            screenId = requestedScreen;
            pendingKeys.removeAllElements();
            clearKeys();
            requestRepaint();
        }
        requestedScreen = -1;
    }


    /**
     * Rewrites some targets before recording them; the switch itself happens later in
     * applyPendingScreen.
     */
    final void requestScreen(int nextScreen) {
        switch (nextScreen) {
            case 8:
                if (!networkEnabled) {
                    // Without the network the online menu is skipped: from the score table this
                    // goes to the main menu, from anywhere else to the score table.
                    nextScreen = screenId == SCR_SCORES ? SCR_MENU : SCR_SCORES;
                }
                break;

            case 12:
                // Moving between the side menu (12) and the mode menu (13) lands on the continue
                // menu (30) instead when gameScreen reports a save.
                if (screenId == 13 && gameScreen.hasSave()) {
                    nextScreen = 30;
                }
                break;

            case 13:
                if (screenId == 12 && gameScreen.hasSave()) {
                    nextScreen = 30;
                }
                break;

            case 17:
                if (!networkEnabled) {
                    nextScreen = SCR_MENU;
                }
                break;

            case 26:
                if (firstRun) {
                }
                break;
        }

        // 32 keeps the current screen
        requestedScreen = (nextScreen == 32 ? screenId : nextScreen);
    }

    final void pause() {
        SoundPlayer.stopPlayback();
        clearKeys();
        // Only the first pause of a run of calls opens the pause menu, and only from the game
        // screen; sound and held keys are stopped on every call.
        if (!paused) {
            paused = true;
            if (screenId == SCR_GAME) {
                requestScreen(10);
            }
        }
    }

    final void resume() {
        clearKeys();
        if (paused) {
            paused = false;
        }
    }

    final Displayable getDisplayable() {
        // The name text box replaces the canvas on the display only while the name-entry screen is
        // current.
        return (screenId == SCR_ENTER ? inputBox : (Displayable)this);
    }

    final void requestRepaint() {
        repaintPending = true;
    }

    protected final void keyRepeated(int keyCode) {
    }

    protected final void keyReleased(int keyCode) {
        // Any release stops the repeat, whichever key was released.
        clearKeys();
    }

    protected final void keyPressed(int keyCode) {
        synchronized (pendingKeys) {
            // Runs on the event thread; holding the lock keeps the deadline, held key and queue
            // consistent with processKeys.
            keyRepeatDeadline = clock + KEY_DELAY_INITIAL;
            heldKey = keyCode;
            pendingKeys.addElement(new Integer(keyCode));
        }
    }

    private void processKeys() {
        synchronized (pendingKeys) {
            // One queued key is handled per tick; repeats only start once the queue is empty and a
            // key is still held.
            if (pendingKeys.size() > 0) {
                Integer keyObject = (Integer) pendingKeys.elementAt(0);
                pendingKeys.removeElementAt(0);
                handleKey(keyObject.intValue());
            } else if (clock - keyRepeatDeadline > KEY_DELAY_REPEAT && heldKey != 16777215) {
                keyRepeatDeadline = clock;
                handleKey(heldKey);
            }
        }
    }

    final void clearKeys() {
        // Also resets the game screen's own repeat state once it exists.
        heldKey = 16777215; // no key held

        if (gameScreen != null) {
            gameScreen.resetKeyRepeat();
        }
    }

    private void handleKey(int keyCode) {
        // splash - any key skips it
        if (screenId == SCR_SPLASH) {
            requestScreen(firstRun ? 24 : SCR_MENU);
            return;
        }

        // Unhandled action 1000 navigates back only if caption 1 is shown; unhandled FIRE runs
        // the screen action only if caption 0 is shown.
        int action = SoundPlayer.mapKey(this, keyCode);

        Dialog dialog = screens[screenId];
        boolean handled = false;

        if (dialog != null) {
            handled = dialog.handleKey(action);
        }

        if (!handled) {
            if (action == 1000) {
                if (dialog == null || dialog.hasCaption(1)) {
                    navigateAfter(screenId);
                }
                // Held keys are cleared after back or FIRE so a held key does not repeat the
                // navigation on the next ticks.
                clearKeys();
            } else if (action == FIRE) {
                if (dialog == null || dialog.hasCaption(0)) {
                    handleScreenAction(screenId);
                }
                clearKeys();
            }
        }
    }


    /**
     * Returns the milliseconds since the previous call and records the current time for the next
     * one.
     */
    private long elapsedSinceLastFrame() {
        long now = System.currentTimeMillis();
        long delta = now - lastTick;
        if (delta < 0L) {
            delta = now;
        }

        lastTick = now;
        return delta;
    }

    private void updateState() {
        switch (screenId) {
            // The logo screen lasts one tick: with the logo image present the intro timer starts,
            // otherwise loading starts at once.
            case SCR_LOGO:
                try {
                    logo = Image.createImage("/logo.png");
                } catch (Exception ex) {
                }
                if (logo != null) {
                    requestScreen(SCR_INTRO);
                    screenStartTime = clock;
                    requestRepaint();
                } else {
                    requestScreen(SCR_LOADING);
                    requestRepaint();
                }
                break;

            case SCR_INTRO:
                if (clock - screenStartTime > INTRO_MS) {
                    requestScreen(SCR_LOADING);
                }
                break;

            case SCR_LOADING:
                logo = null;
                // One screen is created per tick, so loading takes at least NUM_SCREENS ticks; the
                // splash also waits until finishLoading has set registered.
                if (loadNextScreen() && registered) {
                    screenStartTime = clock;
                    requestScreen(SCR_SPLASH);
                }
                break;

            case SCR_SPLASH:
                // screenStartTime was set when loading finished, so the splash shows for just over
                // 1200 ms unless a key skips it.
                if (clock - screenStartTime > SPLASH_MS) {
                    requestScreen(firstRun ? 24 : SCR_MENU);
                }
                break;

            case SCR_WORLD_REQUEST:
                processResult();
                break;
        }

        // Runs after the state switch above, so the current screen's dialog ticks even on ticks
        // that request a change.
        if (screens[screenId] != null) {
            screens[screenId].tick();
        }
    }

    /**
     * Loads the new locale's strings and marks every existing screen dirty, so each is rebuilt
     * when next shown instead of all at once.
     */
    private void reloadScreens(int localeIndex) {
        App.loadLocale(Layouts.locales[localeIndex]);
        for (int i = 0; i < NUM_SCREENS; i++) {
            if (screens[i] != null) {
                screens[i].dirty = true;
            }
        }
    }

    private static boolean isDemo() {
        return false;
    }

    /**
     * Builds the screen for an id; ids with no case here, such as 14, 15, 16, 19 and 26, get null
     * and are handled without a dialog.
     */
    private Dialog createScreen(int screenIndex) {
        Dialog dbox = null;
        switch (screenIndex) {
            case SCR_LOGO: {
                // Index 0 is the first one loadNextScreen builds, so the default player name and
                // both text-box commands are set before any other screen exists.
                inputText = App.getText(17);
                // isDemo returns false, so the command labels come from texts 15 and 20.
                okCommand = new Command((isDemo() ? "OK" : App.getText(15)), Style.commandTypes[0], Style.commandPriorities[0]);
                closeCommand = new Command((isDemo() ? "\u040b\u2019\u040a\u2026\u040c\u0402" : App.getText(20)), Style.commandTypes[1], Style.commandPriorities[1]);

                dbox = new Dialog();
                break;
            }

            case SCR_LOADING:
                dbox = new LoadingScreen();
                break;

            case SCR_SPLASH:
                // The splash reuses the loading screen object, which exists because index 2 is
                // built before index 3.
                dbox = screens[SCR_LOADING];
                break;

            case SCR_MENU: {
                dbox = new Menu(6, Layouts.mainMenu);
                if (!firstRun) {
                    dbox.setCaptionIds(0, 2);
                }
                break;
            }

            case SCR_GAME: {
                gameScreen = new GameScreen();
                dbox = gameScreen;
                break;
            }

            case SCR_HELP: {
                SoundPlayer.loadAll();
                dbox = new Dialog(5, 12);
                break;
            }

            case 7: {
                String version;
                // Falls back to a fixed version string when the application has no MIDlet-Version
                // property.
                if ((version = app.getAppProperty("MIDlet-Version")) == null) {
                    version = "01.01.01";
                }
                version = App.formatText(13, version);
                dbox = new Dialog(App.getText(16), version);
                break;
            }

            case 8: {
                // Without the network the online menu stays null and requestScreen redirects its
                // id.
                if (networkEnabled) {
                    dbox = new Menu(14, Layouts.onlineMenu);
                }
                break;
            }

            case 9:
                dbox = new Menu(4, Layouts.optionsMenu);
                break;

            case 10:
                dbox = new Menu(6, Layouts.pauseMenu);
                break;

            case 11:
                dbox = new Menu(69, Layouts.languageMenu);
                break;

            case 12:
                dbox = new Menu(53, Layouts.sideMenu);
                break;

            case 13:
                dbox = new Menu(54, Layouts.modeMenu);
                break;

            case 17:
                (dbox = new Dialog(26, 23)).setCaptionIds(29, 30);
                break;

            case 18:
                (dbox = new Dialog(27, 25)).setCaptionIds(29, 30);
                break;

            case SCR_SCORES: {
                dbox = new ScoreBoard(28);
                // The slot is filled before loadSaveData(true), because that method reads the
                // scores into screens[SCR_SCORES].
                screens[screenIndex] = dbox;
                loadSaveData(true);

                // For a returning player the menu is rebuilt with the last row enabled and the
                // settings are saved again.
                if (!firstRun) {
                    initMenuScreen();
                }
                break;
            }

            case 21:
                dbox = new ScoreBoard(27);
                break;

            case SCR_ERROR:
                dbox = new Dialog(31, 32);
                break;

            case 23:
                dbox = new Dialog(6, 38);
                break;

            case 24:
                // Writes the formatted text back into the texts table, so later reads of text 44
                // return it already filled with the first SMS data value.
                App.texts[44] = App.formatText(44, App.smsData[0]);

                (dbox = new Menu(6, Layouts.demoMenu)).setCaptionIds(0, 2);
                break;

            case 25:
                (dbox = new Dialog(App.getText(6), App.formatText(39, app.getAppProperty("SMSPrice")))).setCaptionIds(35, 20);
                break;

            case 27:
                dbox = new Dialog(48, 42);
                break;

            case SCR_PUBS: {
                ScoreUploader.loadPublicity();
                (dbox = new Dialog(-1, -1)).setCaptionIds(-1, 1);
                break;
            }

            case 29:
                dbox = new Dialog(-1, -1);
                break;

            case 30:
                dbox = new Menu(-1, Layouts.continueMenu);
                break;
        }

        return dbox;
    }

    /**
     * Returns true once all screens exist; calls after that create nothing more.
     */
    private boolean loadNextScreen() {
        if (loadIndex < NUM_SCREENS) {
            screens[loadIndex] = createScreen(loadIndex);
            ++loadIndex;
            requestRepaint();
        }

        if (loadIndex >= NUM_SCREENS) {
            return true;
        }

        return false;
    }

    /**
     * Handles back for the screen given; most cases just pick a target, while some act directly
     * and return without requesting a screen.
     */
    private void navigateAfter(int screenIndex) {
        int nextIndex = screenIndex;
        switch (screenIndex) {
            case SCR_MENU:
                // On first run back from the menu goes to screen 24; otherwise it falls through to
                // the loading screen's rule.
                if (firstRun) {
                    nextIndex = 24;
                    break;
                }
                // fall through

            case SCR_LOADING:
                // Back on the loading prompt answers no: loading finishes with sound turned off.
                // Once registered, back from the menu, loading, splash or 24 quits.
                if (!registered) {
                    finishLoading(false);
                    return;
                }
                // fall through

            case SCR_SPLASH:
            case 24:
                nextIndex = SCR_SHUTDOWN;
                break;

            case SCR_GAME:
                nextIndex = 10;
                break;

            case 8:
            case 9:
            case 13:
            case SCR_PUBS:
                nextIndex = SCR_MENU;
                break;

            case 10:
                nextIndex = SCR_GAME;
                break;

            case 11:
                nextIndex = 9;
                break;

            case 12:
            case 30:
                nextIndex = 13;
                break;

            case 15:
                // In mode 0 the score is inserted, and the table is shown only when it got a place
                // (selected >= 0); otherwise, and in other modes, this returns to the menu.
                if (gameScreen.mode == 0) {
                    ScoreBoard scores = ((ScoreBoard) screens[SCR_SCORES]);
                    scores.insertScore(inputText, gameScreen.totalScore);
                    if(scores.selected >= 0) {
                        nextIndex = SCR_SCORES;
                        break;
                    }
                }
                nextIndex = SCR_MENU;
                break;

            case 17:
                // After the upload prompt, a first-place score returns to the menu; other cases
                // and screen 18 go to the online menu.
                if (((ScoreBoard) screens[SCR_SCORES]).selected == 0) {
                    nextIndex = SCR_MENU;
                    break;
                }
                // fall through

            case 18:
                nextIndex = 8;
                break;

            // startOverlay(0) only acts while a submission is running (requestMode 4).
            case SCR_WORLD_REQUEST:
                startOverlay(0);
                return;

            case SCR_SCORES:
                // Back on the score table opens name entry.
                nextIndex = SCR_ENTER;
                break;

            case 25:
                nextIndex = 24;
                break;
        }

        requestScreen(nextIndex);
    }



    /**
     * Runs the confirm action of a screen, reached from handleKey when FIRE is not taken by the
     * dialog and caption 0 is shown.
     */
    private void handleScreenAction(int screenIndex) {
        Dialog dialog = screens[screenIndex];
        Menu menu;

        switch (screenIndex) {
            case SCR_LOADING:
                // Confirming the loading prompt finishes loading with sound on; once registered it
                // does nothing.
                if (!registered) {
                    finishLoading(true);
                }
                break;

            case SCR_MENU:
            case 8:
            case 9:
            case 10:
            case 12:
            case 13:
            case 24:
            case 30:
                menu = (Menu) dialog;
                menu.fire();
                break;

            case SCR_HELP:
                requestScreen(returnFlag ? 10 : SCR_MENU);
                break;

            case 7:
                requestScreen(9);
                break;

            // The last item changes nothing. Any other index becomes localeIndex, which is saved as
            // one byte, so it must stay within byte range.
            case 11:
                menu = (Menu) dialog;
                if (menu.selected < menu.items.size() - 1) {
                    localeIndex = menu.selected;
                    saveGame();
                    reloadScreens(localeIndex);
                }
                requestScreen(9);
                break;

            case SCR_ENTER:
                break;

            case 15:
                // Compares by reference with the string returned for text 15; when they match the
                // score is recorded, otherwise SCR_GAME is requested, and applyPendingScreen
                // starts the next round because the source is 15.
                if (dialog.getCaption(0) == App.getText(15)) {
                    ScoreBoard scores = ((ScoreBoard) screens[SCR_SCORES]);
                    scores.insertScore(inputText, gameScreen.totalScore);
                    requestScreen(scores.selected >= 0 ? SCR_SCORES : SCR_MENU);
                    break;
                }
                requestScreen(SCR_GAME);
                break;

            case 17:
                startOverlay(1);
                break;

            case 18:
                startOverlay(2);
                break;

            case SCR_SCORES:
                // A score that entered the table is saved, and a first-place score leads to the
                // upload prompt (17); otherwise the rule for 21 below applies.
                if (((ScoreBoard) dialog).selected >= 0) {
                    saveGame();
                    requestScreen(((ScoreBoard) dialog).selected == 0 ? 17 : SCR_MENU);
                    break;
                }
                // fall through

            case 21:
                if(((ScoreBoard)screens[SCR_SCORES]).selected == 0) {
                    requestScreen(SCR_MENU);
                    break;
                }
                requestScreen(8);
                break;

            case SCR_ERROR:
                requestScreen(8);
                break;

            case 23:
                requestScreen(SCR_MENU);
                break;

            case 25:
                startOverlay(3);
                break;

            case 26:
                break;

            case 27:
                requestScreen(24);
                break;

            case SCR_PUBS:
                ScoreUploader.recordAction();
                break;

            case 29:
                requestScreen(21);
                break;
        }
    }

    /**
     * Called on the event thread for the name text box.
     */
    public final void commandAction(Command command, Displayable d) {
        if (d == inputBox) {
            if (command == okCommand) {
                String text = inputBox.getString();
                // Newlines become spaces and the ends are trimmed; an empty result is ignored and
                // the box stays on the display.
                text = text.replace('\n', ' ').trim();
                if (text.length() > 0) {
                    inputText = text;
                    ((ScoreBoard) screens[SCR_SCORES]).setSelectedName(text);
                    // screenId is set directly instead of through requestScreen, so no entry
                    // action runs and the queued keys are kept.
                    screenId = SCR_SCORES;
                    app.showScreen(this);
                }
            } else if (command == closeCommand) {
                // Closing returns to the score table and keeps the previous name.
                screenId = SCR_SCORES;
                app.showScreen(this);
            }
        }
    }

    private void finishLoading(boolean loadSound) {
        // The player's answer on the loading prompt decides whether sound is on.
        SoundPlayer.enabled = loadSound;

        registered = true;
        ((LoadingScreen) screens[SCR_LOADING]).setActive(false);
        pendingKeys.removeAllElements();
        clearKeys();
    }

    protected final void paint(Graphics g) {
        drawScreen(g);
    }

    private void drawScreen(Graphics g) {
        try {
            // The clip is the whole screen, Layouts.screenWidth by Layouts.screenHeight; errors are
            // swallowed so paint never throws.
            g.setClip(0, 0, Layouts.screenWidth, Layouts.screenHeight);

            Dialog dialog;
            // The current dialog is drawn first, and the switch below draws extras on top of it.
            if ((dialog = screens[screenId]) != null) {
                dialog.paint(g);
            }

            switch (screenId) {
                case SCR_LOGO:
                    // Runs on the first paint, while the logo screen is current.
                    SoundPlayer.initScreenSize(this);
                    break;

                case SCR_INTRO:
                    if (logo != null) {
                        g.setColor(0xffffff);
                        g.fillRect(0, 0, Layouts.screenWidth, Layouts.screenHeight);

                        final int mid_x = Layouts.screenWidth / 2;
                        final int mid_y = Layouts.screenHeight / 2;

                        g.drawImage(logo, mid_x, mid_y, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    break;

                case SCR_PUBS:
                    if(previewImage != null) {
                        int lineHeight = dialog.lineHeight(Style.fontPlain);

                        int lineCount = 1 + (previewImage.getHeight() / lineHeight);

                        int top = dialog.contentTop();
                        int frameWidth = Dialog.frameWidth(13);
                        int[] range = Dialog.pushClip(g, frameWidth, top, Layouts.screenWidth - 2 * frameWidth, dialog.availableHeight() - Dialog.frameHeight(13));
                        // The image is centred vertically in the band of blank lines made in
                        // applyPendingScreen and moves with the dialog's scroll: with a 12 px line
                        // and a 40 px image, lineCount is 4 and the image starts (48 - 40) / 2 = 4
                        // px below the content top.
                        int imageY = top + ((lineCount * lineHeight) - previewImage.getHeight()) / 2
                                        - lineHeight * dialog.scrollPos;
                        g.drawImage(previewImage, Layouts.screenWidth / 2, imageY, Graphics.HCENTER | Graphics.TOP);
                        Dialog.popClip(g, range);
                    }
                    break;
            }


        } catch (Throwable th) {
        }
    }

    /**
     * Record layout is firstRun, sfx, localeIndex byte, then the scores and name. The constructor
     * passes false because no screens exist yet. Any other failure leaves the current values.
     */
    private void loadSaveData(boolean hasTexts) {
        DataInputStream io = null;
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("GPrms13", false);
            // Reads the record with the highest id, which is the one writeSaveData adds or
            // overwrites.
            byte[] bytes = store.getRecord(store.getNextRecordID() - 1);
            store.closeRecordStore();


            io = new DataInputStream(new ByteArrayInputStream(bytes));

            boolean readFirstRun = io.readBoolean();

            if(firstRun) {
                firstRun = readFirstRun;
            }

            SoundPlayer.sfxOn = io.readBoolean();
            localeIndex = io.readByte();

            if(hasTexts) {
               ((ScoreBoard) screens[SCR_SCORES]).load(io);
               inputText = io.readUTF();
            }
        } catch (RecordStoreNotFoundException e) {
            if(hasTexts) {
                saveGame();
            }
        } catch (Exception e) {
            try { store.closeRecordStore(); } catch (Exception ignored) {}
        }
    }

    final void saveGame() {
        writeSaveData();
    }

    private void writeSaveData() {
        RecordStore store = null;
        try {
            // Set the initial buffer size
            ByteArrayOutputStream os = new ByteArrayOutputStream(411);
            DataOutputStream bos = new DataOutputStream(os);

            bos.writeBoolean(firstRun);
            bos.writeBoolean(SoundPlayer.sfxOn);
            bos.writeByte(localeIndex);

            ((ScoreBoard) screens[SCR_SCORES]).save(bos);
            bos.writeUTF(inputText);


            store = RecordStore.openRecordStore("GPrms13", true);
            byte[] recordData = os.toByteArray();
            byte[] blankRecord = new byte[411];

            System.arraycopy(recordData, 0, blankRecord, 0, Math.min(recordData.length, blankRecord.length));


            // The first save adds the record; later saves overwrite the one with the highest id,
            // the same one loadSaveData reads.
            if (store.getNumRecords() == 0) {
                store.addRecord(blankRecord, 0, blankRecord.length);
            } else {
                store.setRecord(store.getNextRecordID() - 1, blankRecord, 0, blankRecord.length);
            }

            store.closeRecordStore();
        } catch (Exception e) {
            try { store.closeRecordStore(); } catch (Exception ignored) {}
        }
    }

    /**
     * Results 0 and 1 show the error screen; 2 and 3 only act while a submission is running, and
     * any other value is ignored.
     */
    public final void onServiceResult(int result) {
        switch (result) {
            case 0:
            case 1: {
                requestScreen(SCR_ERROR);
                break;
            }
            case 2:
            case 3: {
                if (requestMode == 4) {
                    ((ScoreBoard) screens[21]).showServerRows();
                    if(result == 3) {
                        requestScreen(21);
                        return;
                    }
                    screens[29].setMessage(ScoreUploader.status);
                    requestScreen(29);
                    return;
                }
                break;
            }
        }
    }

    /**
     * requestMode is set after the request; it is only read on later ticks.
     */
    private void startOverlay(int panelMode) {
        // Back on the request overlay cancels a running submission and returns to the online menu;
        // panel mode 0 at any other time does nothing.
        if (panelMode == 0 && requestMode == 4) {
            ScoreUploader.reset();
            requestScreen(8);
            return;
        }

        Dialog dialog;
        switch (panelMode) {
            // Modes 1 and 2 build a panel whose only caption is text 20; mode 3 builds one with no
            // captions. Any of them replaces the overlay slot.
            case 1:
            case 2:
                (dialog = new Dialog(31, 24)).setCaptionIds(-1, 20);
                dialog.computeLayout();
                break;
            case 3:
                (dialog = new Dialog(47, 46)).setCaptionIds(-1, -1);
                dialog.computeLayout();
                break;
            default: return;
        }

        screens[SCR_WORLD_REQUEST] = dialog;
        requestScreen(SCR_WORLD_REQUEST);
        requestMode = panelMode;
    }

    /**
     * Runs each tick while the request overlay is current; its effect depends on requestMode.
     */
    private void processResult() {
        if (pendingSkips > 0) {
            --pendingSkips;
            return;
        }

        int score = 0;
        String text = inputText;

        switch (requestMode) {
            // Mode 1 submits the top entry of the local table, and mode 2 submits the player name
            // with a score of 0.
            case 1:
                score = ((ScoreBoard) screens[SCR_SCORES]).scoreAt(0);
                text = ((ScoreBoard) screens[SCR_SCORES]).nameAt(0);
                break;

            case 2:
                break;

            case 3:
                // Mode 3 submits nothing: it goes to 26 or 27 depending on
                // ScoreUploader.canSubmit.
                requestScreen(ScoreUploader.canSubmit() ? 26 : 27);
                // fall through

            default:
                return;
        }

        ScoreUploader.submit(text, score);
        // Mode 4 makes later ticks fall into the default branch, so the submission starts only
        // once.
        requestMode = 4;
    }



    private void initMenuScreen() {
        firstRun = false;

        // Sets column 3 of the last main-menu row to 1 before the menu is rebuilt from the table,
        // so the new menu picks it up.
        Layouts.mainMenu[Layouts.mainMenu.length - 1][3] = 1;
        screens[SCR_MENU] = new Menu(6, Layouts.mainMenu);
        screens[SCR_MENU].setCaptionIds(0, 2);

        saveGame();
    }
}
