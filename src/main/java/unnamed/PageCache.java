/*
 * Caches laid-out pages and decoded images in one table under string keys, evicts by recency, and
 * drives page navigation, history and image loading. load() either reuses a cached page or creates
 * a new one and asks the controller to fetch it. The controller's responses come back through
 * storePage and storeImage, and each of these calls loadNext to fetch the page's pending images
 * one at a time. A key vector keeps recency order, so the oldest keys go once more than 100 are
 * tracked. The object is also a thread that, while AppState.state is 48 and the current page isn't
 * done, sends the canvas event 128 every half second.
 */
package unnamed;

import com.quavovia.Roshan.AppState;
import com.quavovia.Roshan.Controller;
import com.quavovia.Roshan.DrawUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Screen;

public final class PageCache extends Thread {

    private Controller fetcher;
    private AppState canvas;
    /**
     * Holds both Page and CachedImage values in one key space; each reader casts to the type it
     * expects.
     */
    private Hashtable entries;
    /**
     * Recency order of keys, oldest first; trackKey moves a key to the end and trimCache evicts
     * from the front.
     */
    private Vector keys;

    /**
     * Written only on the prefetch path of load(): true when the page was already cached, false
     * when a fetch was requested.
     */
    public static boolean fromCache;
    /**
     * Layout metrics are computed in the constructor from AppState's screen and font sizes; being
     * static, they are shared and are overwritten by each construction.
     */
    public static int lineHeight;
    public static int textWidth;
    public static int viewHeight;
    public static int linesPerPage;
    public static int pageGap;
    public static int pageScrollHeight;
    public static int lineSpacing;
    public static int toolbarHeight;

    public Page currentPage = null;
    /**
     * Keys from makeKey of visited pages in order, with consecutive repeats skipped; back() pops
     * from the end.
     */
    public Vector history;
    public Vector prefetchUrls;
    public boolean done = false;

    public final synchronized void pageUp() {
        if (isLoaded()) {
            currentPage.pageUp();
        }
    }

    public final synchronized void pageDown() {
        if (isLoaded()) {
            currentPage.pageDown();
        }
    }

    public final synchronized void moveUp() {
        if (isLoaded()) {
            currentPage.moveUp();
        }
    }

    public final synchronized void moveDown() {
        if (isLoaded()) {
            currentPage.moveDown();
        }
    }

    public final synchronized void moveLeft() {
        if (isLoaded()) {
            currentPage.moveLeft();
        }
    }

    public final String[] getLinks() {
        if (isLoaded()) {
            return currentPage.getLinks();
        }
        return null;
    }

    public final synchronized Screen getScreen() {
        if (isLoaded()) {
            return currentPage.screen;
        }
        return null;
    }

    /**
     * Reports 1 until a page is loaded, so callers never see zero pages.
     */
    public final synchronized int getPageCount() {
        if (isLoaded()) {
            return currentPage.getPageCount();
        } else {
            return 1;
        }
    }

    public final boolean isLoaded() {
        if (currentPage != null) {
            return currentPage.loaded;
        }
        return false;
    }

    public final String getTitle() {
        if (currentPage != null && currentPage.title != null) {
            return currentPage.title;
        }
        return DrawUtil.getString(193);
    }

    public final boolean paint(Graphics g) {
        if (currentPage != null) {
            currentPage.paint(g);
        }
        return true;
    }

    public final synchronized void goTo(String link) {
        if (isLoaded()) {
            currentPage.goTo(link);
        }
    }

    /**
     * Drops the current entry and returns the key of the previous one, which has the "P" form for
     * pages with parameters; with one or no entries it returns null and leaves history as is.
     */
    public final String back() {
        synchronized (history) {
            if (history.size() > 1) {
                history.removeElementAt(history.size() - 1);
                return history.lastElement().toString();
            } else {
                return null;
            }
        }
    }

    public final void run() {
        while (true) {
            // Checked under the monitor that load() notifies on, so no wake-up falls between the
            // check and the wait.
            synchronized (this) {
                // Waits unless state 48 holds and the current page is still loading; in every
                // other case it blocks until load() notifies.
                if (AppState.state != 48
                        || currentPage == null
                        || currentPage.done) {
                    try {
                        wait();
                    } catch (Exception e) {
                    }
                    continue;
                }
            }
            try {
                Thread.sleep(500L);
            } catch (Exception e) {
            }
            canvas.handleEvent(128);
        }
    }

    private synchronized void prefetchLinks() {
        for (int i = 0; i < currentPage.lines.size(); i++) {
            String s = (String) currentPage.lines.elementAt(i);
            // Line prefixes match case-sensitively but the attribute name does not; for
            // url="a.html" the substring from index 5 skips url= and the opening quote, and the
            // end index drops the closing quote, giving a.html.
            if (s.startsWith("<prefetch")) {
                Vector v = DrawUtil.parseAttributes(s);
                for (int j = 0; j < v.size(); j++) {
                    s = (String) v.elementAt(j);
                    if (s.toLowerCase().startsWith("url=")) {
                        prefetchUrls.addElement(s.substring(5, s.length() - 1));
                    }
                }

            }
        }
    }

    /**
     * With add true, the key ends up last in recency order; with add false it is just forgotten.
     * Only the first matching copy is removed.
     */
    private synchronized void trackKey(String key, boolean add) {
        for (int i = 0; i < keys.size(); i++) {
            String existing = keys.elementAt(i).toString();
            if (existing.equals(key)) {
                keys.removeElementAt(i);
                break;
            }
        }
        if (add) {
            keys.addElement(key);
        }
    }

    /**
     * Replaces any existing entry and then trims; keys isn't touched, so the entry becomes
     * evictable only once trackKey has recorded its key.
     */
    private synchronized void putImage(CachedImage cached, String key) {
        if (entries.containsKey(key)) {
            entries.remove(key);
        }
        entries.put(key, cached);
        trimCache();
    }

    private synchronized void putPage(Page page) {
        String key = makeKey(page.url, page.params);

        if (entries.containsKey(key)) {
            entries.remove(key);
        }
        entries.put(key, page);
        trimCache();
    }

    /**
     * With checkExpiry, a page is reset and returned only when expiresAt is nonzero and not yet
     * past; otherwise it is removed from both the table and keys. Without checkExpiry, any stored
     * page is returned unchanged.
     */
    private synchronized Page findPage(String url, String params, boolean checkExpiry) {
        String key = makeKey(url, params);

        if (entries.containsKey(key)) {
            Page page = (Page) entries.get(key);
            if (checkExpiry) {
                if (page.expiresAt != 0L && page.expiresAt >= System.currentTimeMillis()) {
                    page.reset();
                } else {
                    entries.remove(key);
                    trackKey(key, false);
                    return null;
                }
            }
            return page;
        }

        return null;
    }

    public final synchronized CachedImage getImage(String key) {
        if (entries.containsKey(key)) {
            CachedImage cached = (CachedImage) entries.get(key);
            // An expiresAt of -1 marks an image that never expires (see storeImage).
            if (cached.expiresAt == -1 || cached.expiresAt > System.currentTimeMillis()) {
                return (CachedImage) entries.get(key);
            }
            entries.remove(key);
            trackKey(key, false);
        }
        return null;
    }

    public final synchronized void removeCurrent() {
        if (currentPage != null) {
            String key = makeKey(currentPage.url, currentPage.params);

            if (entries.containsKey(key)) {
                entries.remove(key);
            }
            // Because the entry was just removed, findPage misses and load builds a fresh Page and
            // requests it again.
            load(currentPage.url, currentPage.params, false, true);
        }
    }

    // Drops the oldest entries once more than 100 keys are tracked.
    private synchronized void trimCache() {
        while (keys.size() > 100) {
            String key = keys.firstElement().toString();
            if (entries.containsKey(key)) {
                entries.remove(key);
            }
            keys.removeElementAt(0);
        }
    }

    public final synchronized void cancelLoad() {
        // If the page text has arrived, only image and prefetch work stops; before that, the
        // controller is sent event 206 with the page's url and params instead.
        if (currentPage != null && !currentPage.done) {
            if (currentPage.loaded) {
                currentPage.done = true;
                currentPage.imagesDone = true;
                currentPage.pendingImages.removeAllElements();
                prefetchUrls.removeAllElements();
            } else {
                fetcher.sendEvent(currentPage.url, currentPage.params, 206, 0L);
            }
        }
    }

    /**
     * Issues at most one image fetch per call. Cached images are dropped from the front of the
     * pending list; the first missing one is fetched if the controller isn't busy, and then the
     * method returns. storeImage calls back here, so images load as a chain. If the controller is
     * busy, the url stays pending for the next call. imagesDone is set only once the list is
     * empty.
     */
    private synchronized void loadNext() {
        while (currentPage.pendingImages.size() > 0) {

            String url = currentPage.pendingImages.firstElement().toString();

            if (getImage(url) != null) {

                currentPage.pendingImages.removeElement(currentPage.pendingImages.firstElement());
                trackKey(url, true);

            } else {

                if (!fetcher.isBusy((short)922)) {

                    fetcher.fetchImage(url);
                    currentPage.pendingImages.removeElement(currentPage.pendingImages.firstElement());

                }

                trackKey(url, true);
                return;
            }
        }
        currentPage.imagesDone = true;
    }

    // Pages requested with parameters are keyed apart from plain URLs.
    private static String makeKey(String url, String params) {
        if (params != null) {
            return (new StringBuffer()).append("P").append(url).append(" ").append(params).toString();
        } else {
            return url;
        }
    }

    public final synchronized void load(String url, String params, boolean prefetch, boolean checkExpiry) {
        if (!prefetch) {
            prefetchUrls = new Vector();
            Page page = findPage(url, params, checkExpiry);
            if (page != null) {
                currentPage = page;
                canvas.refresh();
                loadNext();
                prefetchLinks();
            } else {
                currentPage = new Page(canvas, this, url, params);
                fetcher.request(1, url, params, null);
            }
            synchronized (this) {
                try {
                    // Wakes the run thread so it starts its half-second events for the new page;
                    // this monitor is already held, as notify requires.
                    notify();
                } catch (Exception exception) {
                }
            }
            String key = makeKey(url, params);
            if (history.size() == 0) {
                history.addElement(key);
            } else if (!key.equals(history.lastElement().toString())) {
                history.addElement(key);
            }
        } else if (findPage(url, null, checkExpiry) == null) {
            fetcher.request(1, url, null, null);
            fromCache = false;
        } else {
            fromCache = true;
        }
        // Both paths mark the key as most recent.
        trackKey(makeKey(url, params), true);
    }

    public final synchronized void storePage(String url, String params, byte data[], long ttl) {
        ByteArrayInputStream stream = new ByteArrayInputStream(data, 0, data.length);
        Vector v = DrawUtil.readLines(new InputStreamReader(stream));
        String key = makeKey(url, params);
        // A response for the current page fills that page in place and starts its images; any
        // other response becomes a new cached page built with null params.
        if (key.equals(makeKey(currentPage.url, currentPage.params))) {
            // A ttl of 60000 makes the page expire a minute after it is stored.
            currentPage.expiresAt = System.currentTimeMillis() + ttl;
            currentPage.lines = v;
            currentPage.layout(AppState.textFont);
            putPage(currentPage);
            loadNext();
        } else {
            Page page = new Page(canvas, this, url, null);
            page.expiresAt = System.currentTimeMillis() + ttl;
            page.lines = v;
            page.layout(AppState.textFont);
            putPage(page);
        }
        canvas.refresh();
    }

    /**
     * A missing or undecodable image still stores a CachedImage with a null image, so getImage
     * finds it and loadNext moves past that url instead of fetching it again.
     */
    public final synchronized void storeImage(String url, long ttl, byte data[]) {
        Image image = null;
        if (data != null) {
            try {
                image = Image.createImage(data, 0, data.length);
            } catch (Exception exception) {
                image = null;
            }
        }
        long expiresAt;
        if (ttl != -1) {
            expiresAt = System.currentTimeMillis() + ttl;
        } else {
            expiresAt = -1;
        }
        CachedImage cached = new CachedImage(image, expiresAt);
        putImage(cached, url);
        loadNext();
    }

    public PageCache(AppState canvas, Controller controller) {
        // Subtracts 4 twice from the width, so a 240-pixel screen gives a textWidth of 232.
        textWidth = AppState.screenWidth -4 -4;
        viewHeight = AppState.screenHeight -AppState.headerHeight -4;
        lineSpacing = AppState.font.getHeight() + 2;
        lineHeight = lineSpacing;
        // Integer division: with viewHeight 200, a fifth is 40, so pageScrollHeight is 120 and
        // pageGap is 80.
        pageScrollHeight = ((viewHeight / 5) * 3);
        pageGap = ((viewHeight / 5) * 2);
        // With a font height of 14, lineSpacing and lineHeight are 16, and linesPerPage is (200 -
        // 16) / 16 = 11.
        linesPerPage = (viewHeight - lineHeight) / lineSpacing;
        toolbarHeight = 28;
        history = new Vector();
        entries = new Hashtable();
        keys = new Vector();
        prefetchUrls = new Vector();

        this.canvas = canvas;
        fetcher = controller;
        // The thread starts after all fields are set; with no current page, its first loop blocks
        // in wait() until load() notifies.
        start();
    }
}
