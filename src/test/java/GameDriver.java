import java.awt.GraphicsEnvironment;
import java.lang.reflect.Field;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet once in MicroEmulator's headless phone and drives its GameScreen by keys. */
public final class GameDriver {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static GameScreen screen;

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** The running GameScreen, started with the attributes of game.jad. */
    public static synchronized GameScreen screen() throws Exception {
        // A new emulator is started when no GameMidlet is current, because the cached screen would
        // belong to an instance that has gone.
        if (screen == null || !(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet)) {
            // Set before Headless.main, so AWT starts without a display.
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--appclassloader", "system", "GameMidlet", "--propertiesjad", "game.jad"});
            // Only once the MIDlet is current does getCurrent return its screen.
            waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);
            screen = (GameScreen) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        }
        return screen;
    }

    public static TitleScreen title() throws Exception {
        // The screen field of GameScreen is private, so it is read by reflection.
        return (TitleScreen) field(screen(), "screen");
    }

    public static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Presses each key in turn, giving the game time to take it (at most a second) before the next. */
    public static void press(int... keys) throws Exception {
        GameScreen s = screen();
        for (int key : keys) {
            s.keyPressed(key);
            s.keyReleased(key);
            Thread.sleep(100);
            // Each key costs at most 100 + 45 * 20 + 50 = 1050 ms. The wait ends early once no
            // pressed flag is set and stateReady holds.
            for (int i = 0; i < 45 && (s.firePressed || s.selectPressed || s.backPressed || s.upPressed
                    || s.downPressed || s.leftPressed || s.rightPressed || !s.stateReady); i++) {
                Thread.sleep(20);
            }
            Thread.sleep(50);
        }
    }

    /** Opens the main menu item with the given index. */
    public static void choose(int item) throws Exception {
        GameScreen s = toMenu(false);
        TitleScreen t = title();
        // Only moves down, from the item toMenu leaves selected.
        while (t.selectedItem < item) {
            press(DOWN);
        }
        press(FIRE);
        waitFor(() -> s.stateReady && s.state != 7 && s.state != 2 || title().state == 8);
        Thread.sleep(200);
    }

    /** Opens the tournament from the menu with no tournament running and picks team 0. */
    public static GameScreen startTournament() throws Exception {
        GameScreen s = toMenu(false);
        // Record 34 at 0 means no tournament is running, so choose(1) starts a new one.
        s.setRecord(34, 0);
        choose(1);
        org.junit.Assert.assertEquals(190, s.state);
        press(FIRE);
        waitFor(() -> s.stateReady && s.state == 141);
        return s;
    }

    /** From the group table or bracket: fixtures, formation, the match, ended with this score. */
    public static void playRound(int own, int other) throws Exception {
        GameScreen s = screen();
        press(FIRE);
        org.junit.Assert.assertEquals(302, field(title(), "viewMode"));
        press(FIRE);
        org.junit.Assert.assertEquals(191, title().state);
        press(FIRE);
        waitFor(() -> s.stateReady && s.state == 200);
        // Held on the screen's monitor, like the other writes from this thread, so both scores and
        // the screen switch change together for code that locks on it.
        synchronized (s) {
            s.scoreA = own;
            s.scoreB = other;
            // Jumping to 141 ends the match with the scores above, without playing it.
            s.setScreen(141);
        }
        waitFor(() -> s.stateReady && s.state == 141 && (Integer) field(title(), "viewMode") == 303);
        press(FIRE);
    }

    public static void waitFor(Condition condition) throws Exception {
        // A 20 second limit, so a condition that never holds fails the test instead of hanging it.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** Restarts the game and answers the sound question, leaving it on the main menu. */
    public static GameScreen toMenu(boolean sound) throws Exception {
        GameScreen s = screen();
        synchronized (s) {
            s.restart();
        }
        waitFor(() -> s.stateReady && s.state == 5);
        // SOFT_LEFT answers the sound question with yes, SOFT_RIGHT with no.
        press(sound ? SOFT_LEFT : SOFT_RIGHT);
        waitFor(() -> s.stateReady && s.state == 7);
        Thread.sleep(200);
        return s;
    }

    /** What the player sees: one frame of the screen as pixels. */
    public static int[] frame() throws Exception {
        GameScreen s = screen();
        Image image = Image.createImage(s.width, s.height);
        synchronized (s) {
            // Drawn under the screen's monitor, so a frame is not rendered while a locked update
            // is halfway through.
            s.render(image.getGraphics());
        }
        int[] pixels = new int[s.width * s.height];
        image.getRGB(pixels, 0, s.width, 0, 0, s.width, s.height);
        return pixels;
    }
}
