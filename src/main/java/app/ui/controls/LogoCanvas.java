/*
 * Shows the viewer's logo image scaled to the configured total width and control height. A mouse
 * release on it goes to the host's logoClicked. isReady reports whether the image loaded.
 */
package app.ui.controls;

import app.panorama.ComponentHost;
import java.awt.Canvas;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;

public class LogoCanvas extends Canvas
{
    private static final String imageName = "logo";
    ComponentHost host;
    Image logoImage;
    Image spareImage;
    boolean loaded;
    public int logoWidth;
    public int logoHeight;
    private ViewerConfig skin;

    LogoCanvas(ComponentHost component, ViewerConfig config)
    {
        spareImage = null;
        loaded = false;
        skin = config;
        host = component;
        logoImage = ViewerConfig.loadImage(imageName);
        // A null result from loadImage leaves the canvas unready, and PlayerPanel.isLogoVisible
        // passes that on.
        loaded = logoImage != null;
        logoWidth = config.totalWidth;
        logoHeight = config.controlHeight;
    }

    public boolean isReady()
    {
        return loaded;
    }

    public void clear()
    {
        host = null;
        logoImage = null;
        spareImage = null;
    }

    public boolean handleEvent(Event event)
    {
        // Only mouse releases are dispatched, to mouseUp; key events return false and propagate,
        // and all other events count as handled.
        if(event.id == Event.MOUSE_UP)
            return super.handleEvent(event);
        return event.id != Event.KEY_ACTION && event.id != Event.KEY_PRESS;
    }

    public boolean mouseUp(Event event, int x, int y)
    {
        host.logoClicked();
        return true;
    }

    public void paint(Graphics g)
    {
        g.drawImage(logoImage, 0, 0, logoWidth, logoHeight, this);
    }

    public void update(Graphics g)
    {
        paint(g);
    }
}
