/*
 * Drives a camera capture screen: the constructor opens a camera player, puts its viewfinder Item
 * on the canvas's camera form and starts it, and run then takes one snapshot, shrinks it into a
 * preview and closes the player. A setting read in the constructor decides which snapshot size is
 * requested. paint draws a gradient header and, depending on state, a waiting text (1) or the
 * preview (2); run sets state to 2 only after preview is assigned. run needs the player the
 * constructor started and closes it at the end, so each instance captures once. The raw snapshot
 * bytes stay in the public imageData for other code to read.
 */
package unnamed;

import com.quavovia.Roshan.AppState;
import com.quavovia.Roshan.DrawUtil;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class CameraCapture extends Thread {
    
    public final void paint(Graphics g) {
        // Background and, at the end, border are drawn from y = headerHeight down, leaving the top
        // headerHeight rows to the gradient loop.
        DrawUtil.drawBackground(g, 0, headerHeight, 2, AppState.screenWidth, AppState.screenHeight - headerHeight, false, false);
        // The clip is widened to the whole screen before the header is drawn, so no earlier clip
        // on g can cut it off.
        g.setClip(0, 0, AppState.screenWidth, AppState.screenHeight);
        // headerGradient was built in the constructor with headerHeight as its length, one colour
        // per header row.
        for(int row = 0; row < headerHeight; row++) {
            g.setColor(headerGradient[row]);
            g.drawLine(0, row, AppState.screenWidth + 1, row);
        }
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(DrawUtil.getColor(64));
        // The y value centres the text line inside the header.
        g.drawString(DrawUtil.getText(292), AppState.screenWidth / 2, headerHeight / 2 - AppState.textHeight(g) / 2, Graphics.TOP | Graphics.HCENTER);
        // State 1 covers both waiting and a failed capture, since run changes state only on
        // success.
        if(state == 1)
        {
            g.setColor(DrawUtil.getColor(48));
            // The y value centres one text line plus 4 pixels of padding vertically on the screen.
            g.drawString(DrawUtil.getText(238), AppState.screenWidth / 2, AppState.screenHeight / 2 - (g.getFont().getHeight() + 4) / 2, Graphics.TOP | Graphics.HCENTER);
        } else
        if(state == 2)
        {
            g.drawImage(preview, AppState.screenWidth / 2, AppState.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        DrawUtil.drawBorder(g, 0, headerHeight, 2, AppState.screenWidth, AppState.screenHeight - headerHeight);
    }
    
    public final void close() {
        // Closing errors are swallowed and both fields are cleared, so a second call does nothing;
        // the constructor's failure path and run's finally block both call it.
        try
        {
            if(player != null)
            {
                player.close();
            }
            player = null;
            videoControl = null;
        }
        catch(Exception e) { }
    }
    
    // Scales the snapshot to three fifths of the screen, one pixel at a time.
    private Image scale(Image snapshot) {
        // The source size is kept in fields that the per-pixel loop below reads.
        sourceWidth = snapshot.getWidth();
        sourceHeight = snapshot.getHeight();
        // The longer side is fitted to three fifths of the matching screen side and the other
        // follows the aspect ratio; e.g. a 640x480 snapshot on a 240x320 screen takes the else
        // branch: width 3*240/5 = 144, height 144*480/640 = 108.
        if(sourceWidth <= sourceHeight)
        {
            scaledHeight = 3 * AppState.screenHeight / 5;
            scaledWidth = (scaledHeight * sourceWidth) / sourceHeight;
        } else
        {
            scaledWidth = 3 * AppState.screenWidth / 5;
            scaledHeight = (scaledWidth * sourceHeight) / sourceWidth;
        }
        Image scaled = Image.createImage(scaledWidth, scaledHeight);
        Graphics g = scaled.getGraphics();
        for(int y = 0; y < scaledHeight; y++)
        {
            for(int x = 0; x < scaledWidth; x++)
            {
                // Each target pixel is clipped to 1x1 and the whole source is drawn offset so that
                // source pixel (x*sourceWidth/scaledWidth, y*sourceHeight/scaledHeight) lands on
                // it, giving nearest-neighbour sampling.
                g.setClip(x, y, 1, 1);
                // In the 640-to-144 example, x = 10 reads source column 10*640/144 = 44, so the
                // snapshot is drawn at 10 - 44 = -34.
                g.drawImage(snapshot, x - (x * sourceWidth) / scaledWidth, y - (y * sourceHeight) / scaledHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
        // Returns an immutable copy of the mutable image drawn into above.
        return Image.createImage(scaled);
    }
    
    public final void run() {
        try
        {
            // Cleared first, so imageData stays null when no snapshot is obtained.
            imageData = null;
            if(snapshotParams != null)
            {
                // A chosen size requests JPEG at that size, e.g.
                // "encoding=jpeg&width=320&height=240"; a null argument asks for the device's
                // default image format.
                imageData = videoControl.getSnapshot("encoding=jpeg" + snapshotParams);
            } else
            {
                imageData = videoControl.getSnapshot(null);
            }
            preview = scale(Image.createImage(imageData, 0, imageData.length));
            state = 2;
        }
        catch(SecurityException e) {
            // The platform refused camera access: a dialog is shown and no preview is made.
            canvas.showDialog(DrawUtil.getText(353), 43, DrawUtil.getText(120), AppState.dialogAction, 1, -1);
        }
        catch(MediaException e) {
            // If the sized request fails, one more try asks for JPEG without a size.
            imageData = null;
            try {
                imageData = videoControl.getSnapshot("encoding=jpeg");
            }
            catch(MediaException e1) { canvas.showDialog(e1.toString(), AppState.errorKind, DrawUtil.getText(120), AppState.dialogAction, 2, -1); }
            catch(IllegalArgumentException e1) { canvas.showDialog(e1.toString(), AppState.errorKind, DrawUtil.getText(120), AppState.dialogAction, 2, -1); }
            // A failed retry has shown its dialog and leaves no picture.
            if(imageData != null)
            {
                preview = scale(Image.createImage(imageData, 0, imageData.length));
                state = 2;
            }
        }
        catch(IllegalArgumentException e) {
            // If the parameter string is rejected, the device default format is tried instead.
            imageData = null;
            try {
                imageData = videoControl.getSnapshot(null);
            }
            catch(SecurityException e1) { canvas.showDialog(DrawUtil.getText(353), 43, DrawUtil.getText(120), AppState.dialogAction, 1, -1); }
            catch(MediaException e1) { canvas.showDialog(e1.toString(), AppState.errorKind, DrawUtil.getText(120), AppState.dialogAction, 2, -1); }
            catch(IllegalArgumentException e1) { canvas.showDialog(e1.toString(), AppState.errorKind, DrawUtil.getText(120), AppState.dialogAction, 2, -1); }
            if(imageData != null)
            {
                preview = scale(Image.createImage(imageData, 0, imageData.length));
                state = 2;
            }
        }
        finally {
            // Whatever happened, memory collection is requested, the player is released and the
            // canvas is shown again.
            System.gc();
            close();
            canvas.display.setCurrent(canvas);
        }
        // Reached only when no exception escaped the handlers; an uncaught one still runs the
        // finally block but skips this update.
        canvas.update(Integer.MAX_VALUE);
    }
    
    /**
     * Encoded snapshot bytes from the capture, or null if none was obtained.
     */
    public byte imageData[] = null;
    private AppState canvas;
    /**
     * 1 until a preview exists, 2 after; paint chooses what to draw from it.
     */
    public int state = 1;
    private Player player;
    private VideoControl videoControl;
    private String snapshotParams;
    private Image preview;
    private int scaledWidth;
    private int scaledHeight;
    private int sourceWidth;
    private int sourceHeight;
    /**
     * Height of the title strip: one text line plus 6 pixels.
     */
    private int headerHeight;
    private int headerGradient[];
    
    public CameraCapture(AppState canvas) {
        try
        {
            preview = null;
            sourceWidth = 0;
            sourceHeight = 0;
            this.canvas = canvas;
            headerHeight = AppState.lineHeight + 6;
            // Setting 8 picks the snapshot size; a value not listed leaves snapshotParams null, so
            // run asks for the device default.
            switch(AppState.getSetting(8))
            {
            case 8:
                snapshotParams = "&width=640&height=480";
                break;

            case 0:
                // For this setting, device type 0 gets 320x240 and other devices the default
                // format.
                if(AppState.deviceType == 0)
                {
                    snapshotParams = "&width=320&height=240";
                } else
                {
                    snapshotParams = null;
                }
                break;

            case 3:
                snapshotParams = "&width=288&height=352";
                break;

            case 1:
                snapshotParams = "&width=120&height=160";
                break;

            case 2:
                snapshotParams = "&width=240&height=320";
                break;

            case 6:
                snapshotParams = "&width=320&height=240";
                break;

            case 5:
                snapshotParams = "&width=160&height=120";
                break;

            case 7:
                snapshotParams = "&width=352&height=288";
                break;

            case 4:
                snapshotParams = "&width=480&height=640";
                break;
            }
            headerGradient = DrawUtil.gradient(DrawUtil.getColor(62), DrawUtil.getColor(63), headerHeight);
            try
            {
                try
                {
                    // The image capture locator is tried first; if the player cannot be created,
                    // the video capture locator is used.
                    player = Manager.createPlayer("capture://image");
                }
                catch(Exception e)
                {
                    player = Manager.createPlayer("capture://video");
                }
                // The player must be realized before getControl can return its VideoControl.
                player.realize();
                videoControl = (VideoControl)player.getControl("VideoControl");
                // USE_GUI_PRIMITIVE returns an Item that is added to the camera form.
                canvas.cameraForm.append((Item)videoControl.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null));
                // Device type 1 gets a fixed viewfinder size, with a different size for one
                // platform string.
                if(AppState.deviceType == 1)
                {
                    if(AppState.platform.indexOf("EricssonW300c") >= 0)
                    {
                        videoControl.setDisplaySize(116, 108);
                    } else
                    {
                        videoControl.setDisplaySize(120, 160);
                    }
                }
                // Starting the player shows the live viewfinder until run closes it.
                player.start();
            }
            catch(Exception e)
            {
                // On any failure the player is released and a new Exception carrying only the
                // original message is thrown, so the original type and stack trace are lost.
                close();
                throw new Exception(e.getMessage());
            }
        }
        catch(Throwable throwable)
        {
            // The checked Exception thrown above leaves the constructor, which declares no throws
            // clause, through sneakyThrow.
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T {
        throw (T) ex;
    }
}
