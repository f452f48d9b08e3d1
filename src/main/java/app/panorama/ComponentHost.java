package app.panorama;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Panel;
import java.io.IOException;
import java.net.URL;
import javax.imageio.ImageIO;

import app.imagemap.Hotspot;
import app.imagemap.ViewEvent;
import app.ui.controls.PlayerPanel;
import app.ui.controls.ViewerConfig;
import app.view.Viewport;
import app.viewer.canvas.Messages;
import app.viewer.command.ImageCommand;
import unnamed.ViewerFlags;

/**
 * Base of the three views. It owns the render thread: once started it calls initView, then
 * updateFrame until stopped, sleeping briefly whenever a step drew nothing. It also holds the
 * state the views share and answers the calls of the player controls and the logo.
 */
public abstract class ComponentHost extends Panel implements Runnable
{
	public static final String LOAD_ERROR_TITLE = Messages.ERR_FLASHPIX_LOAD;
	public static final String LOAD_ERROR_MESSAGE = Messages.ERR_CHECK_URL;
	public static final String TILE_ERROR_TITLE = Messages.ERR_IIP_EXCEPTION_PREFIX;
	public static final String ABOUT_URL = "http://www.imaging-vendor.example/";

	private static final int IDLE_SLEEP_MS = 20;

	protected URL documentUrl;
	protected Frame frame;
	protected boolean dragging;

	// Hotspots handed in by the applet
	public Hotspot hotspots[] = new Hotspot[0];
	public int hotspotCount;

	protected PlayerPanel player;

	// 0 zoom in, 1 zoom out, 2 pan, 3 rotate
	protected int clickMode;
	protected float autoPanSpeed;
	// The user has taken over: no auto motion
	protected boolean manual;
	protected boolean repaintNeeded;
	protected boolean overHotspot;
	protected boolean popupPending;
	protected boolean autoLoad;
	protected boolean idleRender;
	// Tell the controller once the next frame is drawn
	protected boolean renderPending;
	// Old Apple VMs show nothing until the native surface is flushed once
	protected boolean flushOnPaint = ViewerFlags.isAppleVm;
	protected boolean hotspotsActive;
	protected boolean magnifierLocked;
	protected boolean needsLayout = true;

	private Thread renderThread = null;
	private boolean initialized = false;

	protected abstract void initView();

	protected abstract boolean updateFrame();

	public abstract void dispose();

	public abstract Viewport getController();

	// Hotspot toggle of the player
	public abstract void enableHotspots();

	public abstract void disableHotspots();

	protected void updateAutoPanSpeed()
	{
	}

	public void start()
	{
		// While a thread is running, this does nothing. After stop has cleared the field, a new
		// thread can be started.
		if (renderThread == null) {
			renderThread = new Thread(this, "render");
			renderThread.start();
		}
	}

	/**
	 * Stops the render thread and waits for its current step to end.
	 */
	public void stop()
	{
		// The field is cleared before the join so that the loop in run sees it differ from its own
		// thread and ends after the current step.
		Thread running = renderThread;
		renderThread = null;
		// There is no join when stop is called from the render thread itself, because that thread
		// would be waiting on itself. Otherwise it waits at most five seconds.
		if (running != null && running != Thread.currentThread()) {
			try {
				running.join(5000);
			} catch (InterruptedException e) {
			}
		}
	}

	public void run()
	{
		Thread self = Thread.currentThread();
		// initView runs only on the first start. A thread started again after stop goes straight
		// to the loop.
		if (!initialized) {
			initialized = true;
			initView();
		}
		while (renderThread == self) {
			// A step that drew something is followed at once by the next one. Only a hidden view
			// or an idle step sleeps the 20 ms.
			if (!isShowing() || !updateFrame()) {
				try {
					Thread.sleep(IDLE_SLEEP_MS);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * Sets the click mode and the frame's cursor for it.
	 */
	public void setMode(int mode)
	{
		clickMode = mode;
		if (frame != null)
			frame.setCursor(mode == 2 ? Frame.MOVE_CURSOR : mode == 3 ? Frame.E_RESIZE_CURSOR : Frame.CROSSHAIR_CURSOR);
	}

	/**
	 * A speed of 0 leaves the view still; any other restarts the auto motion.
	 */
	public void setAutoSpeed(float speed)
	{
		autoPanSpeed = speed;
		manual = speed == 0.0f;
		updateAutoPanSpeed();
	}

	protected boolean hasRequiredRuntime()
	{
		// False when either ViewerFlags runtime flag is set.
		return !ViewerFlags.isJava10 && !ViewerFlags.isJava115;
	}

	protected boolean needsNativeFlush()
	{
		return isShowing();
	}

	protected void flushNativeSurface()
	{
		// The flag is cleared first, so the native surface is synced only once.
		flushOnPaint = false;
		getToolkit().sync();
	}

	protected void paintScene(Graphics g)
	{
		paintIdle(g);
		FontMetrics metrics = g.getFontMetrics();
		g.setColor(Color.black);
		// The text is centred horizontally, with its baseline at half the height.
		g.drawString(Messages.LOADING_MESSAGE, (size().width - metrics.stringWidth(Messages.LOADING_MESSAGE)) / 2, size().height / 2);
	}

	protected void paintIdle(Graphics g)
	{
		g.setColor(Color.white);
		g.fillRect(0, 0, size().width, size().height);
	}

	/**
	 * Readies the hotspots the applet handed in: shows them and loads their images.
	 */
	protected void initHotspots()
	{
		for (int i = 0; i < hotspotCount; i++) {
			// Empty slots are skipped. hotspotCount must not exceed hotspots.length.
			if (hotspots[i] == null)
				continue;
			hotspots[i].visible = true;
			// An image is loaded only once. If loading fails, it is logged and the hotspot stays
			// without an image.
			if (hotspots[i].imageName != null && hotspots[i].image == null) {
				try {
					hotspots[i].image = ImageIO.read(new URL(documentUrl, hotspots[i].imageName));
				} catch (IOException e) {
					System.out.println("Hotspot image " + hotspots[i].imageName + ": " + e);
				}
			}
			if (hotspots[i].getHoverImage() == null)
				hotspots[i].setHoverImage(ViewerConfig.loadImage("hotspot"));
		}
	}

	/**
	 * Records the view the caller saved in the controller's current hotspot in the history, then
	 * shows the hotspot's image at the hotspot's view.
	 */
	protected void openHotspot(Viewport controller, Hotspot hotspot)
	{
		// The history entry is made before handleEvent, so it holds the view being left rather
		// than the one being opened.
		controller.addToHistory(new ImageCommand(controller, controller.getCurrentHotspot().getDefaultState()));
		// The hotspot's state is copied, so setting the image here leaves the hotspot's own
		// default state unchanged.
		ViewEvent target = hotspot.getDefaultState().copy();
		target.image = hotspot.href;
		controller.handleEvent(target);
	}

	/**
	 * Shows the values set in the view event in this view.
	 */
	public void applyTargetView(ViewEvent view)
	{
		if (this instanceof PanoramaView) {
			// A field of view of 0 and null angles mean unset, so they leave the current values.
			if (view.fov > 0.0f)
				((PanoramaView) this).setFov(view.fov);
			if (view.angles != null)
				((PanoramaView) this).setViewAngles(view.angles);
		} else if (this instanceof FlashPixViewer) {
			((FlashPixViewer) this).setViewState(view.frame - 1, view.left, view.right, view.top, view.bottom, true);
		} else if (this instanceof ZoomPanel) {
			((ZoomPanel) this).setRegion(view.left, view.right, view.top, view.bottom, true);
		}
		needsLayout = true;
		renderPending = true;
		repaint();
	}

	// Calls of the player controls and the logo, handed to each view's own methods

	public void magnifierOn()
	{
		if (this instanceof ZoomPanel)
			((ZoomPanel) this).enterMagnifierMode();
	}

	public void magnifierOff()
	{
		if (this instanceof ZoomPanel)
			((ZoomPanel) this).exitMagnifierMode();
	}

	public void resetPressed()
	{
		if (this instanceof ZoomPanel)
			((ZoomPanel) this).onRefresh();
		else if (this instanceof FlashPixViewer)
			((FlashPixViewer) this).reset();
		else if (this instanceof PanoramaView)
			((PanoramaView) this).resetCamera();
	}

	public void modeSelected(int value)
	{
		setMode(value);
	}

	public void logoClicked()
	{
		if (this instanceof ZoomPanel)
			((ZoomPanel) this).openServiceSite();
		else if (this instanceof FlashPixViewer)
			((FlashPixViewer) this).openHomePage();
		else if (this instanceof PanoramaView)
			((PanoramaView) this).openAboutPage();
	}
}
