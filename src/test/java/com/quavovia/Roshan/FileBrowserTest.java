/*
 * Tests for the file browser that run it on the emulator by key presses and read its private
 * state. makeFiles writes a small tree of files once, then opens the browser from menu entry 0.
 * Every test shares that one FileBrowser, so each test first calls roots() to climb back to the
 * top list. The items and selectedIndex fields are read by reflection. A MediaEntry's mimeType
 * holds the row's shown name, and its kind holds the number the assertions check.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.FileBrowser;
import unnamed.MediaEntry;

public class FileBrowserTest {

    static FileBrowser files;

    @BeforeClass
    public static void makeFiles() throws Exception {
        // This is the folder the tests reach by opening c/ and then pics/. mkdirs also creates
        // pics itself before the files are written.
        File pics = new File(System.getProperty("user.home"), ".microemulator/filesystem/c/pics");
        new File(pics, "sub").mkdirs();
        // a.png gets real PNG bytes so that it can be decoded and shown. The other files hold
        // zeros because only their names and sizes matter.
        Emu.write(new File(pics, "a.png"), AppState.resource("/blank.png"));
        Emu.write(new File(pics, "s.mp3"), new byte[10]);
        Emu.write(new File(pics, "n.txt"), new byte[10]);
        // 160 * 1024 = 163840 bytes, which is over 150 KB (153600 bytes), so
        // aPictureOver150KBIsRefused sees this file refused.
        Emu.write(new File(pics, "big.jpg"), new byte[160 * 1024]);
        Emu.menu(0);
        files = Emu.launcher.canvas.files;
    }

    /**
     * Reads a private field of the shared browser by name. A misspelt name throws
     * NoSuchFieldException and fails the test.
     */
    static Object field(String name) throws Exception {
        Field f = FileBrowser.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(files);
    }

    static Vector items() throws Exception {
        return (Vector) field("items");
    }

    static int selected() throws Exception {
        return ((Integer) field("selectedIndex")).intValue();
    }

    // back up to the roots through the "..." rows
    static void roots() throws Exception {
        Emu.menu(0);
        // Each step here waits for state -1 before it reads items.
        Emu.until(() -> files.state == -1);
        while (true) {
            // open() only presses DOWN, so the selection must be at the top before it searches for
            // "...", which is the first row.
            while (selected() > 0) {
                Emu.press(Emu.UP);
            }
            // The top list has no "..." row, as goingUpFromDepthOneReturnsToTheRoots checks, so
            // its absence ends the climb.
            if (kind("...") < 0) {
                return;
            }
            open("...");
        }
    }

    static void open(String name) throws Exception {
        // The target row must be at or below the selection. DOWN stops on the last row, so a name
        // that is absent never ends this loop.
        while (!((MediaEntry) items().elementAt(selected())).mimeType.equals(name)) {
            Emu.press(Emu.DOWN);
        }
        Emu.press(Emu.FIRE);
        Emu.until(() -> files.state == -1);
    }

    /**
     * Returns -1 when no row has that name.
     */
    static int kind(String name) throws Exception {
        for (int i = 0; i < items().size(); i++) {
            if (((MediaEntry) items().elementAt(i)).mimeType.equals(name)) {
                return ((MediaEntry) items().elementAt(i)).kind;
            }
        }
        return -1;
    }

    @Test
    public void browsesToAPictureAndOpensIt() throws Exception {
        roots();
        assertEquals(32, kind("c/"));
        open("c/");
        open("pics/");
        assertEquals("...", ((MediaEntry) items().elementAt(0)).mimeType);
        assertEquals(36, kind("..."));
        assertEquals(32, kind("sub/"));
        assertEquals(33, kind("a.png"));
        assertEquals(34, kind("s.mp3"));
        assertEquals(35, kind("n.txt"));
        open("a.png");
        // Mode 1 is the viewer. SOFT2 goes back to the list (mode 0), and a second SOFT2 leaves
        // for the menu.
        assertEquals(1, files.mode);
        assertNotNull(files.imageBytes);
        Emu.press(Emu.SOFT2);
        assertEquals(0, files.mode);
        Emu.press(Emu.SOFT2);
        assertEquals(AppState.MENU, AppState.state);
        // the picture's file was closed once it was read
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse(fd.getCanonicalPath().endsWith("a.png"));
        }
    }

    @Test
    public void goingUpFromDepthOneReturnsToTheRoots() throws Exception {
        roots();
        open("c/");
        open("...");
        assertEquals(32, kind("c/"));
        assertEquals(-1, kind("..."));
    }

    @Test
    public void aPictureOver150KBIsRefused() throws Exception {
        roots();
        open("c/");
        open("pics/");
        open("big.jpg");
        assertEquals(1, files.mode);
        // The oversized picture still opens the viewer, but with no bytes and with message 125 in
        // their place.
        assertNull(files.imageBytes);
        assertEquals(DrawUtil.text(125), files.message);
    }

    @Test
    public void movingPastEitherEndStaysInTheList() throws Exception {
        roots();
        open("c/");
        open("pics/");
        // UP on row 0 stays on row 0. Then size + 2 DOWN presses must stop on the last row.
        Emu.press(Emu.UP);
        assertEquals(0, selected());
        for (int i = 0; i < items().size() + 2; i++) {
            Emu.press(Emu.DOWN);
        }
        assertEquals(items().size() - 1, selected());
    }
}
