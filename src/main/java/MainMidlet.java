import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {

    static e gameCanvas;
    static MainMidlet instance;
    boolean firstStart = true;

    public MainMidlet() {
        instance = this;

        // Calls d.g() only while d.aF is still null.
        if (d.aF == null) {
            d.g();
        }

        gameCanvas = new e();
    }

    @Override
    public void startApp() {
        // The first start calls gameCanvas.a(); later starts call showNotify instead.
        if (firstStart) {
            firstStart = false;
            gameCanvas.a();
        } else {
            gameCanvas.showNotify();
        }
    }

    @Override
    public void pauseApp() {
        notifyPaused();
        // Skip hideNotify when paused before the first start.
        if (!firstStart) {
            gameCanvas.hideNotify();
        }
    }

    @Override
    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public static void shutdown() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        // Clearing instance makes a second shutdown call throw NullPointerException.
        instance = null;
    }
}
