/*
 * Checks hotspots built from applet parameters and the history they feed. A link hotspot shows the
 * hand cursor and hands its address and target to the browser. A hotspot with an image opens that
 * image at its stored view, and the previous and next buttons move between the two images. An
 * object-view hotspot reacts only on its own frame. The Viewport methods a page script calls
 * pause, resume and replace the view.
 */
package app.panorama;

import static app.panorama.Viewers.click;
import static app.panorama.Viewers.drag;
import static app.panorama.Viewers.find;
import static app.panorama.Viewers.mouse;
import static app.panorama.Viewers.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import app.ui.controls.ControlBar;
import app.ui.controls.ImageSelector;
import app.view.Viewport;

class HotspotHistoryTest {
	Viewers browser;

	@AfterEach
	void close() {
		browser.close();
	}

	/**
	 * Hotspot 1 near the top left has a tooltip and a link with target _blank; hotspot 2 in the
	 * middle opens object.tif at 0.5,1,0.5,1, which a zoom view reads as left, right, top, bottom.
	 */
	private ZoomPanel openZoom() throws Exception {
		browser = new Viewers("view=zoom", "image=flat.tif", "width=800", "height=600",
				"hotspot1=0.05,0.05,0.2,0.2", "hotspot1_tooltip=~ A page", "hotspot1_link=http://example.org/a",
				"hotspot1_target=_blank", "hotspot2=0.4,0.4,0.6,0.6", "hotspot2_open=object.tif",
				"hotspot2_view=0.5,1,0.5,1");
		ZoomPanel zoom = (ZoomPanel) browser.view();
		waitFor("the image fitted", () -> zoom.getViewRight() == 1f && zoom.getViewLeft() == 0f);
		return zoom;
	}

	@Test
	void hoverShowsTheHandAndALinkGoesToTheBrowser() throws Exception {
		ZoomPanel zoom = openZoom();
		// Each poll sends the move again before it reads the cursor, so the check holds whenever
		// the view starts reacting.
		waitFor("the hand over the hotspot", () -> {
			mouse(zoom, MouseEvent.MOUSE_MOVED, 100, 90, 0);
			return browser.getCursorType() == Frame.HAND_CURSOR;
		});
		click(zoom, 100, 90, 0);
		// The entry joins the link and its target with a space, as showDocument in Viewers records
		// them.
		assertEquals(List.of("http://example.org/a _blank"), browser.documents);
		click(zoom, 700, 100, 0); // the tooltip, led by a line break, was drawn and the view goes on
		waitFor("zoomed in", () -> zoom.getViewLeft() > 0.2f);
	}

	@Test
	void aViewHotspotOpensItsImageAndPreviousAndNextReturn() throws Exception {
		ZoomPanel zoom = openZoom();
		Viewport applet = (Viewport) browser.applet;
		click(zoom, 400, 400, 0);
		waitFor("zoomed in", () -> zoom.getViewLeft() > 0.2f);
		float left = zoom.getViewLeft(), top = zoom.getViewTop(), bottom = zoom.getViewBottom();
		// Turns the image fraction 0.5 into a y pixel of the zoomed view: with top 0.25 and bottom
		// 0.75 it gives (0.5 - 0.25) / 0.5 * 576 = 288, inside hotspot 2, which spans 0.4 to 0.6.
		click(zoom, 400, (int) ((0.5f - top) / (bottom - top) * 576), 0);
		waitFor("the hotspot's image", () -> applet.getCurrentHotspot().href.equals("object.tif"));
		waitFor("the hotspot's view", () -> Math.abs(((ZoomPanel) browser.view()).getViewLeft() - 0.5f) < 0.02f);
		ControlBar bar = find(browser.view(), ControlBar.class);
		// Component 3 acts as the previous button; flat.tif must come back with the left and top
		// it had before the hotspot was clicked.
		click(bar.getComponent(3), 5, 5, 0);
		waitFor("back at the first image as it was", () -> applet.getCurrentHotspot().href.equals("flat.tif")
				&& Math.abs(((ZoomPanel) browser.view()).getViewLeft() - left) < 0.02f
				&& Math.abs(((ZoomPanel) browser.view()).getViewTop() - top) < 0.02f);
		// Going back builds a new view with its own control bar, so the test waits for it and
		// looks the bar up again before pressing component 4.
		waitFor("the player built", () -> find(browser.view(), ImageSelector.class) != null);
		click(find(browser.view(), ControlBar.class).getComponent(4), 5, 5, 0);
		waitFor("forward to the hotspot's view", () -> applet.getCurrentHotspot().href.equals("object.tif")
				&& Math.abs(((ZoomPanel) browser.view()).getViewLeft() - 0.5f) < 0.02f);
	}

	@Test
	void anObjectHotspotReactsOnItsFrameOnly() throws Exception {
		browser = new Viewers("view=object", "image=object.tif", "frames=8", "rows=2", "frameWidth=240",
				"frameHeight=180", "hotspot1=0.2,0.2,0.8,0.8", "hotspot1_frame=2");
		FlashPixViewer object = (FlashPixViewer) browser.view();
		waitFor("the first frame shown", () -> object.getVisibleRight() == 1f);
		// One-pixel moves over the hotspot on frame 1 must never highlight it, because
		// hotspot1_frame ties it to frame 2.
		for (int i = 0; i < 10; i++) {
			mouse(object, MouseEvent.MOUSE_MOVED, 320 + i % 2, 228, 0);
			Thread.sleep(50);
		}
		assertFalse(object.hotspots[0].highlighted);
		// A 50-pixel drag to the left reaches frame 2, where the same spot must highlight.
		drag(object, 320, 228, 270, 228, 0);
		waitFor("the second frame", () -> object.getFrameNumber() == 2);
		waitFor("the hotspot under the mouse", () -> {
			mouse(object, MouseEvent.MOUSE_MOVED, 320, 228, 0);
			return object.hotspots[0].highlighted;
		});
	}

	@Test
	void pageScriptCallsReachTheView() throws Exception {
		browser = new Viewers("view=panorama", "image=pano.tif", "speed=2");
		Viewport applet = (Viewport) browser.applet;
		PanoramaView panorama = (PanoramaView) browser.view();
		waitFor("the view panning", () -> panorama.getViewAngles()[1] != 1.0f && applet.getYaw() != 0f);
		applet.pause();
		float yaw = applet.getYaw();
		Thread.sleep(300);
		// While paused, the yaw must stay exactly the same for 300 ms.
		assertEquals(yaw, applet.getYaw());
		applet.resume();
		waitFor("panning again", () -> applet.getYaw() != yaw);
		// openImage goes through handleEvent, which sets the current href and swaps the view
		// before it returns, so both checks can follow at once.
		applet.openImage("small.tif");
		assertEquals("small.tif", applet.getCurrentHotspot().href);
		assertFalse(panorama == browser.view());
	}
}
