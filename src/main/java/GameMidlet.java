/*
 * Creates the single GameScreen on the first start, gives it the MIDlet and its version text,
 * shows it and calls restart; later starts only show it again. Pausing, destroying and exit all
 * ask the screen to save the match.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet the phone starts: it shows the GameScreen and hands pauses and exits on to it. */
public final class GameMidlet extends MIDlet {
    private GameScreen screen;

    protected void startApp() {
        if (screen == null) {
            screen = new GameScreen();
            screen.midlet = this;
            String version = getAppProperty("MIDlet-Version");
            screen.versionTag = version != null ? version : "";
            Display.getDisplay(this).setCurrent(screen);
            screen.restart();
        } else {
            Display.getDisplay(this).setCurrent(screen);
        }
    }

    protected void pauseApp() {
        screen.saveMatch();
    }

    protected void destroyApp(boolean unconditional) {
        if (screen != null) {
            screen.saveMatch();
        }
    }

    public void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
