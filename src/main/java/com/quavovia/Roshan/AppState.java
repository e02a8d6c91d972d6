/*
 * Serves as the full-screen canvas that every screen draws through, and keeps the layout sizes,
 * fonts and settings in static fields for other classes to read. The constructor measures the
 * screen and loads the stored settings. start() must follow it, because start() creates the page
 * cache, hands it to the Controller, schedules the Controller's polling on the shared Timer and
 * shows the splash. Soft keys and select become TimedActions on that Timer. Other keys go straight
 * to the top layer: dialog first, then popup, then the screen named by state. paint() draws the
 * same stack from the bottom up, screen first and overlays last, and the choices made here open
 * the forms, the page view and the settings record.
 */
package com.quavovia.Roshan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.CameraCapture;
import unnamed.ChatStore;
import unnamed.FileBrowser;
import unnamed.ItemData;
import unnamed.ItemList;
import unnamed.MediaEntry;
import unnamed.Packet;
import unnamed.PageCache;
import unnamed.ScrollList;

/**
 * The program's canvas: holds the layout, fonts and settings every screen reads, paints the
 * current screen with its popup menu and dialog over it, and hands the keys to that screen. The
 * soft keys and select run through TimedAction on the program's Timer.
 */
public final class AppState extends Canvas implements ActionHandler, CommandListener {
    
    // screens; PageCache reads 48 as the page view
    public static final int SPLASH = 0;
    /**
     * These are values of state. LINKS is the page view with the link list over it, so paint still
     * draws the page underneath.
     */
    public static final int MENU = 1;
    public static final int FORM = 2;
    public static final int FILES = 3;
    public static final int CAMERA = 4;
    public static final int PAGES = 48;
    public static final int LINKS = 49;
    
    /**
     * This is the first page requested when the page view is opened from main menu choice 2 in
     * choose().
     */
    public static final String START_PAGE = "index.txt";
    
    // the forms that open from the forms entry of the main menu
    private static final int[] FORM_KINDS = {9, 14, 17, 18, 22, 23, 30, 36, 40, 41, 43, 49, 52, 53, 54, 57};
    /**
     * There are seven entries. choose() maps index 0 to the file browser, 1 to the camera, 2 to
     * the page view, 3 to the forms popup, and 4 to 6 to MENU_FORMS[index - 4]; openForm also
     * turns these labels into each form's options.
     */
    private static final String[] MENU_LABELS = {DrawUtil.text(280), DrawUtil.text(292), DrawUtil.text(193), "Forms", "Settings", "Profile", "About"};
    /**
     * This is indexed by main-menu choice minus 4, so the three forms line up with the last three
     * labels: 4 opens form 15, 5 opens form 13 and 6 opens form 1.
     */
    private static final int[] MENU_FORMS = {15, 13, 1};
    
    public static int screenWidth;
    public static int screenHeight;
    public static int lineHeight;
    /**
     * This is the screen height less the title and soft key bars. With a 16 px font on a 320 px
     * screen it is 320 - 22 - 20 = 278.
     */
    public static int contentHeight;
    public static int titleHeight;
    public static int headerHeight;
    public static int statusBarHeight;
    public static int softKeyBarHeight;
    public static int bottomBarHeight;
    public static int listBottom;
    /**
     * The profile form (kind 13) sets this to 2 when check 306 is on, else to 1 when check 148 is
     * on, else to 0.
     */
    public static int mode = 1;
    /**
     * paint and the key handlers read state. activeScreen changes only in setScreen, while
     * closeDialog and choosePageMenu set state alone.
     */
    public static int state = SPLASH;
    public static int deviceType;
    public static int activeScreen = SPLASH;
    public static int dialogAction = CAMERA;
    public static int errorIcon = 43;
    public static int errorKind = 43;
    public static Font font;
    public static Font itemFont;
    public static Font textFont;
    public static Font selectedFont;
    // measures text in the program's font where no screen Graphics is at hand
    public static Graphics textGraphics;
    /**
     * Settings keys in use here: 1 is set by form 23, 2 and 3 are the server host and port the
     * Controller connects to, and 5, 7 and 8 come from the checks of form 15.
     */
    public static Packet settings;
    public static String version = "1.0";
    public static String platform;
    public static String defaultName = "";
    public static boolean extended = true;
    
    public Display display;
    public Form cameraForm;
    /**
     * Controller.connect sets this only while the socket is opening; when it is non-null it is
     * painted over everything else.
     */
    public ItemList progress;
    public PageCache pages;
    public Controller controller;
    /**
     * This is the drop-down over the screen. popupKind tells which menu it is: 0 is the main menu,
     * 1 the forms list and 2 the page view's menu.
     */
    public ItemList popup;
    /**
     * The dialog sits above the popup. It takes up and down, and any soft key or select closes it.
     */
    public ItemList dialog;
    public ScrollList form;
    public FileBrowser files;
    public CameraCapture camera;
    public ItemList links;
    public MediaEntry sound;
    /**
     * The Controller's polling and every TimedAction run on this one Timer thread, so they never
     * run at the same time as each other.
     */
    public Timer timer = new Timer();
    private Command okCommand = new Command("OK", Command.OK, 1);
    private Command backCommand = new Command("Back", Command.BACK, 2);
    /**
     * commandAction compares this by identity, and it is the only command that leaves the camera
     * form showing.
     */
    Command captureCommand = new Command("Capture", Command.OK, 1);
    private ItemList splash;
    /**
     * This is created each time the page view is opened from the main menu; openPage writes the
     * page title into it.
     */
    private ItemList status;
    private TextBox textBox;
    private int popupKind;
    /**
     * dialogReturn is the state restored when the dialog closes. formReturn is the screen shown
     * after a form is saved or left.
     */
    private int dialogReturn;
    private int formReturn;
    
    public AppState(MIDlet midlet) {
        // Full-screen mode is set before the size is read, so screenWidth and screenHeight cover
        // the whole display.
        setFullScreenMode(true);
        display = Display.getDisplay(midlet);
        screenWidth = getWidth();
        screenHeight = getHeight();
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        itemFont = font;
        textFont = font;
        selectedFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // A 1x1 off-screen image gives a Graphics that text can be measured with before any paint
        // call.
        textGraphics = Image.createImage(1, 1).getGraphics();
        textGraphics.setFont(font);
        lineHeight = font.getHeight();
        titleHeight = lineHeight + 6;
        headerHeight = lineHeight + 6;
        statusBarHeight = lineHeight;
        softKeyBarHeight = lineHeight + 4;
        bottomBarHeight = lineHeight + 6;
        contentHeight = screenHeight - titleHeight - softKeyBarHeight;
        listBottom = headerHeight;
        // String.valueOf turns a missing property into the string "null", so the indexOf below
        // cannot throw.
        platform = String.valueOf(System.getProperty("microedition.platform"));
        deviceType = platform.indexOf("Ericsson") >= 0 ? 1 : 0;
        // The settings are loaded before anything that reads them: the forms and the Controller's
        // connect.
        loadSettings();
        cameraForm = new Form(DrawUtil.text(292));
        cameraForm.addCommand(captureCommand);
        cameraForm.addCommand(backCommand);
        cameraForm.setCommandListener(this);
    }
    
    // the splash with the start-up sound, then the menu; the server is polled on the Timer
    public void start(Controller controller) {
        // The cache must exist and be handed to the Controller before the first poll, 200 ms
        // later, because dispatch stores every answer into controller.cache.
        this.controller = controller;
        pages = new PageCache(this, controller);
        controller.cache = pages;
        timer.schedule(new RefreshTask(controller), 200, 200);
        splash = new ItemList(this, 4, "v" + version);
        splash.startAnimation();
        state = SPLASH;
        sound = new MediaEntry(resource("/start.wav"));
        sound.start();
        // This runs select (action 3) after 2 s, which stops the splash and opens the menu.
        // keyPressed ignores keys during SPLASH, so this timer is the only way past the splash.
        timer.schedule(new TimedAction(this, 3), 2000);
    }
    
    /**
     * Copies a bundled resource into memory one byte at a time. When the resource is absent,
     * getResourceAsStream gives null, read() throws, and the catch returns null.
     */
    public static byte[] resource(String name) {
        try {
            InputStream in = AppState.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                out.write(b);
            }
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }
    
    // the settings, kept in Packet's wire form in one record
    private static void loadSettings() {
        // The defaults go in first, so every key has a value when the store is empty or
        // unreadable. A stored record replaces the whole packet with the first packet parsed from
        // record 1.
        settings = new Packet();
        settings.add(new Packet((short) 1, ""));
        settings.add(new Packet((short) 2, "localhost"));
        settings.add(new Packet((short) 3, "7000"));
        settings.add(new Packet((short) 5, 0));
        settings.add(new Packet((short) 6, "en"));
        settings.add(new Packet((short) 7, 0));
        settings.add(new Packet((short) 8, 0));
        try {
            RecordStore store = RecordStore.openRecordStore("settings", true);
            if (store.getNumRecords() > 0) {
                settings = Packet.parse(store.getRecord(1))[0];
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
    
    /**
     * Record 1 is overwritten when the store has records, else it is added, so the settings always
     * live in record 1. Any failure is dropped and the settings stay only in memory.
     */
    public static void saveSettings() {
        try {
            byte[] b = settings.serialize();
            RecordStore store = RecordStore.openRecordStore("settings", true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, b, 0, b.length);
            } else {
                store.addRecord(b, 0, b.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
    
    public static int fontHeight(Graphics g) {
        return g.getFont().getHeight();
    }
    
    public static int textHeight(Graphics g) {
        return fontHeight(g);
    }
    
    public static int getSetting(int n) {
        return ChatStore.read(false, n);
    }
    
    public static int getFlag(int n) {
        return ChatStore.read(true, n);
    }
    
    public static Object[] prepareAudio(byte[] data) {
        return new Object[] {"audio/x-wav", new ByteArrayInputStream(data)};
    }
    
    /**
     * Each refresh variant below repaints the whole canvas and ignores its area argument.
     */
    public void refresh(int area) {
        repaint();
    }
    
    public void refresh() {
        repaint();
    }
    
    public void update(int area) {
        repaint();
    }
    
    public void scheduleRepaint(int area) {
        repaint();
    }
    
    // 128: the page view's tick while a page or its images are coming
    public void handleEvent(int event) {
        // A page counts as done only once its images are done. done is what stops paint drawing
        // the status line.
        if (event == 128 && pages.currentPage.imagesDone) {
            pages.currentPage.done = true;
        }
        repaint();
    }
    
    /**
     * back is the state closeDialog returns to; MENU also rebuilds the main menu popup.
     */
    public void showDialog(String text, int icon, String title, int back, int kind, int x) {
        ItemList d = new ItemList(kind, title, false);
        d.appendWrappedText(text);
        dialogReturn = back;
        dialog = d;
        repaint();
    }
    
    void setScreen(int screen) {
        state = screen;
        activeScreen = screen;
        // Changing screen drops any popup, so a popup never outlives its screen; MENU then builds
        // a fresh main menu.
        popup = null;
        if (screen == MENU) {
            popup = menu(MENU_LABELS, 0);
        } else if (screen == PAGES) {
            // wakes the cache's worker, which sleeps while the page view is not shown
            synchronized (pages) {
                pages.notify();
            }
        }
    }
    
    private ItemList menu(String[] labels, int kind) {
        // The title follows the kind: the forms label for kind 1, the page title for kind 2, else
        // the version.
        ItemList list = new ItemList(-1, kind == 1 ? MENU_LABELS[3] : kind == 2 ? pages.getTitle() : "v" + version);
        for (int i = 0; i < labels.length; i++) {
            list.addItem(labels[i], null);
        }
        list.resetScroll();
        // popupKind is stored here so tertiaryAction knows how to read the chosen index of this
        // popup.
        popupKind = kind;
        return list;
    }
    
    protected void paint(Graphics g) {
        // The clip is reset before and after the screen paints, because the screens may narrow it
        // and the overlays need the full screen.
        g.setClip(0, 0, screenWidth, screenHeight);
        if (state == SPLASH) {
            splash.paint(g, true);
        } else if (state == FORM) {
            form.paint(g);
        } else if (state == FILES) {
            files.paint(g);
        } else if (state == CAMERA) {
            camera.paint(g);
        } else if (state == PAGES || state == LINKS) {
            pages.paint(g);
        } else {
            DrawUtil.drawBackground(g, 0, 0, 2, screenWidth, screenHeight, false, true);
        }
        if (state == LINKS) {
            links.paintList(g);
        } else if (state == PAGES && pages.currentPage != null && !pages.currentPage.done) {
            status.paint(g, false);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        // The overlays are drawn last in a fixed order: popup, then dialog, then connection
        // progress on top.
        if (popup != null) {
            popup.paintDropdown(g, 2, softKeyBarHeight);
        }
        if (dialog != null) {
            dialog.paintMenu(g, 0);
        }
        if (progress != null) {
            progress.paint(g, true);
        }
    }
    
    protected void keyPressed(int key) {
        if (state == SPLASH) {
            return;
        }
        // Raw codes -6 and -7/-8 are the soft keys: -6 becomes action 1 (primary) and the other
        // two become action 2. Like FIRE below, they run on the Timer with no delay rather than on
        // this event thread.
        if (key == -6 || key == -7 || key == -8) {
            timer.schedule(new TimedAction(this, key == -6 ? 1 : 2), 0);
            return;
        }
        int action = getGameAction(key);
        if (action == FIRE) {
            timer.schedule(new TimedAction(this, 3), 0);
            return;
        }
        // Only the top layer gets movement keys: dialog first, then popup, then the screen in
        // state.
        if (dialog != null) {
            if (action == UP) {
                dialog.selectPrevious();
            } else if (action == DOWN) {
                dialog.selectNext();
            }
        } else if (popup != null) {
            movePopup(action);
        } else if (state == FORM) {
            if (action == UP) {
                form.selectPrevious();
            } else if (action == DOWN) {
                form.selectNext();
            }
        } else if (state == FILES) {
            moveFiles(action);
        } else if (state == PAGES) {
            movePage(key, action);
        } else if (state == LINKS) {
            if (action == UP) {
                links.moveUp();
            } else if (action == DOWN) {
                links.moveDown();
            }
        }
        repaint();
    }
    
    private void movePopup(int action) {
        if (action == UP) {
            popup.stepHighlightUp();
        } else if (action == DOWN) {
            popup.stepHighlightDown();
        } else if (action == LEFT) {
            popup.retreatHighlight();
        } else if (action == RIGHT) {
            popup.advanceHighlight();
        }
    }
    
    private void moveFiles(int action) {
        if (action == UP) {
            files.moveUp();
        } else if (action == DOWN) {
            files.moveDown();
        } else if (action == LEFT) {
            files.scrollImageLeft();
        } else if (action == RIGHT) {
            files.scrollImageRight();
        }
    }
    
    // * and # page up and down
    private void movePage(int key, int action) {
        // Right has no effect in the page view.
        if (key == KEY_STAR) {
            pages.pageUp();
        } else if (key == KEY_POUND) {
            pages.pageDown();
        } else if (action == UP) {
            pages.moveUp();
        } else if (action == DOWN) {
            pages.moveDown();
        } else if (action == LEFT) {
            pages.moveLeft();
        }
    }
    
    // left soft key: a popup or dialog's choice, the page view's menu, else as select
    public void primaryAction() {
        if (state == PAGES && popup == null && dialog == null) {
            // The order must match choosePageMenu: 0 opens the links, 1 reloads, 2 cancels and 3
            // opens the input screen.
            popup = menu(new String[] {"Links", "Reload", "Cancel", "Input"}, 2);
            repaint();
        } else {
            tertiaryAction();
        }
    }
    
    // right soft key: back
    public void secondaryAction() {
        if (dialog != null) {
            closeDialog();
        } else if (popup != null) {
            // Back from the forms list returns to the main menu. Back from the page menu only
            // closes it, and the main menu popup stays open.
            if (popupKind == 1) {
                setScreen(MENU);
            } else if (popupKind == 2) {
                popup = null;
            }
        } else if (state == FORM) {
            formBack();
        } else if (state == FILES && files.mode == 1) {
            // Leaving an opened picture returns to browsing and drops its bytes, so openForm(30)
            // no longer takes them as the picture.
            files.mode = 0;
            files.imageBytes = null;
            files.message = DrawUtil.text(238);
        } else if (state == FILES || state == CAMERA) {
            setScreen(MENU);
        } else if (state == PAGES) {
            // back() gives the previous page key, or null when the history is empty. A key of the
            // form "Pa.txt x=1" opens a.txt with params "x=1"; any other key is a url alone.
            String key = pages.back();
            if (key == null) {
                setScreen(MENU);
            } else if (key.startsWith("P") && key.indexOf(' ') > 0) {
                openPage(key.substring(1, key.indexOf(' ')), key.substring(key.indexOf(' ') + 1));
            } else {
                openPage(key, null);
            }
        } else if (state == LINKS) {
            setScreen(PAGES);
        }
        repaint();
    }
    
    // select
    public void tertiaryAction() {
        if (dialog != null) {
            closeDialog();
        } else if (popup != null) {
            // The chosen index is read and the popup cleared before choose, because choose may set
            // a new popup (the forms list), which clearing afterwards would wipe.
            int choice = popup.mode;
            popup = null;
            choose(popupKind, choice);
        } else if (state == SPLASH) {
            splash.stopAnimation();
            setScreen(MENU);
        } else if (state == FORM) {
            formSelect();
        } else if (state == FILES) {
            files.activate();
        } else if (state == PAGES) {
            // This follows the link that has the page's focus, when the page has links.
            String[] labels = pages.getLinks();
            if (labels != null && labels.length > 0) {
                pages.goTo(labels[pages.currentPage.focus]);
            }
        } else if (state == LINKS) {
            setScreen(PAGES);
            // Each link item's header is its url.
            pages.goTo(((Packet) links.items.elementAt(links.selectedIndex)).header);
        }
        repaint();
    }
    
    private void closeDialog() {
        dialog = null;
        // MENU goes through setScreen so its popup is rebuilt. Any other state is restored
        // directly, leaving its screen as it was.
        if (dialogReturn == MENU) {
            setScreen(MENU);
        } else {
            state = dialogReturn;
        }
    }
    
    private void choose(int kind, int choice) {
        if (kind == 1) {
            // Kind 1 is the forms list, whose index picks from FORM_KINDS; with no kind matched,
            // the choice is an index into the main menu.
            openForm(FORM_KINDS[choice], MENU);
        } else if (kind == 2) {
            choosePageMenu(choice);
        } else if (choice == 0) {
            // The file browser is created and started once and then reused on later visits.
            if (files == null) {
                files = new FileBrowser(this);
                files.start();
            }
            setScreen(FILES);
        } else if (choice == 1) {
            openCamera();
        } else if (choice == 2) {
            setScreen(PAGES);
            status = new ItemList(this, 5, pages.getTitle());
            openPage(START_PAGE, null);
        } else if (choice == 3) {
            // The forms popup lists the form numbers themselves, in FORM_KINDS order.
            String[] labels = new String[FORM_KINDS.length];
            for (int i = 0; i < labels.length; i++) {
                labels[i] = String.valueOf(FORM_KINDS[i]);
            }
            popup = menu(labels, 1);
        } else {
            openForm(MENU_FORMS[choice - 4], MENU);
        }
    }
    
    private void choosePageMenu(int choice) {
        if (choice == 0 && pages.getLinks() != null) {
            String[] labels = pages.getLinks();
            Vector items = new Vector();
            for (int i = 0; i < labels.length; i++) {
                items.addElement(new Packet(labels[i], null, false));
            }
            links = new ItemList(pages.getTitle(), 0, screenHeight / 2, 0, screenWidth - 8, items, 0);
            // The page's focus is handed to the list before restoreSelection.
            links.maxHeight = pages.currentPage.focus;
            links.restoreSelection();
            // With no links the view stays on the page.
            state = items.size() > 0 ? LINKS : PAGES;
        } else if (choice == 1) {
            pages.removeCurrent();
        } else if (choice == 2) {
            // Setting done as well as cancelling hides the status line at once.
            pages.cancelLoad();
            pages.currentPage.done = true;
        } else if (choice == 3 && pages.getScreen() != null) {
            // The page's own input screen takes over; its OK returns through commandAction, which
            // submits the page.
            display.setCurrent(pages.getScreen());
        }
    }
    
    // loads a page and starts the prefetches that it names
    public void openPage(String url, String params) {
        pages.load(url, params, false, true);
        // This drains the prefetch queue the load just filled, loading each url with its prefetch
        // flag set until the queue is empty.
        while (pages.prefetchUrls.size() > 0) {
            String prefetch = pages.prefetchUrls.firstElement().toString();
            pages.prefetchUrls.removeElementAt(0);
            pages.load(prefetch, null, true, true);
        }
        status.setMessage(pages.getTitle());
    }
    
    private void openCamera() {
        cameraForm.deleteAll();
        try {
            camera = new CameraCapture(this);
            setScreen(CAMERA);
            display.setCurrent(cameraForm);
        } catch (Exception e) {
            // When the camera cannot be opened, an error dialog appears that returns to the menu.
            showDialog(e.toString(), errorIcon, DrawUtil.text(120), MENU, 2, -1);
        }
    }
    
    // the server could not be reached: form 22 with the error and the address to try again
    public void connectionFailed(String error) {
        // Form 22 returns to whatever state failed. It shows the error, fitted to the width, as
        // its title, and saving it stores the address and reconnects.
        openForm(22, state, error);
        repaint();
    }
    
    private void openForm(int kind, int back) {
        // The profile picture is the camera's last image if there is one, else the file browser's,
        // else the bundled blank. It is preset in ScrollList.lastChoice with the default name
        // before the form is built.
        if (kind == 30) {
            byte[] picture = resource("/blank.png");
            if (camera != null && camera.imageData != null) {
                picture = camera.imageData;
            } else if (files != null && files.imageBytes != null) {
                picture = files.imageBytes;
            }
            ScrollList.lastChoice = new Packet();
            ScrollList.lastChoice.add(new Packet((short) 1, defaultName));
            ScrollList.lastChoice.add(new Packet((short) 3, picture));
        }
        // Every form other than 22 gets the platform string as its text.
        openForm(kind, back, platform);
    }
    
    private void openForm(int kind, int back, String text) {
        Vector options = new Vector();
        for (int i = 0; i < MENU_LABELS.length; i++) {
            options.addElement(new Packet(MENU_LABELS[i], i, false, 0));
        }
        // Form 22 is titled with its text cut to the screen width less 4 px; every other form is
        // titled with its number.
        form = new ScrollList(kind == 22 ? DrawUtil.fitText(text, screenWidth - 4, textGraphics) : String.valueOf(kind), kind, text, options);
        // the forms that save the server address show the one in the settings
        if (kind == 15 || kind == 22) {
            // Host and port are read from settings keys 2 and 3, the same ones the Controller
            // connects to.
            form.setValues(settings.getString((short) 2), settings.getString((short) 3));
        }
        formReturn = back;
        setScreen(FORM);
    }
    
    private void formSelect() {
        int i = form.getSelectedIndex();
        int type = form.getRowType(i);
        // Rows of type 0, 1, 3 and 9 are edited in a 256-character TextBox, masked as a password
        // for type 1; the text returns through commandAction.
        if (type == 0 || type == 1 || type == 3 || type == 9) {
            textBox = new TextBox(form.getRowLabel(i), form.getRowText(i), 256, type == 1 ? TextField.PASSWORD : TextField.ANY);
            textBox.addCommand(okCommand);
            textBox.addCommand(backCommand);
            textBox.setCommandListener(this);
            display.setCurrent(textBox);
        } else if (type == 6) {
            // Type 6 rows are checkboxes and toggle in place.
            form.setRowChecked(i, !form.isRowChecked(i));
        } else if (type == 12) {
            // A type 12 row edits in two steps: the first select sets checked to begin editing,
            // and the second commits the edit and clears it.
            ItemData row = (ItemData) form.rows.elementAt(i);
            if (row.checked) {
                form.commitEdit(i);
            }
            row.checked = !row.checked;
        } else if (type == 5 || type == 10) {
            // Types 5 and 10 save the form and leave it.
            storeForm();
            setScreen(formReturn);
        }
    }
    
    private void formBack() {
        ItemData row = (ItemData) form.rows.elementAt(form.getSelectedIndex());
        // Back from a type 12 row that is being edited reverts the edit and stays on the form. Any
        // other back leaves without saving.
        if (row.type == 12 && row.checked) {
            form.revertEdit(form.getSelectedIndex());
            row.checked = false;
        } else {
            setScreen(formReturn);
        }
    }
    
    // each value goes back where the form read it from
    private void storeForm() {
        int kind = form.kind;
        if (kind == 15 || kind == 22) {
            // Host and port are read from the entry rows labelled text(328) and text(227);
            // settings.add is called with keys 2 and 3 again.
            settings.add(new Packet((short) 2, formValue(328)));
            settings.add(new Packet((short) 3, formValue(227)));
        }
        if (kind == 15) {
            settings.add(new Packet((short) 8, formCheck(252) ? 1 : 0));
            settings.add(new Packet((short) 5, formCheck(27) ? 1 : 0));
            settings.add(new Packet((short) 7, formCheck(184) ? 1 : 0));
        } else if (kind == 13) {
            Controller.userName = formValue(285);
            Controller.displayName = formValue(233);
            mode = formCheck(306) ? 2 : formCheck(148) ? 1 : 0;
        } else if (kind == 14 || kind == 40) {
            defaultName = formValue(199);
        } else if (kind == 23) {
            settings.add(new Packet((short) 1, formValue(357)));
        } else if (kind == 17 && extended) {
            ChatStore.write(true, 15, formCheck(46) ? 2 : 1);
        }
        // The settings are written after every form save, even for kinds that change none of them.
        saveSettings();
        if (kind == 15 || kind == 22) {
            // reconnect closes the socket and clears failed, so the next queued request connects
            // to the address just saved.
            controller.reconnect();
        }
    }
    
    // the entry row under the label text(label)
    private String formValue(int label) {
        for (int i = 0; i < form.getRowCount(); i++) {
            // Type 0 and 1 rows (plain and password entries) match by label. An empty row gives
            // "".
            if (form.getRowType(i) <= 1 && DrawUtil.text(label).equals(form.getRowLabel(i))) {
                return form.getRowText(i) == null ? "" : form.getRowText(i);
            }
        }
        return "";
    }
    
    // the check row named text(name)
    private boolean formCheck(int name) {
        for (int i = 0; i < form.getRowCount(); i++) {
            // A check row is matched by its text, not by its label. A missing row reads as
            // unchecked.
            if (form.getRowType(i) == 6 && DrawUtil.text(name).equals(form.getRowText(i))) {
                return form.isRowChecked(i);
            }
        }
        return false;
    }
    
    public void commandAction(Command c, Displayable d) {
        // Capture returns before setCurrent, so the camera form stays shown for more captures.
        if (c == captureCommand) {
            camera.start();
            return;
        }
        // Any other command on the camera form closes the camera and goes back to the menu.
        if (d == cameraForm) {
            camera.close();
            setScreen(MENU);
        } else if (c.getCommandType() == Command.OK && d == textBox) {
            // OK in the text box writes the typed text into the selected row. Back leaves the row
            // unchanged.
            form.setRowText(form.getSelectedIndex(), textBox.getString());
        } else if (c.getCommandType() == Command.OK) {
            // Any other OK comes from the page's input screen and submits that page.
            pages.currentPage.submit();
        }
        // Every path except capture gives the display back to this canvas.
        display.setCurrent(this);
        repaint();
    }
    
}
