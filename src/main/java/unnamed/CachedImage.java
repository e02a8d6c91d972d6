package unnamed;

import javax.microedition.lcdui.Image;

/**
 * An image kept by PageCache; an expiresAt of -1 never expires.
 */
public final class CachedImage
{
	public Image image;
	public long expiresAt;
	
	public CachedImage(Image image, long expiresAt)
	{
		this.image = image;
		this.expiresAt = expiresAt;
	}
}
