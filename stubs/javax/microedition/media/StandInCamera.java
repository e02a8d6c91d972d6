/*
 * Stand-in for the phone's camera, which MicroEmulator does not have. Its VideoControl shows a
 * viewfinder Item and takes JPEG snapshots of a picture it draws itself. Like a phone's camera it
 * refuses an encoding other than jpeg or a size over 640x480 with MediaException, and a malformed
 * request with IllegalArgumentException.
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.media.control.VideoControl;

final class StandInCamera extends StandInPlayer implements VideoControl {

    private static final int WIDTH = 320;
    private static final int HEIGHT = 240;
    private ImageItem viewfinder;

    StandInCamera() {
        super("image/jpeg");
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    public Control getControl(String type) {
        return type.equals("VideoControl") || type.equals("javax.microedition.media.control.VideoControl") ? this : null;
    }

    /**
     * Only mode 0 (USE_GUI_PRIMITIVE) is accepted here. The USE_DIRECT_VIDEO mode that
     * VideoControl defines throws IllegalArgumentException.
     */
    public Object initDisplayMode(int mode, Object arg) {
        if (mode != 0) {
            throw new IllegalArgumentException("only USE_GUI_PRIMITIVE");
        }
        viewfinder = new ImageItem(null, view(160, 120), Item.LAYOUT_CENTER, null);
        return viewfinder;
    }

    public void setDisplaySize(int width, int height) throws MediaException {
        // Before initDisplayMode, viewfinder is null, so this throws NullPointerException. A
        // VideoControl in that case throws IllegalStateException.
        viewfinder.setImage(view(width, height));
    }

    private static Image view(int width, int height) {
        BufferedImage picture = draw(width, height);
        return Image.createRGBImage(picture.getRGB(0, 0, width, height, null, 0, width), width, height, false);
    }

    // a sky, a field and a sun whose place follows the clock
    private static BufferedImage draw(int width, int height) {
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.setColor(new Color(0x88bbee));
        g.fillRect(0, 0, width, height);
        g.setColor(new Color(0x449944));
        g.fillRect(0, height * 2 / 3, width, height - height * 2 / 3);
        g.setColor(new Color(0xffdd33));
        int d = Math.max(4, height / 4);
        g.fillOval((int) (System.currentTimeMillis() / 100 % Math.max(1, width - d)), height / 8, d, d);
        g.dispose();
        return picture;
    }

    public byte[] getSnapshot(String imageType) throws MediaException {
        int width = WIDTH;
        int height = HEIGHT;
        // A null type gives the default 320x240 JPEG.
        if (imageType != null) {
            String[] parts = imageType.split("&");
            for (int i = 0; i < parts.length; i++) {
                int eq = parts[i].indexOf('=');
                if (eq <= 0) {
                    throw new IllegalArgumentException("malformed image type: " + imageType);
                }
                String key = parts[i].substring(0, eq);
                String value = parts[i].substring(eq + 1);
                if (key.equals("encoding") && !value.equals("jpeg")) {
                    throw new MediaException("encoding not supported: " + value);
                } else if (key.equals("width")) {
                    width = Integer.parseInt(value);
                } else if (key.equals("height")) {
                    height = Integer.parseInt(value);
                } else if (!key.equals("encoding")) {
                    throw new IllegalArgumentException("malformed image type: " + imageType);
                }
            }
        }
        if (width <= 0 || height <= 0 || width > 640 || height > 480) {
            throw new MediaException("size not supported: " + width + "x" + height);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(draw(width, height), "jpeg", out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new MediaException(e.toString());
        }
    }
}
