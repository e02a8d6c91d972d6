/*
 * Tests for sound playback by MediaEntry, for TimedAction, for a stored flag and for record
 * matching. The start-up sound is checked on the canvas's own entry. Other tests set MediaEntry's
 * private thread field by reflection, or its static fields, which stay as the test leaves them.
 * The soft-key and flag tests drive menu entry 2 and form kind 17 with key presses.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

import unnamed.ChatStore;
import unnamed.MediaEntry;
import unnamed.Packet;

public class SoundStoreTest {

    static Field field(String name) throws Exception {
        Field f = MediaEntry.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @Test
    public void theStartUpSoundIsMadeFromItsWavAndStarted() throws Exception {
        AppState canvas = Emu.start();
        Emu.until(() -> canvas.sound.isFinished());
        // The private player field holds the Player made from start.wav, so its content type must
        // be wav.
        Player player = (Player) field("player").get(canvas.sound);
        assertEquals("audio/x-wav", player.getContentType());
        // playing, played to its end, or closed at its end by a player that closes then
        int state = player.getState();
        assertTrue(state == Player.STARTED || state == Player.PREFETCHED || state == Player.CLOSED);
    }

    @Test
    public void aSecondStartWhilePlayingStartsNoThread() throws Exception {
        MediaEntry entry = new MediaEntry(AppState.resource("/start.wav"));
        // With a Thread already in the private thread field, start() sees a play in progress. It
        // keeps that thread, makes no player, and isFinished stays false.
        Thread playing = new Thread();
        field("thread").set(entry, playing);
        entry.start();
        assertSame(playing, field("thread").get(entry));
        assertNull(field("player").get(entry));
        assertFalse(entry.isFinished());
    }

    @Test
    public void softKeysActThroughTimedAction() throws Exception {
        Emu.server();
        Emu.menu(2);
        AppState canvas = Emu.launcher.canvas;
        Emu.press(Emu.SOFT1);
        // SOFT1 opens a popup with four items. SOFT2 closes it and leaves the page view showing.
        assertEquals(4, canvas.popup.getItemCount());
        Emu.press(Emu.SOFT2);
        assertNull(canvas.popup);
        assertEquals(AppState.PAGES, AppState.state);
    }

    @Test
    public void aTimedActionRunsOnceAndOnlyForModesOneToThree() throws Exception {
        final int[] runs = new int[4];
        ActionHandler handler = new ActionHandler() {
            public void primaryAction() {
                runs[1]++;
            }

            public void secondaryAction() {
                runs[2]++;
            }

            public void tertiaryAction() {
                runs[3]++;
            }
        };
        // Mode 2 runs secondaryAction, and a second run() does nothing. Modes 4 and 0 run nothing
        // at all, so runs ends as {0, 0, 1, 0}.
        TimedAction action = new TimedAction(handler, 2);
        action.run();
        action.run();
        new TimedAction(handler, 4).run();
        new TimedAction(handler, 0).run();
        assertArrayEquals(new int[] {0, 0, 1, 0}, runs);
    }

    @Test
    public void aFlagStoredByForm17IsReadBack() throws Exception {
        AppState canvas = FormTest.openKind(2);
        assertEquals(17, canvas.form.kind);
        FormTest.focus(canvas, 6);
        boolean checked = canvas.form.isRowChecked(canvas.form.getSelectedIndex());
        Emu.press(Emu.FIRE);
        FormTest.focus(canvas, 5);
        Emu.press(Emu.FIRE);
        // The flag is stored after the toggle: 2 when the check is now ticked and 1 when it is
        // not. For example, a check that starts unticked is ticked and stored as 2. Setting 15
        // stays -1, so the flag is kept apart from the settings.
        assertEquals(checked ? 1 : 2, AppState.getFlag(15));
        assertEquals(-1, AppState.getSetting(15));
        canvas = FormTest.openKind(2);
        FormTest.focus(canvas, 6);
        assertEquals(!checked, canvas.form.isRowChecked(canvas.form.getSelectedIndex()));
    }

    @Test
    public void aRecordThatFailsToDecodeIsNotMatched() throws Exception {
        MediaEntry filter = new MediaEntry();
        // These are static fields, so they carry over into later tests. The test leaves
        // useAlternateMatcher true.
        MediaEntry.useAlternateMatcher = false;
        MediaEntry.expectedValue = 3;
        // {2, 0} does not decode as a record, so it is not matched.
        assertFalse(filter.matches(new byte[] {2, 0}));
        Packet flag = new Packet((short) 2);
        flag.add(new Packet((short) 1, 3));
        flag.add(new Packet((short) 2, 7));
        assertFalse(filter.matches(flag.serialize()));
        MediaEntry.useAlternateMatcher = true;
        MediaEntry.mode = 3;
        assertTrue(filter.matches(flag.serialize()));
        // The alternate decoder reads a limit of 3, the value stored under key 1.
        assertEquals(3, ChatStore.decodeAlternateRecord(flag.serialize()).limit);
    }
}
