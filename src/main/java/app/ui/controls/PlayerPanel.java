/*
 * Builds the viewer's bottom control row inside a host component and routes button actions back to
 * the host. The constructor lays out a LogoCanvas, a ControlBar of scale unit-width cells and a
 * TiledBackground from left to right; the TiledBackground fills the rest of the width, and all
 * three are bottom-aligned at panelHeight. Button events reach handleAction as an index and a
 * state code, which become host calls for the magnifier, hotspots, reset or navigation. A caption
 * of "none" skips building the row, so each method that touches bar or logo checks for null first.
 */
package app.ui.controls;

import app.panorama.ComponentHost;
import java.applet.AppletContext;
import java.net.URL;

public class PlayerPanel
{
    public static final int MODE_NONE = 0;
    public static final int MODE_ONE = 1;
    public static final int MODE_TWO = 2;
    public static final int MODE_THREE = 3;

    public static final int ACTION_FIRST = 0;
    public static final int ACTION_SECOND = 1;
    public static final int ACTION_THIRD = 2;
    public static final int ACTION_FOURTH = 3;
    public static final int ACTION_FIFTH = 4;
    public static final int STATE_OFF = 0;
    public static final int STATE_ON = 1;
    public static final int STATE_BUSY = 2;
    /**
     * Number of unit-width cells the control bar spans; the constructor sets it to 8 on every
     * path.
     */
    public int scale;
    private AppletContext appletContext;
    private ComponentHost host;
    private LogoCanvas logo;
    private ControlBar bar;
    private TiledBackground filler;
    private int value;
    private boolean interactive;
    private ViewerConfig config;

    public PlayerPanel(ComponentHost component, int panelHeight, AppletContext appletContext,
                       URL url, String caption, boolean small, boolean showCaption,
                       boolean interactive)
    {

        scale = 8;
        logo = null;
        bar = null;
        filler = null;
        value = 0;
        config = new ViewerConfig();
        this.interactive = interactive;
        if (small)
            scale = 8;
        else
        if (showCaption)
            scale = 8;
        else
        if (interactive)
            scale = 8;
        else
            scale = 8;
        host = component;
        this.appletContext = appletContext;
        // Returning here leaves bar, logo and filler null, so no controls are added to the host.
        if (caption != null && caption.equalsIgnoreCase("none"))
            return;
        bar = new ControlBar(this, small, showCaption, interactive, config);
        logo = new LogoCanvas(host, config);
        component.add(logo);
        logo.reshape(0, panelHeight - logo.logoHeight, logo.logoWidth, logo.logoHeight);
        // With a null layout the bar's children keep the bounds they are given explicitly.
        bar.setLayout(null);
        component.add(bar);
        bar.reshape(logo.logoWidth, panelHeight - config.controlHeight, config.unitWidth * scale, config.controlHeight);
        bar.initialize();
        // The filler takes the width left after the logo and bar. For a 600-pixel host, a
        // 100-pixel logo and unitWidth 40, that is 600 - 100 - 320 = 180, placed at x = 420.
        int width = component.size().width - logo.logoWidth - config.unitWidth * scale;
        filler = new TiledBackground(width, config);
        component.add(filler);
        filler.reshape(logo.logoWidth + config.unitWidth * scale, panelHeight - config.controlHeight, width, config.controlHeight);
    }

    /**
     * id is the button index and state is the code it sent. 3 and 4 match ToggleButton turning a
     * toggle on and off, and 2 matches the ACTION_THIRD it sends when a plain button is released.
     * A press (0) matches no case and is ignored, so plain buttons act on release.
     */
    void handleAction(int id, int state)
    {
        switch(id)
        {
        case 0:
            // The magnifier toggle does nothing unless the panel was built interactive.
            if(interactive && state == 3)
            {
                host.magnifierOn();
                return;
            }
            if(interactive && state == 4)
            {
                host.magnifierOff();
                return;
            } else
            {
                break;
            }

        case 1:
            if(state == 2)
            {
                host.resetPressed();
                return;
            } else
            {
                break;
            }

        case 2:
            if(state == 3)
            {
                host.enableHotspots();
                return;
            }
            if(state == 4)
            {
                host.disableHotspots();
                return;
            } else
            {
                break;
            }

        case 3:
            if(state == 2)
                host.getController().goBack();
            break;

        case 4:
            if(state == 2)
                host.getController().goForward();
            break;
        }
    }

    public void lockHotspotButton(int value)
    {
        if(bar != null)
            bar.lockHotspotButton(value);
    }

    public void unlockHotspotButton(int value)
    {
        if(bar != null)
            bar.unlockHotspotButton(value);
    }

    public int getValue()
    {
        return value;
    }

    /**
     * Without a bar the panel reports itself as not hidden.
     */
    public boolean isHidden()
    {
        if(bar != null)
            return !bar.isShowing();
        else
            return false;
    }

    public boolean isLogoVisible()
    {
        if(logo != null)
            return logo.isReady();
        else
            return false;
    }

    public void show()
    {
        if(bar != null)
            bar.show();
    }

    public void reset()
    {
        value = 0;
        if(bar != null)
            bar.reset();
    }

    /**
     * Stores the value and passes it to the host, so host must still be set; dispose clears it.
     */
    public void setValue(int newValue)
    {
        value = newValue;
        host.modeSelected(newValue);
    }

    public void setButtonState(int button, int state)
    {
        if(bar != null)
            bar.setButtonState(button, state);
    }

    void showStatus(String message)
    {
        appletContext.showStatus(message);
    }

    /**
     * Asks the bar and logo to drop their own references before releasing them, then drops the
     * host; host calls fail after this.
     */
    public void dispose()
    {
        appletContext = null;
        if(bar != null)
        {
            bar.dispose();
            bar = null;
        }
        if(logo != null)
        {
            logo.clear();
            logo = null;
        }
        host = null;
    }

    public void setMode(int newMode)
    {
        if(bar != null)
            bar.setMode(newMode);
    }
}
