/*
 * Draws a horizontal strip of count image cells, each config.unitWidth wide, and tracks which one
 * is selected. A click picks the cell under the pointer, repaints it with its selected image and
 * reports the index to the ControlBar. Hovering shows the cell's label as status text, and leaving
 * clears it.
 */
package app.ui.controls;

import java.awt.Canvas;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;

public class ImageSelector extends Canvas
{
    ControlBar bar;
    Image selectedImages[];
    Image images[];
    String labels[];
    String currentLabel;
    /**
     * Index of the highlighted cell. It starts at 0 and is not range-checked, so a value outside
     * 0..count-1 leaves every cell drawn with its normal image.
     */
    int selected;
    private ViewerConfig config;
    int count;

    ImageSelector(int count, String labels[], Image selectedImages[], Image images[], ControlBar controlBar, ViewerConfig viewerConfig)
    {
        selected = 0;
        config = viewerConfig;
        this.count = count;
        this.labels = labels;
        this.selectedImages = selectedImages;
        this.images = images;
        bar = controlBar;
    }

    private int indexAt(int x)
    {
        // integer division picks the cell under x
        return x / config.unitWidth;
    }

    public void commit()
    {
        // Resets to cell 0 and repaints only when that changes the picture, but always reports the
        // selection to the bar.
        if(selected != 0)
        {
            selected = 0;
            repaint();
        }
        bar.selectionChanged(selected);
    }

    public void detach()
    {
        bar = null;
    }

    /**
     * Mouse down, move, enter and exit go to the mouse handlers. Key events return false so they
     * propagate. Everything else counts as handled.
     */
    public boolean handleEvent(Event event)
    {
        if(event.id == Event.MOUSE_DOWN || event.id == Event.MOUSE_ENTER || event.id == Event.MOUSE_MOVE || event.id == Event.MOUSE_EXIT)
            return super.handleEvent(event);
        return event.id != Event.KEY_ACTION && event.id != Event.KEY_PRESS;
    }

    public boolean mouseDown(Event event, int x, int y)
    {
        int cell = indexAt(x);
        // A click right of the last cell keeps the old selection but still reports it; with
        // unitWidth 40 and count 3, x = 130 gives cell 3, which is ignored.
        if(cell <= count - 1)
        {
            selected = cell;
            repaint();
        }
        bar.selectionChanged(selected);
        return true;
    }

    public boolean mouseEnter(Event event, int x, int y)
    {
        int cell = indexAt(x);
        if(cell <= count - 1)
        {
            currentLabel = labels[cell];
            bar.showStatus(currentLabel);
        }
        return true;
    }

    public boolean mouseExit(Event event, int x, int y)
    {
        bar.showStatus("");
        return true;
    }

    public boolean mouseMove(Event event, int x, int y)
    {
        int cell = indexAt(x);
        // A new status is pushed only when the cell's label is a different String reference from
        // the one last shown, so moving within one cell does not resend it.
        if(cell <= count - 1 && labels[cell] != currentLabel)
        {
            currentLabel = labels[cell];
            bar.showStatus(currentLabel);
        }
        return true;
    }

    public void paint(Graphics g)
    {
        for(int i = 0; i < count; i++)
            if(i == selected)
                g.drawImage(selectedImages[i], i * config.unitWidth, 0, this);
            else
                g.drawImage(images[i], i * config.unitWidth, 0, this);

    }

    public void setSelected(int i)
    {
        selected = i;
        repaint();
    }

    /**
     * Calls paint directly instead of letting the default update clear the background first.
     */
    public void update(Graphics g)
    {
        paint(g);
    }
}
