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
