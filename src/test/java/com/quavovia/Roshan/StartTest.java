package com.quavovia.Roshan;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsToTheMenu() throws Exception {
        AppState canvas = Emu.start();
        assertEquals(AppState.MENU, AppState.state);
        assertEquals(7, canvas.popup.getItemCount());
        assertEquals(176, AppState.screenWidth);
        assertEquals(220, AppState.screenHeight);
    }
}
