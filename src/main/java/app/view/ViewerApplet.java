package app.view;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Frame;
import java.util.StringTokenizer;

import app.imagemap.AreaLink;
import app.imagemap.Hotspot;
import app.imagemap.ViewEvent;
import app.panorama.ComponentHost;
import app.panorama.FlashPixViewer;
import app.panorama.PanoramaView;
import app.panorama.ZoomPanel;
import app.ui.controls.ViewerConfig;
import app.viewer.command.Command;
import app.viewer.command.CommandStack;
import app.viewer.command.ImageCommand;

/**
 * The applet a page embeds. It shows one image of the IIP server in the view its parameters ask
 * for, and keeps the history of the views its hotspots opened.
 *
 * Parameters: server (IIP server address), image (image name on it), view (zoom, object or
 * panorama), hotspots (shown at start, default true), autoload (default false), magnify (zoom
 * may go past 1:1, default true);
 * object view: frames (per row), rows, frameWidth, frameHeight, startAngle, endAngle, speed,
 * reverse, tiled; panorama: type (90 sphere, 91 cylinder), minLat, maxLat, minYaw, maxYaw,
 * minPitch, maxPitch, clipMin, clipMax (degrees), speed, initialView (pitch,yaw,fov in degrees,
 * the view it opens at and reset returns to; default 0,180,50);
 * hotspotN = left,top,right,bottom (fractions of the image) with hotspotN_tooltip,
 * hotspotN_image, hotspotN_frame (object view), and either hotspotN_link with hotspotN_target
 * or hotspotN_open (an image) with hotspotN_view (zoom: left,right,top,bottom; object:
 * frame,left,right,top,bottom; panorama: pitch,yaw,fov in degrees).
 */
public class ViewerApplet extends Applet implements Viewport
{
	private String type;
	private ComponentHost view = null;
	// The view shown now; views save their view values in its default state
	private Hotspot current = null;
	private CommandStack history = new CommandStack();
	private boolean running = false;

	public void init()
	{
		setLayout(null);
		// The type is read before the first view is built, because createView and readView both
		// branch on it.
		type = parameter("view", "zoom");
		// On this first call current is still null, so a missing image parameter stays null rather
		// than being filled in.
		handleEvent(new ViewEvent(getParameter("image")));
	}

	public void start()
	{
		running = true;
		if (view != null)
			view.start();
	}

	public void stop()
	{
		running = false;
		if (view != null)
			view.stop();
	}

	public void destroy()
	{
		dispose();
	}

	public void dispose()
	{
		if (view != null) {
			view.stop();
			view.dispose();
			remove(view);
			view = null;
		}
	}

	/**
	 * Shows the image of the view event, at its view, in a new view of this applet's kind.
	 */
	public synchronized void handleEvent(ViewEvent viewEvent)
	{
		// The copy is what becomes the default state of the new current hotspot.
		ViewEvent shown = viewEvent.copy();
		// An event without an image reopens the image shown now, for example to jump to another
		// view of the same image.
		if (shown.image == null && current != null)
			shown.image = current.href;
		// The old view is stopped and removed before the new one is added, so the applet only ever
		// holds one component.
		dispose();
		view = createView(shown.image);
		add(view);
		current = new Hotspot();
		current.href = shown.image;
		current.defaultState = shown;
		view.applyTargetView(shown);
		// init runs before start, so the first view waits for start() to start it.
		if (running)
			view.start();
	}

	public void goBack()
	{
		if (history.canUndo()) {
			// The image shown now is pushed onto the redo side before undoing, so goForward can
			// come back to it with the view it was left at.
			history.pushRedo(new ImageCommand(this, current.getDefaultState()));
			history.undo();
		}
	}

	public void goForward()
	{
		if (history.canRedo()) {
			// This mirrors goBack: the view left is saved on the undo side so goBack returns to
			// it.
			history.addUndo(new ImageCommand(this, current.getDefaultState()));
			history.redo();
		}
	}

	public void addToHistory(Command cmd)
	{
		history.addUndo(cmd);
		// Any newly opened view drops the forward history.
		history.clearRedo();
	}

	public CommandStack getHistory()
	{
		return history;
	}

	public Hotspot getCurrentHotspot()
	{
		return current;
	}

	public void setCurrentHotspot(Hotspot hotSpot)
	{
		current = hotSpot;
	}

	public void openImage(String image)
	{
		handleEvent(new ViewEvent(image));
	}

	public void resetView()
	{
		if (view != null)
			view.resetPressed();
	}

	public void pause()
	{
		if (view != null)
			view.stop();
	}

	public void resume()
	{
		if (view != null)
			view.start();
	}

	public void render()
	{
		if (view != null)
			view.repaint();
	}

	/**
	 * The panorama's yaw in radians; 0 in the other views.
	 */
	public float getYaw()
	{
		// Index 1 holds the yaw, in the same order readView uses (pitch, yaw, roll).
		return view instanceof PanoramaView ? ((PanoramaView) view).getViewAngles()[1] : 0.0f;
	}

	private ComponentHost createView(String image)
	{
		// With no server parameter the source is just "?FIF=" followed by the image.
		String source = parameter("server", "") + "?FIF=" + image;
		boolean showHotspots = flag("hotspots", true);
		boolean autoload = flag("autoload", false);
		Frame frame = null;
		// The loop does not stop at the first match, so frame ends as the outermost Frame above
		// the applet, or null if there is none.
		for (Component c = this; c != null; c = c.getParent())
			if (c instanceof Frame)
				frame = (Frame) c;
		ComponentHost host;
		if (type.equals("object")) {
			FlashPixViewer object = new FlashPixViewer(getDocumentBase(), getAppletContext(), size(), frame,
					flag("magnify", true), null, null, image, null, this, new ViewerConfig());
			host = object;
			readHotspots(host);
			object.setImageInfo(source, (int) number("frames", 1), (int) number("rows", 1), number("startAngle", 0),
					number("endAngle", 360), 0, 0, (int) number("frameWidth", 0), (int) number("frameHeight", 0),
					flag("reverse", false), flag("tiled", false), number("speed", 0), showHotspots, autoload);
		} else if (type.equals("panorama")) {
			PanoramaView panorama = new PanoramaView(getDocumentBase(), getAppletContext(), size(), frame, false,
					null, null, image, null, this, new ViewerConfig());
			host = panorama;
			readHotspots(host);
			// All angle parameters are given in degrees and arrive in radians. Yaw and clip limits
			// default to 0, and type defaults to 90 (sphere).
			panorama.configure(source, (int) number("type", 90), radians("minLat", -90), radians("maxLat", 90),
					radians("minYaw", 0), radians("maxYaw", 0), radians("minPitch", -90), radians("maxPitch", 90),
					radians("clipMin", 0), radians("clipMax", 0), number("speed", 0), showHotspots, autoload);
			ViewEvent start = new ViewEvent();
			// Because the type is panorama, readView turns "10,90,40" into angles {0.175, 1.571,
			// 0} and a fov of 0.698 radians.
			readView(numbers(parameter("initialView", "0,180,50")), start);
			panorama.setInitialView(start.angles[1], start.angles[0], 0.0f, start.fov);
			// The camera is reset after the initial view is set, so it opens at that view, and
			// reset returns to it later.
			panorama.resetCamera();
		} else {
			ZoomPanel zoom = new ZoomPanel(getDocumentBase(), getAppletContext(), size(), frame, flag("magnify", true),
					null, null, image, image, this, new ViewerConfig());
			host = zoom;
			readHotspots(host);
			zoom.setSource(source, showHotspots, autoload);
		}
		return host;
	}

	/**
	 * Hands the view the hotspots of the parameters hotspot1, hotspot2, ...
	 */
	private void readHotspots(ComponentHost host)
	{
		int count = 0;
		// Counting stops at the first missing number, so hotspot1 and hotspot3 without hotspot2
		// give a single hotspot.
		while (getParameter("hotspot" + (count + 1)) != null)
			count++;
		host.hotspots = new Hotspot[count];
		host.hotspotCount = count;
		for (int i = 0; i < count; i++) {
			String name = "hotspot" + (i + 1);
			// Four numbers are needed; fewer throw ArrayIndexOutOfBoundsException.
			float area[] = numbers(getParameter(name));
			Hotspot hotspot = new Hotspot();
			hotspot.leftFrac = area[0];
			hotspot.topFrac = area[1];
			hotspot.rightFrac = area[2];
			hotspot.bottomFrac = area[3];
			hotspot.tooltip = getParameter(name + "_tooltip");
			hotspot.imageName = getParameter(name + "_image");
			// Without a _frame parameter the group id is 0.
			hotspot.setGroupId((int) number(name + "_frame", 0));
			if (getParameter(name + "_link") != null) {
				AreaLink link = new AreaLink(getParameter(name + "_link"));
				link.setTarget(getParameter(name + "_target"));
				// Only the target "_blank" asks for a new window.
				link.setNewWindow("_blank".equals(link.getTarget()));
				hotspot.setLink(link);
			}
			hotspot.href = getParameter(name + "_open");
			if (getParameter(name + "_view") != null)
				readView(numbers(getParameter(name + "_view")), hotspot.getDefaultState());
			host.hotspots[i] = hotspot;
		}
	}

	private void readView(float values[], ViewEvent view)
	{
		if (type.equals("panorama")) {
			// Degrees become radians, with the roll always 0.
			view.setAngles(new float[] { (float) Math.toRadians(values[0]), (float) Math.toRadians(values[1]), 0.0f });
			view.setFov((float) Math.toRadians(values[2]));
		} else if (type.equals("object")) {
			view.setFrame((int) values[0]);
			// For the object view, values[0] is the frame and the next four are left, right, top,
			// bottom.
			view.setView(values[1], values[2], values[3], values[4]);
		} else {
			view.setView(values[0], values[1], values[2], values[3]);
		}
	}

	private String parameter(String name, String otherwise)
	{
		String value = getParameter(name);
		return value == null ? otherwise : value;
	}

	private boolean flag(String name, boolean otherwise)
	{
		// Only "true", in any case, counts as true, so "yes" or "1" turn the flag off.
		return Boolean.valueOf(parameter(name, String.valueOf(otherwise))).booleanValue();
	}

	private float number(String name, float otherwise)
	{
		// A value that is not a number throws NumberFormatException.
		return Float.parseFloat(parameter(name, String.valueOf(otherwise)));
	}

	private float radians(String name, float degrees)
	{
		return (float) Math.toRadians(number(name, degrees));
	}

	private static float[] numbers(String list)
	{
		// Both commas and spaces separate values, so "0, 180, 50" and "0,180,50" read alike.
		StringTokenizer tokens = new StringTokenizer(list, ", ");
		float values[] = new float[tokens.countTokens()];
		for (int i = 0; i < values.length; i++)
			values[i] = Float.parseFloat(tokens.nextToken());
		return values;
	}
}
