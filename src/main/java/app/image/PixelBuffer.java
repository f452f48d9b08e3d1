/*
 * Holds a width-by-height array of packed ARGB ints and exposes it as an AWT Image through a
 * PixelProducer that shares the same array. Callers write pixels with fill, then call updateImage:
 * the first call creates the image, and later calls push the current pixels to it again.
 */
package app.image;

import java.awt.Image;
import java.awt.Toolkit;

public class PixelBuffer
{
	public Image		image;
	public int[]	pixels;
	public int width;
	public int height;
	public int pixelCount;

	private PixelProducer producer;

	public PixelBuffer(int w, int h)
	{
		width = w;
		height = h;
		pixelCount = width * height;
		pixels = null;
		image = null;
		producer = null;

		try { pixels = new int[width * height]; }
		catch (OutOfMemoryError e) { pixels = null; }
		if (pixels != null)
			producer = new PixelProducer(width, height, pixels);
	}

	public void fill(int r, int g, int b)
	{
		// Alpha is forced opaque and the components are not masked, so each should be 0–255; for
		// example, r=255, g=0, b=0 gives 0xffff0000.
		int rgb = 0xff000000 | (r << 16) | (g << 8) | b;
		for (int i=0 ; i < pixelCount ; i++)
			pixels[i] = rgb;
	}

	public void updateImage()
	{
		if (image == null)
		{
			try
			{
				if (producer != null)
					image = Toolkit.getDefaultToolkit().createImage(producer);
			}
			catch (OutOfMemoryError e) { image = null; }
		} else {
			if (producer != null)
				producer.produce();
		}
	}

	public void release()
	{
		// Flushing lets AWT drop the image's cached data before the buffer stops referring to it.
		if (image != null) image.flush();

		image = null;
		pixels = null;
		producer = null;
	}
}
