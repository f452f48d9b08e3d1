package app.ui.controls;

import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import javax.imageio.ImageIO;

import unnamed.ViewerFlags;

/**
 * Sizes the controls are laid out with, the help page address, and the control images.
 */
public class ViewerConfig
{
    private static final String SETTINGS = "/viewer.properties";
    private static final String IMAGES = "/images/";

    // Width of the logo at the left of the control bar
    public int totalWidth;
    public int controlHeight;
    // Width of one button or mode cell
    public int unitWidth;
    // Size of the zoom frame and wait image
    public int frameWidth;
    public int frameHeight;
    public String helpUrl;

    public ViewerConfig()
    {
        totalWidth = 64;
        controlHeight = 24;
        unitWidth = 24;
        frameWidth = 32;
        frameHeight = 32;
    }

    /**
     * Reads the help page address from the settings that ship with the viewer.
     */
    public void load()
    {
        Properties settings = new Properties();
        try (InputStream in = ViewerFlags.openResource(SETTINGS))
        {
            settings.load(in);
        }
        catch (IOException | NullPointerException e)
        {
            System.out.println("Viewer settings " + SETTINGS + ": " + e);
        }
        helpUrl = settings.getProperty("helpUrl", helpUrl);
    }

    /**
     * The control image of that name, or null when there is none.
     */
    public static Image loadImage(String name)
    {
        try (InputStream in = ViewerFlags.openResource(IMAGES + name + ".png"))
        {
            // The result is also null when ImageIO cannot decode the data.
            return in == null ? null : ImageIO.read(in);
        }
        catch (IOException e)
        {
            return null;
        }
    }
}
