/*
 * Helpers shared by the tests in this package. start boots Launcher once in a headless
 * MicroEmulator and waits for the main menu. server writes a folder of pages, serves it from a
 * daemon thread and points the settings at its port. home, menu and press drive the canvas as keys
 * would. sync and until are the two ways of waiting: sync for the tasks due on the canvas's Timer,
 * until for any condition.
 */
package com.quavovia.Roshan;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.TimerTask;

import standin.StandInServer;
import unnamed.Packet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the program once in MicroEmulator's headless device and drives its canvas. */
final class Emu {

    static Launcher launcher;

    /**
     * Synchronized, with the null check, so the program boots only once per JVM; each later call
     * returns the same canvas.
     */
    static synchronized AppState start() throws Exception {
        if (launcher == null) {
            Headless.main(new String[] {"--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem",
                "com.quavovia.Roshan.Launcher"});
            launcher = (Launcher) MIDletBridge.getCurrentMIDlet();
            until(() -> AppState.state == AppState.MENU);
        }
        return launcher.canvas;
    }

    static int serverPort;

    // the stand-in server on a free port, serving a folder of linked pages, and the settings
    // pointing at it
    static synchronized int server() throws Exception {
        // serverPort is 0 only before the first call, so the pages and the server are set up once,
        // while the port packet is added to the settings on every call after start.
        if (serverPort == 0) {
            File folder = new File("target/pages");
            folder.mkdirs();
            StringBuffer index = new StringBuffer("<title text=\"Home\">\n");
            // Forty text lines come before the link, the images and the tags.
            for (int i = 0; i < 40; i++) {
                index.append("line ").append(i).append(" of the home page\n");
            }
            index.append("<a url=\"two.txt\" text=\"Two\">\n<img url=\"pic.png\">\n<img url=\"bad.png\">\n");
            // A prefetch tag for three.txt, and an input field q whose form goes to result.txt.
            index.append("<prefetch url=\"three.txt\">\n<input name=\"q\" url=\"result.txt\">\n");
            write(new File(folder, "index.txt"), index.toString().getBytes("UTF-8"));
            write(new File(folder, "two.txt"), "<title text=\"Two\">\ntext\n<a url=\"index.txt\" text=\"Home\">\n".getBytes("UTF-8"));
            write(new File(folder, "three.txt"), "<title text=\"Three\">\n".getBytes("UTF-8"));
            write(new File(folder, "result.txt"), "<title text=\"Result\">\n".getBytes("UTF-8"));
            write(new File(folder, "pic.png"), AppState.resource("/blank.png"));
            // Three bytes that are not an image, next to a real one in pic.png.
            write(new File(folder, "bad.png"), new byte[] {1, 2, 3});
            // Port 0 picks a free port; binding to loopback with a backlog of 50 keeps the server
            // local.
            final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            serverPort = socket.getLocalPort();
            Thread thread = new Thread() {
                public void run() {
                    try {
                        StandInServer.serve(socket, folder);
                    } catch (Exception e) {
                    }
                }
            };
            // A daemon thread, so the serving loop does not keep the JVM alive after the tests.
            thread.setDaemon(true);
            thread.start();
        }
        start();
        AppState.settings.add(new Packet((short) 3, String.valueOf(serverPort)));
        return serverPort;
    }

    static void write(File file, byte[] data) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }

    // back to the main menu with nothing over it
    static AppState home() throws Exception {
        AppState canvas = start();
        sync();
        // Clears any dialog, shows the menu screen and makes the canvas current again, whatever an
        // earlier test left.
        canvas.dialog = null;
        canvas.setScreen(AppState.MENU);
        canvas.display.setCurrent(canvas);
        return canvas;
    }

    // the main menu's entry n, chosen with the keys
    static void menu(int n) throws Exception {
        home();
        // n presses of DOWN, then FIRE, each press followed by a sync.
        for (int i = 0; i < n; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /**
     * Negative key codes, passed straight to keyPressed.
     */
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
        // The Timer runs its tasks one at a time on a single thread, so when this marker, due in
        // 20 ms, runs, the tasks due before it have run as well.
        launcher.canvas.timer.schedule(new TimerTask() {
            public void run() {
                synchronized (done) {
                    ran[0] = true;
                    done.notify();
                }
            }
        }, 20);
        synchronized (done) {
            // The loop checks ran again after each 5-second wait, so sync returns only once the
            // marker has run.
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
        // Polls every 20 ms and fails with an AssertionError after 10 seconds.
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
