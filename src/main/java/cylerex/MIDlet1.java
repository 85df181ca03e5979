/*
 * Entry point: the constructor builds the single DressingCanvas and stores itself in instance so
 * that exit can be called statically, and startApp shows the canvas on each start or resume.
 */
package cylerex;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MIDlet1 extends MIDlet
{
    static MIDlet1 instance;
    DressingCanvas gameScreen;
    public MIDlet1()
    {
        gameScreen = new DressingCanvas();
        instance = this;
    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(gameScreen);
    }

    public void pauseApp() {}

    public void destroyApp(boolean unconditional)
    {
    }

    public static void exit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        // Once instance is cleared, a second exit call would dereference null.
        instance = null;
    }
}
