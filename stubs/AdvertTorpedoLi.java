/*
 * Stand-in for the advert SDK's start screen, which is not rebuilt: a blank Canvas shown before
 * the game. Any key hands over to the game through ExtendTorpedoMidlet.startOriginApp, the right
 * soft key (-7) ends the MIDlet through destroyOriginApp. The call back runs on a thread of its
 * own, since startOriginApp waits for the display to change.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AdvertTorpedoLi extends Canvas {

    private final ExtendTorpedoMidlet midlet;

    private AdvertTorpedoLi(MIDlet midlet) {
        this.midlet = (ExtendTorpedoMidlet) midlet;
    }

    public static AdvertTorpedoLi Instance(MIDlet midlet) {
        return new AdvertTorpedoLi(midlet);
    }

    public boolean isStartScreen() {
        return true;
    }

    protected void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.drawString("Advert", getWidth() >> 1, getHeight() >> 1, Graphics.HCENTER | Graphics.BASELINE);
    }

    protected void keyPressed(final int keyCode) {
        new Thread() {
            public void run() {
                if (keyCode == -7) midlet.destroyOriginApp();
                else midlet.startOriginApp();
            }
        }.start();
    }
}
