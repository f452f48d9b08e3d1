/*
 * Checks the zoom view of flat.tif in an 800 by 600 window: a click zooms in and a shift-click
 * zooms out, a drag zooms to its rectangle and a ctrl-drag pans, and the magnifier lens opens,
 * changes its magnification and follows the mouse. Each test starts only once the whole image is
 * fitted to the window.
 */
package app.panorama;

import static app.panorama.Viewers.click;
import static app.panorama.Viewers.drag;
import static app.panorama.Viewers.find;
import static app.panorama.Viewers.mouse;
import static app.panorama.Viewers.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import app.ui.controls.ControlBar;

class ZoomPanelTest {
	Viewers browser;
	ZoomPanel zoom;

	@BeforeEach
	void open() throws Exception {
		browser = new Viewers("view=zoom", "image=flat.tif", "width=800", "height=600");
		zoom = (ZoomPanel) browser.view();
		waitFor("the image fitted to the window", () -> zoom.getViewLeft() == 0f && zoom.getViewRight() == 1f
				&& zoom.getViewTop() == 0f && zoom.getViewBottom() == 1f);
	}

	@AfterEach
	void close() {
		browser.close();
	}

	private float width() {
		return zoom.getViewRight() - zoom.getViewLeft();
	}

	@Test
	void clickZoomsInAndShiftClickOut() throws Exception {
		click(zoom, 400, 266, 0);
		// A plain click halves the shown width around the clicked point: at x 400 the view spans
		// 0.25 to 0.75.
		waitFor("half the image shown", () -> Math.abs(width() - 0.5f) < 0.01f);
		assertEquals(0.25f, zoom.getViewLeft(), 0.01f);
		click(zoom, 400, 288, InputEvent.SHIFT_DOWN_MASK);
		waitFor("the whole image again", () -> width() > 0.99f);
	}

	@Test
	void dragZoomsToTheRectangleAndCtrlDragPans() throws Exception {
		drag(zoom, 100, 100, 300, 250, 0);
		waitFor("the rectangle zoomed to", () -> width() < 0.3f);
		// The rectangle from x 100 to 300 must give a width below 0.3 centred near 0.25.
		assertEquals(0.25f, (zoom.getViewLeft() + zoom.getViewRight()) / 2, 0.02f);
		Thread.sleep(300);
		float left = zoom.getViewLeft();
		drag(zoom, 400, 300, 300, 300, InputEvent.CTRL_DOWN_MASK);
		waitFor("the image panned", () -> zoom.getViewLeft() > left + 0.02f);
		// Panning must leave the width unchanged.
		assertEquals(width(), zoom.getViewRight() - zoom.getViewLeft(), 0.001f);
	}

	@Test
	void magnifierOpensFollowsTheMouseAndChangesItsMagnification() throws Exception {
		ControlBar bar = find(zoom, ControlBar.class);
		mouse(bar.getComponent(0), MouseEvent.MOUSE_PRESSED, 5, 5, 0);
		waitFor("the lens drawn", () -> zoom.magnifierRect.width == 140);
		int x = zoom.magnifierRect.x, y = zoom.magnifierRect.y;
		// Clicks 12 and 36 pixels right of the lens's corner must set magnification 2 and then 1.
		click(zoom, x + 12, y + 12, 0);
		assertEquals(2, zoom.magnification);
		click(zoom, x + 36, y + 12, 0);
		assertEquals(1, zoom.magnification);
		// A drag from inside the lens 100 pixels to the left must move it more than 90 pixels left
		// while its y stays the same.
		drag(zoom, x + 70, y + 90, x - 30, y + 90, 0);
		waitFor("the lens moved with the mouse", () -> zoom.magnifierRect.x < x - 90);
		assertTrue(zoom.magnifierRect.y == y);
	}
}
