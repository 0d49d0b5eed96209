/*
 * Runs a two-ball artillery round on an arena strewn with planet obstacles. Each ball is placed,
 * then aimed either with the keys or by a computer search, and all shots fly together under a
 * physics step until one ball or none still has level left. tick drives a state machine of place,
 * aim, simulate, paused and round end, using currentIndex to walk through the balls, while
 * setState shows prompts and the round-end dialog. The static Vectors of obstacles, flying comets
 * and effects are shared by painting, collision tests and the computer's probe shots. Start side,
 * round and total score are kept in the record store "GPsave", read at construction and on reload.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameScreen extends Dialog {

    /**
     * The two balls; startRound shuffles their order each round, so index 0 is not tied to a
     * player.
     */
    Meter[] balls;
    int ballCount;
    /**
     * Planets plus every placed ball; isFree and moveAndCollide test against this list, so a ball
     * only blocks others once placeBall adds it.
     */
    static Vector obstacles = new Vector();
    /**
     * Shots in flight plus balls knocked into motion (kind 1); simulate ends the volley when this
     * list is empty.
     */
    static Vector flying = new Vector();
    /**
     * Explosions and damage texts; tick drops each one once its advance returns true.
     */
    static Vector effects = new Vector();
    static long gravity;
    int totalScore;
    int roundIndex;
    int round;
    static int areaWidth;
    static int areaHeight;
    /**
     * Blink counter for the current ball: setState sets it to 4 for a human turn, tick lowers it
     * every 350 ms, and odd values hide the ball.
     */
    int countdown;
    int[][] board;
    int state;
    int currentIndex;
    /**
     * State that a key press returns to after the STATE_PAUSED message.
     */
    int previousState;
    long lastTickTime;
    int lastKey;
    int repeatCount;
    long startTime;
    /**
     * Number of extra physics steps simulate runs per tick while no comet is on screen; it doubles
     * after each full batch.
     */
    int stepSize;
    /**
     * Computer search phase: 0 aims directly, 1 takes a gradient step, 2 flies a probe shot, and 3
     * fires.
     */
    int aiPhase;
    /**
     * Which probe sample is being flown in phase 2: 0 is the base aim, 1 is angle+2, 2 is power+2,
     * and 3 is a random shot being checked.
     */
    int aiStep;
    Comet aiTarget;
    int attempts;
    boolean humanHit;
    boolean aiHit;
    /**
     * Reset to Long.MAX_VALUE before each probe flight and read as that probe's miss distance once
     * it stops.
     */
    static long closestApproach;
    long sampleRight;
    long sampleLeft;
    /**
     * Signs (+1 or -1) of the last measured angle and power trends; a value of 0 means no
     * measurement yet in this search.
     */
    int angleGradient;
    int powerGradient;
    int angleStep;
    int powerStep;
    /**
     * Number of search restarts from a random aim; after the third, chooseAiShot is used instead.
     */
    int retryCount;
    int blockedCount;
    /**
     * 0 pits a human against the computer with a running score; 1 is two humans counting wins.
     */
    int mode;
    int startSide;
    private boolean hasSaveFlag;
    static final int STATE_PLACE = 0;
    static final int STATE_AIM = 1;
    static final int STATE_SIMULATE = 2;
    static final int STATE_PAUSED = 3;
    static final int STATE_ROUND_END = 4;
    static final int FX_EXPLOSION = 0;
    static final int FX_DAMAGE_TEXT = 2;

    GameScreen() {
        this.balls = new Meter[2];
        this.ballCount = 2;
        for (int i = 0; i < this.ballCount; i++) {
            this.balls[i] = new Meter();
        }
        // Header height must fit frame 14 so the footer bar holds its icons; the arena is the
        // screen minus that bar.
        setCaptionIds(0, 7);
        headerHeight = Math.max(headerHeight, frameHeight(14));
        GameScreen.areaWidth = Layouts.screenWidth;
        GameScreen.areaHeight = Layouts.screenHeight - headerHeight;
        // May write a fresh save record if none exists yet.
        loadSave();
    }

    final void paintDialog(Graphics g) {
        // Planets go under the board layer; balls are left to paintShips so they can blink.
        paintObstacles(g);

        if (App.gameLoop.firstRun) {
            g.setColor(16777215);
            g.setFont(Style.fontPlain);
            g.drawString(App.getText(43), GameScreen.areaWidth / 2, g.getFont().getHeight(), Graphics.HCENTER | Graphics.TOP);
        }
    }

    final void paintBackground(Graphics g) {
        paintBoard(g, this.board);
    }

    final void paintItems(Graphics g) {
        // Clips to the arena so shots and effects never paint over the footer bar.
        int[] clip = pushClip(g,
                0,
                0,
                GameScreen.areaWidth,
                GameScreen.areaHeight);

        paintShips(g);

        switch (this.state) {
            case STATE_SIMULATE:
                paintShots(g);
                break;
            case STATE_PAUSED:
                // While paused, the inherited dialog frame and message are drawn over the arena.
                super.paintDialog(g);
                super.paintItems(g);
                break;
        }

        for (int i = 0; i < GameScreen.effects.size(); i++) {
            ((Effect) GameScreen.effects.elementAt(i)).draw(g);
        }

        popClip(g, clip);
    }

    private static void paintObstacles(Graphics g) {
        Sprite s;
        for (int i = 0; i < GameScreen.obstacles.size(); i++) {
            // Balls in the obstacle list are skipped here, because paintShips draws them.
            if (!((s = (Sprite) GameScreen.obstacles.elementAt(i)) instanceof Meter)) {
                s.draw(g);
            }
        }
    }

    private void paintShips(Graphics g) {
        for (int i = 0; i < this.ballCount; i++) {
            // With countdown running 4, 3, 2, 1, 0, the current ball is hidden at 3 and 1, which
            // makes it blink twice.
            if ((this.countdown % 2) != 0 && i == this.currentIndex) {
                continue;
            }
            this.balls[i].draw(g);
        }
    }

    private static void paintShots(Graphics g) {
        for (int i = 0; i < GameScreen.flying.size(); i++) {
            Sprite sprite;
            // Only kind 0 shots are drawn; kind 1 entries are balls, which paintShips already
            // draws.
            if ((sprite = (Sprite) GameScreen.flying.elementAt(i)).kind != 0) {
                continue;
            }
            sprite.draw(g);
        }
    }

    /**
     * Draws the footer below the arena: angle, capped power and shot-mode icons while a human
     * aims, otherwise the round and volley numbers, plus icon 4 at the right.
     */
    final void paintCaptions(Graphics g) {
        g.setFont(Style.fontDefault);

        int y = Layouts.screenHeight - headerHeight;
        paintTitleBar(g, 0, y, Layouts.screenWidth);

        int x = 4;
        int w0 = frameWidth(18) + 1;
        int w1 = g.getFont().stringWidth("360 ");
        int rightX = Layouts.screenWidth - 4;

        g.setColor(16777215);
        Meter b = this.balls[this.currentIndex];

        if (this.state == STATE_AIM && b.controller == 0) {
            int end = 2;
            for (int i = 0; i <= end; i++) {
                String s = "";
                switch (i) {
                    case 0:
                        s = String.valueOf(b.angle);
                        break;
                    case 1:
                        s = String.valueOf(Math.min(100, b.power));
                        break;
                    case 2:
                        // Shot mode 1 shows icon frame 3 instead of 2; setting i to 3 also ends
                        // the loop after this pass, and the text stays empty.
                        if (b.shotMode == 1)
                        {
                            i = 3;
                        }
                        break;
                }
                drawSprite(g, 18, i, x, y + headerHeight / 2, Graphics.VCENTER | Graphics.LEFT);
                x += w0;
                g.drawString(s, x, y + 2 + 2, Graphics.TOP | Graphics.LEFT);
                x += w1;
            }
        } else {
            g.setFont(Style.fontDefault);
            g.drawString(App.formatText(75, String.valueOf(this.round), String.valueOf(this.roundIndex)), 4, y + 2 + 2, Graphics.TOP | Graphics.LEFT);
        }

        drawSprite(g, 18, 4, rightX, y + headerHeight / 2, Graphics.RIGHT | Graphics.VCENTER);
    }

    /**
     * Clamps the round number into 1..10, so round 0 gives 1 and round 14 gives 10.
     */
    private int difficulty() {
        int diff = this.round;
        return Math.max(1, Math.min(diff, 10));
    }

    /**
     * Fresh board and planet list for a round; this also drops the balls from the previous round
     * out of obstacles.
     */
    private void buildField(int w, int h) {
        this.board = generateBoard(false);

        int maxSize = 10;

        GameScreen.obstacles.removeAllElements();
        // Gravity grows with difficulty: 5000 at difficulty 0 up to 10000 at difficulty 10.
        GameScreen.gravity = 5000 + 5 * 1000 * difficulty() / 10;
        // Planet count is 3 + difficulty/6 with up to difficulty*10 rejected tries, so difficulty
        // 6 gives 4 planets and 60 tries.
        scatterObstacles(w, h, 3 + difficulty() / 6, difficulty() * maxSize, Layouts.obstacleSize, 5);
    }

    /**
     * Places a ball in a random spot of one arena quadrant (side 0 top-left, 1 bottom-right, 2
     * top-right, 3 bottom-left), moving to the next quadrant whenever the spot overlaps something.
     * The ball then becomes an obstacle for later placements and shots.
     */
    private void placeBall(Meter m, int side, int w, int h) {
        int size = m.size;
        // Shrinking by the ball size keeps the centre at least half a size from every edge once
        // size/2 is added back.
        w -= size;
        h -= size;
        int dx = w / 2;
        int dy = h / 2;
        do {
            m.resetState();
            m.pixelX = size / 2 + randomInt(dx);
            m.pixelY = size / 2 + randomInt(dy);
            // Level 100 marks the ball as placed and alive; tick skips balls whose level is 0 or
            // less.
            m.level = 100;

            switch (side) {
                case 1:
                    m.pixelX += dx;
                    m.pixelY += dy;
                    break;
                case 2:
                    m.pixelX += dx;
                    break;
                case 3:
                    m.pixelY += dy;
                    break;
            }

            m.syncFixed();

            side = (side + 1) % 4;

        } while (!isFree(m));

        GameScreen.obstacles.addElement(m);
    }

    /**
     * Tries random spots until count planets are placed or maxAttempts placements are rejected. A
     * rejected sprite is reused for the next try, and only an accepted one is kept and replaced.
     */
    private void scatterObstacles(int w, int h, int count, int maxAttempts, int baseSize, int stepSize) {
        Sprite s = new Sprite();
        int count2 = 0;
        int attempts = 0;
        while (count2 < count && attempts < maxAttempts) {
            if (s == null) {
                s = new Sprite();
            }

            s.pixelX = Dialog.randomInt(w);
            s.pixelY = Dialog.randomInt(h);
            int j;
            // Image 22+j and size baseSize + j*stepSize go together, so a larger image index gives
            // a larger planet; for example, j=2 and stepSize 5 give baseSize+10.
            s.imageId = 22 + (j = Dialog.randomInt(5));
            s.frameIndex = Dialog.randomInt(frameCount(s.imageId, 0));
            s.size = baseSize + j * stepSize;
            s.syncFixed();

            if (!isFree(s)) {
                attempts++;
            } else {
                GameScreen.obstacles.addElement(s);
                s.makePlanet();
                s = null;
                count2++;
            }
        }
    }

    /**
     * Tests a sprite against every obstacle by squared centre distance, which avoids a square
     * root.
     */
    private static boolean isFree(Sprite a) {
        for (int i = 0; i < GameScreen.obstacles.size(); i++) {
            Sprite b = (Sprite) GameScreen.obstacles.elementAt(i);

            // A sprite already in the list is skipped against itself, so a count2 ball can be
            // re-tested while it moves.
            if (a == b) {
                continue;
            }

            int dx = a.pixelX - b.pixelX;
            int dy = a.pixelY - b.pixelY;
            int dist = dx * dx + dy * dy;
            // The required gap is the two half sizes plus half the smaller size; for sizes 20 and
            // 10, that is (20+10+10)/2 = 20, so centres closer than 20 (squared 400) clash.
            int pd = (a.size + b.size + Math.min(a.size, b.size)) / 2;

            if (dist < pd * pd) {
                return false;
            }
        }
        return true;
    }

    /**
     * Keys act only for a human-controlled current ball. UP and DOWN feed bx, and LEFT and RIGHT
     * feed by. When placing, these move the ball; when aiming, bx changes power and by changes
     * angle. FIRE sets active, and tick picks that up.
     */
    final boolean handleKey(int key) {
        boolean updated = false;

        switch (this.state) {
            case STATE_PLACE:
            case STATE_AIM:
                Meter b;
                if ((b = this.balls[this.currentIndex]).controller != 0) {
                    break;
                }
                int bx = 0;
                int by = 0;
                int step = keyStep(key);

                switch (key) {
                    case Canvas.UP:
                        bx = step;
                        updated = true;
                        break;
                    case Canvas.LEFT:
                        by = step;
                        updated = true;
                        break;
                    case Canvas.RIGHT:
                        by = -step;
                        updated = true;
                        break;
                    case Canvas.DOWN:
                        bx = -step;
                        updated = true;
                        break;
                    case Canvas.FIRE:
                        b.active = true;
                        App.gameLoop.clearKeys();
                        break;
                    case Canvas.KEY_NUM0:
                        // Toggles shotMode between 0 and 1; the footer shows it as icon 2 or 3.
                        b.shotMode = (b.shotMode + 1) % 2;
                        updated = true;
                        break;
                }

                // Every key, including FIRE, runs this part; non-direction keys leave bx and by at
                // 0, so nothing moves.
                if (this.state == STATE_PLACE) {
                    b.pixelX -= by;
                    b.pixelY -= bx;
                    if (isFree(b)) {
                        // A ball moved past the arena edge is clamped back, and the fixed-point
                        // position follows the pixel one.
                        clampToArena(b);
                        b.syncFixed();
                    } else {
                        // A move that lands on another sprite is undone, so the ball never
                        // overlaps.
                        b.pixelX += by;
                        b.pixelY += bx;
                    }
                } else {
                    b.power += bx;
                    if (b.power < 1) {
                        b.power = 1;
                    }
                    if (b.power > 100) {
                        b.power = 100;
                    }

                    b.angle -= by;
                    b.angle = normalizeAngle(b.angle);
                }
                break;
            case STATE_PAUSED:
                // Any key other than 1000 leaves the pause and returns to previousState.
                if (key != 1000) {
                    setState(STATE_PLACE, -101);
                    updated = true;
                }
                break;
        }
        requestRedraw();

        return updated;
    }

    public final void resetKeyRepeat() {
        // A sentinel unlike the key codes handled here, so the next press starts again at step 1.
        this.lastKey = 0x00FFFFFF;
        this.repeatCount = 0;
    }

    /**
     * Accelerates held keys: repeats 0 to 4 of the same key step by 1, repeats 5 to 9 step by 5,
     * and repeats 10 to 14 step by 10. Pressing another key resets the count.
     */
    private int keyStep(int key) {
        if (key == this.lastKey) {
            this.repeatCount++;
        } else {
            this.lastKey = key;
            this.repeatCount = 0;
        }
        if (this.repeatCount < 5) {
            return 1;
        }
        return this.repeatCount / 5 * 5;
    }

    final void startGame() {
        // Mode comes from menu screen 13; round 0 becomes round 1 when startRound increments it.
        this.mode = ((Menu) App.gameLoop.screens[13]).selected;
        this.totalScore = 0;
        this.round = 0;
        setupBalls();
    }

    private void setupBalls() {
        // The start side from menu screen 12 decides which ball gets name text 58 and which gets
        // 57.
        this.startSide = ((Menu) App.gameLoop.screens[12]).selected;

        for (int i = 0; i < this.ballCount; i++) {
            this.balls[i].controller = 0;
            // Side names alternate between 58 and 57, starting from the side picked in menu 12.
            this.balls[i].nameId = (i + this.startSide) % 2 == 0 ? 58 : 57;
            this.balls[i].wins = 0;
        }

        if (this.mode == 0) {
            // Mode 0 makes the second ball computer controlled (controller 1).
            this.balls[1].controller = 1;
        }

        startRound();
    }

    final void nextRound() {
        // In two-player mode, the round counter restarts here, so startRound sets it back to 1 and
        // difficulty stays at its lowest.
        if (this.mode == 1) {
            this.round = 0;
        }
        startRound();
    }

    private void startRound() {
        this.round++;
        this.roundIndex = 1;
        this.startTime = System.currentTimeMillis();
        // Seeding with the start time makes each round's field differ.
        Dialog.random.setSeed(this.startTime);

        buildField(GameScreen.areaWidth, GameScreen.areaHeight);

        int numBalls = this.ballCount;
        for (int i = 0; i < numBalls; i++) {
            Meter b = this.balls[i];
            // Scale falls with difficulty: difficulty 1 gives (10-1)/2 = 4, and difficulty 8 or
            // more gives 1.
            b.scale = Math.max(1, (10 - difficulty()) / 2);
            b.pixelX = 0;
            b.pixelY = 0;
            // Level 0 marks the ball as not yet placed; setState places the current one and sets
            // its level to 100.
            b.level = 0;
            b.syncFixed();
        }

        // ballCount random swaps shuffle the turn order; a pick of the same index twice is
        // skipped.
        for (int i = 0; i < numBalls; i++) {
            int i1 = Dialog.randomInt(numBalls);
            int i2 = Dialog.randomInt(numBalls);
            if (i1 == i2) {
                continue;
            }

            Meter tmp = this.balls[i1];
            this.balls[i1] = this.balls[i2];
            this.balls[i2] = tmp;
        }

        // Turn state is reset before STATE_PLACE, so the first ball in the shuffled order is
        // placed first.
        resetTurn();
        setState(STATE_PLACE, 0);

        clearFlags();
    }

    /**
     * Starts a volley from the first ball and clears shots, effects, per-turn flags and the
     * computer's gradient round count.
     */
    private void resetTurn() {
        this.currentIndex = 0;

        for (int i = 0; i < this.balls.length; i++) {
            // A ball left in shotMode 1 also clears the computer's search flags, so the next
            // search starts at phase 0.
            if (this.balls[i].shotMode == 1) {
                clearFlags();
            }

            this.balls[i].active = false;
        }
        this.attempts = 0;
        GameScreen.effects.removeAllElements();
        GameScreen.flying.removeAllElements();
    }

    /**
     * orderId -100 sets the state directly, which is used for STATE_SIMULATE, and -101 resumes
     * previousState. For STATE_ROUND_END, orderId is the winning ball index or -1 when none is
     * left. Otherwise, STATE_AIM and STATE_PLACE prompt the current ball.
     */
    private void setState(int s, int orderId) {
        refresh();
        String caption = null;

        if (orderId == -100) {
            this.state = s;

            if (s == STATE_SIMULATE) {
                // Countdown 0 stops the blinking during flight, and aiPhase 1 makes the computer's
                // next search take a gradient step.
                this.countdown = 0;
                this.aiPhase = 1;

                for (int i = 0; i < this.ballCount; i++) {
                    // The launch sound plays only when at least one ball fired in shot mode 0.
                    if (this.balls[i].shotMode == 0) {
                        SoundPlayer.play(4);
                        return;
                    }
                }
            }

        } else if (orderId == -101) // continue
        {
            this.state = this.previousState;
            return;

        } else if (s == STATE_ROUND_END) {
            this.state = STATE_ROUND_END;

            String message = null;
            int ok = 29;
            int cancel = 30;
            int title = 71;

            if (orderId < 0) {
                message = App.getText(62);
            }

            if (this.mode == 1) {
                if (orderId >= 0) {
                    message = App.formatText(72, App.getText(this.balls[orderId].nameId));
                    this.balls[orderId].wins++;
                }

                String score = this.balls[0].wins + ":" + this.balls[1].wins;
                String s1 = message + "\n";
                // The match ends after round 5 only with unequal wins; otherwise the score shows
                // as a pause message whose previousState is STATE_ROUND_END, and tick then starts
                // the next round.
                if (this.round >= 5 && this.balls[0].wins != this.balls[1].wins) {
                    caption = s1
                            + App.formatText(66, score)
                            + "\n" + App.getText(73);

                    SoundPlayer.play(1);
                } else {
                    message = s1 + App.formatText(65, score);
                    setMessage(message);
                    this.state = STATE_PAUSED;
                    this.previousState = s;
                }
            } else {
                boolean wins = true;
                if (orderId >= 0) {
                    wins = this.balls[orderId].controller == 0;
                    message = App.formatText(wins ? 63 : 64, String.valueOf(this.round));
                }

                // The scored player is whichever ball is human; shot order was shuffled, so it can
                // sit at either index.
                Meter player = this.balls[this.balls[0].controller == 0 ? 0 : 1];
                // For example, round 2, volley 3, 3 shots and 2 credited hits give 200 + 994 + 800
                // = 1994 points. A draw or a loss halves this to 997.
                int points = this.round * 100
                        + (1000 - this.roundIndex - player.shots)
                        + (1000 - player.hits * 100);

                if (orderId < 0 || !wins) {
                    points /= 2;
                }

                caption = message
                        + "\n" + App.formatText(65, String.valueOf(points))
                        + "\n" + App.formatText(66, String.valueOf(this.totalScore += points));

                if (!wins) {
                    ok = 15;
                    cancel = -1;
                } else {
                    title = 34;
                    ok = 35;
                    cancel = 22;
                }

                SoundPlayer.play(wins ? 1 : 2);

                // A win or a draw saves the game as continuable; a loss saves it as finished.
                saveGame(wins);
            }

            if (this.state == STATE_PAUSED) {
                return;
            }

            // Round results appear in a new dialog installed as screen 15; a loss offers a single
            // button (cancel -1).
            Dialog dlg = new Dialog(App.getText(title), caption);
            dlg.setCaptionIds(ok, cancel);
            App.gameLoop.screens[15] = dlg;
            App.gameLoop.requestScreen(15);

        } else if (s == STATE_AIM || s == STATE_PLACE) {
            Meter b = this.balls[this.currentIndex];

            if (s == STATE_PLACE) {
                placeBall(b, randomInt(4), GameScreen.areaWidth, GameScreen.areaHeight);
            }

            // The computer's ball skips the prompt and blink and acts in the next tick.
            if (b.controller > 0) {
                this.state = s;
                return;
            }

            // A human turn first shows text 50 (place) or 51 (aim) with the ball's name, then
            // blinks the ball when play resumes.
            this.countdown = 4;
            this.previousState = s;
            this.state = STATE_PAUSED;

            setMessage(App.formatText(s == STATE_AIM ? 51 : 50, App.getText(this.balls[this.currentIndex].nameId)));

        } else {
            setMessage(caption);
        }
        
    }

    final void tick() {
        int i;

        // Repaint keeps running while any effect is alive, even when nothing else changes.
        if (GameScreen.effects.size() > 0) {
            App.gameLoop.requestRepaint();
        }

        i = 0;

        while (i < GameScreen.effects.size()) {
            if (((Effect) GameScreen.effects.elementAt(i)).advance()) {
                GameScreen.effects.removeElementAt(i);
                continue;
            }
            i++;
        }


        Meter b = this.balls[this.currentIndex];

        switch (this.state) {
            case STATE_AIM:
            case STATE_PLACE:
                // A ball with no level left is skipped by moving to the next index.
                if (b.level <= 0) {
                    this.currentIndex++;
                } else if (b.active) {
                    // Once the last ball confirms, aiming launches every ball's shot at once;
                    // placing instead ends, and aiming starts from the first ball.
                    if (this.currentIndex >= this.ballCount - 1) {
                        if (this.state == STATE_AIM) {
                            for (i = 0; i < this.ballCount; i++) {
                                if (this.balls[i].shotMode == 0) {
                                    this.balls[i].shots++;
                                }
                                // Each ball's launch goes into flying, and shots counts only
                                // mode-0 shots.
                                GameScreen.flying.addElement(this.balls[i].launch());
                            }
                            setState(STATE_SIMULATE, -100);
                        } else {
                            resetTurn();
                            setState(STATE_AIM, 0);
                        }
                    } else {
                        this.currentIndex++;
                        setState(this.state, 0);
                    }
                } else {
                    if (App.gameLoop.clock - this.lastTickTime > 350) {
                        this.lastTickTime = App.gameLoop.clock;

                        if (this.countdown > 0) {
                            this.countdown--;
                            App.gameLoop.requestRepaint();
                        }
                    }
                    // The computer confirms a placement at once; when aiming, it runs one aiTurn
                    // step per tick until aiPhase 3 sets active.
                    if (b.controller > 0) {
                        if (this.state == STATE_PLACE) {
                            b.active = true;
                        } else {
                            aiTurn(this.currentIndex);
                        }
                    }
                }
                break;
            case STATE_SIMULATE:
                // The volley ends when nothing is flying and all effects have finished.
                if (simulate() && GameScreen.effects.size() == 0) {
                    int remainingBalls = 0;
                    int lastRemainingIndex = -1;
                    for (i = 0; i < this.ballCount; i++) {
                        if (this.balls[i].level > 0) {
                            remainingBalls++;
                            lastRemainingIndex = i;
                        }
                    }

                    if (remainingBalls <= 1) {
                        // lastRemainingIndex stays -1 when every ball was destroyed, and setState
                        // then treats the round as having no winner.
                        setState(STATE_ROUND_END, lastRemainingIndex);
                    } else {
                        //Actualiza:
                        resetTurn();
                        this.roundIndex++;

                        // On the first run, screen 23 replaces the fourth volley's aim prompt.
                        if (App.gameLoop.firstRun && this.roundIndex > 3) {
                            App.gameLoop.requestScreen(23);
                        } else {
                            setState(STATE_AIM, 0);
                        }
                    }
                }
                break;
            case STATE_ROUND_END:
                startRound();
                break;
            case STATE_PAUSED:
                break;
        }
        super.tick();
    }

    /**
     * Pulls a sprite's centre to at least half its size inside each arena edge and returns whether
     * it moved.
     */
    private static boolean clampToArena(Sprite a) {
        int br = a.size / 2;

        boolean u = false;

        if (a.pixelX < br) {
            a.pixelX = br;
            u = true;
        }
        if (a.pixelY < br) {
            a.pixelY = br;
            u = true;
        }

        if (a.pixelX > GameScreen.areaWidth - br) {
            a.pixelX = GameScreen.areaWidth - br;
            u = true;
        }
        if (a.pixelY > GameScreen.areaHeight - br) {
            a.pixelY = GameScreen.areaHeight - br;
            u = true;
        }

        return u;
    }

    /**
     * Runs one physics step for every flying comet, then turns the step's damage into level loss,
     * texts and explosions. It returns true if any comet started the step inside the arena.
     */
    private boolean stepPhysics() {
        boolean onScreen = false;
        boolean u = false;

        int i = 0;
        while (i < GameScreen.flying.size()) {
            boolean remove = false;
            Comet c = (Comet) GameScreen.flying.elementAt(i);

            // The on-screen test uses the position before the move.
            if (c.pixelX >= 0 && c.pixelY >= 0 && c.pixelX < GameScreen.areaWidth && c.pixelY < GameScreen.areaHeight) {
                onScreen = true;
            }

            /*
             * Move the comet and store the colliding sprite in 'result'.
             * It is removed once it hits something or its ttl runs out.
             */
            Sprite result = c.moveAndCollide(GameScreen.obstacles);
            // A comet is removed after any collision or when its ttl runs out.
            remove = !(c.ttl > 0 && result == null);

            if (result != null) {

                //Verifica tipo de colisión.
                //Rebota
                if (c.kind == 1) {
                    ((Meter) c).damage += 10 + Dialog.randomInt(difficulty() / 2) + difficulty() / 5;
                    if (result.kind == 1) {
                        ((Meter) result).damage += 10 + Dialog.randomInt(difficulty() / 2) + difficulty() / 5;
                    }
                } else {
                    GameScreen.effects.addElement(new Effect(1, c.pixelX, c.pixelY, null));
                    u = true;
                    if (result.kind == 1) {
                        Meter hitBall = (Meter) result;
                        int maxdist = hypot(GameScreen.areaWidth, GameScreen.areaHeight);
                        // Damage is power/10 plus a random part, plus up to 10 for speed (capped
                        // at 10000/1000) and up to 10 for how close the impact point is to the
                        // ball's centre. For example, power 50 and speed 6000 at the centre give
                        // 5+6+10 plus the random part.
                        hitBall.damage += 10 * c.owner.power / 100 + Dialog.randomInt(10)
                                + Math.min(hypot(c.dx, c.dy), 10000) / 1000 + Math.abs(maxdist - hypot(result.pixelX - c.pixelX, result.pixelY - c.pixelY)) * 10 / maxdist;

                        c.owner.hits++;

                        if (hitBall.controller > 0 && c.owner.controller == 0) {
                            this.humanHit = true;
                        } else if (hitBall.controller == 0 && c.owner.controller > 0) {
                            this.aiHit = true;
                        }

                        // A struck ball flies with the shot's velocity for 15 + 15*difficulty/10
                        // steps (21 at difficulty 4), unless it is already flying.
                        if (!GameScreen.flying.contains(hitBall)) {
                            hitBall.dx = c.dx;
                            hitBall.dy = c.dy;
                            hitBall.clampVelocity();

                            hitBall.ttl = 15 + 15 * difficulty() / 10;
                            GameScreen.flying.addElement(hitBall);
                        }
                    }
                }
            } else if (c.kind == 1) {
                // A drifting ball stops at the arena wall; it leaves flying and its fixed-point
                // position is resynced to the clamped pixels.
                if (clampToArena(c)) {
                    remove = true;
                    c.syncFixed();
                }
                // Over its last 15 steps, a drifting ball slows to 3/4 of its speed each step.
                if (c.ttl < 15) {
                    c.dx = 3 * c.dx / 4;
                    c.dy = 3 * c.dy / 4;
                }
            } else if (Math.abs(c.pixelX - GameScreen.areaWidth / 2) > GameScreen.areaWidth
                    || Math.abs(c.pixelY - GameScreen.areaHeight / 2) > GameScreen.areaHeight) {
                remove = true;
            } else if (c.ttl <= 0) {
                GameScreen.effects.addElement(new Effect(1, c.pixelX, c.pixelY, null));
                u = true;
            }

            // The index advances only when nothing was removed, because removal shifts the later
            // elements down.
            if (remove) {
                GameScreen.flying.removeElement(c);
            } else {
                i++;
            }
        }

        // Update balls energy:
        for (i = 0; i < this.ballCount; i++) {
            Meter ball = this.balls[i];

            if (ball.damage > 0) {
                ball.level -= ball.damage;

                String str = "-" + ball.damage;

                Font font = Font.getDefaultFont();

                int x = ball.pixelX;
                int y = Math.max(2 * ball.size, ball.pixelY - ball.size / 2);

                int hEffect = font.getHeight() + 4;
                int wEffect = font.stringWidth("-66");
                int l = 0;
                int checked = 0;
                // Damage texts that would overlap an earlier effect's box move down in the upper
                // half of the screen and up in the lower half. The scan then restarts, with at
                // most 100 checks.
                while (l < GameScreen.effects.size() && checked < 100) {
                    Effect e = (Effect) GameScreen.effects.elementAt(l);

                    if (y >= e.y - hEffect && y <= e.y && x > e.x && x < e.x + wEffect) {
                        y += y < Layouts.screenHeight / 2 ? hEffect : -hEffect;
                        l = -1;
                    }
                    l++;
                    checked++;
                }
                GameScreen.effects.addElement(new Effect(FX_DAMAGE_TEXT, ball.pixelX, y, str));
                if (ball.level <= 0) {
                    // A destroyed ball plays sound 6 instead of the hit sound and leaves the
                    // obstacle and flying lists.
                    u = false;
                    SoundPlayer.play(6);
                    GameScreen.effects.addElement(new Effect(FX_EXPLOSION, ball.pixelX, ball.pixelY, null));
                    GameScreen.obstacles.removeElement(ball);
                    GameScreen.flying.removeElement(ball);
                }
            }
            // Damage is per step and is cleared even when it was 0.
            ball.damage = 0;
        }

        if (u) {
            SoundPlayer.play(5);
        }
        return onScreen;
    }

    /**
     * Steps the physics once, or while every comet is off screen, runs up to stepSize more steps.
     * stepSize grows 1, 2, 4 and so on across ticks until a comet comes back into view. It returns
     * true when nothing is left flying.
     */
    private boolean simulate() {
        if (this.stepPhysics()) {
            this.stepSize = 1;
        } else {
            int i = 0;

            // When no comet is on screen, up to stepSize extra physics steps run in one tick so
            // off-screen flight resolves quickly; stepping stops early once something is back on
            // screen or all flying are gone.
            while (i < this.stepSize && GameScreen.flying.size() != 0 && !this.stepPhysics()) {
                i++;
            }

            if (i == this.stepSize) {
                this.stepSize = this.stepSize << 1;
            }
        }

        return GameScreen.flying.size() == 0;
    }

    private void clearFlags() {
        this.aiPhase = 0;
        this.humanHit = false;
        this.aiHit = false;
        this.retryCount = 0;
        this.blockedCount = 0;
    }

    /**
     * Starts a gradient search from an angle and power, with no trend known, steps of 30 degrees
     * and 4 power units.
     */
    private void startSearch(Meter b, int angle, int power) {
        b.angle = angle;
        b.power = power;
        this.angleGradient = 0;
        this.powerGradient = 0;
        this.angleStep = 30;
        this.powerStep = 4;
    }

    /**
     * Picks a random angle and a power of 40 plus randomInt(40), then flies it as a probe (aiStep
     * 3) to check that it doesn't hit anything before aiTurn adopts it.
     */
    private void chooseAiShot(Meter b) {
        int iter = 0;
        int shotAngle = 0;

        // Avoid angles that point straight into a nearby edge.
        do {
            // Redraws for up to 102 tries while the ball is within one size of an edge and the
            // angle points toward that edge.
            shotAngle = GameScreen.randomInt(360);
        } while (iter++ <= 100 && (b.pixelX < b.size && (shotAngle > 90 && shotAngle < 270) || b.pixelX > GameScreen.areaWidth - b.size && (shotAngle < 90 || shotAngle > 270) || b.pixelY > GameScreen.areaHeight - b.size && shotAngle < 180 || b.pixelY < b.size && shotAngle > 180));

        Meter v = new Meter(b);
        v.angle = shotAngle;
        v.power = 40 + GameScreen.randomInt(40);
        v.shotMode = 1;
        this.aiPhase = 2;
        this.aiStep = 3;
        this.aiTarget = v.launch();
    }

    /**
     * Advances the computer's aim by one step per tick. It first aims at the other ball with a
     * difficulty-scaled error, then probes angle+2 and power+2 to find which way lowers the
     * closest approach, and moves against that trend, halving steps on reversal. When it is hit
     * while it has not hit back, it switches to random shots.
     */
    private void aiTurn(int i) {
        Meter m = this.balls[i];
        Meter t = this.balls[(i + 1) % this.ballCount];

        if (this.humanHit && !this.aiHit) {
            this.humanHit = false;
            this.aiHit = false;
            chooseAiShot(m);
        }

        switch (this.aiPhase) {
            case 0:
                int atan = atan2(t.pixelY - m.pixelY, t.pixelX - m.pixelX);

                // Lower difficulty widens the aim error: difficulty 1 adds randomSigned(9) to the
                // base randomSigned(5).
                int error = randomSigned(5) + randomSigned(Math.max(1, 10 - difficulty()));

                startSearch(m, atan + error, 100);
                break;
            case 1:
                break;
            case 2: {
                int j = 0;
                // Advance the probe shot until it collides or runs out.
                while (j < 100) {
                    Sprite s;
                    if ((s = this.aiTarget.moveAndCollide(GameScreen.obstacles)) == null && this.aiTarget.ttl > 0) {
                        j++;
                        continue;
                    }

                    // A probe that strikes the target ends the search, and the current aim is
                    // fired in mode 0.
                    if (s == t && this.aiStep != 3) {
                        this.aiPhase = 3;
                        m.shotMode = 0;
                        return;
                    }

                    switch (this.aiStep) {
                        case 0:
                            this.sampleLeft = closestApproach;
                            closestApproach = Long.MAX_VALUE;
                            m.angle = normalizeAngle(m.angle + 2);
                            this.aiTarget = m.launch();
                            this.aiStep = 1;
                            break;
                        case 1:
                            this.sampleRight = closestApproach;
                            closestApproach = Long.MAX_VALUE;
                            m.angle = normalizeAngle(m.angle - 2);

                            m.power += 2;
                            this.aiTarget = m.launch();
                            this.aiStep = 2;
                            break;
                        case 2: {
                            // da is +1 when angle+2 missed by more than the base aim, and dp is +1
                            // when power+2 missed by more; the moves below step against them.
                            int da = this.sampleRight - this.sampleLeft > 0L ? 1 : -1;
                            int dp = closestApproach - this.sampleLeft > 0L ? 1 : -1;

                            m.power -= 2;

                            if (this.angleGradient == 0) {
                                this.angleGradient = da;
                                this.powerGradient = dp;
                            } else {
                                // A trend that flips sign means the last move overshot, so it is
                                // undone and the step is halved.
                                if (this.angleGradient != da) {
                                    m.angle += this.angleGradient * this.angleStep;
                                    this.angleStep /= 2;
                                }
                                if (this.powerGradient != dp) {
                                    m.power += this.powerGradient * this.powerStep;
                                    this.powerStep /= 2;
                                }
                            }

                            // Gradient rounds allowed are min(4, difficulty/4); below difficulty
                            // 4, the second finished round fires.
                            if (this.attempts++ > Math.min(4, difficulty() / 4)) {
                                this.aiPhase = 3;
                                m.shotMode = 0;
                                break;
                            }
                            this.aiPhase = 1;
                            break;
                        }
                        case 3:
                            // A random shot that hits anything is redrawn, up to 50 times; a probe
                            // that runs out of ttl without a collision is adopted in mode 1.
                            if (s != null && ++this.blockedCount <= 50) {
                                chooseAiShot(m);
                                break;
                            }
                            m.angle = ((Meter) this.aiTarget).angle;
                            m.power = ((Meter) this.aiTarget).power;
                            m.shotMode = 1;
                            this.aiPhase = 3;
                            break;
                    }
                    return;
                }
                return;
            }
            case 3:
                closestApproach = Long.MAX_VALUE;
                this.humanHit = false;
                this.aiHit = false;
                m.active = true;
                return;
            default:
                return;
        }

        // A converged search, with angle step at most 1 and power step 0, restarts from a random
        // angle and power 60 plus randomInt(41); after 3 restarts, it takes a random shot instead.
        if (this.angleStep <= 1 && this.powerStep == 0) {
            if (++this.retryCount > 3) {
                chooseAiShot(m);
                return;
            }
            startSearch(m, GameScreen.randomInt(360),
                    60 + GameScreen.randomInt(41));

        } else if (!this.aiHit) {
            m.angle = normalizeAngle(m.angle
                    - this.angleGradient * this.angleStep);

            m.power -= this.powerGradient * this.powerStep;

            // Power is capped at 150, and the power step is frozen there so only the angle keeps
            // moving.
            if (m.power > 150) {
                m.power = 150;
                this.powerStep = 0;
            }
        }

        m.shotMode = 0;
        this.aiTarget = m.launch();
        this.aiPhase = 2;

        this.aiStep = 0;

        closestApproach = Long.MAX_VALUE;
    }

    final boolean hasSave() {
        return this.hasSaveFlag;
    }

    /**
     * Restores the saved start side into menu 12 because setupBalls reads it from there;
     * startRound then continues from the saved round plus one.
     */
    final void reloadGame() {
        loadSave();
        this.mode = ((Menu) App.gameLoop.screens[13]).selected;
        ((Menu) App.gameLoop.screens[12]).selected = this.startSide;
        setupBalls();
    }

    /**
     * Reads the newest record: a continuable flag, then start side, round and total score. A
     * missing store gets a fresh non-continuable record, and any other failure marks no save.
     */
    private void loadSave() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("GPsave", false);

            // The newest record is taken to be the ID just below getNextRecordID.
            byte[] b = rs.getRecord(rs.getNextRecordID() - 1);
            rs.closeRecordStore();

            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b));

            this.hasSaveFlag = dis.readBoolean();

            if (this.hasSaveFlag) {
                this.startSide = dis.readInt();
                this.round = dis.readInt();
                this.totalScore = dis.readInt();
            }
        } catch (RecordStoreNotFoundException ex) {

            saveGame(false);
        } catch (Exception ex) {
            this.hasSaveFlag = false;
            try { rs.closeRecordStore(); } catch (Exception ignored) {}
        }
    }

    /**
     * Writes the flag and the three values even when the game can't continue; the first save adds
     * a record, and later saves overwrite the newest one. A failure clears the save flag.
     */
    private void saveGame(boolean canContinue) {
        this.hasSaveFlag = canContinue;
        RecordStore rs = null;

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos;

            (dos = new DataOutputStream(baos)).writeBoolean(canContinue);

            dos.writeInt(this.startSide);
            dos.writeInt(this.round);
            dos.writeInt(this.totalScore);

            byte[] b = baos.toByteArray();

            rs = RecordStore.openRecordStore("GPsave", true);

            if (rs.getNumRecords() == 0) {
                rs.addRecord(b, 0, b.length);
            } else {
                rs.setRecord(rs.getNextRecordID() - 1, b, 0, b.length);
            }

            rs.closeRecordStore();

        } catch (Exception e) {
            this.hasSaveFlag = false;
            try { rs.closeRecordStore(); } catch (Exception ignored) {}
        }
    }
}
