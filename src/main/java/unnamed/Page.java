/*
 * Turns a page's text lines into drawable rows and draws them scrolled under a header. layout must
 * run before anything else: it fills rows, links and pendingImages, builds the input form, sets
 * loaded, imagesDone and done, and resets scroll and focus. measure recomputes the row tops on
 * each paint and each move. An image row therefore takes one line spacing until the cache holds
 * its picture, and then the picture's height plus 2. The moves, page scrolls and getPageCount all
 * read those tops, and focus counts links in row order.
 */
package unnamed;

import com.quavovia.Roshan.AppState;
import com.quavovia.Roshan.DrawUtil;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextField;

/**
 * One page of PageCache. Its lines are text, or one tag a line: <title text="..">,
 * <a url=".." text="..">, <img url="..">, <input name=".." url=".."> (a field whose page is
 * loaded with the fields as params) and <prefetch url="..">. layout wraps the text to
 * PageCache.textWidth; paint draws it scrolled, with the focused link marked.
 */
public final class Page
{
	public String url;
	public String params;
	public String title;
	public Vector lines;
	/**
	 * Urls of the img tags in row order, emptied and refilled by each layout.
	 */
	public Vector pendingImages = new Vector();
	public boolean loaded;
	public boolean done;
	public boolean imagesDone;
	public long expiresAt;
	public Screen screen;
	/**
	 * Index of the focused link in links order, not a row index; paint counts link rows to find
	 * it.
	 */
	public int focus;
	private AppState canvas;
	private PageCache cache;
	/**
	 * Url the form's fields are sent to; each input tag overwrites it, so the last input tag wins.
	 */
	private String target;
	// each row is {"t", text}, {"a", text, url} or {"i", url}
	private Vector rows = new Vector();
	// the row of each link
	private Vector links = new Vector();
	/**
	 * Top of each row in pixels from the start of the page, filled by measure; linkTop reads it,
	 * so measure must run before any focus test.
	 */
	private int[] tops = new int[0];
	private int height;
	/**
	 * Pixels scrolled, kept by scrollBy between 0 and height minus the view height, or at 0 when
	 * the page fits.
	 */
	private int scroll;
	
	public Page(AppState canvas, PageCache cache, String url, String params)
	{
		this.canvas = canvas;
		this.cache = cache;
		this.url = url;
		this.params = params;
	}
	
	public void layout(Font font)
	{
		// Clearing first lets layout run again without doubling rows; dropping screen makes the
		// input tags build a new form.
		rows.removeAllElements();
		links.removeAllElements();
		pendingImages.removeAllElements();
		screen = null;
		for (int i = 0; i < lines.size(); i++)
		{
			String line = (String)lines.elementAt(i);
			if (line.startsWith("<title"))
			{
				title = attribute(line, "text");
			}
			else if (line.startsWith("<a "))
			{
				links.addElement(new Integer(rows.size()));
				rows.addElement(new String[] {"a", attribute(line, "text"), attribute(line, "url")});
			}
			else if (line.startsWith("<img"))
			{
				pendingImages.addElement(attribute(line, "url"));
				rows.addElement(new String[] {"i", attribute(line, "url")});
			}
			else if (line.startsWith("<input"))
			{
				addField(attribute(line, "name"), attribute(line, "url"));
			}
			else if (line.length() == 0)
			{
				// An empty line keeps a blank row as spacing.
				rows.addElement(new String[] {"t", ""});
			}
			else if (!line.startsWith("<"))
			{
				// Plain text is wrapped to PageCache.textWidth and each piece becomes its own row,
				// so one line can give several rows; other tags starting with "<", such as
				// prefetch, add no row.
				Vector wrapped = DrawUtil.splitText(line, font, PageCache.textWidth, " ", 0);
				for (int j = 0; j < wrapped.size(); j++)
				{
					rows.addElement(new String[] {"t", (String)wrapped.elementAt(j)});
				}
			}
		}
		loaded = true;
		// With no images the page is complete at once; otherwise both flags stay false here.
		imagesDone = pendingImages.size() == 0;
		done = imagesDone;
		reset();
	}
	
	private void addField(String name, String url)
	{
		if (screen == null)
		{
			// The form takes whatever title was read so far, so only a title tag before the first
			// input names it; OK and Back go to the canvas as its command listener.
			Form form = new Form(title);
			form.addCommand(new Command("OK", Command.OK, 1));
			form.addCommand(new Command("Back", Command.BACK, 2));
			form.setCommandListener(canvas);
			screen = form;
		}
		((Form)screen).append(new TextField(name, null, 64, TextField.ANY));
		target = url;
	}
	
	// loads the target with the fields as params
	public void submit()
	{
		// Needs a form built by layout from at least one input tag; every item on it is a
		// TextField.
		Form form = (Form)screen;
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < form.size(); i++)
		{
			TextField field = (TextField)form.get(i);
			if (i > 0) b.append('&');
			// Fields are joined in form order as label=text pairs separated by '&', e.g. "q=cat"
			// for a single field q holding cat.
			b.append(field.getLabel()).append('=').append(field.getString());
		}
		canvas.openPage(target, b.toString());
	}
	
	// the value of name="value" in a tag
	private static String attribute(String tag, String name)
	{
		Vector v = DrawUtil.parseAttributes(tag);
		for (int i = 0; i < v.size(); i++)
		{
			String s = (String)v.elementAt(i);
			if (s.startsWith(name + "=\""))
			{
				// For url="two.txt" the item starts with url=", so the value runs from index 3 + 2
				// = 5 up to the closing quote: two.txt.
				return s.substring(name.length() + 2, s.length() - 1);
			}
		}
		// A missing attribute gives "", so a link without a url opens an empty url.
		return "";
	}
	
	// row tops with the images that have come so far
	private void measure()
	{
		tops = new int[rows.size()];
		int y = 0;
		for (int i = 0; i < rows.size(); i++)
		{
			tops[i] = y;
			String[] row = (String[])rows.elementAt(i);
			CachedImage image = row[0].equals("i") ? cache.getImage(row[1]) : null;
			// A loaded image takes its height plus 2 pixels; a text row, or an image still
			// missing, takes one line spacing.
			y += image != null && image.image != null ? image.image.getHeight() + 2 : PageCache.lineSpacing;
		}
		height = y;
	}
	
	public void paint(Graphics g)
	{
		int top = AppState.headerHeight;
		DrawUtil.drawBackground(g, 0, top, 2, AppState.screenWidth, AppState.screenHeight - top, false, false);
		DrawUtil.fillGradientRect(g, 0, 0, AppState.screenWidth, top);
		g.setFont(AppState.textFont);
		g.setColor(DrawUtil.color(64));
		// The header shows the cache's title, cut to fit the screen width less 8.
		g.drawString(DrawUtil.fitText(cache.getTitle(), AppState.screenWidth - 8, g), AppState.screenWidth / 2, 3, Graphics.TOP | Graphics.HCENTER);
		// The clip keeps rows scrolled above the view from drawing over the header and the 2-pixel
		// border.
		g.setClip(2, top + 2, AppState.screenWidth - 4, AppState.screenHeight - top - 4);
		measure();
		int link = 0;
		for (int i = 0; i < rows.size(); i++)
		{
			String[] row = (String[])rows.elementAt(i);
			// Rows are placed by their top minus the scroll, below the header; rows outside the
			// view are drawn but clipped.
			int y = top + 2 + tops[i] - scroll;
			if (row[0].equals("i"))
			{
				CachedImage image = cache.getImage(row[1]);
				if (image != null && image.image != null) g.drawImage(image.image, 4, y, Graphics.TOP | Graphics.LEFT);
				continue;
			}
			g.setColor(DrawUtil.color(47));
			if (row[0].equals("a"))
			{
				// link counts the link rows painted so far, so it equals focus only on the focused
				// link, which gets a filled bar behind it.
				if (link == focus)
				{
					g.setColor(DrawUtil.color(59));
					g.fillRect(3, y, g.getFont().stringWidth(row[1]) + 3, PageCache.lineSpacing);
					g.setColor(DrawUtil.color(60));
				}
				else g.setColor(DrawUtil.color(61));
				link++;
			}
			g.drawString(row[1], 4, y + 1, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	private int linkTop(int n)
	{
		return tops[((Integer)links.elementAt(n)).intValue()];
	}
	
	private void scrollBy(int d)
	{
		// For a height of 300 and a view of 200, scroll stays within 0..100; on a page shorter
		// than the view, min gives a negative value and max turns it into 0.
		scroll = Math.max(0, Math.min(scroll + d, height - PageCache.viewHeight));
	}
	
	public void reset()
	{
		scroll = 0;
		focus = 0;
	}
	
	// a page scroll puts the focus on the first link it shows
	public void pageUp()
	{
		measure();
		scrollBy(-PageCache.pageScrollHeight);
		focusFirstShown();
	}
	
	public void pageDown()
	{
		measure();
		scrollBy(PageCache.pageScrollHeight);
		focusFirstShown();
	}
	
	private void focusFirstShown()
	{
		// Stops at the first link whose top is at or below the scroll, or at the last link when
		// all lie above; with no links focus stays 0 and linkTop is never called.
		for (focus = 0; focus < links.size() - 1 && linkTop(focus) < scroll; focus++)
		{
		}
	}
	
	// the focus moves to the next link when it is shown, else the page moves a line
	public void moveUp()
	{
		measure();
		// The focus moves back only when the previous link's top is still in view; otherwise the
		// page scrolls one line up.
		if (focus > 0 && linkTop(focus - 1) >= scroll) focus--;
		else scrollBy(-PageCache.lineSpacing);
	}
	
	public void moveDown()
	{
		measure();
		// The next link must start at least one line above the bottom of the view, so that its
		// whole row shows before it takes the focus.
		if (focus < links.size() - 1 && linkTop(focus + 1) < scroll + PageCache.viewHeight - PageCache.lineSpacing) focus++;
		else scrollBy(PageCache.lineSpacing);
	}
	
	// back to the top of the page
	public void moveLeft()
	{
		reset();
	}
	
	public String[] getLinks()
	{
		String[] labels = new String[links.size()];
		for (int i = 0; i < labels.length; i++)
		{
			// Labels in link order, the same order goTo and focus use.
			labels[i] = ((String[])rows.elementAt(((Integer)links.elementAt(i)).intValue()))[1];
		}
		return labels;
	}
	
	public void goTo(String link)
	{
		for (int i = 0; i < links.size(); i++)
		{
			String[] row = (String[])rows.elementAt(((Integer)links.elementAt(i)).intValue());
			// When two links share a label, the first one wins; it opens with no params, and a
			// label that matches no link does nothing.
			if (row[1].equals(link))
			{
				canvas.openPage(row[2], null);
				return;
			}
		}
	}
	
	public int getPageCount()
	{
		measure();
		if (height <= PageCache.viewHeight) return 1;
		// Rounds up the page scrolls needed past the first view: for a height of 300, a view of
		// 200 and a page scroll of 80, this gives 1 + (100 + 79) / 80 = 3.
		return 1 + (height - PageCache.viewHeight + PageCache.pageScrollHeight - 1) / PageCache.pageScrollHeight;
	}
}
