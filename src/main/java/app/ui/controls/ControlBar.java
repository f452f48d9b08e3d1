package app.ui.controls;

import java.awt.Image;
import java.awt.Panel;

import app.viewer.canvas.Messages;

/**
 * The bar of the player: its buttons (ids as PlayerPanel.handleAction reads them) and the
 * selector of the view's modes. Button and mode events go on to the panel.
 */
public class ControlBar extends Panel
{
    private static final int HOTSPOTS = 2;
    private static final String BUTTON_NAMES[] = { "magnifier", "reset", "hotspots", "previous", "next" };
    private static final String BUTTON_LABELS[] = { Messages.MAGNIFIER_TOOLTIP, Messages.RESET_TOOLTIP,
            Messages.HOTSPOTS_TOOLTIP, Messages.PREV_TOUR_TOOLTIP, Messages.NEXT_TOUR_TOOLTIP };
    private static final boolean TOGGLES[] = { true, false, true, false, false };
    private static final String MODE_NAMES[] = { "zoomin", "zoomout", "pan", "rotate" };
    private static final String MODE_LABELS[] = { Messages.ZOOM_IN_TOOLTIP, Messages.ZOOM_OUT_TOOLTIP,
            Messages.PAN_TOOLTIP, Messages.ROTATE_TOOLTIP };

    private PlayerPanel panel;
    private ViewerConfig config;
    private boolean interactive;
    // Three modes, or four with rotate for the small (object movie) player
    private int modeCount;
    private ToggleButton buttons[] = new ToggleButton[BUTTON_NAMES.length];
    private ImageSelector selector;

    ControlBar(PlayerPanel panel, boolean small, boolean showCaption, boolean interactive, ViewerConfig config)
    {
        this.panel = panel;
        this.config = config;
        this.interactive = interactive;
        // A bar that is not small never shows the fourth mode, rotate.
        modeCount = small ? 4 : 3;
    }

    /**
     * Lays out the buttons from the left, the magnifier toggle only when interactive, and the
     * mode selector after them.
     */
    public void initialize()
    {
        int x = 0;
        // Without interaction, the magnifier is skipped and buttons[0] stays null. The other
        // buttons keep their index as id but start at x 0.
        for (int i = interactive ? 0 : 1; i < BUTTON_NAMES.length; i++)
        {
            String name = BUTTON_NAMES[i];
            // Only toggle buttons get a pressed image.
            Image down = TOGGLES[i] ? ViewerConfig.loadImage(name + "_down") : null;
            buttons[i] = new ToggleButton(BUTTON_LABELS[i], i, ViewerConfig.loadImage(name + "_on"),
                    ViewerConfig.loadImage(name + "_off"), down, TOGGLES[i], this);
            add(buttons[i]);
            buttons[i].reshape(x, 0, config.unitWidth, config.controlHeight);
            x += config.unitWidth;
        }
        Image selected[] = new Image[modeCount];
        Image normal[] = new Image[modeCount];
        String labels[] = new String[modeCount];
        for (int i = 0; i < modeCount; i++)
        {
            selected[i] = ViewerConfig.loadImage("mode_" + MODE_NAMES[i] + "_on");
            normal[i] = ViewerConfig.loadImage("mode_" + MODE_NAMES[i] + "_off");
            labels[i] = MODE_LABELS[i];
        }
        selector = new ImageSelector(modeCount, labels, selected, normal, this, config);
        add(selector);
        selector.reshape(x, 0, modeCount * config.unitWidth, config.controlHeight);
    }

    void handleAction(int id, int state)
    {
        panel.handleAction(id, state);
    }

    void showStatus(String message)
    {
        panel.showStatus(message);
    }

    void selectionChanged(int index)
    {
        panel.setValue(index);
    }

    /**
     * Shows the mode in the selector.
     */
    public void setMode(int mode)
    {
        if (selector != null)
            selector.setSelected(mode);
    }

    /**
     * Turns a toggle button on (3) or off (4).
     */
    public void setButtonState(int button, int state)
    {
        // The null check covers the skipped magnifier and calls made before initialize. An index
        // outside 0..4 still throws.
        if (buttons[button] != null)
            buttons[button].setState(state);
    }

    /**
     * The view has hotspots: the hotspot toggle can be used.
     */
    public void unlockHotspotButton(int value)
    {
        if (buttons[HOTSPOTS] != null)
            buttons[HOTSPOTS].deactivate();
    }

    /**
     * The view has no hotspots left: the hotspot toggle is locked.
     */
    public void lockHotspotButton(int value)
    {
        if (buttons[HOTSPOTS] != null)
            buttons[HOTSPOTS].activate();
    }

    /**
     * Back to the first mode.
     */
    public void reset()
    {
        if (selector != null)
            selector.commit();
    }

    public void dispose()
    {
        for (int i = 0; i < buttons.length; i++)
            if (buttons[i] != null)
                buttons[i].release();
        if (selector != null)
            selector.detach();
        // Buttons and selector are released before the children are removed.
        removeAll();
    }
}
