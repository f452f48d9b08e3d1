/*
 * Stand-in for the web browser that hosts the applet (the browser itself cannot be had here).
 * A Frame holds the applet; the parameters of the applet tag come from the command line as
 * name=value pairs (code names the applet class; width and height size it); showDocument and
 * showStatus print what they are asked. Document and code base are the current folder.
 */
package browser;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Browser extends Frame implements AppletStub, AppletContext {
	private final Map<String, String> parameters = new HashMap<>();
	private final Map<String, InputStream> streams = new HashMap<>();
	private final URL base;
	private Applet applet;
	private String status = "";

	public Browser(String[] args) throws MalformedURLException {
		super("Browser stand-in");
		for (String arg : args) {
			int equals = arg.indexOf('=');
			if (equals > 0)
				parameters.put(arg.substring(0, equals).toLowerCase(), arg.substring(equals + 1));
		}
		base = new File(".").getAbsoluteFile().toURI().toURL();
	}

	/** Builds the applet, runs init and start, then shows the window. */
	public Applet open() throws ReflectiveOperationException {
		applet = (Applet) Class.forName(parameters.getOrDefault("code", "app.view.ViewerApplet"))
				.getDeclaredConstructor().newInstance();
		Dimension size = new Dimension(Integer.parseInt(parameters.getOrDefault("width", "640")),
				Integer.parseInt(parameters.getOrDefault("height", "480")));
		applet.setStub(this);
		applet.setSize(size);
		applet.setPreferredSize(size);
		add(applet);
		applet.init();
		applet.start();
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				close();
				System.exit(0);
			}
		});
		pack();
		setVisible(true);
		return applet;
	}

	/** Runs the applet's stop and destroy and closes the window. */
	public void close() {
		applet.stop();
		applet.destroy();
		dispose();
	}

	public static void main(String[] args) throws Exception {
		new Browser(args).open();
	}

	// AppletStub

	public boolean isActive() {
		// True once open has built the applet, even after stop; a real stub is active only between
		// start and stop.
		return applet != null;
	}

	public URL getDocumentBase() {
		return base;
	}

	public URL getCodeBase() {
		return base;
	}

	public String getParameter(String name) {
		return parameters.get(name.toLowerCase());
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
		applet.setSize(width, height);
	}

	// AppletContext

	public AudioClip getAudioClip(URL url) {
		return null;
	}

	public Image getImage(URL url) {
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	public Applet getApplet(String name) {
		// Ignores the name; a real context gives null for an unknown name.
		return applet;
	}

	public Enumeration<Applet> getApplets() {
		return Collections.enumeration(Collections.singletonList(applet));
	}

	public void showDocument(URL url) {
		System.out.println("showDocument " + url);
	}

	public void showDocument(URL url, String target) {
		System.out.println("showDocument " + url + " " + target);
	}

	/** Prints the status when it changes. */
	public void showStatus(String status) {
		if (!status.equals(this.status))
			System.out.println("showStatus " + status);
		this.status = status;
	}

	public void setStream(String key, InputStream stream) {
		streams.put(key, stream);
	}

	public InputStream getStream(String key) {
		return streams.get(key);
	}

	public Iterator<String> getStreamKeys() {
		return streams.keySet().iterator();
	}
}
