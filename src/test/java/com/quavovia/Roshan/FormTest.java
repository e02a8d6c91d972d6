/*
 * Tests for the form screens, driven by key presses or by calling ScrollList directly. openKind(n)
 * opens menu entry 3, moves down n rows and fires, so KINDS[n] is the form kind it expects to get.
 * focus() moves down to the first row of a given type. The assertions show what some row types do:
 * type 0 is edited in a TextBox, 5 stores the form and returns to the menu, 6 toggles a check and
 * 12 opens a drop-down. The tests share static AppState, so each one starts by opening a menu
 * entry.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import unnamed.ItemData;
import unnamed.ScrollList;

public class FormTest {

    /**
     * Sixteen kinds, in the order of the rows in menu entry 3's list. For example, openKind(13)
     * must give kind 53 and openKind(12) must give kind 52.
     */
    static final int[] KINDS = {9, 14, 17, 18, 22, 23, 30, 36, 40, 41, 43, 49, 52, 53, 54, 57};

    static AppState openKind(int n) throws Exception {
        Emu.menu(3);
        for (int i = 0; i < n; i++) {
            Emu.press(Emu.DOWN);
        }
        Emu.press(Emu.FIRE);
        return Emu.launcher.canvas;
    }

    static void focus(AppState canvas, int type) throws Exception {
        // The cap of 40 presses makes a form without that row type fail the assertion below
        // instead of looping forever.
        for (int i = 0; i < 40 && canvas.form.getRowType(canvas.form.getSelectedIndex()) != type; i++) {
            Emu.press(Emu.DOWN);
        }
        assertEquals(type, canvas.form.getRowType(canvas.form.getSelectedIndex()));
    }

    @Test
    public void everyKindOpensFromTheFormsMenuAndMoves() throws Exception {
        // 176x220 is the screen size that StartTest asserts.
        Image screen = Image.createImage(176, 220);
        for (int n = 0; n < KINDS.length; n++) {
            AppState canvas = openKind(n);
            assertEquals(AppState.FORM, AppState.state);
            assertEquals(KINDS[n], canvas.form.kind);
            int first = canvas.form.getSelectedIndex();
            // Thirty DOWN presses, each followed by a paint, run the layout for every kind as the
            // focus moves.
            for (int i = 0; i < 30; i++) {
                Emu.press(Emu.DOWN);
                canvas.paint(screen.getGraphics());
            }
            // Movement is required only when more than four rows follow the first focus. Kind 49
            // is exempt.
            if (canvas.form.getRowCount() - first > 4 && KINDS[n] != 49) {
                assertTrue("kind " + KINDS[n], canvas.form.getSelectedIndex() > first);
            }
            Emu.press(Emu.SOFT2);
            assertEquals(AppState.MENU, AppState.state);
        }
    }

    @Test
    public void anEntryIsEditedAndStoredByTheButton() throws Exception {
        Emu.menu(5);
        AppState canvas = Emu.launcher.canvas;
        assertEquals(13, canvas.form.kind);
        focus(canvas, 0);
        Emu.press(Emu.FIRE);
        Emu.until(() -> canvas.display.getCurrent() instanceof TextBox);
        TextBox box = (TextBox) canvas.display.getCurrent();
        box.setString("ann");
        // Sends OK straight to the canvas, as pressing OK on the TextBox would, and then waits for
        // the canvas to be shown again.
        canvas.commandAction(new Command("OK", Command.OK, 1), box);
        Emu.until(() -> canvas.display.getCurrent() == canvas);
        assertEquals("ann", canvas.form.getRowText(canvas.form.getSelectedIndex()));
        focus(canvas, 5);
        Emu.press(Emu.FIRE);
        assertEquals("ann", Controller.userName);
        assertEquals(AppState.MENU, AppState.state);
    }

    @Test
    public void aCheckToggles() throws Exception {
        AppState canvas = openKind(13);
        assertEquals(53, canvas.form.kind);
        focus(canvas, 6);
        int row = canvas.form.getSelectedIndex();
        Emu.press(Emu.FIRE);
        assertTrue(canvas.form.isRowChecked(row));
        Emu.press(Emu.FIRE);
        assertFalse(canvas.form.isRowChecked(row));
    }

    @Test
    public void aDropDownIsChosenRevertedAndKeptWithinItsOptions() throws Exception {
        AppState canvas = openKind(12);
        assertEquals(52, canvas.form.kind);
        focus(canvas, 12);
        ItemData row = (ItemData) canvas.form.rows.elementAt(canvas.form.getSelectedIndex());
        // FIRE opens the drop-down (checked). DOWN and FIRE then commit option 1 and close it.
        // Reopening it and pressing DOWN moves to option 2. SOFT2 then closes it again, brings
        // index back to the committed 1 and stays on the form.
        Emu.press(Emu.FIRE);
        assertTrue(row.checked);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        assertFalse(row.checked);
        assertEquals(1, row.committed);
        Emu.press(Emu.FIRE);
        Emu.press(Emu.DOWN);
        assertEquals(2, row.index);
        Emu.press(Emu.SOFT2);
        assertFalse(row.checked);
        assertEquals(1, row.index);
        assertEquals(AppState.FORM, AppState.state);
        Emu.press(Emu.FIRE);
        // Pressing options.size() + 3 times in either direction must stop on the first or last
        // option and never wrap.
        for (int i = 0; i < row.options.size() + 3; i++) {
            Emu.press(Emu.DOWN);
        }
        assertEquals(row.options.size() - 1, row.index);
        for (int i = 0; i < row.options.size() + 3; i++) {
            Emu.press(Emu.UP);
        }
        assertEquals(0, row.index);
    }

    @Test
    public void setValuesFocusesAnEmptyServerOrPort() throws Exception {
        Emu.start();
        ScrollList form = new ScrollList("t", 15, null, null);
        // A server of " " counts as empty and puts the focus on row 1. An empty port puts the
        // focus on a row of type 1. When both are filled, the focus goes to the button (type 5).
        form.setValues(" ", "7000");
        assertEquals(1, form.getSelectedIndex());
        form.setValues("localhost", "");
        assertEquals(1, form.getRowType(form.getSelectedIndex()));
        form.setValues("localhost", "7000");
        assertEquals(5, form.getRowType(form.getSelectedIndex()));
    }

    @Test
    public void selectNextPastTheWindowScrollsIt() throws Exception {
        Emu.start();
        ScrollList form = new ScrollList("t", 9, null, null);
        // topIndex is read by reflection. It must rise once the last row is selected and go back
        // to 0 at row 1.
        java.lang.reflect.Field top = ScrollList.class.getDeclaredField("topIndex");
        top.setAccessible(true);
        while (form.getSelectedIndex() < form.getRowCount() - 1) {
            form.selectNext();
        }
        assertTrue(top.getInt(form) > 0);
        while (form.getSelectedIndex() > 1) {
            form.selectPrevious();
        }
        assertEquals(0, top.getInt(form));
        // a caption line for each word (each wider than the screen), two buttons and two checks
        // that paint just taller than the screen: the window moves when the last check is focused
        int h = AppState.textGraphics.getFont().getHeight();
        // Lines is how many caption lines fit beside the bar, two buttons and two checks, plus one
        // more, so the form ends up just too tall.
        int lines = (AppState.screenHeight - (AppState.statusBarHeight + 6) - 2 * (h + 6) - 2 * (h + 4)) / (h + 3) + 1;
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines * 40; i++) {
            // Every fortieth character except the last is a space. With lines = 3, positions 39
            // and 79 of the 120 characters are spaces, which gives three words.
            text.append(i % 40 == 39 && i < lines * 40 - 1 ? ' ' : 'w');
        }
        form = new ScrollList("t", 53, text.toString(), null);
        while (form.getSelectedIndex() < form.getRowCount() - 1) {
            form.selectNext();
        }
        assertTrue(top.getInt(form) > 0);
    }
}
