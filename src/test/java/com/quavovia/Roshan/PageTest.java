/*
 * Tests for paged browsing against the test server. Emu.server() starts it, and menu entry 2 opens
 * the page view, whose PageCache fetches, caches and keeps history of pages. Other tests drive a
 * PageCache from ControllerTest.connect() directly, polling isLoaded() because loads finish
 * asynchronously. scroll() reads the current page's private scroll offset. The traces show that #
 * moves forward a screen, * moves back one, and LEFT returns to the top.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import unnamed.Page;
import unnamed.PageCache;

public class PageTest {

    static int scroll(AppState canvas) throws Exception {
        Field scroll = Page.class.getDeclaredField("scroll");
        scroll.setAccessible(true);
        return scroll.getInt(canvas.pages.currentPage);
    }

    @Test
    public void aPageIsReadOverScreensAndALinkFollowed() throws Exception {
        Emu.server();
        Emu.menu(2);
        AppState canvas = Emu.launcher.canvas;
        // The wait covers done as well as isLoaded, because the page count and links are checked
        // only after the whole page has been read.
        Emu.until(() -> canvas.pages.isLoaded() && canvas.pages.currentPage.done);
        assertTrue(canvas.pages.getPageCount() > 2);
        // Once the first screen is painted, its only link is "Two".
        canvas.paint(Image.createImage(176, 220).getGraphics());
        assertArrayEquals(new String[] {"Two"}, canvas.pages.getLinks());
        Emu.press(Canvas.KEY_POUND);
        // Each # press must raise scroll. A * press then returns it to the value after the first
        // #, and LEFT brings it back to 0.
        int one = scroll(canvas);
        assertTrue(one > 0);
        Emu.press(Canvas.KEY_POUND);
        assertTrue(scroll(canvas) > one);
        Emu.press(Canvas.KEY_STAR);
        assertEquals(one, scroll(canvas));
        Emu.press(Emu.LEFT);
        assertEquals(0, scroll(canvas));
        // the links list from the soft-key menu
        Emu.press(Emu.SOFT1);
        Emu.press(Emu.FIRE);
        assertEquals(AppState.LINKS, AppState.state);
        canvas.paint(Image.createImage(176, 220).getGraphics());
        Emu.press(Emu.FIRE);
        assertEquals(AppState.PAGES, AppState.state);
        Emu.until(() -> canvas.pages.isLoaded());
        assertEquals("Two", canvas.pages.getTitle());
        // FIRE follows Two's link back to Home, and SOFT2 steps back through history to Two.
        Emu.press(Emu.FIRE);
        Emu.until(() -> "Home".equals(canvas.pages.getTitle()));
        Emu.press(Emu.SOFT2);
        assertEquals("Two", canvas.pages.getTitle());
    }

    @Test
    public void anInputScreenIsSubmittedWithItsFields() throws Exception {
        Emu.server();
        Emu.menu(2);
        AppState canvas = Emu.launcher.canvas;
        Emu.until(() -> canvas.pages.isLoaded());
        // The index page opens as an input Form. Its first TextField is named q, so "cats" is sent
        // as q=cats.
        Form input = (Form) canvas.pages.getScreen();
        ((TextField) input.get(0)).setString("cats");
        canvas.commandAction(new Command("OK", Command.OK, 1), input);
        Emu.until(() -> "Result".equals(canvas.pages.getTitle()));
        assertEquals("q=cats", canvas.pages.currentPage.params);
        // The result page echoes the parameters it received as its last line.
        assertEquals("q=cats", canvas.pages.currentPage.lines.lastElement());
        Emu.press(Emu.SOFT2);
        assertEquals("Home", canvas.pages.getTitle());
    }

    @Test
    public void aCachedPageNeedsNoRequestAndAnExpiredOneDoes() throws Exception {
        PageCache cache = ControllerTest.connect();
        cache.load("two.txt", null, false, true);
        ControllerTest.poll(() -> cache.isLoaded());
        cache.load("index.txt", null, false, true);
        ControllerTest.poll(() -> cache.isLoaded());
        // two.txt is still cached, so the load completes at once with no request.
        cache.load("two.txt", null, false, true);
        assertTrue(cache.isLoaded());
        // Setting expiresAt in the past makes the cached copy of two.txt stale.
        cache.currentPage.expiresAt = System.currentTimeMillis() - 1;
        // Loading index first makes the next load of two.txt a fresh navigation. Because the copy
        // has expired, that load waits on a request.
        cache.load("index.txt", null, false, true);
        cache.load("two.txt", null, false, true);
        assertFalse(cache.isLoaded());
    }

    @Test
    public void backReturnsThePreviousKey() throws Exception {
        PageCache cache = ControllerTest.connect();
        cache.load("index.txt", null, false, true);
        cache.load("result.txt", "q=1", false, true);
        // Loading the same URL and params twice adds only one history entry, so back() gives
        // result, then index, then null.
        cache.load("result.txt", "q=1", false, true);
        cache.load("two.txt", null, false, true);
        assertEquals("Presult.txt q=1", cache.back());
        assertEquals("index.txt", cache.back());
        assertNull(cache.back());
    }

    @Test
    public void imagesComeOneAtATimeAndABadOneIsNotAskedAgain() throws Exception {
        PageCache cache = ControllerTest.connect();
        cache.load("index.txt", null, false, true);
        ControllerTest.poll(() -> cache.isLoaded());
        // The index page waits on one image at a time. Its two images are pic.png, which loads,
        // and bad.png, which fails and is kept as a null image.
        assertEquals(1, cache.currentPage.pendingImages.size());
        ControllerTest.poll(() -> cache.currentPage.imagesDone);
        assertNotNull(cache.getImage("pic.png").image);
        assertNull(cache.getImage("bad.png").image);
        cache.load("two.txt", null, false, true);
        ControllerTest.poll(() -> cache.isLoaded());
        cache.load("index.txt", null, false, true);
        assertTrue(cache.currentPage.imagesDone);
        // Coming back to index from the cache asks for neither image again, so the controller is
        // not busy with 922.
        assertFalse(ControllerTest.controller.isBusy((short) 922));
    }

    @Test
    public void aPrefetchIsCachedUnderItsUrlAlone() throws Exception {
        Emu.server();
        Emu.menu(2);
        AppState canvas = Emu.launcher.canvas;
        Emu.until(() -> canvas.pages.isLoaded());
        canvas.openPage("index.txt", null);
        // The prefetch is retried until PageCache.fromCache reports that three.txt was served from
        // the cache.
        Emu.until(() -> {
            canvas.pages.load("three.txt", null, true, true);
            return PageCache.fromCache;
        });
        // The prefetch was stored under the URL alone, so a request that adds x=1 is not served
        // from the cache.
        canvas.pages.load("three.txt", "x=1", false, true);
        assertFalse(canvas.pages.isLoaded());
    }
}
