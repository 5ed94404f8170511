import org.microemu.app.Headless;

// Boots GameMidlet in MicroEmulator's headless phone, once per test JVM,
// presses its keys and waits for the game to get where a test wants it.
public final class Phone {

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
        booted = true;
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "GameMidlet"});
        waitState(20);
    }

    // Boots, answers the sound question, skips the splashes and waits for the main menu
    public static void mainMenu() throws Exception {
        boot();
        if (GameScreen.screenState == 20) {
            press(RIGHT_SOFT);
        }
        for (int i = 0; i < 300 && GameScreen.screenState != 3; i++) {
            if (GameScreen.screenState == 1 || GameScreen.screenState == 2) {
                press(FIRE);
            }
            Thread.sleep(50);
        }
        waitState(3);
    }

    public static void press(int key) throws Exception {
        GameMidlet.screen.keyPressed(key);
        Thread.sleep(60);
        GameMidlet.screen.keyReleased(key);
        Thread.sleep(60);
    }

    // Holds a key for about one game frame
    public static void tap(int key) throws Exception {
        GameMidlet.screen.keyPressed(key);
        Thread.sleep(50);
        GameMidlet.screen.keyReleased(key);
        Thread.sleep(150);
    }

    public static void waitState(int state) throws Exception {
        for (int i = 0; i < 400 && GameScreen.screenState != state; i++) {
            Thread.sleep(25);
        }
        if (GameScreen.screenState != state) {
            throw new AssertionError("state " + GameScreen.screenState + ", wanted " + state);
        }
    }

    // Chooses an entry of the main menu with fire
    public static void choose(int entry) throws Exception {
        waitState(3);
        GameScreen.actionType = entry;
        press(FIRE);
    }
}
