/*
 * Keeps a Vector of rows and paints them in several layouts: a centred menu of wrapped text, a
 * dropdown popup anchored above the bottom edge, a paged list sized by PageCache, and a progress
 * box or bottom strip whose cells or icon advance one step per paint. Each constructor sets up the
 * geometry for one layout, and the same int fields carry different meanings depending on which
 * constructor and paint method are used; topIndex, for example, is a pixel width or height in some
 * paths and the first visible row in paintList. The add methods lock items, append a row and grow
 * panelWidth. The navigation methods move the window and highlight indices that the paint methods
 * read. startAnimation runs run() on a new thread that requests repaints until stopAnimation
 * clears worker.
 */
package unnamed;

import com.quavovia.Roshan.AppState;
import com.quavovia.Roshan.DrawUtil;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scrollable list widget used for menus, popup lists, dialogs and a progress
 * indicator. Animated modes run a thread that periodically requests repaints.
 */
public final class ItemList implements Runnable {

    /**
     * Rows shown by the list. Most add methods store Packet rows. appendWrappedText stores
     * whatever DrawUtil.splitText returns, and paintMenu draws those rows through toString.
     */
    public Vector items;
    /**
     * Dropdown width in pixels, which only grows through setTitle and updatePanelWidth and is
     * capped at maxHeight. The AppState constructor stores the progress box's top y here instead,
     * and paintMenu uses it as the right-edge inset of its scroll arrows.
     */
    int panelWidth;
    /**
     * Width cap for panelWidth in the first constructor, which sets it to three quarters of the
     * screen width. It is the box or strip height in the AppState constructor and the body height
     * in appendWrappedText. paintList draws icon 1 on the row whose index equals it.
     */
    public int maxHeight;
    public String title;
    /**
     * In the AppState constructor and paint this selects the layout (1 to 5). In the dropdown,
     * highlight and isCurrentMarked paths it is the index of the highlighted row.
     */
    public int mode;
    /**
     * First visible row for the PageCache-paged methods (moveUp, moveDown, paintList). It is the
     * dropdown body height after afterItemAdded, and the box or menu width in the other two public
     * constructors.
     */
    private int topIndex;
    /**
     * Last visible row in the PageCache-paged methods, but first visible row in the dropdown and
     * highlight methods. The AppState constructor uses it as the text line height.
     */
    private int bottomIndex;
    /**
     * Selected row for moveUp, moveDown and paintList. In the dropdown, menu and highlight methods
     * it is the last visible row. The AppState constructor uses it as the box's vertical centre y.
     */
    public int selectedIndex;
    /**
     * Body height rounded to whole rows in the first constructor, and menu width in the second. In
     * the AppState constructor it is the number of 16 px progress cells, and paintList uses it as
     * the list width.
     */
    public int cellCount;
    private int itemHeight;
    private int headerHeight;
    private int visibleRows;
    /**
     * Step counter for drawCells, and the icon number for the mode 5 strip. paintList uses it as
     * the y coordinate that the list is aligned to.
     */
    public int frame;
    /**
     * run keeps looping only while this still refers to the running thread. volatile lets the loop
     * see stopAnimation's change without taking the lock.
     */
    private volatile Thread worker;
    private AppState screen;
    /**
     * Set once the mode 5 strip background and text are painted, so incremental paints redraw only
     * the icon. setMessage clears it to force a full redraw.
     */
    public boolean headerDrawn;

    private int getIcon(int n) {
        // The Packet's length field holds the icon number. A value of -1 means no icon, and
        // paintDropdown then reserves no space for one.
        return ((Packet) items.elementAt(n)).length;
    }

    private boolean isMarked(int n) {
        // A true value makes paintDropdown draw a checkbox at the row's right edge and shift the
        // trailing text left.
        return ((Packet) items.elementAt(n)).enabled;
    }

    public String getTrailingText(int n) {
        // A non-null value is drawn right-aligned. Only when it is null does paintDropdown fall
        // back to the action label box.
        return ((Packet) items.elementAt(n)).label;
    }

    /** Whether item n is drawn in the highlight colour. */
    public boolean isHighlighted(int n) {
        // addItemWithTag, insertItem and replaceItem store align 1, so their rows use the normal
        // colours.
        return ((Packet) items.elementAt(n)).align == 2;
    }

    public int getItemKind(int n) {
        return ((Packet) items.elementAt(n)).wrapWidth;
    }

    /** Scroll window top to show selected item. */
    private void adjustTopIndex() {
        // Makes the PageCache window end on bottomIndex. Example: with linesPerPage 5 and
        // bottomIndex 7, topIndex becomes 3, showing rows 3 to 7; with bottomIndex 2 it becomes 0.
        if (bottomIndex - (PageCache.linesPerPage - 1) > 0)
            topIndex = bottomIndex - (PageCache.linesPerPage - 1);
        else
            topIndex = 0;
    }

    /** Adjust bottom index when top changes. */
    private void adjustBottomIndex() {
        // Makes the window start at topIndex, stopping at the last item. Example: with 10 items,
        // linesPerPage 5 and topIndex 3, bottomIndex becomes 7; with topIndex 6 the sum 10 reaches
        // 9, so bottomIndex becomes 9.
        if (topIndex + (PageCache.linesPerPage - 1) >= items.size() - 1)
            bottomIndex = items.size() - 1;
        else
            bottomIndex = topIndex + (PageCache.linesPerPage - 1);
    }

    /** Snap selection to valid range. */
    private void clampSelectedIndex() {
        // In the dropdown and highlight paths, bottomIndex is the first visible row, and this sets
        // selectedIndex to the last visible row. Example: with visibleRows 5 and bottomIndex 3,
        // selectedIndex becomes 7. When all items fit, selectedIndex becomes the last item.
        if (items.size() <= visibleRows)
            selectedIndex = items.size() - 1;
        else
            selectedIndex = bottomIndex + visibleRows - 1;
    }

    /** Moves the selection up, wrapping to the last item. */
    public void moveUp() {
        // Works on the PageCache window. Moving up from the window's first row either scrolls the
        // window up by one row or, at row 0, wraps. Example of the wrap: with 10 items and
        // linesPerPage 5, the selection becomes 9 and the window becomes 5 to 9.
        if (selectedIndex == topIndex) {
            if (topIndex == 0) {
                selectedIndex = items.size() - 1;
                bottomIndex = items.size() - 1;
                adjustTopIndex();
            } else {
                selectedIndex--;
                topIndex--;
                adjustBottomIndex();
            }
        } else {
            selectedIndex--;
        }
    }

    /** Moves the selection down, wrapping to the first item. */
    public void moveDown() {
        // Moving down from the window's last row either scrolls the window down by one row or, at
        // the last item, wraps to row 0 with the window starting there.
        if (selectedIndex == bottomIndex) {
            if (bottomIndex != items.size() - 1) {
                selectedIndex++;
                bottomIndex++;
                adjustTopIndex();
            } else {
                topIndex = 0;
                selectedIndex = 0;
                adjustBottomIndex();
            }
        } else {
            selectedIndex++;
        }
    }

    /** Resets the scroll position to the top. */
    public void resetScroll() {
        // Both blocks lock the same monitor; Java monitors are reentrant, so the inner block does
        // not block. Because bottomIndex is zeroed first, the inner test sees 0. A non-negative
        // selectedIndex is left unchanged, while a negative one sets bottomIndex to 1 and
        // selectedIndex to 0. The highlight then goes to row 0, and clampSelectedIndex recomputes
        // the last visible row.
        synchronized (this) {
            bottomIndex = 0;
            synchronized (this) {
                if (selectedIndex >= 0) {
                    if (bottomIndex > 0) {
                        bottomIndex = 0;
                        selectedIndex--;
                    }
                } else {
                    bottomIndex++;
                    selectedIndex = 0;
                }
                mode = 0;
            }
            clampSelectedIndex();
        }
    }

    private String getActionLabel(int n) {
        return ((Packet) items.elementAt(n)).hint;
    }

    /** Whether the current item is marked. */
    public boolean isCurrentMarked() {
        // The current row is the one at index mode. An empty list returns false before elementAt
        // could throw.
        if (items.size() != 0)
            return isMarked(mode);
        return false;
    }

    /** Move selection down. */
    public boolean selectNext() {
        // Shifts the whole window down one row by moving its first and last rows together. It
        // refuses when the last visible row is already the last item.
        if (selectedIndex != items.size() - 1) {
            bottomIndex++;
            selectedIndex++;
            return true;
        }
        return false;
    }

    /** Move selection up. */
    public boolean selectPrevious() {
        // Shifts the whole window up one row. It refuses when the window already starts at row 0.
        if (bottomIndex == 0) return false;
        bottomIndex--;
        selectedIndex--;
        return true;
    }

    /**
     * Selects the row index stored in maxHeight. Rows inside the first page keep the window at the
     * top; later rows put the selection on the window's last line. Example: with linesPerPage 5
     * and maxHeight 7, bottomIndex becomes 7 and topIndex 3.
     */
    public void restoreSelection() {
        selectedIndex = maxHeight;
        if (selectedIndex >= PageCache.linesPerPage) {
            bottomIndex = selectedIndex;
            adjustTopIndex();
        } else {
            topIndex = 0;
            adjustBottomIndex();
        }
    }

    /**
     * Page-down for the dropdown highlight, locked on items like the add methods. If the highlight
     * is above the second-to-last visible row, it jumps to the last visible row and the window
     * moves down one. Example: with visibleRows 5, 12 items, window 0 to 4 and highlight 1, the
     * highlight becomes 4 and the window 1 to 5. With fewer items than visibleRows, the highlight
     * goes to the last item.
     */
    public void advanceHighlight() {
        synchronized (items) {
            if (items.size() >= visibleRows) {
                if (mode != selectedIndex - 1 && mode != items.size() - 1 && selectedIndex != items.size() - 1) {
                    mode = selectedIndex;
                    bottomIndex++;
                    clampSelectedIndex();
                } else {
                    // A new page starts right after the old last visible row, and the highlight
                    // lands on that page's second-to-last row. Example: window 0 to 4 becomes 5 to
                    // 9 with highlight 8. If the page would run past the end, the window instead
                    // ends on the last item and the highlight goes there; with 12 items, a page
                    // starting at 10 becomes 7 to 11 with highlight 11.
                    bottomIndex = selectedIndex + 1;
                    clampSelectedIndex();
                    mode = selectedIndex - 1;
                    if (bottomIndex + visibleRows > items.size()) {
                        selectedIndex = items.size() - 1;
                        bottomIndex = selectedIndex - visibleRows + 1;
                        mode = items.size() - 1;
                        return;
                    } else {
                        return;
                    }
                }
            } else {
                mode = items.size() - 1;
                return;
            }
        }
    }

    /**
     * Page-up for the dropdown highlight, mirroring advanceHighlight. Example with visibleRows 5:
     * window 5 to 9 with highlight 7 becomes window 4 to 8 with highlight 5. When the highlight is
     * already on the second visible row, the whole page moves up instead. With fewer items than
     * visibleRows, the highlight goes to row 0.
     */
    public void retreatHighlight() {
        synchronized (items) {
            if (items.size() >= visibleRows) {
                if (mode != bottomIndex + 1 && mode != 0 && bottomIndex != 0) {
                    mode = bottomIndex;
                    bottomIndex--;
                    clampSelectedIndex();
                } else {
                    // The new page ends on the row above the old page's first row.
                    selectedIndex = bottomIndex - 1;
                    // Example: from window 5 to 9, the new window is 0 to 4 with highlight 1. A
                    // start below 0 is reset to the first page with highlight 0.
                    bottomIndex = selectedIndex - visibleRows + 1;
                    mode = bottomIndex + 1;
                    if (bottomIndex < 0) {
                        bottomIndex = 0;
                        selectedIndex = visibleRows - 1;
                        mode = 0;
                        return;
                    } else {
                        return;
                    }
                }
            } else {
                mode = 0;
                return;
            }
        }
    }

    /**
     * Lists of zero or one item are left unchanged. From row 0 the highlight wraps to the last
     * item, with the window ending there, or starting at 0 if everything fits.
     */
    public void stepHighlightUp() {
        synchronized (items) {
            if (items.size() > 1)
                if (mode == 0) {
                    selectedIndex = items.size() - 1;
                    mode = selectedIndex;
                    if (items.size() <= visibleRows)
                        bottomIndex = 0;
                    else
                        bottomIndex = selectedIndex - visibleRows + 1;
                } else if (mode <= bottomIndex + 1) {
                    // When the highlight is on the second visible row, it moves up and the window
                    // scrolls up with it, keeping one row visible above it. Example: window 3 to 7
                    // with highlight 4 becomes window 2 to 6 with highlight 3. With the window at
                    // the top, only the highlight moves. A highlight on the first row of a
                    // scrolled window is left as is.
                    if (mode == bottomIndex + 1)
                        if (bottomIndex == 0) {
                            mode--;
                        } else {
                            bottomIndex--;
                            mode--;
                            selectedIndex--;
                        }
                } else {
                    mode--;
                }
        }
    }

    /** Moves the highlight down one row, wrapping to the top. */
    public void stepHighlightDown() {
        // Lists of zero or one item are left unchanged. Moving down from the second-to-last
        // visible row scrolls the window down by one. When the window already ends on the last
        // item, only the highlight advances.
        synchronized (items) {
            if (items.size() > 1)
                if (mode != items.size() - 1) {
                    if (mode >= selectedIndex - 1) {
                        if (mode == selectedIndex - 1)
                            if (selectedIndex == items.size() - 1) {
                                mode++;
                            } else {
                                bottomIndex++;
                                mode++;
                                selectedIndex++;
                            }
                    } else {
                        mode++;
                    }
                } else {
                    // From the last item the highlight wraps to row 0, and the window restarts at
                    // the top.
                    bottomIndex = 0;
                    mode = 0;
                    clampSelectedIndex();
                }
        }
    }

    /** Widens the panel to fit an item, up to maxHeight. */
    private void updatePanelWidth(int icon, String text, String trailingText, boolean checked, String actionLabel) {
        // Once panelWidth has reached the cap, nothing is measured. Example: an item with an icon,
        // text 50 px wide, checked, and trailing text 30 px wide needs 20+50+20+38 = 128 px. With
        // a cap of 180, panelWidth grows to 128 if it was smaller. A 200 px item clamps it to 180.
        if (panelWidth < maxHeight) {
            int width;
            // An item with an icon (icon != -1) reserves 20 px before its text. An item without one
            // reserves 4 px.
            if (icon != -1)
                width = 20 + AppState.itemFont.stringWidth(text);
            else
                width = 4 + AppState.itemFont.stringWidth(text);
            // A checked item needs room for the checkbox that paintDropdown draws at the right
            // edge.
            if (checked)
                width += 20;
            // The action label's width counts only when there is no trailing text, because
            // paintDropdown draws one or the other. The 12 px extra covers the box drawn around
            // the label.
            if (trailingText == null) {
                if (actionLabel != null)
                    width += AppState.itemFont.stringWidth(actionLabel) + 8 + 12;
            } else {
                width += AppState.itemFont.stringWidth(trailingText) + 8;
            }
            if (width <= maxHeight) {
                if (width > panelWidth)
                    panelWidth = width;
            } else {
                panelWidth = maxHeight;
            }
        }
    }

    public ItemList(int frame, String title) {
        // Dropdown geometry. Header and rows are one text line plus 6 px each. Because of integer
        // division, the cap is computed as a quarter of the screen width times 3; a 176 px screen
        // gives 132.
        headerHeight = AppState.lineHeight + 6;
        itemHeight = AppState.lineHeight + 6;
        maxHeight = AppState.screenWidth / 4 * 3;
        // The body may use 14/16 of the content height, rounded down to whole rows. Example:
        // content height 200 gives 12*14 = 168, then 8 rows of 20 px and a cellCount of 160.
        cellCount = AppState.contentHeight / 16 * 14;
        visibleRows = cellCount / itemHeight;
        cellCount = visibleRows * itemHeight;
        items = new Vector();
        this.frame = frame;
        // Called last because setTitle compares the title width against maxHeight and panelWidth.
        setTitle(title);
    }

    public ItemList(int mode, String title, boolean flag) {
        // Menu geometry for paintMenu and appendWrappedText: topIndex holds the menu width, which
        // is 7/8 of the screen width. panelWidth 12 is the scroll arrow inset. visibleRows is one
        // less than the number of rows that fit in 14/16 of the content height.
        frame = -1;
        headerHeight = AppState.lineHeight + 6;
        itemHeight = AppState.lineHeight + 6;
        panelWidth = 12;
        cellCount = AppState.screenWidth / 8 * 7;
        visibleRows = AppState.contentHeight / 16 * 14 / itemHeight - 1;
        items = new Vector();
        topIndex = cellCount;
        this.mode = mode;
        this.title = title;
    }

    public ItemList(AppState screen, int mode, String title) {
        // Progress dialog geometry. Modes 1, 2 and 4 use a nearly full-screen box, mode 5 a
        // full-width strip one line tall, and other modes a box of 7/8 width and 15/16 content
        // height. The box is centred horizontally and within the content area below the title.
        frame = 1;
        this.screen = screen;
        this.title = title;
        this.mode = mode;
        bottomIndex = AppState.lineHeight + 6;
        if (this.mode == 2 || this.mode == 1 || this.mode == 4) {
            topIndex = AppState.screenWidth - 4;
            maxHeight = AppState.screenHeight - AppState.titleHeight - 4;
        } else if (this.mode == 5) {
            // The mode 5 strip uses frame as its icon number, and paint cycles it through 28 to
            // 31.
            frame = 28;
            topIndex = AppState.screenWidth;
            maxHeight = AppState.lineHeight + 6;
        } else {
            topIndex = AppState.screenWidth / 8 * 7;
            maxHeight = AppState.contentHeight / 16 * 15;
        }
        itemHeight = AppState.screenWidth / 2 - topIndex / 2;
        panelWidth = AppState.titleHeight + AppState.contentHeight / 2 - maxHeight / 2;
        selectedIndex = panelWidth + maxHeight / 2;
        // Cells are 16 px wide and fit in the box width less 10 px. visibleRows becomes the first
        // cell's x, which centres the row of cells. Example: with width 154, 9 cells use 144 px,
        // and box x 11 gives a first cell at 16.
        cellCount = (topIndex - 10) / 16;
        visibleRows = itemHeight + (topIndex - (cellCount << 4)) / 2;
        // Called last because setMessage reads mode, topIndex and, for mode 5, screen.
        setMessage(title);
    }

    public void paint(Graphics g, boolean flag) {
        // The flag marks an incremental repaint. Mode 5 then skips the already drawn strip, and
        // modes 2 and 3 skip repainting the full-screen background.
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if (mode == 5) {
            if (!flag || !headerDrawn) {
                headerDrawn = true;
                g.setClip(0, AppState.screenHeight - maxHeight, AppState.screenWidth, maxHeight);
                DrawUtil.fillGradientRect(g, 0, AppState.screenHeight - maxHeight, AppState.screenWidth, maxHeight);
                g.setColor(0xffffff);
                g.drawString(title, 4, (AppState.screenHeight - maxHeight) + 1, Graphics.TOP | Graphics.LEFT);
            }
            // After icon 31 has been drawn and frame has advanced to 32, the next paint restarts
            // at 28.
            if (frame > 31)
                frame = 28;
            DrawUtil.drawIcon(g, frame, AppState.screenWidth - 2 - 12, AppState.screenHeight - AppState.bottomBarHeight / 2 - 6 - 1, Graphics.TOP | Graphics.LEFT);
            frame++;
            // The clip is reset so that later drawing by the caller is not restricted to the
            // strip.
            g.setClip(0, 0, AppState.screenWidth, AppState.screenHeight);
            return;
        }
        if (mode == 3 || mode == 2) {
            if (flag) {
                g.setClip(0, 0, AppState.screenWidth, AppState.screenHeight);
                DrawUtil.fillGradientRect(g, 0, 0, AppState.screenWidth, AppState.screenHeight);
            }
            // Draws a one-pixel outer border with the corners left open, then fills the box. The
            // title is centred in the width left after reserving 36 px for image 131, which is
            // drawn to its right. The cells then run along the vertical centre.
            g.setClip(itemHeight - 1, panelWidth - 1, topIndex + 2, maxHeight + 2);
            g.setColor(DrawUtil.getColor(44));
            g.drawLine(itemHeight, panelWidth - 1, (itemHeight + topIndex) - 1, panelWidth - 1);
            g.fillRect(itemHeight - 1, panelWidth, topIndex + 2, maxHeight);
            g.drawLine(itemHeight, panelWidth + maxHeight, (itemHeight + topIndex) - 1, panelWidth + maxHeight);
            g.setColor(DrawUtil.getColor(45));
            g.fillRect(itemHeight, panelWidth, topIndex, maxHeight);
            int i = ((AppState.screenWidth - 4 - 36 - g.getFont().stringWidth(title)) - 4) / 2;
            g.setColor(DrawUtil.getColor(46));
            g.drawString(title, i + 4, (selectedIndex - 19) - bottomIndex / 2, Graphics.TOP | Graphics.LEFT);
            g.drawImage(DrawUtil.loadImage(131), i + g.getFont().stringWidth(title) + 6, selectedIndex - 39, Graphics.TOP | Graphics.LEFT);
            drawCells(g, selectedIndex);
            return;
        }
        if (mode == 1 || mode == 4) {
            int j;
            if (mode == 4) {
                DrawUtil.drawPanel(g, 0, 0, 2, AppState.screenWidth, AppState.screenHeight, false, true);
                g.setClip(2, 2, AppState.screenWidth - 4, AppState.screenHeight - 4);
                Image image = DrawUtil.loadImage(122);
                int k;
                // An image taller than about half the screen is drawn from the top, and the title
                // goes directly below it.
                if (image.getHeight() > AppState.screenHeight / 2 - 4) {
                    g.drawImage(image, AppState.screenWidth / 2 - image.getWidth() / 2, 2, Graphics.TOP | Graphics.LEFT);
                    k = 2 + image.getHeight();
                } else {
                    // The image ends at the vertical centre.
                    g.drawImage(image, AppState.screenWidth / 2 - image.getWidth() / 2, selectedIndex, Graphics.BOTTOM | Graphics.LEFT);
                    k = selectedIndex;
                }
                int l = ((AppState.screenWidth - 4 - g.getFont().stringWidth(title)) - 4) / 2;
                g.setColor(DrawUtil.getColor(46));
                g.drawString(title, l + 4, k, Graphics.TOP | Graphics.LEFT);
                // The cells sit one text line below the title.
                j = k + bottomIndex;
            } else {
                DrawUtil.drawPanel(g, 0, 0, 2, AppState.screenWidth, AppState.screenHeight, false, false);
                g.setClip(2, 2, AppState.screenWidth - 4, AppState.screenHeight - 4);
                int x = ((AppState.screenWidth - 4 - 36 - g.getFont().stringWidth(title)) - 4) / 2;
                g.setColor(DrawUtil.getColor(46));
                g.drawString(title, x + 4, (selectedIndex - 19) - bottomIndex / 2, Graphics.TOP | Graphics.LEFT);
                g.drawImage(DrawUtil.loadImage(131), x + g.getFont().stringWidth(title) + 6, selectedIndex - 39, Graphics.TOP | Graphics.LEFT);
                j = selectedIndex;
            }
            drawCells(g, j);
            DrawUtil.drawFrame(g, 0, 0, 2, AppState.screenWidth, AppState.screenHeight);
        }
    }

    public String getItemText(int n) {
        return ((Packet) items.elementAt(n)).header;
    }

    public String getItemHint(int n) {
        return ((Packet) items.elementAt(n)).group;
    }

    public String getTitle() {
        return title;
    }

    public int getItemCount() {
        return items.size();
    }

    public synchronized void startAnimation() {
        worker = new Thread(this);
        worker.start();
    }

    public synchronized void stopAnimation() {
        worker = null;
    }

    ItemList(Graphics g, String title) {
        cellCount = g.getFont().getStyle();
        this.title = title;
        maxHeight = g.getColor();
        selectedIndex = g.getFont().getSize();
    }

    ItemList(String title, boolean headerDrawn) {
        this.title = title;
        this.headerDrawn = headerDrawn;
    }

    public ItemList(String title, int i, int frame, int k, int cellCount, Vector items, int panelWidth) {
        this.title = title;
        this.items = items;
        this.frame = frame;
        this.cellCount = cellCount;
        this.panelWidth = panelWidth;
    }

    public void setTitle(String title) {
        this.title = title;
        // Measures with textFont, whereas updatePanelWidth uses itemFont. A title can widen
        // panelWidth up to maxHeight but never narrow it.
        int width = 8 + AppState.textFont.stringWidth(title);
        if (panelWidth != maxHeight) {
            if (width <= maxHeight) {
                if (width > panelWidth)
                    panelWidth = width;
            } else {
                panelWidth = maxHeight;
            }
            return;
        } else {
            return;
        }
    }

    /** Draws the animated progress cells at height y. */
    private void drawCells(Graphics g, int y) {
        // Three consecutive cells, frame-2, frame-1 and frame, are drawn as icons 65, 66 and 67;
        // all others use icon 64. frame advances once per call and resets to 1 only after frame-2
        // passes cellCount, so the trio slides off the right end before restarting. Example with 9
        // cells: frame 11 draws only cell 9 as icon 65, frame becomes 12 and resets to 1, and the
        // next call lights only cell 1 as icon 67.
        for (int j = 1; j <= cellCount; j++)
            if (frame - 2 == j || frame - 1 == j || frame == j) {
                int k;
                if (frame - 2 == j)
                    k = 65;
                else if (frame - 1 == j)
                    k = 66;
                else
                    k = 67;
                DrawUtil.drawIcon(g, k, visibleRows + 16 * (j - 1), y, Graphics.TOP | Graphics.LEFT);
            } else {
                DrawUtil.drawIcon(g, 64, visibleRows + 16 * (j - 1), y, Graphics.TOP | Graphics.LEFT);
            }

        frame++;
        if (frame - 2 > cellCount)
            frame = 1;
    }

    public void run() {
        // stopAnimation ends the loop after at most one more sleep and repaint. The mode 5 strip
        // ticks every 500 ms, other modes every 150 ms. An interrupt or any other exception ends
        // the thread quietly. Repaint requests go through screen, which only the AppState
        // constructor assigns.
        Thread thread = Thread.currentThread();
        try {
            while (thread == worker) {
                if (mode != 5)
                    Thread.sleep(150L);
                else
                    Thread.sleep(500L);
                screen.scheduleRepaint(16);
            }
            return;
        } catch (Exception _ex) {
            return;
        }
    }

    public void appendWrappedText(String text) {
        synchronized (items) {
            if (text != null) {
                // Wraps at the menu width less 4 px and the arrow inset, breaking at spaces or
                // punctuation. A null text changes nothing.
                Vector vector = DrawUtil.splitText(text, AppState.textGraphics.getFont(), topIndex - 4 - panelWidth, " ,.;?!", 0);
                for (int i = 0; i < vector.size(); i++)
                    items.addElement(vector.elementAt(i));

                // Body height is capped at visibleRows rows, and selectedIndex becomes the last
                // row paintMenu draws. Example: with visibleRows 6 and rows of 20 px, 9 wrapped
                // lines give a height of 120 and last row 5.
                if (items.size() <= visibleRows) {
                    maxHeight = items.size() * itemHeight;
                    selectedIndex = items.size() - 1;
                } else {
                    maxHeight = visibleRows * itemHeight;
                    selectedIndex = visibleRows - 1;
                }
            }
        }
    }

    /** Adds an item, or marks the last item as multiline when text is null. */
    public void addItem(String text, String header) {
        synchronized (items) {
            // A null text flags the last item, which paintDropdown underlines as a separator. This
            // needs at least one item, because Vector.lastElement throws on an empty list.
            if (text == null) {
                ((Packet) items.lastElement()).multiline = true;
            } else {
                items.addElement(new Packet(text, header, false, false));
                afterItemAdded(-1, text, null, false, null);
            }
        }
        return;
    }

    public void addItemWithTag(String text, String header, String trailingText) {
        synchronized (items) {
            // Stored with align 1, no icon and a trailing text. Width is measured without the
            // trailing text, so it may be cut off in a narrow panel.
            items.addElement(new Packet(-1, text, (byte) 1, trailingText, -1, header, false));
            afterItemAdded(-1, text, null, false, null);
        }
        return;
    }

    public void addCheckedItem(String text, String header, boolean multiline) {
        synchronized (items) {
            // Width is measured as unchecked, so the panel gets no extra room for a checkbox.
            items.addElement(new Packet(text, header, multiline, false));
            afterItemAdded(-1, text, null, false, null);
        }
        return;
    }

    public void addStyledItem(int i, String text, byte align, String s1, int kind, boolean checked, String s2, boolean flag1) {
        synchronized (items) {
            items.addElement(new Packet(-1, text, align, null, kind, null, checked, true));
            // A checked item reserves the checkbox's 20 px in the panel width.
            afterItemAdded(-1, text, null, checked, null);
        }
        return;
    }

    public void insertItem(int i, int index, String text, byte byte0, String s1, String header, boolean flag, String s3, boolean flag1) {
        synchronized (items) {
            // Inserting shifts later rows down, and Vector throws if index exceeds the size. The
            // empty trailing text is non-null, so paintDropdown takes the trailing-text branch
            // rather than the action label branch.
            items.insertElementAt(new Packet(-1, text, (byte) 1, "", -1, header, false), index);
            afterItemAdded(-1, text, null, false, null);
        }
        return;
    }

    public void replaceItem(int index, int icon, String text, byte byte0, String trailingText, int kind, String s2, boolean flag) {
        synchronized (items) {
            // Replaces a row in place; Vector throws if index is not below the size. The row count
            // does not change, so afterItemAdded is not called and the body height stays as it
            // was.
            items.setElementAt(new Packet(icon, text, (byte) 1, trailingText, kind, null, false), index);
            updatePanelWidth(icon, text, trailingText, false, null);
        }
        return;
    }

    private void afterItemAdded(int icon, String text, String trailingText, boolean checked, String actionLabel) {
        updatePanelWidth(icon, text, trailingText, checked, actionLabel);
        // Body height grows by one row per item until the list has more than visibleRows items,
        // then stays at cellCount. Example: with 20 px rows and 8 visible rows, 8 items give 160,
        // and the 9th sets it to cellCount (160).
        if (items.size() > visibleRows) {
            topIndex = cellCount;
            return;
        } else {
            topIndex += itemHeight;
            return;
        }
    }

    public void addTypedItem(int icon, String text, byte align, String trailingText, int kind, boolean checked, String actionLabel) {
        synchronized (items) {
            items.addElement(new Packet(icon, text, align, trailingText, kind, null, actionLabel, checked));
            afterItemAdded(icon, text, trailingText, checked, actionLabel);
        }
        return;
    }

    public void setMessage(String message) {
        if (mode == 5) {
            // The mode 5 text leaves 12 px for the animated icon and 12 px of margin; other modes
            // leave 36 px for image 131. Clearing headerDrawn and scheduling a repaint makes the
            // next paint redraw the strip with the new text.
            title = DrawUtil.truncateText(message, (topIndex - 12) - 12, AppState.textGraphics);
            headerDrawn = false;
            screen.scheduleRepaint(Integer.MAX_VALUE);
        } else {
            title = DrawUtil.truncateText(message, (topIndex - 36) - 12, AppState.textGraphics);
        }
    }

    public void paintList(Graphics g) {
        // The page height is linesPerPage rows of lineSpacing. The list is right-aligned with a 4
        // px margin, and cellCount is its width.
        int i = PageCache.linesPerPage * PageCache.lineSpacing;
        int j = (AppState.screenWidth - cellCount) - 4;
        int k;
        if (items.size() * PageCache.lineSpacing < AppState.screenHeight) {
            // Steps up from frame one line at a time while staying at or below the title bar, for
            // at most linesPerPage+1 steps. Example: with frame 100, spacing 20 and title height
            // 30, the loop stops at k = 4 (y = 20). That is above the title, so the list starts at
            // 40. Lists at least a screen tall are centred vertically instead.
            for (k = 0; frame - k * PageCache.lineSpacing >= AppState.titleHeight && frame + PageCache.linesPerPage * PageCache.lineSpacing - k * PageCache.lineSpacing >= frame; k++)
                ;
            k = frame - k * PageCache.lineSpacing;
            if (k < AppState.titleHeight)
                k += PageCache.lineSpacing;
        } else {
            k = AppState.screenHeight / 2 - i / 2 + 2;
        }
        int l = k;
        for (int n = topIndex; n <= bottomIndex; n++) {
            if (n != selectedIndex)
                g.setColor(DrawUtil.getColor(54));
            else
                g.setColor(DrawUtil.getColor(55));
            g.fillRect(j, l, cellCount, PageCache.lineSpacing);
            if (n != selectedIndex)
                g.setColor(DrawUtil.getColor(57));
            else
                g.setColor(DrawUtil.getColor(56));
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            // Text starts 16 px in and is truncated to leave a lineSpacing-wide column for the
            // icon drawn on row maxHeight.
            g.drawString(DrawUtil.truncateText(((Packet) items.elementAt(n)).header, (cellCount - 4) - PageCache.lineSpacing, g), j + 4 + 12, l, Graphics.TOP | Graphics.LEFT);
            if (n == maxHeight)
                DrawUtil.drawIcon(g, 1, (j + PageCache.lineSpacing / 2) - 6, l + (PageCache.lineSpacing - 12) / 2, Graphics.TOP | Graphics.LEFT);
            l += PageCache.lineSpacing;
        }

        if (topIndex != 0)
            DrawUtil.drawScrollUp(g, AppState.screenWidth - 2 - 13, k);
        if (bottomIndex != items.size() - 1)
            DrawUtil.drawScrollDown(g, AppState.screenWidth - 2 - 13, (l - 11));
        g.setColor(DrawUtil.getColor(58));
        // The border spans only the visible rows, topIndex to bottomIndex.
        g.drawRect(j, k, cellCount, ((bottomIndex - topIndex) + 1) * PageCache.lineSpacing);
    }

    public void paintMenu(Graphics g, int i) {
        synchronized (items) {
            // Centres a box topIndex wide and maxHeight plus headerHeight tall. Mode 2 switches
            // every colour to a second set.
            int j = AppState.screenWidth / 2 - topIndex / 2;
            int k = AppState.screenHeight / 2 - (maxHeight + headerHeight) / 2;
            g.setClip(j - 1, k - 1, topIndex + 2, (maxHeight + headerHeight) + 2);
            if (mode == 2)
                g.setColor(DrawUtil.getColor(38));
            else
                g.setColor(DrawUtil.getColor(33));
            g.drawLine(j, k, (j + topIndex) - 1, k);
            g.fillRect(j - 1, k + 1, topIndex + 2, (maxHeight + headerHeight) - 1);
            g.drawLine(j, k + maxHeight + headerHeight, (j + topIndex) - 1, k + maxHeight + headerHeight);
            if (mode != 2)
                g.setColor(DrawUtil.getColor(37));
            else
                g.setColor(DrawUtil.getColor(42));
            g.fillRect(j, k + headerHeight, topIndex, maxHeight);
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            if (mode != 2)
                g.setColor(DrawUtil.getColor(34));
            else
                g.setColor(DrawUtil.getColor(39));
            g.drawString(DrawUtil.truncateText(title, topIndex - 8, g), j + topIndex / 2, k + 1, Graphics.TOP | Graphics.HCENTER);
            int l = k + headerHeight;
            // Draws the rows from bottomIndex to selectedIndex, as set by appendWrappedText, using
            // each element's toString.
            for (int n = bottomIndex; n <= selectedIndex; n++) {
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                String s = items.elementAt(n).toString();
                if (mode == 2)
                    g.setColor(DrawUtil.getColor(40));
                else
                    g.setColor(DrawUtil.getColor(35));
                g.drawString(s, j + 4, l, Graphics.TOP | Graphics.LEFT);
                l += itemHeight;
            }

            if (bottomIndex > 0)
                DrawUtil.drawScrollUp(g, (j + topIndex) - panelWidth, (AppState.screenHeight / 2 - (maxHeight + headerHeight) / 2 + headerHeight) + 1);
            if (selectedIndex < items.size() - 1)
                DrawUtil.drawScrollDown(g, (j + topIndex) - panelWidth, l - panelWidth);
        }
    }

    /** Draws the list as a popup anchored at x = i, j pixels above the bottom edge. */
    public void paintDropdown(Graphics g, int i, int j) {
        synchronized (items) {
            // The popup's bottom edge sits j px above the screen bottom, and its body is topIndex
            // px tall.
            int k = AppState.screenHeight - topIndex - headerHeight - j;
            g.setClip(i - 1, k - 1, panelWidth + 2, (topIndex + headerHeight) + 2);
            g.setColor(DrawUtil.getColor(31));
            g.drawLine(i, k, (i + panelWidth) - 1, k);
            g.fillRect(i - 1, k + 1, panelWidth + 2, (topIndex + headerHeight) - 2);
            g.drawLine(i, (k + topIndex + headerHeight) - 1, (i + panelWidth) - 1, (k + topIndex + headerHeight) - 1);
            g.drawLine(i, (k + headerHeight) - 1, (i + panelWidth) - 1, (k + headerHeight) - 1);
            g.setColor(DrawUtil.getColor(21));
            g.fillRect(i, k + 1, panelWidth, (topIndex + headerHeight) - 2);
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
            g.setColor(DrawUtil.getColor(22));
            g.drawString(DrawUtil.truncateText(title, panelWidth - 8, g), i + 4, (k + headerHeight / 2) - g.getFont().getHeight() / 2, Graphics.TOP | Graphics.LEFT);
            int l = k + headerHeight;
            for (int n = bottomIndex; n <= selectedIndex; n++) {
                // used counts the pixels taken by the icon, checkbox and trailing text or action
                // box, so the main text is truncated to what is left. inset is the right margin,
                // which grows to 16 px when a checkbox occupies the right edge.
                int used = 0;
                int pad = 4;
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                if (n != mode)
                    g.setColor(DrawUtil.getColor(23));
                else
                    g.setColor(DrawUtil.getColor(24));
                g.fillRect(i, l, panelWidth, itemHeight);
                if (getIcon(n) != -1) {
                    used += 16;
                    DrawUtil.drawIcon(g, getIcon(n), i + 4, (l + itemHeight / 2) - 6, Graphics.TOP | Graphics.LEFT);
                }
                int textX = i + (pad + used);
                int inset = 4;
                if (isMarked(n)) {
                    DrawUtil.drawCheckbox(g, (i + panelWidth) - 12, (l + itemHeight / 2) - 6);
                    used += 12;
                    inset = 16;
                }
                if (getTrailingText(n) != null) {
                    int trailingWidth = g.getFont().stringWidth(getTrailingText(n));
                    if (n != mode)
                        g.setColor(DrawUtil.getColor(26));
                    else
                        g.setColor(DrawUtil.getColor(25));
                    if (isHighlighted(n))
                        g.setColor(DrawUtil.getColor(30));
                    g.drawString(getTrailingText(n), ((i + panelWidth) - trailingWidth - inset) + 4, l + itemHeight / 2 - g.getFont().getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                    used += trailingWidth;
                } else if (getActionLabel(n) != null) {
                    if (n == mode)
                        g.setColor(DrawUtil.getColor(29));
                    else
                        g.setColor(DrawUtil.getColor(28));
                    used += 18;
                    g.drawRect(((i + panelWidth) - 14 - inset) + 4, (l + itemHeight / 2) - 6, 12, 12);
                    g.drawString(getActionLabel(n), ((i + panelWidth) - 7 - inset) + 4, (l + itemHeight / 2) - g.getFont().getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
                }
                // Without a trailing text or action label, the main text may use the whole row
                // width less padding.
                String s = DrawUtil.truncateText(getItemHint(n), panelWidth - (pad + used), g);
                if (!isHighlighted(n)) {
                    if (n != mode)
                        g.setColor(DrawUtil.getColor(26));
                    else
                        g.setColor(DrawUtil.getColor(25));
                } else {
                    g.setColor(DrawUtil.getColor(30));
                }
                g.drawString(s, textX, l + itemHeight / 2 - g.getFont().getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                // Rows flagged by addItem(null, ...) get a separator line along their bottom edge.
                if (((Packet) items.elementAt(n)).multiline) {
                    g.setColor(DrawUtil.getColor(32));
                    g.drawLine(i, (l + itemHeight) - 1, (i + panelWidth) - 1, (l + itemHeight) - 1);
                }
                l += itemHeight;
            }
        }

        // Scroll arrows are drawn after the lock is released: an up arrow under the header when
        // rows are hidden above, a down arrow at the bottom when rows remain below.
        if (bottomIndex != 0)
            DrawUtil.drawScrollArrow(g, i, AppState.screenHeight - topIndex - j, panelWidth, 8, 0);
        if (selectedIndex != items.size() - 1)
            DrawUtil.drawScrollArrow(g, i, (AppState.screenHeight - 8) - j, panelWidth, 8, 1);
        g.setClip(0, 0, AppState.screenWidth, AppState.screenHeight);
        g.setColor(DrawUtil.getColor(31));
        // Drawn after the clip is reset, so the bottom border line appears even though it lies on
        // the clip's edge.
        g.drawLine(i, (AppState.screenHeight - j) - 1, (i + panelWidth) - 1, (AppState.screenHeight - j) - 1);
    }
}
