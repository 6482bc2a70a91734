/*
 * A Canvas that runs either as the game's loop or as a timed wait screen, chosen by bit 0x1000 of
 * flags. With that bit set, key events go to the game, and run() ticks, repaints and paces frames
 * until looping is cleared or the game raises flags[20]. Without it, run() waits up to waitMillis
 * or until a key release, then dispatches flags OR 1024 as an action. start() sets looping and
 * active before the thread starts, so run() sees them. hideNotify pauses a pausable canvas by
 * deactivating the shared game canvas and stopping all sound.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends Canvas implements Runnable {
    public boolean active;
    public boolean looping;
    public int waitMillis;
    /**
     * Bit 0x1000 selects game-loop mode; in wait mode a key release overwrites the whole value
     * with 3.
     */
    public int flags;
    public boolean pausable;

    public boolean hidden = false;
    private long lastFrameTime;
    private Adventure game;

    public MainCanvas(Adventure game, int waitMillis, int flags) {
        this.game = game;
        this.waitMillis = waitMillis;
        this.flags = flags;
    }

    public void start(boolean looping, boolean active) {
        this.looping = looping;
        this.active = active;
        (new Thread(this)).start();
    }

    public void paint(Graphics g) {
        this.game.paintScreen(g);
    }

    public void keyPressed(int keyCode) {
        // Presses are ignored in wait mode, where only a release ends the wait.
        if ((this.flags & 0x1000) != 0) {
            this.game.onKeyAction(keyCode);
        }

    }

    public void keyRepeated(int keyCode) {
        if ((this.flags & 0x1000) != 0) {
            this.game.onKeyAction(keyCode);
        }

    }

    public void keyReleased(int keyCode) {
        if ((this.flags & 0x1000) != 0) {
            this.game.keyReleased(keyCode);
        } else {
            // any key ends the timed wait in run()
            this.flags = 3;
            synchronized(this) {
                this.notifyAll();
            }
        }

    }

    public void run() {
        if ((this.flags & 0x1000) != 0) {
            do {
                // While inactive, as after hideNotify, the loop keeps sleeping and pacing but does
                // not tick or repaint.
                if (this.active) {
                    this.game.tick();
                    this.repaint();
                    this.serviceRepaints();
                    // The flag is cleared last, after the loop is stopped and screen 3 is shown,
                    // so a later loop on a new canvas does not exit at once.
                    if (Adventure.flags[20]) {
                        Adventure.gameCanvas.active = false;
                        Adventure.gameCanvas.looping = false;
                        Adventure.gameCanvas = null;
                        Adventure.gameState = 200;
                        this.game.gotoScreen(3);
                        Adventure.flags[20] = false;
                        return;
                    }
                }

                // lastFrameTime starts at 0, so the first pass never sleeps; after that, a 30 ms
                // frame sleeps 70 ms and a frame of 100 ms or more does not sleep.
                long timeSinceLastFrame = System.currentTimeMillis() - this.lastFrameTime;
                if (timeSinceLastFrame < 100L) {
                    try {
                        Thread.sleep(100L - timeSinceLastFrame);
                    } catch (Exception e) {}
                }

                this.lastFrameTime = System.currentTimeMillis();
            } while(this.looping);
        } else {
            // The check and the wait share the monitor that keyReleased notifies on, so a release
            // cannot slip in between them unnoticed.
            synchronized(this) {
                try {
                    // a key released before this point has ended the wait already
                    if (this.flags != 3) {
                        this.wait(this.waitMillis);
                    }
                } catch (Exception e) {}
            }

            // After a key release flags is 3, giving 3 | 1024 = 1027; on timeout the original
            // flags are sent with 1024 added.
            this.game.dispatchAction(this.flags | 1024, false);
        }

    }

    public void showNotify() {
    }

    public void hideNotify() {
        if (this.pausable) {
            this.hidden = true;
            // An expected hide only clears the exit request; an unexpected one asks for
            // confirmation and stops play. hidden is set in both cases.
            if (!Adventure.exitRequested) {
                Adventure.confirmPending = true;
                if(Adventure.gameCanvas != null) {
                    Adventure.gameCanvas.active = false;
                }
                Adventure.soundManager.stopAllSounds();
            } else {
                Adventure.exitRequested = false;
            }
        }
    }
}
