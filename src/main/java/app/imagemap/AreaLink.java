package app.imagemap;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Represents the target URL for a Hotspot.
 */
public class AreaLink {
	private String target; // HTML frame name
	private boolean newWindow = false;
	private URL url = null;

	public AreaLink() {
	}

	/**
	 * A malformed href is ignored and url stays null, so getUrl can return null.
	 */
	public AreaLink(String href) {
		//from String representation
		try {
			url = new URL(href);
		} catch (MalformedURLException ignored) {
		}
	}

	/**
	 * Determines whether the link should be opened in a new window.
	 *
	 * @see setNewWindow()
	 *
	 */
	public boolean isNewWindow() {
		return newWindow;
	}

   /**
	* Returns the link's target, which is the name of the frame that the web
	* page specified by the URL should be displayed in.
	*
	* @see setTarget()
	* @see isNewWindow
	*
	*/
	public String getTarget() {
		return target;
	}

	/**
	 * Returns the URL of the target that the Hotspot links to.
	 *
	 * @see setUrl()
	 *
	 */
	public URL getUrl() {
		return url;
	}

	/**
	 * Sets the name of the frame in which the specified web page (given in the URL
	 * property) will be opened.
	 *
	 * @see getTarget()
	 *
	 */
	public void setTarget(String target) {
		this.target = target;
	}

	/**
	 * Sets whether the link should be opened in a new browser window.
	 *
	 * @see isNewWindow()
	 *
	 */
	public void setNewWindow(boolean newWindow) {
		this.newWindow = newWindow;
	}

   /**
	* Sets the URL of the target that the Hotspot links to.
	*
	* @see getUrl()
	*
	*/
	public void setUrl(String newUrl) {
		// A malformed value is ignored and the previous URL is kept. A null one can still be kept
		// if no valid URL was ever set.
		try {
			url = new URL(newUrl);
		} catch (MalformedURLException ignored) {
		}
	}

}
