/*
 * Tests taking a picture through the emulator's camera screen. Each test stores the picture-size
 * setting as value record 8 in ChatStore, then reads what CameraCapture built from it. The tests
 * check the preview and image bytes after a capture, the error dialog and state when the video
 * control refuses, and the snapshot parameters chosen for each setting. Private fields are read or
 * replaced by reflection.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VideoControl;

import org.junit.Test;

import unnamed.CameraCapture;
import unnamed.ChatStore;

public class CameraTest {

    /**
     * Reads a private field of CameraCapture by reflection.
     */
    static Object field(CameraCapture camera, String name) throws Exception {
        Field f = CameraCapture.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(camera);
    }

    /**
     * Stores the setting, opens the main menu's entry 1, fires the capture command on the camera
     * form, and waits until the camera's state reaches 2 and the canvas is shown again.
     */
    static AppState capture(int setting) throws Exception {
        ChatStore.write(false, 8, setting);
        Emu.menu(1);
        AppState canvas = Emu.launcher.canvas;
        assertEquals(AppState.CAMERA, AppState.state);
        Emu.until(() -> canvas.display.getCurrent() == canvas.cameraForm);
        assertEquals(1, canvas.cameraForm.size());
        canvas.commandAction(canvas.captureCommand, canvas.cameraForm);
        Emu.until(() -> canvas.camera.state == 2);
        Emu.until(() -> canvas.display.getCurrent() == canvas);
        return canvas;
    }

    @Test
    public void aPictureIsTakenAndShownScaled() throws Exception {
        AppState canvas = capture(-1);
        Image preview = (Image) field(canvas.camera, "preview");
        // For a screen width of 176 the preview is 3 * 176 / 5 = 105 wide and 105 * 240 / 320 = 78
        // high, keeping the 320 by 240 shape.
        assertEquals(3 * AppState.screenWidth / 5, preview.getWidth());
        assertEquals(preview.getWidth() * 240 / 320, preview.getHeight());
        // Painting the canvas with a picture taken must not throw.
        canvas.paint(Image.createImage(176, 220).getGraphics());
        Emu.press(Emu.SOFT2);
        assertEquals(AppState.MENU, AppState.state);
    }

    @Test
    public void aRefusedSizeFallsBackToPlainJpeg() throws Exception {
        // Setting 4 asks for 480 by 640, yet the picture that comes back is 320 by 240, while
        // setting 8's 640 by 480 arrives at full width.
        AppState canvas = capture(4);
        Image picture = Image.createImage(canvas.camera.imageData, 0, canvas.camera.imageData.length);
        assertEquals(320, picture.getWidth());
        assertEquals(240, picture.getHeight());
        byte[] large = capture(8).camera.imageData;
        assertEquals(640, Image.createImage(large, 0, large.length).getWidth());
    }

    @Test
    public void aFailedRetryShowsItsErrorAndTakesNoPicture() throws Exception {
        AppState canvas = Emu.home();
        // a camera that takes no picture: IllegalArgumentException for a format, MediaException
        // for the default
        VideoControl refusing = new VideoControl() {
            public Object initDisplayMode(int mode, Object arg) {
                return null;
            }

            public void setDisplaySize(int width, int height) {
            }

            public byte[] getSnapshot(String type) throws MediaException {
                if (type != null) {
                    throw new IllegalArgumentException(type);
                }
                throw new MediaException("no camera");
            }
        };
        // The camera's video control is swapped by reflection before run, so the refusing one is
        // used for both snapshot attempts.
        Field control = CameraCapture.class.getDeclaredField("videoControl");
        control.setAccessible(true);
        // with a size, and with the default
        int[] settings = {8, -1};
        for (int s = 0; s < settings.length; s++) {
            ChatStore.write(false, 8, settings[s]);
            CameraCapture camera = new CameraCapture(canvas);
            control.set(camera, refusing);
            canvas.dialog = null;
            // run is called on the test's thread, so its outcome can be checked straight after it
            // returns.
            camera.run();
            assertNotNull(canvas.dialog);
            assertNull(camera.imageData);
            assertEquals(1, camera.state);
        }
        ChatStore.write(false, 8, -1);
        canvas.dialog = null;
    }

    @Test
    public void eachSettingAsksForItsSize() throws Exception {
        AppState canvas = Emu.home();
        // Indexed by setting; setting 9 gives null, meaning no size is asked for.
        String[] sizes = {"&width=320&height=240", "&width=120&height=160", "&width=240&height=320", "&width=288&height=352",
            "&width=480&height=640", "&width=160&height=120", "&width=320&height=240", "&width=352&height=288",
            "&width=640&height=480", null};
        for (int s = 0; s <= 9; s++) {
            ChatStore.write(false, 8, s);
            assertEquals(s, AppState.getSetting(8));
            CameraCapture camera = new CameraCapture(canvas);
            assertEquals(sizes[s], field(camera, "snapshotParams"));
            // Each camera is closed before the next one is built.
            camera.close();
        }
        // Puts back -1, the value the test above uses as the default.
        ChatStore.write(false, 8, -1);
    }
}
