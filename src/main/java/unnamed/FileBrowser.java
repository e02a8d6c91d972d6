/*
 * Browses the device file system on a background thread and previews image files. Key handlers
 * (moveUp, moveDown, scrollImageLeft, scrollImageRight, activate) change the selection or scroll
 * offsets under the object's lock. activate also records a job in state and pendingPath and
 * notifies run. run lists the file system roots (state 0), lists a directory (state 1) or reads an
 * image into memory (state 2), then sets state to -1 and asks the listener to repaint. paint draws
 * either the entry list centred on the selection (mode 0) or the loaded image with scroll arrows
 * (mode 1), and pathStack records the directories entered so the parent entry can step back.
 */
package unnamed;

import com.quavovia.Roshan.AppState;
import com.quavovia.Roshan.DrawUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FileBrowser extends Thread
{
	private AppState listener;
	private Vector items;
	private Image image;
	private int[] gradientColors;
	private int selectedIndex;
	/**
	 * Directories entered so far, innermost last; its top is the directory currently listed.
	 */
	private Vector pathStack;
	private String pendingPath;
	private int footerHeight;
	private int lineHeight;
	private int rowHeight;
	/**
	 * Screen width minus one lineHeight, leaving a right-hand column for the scroll arrows.
	 */
	private int contentWidth;
	private int imageScrollY;
	private int imageScrollX;
	public byte[] imageBytes;
	public String message;
	public int mode;
	/**
	 * Job for run: 0 list roots, 1 list pendingPath, 2 load pendingPath as an image, -1 idle. It
	 * starts at 0, so the first pass lists the roots.
	 */
	public int state;
	
	public FileBrowser(AppState listener)
	{
		selectedIndex = 0;
		this.listener = listener;
		lineHeight = AppState.textGraphics.getFont().getHeight();
		footerHeight = AppState.softKeyBarHeight + 6;
		rowHeight = AppState.selectedFont.getHeight() + 4;
		contentWidth = AppState.screenWidth - lineHeight;
		mode = 0;
		message = DrawUtil.getString(238);
		items = new Vector<MediaEntry>();
		pathStack = new Vector<String>();
	}
	
	public final synchronized void paint(Graphics g)
	{		
		DrawUtil.drawFrame(g, 0, 0, 2, AppState.screenWidth, AppState.screenHeight, false, false);
		g.setClip(2, 2, AppState.screenWidth - 4, AppState.screenHeight - 4);
		g.setColor(DrawUtil.getColor(47));
		if (mode == 0 && items.size() > 0)
		{
			// The selected row is centred vertically; with screenHeight 320 and rowHeight 20 it
			// spans y 150 to 170, and the other entries stack outward from it.
			int selectedTop = (AppState.screenHeight / 2) - rowHeight / 2;
			DrawUtil.drawHighlightBar(g, 2, contentWidth + 2, selectedTop, selectedTop + rowHeight, DrawUtil.getColor(66), DrawUtil.getColor(67), DrawUtil.getColor(68));
			DrawUtil.drawIcon(g, ((MediaEntry)items.elementAt(selectedIndex)).kind, 4, (AppState.screenHeight / 2) - 6, Graphics.TOP | Graphics.LEFT);
			g.setFont(AppState.selectedFont);
			g.setColor(DrawUtil.getColor(83));
			// The text starts at x 20, right of the icon drawn at x 4, so the text width is
			// reduced to stay inside contentWidth.
			g.drawString(DrawUtil.fitString(((MediaEntry)items.elementAt(selectedIndex)).mimeType, contentWidth - 8 - 12, g), 20, (AppState.screenHeight / 2) - g.getFont().getHeight() / 2, Graphics.TOP | Graphics.LEFT);
			g.setFont(AppState.textGraphics.getFont());
			if (selectedIndex > 0)
			{
				// entries above the selection, drawn upwards until the top is reached
				int upperY = selectedTop;
				for (int i = selectedIndex - 1; i >= 0; i--)
				{
					upperY -= lineHeight;
					DrawUtil.drawIcon(g, ((MediaEntry)items.elementAt(i)).kind, 4, upperY, Graphics.TOP | Graphics.LEFT);
					g.setColor(DrawUtil.getColor(84));
					g.drawString(DrawUtil.fitString(((MediaEntry)items.elementAt(i)).mimeType, contentWidth - 8 - 12, g), 20, upperY, Graphics.TOP | Graphics.LEFT);
					// Stops once a row reaches the band that drawHeader paints over at the top, so
					// entries off screen are not drawn.
					if (upperY <= lineHeight)
					{
						break;
					}
				}
				DrawUtil.drawUpArrow(g, AppState.screenWidth - lineHeight / 2 - 4, selectedTop - 4);
			}
			
			// entries below the selection, drawn downwards until the bottom is reached
			int lowerY = (AppState.screenHeight / 2) + rowHeight / 2;
			if (selectedIndex < items.size() - 1)
			{
				for (int i = selectedIndex + 1; i < items.size(); i++)
				{
					DrawUtil.drawIcon(g, ((MediaEntry)items.elementAt(i)).kind, 4, lowerY, Graphics.TOP | Graphics.LEFT);
					g.setColor(DrawUtil.getColor(84));
					g.drawString(DrawUtil.fitString(((MediaEntry)items.elementAt(i)).mimeType, contentWidth - 8 - 12, g), 20, lowerY, Graphics.TOP | Graphics.LEFT);
					// The same cut-off at the bottom; lowerY is checked before advancing, so the
					// last drawn row may touch the bottom band.
					if (lowerY >= AppState.screenHeight - lineHeight)
					{
						break;
					}
					lowerY += lineHeight;
				}
				DrawUtil.drawDownArrow(g, AppState.screenWidth - lineHeight / 2 - 4, (AppState.screenHeight / 2) + rowHeight / 2 + 4);
			}
			
			drawHeader(g, DrawUtil.getString(280));
		}
		else if (mode == 1)
		{
			if (imageBytes == null)
			{
				g.setColor(DrawUtil.getColor(48));
				g.drawString(message, AppState.screenWidth / 2, AppState.screenHeight / 2 - (g.getFont().getHeight() + 4) / 2, Graphics.TOP | Graphics.HCENTER);
			}
			else
			{
				// The image is drawn below the header, shifted left and up by the scroll offsets.
				g.drawImage(image, -imageScrollX, lineHeight - imageScrollY, Graphics.TOP | Graphics.LEFT);
			}
			drawHeader(g, DrawUtil.getString(292));
			
			if (imageBytes != null)
			{	
				// scroll arrows for the parts of the image that are off screen
				if (imageScrollY != 0) DrawUtil.drawUpArrow(g, contentWidth + lineHeight / 2, lineHeight + 4);
				// The visible image height is the screen minus two lineHeights (header and bottom
				// band), so the down arrow shows while image rows remain below that window.
				if (imageScrollY + AppState.screenHeight - 2 * lineHeight < image.getHeight()) DrawUtil.drawDownArrow(g, AppState.screenWidth - lineHeight / 2, AppState.screenHeight - 2 * lineHeight);
				if (imageScrollX > 0) DrawUtil.drawLeftArrow(g, true, 2, AppState.screenHeight - 2 * lineHeight + 6);
				if (imageScrollX + contentWidth < image.getWidth()) DrawUtil.drawRightArrow(g, true, contentWidth, AppState.screenHeight - 2 * lineHeight + 6);
			}
		}
		DrawUtil.drawFrameArea(g, 0, footerHeight, 2, AppState.screenWidth, AppState.screenHeight - footerHeight);
	}
	
	private void drawHeader(Graphics g, String title)
	{
		// One colour per pixel row of the header, recomputed on every call.
		gradientColors = DrawUtil.makeGradient(DrawUtil.getColor(62), DrawUtil.getColor(63), lineHeight);
		for (int i = 0; i < lineHeight; i++)
		{
			g.setColor(gradientColors[i]);
			g.drawLine(0, i, AppState.screenWidth + 1, i);
		}
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.setColor(DrawUtil.getColor(64));
		g.drawString(title, AppState.screenWidth / 2, lineHeight / 2 - AppState.fontHeight(g) / 2, Graphics.TOP | Graphics.HCENTER);
	}
	
	public final boolean scrollImageLeft()
	{
		synchronized (this)
		{
			if (mode == 1 && imageScrollX > 0)
			{
				// Scrolls in steps of 20 and clamps at 0 instead of going negative.
				if (imageScrollX > 20) imageScrollX -= 20;
				else imageScrollX = 0;
				
				return true;
			}
		}
		return false;
	}
	
	public final boolean scrollImageRight()
	{
		synchronized (this)
		{
			if (mode == 1 && (image != null && imageScrollX + contentWidth < image.getWidth()))
			{
				// Clamps the last step so the right edge lines up: with width 300, contentWidth
				// 220 and imageScrollX 70, only 10 remain, so imageScrollX becomes 80 and 80 + 220
				// = 300.
				if (image.getWidth() - imageScrollX - contentWidth <= 20) imageScrollX += image.getWidth() - imageScrollX - contentWidth;
				else imageScrollX += 20;
				
				return true;
			}
		}
		return false;
	}
	
	public final void moveUp()
	{
		synchronized (this)
		{
			// In image mode up scrolls the image; in list mode it moves the selection and stops at
			// the first entry.
			if (mode != 0)
			{
				if (mode == 1 && imageScrollY > 0)
				{
					if (imageScrollY <= 20) imageScrollY = 0;
					else imageScrollY -= 20;
				}
			}
			else if (selectedIndex > 0)
			{
				selectedIndex--;
			}
		}
	}
	
	public final void moveDown()
	{
		synchronized (this)
		{	
			if (mode != 0)
			{
				if (mode == 1)
				{
					// Bottom of the visible image window; with imageScrollY 40, screenHeight 320
					// and lineHeight 20 it is 320, so a 330-pixel image scrolls by the 10
					// remaining pixels.
					int visibleBottom = imageScrollY + AppState.screenHeight - 2 * lineHeight;
					if (image != null && image.getHeight() > visibleBottom)
					{
						if (image.getHeight() - visibleBottom < 20) imageScrollY += image.getHeight() - visibleBottom;
						else imageScrollY += 20;
					}
				}
			}
			else if (selectedIndex < items.size() - 1)
			{
				selectedIndex++;
			}
		}
	}
	
	public final void activate()
	{
		synchronized (this)
		{
			if (items.size() == 0)
			{
				// With nothing listed there is nothing to open, so a dialog is shown and no job is
				// queued.
				listener.showDialog(DrawUtil.getString(316), 43, DrawUtil.getString(152), AppState.activeScreen, 1, -1);
				listener.refresh(Integer.MAX_VALUE);
				return;
			}
			
			// Kinds are those set by run: 32 directory, 33 image, 34 .mp3 (no action here), 36
			// parent entry.
			switch(((MediaEntry)items.elementAt(selectedIndex)).kind)
			{
				case 32:
				{
					pendingPath = ((MediaEntry)items.elementAt(selectedIndex)).path;
					// Pushing the path keeps the stack top equal to the directory that run will
					// list.
					pathStack.addElement(pendingPath);
					state = 1;
					break;
				}
				case 33:
				{
					mode = 1;
					state = 2;
					pendingPath = ((MediaEntry)items.elementAt(selectedIndex)).path;
					break;
				}
				case 34:
				{
					break;
				}
				case 36:
				{
					// A parent entry with a path pops the current directory and relists the one
					// below it. At the first level its path is null, so the roots are listed
					// again.
					if (((MediaEntry)items.elementAt(selectedIndex)).path != null)
					{
						pathStack.removeElementAt(pathStack.size() - 1);
						pendingPath = pathStack.elementAt(pathStack.size() - 1).toString();
						state = 1;
					}
					else state = 0;
					break;
				}
				default:
				{
					break;
				}
			}
			
			try
			{
				// Wakes run if it is waiting in its idle branch, so the new job starts at once.
				notify();
			}
			catch (Exception e)
			{
			
			}
		}
	}
	
	// state 0 lists the roots, 1 lists a directory, 2 loads an image, any other value waits
	public final void run()
	{
		while (true)
		{
			switch (state)
			{
				case 0:
				{
					// Listing the roots leaves no directory entered, so the stack starts empty
					// again.
					pathStack.removeAllElements();
					try
					{
						Enumeration roots = FileSystemRegistry.listRoots();
						synchronized (this)
						{
							items.removeAllElements();
							while (roots.hasMoreElements())
							{
								String fileSystemName = (String)roots.nextElement();
								// Root names of five or more characters are skipped.
								if (fileSystemName.length() < 5)
								{
									// The root name serves as both the path and the displayed
									// text.
									items.addElement(new MediaEntry(32, 0, fileSystemName, fileSystemName));
								}
							}
						}
					}
					catch (SecurityException e)
					{
						listener.showDialog(DrawUtil.getString(25), AppState.errorIcon, DrawUtil.getString(120), AppState.activeScreen, 2, -1);
					}
					catch (Exception e)
					{
						listener.showDialog(DrawUtil.getString(316), AppState.errorIcon, DrawUtil.getString(120), AppState.activeScreen, 2, -1);
					}
					state = -1;
					break;
				}
				case 1:
				{
					String path = this.pendingPath;
					FileConnection fileConnection = null;
					try
					{
						fileConnection = (FileConnection)Connector.open("file:///" + path, Connector.READ);
						Enumeration childFiles = fileConnection.list();
						synchronized (this)
						{
							// Each new listing resets the selection to the first row, which is
							// always the parent entry.
							selectedIndex = 0;
							items.removeAllElements();
							// Below the first level the parent entry carries the current directory
							// so activate can pop it. At the first level it carries null, which
							// activate treats as a return to the roots.
							if (pathStack.size() != 1) items.addElement(new MediaEntry(36, 0, pathStack.elementAt(pathStack.size() - 1).toString(), "..."));
							else items.addElement(new MediaEntry(36, 0, null, "..."));
							while (childFiles.hasMoreElements())
							{
								String childFile = (String)childFiles.nextElement();
								String lowerName = childFile.toLowerCase();
								// Kind comes from the lower-cased name's ending: "/" directory 32,
								// .mp3 34, common image extensions 33, "..." 36, anything else 35.
								items.addElement(new MediaEntry(
									lowerName.endsWith("/") ? 32 :
									(lowerName.endsWith(".mp3") ? 34 : 
									(lowerName.endsWith(".gif") || lowerName.endsWith(".jpeg") || lowerName.endsWith(".jpg") || lowerName.endsWith(".png") ? 33 : 
									(lowerName.endsWith("...") ? 36 : 35)))
									, 0, path + childFile, childFile));
							}
						}
					}
					catch (Exception e)
					{
						listener.showDialog(e.toString(), AppState.errorIcon, DrawUtil.getString(120), AppState.activeScreen, 2, -1);
					}
					finally
					{
						try
						{
							if (fileConnection != null) fileConnection.close();
						}
						catch (Exception e)
						{
						
						}
					}
					state = -1;
					break;
				}
				case 2:
				{
					byte[] b = null;
					try
					{
						String filePath = pendingPath;
						FileConnection fileConnection = null;
						InputStream inputStream = null;
						ByteArrayOutputStream outputStream = null;
						try
						{
							fileConnection = (FileConnection)Connector.open("file:///" + filePath, Connector.READ);
							// Files over 153600 bytes (150 KiB) are refused before reading, with a
							// localized message.
							if ((int)fileConnection.fileSize() > 153600) throw new Exception(DrawUtil.getString(125));
							inputStream = fileConnection.openInputStream();
							outputStream = new ByteArrayOutputStream();
							int num = -1;
							while ((num = inputStream.read()) != -1) outputStream.write(num);
							b = outputStream.toByteArray();
						}
						catch (Exception e)
						{
							// Only the message is passed on, so the outer catch can store it in
							// message for paint to show.
							throw new Exception(e.getMessage());
						}
						finally
						{
							if (inputStream != null)
							{
								try
								{
									inputStream.close();
								}
								catch (Exception e)
								{
									
								}
							}
							if (fileConnection != null)
							{
								try
								{
									fileConnection.close();
								}
								catch (Exception e)
								{
									
								}
							}
							if (outputStream != null)
							{
								try
								{
									outputStream.close();
								}
								catch (Exception e)
								{
									
								}
							}
						}
						// A decode failure also lands in the outer catch. imageBytes is set only
						// after decoding succeeds, so paint shows message whenever no image has
						// loaded.
						image = Image.createImage(b, 0, b.length);
						imageBytes = b;
					}
					catch (Exception e)
					{
						message = e.getMessage();
					}
					state = -1;
					// Each load starts viewing from the image's top-left corner.
					imageScrollY = 0;
					imageScrollX = 0;
					break;
				}
				default:
				{
					synchronized (this)
					{
						try
						{
							// The timeout makes the loop run again and refresh every 30 seconds
							// even without a notify; a job set since the switch runs at once.
							if (state == -1) wait(30 * 1000);
						}
						catch (Exception e)
						{
						
						}
					}
					break;
				}
			}
			// Runs after every pass, including a wait that timed out, so the screen is redrawn at
			// least every 30 seconds.
			listener.refresh(Integer.MAX_VALUE);
		}
	}
}
