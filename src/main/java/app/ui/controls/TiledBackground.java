/*
 * Fills part of the control row with the "fill" image, drawn as repeated narrow columns across
 * width pixels. Mouse releases are handled here and go no further.
 */
package app.ui.controls;

import java.awt.Canvas;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;

public class TiledBackground extends Canvas
{
    private static final String imageName = "fill";
    Image image;
    Image cachedImage;
    boolean initialized;
    public int imageWidth;
    public int imageHeight;
    public int tileStep;
    public int width;
    private ViewerConfig skin;

    TiledBackground(int width, ViewerConfig config)
    {
        cachedImage = null;
        initialized = false;
        tileStep = 2;
        this.width = 0;
        skin = config;
        imageHeight = config.controlHeight;
        imageWidth = config.totalWidth;
        image = ViewerConfig.loadImage(imageName);
        this.width = width;
    }

    public void clear()
    {
        image = null;
        cachedImage = null;
    }

    public boolean handleEvent(Event event)
    {
        if(event.id == Event.MOUSE_UP)
            return super.handleEvent(event);
        return event.id != Event.KEY_ACTION && event.id != Event.KEY_PRESS;
    }

    public boolean mouseUp(Event event, int x, int y)
    {
        return true;
    }

    public void paint(Graphics g)
    {
        if(image == null)
            return;
        // Each step draws the whole image scaled into a column tileStep wide and imageHeight tall,
        // with the background colour behind transparent pixels. For width 180 and tileStep 2 that
        // is 90 draws, at x = 0, 2, ... 178.
        for(int i = 0; i < width; i += tileStep)
            g.drawImage(image, i, 0, tileStep, imageHeight, getBackground(), this);

    }

    public void update(Graphics g)
    {
        paint(g);
    }
}
