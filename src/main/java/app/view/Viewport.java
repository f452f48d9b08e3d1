package app.view;

import app.viewer.command.Command;
import app.viewer.command.CommandStack;
import app.imagemap.Hotspot;
import app.imagemap.ViewEvent;

/**
 * Operations a host calls on the view, covering level loading, lifecycle, rendering, scene access,
 * hotspot selection and event handling.
 */
public interface Viewport
{
	public abstract void loadLevel(String s);
	public abstract void ResetApplet();
	public abstract void pause();
	public abstract void resume();
	public abstract void addListener(Command cmd);
	public abstract CommandStack getScene();
	public abstract Hotspot getTexture();
	public abstract void render();
	public abstract float GetYaw();
	public abstract void setTexture(Hotspot hotSpot);
	public abstract void setVisible(boolean flag);
	public abstract void setEnabled(boolean flag);
	public abstract void handleEvent(ViewEvent viewEvent);
	public abstract void start();
	public abstract void stop();
	public abstract void dispose();
	/** Back to the previous view in the history. */
	public abstract void primaryAction();
	/** Forward to the next view in the history. */
	public abstract void secondaryAction();
}
