/*
 * Stand-in for the Nokia UI API's FullCanvas, a phone's own library that no registry serves: an
 * abstract Canvas that takes the whole screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
