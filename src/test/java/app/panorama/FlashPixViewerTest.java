/*
 * Checks the object view through mouse events: drags move through frames and rows, a speed
 * parameter turns the frames until the mouse is pressed, and the zoom mode followed by reset
 * returns to the first frame at full extent. Each test opens a fresh applet with eight frames per
 * row in two rows and closes it afterwards.
 */
package app.panorama;

import static app.panorama.Viewers.click;
import static app.panorama.Viewers.drag;
import static app.panorama.Viewers.find;
import static app.panorama.Viewers.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import app.ui.controls.ControlBar;

class FlashPixViewerTest {
	Viewers browser;
	FlashPixViewer object;

	void open(String... more) throws Exception {
		String[] args = { "view=object", "image=object.tif", "frames=8", "rows=2", "frameWidth=240", "frameHeight=180" };
		// A test's extra parameters come after the fixed object-view ones, so it can add settings
		// such as speed.
		String[] all = new String[args.length + more.length];
		System.arraycopy(args, 0, all, 0, args.length);
		System.arraycopy(more, 0, all, args.length, more.length);
		browser = new Viewers(all);
		object = (FlashPixViewer) browser.view();
		waitFor("the first frame shown", () -> object.getVisibleRight() == 1f);
	}

	@AfterEach
	void close() {
		browser.close();
	}

	@Test
	void dragStepsThroughFramesAndRows() throws Exception {
		open();
		assertEquals(1, object.getFrameNumber());
		// A 120-pixel drag to the left must move to a later frame in the first row (frames 1 to
		// 8); a 100-pixel drag upward then reaches the second row, and the reverse drag comes
		// back.
		drag(object, 320, 240, 200, 240, 0);
		waitFor("a later frame of the row", () -> object.getFrameNumber() > 1 && object.getFrameNumber() <= 8);
		drag(object, 320, 240, 320, 140, 0);
		waitFor("the second row", () -> object.getFrameNumber() > 8);
		drag(object, 320, 140, 320, 240, 0);
		waitFor("the first row again", () -> object.getFrameNumber() <= 8);
	}

	@Test
	void rotatesByItselfUntilTheUserTakesOver() throws Exception {
		open("speed=1");
		int first = object.getFrameNumber();
		waitFor("the frames turning", () -> object.getFrameNumber() != first);
		Viewers.mouse(object, java.awt.event.MouseEvent.MOUSE_PRESSED, 320, 240, 0);
		// The first sleep lets a step already under way finish; after that the frame must not
		// change for 600 ms while the button is held.
		Thread.sleep(300);
		int held = object.getFrameNumber();
		Thread.sleep(600);
		assertEquals(held, object.getFrameNumber());
	}

	@Test
	void zoomsInAndResetReturnsToTheFirstView() throws Exception {
		open();
		ControlBar bar = find(object, ControlBar.class);
		// The test takes the last control bar component as the zoom mode and expects click mode 0
		// after it.
		click(bar.getComponent(bar.getComponentCount() - 1), 5, 5, 0);
		assertEquals(0, object.clickMode);
		for (int i = 0; i < 2; i++) // the frame fits the view at twice its size, so the second click crops it
			click(object, 320, 228, 0);
		waitFor("the frame zoomed in", () -> object.getVisibleRight() - object.getVisibleLeft() < 0.9f);
		drag(object, 320, 240, 200, 240, 0);
		click(bar.getComponent(0), 5, 5, 0);
		waitFor("the first view again", () -> object.getFrameNumber() == 1 && object.getVisibleRight() == 1f
				&& object.getVisibleLeft() == 0f);
		// Reset must also leave click mode 0.
		assertNotEquals(0, object.clickMode);
	}
}
