package app.viewer.command;

import app.view.Viewport;
import app.imagemap.ViewEvent;

/**
 * Command that shows a view of the history again through the viewport; always reported as enabled and visible.
 */
public class ImageCommand implements Command {

	public Viewport viewer;
	public ViewEvent target;
	
	public ImageCommand(Viewport viewport, ViewEvent target) {
		this.viewer = viewport;
		this.target = target;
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
