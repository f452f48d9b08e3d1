package app.ui.controls;

import java.awt.Canvas;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;

public class ImageSelector extends Canvas
{
    private static final String emptyText = "";
    private static final int unusedFlag = 0;
    ControlBar bar;
    Image selectedImages[];
    Image images[];
    String labels[];
    String currentLabel;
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

    /**
     * Requires unitWidth > 0, or this divides by zero. With unitWidth 30, x = 65 gives cell 2.
     */
    private int indexAt(int i)
    {
        // integer division picks the cell under x
        return (int)Math.ceil(i / config.unitWidth);
    }

    /**
     * Always notifies the bar, but repaints only when the selection actually moves back to 0.
     */
    public void commit()
    {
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
     * The AWT ids 501, 503, 504 and 505 are mouse down, move, enter and exit, and these go to the
     * mouse handlers. Key events (401, 403) return false so they propagate. Everything else counts
     * as handled.
     */
    public boolean handleEvent(Event event)
    {
        if(event.id == 501 || event.id == 504 || event.id == 503 || event.id == 505)
            return super.handleEvent(event);
        return event.id != 403 && event.id != 401;
    }

    public boolean mouseDown(Event event, int i, int j)
    {
        int k = indexAt(i);
        // A click past the last cell keeps the old selection, but the bar is still notified.
        if(k <= count - 1)
        {
            selected = k;
            repaint();
        }
        bar.selectionChanged(selected);
        return true;
    }

    public boolean mouseEnter(Event event, int i, int j)
    {
        int k = indexAt(i);
        if(k <= count - 1)
        {
            currentLabel = labels[k];
            bar.showStatus(currentLabel);
        }
        return true;
    }

    public boolean mouseExit(Event event, int i, int j)
    {
        bar.showStatus("");
        return true;
    }

    public boolean mouseMove(Event event, int i, int j)
    {
        int k = indexAt(i);
        // This compares references, so the status updates only when the label object changes, not
        // on each move.
        if(k <= count - 1 && labels[k] != currentLabel)
        {
            currentLabel = labels[k];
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

    public void update(Graphics g)
    {
        paint(g);
    }
}
