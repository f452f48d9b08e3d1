/*
 * Checks the control bar in each view: hovering reports tooltips through showStatus, the picked
 * mode decides what a drag does, one toggle hides and shows hotspots, another opens and closes the
 * magnifier lens, and the logo asks the browser for an about page. open waits until an
 * ImageSelector exists, then keeps that view's control bar in a field for the test.
 */
package app.panorama;

import static app.panorama.Viewers.click;
import static app.panorama.Viewers.drag;
import static app.panorama.Viewers.find;
import static app.panorama.Viewers.mouse;
import static app.panorama.Viewers.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.MouseEvent;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import app.ui.controls.ControlBar;
import app.ui.controls.ImageSelector;
import app.ui.controls.LogoCanvas;
import app.viewer.canvas.Messages;

class ToolbarTest {
	Viewers browser;
	ControlBar bar;

	ComponentHost open(String... args) throws Exception {
		browser = new Viewers(args);
		waitFor("the player built", () -> find(browser.view(), ImageSelector.class) != null);
		bar = find(browser.view(), ControlBar.class);
		return browser.view();
	}

	@AfterEach
	void close() {
		browser.close();
	}

	@Test
	void hoveringShowsTheTooltips() throws Exception {
		open("view=object", "image=object.tif", "frames=8", "rows=2", "frameWidth=240", "frameHeight=180");
		// Entering components 0 to 3 and moving across component 4 at x 5, 29, 53 and 77 gives
		// eight status messages, which must be the last eight recorded, in order.
		for (int i = 0; i < 4; i++)
			mouse(bar.getComponent(i), MouseEvent.MOUSE_ENTERED, 5, 5, 0);
		for (int x = 5; x < 96; x += 24)
			mouse(bar.getComponent(4), MouseEvent.MOUSE_MOVED, x, 5, 0);
		assertEquals(List.of(Messages.RESET_TOOLTIP, Messages.HOTSPOTS_TOOLTIP, Messages.PREV_TOUR_TOOLTIP,
				Messages.NEXT_TOUR_TOOLTIP, Messages.ZOOM_IN_TOOLTIP, Messages.ZOOM_OUT_TOOLTIP, Messages.PAN_TOOLTIP,
				Messages.ROTATE_TOOLTIP), browser.statuses.subList(browser.statuses.size() - 8, browser.statuses.size()));
	}

	@Test
	void pickedModeDecidesWhatADragDoes() throws Exception {
		ZoomPanel zoom = (ZoomPanel) open("view=zoom", "image=flat.tif", "width=800", "height=600");
		waitFor("the image fitted", () -> zoom.getViewRight() == 1f);
		// Component 5 clicked at x 53 sets click mode 2; a drag must then move the left edge past
		// 0.1 while the right edge stays at 1.
		click(bar.getComponent(5), 53, 5, 0);
		assertEquals(2, zoom.clickMode);
		drag(zoom, 400, 300, 300, 300, 0);
		waitFor("the image panned", () -> zoom.getViewLeft() > 0.1f);
		assertEquals(1f, zoom.getViewRight(), 0.001f);
	}

	@Test
	void hotspotToggleHidesAndShowsTheHotspots() throws Exception {
		ComponentHost object = open("view=object", "image=object.tif", "frames=8", "rows=2", "frameWidth=240",
				"frameHeight=180", "hotspot1=0.1,0.1,0.5,0.5");
		// An object view ends up in click mode 3 with hotspots active, and each press on component
		// 1 flips hotspotsActive.
		waitFor("the rotate mode set up", () -> object.clickMode == 3);
		assertTrue(object.hotspotsActive);
		mouse(bar.getComponent(1), MouseEvent.MOUSE_PRESSED, 5, 5, 0);
		assertFalse(object.hotspotsActive);
		mouse(bar.getComponent(1), MouseEvent.MOUSE_PRESSED, 5, 5, 0);
		assertTrue(object.hotspotsActive);
	}

	@Test
	void magnifierToggleOpensAndClosesTheLens() throws Exception {
		ZoomPanel zoom = (ZoomPanel) open("view=zoom", "image=flat.tif", "width=800", "height=600");
		waitFor("the image fitted", () -> zoom.getViewRight() == 1f);
		// Component 0 toggles the magnifier: while the 140-pixel lens is open a click must leave
		// the whole width shown, and once it is closed a click zooms below 0.6 of the width.
		mouse(bar.getComponent(0), MouseEvent.MOUSE_PRESSED, 5, 5, 0);
		waitFor("the lens drawn", () -> zoom.magnifierRect.width == 140);
		click(zoom, 100, 100, 0);
		Thread.sleep(300);
		assertEquals(1f, zoom.getViewRight() - zoom.getViewLeft(), 0.001f);
		mouse(bar.getComponent(0), MouseEvent.MOUSE_PRESSED, 5, 5, 0);
		click(zoom, 100, 100, 0);
		waitFor("a click zooming again", () -> zoom.getViewRight() - zoom.getViewLeft() < 0.6f);
	}

	@Test
	void logoAsksForTheAboutPage() throws Exception {
		ComponentHost panorama = open("view=panorama", "image=pano.tif");
		mouse(find(panorama, LogoCanvas.class), MouseEvent.MOUSE_RELEASED, 5, 5, 0);
		// The about request joins ABOUT_URL and its target with a space, as showDocument records
		// it.
		assertEquals(List.of(ComponentHost.ABOUT_URL + " panoramaVendor"), browser.documents);
	}
}
