/*
 * Checks the panorama view. Dragging turns yaw and pitch on the sphere and on a cylinder with
 * latitude limits, a speed parameter pans on its own, and reset returns to initialView. A yaw
 * range narrower than the margins centres the view, the zoom modes keep the field of view within
 * limits, and an unsupported type or a too-small image fills the view with a mostly white message.
 * getViewAngles gives pitch first and yaw second, in radians, while the parameters are in degrees.
 */
package app.panorama;

import static app.panorama.Viewers.click;
import static app.panorama.Viewers.find;
import static app.panorama.Viewers.mouse;
import static app.panorama.Viewers.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import app.ui.controls.ControlBar;

class PanoramaViewTest {
	Viewers browser;
	PanoramaView panorama;

	void open(String... more) throws Exception {
		// view=panorama always comes first, followed by the test's own parameters.
		String[] all = new String[more.length + 1];
		all[0] = "view=panorama";
		System.arraycopy(more, 0, all, 1, more.length);
		browser = new Viewers(all);
		panorama = (PanoramaView) browser.view();
		waitFor("the view shown", () -> panorama.isShowing());
		Thread.sleep(500);
	}

	@AfterEach
	void close() {
		browser.close();
	}

	private void lookAround() throws Exception {
		float yaw = panorama.getViewAngles()[1], pitch = panorama.getViewAngles()[0];
		// Dragging 100 pixels right and 50 up must turn the yaw by more than 0.2 radians and raise
		// the pitch.
		mouse(panorama, MouseEvent.MOUSE_PRESSED, 320, 228, 0);
		mouse(panorama, MouseEvent.MOUSE_DRAGGED, 420, 178, 0);
		waitFor("the view turned", () -> Math.abs(panorama.getViewAngles()[1] - yaw) > 0.2f
				&& panorama.getViewAngles()[0] > pitch);
		mouse(panorama, MouseEvent.MOUSE_RELEASED, 420, 178, 0);
	}

	@Test
	void dragLooksAroundTheSphereAndTheCylinder() throws Exception {
		open("image=pano.tif");
		lookAround();
		browser.close();
		// Type 91 selects the cylinder, limited here to latitudes from -60 to 60 degrees.
		open("image=pano.tif", "type=91", "minLat=-60", "maxLat=60");
		lookAround();
	}

	@Test
	void pansByItselfAtTheGivenSpeed() throws Exception {
		open("image=pano.tif", "speed=2", "initialView=10,90,40");
		float yaw = panorama.getViewAngles()[1];
		waitFor("the view panning", () -> Math.abs(panorama.getViewAngles()[1] - yaw) > 0.2f);
		// Panning on its own changes only the yaw: pitch stays at 10 degrees and the field of view
		// at 40, both from initialView.
		assertEquals(Math.toRadians(10), panorama.getViewAngles()[0], 0.001);
		assertEquals(Math.toRadians(40), panorama.getFov(), 0.001);
	}

	@Test
	void resetReturnsToTheInitialView() throws Exception {
		open("image=pano.tif", "initialView=10,90,40");
		float opened[] = panorama.getViewAngles(), fov = panorama.getFov();
		assertEquals(Math.toRadians(90), opened[1], 0.001);
		assertEquals(Math.toRadians(40), fov, 0.001);
		lookAround();
		ControlBar bar = find(panorama, ControlBar.class);
		// The last control bar component picks zoom in, holding the mouse zooms, and component 0
		// then resets.
		click(bar.getComponent(bar.getComponentCount() - 1), 5, 5, 0);
		mouse(panorama, MouseEvent.MOUSE_PRESSED, 320, 228, 0);
		waitFor("zoomed in", () -> panorama.getFov() < fov - 0.1f);
		mouse(panorama, MouseEvent.MOUSE_RELEASED, 320, 228, 0);
		click(bar.getComponent(0), 5, 5, 0);
		// Reset must restore, within 0.001, the angles and field of view read right after opening.
		assertArrayEquals(opened, panorama.getViewAngles(), 0.001f);
		assertEquals(fov, panorama.getFov(), 0.001f);
	}

	@Test
	void aPartialPanoramaNarrowerThanItsMarginsLooksAtItsMiddle() throws Exception {
		open("image=pano.tif", "minYaw=100", "maxYaw=105");
		// Yaw limits of 100 and 105 degrees are narrower than the view's margins, so it looks at
		// their middle: (100 + 105) / 2 = 102.5 degrees.
		assertEquals(Math.toRadians(102.5), panorama.getViewAngles()[1], 0.001);
	}

	@Test
	void zoomModesChangeTheFieldOfViewWithinItsLimits() throws Exception {
		open("image=pano.tif");
		ControlBar bar = find(panorama, ControlBar.class);
		click(bar.getComponent(bar.getComponentCount() - 1), 5, 5, 0);
		float fov = panorama.getFov();
		mouse(panorama, MouseEvent.MOUSE_PRESSED, 320, 228, 0);
		// Holding the mouse in zoom-in mode must stop exactly at getMinFov.
		waitFor("zoomed in to the least field of view", () -> panorama.getFov() == panorama.getMinFov());
		mouse(panorama, MouseEvent.MOUSE_RELEASED, 320, 228, 0);
		// A click further right on the same control picks the opposite mode, so holding the mouse
		// widens the field of view past its starting value.
		click(bar.getComponent(bar.getComponentCount() - 1), 30, 5, 0);
		mouse(panorama, MouseEvent.MOUSE_PRESSED, 320, 228, 0);
		waitFor("zoomed out past the start", () -> panorama.getFov() > fov);
		Thread.sleep(1500);
		mouse(panorama, MouseEvent.MOUSE_RELEASED, 320, 228, 0);
		// After 1.5 s of zooming out the field of view must still be at most 2.094 radians.
		assertTrue(panorama.getFov() <= 2.094f);
	}

	@Test
	void unsupportedTypesAndNarrowPanoramasShowTheirMessage() throws Exception {
		Rectangle area = new Rectangle(0, 0, 640, 456);
		// Type 92 is neither 90 nor 91, and small.tif is expected to be too narrow; both must turn
		// more than 95% of the 640 by 456 area white, while a normal panorama must stay below
		// half.
		open("image=pano.tif", "type=92");
		waitFor("the message", () -> share(area) > 0.95);
		browser.close();
		open("image=small.tif");
		waitFor("the message", () -> share(area) > 0.95);
		browser.close();
		open("image=pano.tif");
		assertTrue(share(area) < 0.5);
	}

	/**
	 * Wraps the screen capture's checked exceptions so the call fits inside a BooleanSupplier
	 * passed to waitFor.
	 */
	private double share(Rectangle area) {
		try {
			return Viewers.whiteShare(panorama, area);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
