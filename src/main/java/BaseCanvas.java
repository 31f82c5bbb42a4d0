/*
 * Runs a game loop on its own thread that calls the subclass's tick about every 50 ms under the
 * canvas lock, then repaints and waits for paint, whose render call takes the same lock, so a
 * frame is not drawn halfway through a tick. Both steps are skipped while stateReady is false. Key
 * events become latched pressed flags, which stay set until cleared, and held flags that follow
 * the key. A table of 256 ints is read from a record store at construction and written back by
 * saveRecords.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas under GameScreen: the game loop, key flags, the record store, resources,
 * random numbers and music.
 */
public abstract class BaseCanvas extends Canvas implements Runnable {
    public int state;
    /**
     * Gates both the loop's tick and paint's render; until it is true the loop only sleeps.
     */
    public boolean stateReady;
    /**
     * Start as the full-screen size read in the constructor and follow sizeChanged afterwards.
     */
    public int width;
    public int height;
    /**
     * GameMidlet fills this from the MIDlet-Version property, or leaves it empty when there is
     * none.
     */
    public String versionTag = "";
    /**
     * Set by GameMidlet right after construction; exitGame calls through it, so it must be set
     * before exitGame runs.
     */
    public GameMidlet midlet;

    // Set when a key is pressed; whoever acts on a flag clears it
    public boolean upPressed;
    public boolean downPressed;
    public boolean leftPressed;
    public boolean rightPressed;
    public boolean firePressed;
    public boolean num2Pressed;
    public boolean num4Pressed;
    public boolean num5Pressed;
    public boolean num6Pressed;
    public boolean num8Pressed;
    public boolean selectPressed;
    public boolean backPressed;
    // Set while a direction or fire key is held down, cleared when it is let go
    public boolean upHeld;
    public boolean downHeld;
    public boolean leftHeld;
    public boolean rightHeld;
    public boolean fireHeld;

    /**
     * While false, playMusic returns at once; music already playing is left to stopMusic.
     */
    public boolean soundEnabled;
    public int soundMode;

    /**
     * Persisted as one record of 256 four-byte big-endian ints (1024 bytes); indexes outside
     * 0..255 throw.
     */
    private final int[] records = new int[256];
    private final Random random = new Random();
    /**
     * The one current player; playMusic closes it before creating the next, so tracks do not
     * overlap.
     */
    private javax.microedition.media.Player music;
    /**
     * Cleared only by exitGame, which lets the loop finish its current pass and end the thread.
     */
    private boolean running = true;

    public BaseCanvas() {
        // Full-screen mode is set first so that getWidth and getHeight report the full-screen
        // size.
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
        // Records are loaded before the thread starts, so the first tick sees saved values. The
        // thread starts while subclass constructors have yet to run; it ticks only once stateReady
        // is true.
        loadRecords();
        new Thread(this).start();
    }

    /**
     * Called about 20 times a second on the loop thread while holding this canvas's lock.
     */
    public abstract void tick();

    public abstract void render(Graphics g);

    public abstract void pauseMatch();

    public abstract void dropStaleKeys();

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            if (stateReady) {
                synchronized (this) {
                    tick();
                }
                // serviceRepaints blocks until paint has run, so the next tick does not start
                // until this frame is drawn.
                repaint();
                serviceRepaints();
            }
            // The loop waits 50 ms minus this pass's time, but at least 5 ms: a 38 ms pass sleeps
            // 12 ms, a 60 ms pass still sleeps 5 ms and the loop slows down.
            long wait = 50 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException ex) {
            }
        }
    }

    protected void paint(Graphics g) {
        synchronized (this) {
            if (stateReady) {
                render(g);
            }
        }
    }

    protected void sizeChanged(int w, int h) {
        // MatchScene reads these each frame to centre its camera.
        width = w;
        height = h;
    }

    protected void hideNotify() {
        pauseMatch();
    }

    protected void showNotify() {
        dropStaleKeys();
    }

    protected void keyPressed(int keyCode) {
        setKey(keyCode, true);
    }

    protected void keyReleased(int keyCode) {
        setKey(keyCode, false);
    }

    /**
     * keyPressed passes true and keyReleased false. Pressed flags are OR-ed with down, so a
     * release never clears them; held flags take down as it is. Codes -6 and -7 only latch
     * selectPressed or backPressed and return. Keys 2, 4, 5, 6 and 8 latch their own flag and also
     * map to UP, LEFT, FIRE, RIGHT and DOWN, so pressing 5 sets num5Pressed, firePressed and
     * fireHeld. Other codes go through getGameAction; a code it rejects leaves action 0, which
     * matches no case.
     */
    private void setKey(int keyCode, boolean down) {
        int action = 0;
        switch (keyCode) {
            case -6:
                selectPressed |= down;
                return;

            case -7:
                backPressed |= down;
                return;

            case KEY_NUM2:
                num2Pressed |= down;
                action = UP;
                break;

            case KEY_NUM4:
                num4Pressed |= down;
                action = LEFT;
                break;

            case KEY_NUM5:
                num5Pressed |= down;
                action = FIRE;
                break;

            case KEY_NUM6:
                num6Pressed |= down;
                action = RIGHT;
                break;

            case KEY_NUM8:
                num8Pressed |= down;
                action = DOWN;
                break;

            default:
                try {
                    action = getGameAction(keyCode);
                } catch (IllegalArgumentException ex) {
                }
        }
        switch (action) {
            case UP:
                upPressed |= down;
                upHeld = down;
                break;

            case DOWN:
                downPressed |= down;
                downHeld = down;
                break;

            case LEFT:
                leftPressed |= down;
                leftHeld = down;
                break;

            case RIGHT:
                rightPressed |= down;
                rightHeld = down;
                break;

            case FIRE:
                firePressed |= down;
                fireHeld = down;
                break;
        }
    }

    /**
     * Only pressed flags are reset; held flags keep following the keys.
     */
    public final void clearInput() {
        upPressed = false;
        downPressed = false;
        leftPressed = false;
        rightPressed = false;
        firePressed = false;
        num2Pressed = false;
        num4Pressed = false;
        num5Pressed = false;
        num6Pressed = false;
        num8Pressed = false;
        selectPressed = false;
        backPressed = false;
    }

    public final int getRecord(int index) {
        return records[index];
    }

    /**
     * Changes memory only; saveRecords must run for the value to survive a restart.
     */
    public final void setRecord(int index, int value) {
        records[index] = value;
    }

    /**
     * Reads record 1 of store "game", created if missing, as 256 ints. Any exception ends the read
     * silently: ints read before it keep their values and the rest stay 0.
     */
    private void loadRecords() {
        try {
            RecordStore store = RecordStore.openRecordStore("game", true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1)));
                for (int i = 0; i < records.length; i++) {
                    records[i] = in.readInt();
                }
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Adds the data as the first record of an empty store, which gets id 1, or overwrites record
     * 1, the one loadRecords reads. Failures are swallowed, so a lost save goes unreported.
     */
    public final void saveRecords() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < records.length; i++) {
                out.writeInt(records[i]);
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("game", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    public final DataReader openStream(String name) {
        return new DataReader(getClass().getResourceAsStream("/" + name));
    }

    public final Image loadImage(String name) {
        try {
            // Returns null on any failure, so callers must check before drawing.
            return Image.createImage("/" + name + ".png");
        } catch (Exception ex) {
            return null;
        }
    }

    public final MenuPanel loadMenu(String name) {
        return new MenuPanel(openStream(name));
    }

    /** Returns 0..n-1, 0 for n = 0, and n+1..0 for a negative n. */
    public final int nextInt(int n) {
        if (n == 0) {
            return 0;
        }
        // >>> 1 clears the sign bit, so the remainder is never negative; for n = -5, r is 0..4 and
        // the result 0..-4.
        int r = (random.nextInt() >>> 1) % n;
        return n < 0 ? -r : r;
    }

    /**
     * Loads resource /S<index>.mid and loops it indefinitely (loop count -1). If creating or
     * starting fails, music stays null and stopMusic has nothing to close.
     */
    public final void playMusic(int index) {
        if (!soundEnabled) {
            return;
        }
        stopMusic();
        try {
            InputStream in = getClass().getResourceAsStream("/S" + index + ".mid");
            music = Manager.createPlayer(in, "audio/midi");
            music.setLoopCount(-1);
            music.start();
        } catch (Throwable ex) {
            music = null;
        }
    }

    public final void stopMusic() {
        if (music != null) {
            try {
                music.close();
            } catch (Throwable ex) {
            }
            music = null;
        }
    }

    public final void exitGame() {
        // The loop ends after its current pass; midlet.exit then runs destroyApp, which asks the
        // screen to save the match.
        running = false;
        stopMusic();
        midlet.exit();
    }
}
