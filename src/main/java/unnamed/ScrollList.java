/*
 * Builds and draws one scrollable form screen, using the MIDP lcdui Graphics API. The constructor
 * fills `rows` with ItemData entries chosen by `kind`, measures how many rows fit, and selects the
 * first row that can take focus. paint draws downwards from topIndex when scrollMode is 0, or
 * upwards from bottomIndex otherwise, then draws the drop-down rows and finally the header
 * gradient and title. The navigation methods move selectedIndex and keep topIndex, bottomIndex and
 * scrollMode consistent, using getRowOffset to predict row heights. paint, the navigation methods
 * and the row accessors lock the instance, so key handling and painting never interleave.
 */
package unnamed;

import com.quavovia.Roshan.AppState;
import com.quavovia.Roshan.Controller;
import com.quavovia.Roshan.DrawUtil;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollList
{
    /**
     * One colour per pixel row of the header, built in the constructor with exactly headerHeight
     * entries; paint draws one line per entry.
     */
    private int[] headerGradient;

    /**
     * Status bar height plus 6 px; every row is laid out and clipped below this band.
     */
    private int headerHeight;

    /**
     * Drawn horizontally centred at the top of the header.
     */
    private String title;

    /**
     * Last row of the visible window, and the layout anchor whenever scrollMode is nonzero.
     */
    private int bottomIndex;

    /**
     * Height of label and link rows: the text font height plus 2, shared with rowHeight and
     * checkRowHeight.
     */
    private int lineHeight;

    /**
     * First row of the visible window, and the layout anchor when scrollMode is 0.
     */
    private int topIndex;

    /**
     * Row that currently has focus; selectRow and setValues write it directly.
     */
    private int selectedIndex;

    /**
     * Chooses which rows the constructor builds and which row gets the first focus.
     */
    public int kind;

    /**
     * ItemData rows in display order; each row's type decides how it is drawn and how much height
     * it takes.
     */
    public Vector rows;

    /**
     * 0 lays the rows out downwards from topIndex, any other value lays them out upwards from
     * bottomIndex.
     */
    private int scrollMode;

    /**
     * Size of the arrays in which paint collects drop-down rows; only kinds 52 and 57 set it, to
     * 1, so every other kind leaves it at 0.
     */
    private int collapsibleCount;

    /**
     * Screen width minus 6; the width that both text-wrapping helpers wrap against.
     */
    private int contentWidth;

    /**
     * contentWidth minus 20; the right edge of entry frames sits at 4 plus this value.
     */
    private int textWidth;

    /**
     * Height of the image shown in type-16 rows; kind 30 sets it once and every drawImageRow call
     * sets it again.
     */
    private int imageRowHeight;

    /**
     * Same value as rowHeight; it centres and spaces the check rows.
     */
    private int checkRowHeight;

    /**
     * Font height plus 4; the height of type-5 rows and the bottom margin used by the upward
     * layout.
     */
    private int gradientRowHeight;

    /**
     * Height of entry and drop-down rows; every such row also takes a further 2 px gap.
     */
    private int rowHeight;

    /**
     * Holds only the gradient computed by the most recent drawGradientRow call.
     */
    private int[] rowGradient;

    /**
     * Shared source for kind 30: its string under key 1 fills an entry, and its bytes under key 3
     * are decoded as the image of type-16 rows; it must be set before such a screen is built or
     * painted.
     */
    public static Packet lastChoice;

    public final synchronized int getSelectedIndex()
    {
       return selectedIndex;
    }

    // drop-down choice row; when open, its options are listed below or above it
    private int drawMessageRow(Graphics g, int x, int y, boolean showDetails, Vector options, int index, boolean expanded, int rowWidth)
    {
        // A rowWidth of 0 means the row uses the default textWidth.
        int width;
        if(rowWidth != 0)
            width = rowWidth;
        else
            width = textWidth;
        // The closed box spans x 4 to right, and its arrow icon sits 12 px inside that right edge.
        int right = 4 + width;
        DrawUtil.drawFrame(g, 4, right, y, y + rowHeight, DrawUtil.color(49), DrawUtil.color(52), DrawUtil.color(53));
        // A focused but closed list gets the focus outline; an open one is framed by the border of
        // its option list instead.
        if(showDetails && !expanded)
            DrawUtil.drawOutline(g, 4, 4 + textWidth, y, y + rowHeight);
        // The arrow icon is left out only while the list is both open and focused.
        if(!expanded || !showDetails)
            DrawUtil.drawIcon(g, 69, right - 12, y, Graphics.TOP | Graphics.LEFT);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(DrawUtil.color(47));
        // A negative index means no option is chosen, so the box stays empty.
        if(index >= 0)
            g.drawString(DrawUtil.fitText(((Packet)options.elementAt(index)).header, textWidth, g), 8, y + 2, Graphics.TOP | Graphics.LEFT);
        // The option list is drawn only when the row is open and also focused; an open row that
        // has lost focus is drawn closed.
        if(expanded && showDetails)
        {
            // l is the top of the option list: just below the row when the row is in the upper
            // half of the screen, otherwise above the row.
            int l = y + rowHeight;
            int visible;
            if(y <= AppState.screenHeight / 2)
            {
                // Counts the options that fit below the row. Example: screenHeight 320, rowHeight
                // 18 and y 100 give (320 - 18 - 100) / 18 = 11.
                visible = (AppState.screenHeight - rowHeight - y) / rowHeight;
            } else
            {
                // Counts the options that fit between AppState.listBottom and the row, and places
                // the list that many rows above y. Example: y 250, listBottom 20 and rowHeight 18
                // give visible 12 and l = 250 - 216 = 34.
                visible = (y - AppState.listBottom) / rowHeight;
                l = y - visible * rowHeight;
            }
            // first and last are the inclusive range of option indexes that are shown.
            int first = 0;
            int last;
            if(y <= AppState.screenHeight / 2)
            {
                // If the chosen option falls within the first visible slots, the window starts at
                // option 0; otherwise it slides so that the chosen option is the last one shown.
                // Example: visible 5 and index 7 give first 3 and last 7.
                if(index + 1 <= (AppState.screenHeight - l) / rowHeight)
                {
                    // last is always clamped to the final option, so short lists end early.
                    if(visible - 1 > options.size() - 1)
                        last = options.size() - 1;
                    else
                        last = visible - 1;
                } else
                {
                    // This start keeps the chosen option in the bottom slot of the window.
                    first = index + 1 - visible;
                    if(first + visible - 1 > options.size() - 1)
                        last = options.size() - 1;
                    else
                        last = first + visible - 1;
                }
            } else
            {
                // Upward case: the window ends at the chosen option and starts up to visible - 1
                // rows before it, never below 0. Example: visible 12 and index 3 give first 0 and
                // last min(11, size - 1).
                visible--;
                if(index - visible >= 0)
                    first = index - visible;
                else
                    first = 0;
                if(first + visible > options.size() - 1)
                    last = options.size() - 1;
                else
                    last = first + visible;
            }
            int rowY = l;
            // Total list height, used for the border and to place the down arrow.
            int listHeight = rowHeight * (last - first + 1);
            for(int row = first; row <= last; row++)
            {
                // The chosen option gets its own fill and text colours so it stands out from the
                // others.
                if(row == index)
                    g.setColor(DrawUtil.color(55));
                else
                    g.setColor(DrawUtil.color(54));
                g.fillRect(4, rowY, width, rowHeight);
                if(row != index)
                    g.setColor(DrawUtil.color(57));
                else
                    g.setColor(DrawUtil.color(56));
                // Option text starts at x 20 and is fitted 16 px narrower than textWidth.
                g.drawString(DrawUtil.fitText(((Packet)options.elementAt(row)).header, textWidth - 4 - 12, g), 20, rowY + 2, Graphics.TOP | Graphics.LEFT);
                // Options with multiline set get a dashed underline: 3 px dashes every 5 px,
                // ending at textWidth + 4 or after 100 dashes.
                if(((Packet)options.elementAt(row)).multiline)
                {
                    int count = 0;
                    for(int dashX = 4; count < 100 && dashX + 3 <= textWidth + 4; dashX += 5)
                    {
                        count++;
                        g.setColor(DrawUtil.color(58));
                        g.drawLine(dashX, (rowY + rowHeight) - 1, dashX + 3, (rowY + rowHeight) - 1);
                    }
                }
                rowY += rowHeight;
            }
            g.setColor(DrawUtil.color(55));
            // The border is drawn after the option fills so that they cannot cover it.
            g.drawRect(4, l, width, listHeight);
            // An up arrow appears when options lie above the window: near the list top when the
            // list opens upwards, at y + 18 when it opens downwards.
            if(first > 0)
            {
                int arrowY;
                if(y > AppState.screenHeight / 2)
                    arrowY = l + 2;
                else
                    arrowY = y + 18;
                DrawUtil.drawScrollUp(g, width - 10, arrowY);
            }
            // A down arrow appears when options lie below the window: near the list bottom when
            // the list opens downwards, just above the closed row when it opens upwards.
            if(last < options.size() - 1)
            {
                int arrowY;
                if(y <= AppState.screenHeight / 2)
                    arrowY = (l + listHeight) - 12;
                else
                    arrowY = y - 12;
                DrawUtil.drawScrollDown(g, width - 10, arrowY);
            }
        }
        // The row takes rowHeight + 2, the same step getRowOffset uses for type 12 and the one
        // paint adds for each drop-down row.
        return rowHeight + 2;
    }

    /**
     * Draws the rows, then the drop-downs, then the header.
     */
    public final synchronized void paint(Graphics g)
    {
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // The background panel is drawn first, so everything after it paints on top.
        DrawUtil.drawPanel(g, 0, headerHeight, 2, AppState.screenWidth, AppState.screenHeight - headerHeight, false, false);
        // The clip keeps rows 2 px inside the panel and below the header, so rows running off
        // either edge are cut.
        g.setClip(2, headerHeight + 2, AppState.screenWidth - 4, (AppState.screenHeight - headerHeight) - 4);
        // scrollMode picks the layout anchor; the two branches handle the same row types but step
        // y in opposite directions.
        if(scrollMode != 0)
        {
            // scrolled towards the end: rows are laid out upwards from the bottom one
            int y = AppState.screenHeight - gradientRowHeight - 4;
            // The bottom row's top is placed gradientRowHeight + 4 above the screen bottom, and
            // each drawn row's height is then subtracted to move upwards.
            int row = bottomIndex;
            // Drop-down rows found during the pass are recorded together with their y, to be drawn
            // after every other row.
            int[] listRows = new int[collapsibleCount];
            int[] listY = new int[collapsibleCount];
            int listCount = 0;
            // The pass stops once y has gone above the screen top or row 0 has been handled.
            for(; y >= 0 && row >= 0; row--)
            {
                ItemData itemdata = (ItemData)rows.elementAt(row);
                switch(itemdata.type)
                {
                case 0:
                case 1:
                case 3:
                case 9:
                    // Each draw method returns the height it used, which becomes the step for y.
                    y -= drawItem(g, itemdata.type, itemdata.value, itemdata.altValue, y, row == getSelectedIndex());
                    break;

                case 2:
                    y -= drawLabelRow(g, itemdata.label, y);
                    break;

                case 4:
                    // Spacer rows draw nothing and take 3 px.
                    y -= 3;
                    break;

                case 5:
                    y -= drawGradientRow(g, itemdata.label, 6, y, row == getSelectedIndex());
                    break;

                case 6:
                    y -= drawCheckRow(g, itemdata.label, 6, y, row == getSelectedIndex(), itemdata.flagged, itemdata.checked);
                    break;

                case 10:
                    y -= drawLinkRow(g, itemdata.label, 6, y, row == getSelectedIndex());
                    break;

                case 12:
                    // drop-down rows are drawn after the rest so an open list stays on top
                    listY[listCount] = y;
                    y -= rowHeight + 2;
                    listRows[listCount] = row;
                    listCount++;
                    break;

                case 15:
                    // Type-15 rows take no height, because drawImageAt reports 0.
                    y -= drawImageAt(g, null, 6, y);
                    break;

                case 16:
                {
                    // The height is subtracted before drawing so the image fits above y.
                    // imageRowHeight is read before drawImageRow refreshes it, so this step uses
                    // the value from the constructor or the previous paint.
                    int imageY = y - imageRowHeight;
                    drawImageRow(g, itemdata.value, imageY, row == getSelectedIndex());
                    y = imageY - rowHeight;
                    break;
                }

                default:
                    break;
                }
            }
            // Holds the one open, focused drop-down so that it is drawn last, over the other
            // drop-downs.
            int expandedList = -1;
            for(int n = 0; n < listRows.length; n++)
            {
                ItemData itemdata = (ItemData)rows.elementAt(listRows[n]);
                // Array slots that were never filled stay 0, so this pass stops at the first 0
                // entry; the downward pass tests the same in its loop condition.
                if(listRows[n] == 0)
                    break;
                if(listRows[n] == getSelectedIndex() && itemdata.checked)
                    expandedList = n;
                else
                    drawMessageRow(g, 4, listY[n], listRows[n] == getSelectedIndex(), itemdata.options, itemdata.index, itemdata.checked, itemdata.width);
            }
            if(expandedList != -1)
            {
                ItemData itemdata = (ItemData)rows.elementAt(listRows[expandedList]);
                drawMessageRow(g, 4, listY[expandedList], listRows[expandedList] == getSelectedIndex(), itemdata.options, itemdata.index, itemdata.checked, itemdata.width);
            }
            // Scroll icons appear only when the upward layout ran past the screen top: icon 68 at
            // the top right, and icon 69 at the bottom right unless bottomIndex is the last row.
            if(y < 0)
            {
                if(topIndex >= 0)
                    DrawUtil.drawIcon(g, 68, AppState.screenWidth - 2 - 12, headerHeight + 2, Graphics.TOP | Graphics.LEFT);
                if(bottomIndex != getRowCount() - 1)
                    DrawUtil.drawIcon(g, 69, AppState.screenWidth - 2 - 12, AppState.screenHeight - 2 - 12, Graphics.TOP | Graphics.LEFT);
            }
        } else
        {
            // The downward layout starts directly under the header.
            int y = headerHeight;
            int row = topIndex;
            int[] listRows = new int[collapsibleCount];
            int[] listY = new int[collapsibleCount];
            int listCount = 0;
            // Rows are drawn while y is still on screen, so the last row drawn may run past the
            // bottom edge and be clipped.
            for(; y <= AppState.screenHeight && row <= getRowCount() - 1; row++)
            {
                g.setStrokeStyle(Graphics.SOLID);
                ItemData itemdata = (ItemData)rows.elementAt(row);
                switch(itemdata.type)
                {
                case 0:
                case 1:
                case 3:
                case 9:
                    y += drawItem(g, itemdata.type, itemdata.value, itemdata.altValue, y, row == getSelectedIndex());
                    break;

                case 2:
                    y += drawLabelRow(g, itemdata.label, y);
                    break;

                case 4:
                    y += 3;
                    break;

                case 5:
                    y += drawGradientRow(g, itemdata.label, 6, y, row == getSelectedIndex());
                    break;

                case 6:
                    y += drawCheckRow(g, itemdata.label, 6, y, row == getSelectedIndex(), itemdata.flagged, itemdata.checked);
                    break;

                case 10:
                    y += drawLinkRow(g, itemdata.label, 6, y, row == getSelectedIndex());
                    break;

                case 12:
                    listY[listCount] = y;
                    y += rowHeight + 2;
                    listRows[listCount] = row;
                    listCount++;
                    break;

                case 15:
                    y += drawImageAt(g, null, 6, y);
                    break;

                case 16:
                    // In this direction y advances by the height drawImageRow returns: rowHeight +
                    // imageRowHeight + 3.
                    y += drawImageRow(g, itemdata.value, y, row == getSelectedIndex());
                    break;

                default:
                    break;
                }
            }
            int expandedList = -1;
            // The same rule applies here: the open, focused drop-down is held back and painted
            // after all the others.
            for(int n = 0; n < listRows.length && listRows[n] != 0; n++)
            {
                ItemData itemdata = (ItemData)rows.elementAt(listRows[n]);
                if(listRows[n] == getSelectedIndex() && itemdata.checked)
                    expandedList = n;
                else
                    drawMessageRow(g, 4, listY[n], listRows[n] == getSelectedIndex(), itemdata.options, itemdata.index, itemdata.checked, itemdata.width);
            }
            if(expandedList != -1)
            {
                ItemData itemdata = (ItemData)rows.elementAt(listRows[expandedList]);
                drawMessageRow(g, 4, listY[expandedList], listRows[expandedList] == getSelectedIndex(), itemdata.options, itemdata.index, itemdata.checked, itemdata.width);
            }
            // The up arrow shows when rows sit above topIndex; the down arrow shows when the
            // layout ran past the screen bottom.
            if(topIndex > 0)
                DrawUtil.drawScrollUp(g, AppState.screenWidth - 2 - 12, headerHeight + 2);
            if(y > AppState.screenHeight)
                DrawUtil.drawScrollDown(g, AppState.screenWidth - 2 - 12, AppState.screenHeight - 2 - 12);
        }
        // The header is painted last, with the clip reset to the header band, so it covers any row
        // that scrolled under it.
        g.setClip(0, 0, AppState.screenWidth, headerHeight);
        // Draws one full-width line per pixel row, each taking its colour from headerGradient.
        for(int i = 0; i < headerHeight; i++)
        {
            g.setColor(headerGradient[i]);
            g.drawLine(0, i, AppState.screenWidth + 1, i);
        }

        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(DrawUtil.color(64));
        g.drawString(title, AppState.screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
        // The panel is drawn again after the header, through the overload without the two boolean
        // arguments.
        DrawUtil.drawPanel(g, 0, headerHeight, 2, AppState.screenWidth, AppState.screenHeight - headerHeight);
    }

    //draw an item in view
    private int drawItem(Graphics g, int type, String value, String altItem, int y, boolean hasFocus)
    {
        // Type 9 starts its frame at x 16 to leave room for the "+" drawn at x 6; every other type
        // starts at x 4. The right edge is always 4 + textWidth.
        if(type == 9)
        {
            DrawUtil.drawFrame(g, 16, 4 + textWidth, y, y + rowHeight, DrawUtil.color(49), DrawUtil.color(52), DrawUtil.color(53));
            g.setColor(DrawUtil.color(48));
            g.drawString("+", 6, y + 2, Graphics.TOP | Graphics.LEFT);
        } else
        {
            DrawUtil.drawFrame(g, 4, 4 + textWidth, y, y + rowHeight, DrawUtil.color(49), DrawUtil.color(52), DrawUtil.color(53));
        }
        // The focus outline starts at the same left edge as the frame.
        if(hasFocus)
            if(type == 9)
                DrawUtil.drawOutline(g, 16, 4 + textWidth, y, y + rowHeight);
            else
                DrawUtil.drawOutline(g, 4, 4 + textWidth, y, y + rowHeight);
        // A null or empty value still gets its frame but no text.
        if(value != null && value.length() > 0)
        {
            g.setColor(DrawUtil.color(47));
            // The masked type shows one '*' per character, so "abc" is drawn as "***".
            if(type == 1)
            {
                // masked entry
                StringBuffer stringbuffer = new StringBuffer();
                for(int i = 0; i < value.length(); i++)
                    stringbuffer.append('*');
                value = stringbuffer.toString();
            }
            // altValue replaces the text when DrawUtil.isBlank says it is not blank. Because this
            // sits inside the value check, an empty value shows nothing even if altValue is set.
            if(type == 3)
            {
                if(!DrawUtil.isBlank(altItem))
                    value = altItem;
                // The text is centred vertically: with rowHeight 18 and a font height of 16 it
                // starts at y + 1. It is fitted 18 px narrower than textWidth to leave room for
                // the icon.
                g.drawString(DrawUtil.fitText(value, (textWidth - 12) - 6, g), 6, y + rowHeight / 2 - AppState.fontHeight(g) / 2, Graphics.TOP | Graphics.LEFT);
            } else
            if(type == 9)
                g.drawString(DrawUtil.fitText(value, (textWidth - 12) - 4, g), 18, y + rowHeight / 2 - AppState.fontHeight(g) / 2, Graphics.TOP | Graphics.LEFT);
            else
                g.drawString(DrawUtil.fitText(value, textWidth - 4, g), 6, y + rowHeight / 2 - AppState.fontHeight(g) / 2, Graphics.TOP | Graphics.LEFT);
        }
        // The type-3 icon is drawn whether or not there is text, 14 px inside the frame's right
        // edge and centred on the row.
        if(type == 3)
            DrawUtil.drawIcon(g, 6, ((4 + textWidth) - 12) - 2, (y + rowHeight / 2) - 6 + 1, Graphics.TOP | Graphics.LEFT);
        // The extra 2 px gap matches getRowOffset's step for types 0, 1, 3 and 9.
        return rowHeight + 2;
    }

    //draw an image row
    private int drawImageRow(Graphics g, String value, int y, boolean hasFocus)
    {
        // Decodes the image from lastChoice.getBytes((short) 3) on every paint; Image.createImage
        // throws IllegalArgumentException if the bytes cannot be decoded.
        Image image = Image.createImage(lastChoice.getBytes((short)3), 0, lastChoice.getBytes((short)3).length);
        // The decoded image's height is stored so that getRowOffset and the upward layout can
        // measure this row.
        imageRowHeight = image.getHeight();
        // The entry frame is half width: with textWidth 200 it spans x 4 to 102.
        DrawUtil.drawFrame(g, 4, (4 + textWidth) / 2, y + 1, y + 1 + rowHeight, DrawUtil.color(49), DrawUtil.color(52), DrawUtil.color(53));
        if(hasFocus)
            DrawUtil.drawOutline(g, 4, (4 + textWidth) / 2, y + 1, y + rowHeight);
        if(value != null && value.length() > 0)
        {
            g.setColor(DrawUtil.color(47));
            g.drawString(DrawUtil.fitText(value, textWidth - 4, g), 6, y + 1, Graphics.TOP | Graphics.LEFT);
        }
        // The image sits 3 px below the entry row, at the same left edge as the frame.
        g.drawImage(image, 4, y + rowHeight + 3, Graphics.TOP | Graphics.LEFT);
        // The total height equals getRowOffset's type-16 step, as long as imageRowHeight has not
        // changed in between.
        return rowHeight + imageRowHeight + 3;
    }

    /**
     * Draws a label in the plain small font, centred vertically in lineHeight, and returns
     * lineHeight + 1, the step getRowOffset uses for type 2.
     */
    private int drawLabelRow(Graphics g, String text, int y)
    {
        g.setColor(DrawUtil.color(48));
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString(text, 4, y + lineHeight / 2 - AppState.fontHeight(g) / 2, Graphics.TOP | Graphics.LEFT);
        return lineHeight + 1;
    }

    /**
     * The box icon is drawn only when hasBox is true: icons 2 or 3 when the row has focus, 0 or
     * 1 otherwise, the higher one when checked is set. Text starts at x 22, and addWrappedCheckText
     * wraps 23 px narrower to fit it.
     */
    private int drawCheckRow(Graphics g, String name, int x, int y, boolean hasFocus, boolean hasBox, boolean checked)
    {
        g.setColor(DrawUtil.color(48));
        if(hasBox)
        {
            if(hasFocus)
            {
                int i;
                if(checked)
                    i = 3;
                else
                    i = 2;
                DrawUtil.drawIcon(g, i, 6, y + 2, Graphics.TOP | Graphics.LEFT);
            } else
            {
                int i;
                if(checked)
                    i = 1;
                else
                    i = 0;
                DrawUtil.drawIcon(g, i, 6, y + 2, Graphics.TOP | Graphics.LEFT);
            }
        }
        // The text is centred vertically in checkRowHeight; the x argument is not used, and the
        // box and text positions are fixed.
        g.drawString(name, 22, y + checkRowHeight / 2 - AppState.fontHeight(g) / 2, Graphics.TOP | Graphics.LEFT);
        // Returns checkRowHeight + 2, the same step getRowOffset uses for type 6.
        return checkRowHeight + 2;
    }

    /**
     * With focus, the text sits on a filled box 3 px wider than the text.
     */
    private int drawLinkRow(Graphics g, String name, int x, int y, boolean selected)
    {
        if(selected)
        {
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL));
            g.setColor(DrawUtil.color(59));
            // The highlight box starts at x 6 and 2 px below the row top and is lineHeight - 2
            // tall, so the text drawn at x 7 and y + 3 sits inside it.
            g.fillRect(6, y + 2, g.getFont().stringWidth(name) + 3, lineHeight - 2);
            g.setColor(DrawUtil.color(60));
            g.drawString(name, 7, y + 3, Graphics.TOP | Graphics.LEFT);
        } else
        {
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL));
            g.setColor(DrawUtil.color(61));
            g.drawString(name, 7, y + 3, Graphics.TOP | Graphics.LEFT);
        }
        // The plain font is restored so that later rows are not underlined; drawGradientRow
        // measures its text with whatever font is left on g.
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        return lineHeight + 2;
    }

    /**
     * Draws a tile as wide as its text plus padding, fills its inside with a vertical colour
     * gradient, and centres the text on it.
     */
    private int drawGradientRow(Graphics g, String title, int x, int y, boolean selected)
    {
        // The right edge is the text width plus 16 from x 6: the text starts at x 12, which leaves
        // 6 px on the left and 4 px on the right. Example: text 60 px wide gives a right edge of
        // 82.
        int i = 6 + g.getFont().stringWidth(title) + 10;
        int k = y + gradientRowHeight;
        // The gradient has k - y - 1 colours, one for each inner line from y + 1 to k - 1; with
        // gradientRowHeight 20 that is 19 lines.
        int j = y + 1;
        DrawUtil.drawTile(g, 6, i, y, k, DrawUtil.color(52), DrawUtil.color(53));
        // The gradient is recomputed on every call, so rowGradient always matches the current
        // row's height.
        rowGradient = DrawUtil.gradient(DrawUtil.color(18), DrawUtil.color(19), (k - y) - 1);
        int step = 0;
        for(; j <= k - 1; j++)
        {
            g.setColor(rowGradient[step]);
            step++;
            // Lines run from x 7 to i - 1, staying inside the tile border.
            g.drawLine(7, j, i - 1, j);
        }
        if(selected)
            DrawUtil.drawOutline(g, 6, i, y, k);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(DrawUtil.color(20));
        // The text is centred vertically: y plus half of the tile height left over after the font
        // height.
        g.drawString(title, 12, y + ((k - y) - AppState.fontHeight(g)) / 2, Graphics.TOP | Graphics.LEFT);
        // Returns gradientRowHeight + 2, the step getRowOffset uses for type 5.
        return gradientRowHeight + 2;
    }

    /**
     * Draws at a fixed x of 6, ignoring the x argument, and reports a height of 0, so the row
     * takes no vertical space.
     */
    private static int drawImageAt(Graphics g, Image image, int x, int y)
    {
        g.drawImage(image, 6, y, Graphics.TOP | Graphics.LEFT);
        return 0;
    }

    // space left after the row at index, starting from y
    private int getRowOffset(int index, int y)
    {
        // Each case subtracts the same height that the row's draw method returns, so the measuring
        // loops predict the layout paint produces.
        switch(getRowType(index))
        {
        case 0:
        case 1:
        case 3:
        case 9:
        case 12:
            return y - (rowHeight + 2);

        case 2:
            return y - (lineHeight + 1);

        case 10:
            return y - (lineHeight + 2);

        case 4:
            return y - 3;

        case 5:
            return y - (gradientRowHeight + 2);

        case 6:
            return y - (checkRowHeight + 2);

        case 15:
            getRowImage(index);
            break;

        case 16:
            // Uses the last known imageRowHeight, which the constructor or a paint has set.
            return y - (rowHeight + 3 + imageRowHeight);

        default:
            break;
        }
        // Type 15 and any unlisted type return 0 instead of y minus a height: the space left
        // becomes 0, and the next measured row makes it negative.
        return 0;
    }

    public final void selectPrevious()
    {
        synchronized(this)
        {
            // Nothing happens when the first row is already selected.
            if(getSelectedIndex() > 0)
            {
                int i;
                // Searches back for the nearest focusable row, skipping spacers, labels, type-15
                // rows and unflagged type-6 rows. Row 0 is never tested, so ending at 0 means
                // nothing focusable was found.
                for(i = getSelectedIndex() - 1; i > 0; i--)
                    if(getRowType(i) != 4 && getRowType(i) != 2 && getRowType(i) != 15 && (getRowType(i) != 6 || isRowFlagged(i)))
                        break;

                // An open drop-down takes the key instead: its chosen option moves up one,
                // stopping at 0, and focus stays on it.
                ItemData itemdata = (ItemData)rows.elementAt(getSelectedIndex());
                if(itemdata.type == 12 && itemdata.checked)
                {
                    itemdata.index--;
                    if(itemdata.index < 0)
                        itemdata.index = 0;
                } else
                if(i > 0)
                {
                    selectRow(i);
                    int j;
                    // j walks up over labels and spacers just above the new row so that its
                    // heading is shown as well. Example: a label at row 3 and an entry at row 4
                    // give j = 3.
                    for(j = i; j - 1 >= 0; j--)
                        if(getRowType(j - 1) != 4 && getRowType(j - 1) != 2)
                            break;

                    // The window is re-anchored at j only if j is at or above topIndex; otherwise
                    // the selection moves without scrolling.
                    if(j <= topIndex)
                    {
                        topIndex = j;
                        // Subtracts row heights from the available height, starting at topIndex;
                        // bottomIndex becomes the first row that does not fully fit.
                        int k = AppState.screenHeight - headerHeight;
                        int l;
                        for(l = topIndex; l < getRowCount(); l++)
                        {
                            k = getRowOffset(l, k);
                            if(k < 0)
                                break;
                        }

                        bottomIndex = l;
                        scrollMode = 0;
                        return;
                    }
                } else
                if(topIndex > 0)
                {
                    // No focusable row above but rows are hidden above the window: the window
                    // scrolls up one row and the selection stays.
                    topIndex--;
                    bottomIndex--;
                    scrollMode = 0;
                }
            }
        }
    }

    public final void selectNext()
    {
        synchronized(this)
        {
            // On the last row the key is handled by the branch at the end instead.
            if(getSelectedIndex() < getRowCount() - 1)
            {
                // An open drop-down takes the key: its chosen option moves down one, never past
                // the last option, and the method returns.
                if(getRowType(getSelectedIndex()) == 12)
                {
                    ItemData itemdata = (ItemData)rows.elementAt(getSelectedIndex());
                    if(itemdata.type == 12 && itemdata.checked)
                    {
                        itemdata.index++;
                        if(itemdata.index > itemdata.options.size() - 1)
                            itemdata.index--;
                        return;
                    }
                }
                int l;
                // Scans forward for the next row of types 0, 1, 3, 5, 9, 10, 12 or 16, or a
                // flagged type-6 row.
                for(l = getSelectedIndex() + 1; l <= getRowCount() - 1 && getRowType(l) != 0 && getRowType(l) != 9 && getRowType(l) != 12 && getRowType(l) != 16
                        && getRowType(l) != 1 && getRowType(l) != 3 && getRowType(l) != 5 && getRowType(l) != 10
                        && (getRowType(l) != 6 || getRowType(l) == 6 && !isRowFlagged(l)); l++)
                {
                }

                // When nothing focusable follows, the target falls back to the last row.
                if(l > getRowCount() - 1)
                    l = getRowCount() - 1;
                if(l > getRowCount() - 1)
                    return;
                // A target at or beyond bottomIndex scrolls the window so that the target becomes
                // its last row.
                if(l >= bottomIndex)
                {
                    selectRow(l);
                    // For a check row, bottomIndex extends over the type-6 rows right after it
                    // that are not flagged, so they come into view together.
                    if(getRowType(l) == 6)
                    {
                        int j;
                        for(j = l; j + 1 <= getRowCount() - 1; j++)
                            if(getRowType(j + 1) != 6 || isRowFlagged(j + 1))
                                break;

                        l = j;
                    }
                    bottomIndex = l;
                    // Measures upwards from bottomIndex to find topIndex. Example: 300 px of space
                    // and 20 px rows leave 0 after 15 rows, the 16th makes it negative, so
                    // topIndex = bottomIndex - 14.
                    int i = AppState.screenHeight - headerHeight;
                    int k;
                    for(k = bottomIndex; k >= 0; k--)
                    {
                        i = getRowOffset(k, i);
                        if(i < 0)
                            break;
                    }

                    // If everything fits with space left over, the downward layout from topIndex
                    // is kept; otherwise the upward layout keeps the last row flush with the
                    // bottom.
                    if(i > 0)
                    {
                        topIndex = k + 1;
                        scrollMode = 0;
                        return;
                    }
                    topIndex = k + 1;
                    scrollMode = 1;
                    return;
                }
                ItemData itemdata = (ItemData)rows.elementAt(getSelectedIndex());
                if(itemdata.type == 12 && itemdata.checked)
                {
                    itemdata.index++;
                    if(itemdata.index > itemdata.options.size() - 1)
                        itemdata.index--;
                } else
                {
                    // The target is already inside the window, so only the selection moves.
                    selectRow(l);
                }
            } else
            if(getSelectedIndex() < rows.size())
            {
                // On the last row, an open drop-down still steps its chosen option, clamped at the
                // last one.
                ItemData itemdata = (ItemData)rows.elementAt(getSelectedIndex());
                if(itemdata.type == 12 && itemdata.checked)
                {
                    itemdata.index++;
                    if(itemdata.index > itemdata.options.size() - 1)
                        itemdata.index--;
                }
                // If the selection sits below bottomIndex, the window shifts so that it becomes
                // the bottom row, and the layout switches to upwards.
                if(getSelectedIndex() > bottomIndex)
                {
                    topIndex += getSelectedIndex() - bottomIndex;
                    bottomIndex = getSelectedIndex();
                    scrollMode = 1;
                }
            }
        }
    }

    public final void scrollUp()
    {
        synchronized(this)
        {
            if(topIndex >= 0)
            {
                // Measures all rows from row 0; scrolling happens only when they overflow the
                // screen (the space left goes negative).
                int i = AppState.screenHeight - headerHeight;
                int j;
                for(j = 0; j < getRowCount(); j++)
                {
                    i = getRowOffset(j, i);
                    if(i < 0)
                        break;
                }

                // The window moves up one row when it is not at the top, and the layout switches
                // to downwards from topIndex either way.
                if(i < 0)
                {
                    if(topIndex > 0)
                    {
                        bottomIndex--;
                        topIndex--;
                    }
                    scrollMode = 0;
                }
            }
        }
    }

    public final void scrollDown()
    {
        synchronized(this)
        {
            // Overflow is estimated as the row count times lineHeight + 1, not by each row type's
            // height. Example: 300 px of space and lineHeight 18 need at least 16 rows.
            if(bottomIndex <= getRowCount() - 1 && AppState.screenHeight - headerHeight - getRowCount() * (lineHeight + 1) < 0)
            {
                // At the last row the window stays put, but the layout still switches to upwards,
                // which aligns the last row with the bottom.
                if(bottomIndex != getRowCount() - 1)
                {
                    bottomIndex++;
                    topIndex++;
                }
                scrollMode = 1;
            }
        }
    }

    public final synchronized void selectRow(int i)
    {
        // Only shifts the window by single steps: a row above topIndex becomes topIndex and
        // bottomIndex drops by one, while a row past bottomIndex becomes bottomIndex and topIndex
        // grows by one.
        if(i <= bottomIndex)
        {
            if(i < topIndex)
            {
                topIndex = i;
                bottomIndex--;
            }
        } else
        {
            // Past the bottom, the upward layout is used so that row i is drawn at the bottom of
            // the screen.
            bottomIndex = i;
            topIndex++;
            scrollMode = 1;
        }
        // Focus moves to i unless i is the last row and is a label or spacer; in that case the
        // window still moves but the old selection stays.
        if(getRowType(i) != 2 && getRowType(i) != 4 || i != getRowCount() - 1)
            selectedIndex = i;
    }

    public final synchronized void setValues(String server, String port)
    {
        // j records the first entry row whose new value is empty, so that focus can go there.
        int j = -1;
        for(int i = 0; i < getRowCount(); i++)
        {
            // Only rows of type 0 or 1 are rewritten, found by their label; other rows are only
            // looked at for type 5.
            if(getRowType(i) != 0 && getRowType(i) != 1)
            {
                // Each type-5 row applies the focus choice using j as found so far: no empty field
                // focuses this type-5 row, j equal to 1 focuses row 1, and any other j goes
                // through selectRow.
                if(getRowType(i) == 5)
                {
                    if(j != 1)
                    {
                        if(j == -1)
                        {
                            if(i > bottomIndex)
                            {
                                scrollMode = 1;
                                bottomIndex = i;
                            }
                            // Set directly rather than through selectRow, after bottomIndex was
                            // pushed down to this row if needed.
                            selectedIndex = i;
                        } else
                        {
                            selectRow(j);
                        }
                    } else
                    {
                        if(topIndex == 1)
                            topIndex = 0;
                        selectedIndex = 1;
                    }
                }
            } else
            if(!getRowLabel(i).equals(DrawUtil.text(328)))
            {
                // The row is replaced by a new ItemData of type 1 holding port, so any data on the
                // old row object is dropped.
                if(getRowLabel(i).equals(DrawUtil.text(227)))
                {
                    rows.setElementAt(new ItemData(false, port, 1, DrawUtil.text(227)), i);
                    // An empty port counts only if no earlier field was empty. Example: server ""
                    // at row 1 and port "" at row 4 leave j at 1.
                    if((port == null || port.length() == 0) && j == -1)
                        j = i;
                }
            } else
            {
                rows.setElementAt(new ItemData(false, server, 0, DrawUtil.text(328)), i);
                // A null or blank server always sets j, even over an earlier empty field.
                if(server != null)
                {
                    if(server.trim().length() == 0)
                        j = i;
                } else
                {
                    j = i;
                }
            }
        }
    }

    //default value row
    private void addLabelledEntry(String label, String defaultValue)
    {
        // The entry row carries the same label as the heading above it, which lets setValues and
        // getRowLabel find it by text; a 3 px spacer follows.
        rows.addElement(new ItemData(false, null, 2, label));
        rows.addElement(new ItemData(false, defaultValue, 0, label));
        rows.addElement(new ItemData(false, null, 4, null));
    }

    // breaks text into lines no wider than width; CJK text may break anywhere, other text at spaces
    private static Vector wrapText(String s, Font font, int width)
    {
        // Greedy: a line ends at the first character that would exceed width. Non-CJK text backs
        // up to the nearest space. A space at the break is dropped, a space just before it stays
        // at the line end, and a line with no space is cut at the width. An empty string yields
        // one empty line.
        Vector vector = new Vector();
        int length = s.length();
        int start = 0;
        // end runs up to the length inclusive, so the rest of the text is always added as the last
        // line.
        for(int end = 0; end <= length; end++)
        {
            if(end >= s.length())
            {
                vector.addElement(s.substring(start, end));
                break;
            }
            // A break is due where start..end still fits but one more character would not.
            if(font.stringWidth(s.substring(start, end)) <= width && font.stringWidth(s.substring(start, end + 1)) > width)
            {
                // The character before the break is compared against a fixed range of character
                // codes; inside that range the line is cut right there.
                if(s.charAt(end - 1) >= '\u4e00' && s.charAt(end - 1) <= 171941)
                {
                    vector.addElement(s.substring(start, end));
                    start = end;
                } else
                {
                    int limit = end;
                    // Walks end back until it reaches a space, or the character before it is a
                    // space, or it gets back to start.
                    for(; end > start && s.charAt(end) != ' ' && s.charAt(end - 1) != ' '; end--)
                    {
                    }
                    // The line has no space to break at, so it is cut at the width limit and
                    // scanning resumes there.
                    if(end == start && s.charAt(end) != ' ')
                    {
                        // no space to break at in this line
                        vector.addElement(s.substring(start, limit));
                        start = limit;
                        end = limit;
                    } else
                    if(s.charAt(end) != ' ')
                    {
                        // Break just after a space: the line keeps that trailing space. Example:
                        // "ab cd" with room for three characters gives "ab " and then "cd".
                        if(s.charAt(end - 1) == ' ')
                        {
                            vector.addElement(s.substring(start, end));
                            start = end;
                        }
                    } else
                    {
                        // Break on a space: the space is dropped, the next line starts after it,
                        // and the loop's increment resumes the scan one character later.
                        vector.addElement(s.substring(start, end));
                        start = end + 1;
                        end = start;
                    }
                }
            }
        }
        return vector;
    }

    /**
     * Clears the value of every type-16 row by putting a fresh row of the same type with label
     * text(268) in its place.
     */
    public final void resetImageRows()
    {
        for(int i = 0; i < getRowCount(); i++)
        {
            if(getRowType(i) == 16)
                rows.setElementAt(new ItemData(false, null, getRowType(i), DrawUtil.text(268)), i);
        }
    }

    /**
     * Copies the saved committed option back into index; commitEdit does the opposite, so the two
     * form a save and restore pair for a drop-down's choice.
     */
    public final synchronized void revertEdit(int i)
    {
        ((ItemData)rows.elementAt(i)).index = ((ItemData)rows.elementAt(i)).committed;
    }

    public final synchronized void commitEdit(int i)
    {
        ((ItemData)rows.elementAt(i)).committed = ((ItemData)rows.elementAt(i)).index;
    }

    public final synchronized String getRowSubtext(int i)
    {
        return ((ItemData)rows.elementAt(i)).altValue;
    }

    public final synchronized String getRowLabel(int i)
    {
        return ((ItemData)rows.elementAt(i)).label;
    }

    public final synchronized String getRowText(int i)
    {
        return ((ItemData)rows.elementAt(i)).value;
    }

    /**
     * Every row accessor indexes rows directly, so an index outside 0 to getRowCount() - 1 throws
     * ArrayIndexOutOfBoundsException from Vector.elementAt.
     */
    public final synchronized int getRowType(int i)
    {
        return ((ItemData)rows.elementAt(i)).type;
    }

    public final synchronized void setRowText(int i, String value)
    {
        ((ItemData)rows.elementAt(i)).value = value;
    }

    public final synchronized void setRowSubtext(int i, String altValue)
    {
        ((ItemData)rows.elementAt(i)).altValue = altValue;
    }

    /**
     * Navigation treats only flagged type-6 rows as focusable and steps over the others.
     */
    private synchronized boolean isRowFlagged(int index)
    {
        return ((ItemData)rows.elementAt(index)).flagged;
    }

    public final synchronized boolean isRowChecked(int index)
    {
        return ((ItemData)rows.elementAt(index)).checked;
    }

    public final synchronized void setRowChecked(int index, boolean checked)
    {
        ((ItemData)rows.elementAt(index)).checked = checked;
    }

    private synchronized Image getRowImage(int i)
    {
        rows.elementAt(i);
        Image image = null;
        return image;
    }

    public final synchronized int getRowCount()
    {
        return rows.size();
    }

    // drop-down choice row
    private synchronized void addListRow(int type, Vector options, int index)
    {
        rows.addElement(new ItemData(true, 12, 0, 0, options, false, 0));
    }

    public ScrollList(String title, int kind, String text, Vector options)
    {
        // Example: a 240 px screen gives contentWidth 234 and textWidth 214.
        contentWidth = AppState.screenWidth - 6;
        textWidth = contentWidth - 20;
        rows = new Vector();
        headerHeight = AppState.statusBarHeight + 6;
        // Row heights come from the font of AppState.textGraphics, so that font must be set before
        // construction. Example: font height 16 gives 18 for most rows and 20 for gradient rows.
        int height = AppState.textGraphics.getFont().getHeight() + 2;
        checkRowHeight = height;
        rowHeight = height;
        lineHeight = height;
        gradientRowHeight = AppState.textGraphics.getFont().getHeight() + 4;
        this.title = title;
        this.kind = kind;
        headerGradient = DrawUtil.gradient(DrawUtil.color(62), DrawUtil.color(63), headerHeight);
        // Each case appends its rows in display order; an unlisted kind leaves rows empty.
        switch(this.kind)
        {
        case 1:
            // Both the version and the build row are wrapped like any other text.
            addWrappedText(new StringBuffer().append("Ver: ").append(AppState.version).toString());
            addWrappedText(new StringBuffer().append("Build: ").append(AppState.version).append(".275").toString());
            addWrappedText(DrawUtil.text(339));
            addWrappedText(DrawUtil.text(336));
            rows.addElement(new ItemData(false, null, 4, null));
            addWrappedText(DrawUtil.text(89));
            rows.addElement(new ItemData(false, null, 10, DrawUtil.text(307)));
            break;

        case 9:
            addLabelledEntry(DrawUtil.text(104), null);
            addLabelledEntry(DrawUtil.text(197), null);
            addLabelledEntry(DrawUtil.text(199), null);
            addLabelledEntry(DrawUtil.text(208), null);
            addLabelledEntry(DrawUtil.text(346), null);
            addLabelledEntry(DrawUtil.text(143), null);
            addLabelledEntry(DrawUtil.text(20), null);
            rows.addElement(new ItemData(false, null, 5, DrawUtil.text(322)));
            break;

        case 13:
        {
            addLabelledEntry(DrawUtil.text(285), Controller.userName);
            addLabelledEntry(DrawUtil.text(233), Controller.displayName);
            addWrappedCheckText(DrawUtil.text(306), AppState.mode == 2, DrawUtil.text(306));
            addWrappedCheckText(DrawUtil.text(148), AppState.mode == 1, DrawUtil.text(148));
            rows.addElement(new ItemData(false, null, 4, null));
            rows.addElement(new ItemData(false, null, 5, DrawUtil.text(82)));
            break;
        }

        case 14:
            addWrappedText(DrawUtil.text(355));
            rows.addElement(new ItemData(false, null, 4, null));
            addLabelledEntry(DrawUtil.text(199), AppState.defaultName);
            rows.addElement(new ItemData(false, null, 5, DrawUtil.text(88)));
            break;

        case 15:
        {
            addLabelledEntry(DrawUtil.text(328), null);
            rows.addElement(new ItemData(false, null, 2, DrawUtil.text(227)));
            rows.addElement(new ItemData(false, null, 1, DrawUtil.text(227)));
            addWrappedCheckText(DrawUtil.text(252), AppState.settings.getInteger((short)8).intValue() == 1, DrawUtil.text(252));
            addWrappedCheckText(DrawUtil.text(27), AppState.settings.getInteger((short)5).intValue() == 1, DrawUtil.text(27));
            addWrappedCheckText(DrawUtil.text(184), AppState.settings.getInteger((short)7).intValue() == 1, DrawUtil.text(184));
            rows.addElement(new ItemData(false, null, 4, null));
            rows.addElement(new ItemData(false, null, 5, DrawUtil.text(183)));
            rows.addElement(new ItemData(false, null, 4, null));
            rows.addElement(new ItemData(false, null, 10, DrawUtil.text(127)));
            rows.addElement(new ItemData(false, null, 4, null));
            rows.addElement(new ItemData(false, null, 10, DrawUtil.text(247)));
            rows.addElement(new ItemData(false, null, 4, null));
            rows.addElement(new ItemData(false, null, 10, DrawUtil.text(86)));
            break;
        }

        case 17:
            rows.addElement(new ItemData(false, null, 2, DrawUtil.text(200)));
            rows.addElement(new ItemData(false, null, 3, DrawUtil.text(200)));
            rows.addElement(new ItemData(false, null, 4, null));
            rows.addElement(new ItemData(false, null, 2, DrawUtil.text(201)));
            rows.addElement(new ItemData(false, null, 3, DrawUtil.text(201)));
            rows.addElement(new ItemData(false, null, 4, null));
            if(AppState.extended)
            {
                addWrappedCheckText(DrawUtil.text(46), AppState.getFlag(15) == 2, DrawUtil.text(46));
                rows.addElement(new ItemData(false, null, 4, null));
            }
            rows.addElement(new ItemData(false, null, 5, DrawUtil.text(47)));
            rows.addElement(new ItemData(false, null, 4, null));
            if(AppState.extended)
            {
                rows.addElement(new ItemData(false, null, 10, DrawUtil.text(78)));
                rows.addElement(new ItemData(false, null, 4, null));
            }
            rows.addElement(new ItemData(false, null, 10, DrawUtil.text(145)));
            break;

        case 18:
        case 36:
        {
            // one wrapped paragraph per line of text, empty lines become spacers
            int lineEnd;
            // The text is split on "\n". Example: "a\n\nb" gives "a", a spacer and then "b"; a
            // trailing newline adds no row.
            for(int lineStart = 0; lineStart < text.length(); lineStart = lineEnd + 1)
            {
                lineEnd = text.indexOf("\n", lineStart);
                if(lineEnd == -1)
                {
                    addWrappedText(text.substring(lineStart, text.length()));
                    break;
                }
                if(text.substring(lineStart, lineEnd) != null && text.substring(lineStart, lineEnd).length() != 0)
                    addWrappedText(text.substring(lineStart, lineEnd));
                else
                    rows.addElement(new ItemData(false, null, 4, null));
            }
            break;
        }

        case 22:
            rows.addElement(new ItemData(false, null, 2, DrawUtil.text(328)));
            if(text.equals(DrawUtil.text(206)))
                addWrappedText(DrawUtil.text(109));
            rows.addElement(new ItemData(false, null, 0, DrawUtil.text(328)));
            rows.addElement(new ItemData(false, null, 4, null));
            rows.addElement(new ItemData(false, null, 2, DrawUtil.text(227)));
            rows.addElement(new ItemData(false, null, 1, DrawUtil.text(227)));
            rows.addElement(new ItemData(false, null, 4, null));
            rows.addElement(new ItemData(false, null, 5, DrawUtil.text(266)));
            break;

        case 23:
            addWrappedText(DrawUtil.text(161));
            addWrappedText(DrawUtil.text(199));
            rows.addElement(new ItemData(false, null, 9, DrawUtil.text(199)));
            addLabelledEntry(DrawUtil.text(357), AppState.settings.getString((short)1));
            rows.addElement(new ItemData(false, null, 5, DrawUtil.text(156)));
            break;

        case 30:
            addLabelledEntry(DrawUtil.text(328), null);
            addLabelledEntry(DrawUtil.text(227), null);
            rows.addElement(new ItemData(false, null, 2, new StringBuffer().append(DrawUtil.text(199)).append("*").toString()));
            // This type-9 entry starts out holding lastChoice's string under key 1.
            rows.addElement(new ItemData(true, lastChoice.getString((short)1), 9, DrawUtil.text(199)));
            rows.addElement(new ItemData(false, null, 4, null));
            rows.addElement(new ItemData(false, null, 2, DrawUtil.text(116)));
            rows.addElement(new ItemData(false, null, 16, DrawUtil.text(268)));
            // Decodes the image once here so that the first layout measurement already includes
            // the height of the type-16 row.
            imageRowHeight = Image.createImage(lastChoice.getBytes((short)3), 0, lastChoice.getBytes((short)3).length).getHeight();
            rows.addElement(new ItemData(false, null, 4, null));
            rows.addElement(new ItemData(false, null, 4, null));
            addWrappedCheckText(DrawUtil.text(150), true, "TC");
            rows.addElement(new ItemData(false, null, 10, DrawUtil.text(307)));
            rows.addElement(new ItemData(false, null, 4, null));
            rows.addElement(new ItemData(false, null, 5, DrawUtil.text(304)));
            rows.addElement(new ItemData(false, null, 10, DrawUtil.text(145)));
            addWrappedText(DrawUtil.text(229));
            break;

        case 40:
            addWrappedText(DrawUtil.text(310));
            rows.addElement(new ItemData(false, null, 4, null));
            addLabelledEntry(DrawUtil.text(199), AppState.defaultName);
            rows.addElement(new ItemData(false, null, 5, DrawUtil.text(88)));
            break;

        case 41:
            addWrappedText(DrawUtil.text(113));
            rows.addElement(new ItemData(false, null, 4, null));
            rows.addElement(new ItemData(false, null, 5, DrawUtil.text(117)));
            rows.addElement(new ItemData(false, null, 4, null));
            rows.addElement(new ItemData(false, null, 5, DrawUtil.text(262)));
            rows.addElement(new ItemData(false, null, 4, null));
            rows.addElement(new ItemData(false, null, 5, DrawUtil.text(298)));
            break;

        case 43:
        {
            String mode;
            if(AppState.mode == 2)
                mode = DrawUtil.text(306);
            else
                mode = DrawUtil.text(148);
            addWrappedText(DrawUtil.format(DrawUtil.text(85), mode));
            rows.addElement(new ItemData(false, null, 5, DrawUtil.text(183)));
            rows.addElement(new ItemData(false, null, 5, DrawUtil.text(248)));
            rows.addElement(new ItemData(false, null, 5, DrawUtil.text(56)));
            break;
        }

        case 49:
            addWrappedText(DrawUtil.text(341));
            break;

        case 52:
        {
            rows.addElement(new ItemData(false, null, 2, DrawUtil.text(228)));
            rows.addElement(new ItemData(false, null, 9, DrawUtil.text(199)));
            // One drop-down follows, so paint's arrays need exactly one slot.
            collapsibleCount = 1;
            addLabelledEntry(DrawUtil.text(212), null);
            rows.addElement(new ItemData(false, null, 2, DrawUtil.text(134)));
            Vector choices = new Vector();
            // The choice list starts with two fixed entries, then one per given option carrying
            // its title and its index as a string; the second entry's third argument is true only
            // when options exist.
            choices.addElement(new Packet(DrawUtil.text(218), null, false));
            if(options.size() > 0)
            {
                int n = 0;
                choices.addElement(new Packet(DrawUtil.text(90), null, true));
                while(n < options.size())
                {
                    Packet packet = (Packet)options.elementAt(n);
                    n++;
                    choices.addElement(new Packet(packet.title, String.valueOf(packet.index), false));
                }
            } else
            {
                choices.addElement(new Packet(DrawUtil.text(90), null, false));
            }
            addListRow(0, choices, 0);
            rows.addElement(new ItemData(false, null, 4, null));
            rows.addElement(new ItemData(false, null, 5, DrawUtil.text(10)));
            break;
        }

        case 53:
            addWrappedText(text);
            rows.addElement(new ItemData(false, null, 5, DrawUtil.text(4)));
            rows.addElement(new ItemData(false, null, 5, DrawUtil.text(249)));
            addWrappedCheckText(DrawUtil.text(33), false, DrawUtil.text(33));
            addWrappedCheckText(DrawUtil.text(23), false, DrawUtil.text(23));
            break;

        case 54:
            addWrappedText(DrawUtil.text(232));
            rows.addElement(new ItemData(false, null, 4, null));
            rows.addElement(new ItemData(false, null, 5, DrawUtil.text(312)));
            addWrappedText(DrawUtil.text(226));
            rows.addElement(new ItemData(false, null, 4, null));
            rows.addElement(new ItemData(false, null, 5, DrawUtil.text(189)));
            break;

        case 57:
        {
            rows.addElement(new ItemData(false, null, 2, DrawUtil.text(197)));
            rows.addElement(new ItemData(false, text, 0, DrawUtil.text(328)));
            collapsibleCount = 1;
            rows.addElement(new ItemData(false, null, 2, DrawUtil.text(17)));
            Vector choices = new Vector();
            choices.addElement(new Packet(DrawUtil.text(218), null, false));
            if(options.size() > 0)
            {
                choices.addElement(new Packet(DrawUtil.text(90), null, true));
                int n = 0;
                while(n < options.size())
                {
                    Packet packet = (Packet)options.elementAt(n);
                    n++;
                    choices.addElement(new Packet(packet.title, String.valueOf(packet.index), false));
                }
            } else
            {
                choices.addElement(new Packet(DrawUtil.text(90), null, false));
            }
            addListRow(0, choices, 0);
            addWrappedCheckText(DrawUtil.text(290), false, DrawUtil.text(289));
            rows.addElement(new ItemData(false, null, 4, null));
            rows.addElement(new ItemData(false, null, 5, DrawUtil.text(10)));
            break;
        }

        default:
            break;
        }
        topIndex = 0;
        int k = 0;
        // Measures rows from the top against the space under the header to find the first window.
        int space = AppState.screenHeight - headerHeight;
        for(; k < rows.size(); k++)
        {
            space = getRowOffset(k, space);
            if(space < 0)
                break;
        }
        // If every row fits, k has run one past the end and is moved back to the last row;
        // otherwise k is the first row that overflows. Example: 300 px and 20 px rows stop at k =
        // 15.
        if(space >= 0)
            k--;
        int first = 0;
        bottomIndex = k;
        // Picks the first focused row: kind 15 keeps the default selection of 0, text-only kinds
        // use topIndex, kind 40 uses its first type-5 row, and the rest use the first focusable
        // row.
        switch(this.kind)
        {
        case 15:
            return;

        case 18:
        case 36:
        case 49:
            // topIndex is 0 at this point, so these text-only screens start at their first row.
            first = topIndex;
            break;

        case 40:
            // Skips the text and entry rows and focuses the first type-5 row.
            for(; getRowType(first) != 5; first++)
            {
            }
            break;

        default:
            // Walks forward to the first row of a focusable type; labels, spacers and type-6 rows
            // are skipped.
            for(; getRowType(first) != 5 && getRowType(first) != 0 && getRowType(first) != 1 && getRowType(first) != 12 && getRowType(first) != 9 && getRowType(first) != 16
                    && getRowType(first) != 3 && getRowType(first) != 10 && first < rows.size(); first++)
            {
            }
            break;
        }
        selectRow(first);
    }

    //wrapping out the text in the dialogs
    private synchronized void addWrappedText(String text)
    {
        // words counts the space-separated words, so "a b" gives 2 and a double space adds
        // an empty word. An empty string adds no rows.
        int words = 0;
        int next = 0;
        String line = "";
        if(text.length() > 0)
        {
            // word count
            do
            {
                words++;
                next = text.indexOf(" ", next) + 1;
            } while(next > 0);
        }
        int start = 0;
        // Outside zh-CN, words are packed greedily by width; zh-CN text goes through wrapText,
        // which can also break between characters.
        if(!AppState.settings.getString((short)6).equals("zh-CN"))
        {
            for(int n = 0; n < words; n++)
            {
                String word;
                if(n < words - 1)
                {
                    word = text.substring(start, text.indexOf(" ", start));
                    start = text.indexOf(" ", start) + 1;
                } else
                {
                    word = text.substring(start, text.length());
                }
                // Packs each word onto the current line if it still fits, and emits the line as a
                // label row when it does not. Example: "aa bb cc" with room for "aa bb" gives "aa
                // bb" and then "cc". A word wider than contentWidth is kept whole on its own line.
                if(line.length() > 0 && AppState.textGraphics.getFont().stringWidth(new StringBuffer().append(line).append(" ").append(word).toString()) <= contentWidth)
                    word = line.concat(new StringBuffer().append(" ").append(word).toString());
                else
                if(line.length() == 0 && AppState.textGraphics.getFont().stringWidth(word) <= contentWidth)
                    word = line.concat(word);
                else
                if(line.length() > 0)
                    rows.addElement(new ItemData(false, null, 2, line));
                // The last word always emits a row holding the current line, including that word.
                if(n + 1 == words)
                    rows.addElement(new ItemData(false, null, 2, word));
                line = word;
            }
        } else
        {
            Vector vector = wrapText(text, AppState.textGraphics.getFont(), contentWidth);
            for(int n = 0; n < vector.size(); n++)
                rows.addElement(new ItemData(false, null, 2, vector.elementAt(n).toString()));
        }
    }

    //text + selection
    private synchronized void addWrappedCheckText(String text, boolean checked, String value)
    {
        // An empty text adds no rows here, while the zh-CN path still adds one check row with
        // empty text.
        if(!AppState.settings.getString((short)6).equals("zh-CN"))
        {
            int words = 0;
            String line = "";
            boolean first = true;
            int next = 0;
            if(text.length() > 0)
            {
                do
                {
                    words++;
                    next = text.indexOf(" ", next) + 1;
                } while(next > 0);
            }
            int start = 0;
            for(int n = 0; n < words; n++)
            {
                String word;
                if(n < words - 1)
                {
                    word = text.substring(start, text.indexOf(" ", start));
                    start = text.indexOf(" ", start) + 1;
                } else
                {
                    word = text.substring(start, text.length());
                }
                // Same greedy packing as addWrappedText, but against contentWidth minus 23.
                if(line.length() > 0 && AppState.textGraphics.getFont().stringWidth(new StringBuffer().append(line).append(" ").append(word).toString()) <= contentWidth - 19 - 4)
                {
                    line = line.concat(new StringBuffer().append(" ").append(word).toString());
                } else
                if(line.length() == 0 && AppState.textGraphics.getFont().stringWidth(word) <= contentWidth - 19 - 4)
                {
                    line = line.concat(word);
                } else
                {
                    // only the first line carries the check box
                    if(!first)
                        rows.addElement(new ItemData(false, null, 2, line));
                    else
                        rows.addElement(new ItemData(first, checked, value, 6, line));
                    // From here on, overflowing lines are added as plain labels.
                    first = false;
                    line = word;
                }
                if(n + 1 == words)
                {
                    // If no line has been emitted yet, the whole text becomes one check row; only
                    // when it differs from the text after trimming is the rest past its length
                    // added as a label.
                    if(first)
                    {
                        rows.addElement(new ItemData(first, checked, value, 6, line));
                        if(!line.trim().equals(text.trim()))
                            rows.addElement(new ItemData(false, null, 2, text.substring(line.length())));
                        return;
                    }
                    // After at least one line was emitted, the final line is added as a label row.
                    first = false;
                    rows.addElement(new ItemData(false, null, 2, line));
                }
            }
        } else
        {
            // The zh-CN path wraps with wrapText at the same reduced width.
            Vector vector = wrapText(text, AppState.textGraphics.getFont(), contentWidth - 19 - 4);
            for(int i = 0; i < vector.size(); i++)
            {
                // Only the first wrapped line becomes the check row, created with a leading true
                // and the caller's checked and value.
                if(i != 0)
                    rows.addElement(new ItemData(false, null, 2, vector.elementAt(i).toString()));
                else
                    rows.addElement(new ItemData(true, checked, value, 6, vector.elementAt(i).toString()));
            }
        }
    }

}
