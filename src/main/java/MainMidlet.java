/*
 * Runs one Game through the MIDlet lifecycle and keeps the last constructed midlet in a static
 * field, so shutdown can end it from anywhere; firstStart tells the first start from later
 * resumes.
 */
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {

    static Game game;
    static MainMidlet instance;
    boolean firstStart = true;

    public MainMidlet() {
        instance = this;

        // Calls MenuScreen.initInstance() only while MenuScreen.instance is still null.
        if (MenuScreen.instance == null) {
            MenuScreen.initInstance();
        }

        game = new Game();
    }

    @Override
    public void startApp() {
        // The first start calls game.start(); later starts call showNotify instead.
        if (firstStart) {
            firstStart = false;
            game.start();
        } else {
            game.showNotify();
        }
    }

    @Override
    public void pauseApp() {
        notifyPaused();
        // Before the first start the game has not been started, so there is nothing to hide.
        if (!firstStart) {
            game.hideNotify();
        }
    }

    @Override
    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public static void shutdown() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
