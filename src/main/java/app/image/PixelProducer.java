/*
 * Feeds an int[] or byte[] pixel array to one AWT ImageConsumer at a time, using the default RGB
 * colour model. Adding or starting a consumer replaces any earlier one and sends the whole frame
 * at once. Calling produce again resends the array's current contents.
 */
package app.image;

import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.util.Hashtable;

public class PixelProducer implements ImageProducer
{
	private ImageConsumer	consumer = null;

	private int					width;
	private int					height;
	private Object				pixels;
	private Hashtable<String, String> properties;

	public PixelProducer(int width, int height, Object pixels)
	{
		this.width = width;
		this.height = height;
		this.pixels = pixels;
		this.properties = new Hashtable<String, String>();
	}

	public void addConsumer(ImageConsumer ic)
	{
		// Only one consumer is kept, so registering a second one stops frames going to the first.
		consumer = ic;
		try
		{
			produce();
		}
		catch (Exception e)
		{
			// An exception while sending is reported to the consumer as IMAGEERROR rather than
			// passed to the caller.
			if (consumer != null)
				consumer.imageComplete(ImageConsumer.IMAGEERROR);
		}
	}

	public boolean isConsumer(ImageConsumer ic)
	{
		return (ic == consumer);
	}

	/**
	 * Sends the dimensions, properties, colour model and hints, then every pixel as one block with
	 * scan size width, then SINGLEFRAMEDONE. The consumer is rechecked before each step because a
	 * callback may call removeConsumer and clear it.
	 */
	public void produce()
	{
		if (consumer != null)
			consumer.setDimensions(width, height);
		if (consumer != null)
			consumer.setProperties(properties);
		if (consumer != null)
			consumer.setColorModel(ColorModel.getRGBdefault());
		if (consumer != null)
			consumer.setHints(ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES |
			                  ImageConsumer.SINGLEPASS);
		if (consumer != null) {
			// Any array that is not a byte[] is cast to int[].
			if (pixels instanceof byte[])
				consumer.setPixels(0, 0, width, height, ColorModel.getRGBdefault(), (byte[]) pixels, 0, width);
			else
				consumer.setPixels(0, 0, width, height, ColorModel.getRGBdefault(), (int[]) pixels, 0, width);
		}
		if (consumer != null)
			consumer.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
	}

	public void removeConsumer(ImageConsumer ic)
	{
		if (ic == consumer) consumer = null;
	}

	/**
	 * Left empty because produce always sends complete top-down frames.
	 */
	public void requestTopDownLeftRightResend(ImageConsumer ic)
	{
	}

	public void startProduction(ImageConsumer ic)
	{
		addConsumer(ic);
	}
}
