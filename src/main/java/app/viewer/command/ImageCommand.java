package app.viewer.command;

import app.view.Viewport;
import vf.app.viewer.core.hotspot.Hotspot;

/**
 * Command that forwards a hotspot to the viewport; always reported as enabled and visible.
 */
public class ImageCommand implements Command {

	public Viewport viewer;
	public Hotspot target;
	
	public ImageCommand(Viewport viewport, Hotspot h) {
		this.viewer = viewport;
		this.target = h;
	}
	
	public boolean isEnabled() {
		return true;
	}
	
	public boolean isVisible() {
		return true;
	}
	
	public void execute() {
		viewer.handleEvent(target);
	}
	
} // class	ImageCommand
