package app.view;

import app.viewer.command.Command;
import app.viewer.command.CommandStack;
import app.imagemap.Hotspot;
import app.imagemap.ViewEvent;

/**
 * Operations a host calls on the view, covering image loading, lifecycle, rendering, history access,
 * hotspot selection and event handling.
 */
public interface Viewport
{
	public abstract void openImage(String image);
	public abstract void resetView();
	public abstract void pause();
	public abstract void resume();
	public abstract void addToHistory(Command cmd);
	public abstract CommandStack getHistory();
	public abstract Hotspot getCurrentHotspot();
	public abstract void render();
	public abstract float getYaw();
	public abstract void setCurrentHotspot(Hotspot hotSpot);
	public abstract void setVisible(boolean flag);
	public abstract void setEnabled(boolean flag);
	public abstract void handleEvent(ViewEvent viewEvent);
	public abstract void start();
	public abstract void stop();
	public abstract void dispose();
	/** Back to the previous view in the history. */
	public abstract void goBack();
	/** Forward to the next view in the history. */
	public abstract void goForward();
}
