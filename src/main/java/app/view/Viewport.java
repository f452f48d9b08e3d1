package app.view;

import app.viewer.command.Command;
import app.viewer.command.CommandStack;
import vf.app.applet.viewer.event.Hotspot;
import vf.app.applet.viewer.event.ViewEvent;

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
}
