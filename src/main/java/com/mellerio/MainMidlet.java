/*
 * Starts the game: the constructor creates a GameScreen, shows it on the MIDlet's Display and
 * stores itself in the static instance, through which other code can end the application or open a
 * URL.
 */
package com.mellerio;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameScreen;

public class MainMidlet extends MIDlet {

    GameScreen canvas;
    Display display;
    public static MainMidlet instance;

    public MainMidlet() {
        super();
        // Assigned before GameScreen is constructed, so instance is already set while that
        // constructor runs.
        MainMidlet.instance = this;
        this.canvas = new GameScreen();
        this.display = Display.getDisplay(this);
        this.display.setCurrent(this.canvas);
    }

    /**
     * @see javax.microedition.midlet.MIDlet#startApp()
     */
    protected void startApp() {
    }

    protected void pauseApp() {
        // A pause reaches the canvas through hideNotify, the same callback MIDP uses when a canvas
        // leaves the screen.
        this.canvas.hideNotify();
    }

    /**
     * @see javax.microedition.midlet.MIDlet#destroyApp(boolean)
     *
     * @param unconditional
     */
    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {

    }

    /**
     *关闭游戏
     */
    public void shutdown() {
        try {
            this.destroyApp(true);
            MainMidlet.instance.notifyDestroyed();
        } catch (MIDletStateChangeException ex) {
        }
    }

    public void launchUrl(String url) {
        try {
            platformRequest(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
