/*
 * Tests for start-up, the main menu, saved settings and dialogs on a 176x220 screen. Emu.start()
 * and Emu.home() give the canvas showing the seven-entry menu. The settings test stores a value
 * with form kind 15 and builds a new AppState to read it back. It then resets the value so that a
 * later run starts from 0 again.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.Packet;

public class StartTest {

    @Test
    public void startsToTheMenu() throws Exception {
        AppState canvas = Emu.start();
        assertEquals(AppState.MENU, AppState.state);
        assertEquals(7, canvas.popup.getItemCount());
        assertEquals(176, AppState.screenWidth);
        assertEquals(220, AppState.screenHeight);
    }

    @Test
    public void aSavedSettingComesBackAfterARestart() throws Exception {
        Emu.menu(4);
        AppState canvas = Emu.launcher.canvas;
        assertEquals(15, canvas.form.kind);
        assertEquals(0, AppState.settings.getInteger((short) 8).intValue());
        // setValues leaves the focus on the save button; up to the check of setting 8 and tick it
        assertEquals(5, canvas.form.getRowType(canvas.form.getSelectedIndex()));
        // Moves up to the row whose caption is text 252, the check for setting 8, and ticks it. It
        // then moves down to the save button and fires.
        while (!DrawUtil.text(252).equals(canvas.form.getRowText(canvas.form.getSelectedIndex()))) {
            Emu.press(Emu.UP);
        }
        Emu.press(Emu.FIRE);
        while (canvas.form.getRowType(canvas.form.getSelectedIndex()) != 5) {
            Emu.press(Emu.DOWN);
        }
        Emu.press(Emu.FIRE);
        assertEquals(AppState.MENU, AppState.state);

        // Clearing settings makes the new AppState load them again from storage rather than keep
        // the copy in memory.
        AppState.settings = null;
        new AppState(Emu.launcher);
        assertEquals(1, AppState.settings.getInteger((short) 8).intValue());
        assertEquals("localhost", AppState.settings.getString((short) 2));
        // Puts setting 8 back to 0 and saves, which the assertion at the start of this test relies
        // on.
        AppState.settings.add(new Packet((short) 8, 0));
        AppState.saveSettings();
    }

    @Test
    public void theMenuWrapsAndPages() throws Exception {
        AppState canvas = Emu.home();
        // With seven entries, UP from entry 0 wraps to 6 and DOWN from 6 wraps back to 0. RIGHT
        // jumps more than one entry, and LEFT moves back.
        Emu.press(Emu.UP);
        assertEquals(6, canvas.popup.mode);
        Emu.press(Emu.DOWN);
        assertEquals(0, canvas.popup.mode);
        Emu.press(Emu.RIGHT);
        int paged = canvas.popup.mode;
        assertTrue(paged > 1);
        Emu.press(Emu.LEFT);
        assertTrue(canvas.popup.mode < paged);
    }

    @Test
    public void aDialogScrollsAndClosesBackToItsScreen() throws Exception {
        AppState canvas = Emu.home();
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 60; i++) {
            text.append("word ");
        }
        // Sixty words spill over more than three dialog items. MENU is the state to return to, so
        // FIRE closes the dialog and shows the menu popup again.
        canvas.showDialog(text.toString(), AppState.errorIcon, "title", AppState.MENU, 2, -1);
        assertTrue(canvas.dialog.getItemCount() > 3);
        int last = canvas.dialog.selectedIndex;
        Emu.press(Emu.DOWN);
        assertEquals(last + 1, canvas.dialog.selectedIndex);
        Emu.press(Emu.FIRE);
        assertNull(canvas.dialog);
        assertEquals(AppState.MENU, AppState.state);
        assertNotNull(canvas.popup);
    }
}
