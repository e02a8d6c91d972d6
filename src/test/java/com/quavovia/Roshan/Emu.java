package com.quavovia.Roshan;

import java.util.TimerTask;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the program once in MicroEmulator's headless device and drives its canvas. */
final class Emu {

    static Launcher launcher;

    static synchronized AppState start() throws Exception {
        if (launcher == null) {
            Headless.main(new String[] {"--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem",
                "com.quavovia.Roshan.Launcher"});
            launcher = (Launcher) MIDletBridge.getCurrentMIDlet();
            until(() -> AppState.state == AppState.MENU);
        }
        return launcher.canvas;
    }

    // back to the main menu with nothing over it
    static AppState home() throws Exception {
        AppState canvas = start();
        sync();
        canvas.dialog = null;
        canvas.setScreen(AppState.MENU);
        canvas.display.setCurrent(canvas);
        return canvas;
    }

    // the main menu's entry n, chosen with the keys
    static void menu(int n) throws Exception {
        home();
        for (int i = 0; i < n; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT1 = -6;
    static final int SOFT2 = -7;

    // a key as the phone sends it, then the actions it scheduled on the Timer
    static void press(int key) throws Exception {
        launcher.canvas.keyPressed(key);
        sync();
    }

    static void sync() throws Exception {
        final Object done = new Object();
        final boolean[] ran = {false};
        launcher.canvas.timer.schedule(new TimerTask() {
            public void run() {
                synchronized (done) {
                    ran[0] = true;
                    done.notify();
                }
            }
        }, 20);
        synchronized (done) {
            while (!ran[0]) {
                done.wait(5000);
            }
        }
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void until(Check check) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
