package com.quavovia.Roshan;

import java.io.IOException;
import java.io.Reader;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Resources fetched by number and the drawing helpers the screens share. The string, colour, icon
 * and image tables are placeholders: each string is a neutral mark made of its number, the colours
 * are a plain readable palette, and every icon and image is blank.
 */
public final class DrawUtil {
    
    // Readable palette: dark text on light fields, a blue header and highlight.
    private static final int[] COLORS = {
        0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000,
        0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0xf0f0f0, 0xb0b0b0,
        0x000000, 0xe8e8e8, 0x000000, 0xffffff, 0x99ccff, 0x000000, 0x000000, 0x000000, 0x404040, 0x000000,
        0x0000cc, 0x404040, 0x808080, 0x404040, 0xffffff, 0x000000, 0x000000, 0xffffff, 0x990000, 0xffffff,
        0x000000, 0x000000, 0xffeeee, 0x000000, 0x404040, 0xffffff, 0x000000, 0x000000, 0x000000, 0xffffff,
        0xdddddd, 0x404040, 0x808080, 0xc0c0c0, 0xffffff, 0x99ccff, 0x000000, 0x000000, 0x404040, 0x0000cc,
        0xffffff, 0x0000cc, 0x3366cc, 0x113388, 0xffffff, 0x0000cc, 0xccddff, 0x99bbee, 0x3366cc, 0x000000,
        0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000,
        0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000
    };
    
    private static Image blank;
    
    public static String text(int n) {
        return "#" + n;
    }
    
    public static String getText(int n) {
        return text(n);
    }
    
    public static String getString(int n) {
        return text(n);
    }
    
    // puts the parameter in place of the string's %s
    public static String format(String s, String param) {
        int i = s.indexOf("%s");
        if (i < 0) {
            return s;
        }
        return s.substring(0, i) + param + s.substring(i + 2);
    }
    
    public static int color(int n) {
        return COLORS[n];
    }
    
    public static int getColor(int n) {
        return color(n);
    }
    
    // n colours from one to the other, one per pixel row
    public static int[] gradient(int from, int to, int n) {
        int[] colors = new int[n];
        for (int i = 0; i < n; i++) {
            int k = n > 1 ? i * 256 / (n - 1) : 0;
            colors[i] = mix(from >> 16, to >> 16, k) << 16 | mix(from >> 8, to >> 8, k) << 8 | mix(from, to, k);
        }
        return colors;
    }
    
    public static int[] makeGradient(int from, int to, int n) {
        return gradient(from, to, n);
    }
    
    private static int mix(int a, int b, int k) {
        a &= 0xff;
        b &= 0xff;
        return a + (b - a) * k / 256;
    }
    
    public static Image loadImage(int n) {
        if (blank == null) {
            blank = Image.createRGBImage(new int[144], 12, 12, true);
        }
        return blank;
    }
    
    public static void drawIcon(Graphics g, int icon, int x, int y, int anchor) {
        g.drawImage(loadImage(icon), x, y, anchor);
    }
    
    // the text cut to fit the width, ending in ".." when cut
    public static String fitText(String s, int width, Graphics g) {
        if (s == null) {
            return "";
        }
        Font font = g.getFont();
        if (font.stringWidth(s) <= width) {
            return s;
        }
        int n = s.length();
        while (n > 0 && font.stringWidth(s.substring(0, n)) + font.stringWidth("..") > width) {
            n--;
        }
        return s.substring(0, n) + "..";
    }
    
    public static String fitString(String s, int width, Graphics g) {
        return fitText(s, width, g);
    }
    
    public static String truncateText(String s, int width, Graphics g) {
        return fitText(s, width, g);
    }
    
    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }
    
    /**
     * Lines no wider than width, broken after the last of breakChars that fits, or at the width
     * when none does. Newlines always break.
     */
    public static Vector splitText(String s, Font font, int width, String breakChars, int first) {
        Vector lines = new Vector();
        int start = first;
        while (start < s.length()) {
            int end = start;
            int cut = -1;
            while (end < s.length() && s.charAt(end) != '\n' && font.substringWidth(s, start, end - start + 1) <= width) {
                if (breakChars.indexOf(s.charAt(end)) >= 0) {
                    cut = end + 1;
                }
                end++;
            }
            if (end < s.length() && s.charAt(end) == '\n') {
                lines.addElement(s.substring(start, end));
                start = end + 1;
                continue;
            }
            if (end < s.length() && cut > start) {
                end = cut;
            } else if (end == start) {
                end++;
            }
            lines.addElement(s.substring(start, end).trim());
            start = end;
        }
        return lines;
    }
    
    public static Vector readLines(Reader reader) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        try {
            int c;
            while ((c = reader.read()) != -1) {
                if (c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
        } catch (IOException e) {
        }
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
        return lines;
    }
    
    // the name="value" pairs of a tag such as <a url="x" text="y">
    public static Vector parseAttributes(String tag) {
        Vector attributes = new Vector();
        int i = tag.indexOf(' ');
        while (i >= 0) {
            int quote = tag.indexOf('"', i);
            int end = quote < 0 ? -1 : tag.indexOf('"', quote + 1);
            if (end < 0) {
                break;
            }
            attributes.addElement(tag.substring(i, end + 1).trim());
            i = end + 1;
        }
        return attributes;
    }
    
    /**
     * Fills the area and draws a border of the given width around it; noFill keeps what is there,
     * shaded fills with the light button gradient.
     */
    public static void drawBackground(Graphics g, int x, int y, int border, int w, int h, boolean noFill, boolean shaded) {
        if (shaded) {
            drawHighlightBar(g, x, x + w, y, y + h, color(18), color(19), color(51));
        } else if (!noFill) {
            g.setColor(color(50));
            g.fillRect(x, y, w, h);
        }
        drawBorder(g, x, y, border, w, h);
    }
    
    public static void drawPanel(Graphics g, int x, int y, int border, int w, int h, boolean noFill, boolean shaded) {
        drawBackground(g, x, y, border, w, h, noFill, shaded);
    }
    
    public static void drawFrame(Graphics g, int x, int y, int border, int w, int h, boolean noFill, boolean shaded) {
        drawBackground(g, x, y, border, w, h, noFill, shaded);
    }
    
    // the border alone, drawn over what the screen painted inside it
    public static void drawBorder(Graphics g, int x, int y, int border, int w, int h) {
        g.setClip(0, 0, AppState.screenWidth, AppState.screenHeight);
        g.setColor(color(51));
        for (int i = 0; i < border; i++) {
            g.drawRect(x + i, y + i, w - 1 - 2 * i, h - 1 - 2 * i);
        }
    }
    
    public static void drawPanel(Graphics g, int x, int y, int border, int w, int h) {
        drawBorder(g, x, y, border, w, h);
    }
    
    public static void drawFrame(Graphics g, int x, int y, int border, int w, int h) {
        drawBorder(g, x, y, border, w, h);
    }
    
    public static void drawFrameArea(Graphics g, int x, int y, int border, int w, int h) {
        drawBorder(g, x, y, border, w, h);
    }
    
    // an entry box: filled with fill, edged with the two shades
    public static void drawFrame(Graphics g, int left, int right, int top, int bottom, int fill, int light, int dark) {
        g.setColor(fill);
        g.fillRect(left, top, right - left, bottom - top);
        drawBox(g, left, right, top, bottom, light, dark);
    }
    
    // a rectangle outline, light on the top and left edges, dark on the bottom and right
    public static void drawBox(Graphics g, int left, int right, int top, int bottom, int light, int dark) {
        g.setColor(light);
        g.drawLine(left, top, right, top);
        g.drawLine(left, top, left, bottom);
        g.setColor(dark);
        g.drawLine(left, bottom, right, bottom);
        g.drawLine(right, top, right, bottom);
    }
    
    public static void drawTile(Graphics g, int left, int right, int top, int bottom, int light, int dark) {
        drawBox(g, left, right, top, bottom, light, dark);
    }
    
    // the focus outline
    public static void drawHighlight(Graphics g, int left, int right, int top, int bottom) {
        g.setColor(color(65));
        g.drawRect(left, top, right - left, bottom - top);
    }
    
    public static void drawOutline(Graphics g, int left, int right, int top, int bottom) {
        drawHighlight(g, left, right, top, bottom);
    }
    
    // a bar shaded from the first colour to the second, edged with the third
    public static void drawHighlightBar(Graphics g, int left, int right, int top, int bottom, int from, int to, int edge) {
        int[] colors = gradient(from, to, bottom - top);
        for (int i = 0; i < colors.length; i++) {
            g.setColor(colors[i]);
            g.drawLine(left, top + i, right, top + i);
        }
        g.setColor(edge);
        g.drawRect(left, top, right - left, bottom - top);
    }
    
    // a 12 px box with a tick
    public static void drawCheckbox(Graphics g, int x, int y) {
        g.setColor(color(47));
        g.drawRect(x, y, 11, 11);
        g.drawLine(x + 3, y + 6, x + 5, y + 8);
        g.drawLine(x + 5, y + 8, x + 9, y + 3);
    }
    
    public static void drawUpArrow(Graphics g, int x, int y) {
        g.setColor(color(47));
        g.fillTriangle(x, y + 6, x + 12, y + 6, x + 6, y);
    }
    
    public static void drawDownArrow(Graphics g, int x, int y) {
        g.setColor(color(47));
        g.fillTriangle(x, y, x + 12, y, x + 6, y + 6);
    }
    
    public static void drawScrollUp(Graphics g, int x, int y) {
        drawUpArrow(g, x, y);
    }
    
    public static void drawScrollDown(Graphics g, int x, int y) {
        drawDownArrow(g, x, y);
    }
    
    public static void drawLeftArrow(Graphics g, boolean enabled, int x, int y) {
        g.setColor(enabled ? color(47) : color(53));
        g.fillTriangle(x + 6, y, x + 6, y + 12, x, y + 6);
    }
    
    public static void drawRightArrow(Graphics g, boolean enabled, int x, int y) {
        g.setColor(enabled ? color(47) : color(53));
        g.fillTriangle(x, y, x, y + 12, x + 6, y + 6);
    }
    
    // a band with an arrow in its middle, pointing up for direction 0 and down for 1
    public static void drawScrollArrow(Graphics g, int x, int y, int w, int h, int direction) {
        g.setColor(color(21));
        g.fillRect(x, y, w, h);
        if (direction == 0) {
            drawUpArrow(g, x + w / 2 - 6, y + 1);
        } else {
            drawDownArrow(g, x + w / 2 - 6, y + 1);
        }
    }
    
    public static void fillGradientRect(Graphics g, int x, int y, int w, int h) {
        int[] colors = gradient(color(62), color(63), h);
        for (int i = 0; i < h; i++) {
            g.setColor(colors[i]);
            g.drawLine(x, y + i, x + w - 1, y + i);
        }
    }
}
