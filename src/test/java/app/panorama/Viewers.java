/*
 * Extends Browser to open the applet with a server parameter put in front of the test's parameters
 * and to record status and document requests in lists the tests compare. Its static helpers find
 * components, poll conditions, send mouse events straight to components and measure the white
 * share of a screen area. Each test creates one and closes it afterwards.
 */
package app.panorama;

import static org.junit.jupiter.api.Assertions.fail;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import browser.Browser;

/**
 * Opens the applet in the browser stand-in, as the README's start does, and works it with
 * mouse events; the tests run under a display (xvfb-run) against the IIP server.
 */
class Viewers extends Browser {
	/**
	 * The iip.server system property overrides the default server address.
	 */
	static final String SERVER = System.getProperty("iip.server", "http://127.0.0.1:8095/fcgi-bin/iipsrv.fcgi");

	final List<String> statuses = new ArrayList<>();
	final List<String> documents = new ArrayList<>();
	Applet applet;

	Viewers(String... args) throws Exception {
		super(withServer(args));
		applet = open();
	}

	private static String[] withServer(String[] args) {
		String[] all = new String[args.length + 1];
		all[0] = "server=" + SERVER;
		System.arraycopy(args, 0, all, 1, args.length);
		return all;
	}

	/**
	 * Records instead of showing, so tests can compare the messages in order.
	 */
	public void showStatus(String status) {
		statuses.add(status);
	}

	public void showDocument(URL url, String target) {
		documents.add(url + " " + target);
	}

	/**
	 * The view is the applet's first child, because handleEvent removes the old view before it
	 * adds the new one.
	 */
	ComponentHost view() {
		return (ComponentHost) applet.getComponent(0);
	}

	/** The first component of that class inside the container. */
	static <T> T find(Container container, Class<T> type) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c))
				return type.cast(c);
			// Searches depth first; a nested match runs the recursive search a second time to
			// return it.
			if (c instanceof Container && find((Container) c, type) != null)
				return find((Container) c, type);
		}
		return null;
	}

	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// Polls up to 300 times with 50 ms pauses, about 15 seconds, then fails naming what it
		// waited for.
		for (int i = 0; i < 300; i++) {
			if (condition.getAsBoolean())
				return;
			Thread.sleep(50);
		}
		fail("timed out waiting for " + what);
	}

	static void mouse(Component c, int id, int x, int y, int modifiers) {
		// dispatchEvent delivers the event on the calling thread, with click count 1 and button 1,
		// rather than through the event queue.
		c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), modifiers, x, y, 1, false, MouseEvent.BUTTON1));
	}

	static void click(Component c, int x, int y, int modifiers) {
		mouse(c, MouseEvent.MOUSE_PRESSED, x, y, modifiers);
		mouse(c, MouseEvent.MOUSE_RELEASED, x, y, modifiers);
	}

	static void drag(Component c, int x0, int y0, int x1, int y1, int modifiers) throws InterruptedException {
		mouse(c, MouseEvent.MOUSE_PRESSED, x0, y0, modifiers);
		for (int i = 1; i <= 10; i++) {
			// Ten evenly spaced steps with integer division, so a drag from x 320 to 200 moves 12
			// pixels a step; only the press carries the given modifiers.
			mouse(c, MouseEvent.MOUSE_DRAGGED, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0);
			Thread.sleep(30);
		}
		mouse(c, MouseEvent.MOUSE_RELEASED, x1, y1, 0);
	}

	/** Share of white pixels in the area of the component on screen. */
	static double whiteShare(Component c, Rectangle area) throws Exception {
		Rectangle onScreen = new Rectangle(area);
		onScreen.translate(c.getLocationOnScreen().x, c.getLocationOnScreen().y);
		BufferedImage shot = new Robot().createScreenCapture(onScreen);
		int white = 0;
		for (int y = 0; y < shot.getHeight(); y++)
			for (int x = 0; x < shot.getWidth(); x++)
				if ((shot.getRGB(x, y) & 0xffffff) == 0xffffff)
					white++;
		return white / (double) (shot.getWidth() * shot.getHeight());
	}
}
