import org.microemu.app.Headless;

// Boots GameMidlet in MicroEmulator's headless phone, once per test JVM,
// presses its keys and waits for the game to get where a test wants it.
public final class Phone {

    /**
     * The soft keys have negative codes. The others are Canvas KEY_NUM codes: 53 is 5, 50 is 2, 56
     * is 8, 52 is 4, 54 is 6 and 48 is 0.
     */
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;
    public static final int FIRE = 53;
    public static final int UP = 50;
    public static final int DOWN = 56;
    public static final int LEFT = 52;
    public static final int RIGHT = 54;
    public static final int STATS = 48;

    private static boolean booted;

    // Starts the MIDlet and waits for its sound question
    public static synchronized void boot() throws Exception {
        if (booted) {
            return;
        }
        // Set before starting, so the game is launched at most once per JVM even if a test fails
        // later.
        booted = true;
        // Record stores live in memory only, so each JVM starts with none saved. The system class
        // loader lets tests read the game's static fields directly.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "GameMidlet"});
        waitState(20);
    }

    // Brings the game to the main menu or to play, from wherever a test left it
    private static void settle() throws Exception {
        boot();
        // Gives up after 600 passes of 50 ms, about 30 s.
        for (int i = 0; i < 600; i++) {
            int state = GameScreen.screenState;
            GameScene scene = GameMidlet.screen.currentScene;
            if (scene != null && scene.isShown()) {
                // A first left soft key confirms a name being typed; the next one leaves the
                // table.
                if (scene.entering) {
                    scene.keyPressed(LEFT_SOFT);
                }
                scene.keyPressed(LEFT_SOFT);
            } else if (state == 3 || state == 6) {
                return;
            } else if (state == 1 || state == 2 || state == 13 || state == 14 || state == 24) {
                press(FIRE);
            } else if (state == 9 || state == 10 || state == 19 || state == 21) {
                press(LEFT_SOFT);
            } else if (state == 20) {
                press(RIGHT_SOFT);
            } else if (state == 18) {
                // In state 18, choice 0 with fire returns to play, as PlayTest shows.
                GameScreen.menuChoice = 0;
                press(FIRE);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("stuck in state " + GameScreen.screenState);
    }

    // Boots, answers the sound question, skips the splashes and waits for the main menu
    public static void mainMenu() throws Exception {
        settle();
        // From play, entry 3 of the state 18 menu leaves to the main menu.
        if (GameScreen.screenState == 6) {
            press(RIGHT_SOFT);
            waitState(18);
            GameScreen.menuChoice = 3;
            press(FIRE);
        }
        waitState(3);
    }

    public static void press(int key) throws Exception {
        GameMidlet.screen.keyPressed(key);
        // The pauses give the game loop time to see the press and the release apart.
        Thread.sleep(60);
        GameMidlet.screen.keyReleased(key);
        Thread.sleep(60);
    }

    public static void waitState(int state) throws Exception {
        // Up to 400 waits of 25 ms, 10 s in all.
        for (int i = 0; i < 400 && GameScreen.screenState != state; i++) {
            Thread.sleep(25);
        }
        if (GameScreen.screenState != state) {
            throw new AssertionError("state " + GameScreen.screenState + ", wanted " + state);
        }
    }

    // Waits for the phone to show a screen
    public static void waitCurrent(javax.microedition.lcdui.Displayable shown) throws Exception {
        javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(GameMidlet.instance);
        for (int i = 0; i < 200 && display.getCurrent() != shown; i++) {
            Thread.sleep(25);
        }
        if (display.getCurrent() != shown) {
            throw new AssertionError("shown: " + display.getCurrent());
        }
    }

    // The settings the game saved in RecordStore "A", to read as loadSettings does
    public static java.io.DataInputStream settings() throws Exception {
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("A", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return new java.io.DataInputStream(new java.io.ByteArrayInputStream(record));
    }

    // Chooses an entry of the main menu with fire
    public static void choose(int entry) throws Exception {
        waitState(3);
        GameScreen.menuChoice = entry;
        press(FIRE);
    }

    // Holds a key in play until a game frame has read it, then lets it go
    public static void hold(int key) throws Exception {
        letGo();
        GameMidlet.screen.keyPressed(key);
        // moveRepeat turns non-zero once a frame has read the key. Gives up after about 1 s or
        // when play ends.
        for (int i = 0; i < 100 && GameScreen.moveRepeat == 0 && GameScreen.screenState == 6; i++) {
            Thread.sleep(10);
        }
        GameMidlet.screen.keyReleased(key);
        letGo();
    }

    // Waits for a game frame that sees no key held
    private static void letGo() throws Exception {
        for (int i = 0; i < 100 && GameScreen.moveRepeat != 0 && GameScreen.screenState == 6; i++) {
            Thread.sleep(10);
        }
    }

    // From the main menu or a game, starts map 0 afresh and closes its opening text
    public static void startGame() throws Exception {
        settle();
        if (GameScreen.screenState == 3) {
            choose(1);
            // The level select, state 9, comes only when more than one map is open.
            if (GameScreen.maxMap > 0) {
                waitState(9);
                GameScreen.mapIndex = 0;
                press(FIRE);
            }
        } else {
            // In play, entry 1 of the state 18 menu restarts the map.
            press(RIGHT_SOFT);
            waitState(18);
            GameScreen.menuChoice = 1;
            press(FIRE);
        }
        waitState(14);
        press(FIRE);
        closeText();
        waitState(6);
    }

    // Waits for the sliding text box, returns its text and closes it
    public static String closeText() throws Exception {
        waitState(24);
        String text = shownText();
        press(FIRE);
        return text;
    }

    // The text the game last wrapped: the text box or the build panel's refusal
    public static String shownText() {
        StringBuffer text = new StringBuffer();
        java.util.Vector lines = GameMidlet.screen.textLines;
        // The last two lines of a wrap are the trailers RichText always adds, so they are left
        // out.
        for (int i = 0; i < lines.size() - 2; i++) {
            text.append(((String) lines.elementAt(i)).trim()).append(' ');
        }
        return text.toString().trim();
    }

    // Ends the current wave as if every enemy of it had been destroyed
    public static void clearEnemies() {
        for (int i = 0; i < 40; i++) {
            // -1979 is the value the tests find in unused slots, as for sold towers and spent
            // shots.
            GameScreen.enemyX[i] = -1979;
        }
    }
}
