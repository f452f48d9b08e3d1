/*
 * Implements one control-bar button that either acts momentarily or toggles between two states. It
 * swaps among its up, normal and down images and reports to the ControlBar through handleAction
 * with its index. Locking through activate shows the down image and blocks clicks and setState
 * until deactivate. Hovering shows the button's label as status text.
 */
package app.ui.controls;

import java.awt.Canvas;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;

public final class ToggleButton extends Canvas
{
    ControlBar bar;
    Image image;
    Image upImage;
    Image normalImage;
    Image downImage;
    int index;
    String label;
    boolean pressed;
    boolean locked;
    boolean toggleable;
    /**
     * Toggle state code: 3 means on and shows the up image, 4 means off and shows the normal
     * image. It starts off.
     */
    int state;

    ToggleButton(String label, int index, Image upImage, Image normalImage, Image downImage, boolean toggleable, ControlBar bar)
    {
        pressed = false;
        locked = false;
        this.toggleable = false;
        state = 4;
        this.label = label;
        this.index = index;
        this.upImage = upImage;
        image = normalImage;
        this.normalImage = normalImage;
        this.downImage = downImage;
        this.toggleable = toggleable;
        this.bar = bar;
    }

    public void activate()
    {
        // Without a down image the button is never locked.
        if(downImage != null)
        {
            locked = true;
            image = downImage;
            repaint();
        }
    }

    public void deactivate()
    {
        if(locked)
        {
            locked = false;
            image = normalImage;
            repaint();
        }
    }

    public void setState(int newState)
    {
        // Plain or locked buttons ignore outside state changes, and any value other than 3 turns a
        // toggle off.
        if(!toggleable || locked)
            return;
        if(newState == 3)
        {
            state = 3;
            image = upImage;
            repaint();
        } else
        {
            state = 4;
            image = normalImage;
            repaint();
        }
    }

    public void release()
    {
        bar = null;
    }

    public boolean handleEvent(Event event)
    {
        if(event.id == Event.MOUSE_UP || event.id == Event.MOUSE_DOWN || event.id == Event.MOUSE_EXIT || event.id == Event.MOUSE_ENTER)
            return super.handleEvent(event);
        return event.id != Event.KEY_ACTION && event.id != Event.KEY_PRESS;
    }

    public boolean mouseDown(Event event, int x, int y)
    {
        // A plain button reports a press with ACTION_FIRST and waits for mouseUp. A toggle flips
        // its state and reports the new code, so two clicks send 3 and then 4.
        if(!locked)
            if(!toggleable)
            {
                pressed = true;
                image = upImage;
                repaint();
                bar.handleAction(index, PlayerPanel.ACTION_FIRST);
            } else
            if(state == 4)
            {
                state = 3;
                image = upImage;
                repaint();
                bar.handleAction(index, 3);
            } else
            {
                state = 4;
                image = normalImage;
                repaint();
                bar.handleAction(index, 4);
            }
        return true;
    }

    public boolean mouseEnter(Event event, int x, int y)
    {
        bar.showStatus(label);
        return true;
    }

    public boolean mouseExit(Event event, int x, int y)
    {
        bar.showStatus("");
        return true;
    }

    public boolean mouseMove(Event event, int x, int y)
    {
        bar.showStatus(label);
        return true;
    }

    public boolean mouseUp(Event event, int x, int y)
    {
        // Requiring pressed means a release counts only after this button's own mouseDown. It
        // restores the normal image and reports ACTION_THIRD.
        if(pressed && !locked && !toggleable)
        {
            pressed = false;
            image = normalImage;
            repaint();
            bar.handleAction(index, PlayerPanel.ACTION_THIRD);
        }
        return true;
    }

    public void paint(Graphics g)
    {
        g.drawImage(image, 0, 0, this);
    }

    public void update(Graphics g)
    {
        paint(g);
    }
}
