package com.quavovia.Roshan;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

import unnamed.Packet;
import unnamed.PageCache;

public class ControllerTest {

    // a connection of the test's own, polled by the test
    static Controller controller;
    static PageCache cache;

    /**
     * controller.cache must be set so that this controller's answers reach this cache rather than
     * the canvas's own.
     */
    static PageCache connect() throws Exception {
        Emu.server();
        controller = new Controller(Emu.launcher.canvas);
        cache = new PageCache(Emu.launcher.canvas, controller);
        controller.cache = cache;
        return cache;
    }

    /**
     * Calls controller.refresh before every check, so the test itself drives this connection while
     * it waits.
     */
    static void poll(Emu.Check check) throws Exception {
        Emu.until(() -> {
            controller.refresh();
            return check.ok();
        });
    }

    @Test
    public void theServersErrorForAPageShowsItsText() throws Exception {
        Emu.server();
        Emu.menu(2);
        AppState canvas = Emu.launcher.canvas;
        // Waits until the home page and its images are done, so later answers belong to the new
        // request.
        Emu.until(() -> canvas.pages.isLoaded() && canvas.pages.currentPage.done);
        canvas.openPage("missing.txt", null);
        Emu.until(() -> canvas.dialog != null);
        // The dialog's items are joined with single spaces and trimmed, so the text reads the same
        // however it is split across items.
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < canvas.dialog.getItemCount(); i++) {
            text.append(canvas.dialog.items.elementAt(i)).append(' ');
        }
        assertEquals("not found: missing.txt", text.toString().trim());
        assertEquals("missing.txt", canvas.dialog.title);
        Emu.press(Emu.FIRE);
        assertEquals(AppState.PAGES, AppState.state);
    }

    @Test
    public void anImageFetchIsBusyUntilItsAnswer() throws Exception {
        connect().load("index.txt", null, false, true);
        poll(() -> cache.isLoaded());
        // Once the page is loaded, request key 922 stays busy until the image's answer is in and
        // every image is done.
        assertTrue(controller.isBusy((short) 922));
        assertNull(cache.getImage("pic.png"));
        poll(() -> cache.getImage("pic.png") != null);
        poll(() -> cache.currentPage.imagesDone);
        assertFalse(controller.isBusy((short) 922));
    }

    @Test
    public void aCancelledPageIsNotStored() throws Exception {
        connect().load("two.txt", null, false, true);
        // The answer for two.txt arrives after the cancel; the title Three shows it did not
        // replace the page, and fromCache staying false on a second load shows it was never
        // stored.
        cache.cancelLoad();
        cache.load("three.txt", null, false, true);
        poll(() -> cache.isLoaded());
        assertEquals("Three", cache.getTitle());
        cache.load("two.txt", null, true, true);
        assertFalse(PageCache.fromCache);
    }

    @Test
    public void aRefusedConnectionShowsItsErrorAndRetries() throws Exception {
        int port = Emu.server();
        Emu.menu(2);
        AppState canvas = Emu.launcher.canvas;
        Emu.until(() -> canvas.pages.isLoaded() && canvas.pages.currentPage.done);
        // Binding a free loopback port and closing it leaves a port that refuses connections.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Key 3 is the same settings entry that Emu.server uses for the port.
        AppState.settings.add(new Packet((short) 3, String.valueOf(closed.getLocalPort())));
        closed.close();
        // as the settings form does, on the Timer that also polls the connection
        canvas.timer.schedule(new java.util.TimerTask() {
            public void run() {
                canvas.controller.reconnect();
            }
        }, 0);
        // reload from the page view's soft-key menu
        Emu.press(Emu.SOFT1);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        // The failed connection must bring up form kind 22 and set the controller's failed flag.
        Emu.until(() -> AppState.state == AppState.FORM && canvas.form.kind == 22);
        assertTrue(canvas.controller.failed);
        // long enough for the cache's worker to see that the page view is gone
        Thread.sleep(1000);
        int portRow = 0;
        // The first row of type 1 holds the port, shown here as the refused one.
        while (canvas.form.getRowType(portRow) != 1) {
            portRow++;
        }
        assertEquals(String.valueOf(closed.getLocalPort()), canvas.form.getRowText(portRow));
        canvas.form.setRowText(portRow, String.valueOf(port));
        // Focusing row 5 and pressing FIRE submits the form, which must bring the page view back
        // and load Home from the working port.
        FormTest.focus(canvas, 5);
        Emu.press(Emu.FIRE);
        assertEquals(AppState.PAGES, AppState.state);
        Emu.until(() -> canvas.pages.isLoaded() && canvas.pages.currentPage.done);
        assertEquals("Home", canvas.pages.getTitle());
    }
}
