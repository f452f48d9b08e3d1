/*
 * Canvas that signals activity by moving from a hidden spot past the container's lower-right
 * corner to sit inside that corner. onSubmitRequest shows the wait image there until
 * onDocumentDone hides it; startAnimation runs a worker that shows the zoom image for one second,
 * then hides it. The worker thread and callers share currentImage and the position.
 */
package app.viewer.canvas;

import java.applet.AppletContext;
import java.awt.Canvas;
import java.awt.Graphics;
import java.awt.Image;

import app.panorama.ComponentHost;
import app.ui.controls.ViewerConfig;

/**
 *  Shows a zoom-in frame or a wait image over the viewer and reports status
 */
public final class ZoomCanvas extends Canvas implements Runnable {
    private static final String MAX_ZOOM_KEY = "max_zoom";
    private static final String SAND_WATCH_KEY = "sand_watch";
    private static final int DELAY_MS = 1000;

    AppletContext appletContext;
    
    Image zoomImage, sandImage, currentImage;

    private ViewerConfig config;

    boolean enabled;
    Thread worker;

    /**
     * Read once in the constructor, so later container resizes do not change the shown or hidden
     * positions.
     */
    private int containerWidth = 0, frameWidth = 0, containerHeight = 0, frameHeight = 0;

  
    public ZoomCanvas(ComponentHost container, AppletContext context, boolean enabled, ViewerConfig config) {
	this.config = config;
	this.enabled = enabled;
	appletContext = context;
	zoomImage  = ViewerConfig.loadImage(MAX_ZOOM_KEY);
	sandImage = ViewerConfig.loadImage(SAND_WATCH_KEY);
	currentImage = sandImage;

	containerWidth = container.size().width;
	containerHeight = container.size().height;
	frameWidth = config.frameWidth;
	frameHeight = config.frameHeight;
	container.add(this);
	reshape(containerWidth + 100, containerHeight + 100, frameWidth, frameHeight);

    } // constructor

    /**
     * Returns false and does nothing when disabled; while an earlier worker is alive no second one
     * starts, so repeated calls do not extend the display.
     */
    public boolean startAnimation() {
	if (!enabled) {
	    return false;
	}
	if (worker == null || !worker.isAlive()) {
	    worker = new Thread(this);
	    worker.start();	
	}
	return true;
    } // startAnimation

    public void onDocumentDone() {
	move(containerWidth + 100, containerHeight + 100);
	setStatus(Messages.DOCUMENT_DONE_STATUS);
    }

    public void onSubmitRequest() {
	currentImage = sandImage;
	// With a 640x480 container and a 40x40 frame the canvas lands at (600, 440), flush with the
	// lower-right corner.
	move(containerWidth - frameWidth, containerHeight - frameHeight);
	setStatus(Messages.SUBMIT_STATUS);			
    }

    private void setStatus(String message) {
	if (appletContext != null)
	    appletContext.showStatus(message);	    
    }
  
    public void paint(Graphics g) {
	g.drawImage(currentImage, 0, 0, getBackground(), null);    
    } //paint

    // update override paints without clearing the background first
    public void update(Graphics g) {
	paint(g);
    }

    public void run() { 
	currentImage = zoomImage;
	move(containerWidth - frameWidth, containerHeight - frameHeight);
	try {
	    Thread.sleep(DELAY_MS);
	    // sleep for a while to see the zoom-in frame
 	} catch(Exception e) { } 		
	move(containerWidth + 100, containerHeight + 100);
    }
}
