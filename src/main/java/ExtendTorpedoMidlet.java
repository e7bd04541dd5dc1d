import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class ExtendTorpedoMidlet extends MainMidlet {

    AdvertTorpedoLi advert = AdvertTorpedoLi.Instance(this);
    Displayable originCanvas;

    public ExtendTorpedoMidlet() {
        super();
        originCanvas = Display.getDisplay(this).getCurrent();
    }

    @Override
    public void destroyApp(boolean arg0) {
        super.destroyApp(arg0);
    }

    @Override
    public void pauseApp() {
        super.pauseApp();
    }

    @Override
    public void startApp() {
        Displayable current = Display.getDisplay(this).getCurrent();
        // Remember the first screen shown, other than the advert, so it can be restored after the
        // advert screen is dismissed.
        if (current != null && current != advert && originCanvas == null) {
            originCanvas = current;
        }

        if (advert.isStartScreen()) {
            Display.getDisplay(this).setCurrent(advert);
        } else {
            super.startApp();
        }
    }

    public void startOriginApp() {
        // Origin screen unknown: start the game first, then take whatever screen it set.
        if (originCanvas == null) {
            super.startApp();
            originCanvas = Display.getDisplay(this).getCurrent();
            // Wait until the game's own screen replaces the advert screen
            while (originCanvas == advert) {
                originCanvas = Display.getDisplay(this).getCurrent();
            }
        }
        Display.getDisplay(this).setCurrent(originCanvas);
        // If the game has not been started yet, start it as a fallback.
        if (firstStart) {
            super.startApp();
        }
    }

    public void destroyOriginApp() {
        destroyApp(true);
    }
}
