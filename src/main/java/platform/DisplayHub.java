package platform;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import unnamed.Adventure;

// Joins the MIDlet to its host: the display it shows on and its life cycle.
public final class DisplayHub {
    public static Adventure app;

    public static final Worker worker = new Worker();

    public static void show(Displayable screen) {
        Display.getDisplay(app).setCurrent(screen);
    }

    public static void shutdown(int reason) {
        app.notifyDestroyed();
    }

    // Runs the first show of the MIDlet off the host's startApp call.
    public static final class Worker implements Runnable {
        public void begin() {
            new Thread(this).start();
        }

        public void run() {
            app.onFirstShow();
        }
    }
}
