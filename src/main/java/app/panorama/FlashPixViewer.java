/*
 * Shows one frame at a time from a sheet of equally sized frames laid out in rows, and lets the
 * user step through frames by dragging, pan, zoom and click hotspots. setImageInfo records the
 * sheet geometry and frame size, and initView builds the viewport and opens the TileSource that
 * supplies the pixels, so both must run before anything is drawn. Input handlers only update
 * pointer fields, frameIndex, scale, panX/panY and the needsRepaint flag. updateFrame consumes
 * that flag and calls paintFrame, which runs calculateFrame, computeLayout and updateBounds to
 * turn those values into fullRect, imageRect and visibleRect. It then renders the visible part
 * into backBuffer and copies it to the screen.
 */
package app.panorama;

import java.applet.AppletContext;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.net.URL;

import unnamed.ViewerFlags;
import app.image.PixelBuffer;
import app.tiles.TileSource;
import app.tiles.TileException;
import app.tiles.TileListener;
import app.viewer.canvas.ZoomCanvas;
import app.view.Viewport;
import app.ui.controls.PlayerPanel;
import app.ui.controls.ViewerConfig;

public class FlashPixViewer extends ComponentHost implements TileListener {
	private static String helpUrl = "http://www.imagevendor.example/zoom/customerService/viewers_landing.html";
	/**
	 * Receives the current view and frame when a linked hotspot is opened, and is asked to render
	 * after a reset or a pending render request.
	 */
	private Viewport controller = null;
	private String errorMessage = null;
	private String errorDetail = null;
	private String dataPath = null;
	private String sessionKey = null;
	private AppletContext appletContext;
	/**
	 * Shared by paint and initView: whichever of them runs first clears it, so the other skips its
	 * one-time setup.
	 */
	private boolean firstPaint = true;
	private String imagePath = null;
	private TileSource tileSource = null;
	/**
	 * Zero means the layout is stale; calculateFrame then recomputes it from baseFrame and the
	 * stored view before the next frame is drawn.
	 */
	private int tilesPerRow = 0;
	private int tilesPerColumn = 0;
	private boolean tiled;
	private Image offscreenImage = null;
	private PixelBuffer backBuffer = null;
	/**
	 * Drawing area for the image, null until initView builds it; paintFrame draws nothing while it
	 * is null.
	 */
	private Rectangle viewport = null;
	private Rectangle spareRect = null;
	private ZoomCanvas canvas = null;
	private boolean panelShown = false;
	private boolean isReady;
	private boolean needsRepaint;
	private Thread worker = null;
	private int savedIndex;
	private boolean hasPendingInput = false;
	/**
	 * mouseX/mouseY is the latest pointer position, pressX/pressY the point of the last press, and
	 * lastX/lastY the point from which calculateFrame measures the next drag step.
	 */
	private int pressX;
	private int pressY;
	private int lastX;
	private int lastY;
	private int mouseX;
	private int mouseY;
	/**
	 * Drag distances in pixels that step one frame across or one row down, set by setImageInfo.
	 */
	private int cellWidth;
	private int cellHeight;
	/**
	 * Zero-based index of the shown frame; frameIndex / framesPerRow is its row and frameIndex %
	 * framesPerRow its place in that row.
	 */
	private int frameIndex = 0;
	private int baseFrame = 1;
	/**
	 * Requested view as fractions of the frame (0 to 1), applied by computeLayout whenever the
	 * layout is rebuilt.
	 */
	private float viewX0 = 0.0F;
	private float viewX1 = 1.0F;
	private float viewY0 = 0.0F;
	private float viewY1 = 1.0F;
	private float baseZoom = 0.0F;
	private int savedFrame = 0;
	private float savedX0 = 0.0F;
	private float savedX1 = 1.0F;
	private float savedY0 = 0.0F;
	private float savedY1 = 1.0F;
	private boolean restoreState = false;
	/**
	 * Pan offsets counted in tiles, so one unit moves the image by scale * tileWidth (or
	 * tileHeight) screen pixels.
	 */
	private double panX = 0.0D;
	private double panY = 0.0D;
	private boolean interactive;
	private boolean reverseScroll = false;
	/**
	 * Screen pixels per image pixel.
	 */
	private double scale = 1.0D;
	/**
	 * fullRect is the whole sheet on screen, imageRect the current frame inside it, and
	 * visibleRect the part of imageRect inside the viewport; all three are rebuilt by
	 * updateBounds.
	 */
	private Rectangle visibleRect;
	private Rectangle imageRect;
	private Rectangle fullRect;
	private int framesPerRow = 0;
	private int rowCount = 0;
	private float startAngle;
	private float endAngle;
	private float clipX;
	private float clipY;
	private int imageWidth;
	private int imageHeight;
	private int tileWidth;
	private int tileHeight;
	/**
	 * Pause in milliseconds between auto-rotation steps, and the direction they run in.
	 */
	long frameDelay = 50L;
	boolean reverseDirection = false;
	private ViewerConfig config;

	/**
	 * config.load() runs before its helpUrl and the canvas are read. The pointer fields start at
	 * -1000, far outside the component, so no position from before the first real mouse event can
	 * fall on the image.
	 */
	public FlashPixViewer(URL baseUrl, AppletContext appletContext, Dimension viewerSize, Frame mainFrame, boolean viewerInteractive, String viewerTitle, String stateFilename, String imagePath, String sessionKey, Viewport controller, ViewerConfig config) {
		this.controller = controller;
		this.interactive = viewerInteractive;
		this.documentUrl = baseUrl;
		this.appletContext = appletContext;
		this.dataPath = imagePath;
		this.sessionKey = sessionKey;
		this.setLayout(null);
		this.fullRect = new Rectangle(0, 0, 0, 0);
		this.imageRect = new Rectangle(0, 0, 0, 0);
		this.visibleRect = new Rectangle(0, 0, 0, 0);
		this.frame = mainFrame;
		this.config = config;
		config.load();
		helpUrl = config.helpUrl;
		this.reshape(0, 0, viewerSize.width, viewerSize.height);
		this.canvas = new ZoomCanvas(this, this.appletContext, !this.interactive, config);
		this.needsRepaint = true;
		this.dragging = false;
		this.mouseY = -1000;
		this.pressY = -1000;
		this.mouseX = -1000;
		this.pressX = -1000;
		this.lastY = -1000;
		this.lastX = -1000;
		this.hotspotsActive = false;
		this.viewX0 = 0.0F;
		this.viewX1 = 1.0F;
		this.viewY0 = 0.0F;
		this.viewY1 = 1.0F;
		this.scale = 1.0D;
	}

	/**
	 * Maps fractions of the frame to component pixels through imageRect; with imageRect.x 10 and
	 * width 200, normX 0.5 gives 110.
	 */
	private void toScreenCoords(float normX, float normY, int[] results) {
		results[0] = (int)(this.imageRect.width * normX) + this.imageRect.x;
		results[1] = (int)(this.imageRect.height * normY) + this.imageRect.y;
	}

	/**
	 * Zooms about the viewport centre when that point lies on the visible image, and otherwise
	 * about the centre of visibleRect, so the pivot is on the image in both cases.
	 */
	public void zoomIn() {
		if(this.visibleRect.inside(this.viewport.x + this.viewport.width / 2, this.viewport.y + this.viewport.height / 2)) {
			this.zoomInAt(this.viewport.x + this.viewport.width / 2, this.viewport.y + this.viewport.height / 2);
		} else {
			this.zoomInAt(this.visibleRect.x + this.visibleRect.width / 2, this.visibleRect.y + this.visibleRect.height / 2);
		}

	}

	public void zoomOut() {
		if(this.visibleRect.inside(this.viewport.x + this.viewport.width / 2, this.viewport.y + this.viewport.height / 2)) {
			this.zoomOutAt(this.viewport.x + this.viewport.width / 2, this.viewport.y + this.viewport.height / 2);
		} else {
			this.zoomOutAt(this.visibleRect.x + this.visibleRect.width / 2, this.visibleRect.y + this.visibleRect.height / 2);
		}

	}

	/**
	 * One-based, the numbering that hotspot groupId values use.
	 */
	public int getFrameNumber() {
		return this.frameIndex + 1;
	}

	/**
	 * The getVisible methods give the edges of visibleRect as fractions of the frame; with
	 * visibleRect.x 50, imageRect.x -150 and width 800, the left edge is 200 / 800 = 0.25. They
	 * return 0 when either rectangle is null.
	 */
	public float getVisibleLeft() {
		return this.visibleRect != null && this.imageRect != null?(float)(this.visibleRect.x - this.imageRect.x) / (float)this.imageRect.width:0.0F;
	}

	public float getVisibleRight() {
		return this.visibleRect != null && this.imageRect != null?(float)(this.visibleRect.x + this.visibleRect.width - this.imageRect.x) / (float)this.imageRect.width:0.0F;
	}

	public float getVisibleTop() {
		return this.visibleRect != null && this.imageRect != null?(float)(this.visibleRect.y - this.imageRect.y) / (float)this.imageRect.height:0.0F;
	}

	public float getVisibleBottom() {
		return this.visibleRect != null && this.imageRect != null?(float)(this.visibleRect.y + this.visibleRect.height - this.imageRect.y) / (float)this.imageRect.height:0.0F;
	}

	/**
	 * Turns hotspot drawing and hit tests off, updates the panel's hotspot button and forces a
	 * redraw.
	 */
	public void disableHotspots() {
		this.hotspotsActive = false;
		if(this.player != null) {
			this.player.setButtonState(2, 4);
		}

		this.needsRepaint = true;
	}

	/**
	 * Progress value 100 tells the canvas that loading is complete; any progress report triggers a
	 * redraw.
	 */
	public void newData(int progressMode) {
		if(progressMode == 100) {
			this.canvas.onDocumentDone();
		}

		this.needsRepaint = true;
	}

	/**
	 * Clears one slot, then scans from the top; the first non-null slot found ends the method, so
	 * the panel's hotspot button is locked only when every slot is empty. An index outside the
	 * array throws.
	 */
	public void removeHotspot(int index) {
		this.hotspots[index] = null;

		int i;
		for(i = this.hotspotCount - 1; i >= 0; --i) {
			if(this.hotspots[i] != null) {
				return;
			}
		}

		if(this.player != null) {
			this.player.lockHotspotButton(1);
		}

	}

	/**
	 * Zeroing tilesPerRow makes the next calculateFrame rebuild the layout from baseFrame and the
	 * stored view; the speed goes back to the rate that setImageInfo kept in baseZoom.
	 */
	public void reset() {
		this.tilesPerRow = 0;
		this.setAutoSpeed(this.baseZoom);
		if(this.player != null) {
			this.player.setMode(3);
		}

		this.controller.render();
		this.setMode(3);
		this.needsRepaint = true;
	}

	public void onViewChanged(float left, float right, float bottom, float top) {
	}

	/**
	 * Both branches only store the view through setViewport; it is shown once the layout is
	 * rebuilt, that is while tilesPerRow is zero. When not immediate, paintFrame puts the snapshot
	 * back after it has drawn a frame.
	 */
	public void setViewState(int frame, float left, float right, float top, float bottom, boolean immediate) {
		if(immediate) {
			this.setViewport(frame, left, right, top, bottom);
		} else {
			// Remember the current view so it can be restored after the next painted frame
			this.restoreState = true;
			this.savedX0 = this.viewX0;
			this.savedX1 = this.viewX1;
			this.savedY0 = this.viewY0;
			this.savedY1 = this.viewY1;
			this.savedFrame = this.baseFrame;
			this.setViewport(frame, left, right, top, bottom);
		}

	}

	public void onFloatChanged(float sampleRate, boolean interactive) {
	}

	public void onFloatsChanged(float[] args) {
	}

	public void onStringChanged(String str, boolean interactive) {
	}

	public void onStringFlagged(String str, boolean interactive) {
	}

	/**
	 * The frame rate becomes both the live auto-pan speed and the value reset returns to.
	 */
	public void setImageInfo(String filePath, int framesPerRow, int rowCount, float startAngle, float endAngle, float clipX, float clipY, int imageWidth, int imageHeight, boolean scrollHorizontal, boolean stretchToFill, float frameRate, boolean enableHotspots, boolean start) {
		this.autoLoad = start;
		this.imagePath = filePath;
		this.autoPanSpeed = frameRate;
		this.baseZoom = frameRate;
		this.setAutoSpeed(frameRate);
		this.framesPerRow = framesPerRow;
		this.rowCount = rowCount;
		this.startAngle = startAngle;
		this.endAngle = endAngle;
		this.clipX = clipX;
		this.clipY = clipY;
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
		this.reverseScroll = scrollHorizontal;
		this.tiled = stretchToFill;
		this.hotspotsActive = enableHotspots;
		if(this.tiled) {
			// Tiles are square, sized to the smallest power of two covering the larger image side
			int maxSide = this.imageWidth;
			if(maxSide < this.imageHeight) {
				maxSide = this.imageHeight;
			}

			int i;
			// Doubles from 2 until it reaches the larger side: for a 300 by 500 frame it passes
			// 256 and stops at 512. A side of 2 or less still gives 2.
			for(i = 2; i < maxSide; i *= 2) {
				;
			}

			this.tileWidth = i;
			this.tileHeight = i;
		} else {
			this.tileWidth = this.imageWidth;
			this.tileHeight = this.imageHeight;
		}

		// Any zero dimension or a missing path leaves the viewer in the error state, and updateFrame
		// then stops drawing.
		if(filePath != null && this.framesPerRow != 0 && this.rowCount != 0 && this.imageWidth != 0 && this.imageHeight != 0) {
			// One cell is the drag distance in pixels that steps one frame, capped at 40. For
			// example, a width of 720 with 36 frames per row gives 20 pixels.
			this.cellWidth = this.size().width / this.framesPerRow;
			if(this.cellWidth > 40) {
				this.cellWidth = 40;
			}

			// Same rule vertically: a height of 300 with 5 rows gives 60, which is capped to 40.
			this.cellHeight = this.size().height / this.rowCount;
			if(this.cellHeight > 40) {
				this.cellHeight = 40;
			}

		} else {
			this.showError("Could not load the FlashPix image.", "Verify that the URL is correct in the html file.");
		}
	}

	public void onImageProgress(String name, int done, float left, float right, float bottom, float top, float left2, float right2, float bottom2, float top2, float zoom, boolean tiled) {
	}

	/**
	 * Setting manual stops auto-rotation in updateFrame; the given fractions are laid out at once,
	 * without changing the stored view.
	 */
	public void setFrame(int index, float left, float right, float bottom, float top) {
		this.manual = true;
		this.frameIndex = index;
		this.computeLayout(left, right, bottom, top);
	}

	public void onScaleChanged(float zoom) {
	}

	public void setInteractive(boolean interactive) {
		this.interactive = interactive;
	}

	public void enableHotspots() {
		this.hotspotsActive = true;
		if(this.player != null) {
			this.player.setButtonState(2, 3);
		}

		this.needsRepaint = true;
	}

	/**
	 * A malformed help address is ignored and nothing is opened.
	 */
	public void openHelpPage() {
		try {
			this.appletContext.showDocument(new URL(helpUrl), "helpWindow");
		} catch (MalformedURLException ex) {
		}

	}

	/**
	 * Forces calculateFrame to rebuild the layout on the next frame.
	 */
	public void invalidateTiles() {
		this.tilesPerRow = 0;
		this.needsRepaint = true;
	}

	public void openHomePage() {
		try {
			this.appletContext.showDocument(new URL(ABOUT_URL), "imagevendor");
		} catch (MalformedURLException ex) {
		}

	}

	/**
	 * Inverse of toScreenCoords; the results fall outside 0 to 1 when the pointer is off the
	 * frame.
	 */
	private void computeNormalizedMouse(float[] mouse) {
		mouse[0] = (float)(this.mouseX - this.imageRect.x) / this.imageRect.width;
		mouse[1] = (float)(this.mouseY - this.imageRect.y) / this.imageRect.height;
	}

	/**
	 * Returns false, and leaves all state unchanged, unless the geometry is set, the tile source
	 * reports its size and the stored view has positive width and height. dx and dy are measured
	 * from lastX/lastY, not from the press point.
	 */
	private boolean calculateFrame() {
		int dx = this.mouseX - this.lastX;
		int dy = this.mouseY - this.lastY;
		Dimension sheetSize = new Dimension();
		if(this.framesPerRow > 0 && this.rowCount > 0 && this.imageWidth > 0 && this.imageHeight > 0 && this.tileSource != null && this.tileSource.getSize(sheetSize) && !(this.viewY1 - this.viewY0 <= 0.0F) && !(this.viewX1 - this.viewX0 <= 0.0F)) {
			// First frame after a reset: lay out from baseFrame and the stored view, then give the
			// tile source the sheet's grid and the total frame count.
			if(this.tilesPerRow == 0) {
				this.frameIndex = this.baseFrame;
				this.computeLayout(this.viewX0, this.viewX1, this.viewY0, this.viewY1);
				Dimension tilingSize = new Dimension(this.tilesPerRow, this.tilesPerColumn);
				this.tileSource.setTiling(tilingSize, this.framesPerRow * this.rowCount);
			}

			// Modes 0, 1 and 3 turn the drag into frame steps, with the deltas negated; mode 2
			// pans and consumes the whole delta at once. scrollBy moves lastX/lastY only when a
			// full cell is crossed, so smaller movements add up across calls.
			switch(this.clickMode) {
			case 0:
			case 1:
			case 3:
				this.scrollBy(-dx, -dy);
				break;
			case 2:
				this.lastX = this.mouseX;
				this.lastY = this.mouseY;
				this.panBy(dx, dy);
			}

			this.updateBounds();
			return true;
		} else {
			System.out.println("***************calculateImobFrame() failed sanity checK");
			return false;
		}
	}

	/**
	 * Fills the four strips around visibleRect in the current colour, covering what an earlier,
	 * larger image left behind.
	 */
	private void paintMatte(Graphics g) {
		g.fillRect(0, 0, this.size().width, this.visibleRect.y);
		g.fillRect(0, 0, this.visibleRect.x, this.size().height);
		g.fillRect(this.visibleRect.x + this.visibleRect.width, 0, this.size().width - (this.visibleRect.x + this.visibleRect.width), this.size().height);
		g.fillRect(0, this.visibleRect.y + this.visibleRect.height, this.size().width, this.size().height - (this.visibleRect.y + this.visibleRect.height));
	}

	/**
	 * mouse stays at -1, a point off the frame, when the pointer is outside visibleRect. Each
	 * hotspot's top-left fraction is converted to screen pixels to place its tooltip, and the
	 * one-based frame number selects which hotspots belong to this frame.
	 */
	private void paintHotspots(Graphics g) {
		float[] mouse = new float[]{-1.0F, -1.0F};
		if(this.visibleRect.inside(this.mouseX, this.mouseY)) {
			this.computeNormalizedMouse(mouse);
		}

		for(int i = 0; i < this.hotspotCount; ++i) {
			if(this.hotspots[i] != null) {
				int[] screenXY = new int[2];
				this.toScreenCoords(this.hotspots[i].leftFrac, this.hotspots[i].topFrac, screenXY);
				this.hotspots[i].paintIfGroup(this.frameIndex + 1, mouse[0], mouse[1], this.appletContext, g, this.visibleRect, this.imageRect, this.viewport);
				this.hotspots[i].drawTooltipInside(this.frameIndex + 1, this.size().width, this.size().height, this.mouseX, this.mouseY, screenXY[0], screenXY[1], g);
			}
		}

	}

	public Viewport getController() {
		return this.controller;
	}

	/**
	 * Shift selects mode 1, which makes a click zoom out, and Control selects mode 2, which makes
	 * a drag pan; without a modifier the mode is left as it is.
	 */
	public boolean handleEvent(Event evt) {
		if(evt.shiftDown()) {
			this.setMode(1);
		} else if(evt.controlDown()) {
			this.setMode(2);
		}

		return super.handleEvent(evt);
	}

	/**
	 * Does nothing until the tile source reports its size. It fits the requested region to the
	 * viewport by width or by height, whichever is tighter, and sets scale. It then places the
	 * current frame's tile so the region starts at the viewport corner, or is centred when the
	 * image is smaller than the viewport, and expresses that position as panX/panY.
	 */
	private void computeLayout(float left, float right, float bottom, float top) {
		Dimension sheetSize = new Dimension();
		if(this.tileSource != null && this.tileSource.getSize(sheetSize)) {
			// The 5 pixel allowance tolerates a sheet slightly short of whole tiles: a 2048 wide
			// sheet of 512 pixel tiles gives 2053 / 512 = 4 columns.
			this.tilesPerRow = (sheetSize.width + 5) / this.tileWidth;
			this.tilesPerColumn = (sheetSize.height + 5) / this.tileHeight;
			float viewportAspect = (float)this.viewport.width / (float)this.viewport.height;
			float regionAspect = (float)this.imageWidth * (right - left) / ((float)this.imageHeight * (top - bottom));
			int newY0;
			int newX0;
			// A region wider than the viewport's shape is fitted by width: a viewport 400 wide
			// over the whole of an 800 pixel frame gives scale 0.5.
			if(regionAspect > viewportAspect) {
				this.scale = (double)this.viewport.width / ((double)this.imageWidth * (double)(right - left));
				if(this.scale > 1.0D) {
					// Never magnify beyond 1:1; widen the requested region instead
					float halfSpan = (float)((right - left) / 2.0F * this.scale);
					float center = (left + right) / 2.0F;
					left = (float)Math.max(0.0D, center - halfSpan);
					right = (float)Math.min(1.0D, center + halfSpan);
					halfSpan = (float)((top - bottom) / 2.0F * this.scale);
					center = (top + bottom) / 2.0F;
					bottom = (float)Math.max(0.0D, center - halfSpan);
					top = (float)Math.min(1.0D, center + halfSpan);
					this.scale = 1.0D;
				}

				// A scaled image narrower than the viewport is centred in it; otherwise the left
				// fraction is placed at the viewport's left edge. The frameIndex % tilesPerRow
				// term moves the current frame's tile to that spot.
				if(this.viewport.width > (int)Math.ceil(this.scale * (double)this.imageWidth)) {
					newX0 = (int)((double)this.viewport.x - (double)(this.size().width / 2) + (double)(this.viewport.width / 2) - (double)(this.frameIndex % this.tilesPerRow) * (this.scale * (double)this.tileWidth) + ((double)this.viewport.width / (2.0D * this.scale * (double)this.imageWidth) - 0.5D) * (this.scale * (double)this.imageWidth));
				} else {
					newX0 = (int)((double)this.viewport.x - (double)(this.frameIndex % this.tilesPerRow) * (this.scale * (double)this.tileWidth) - this.scale * (double)left * (double)this.imageWidth);
				}

				if(this.viewport.height > (int)Math.ceil(this.scale * (double)this.imageHeight)) {
					newY0 = (int)((double)this.viewport.y - (double)(this.size().height / 2) + (double)(this.viewport.height / 2) - (double)(this.frameIndex / this.tilesPerRow) * (this.scale * (double)this.tileHeight) + ((double)this.viewport.height / (2.0D * this.scale * (double)this.imageHeight) - 0.5D) * (this.scale * (double)this.imageHeight));
				} else {
					newY0 = (int)((double)this.viewport.y - (double)(this.frameIndex / this.tilesPerRow) * (this.scale * (double)this.tileHeight) - (top + bottom - (float)this.viewport.height / (this.scale * (double)this.imageHeight)) / 2.0D * this.scale * (double)this.imageHeight);
				}
			} else {
				// Fitted by height: the viewport height divided by the scaled height of the
				// requested vertical span.
				this.scale = (double)this.viewport.height / ((double)this.imageHeight * (double)(top - bottom));
				if(this.scale > 1.0D) {
					// Never magnify beyond 1:1; widen the requested region instead
					float halfSpan = (float)((right - left) / 2.0F * this.scale);
					float center = (left + right) / 2.0F;
					left = (float)Math.max(0.0D, center - halfSpan);
					right = (float)Math.min(1.0D, center + halfSpan);
					halfSpan = (float)((top - bottom) / 2.0F * this.scale);
					center = (top + bottom) / 2.0F;
					bottom = (float)Math.max(0.0D, center - halfSpan);
					top = (float)Math.min(1.0D, center + halfSpan);
					this.scale = 1.0D;
				}

				if(this.viewport.width > (int)Math.ceil(this.scale * (double)this.imageWidth)) {
					newX0 = (int)((double)this.viewport.x - (double)(this.size().width / 2) + (double)(this.viewport.width / 2) - (double)(this.frameIndex % this.tilesPerRow) * (this.scale * (double)this.tileWidth) + ((double)this.size().width / (2.0D * this.scale * (double)this.imageWidth) - 0.5D) * (this.scale * (double)this.imageWidth));
				} else {
					newX0 = (int)((double)this.viewport.x - (double)(this.frameIndex % this.tilesPerRow) * (this.scale * (double)this.tileWidth) - (right + left - (float)this.viewport.width / (this.scale * (double)this.imageWidth)) / 2.0D * this.scale * (double)this.imageWidth);
				}

				if(this.viewport.height > (int)Math.ceil(this.scale * (double)this.imageHeight)) {
					newY0 = (int)((double)this.viewport.y - (double)(this.size().height / 2) + (double)(this.viewport.height / 2) - (double)(this.frameIndex / this.tilesPerRow) * (this.scale * (double)this.tileHeight) + ((double)this.viewport.height / (2.0D * this.scale * (double)this.imageHeight) - 0.5D) * (this.scale * (double)this.imageHeight));
				} else {
					newY0 = (int)((double)this.viewport.y - (double)(this.frameIndex / this.tilesPerRow) * (this.scale * (double)this.tileHeight) - this.scale * (double)bottom * (double)this.imageHeight);
				}
			}

			// updateBounds is first run with zero pan to find where the sheet sits without
			// panning. The pixel difference to the target position is then converted to tiles and
			// applied, and a second updateBounds call places the rectangles.
			this.panX = 0.0D;
			this.panY = 0.0D;
			this.updateBounds();
			this.panX = (double)(newX0 - this.fullRect.x) / (this.scale * (double)this.tileWidth);
			this.panY = (double)(newY0 - this.fullRect.y) / (this.scale * (double)this.tileHeight);
			this.updateBounds();
		}
	}

	/**
	 * Old-style press handler. Setting manual stops auto-rotation, and all three position pairs
	 * start at the press point, so the first drag step is measured from it.
	 */
	public boolean mouseDown(Event evt, int pressX, int pressY) {
		this.manual = true;
		this.dragging = true;
		this.pressX = pressX;
		this.mouseX = pressX;
		this.lastX = pressX;
		this.pressY = pressY;
		this.mouseY = pressY;
		this.lastY = pressY;
		return true;
	}

	/**
	 * Only records the position; the frame change or pan is applied later when calculateFrame
	 * compares it with lastX/lastY.
	 */
	public boolean mouseDrag(Event evt, int x, int y) {
		if(this.dragging) {
			this.mouseX = x;
			this.mouseY = y;
		}

		this.needsRepaint = true;
		return true;
	}

	/**
	 * A drag is cancelled on leaving the component only for the platform combination that
	 * ViewerFlags reports here.
	 */
	public boolean mouseExit(Event evt, int x, int y) {
		if(ViewerFlags.isMacOs && !ViewerFlags.isMicrosoftVm) {
			this.dragging = false;
		}

		this.needsRepaint = true;
		return true;
	}

	/**
	 * Moving without a button sets lastX/lastY too, so no drag delta builds up. The hotspot hover
	 * test is skipped while a redraw is pending.
	 */
	public boolean mouseMove(Event evt, int x, int y) {
		this.mouseX = x;
		this.lastX = x;
		this.mouseY = y;
		this.lastY = y;
		if(this.hotspotsActive && !this.needsRepaint) {
			float[] mouse = new float[2];
			this.computeNormalizedMouse(mouse);

			for(int i = 0; i < this.hotspotCount; ++i) {
				// Only a change in hit state matters: it redraws and switches between the hand
				// cursor and the current mode's cursor.
				if(this.hotspots[i] != null && (this.hotspots[i].groupId == 0 || this.hotspots[i].groupId == this.frameIndex + 1) && this.hotspots[i].hitTest(mouse[0], mouse[1], this.imageRect, this.mouseX, this.mouseY) != this.hotspots[i].highlighted) {
					this.hotspots[i].highlighted = this.hotspots[i].hitTest(mouse[0], mouse[1], this.imageRect, this.mouseX, this.mouseY);
					this.needsRepaint = true;
					if(this.hotspots[i].highlighted) {
						this.frame.setCursor(Frame.HAND_CURSOR);
					} else {
						this.setMode(this.clickMode);
					}
				}
			}

			return true;
		} else {
			return true;
		}
	}

	/**
	 * Old-style release handler. A release within 2 pixels of the press on both axes is a click: a
	 * press at (100, 100) and a release at (102, 101) qualify. A click outside the visible image
	 * returns without a redraw.
	 */
	public boolean mouseUp(Event evt, int x, int y) {
		this.dragging = false;
		this.mouseX = x;
		this.mouseY = y;
		// A release close to the press point counts as a click
		if(Math.abs(this.mouseX - this.pressX) < 3 && Math.abs(this.mouseY - this.pressY) < 3) {
			if(!this.visibleRect.inside(x, y)) {
				return true;
			}

			int i;
			if(this.hotspotsActive) {
				float[] mouse = new float[2];
				this.computeNormalizedMouse(mouse);

				for(i = 0; i < this.hotspotCount; ++i) {
					if(this.hotspots[i] != null && (this.hotspots[i].groupId == 0 || this.hotspots[i].groupId == this.frameIndex + 1) && this.hotspots[i].hitTest(mouse[0], mouse[1], this.imageRect, this.mouseX, this.mouseY)) {
						// Before a linked hotspot opens, the current view and frame are stored in
						// the controller's current hotspot, so the view can be put back on return.
						if(this.hotspots[i].href != null) {
							this.controller.getCurrentHotspot().getDefaultState().setView(this.getVisibleLeft(), this.getVisibleRight(), this.getVisibleTop(), this.getVisibleBottom());
							this.controller.getCurrentHotspot().getDefaultState().setFrame(this.getFrameNumber());
							openHotspot(this.controller, this.hotspots[i]);
						} else if(this.hotspots[i].getLink() != null) {
							// Links open in a new window, in their named target, or in the current
							// page, in that order of preference.
							if(this.hotspots[i].getLink().isNewWindow()) {
								this.appletContext.showDocument(this.hotspots[i].getLink().getUrl(), "_blank");
							} else if(this.hotspots[i].getLink().getTarget() != null) {
								this.appletContext.showDocument(this.hotspots[i].getLink().getUrl(), this.hotspots[i].getLink().getTarget());
							} else {
								this.appletContext.showDocument(this.hotspots[i].getLink().getUrl());
							}
						}

						return true;
					}
				}
			}

			// While the panel is hidden, the first plain click only shows it and does not zoom.
			if(!this.panelShown && this.player != null && !this.player.isLogoVisible()) {
				this.panelShown = true;
				this.player.show();
				return true;
			}

			// Mode 0 zooms in and mode 1 zooms out about the click; in the other modes a click
			// only redraws.
			if(this.clickMode == 0) {
				this.zoomInAt(this.mouseX, this.mouseY);
			} else if(this.clickMode == 1) {
				this.zoomOutAt(this.mouseX, this.mouseY);
			}
		}

		this.needsRepaint = true;
		return true;
	}

	/**
	 * The scene is drawn here only on a first paint when autoLoad is set. needsRepaint is always
	 * raised so the next updateFrame draws the current frame over whatever the system painted.
	 */
	public void paint(Graphics g) {
		if(this.firstPaint && this.autoLoad) {
			this.firstPaint = false;
			this.paintScene(g);
			this.needsRepaint = true;
		} else if(this.idleRender && this.firstPaint) {
			this.paintIdle(g);
		}

		this.needsRepaint = true;
	}

	/**
	 * Converts the pixel delta to tiles: at scale 0.5 with 512 pixel tiles, 30 pixels is 30 / 256,
	 * about 0.117. The rectangles are rebuilt here with the new pan.
	 */
	public void panBy(int dx, int dy) {
		double oldPanX = this.panX;
		double oldPanY = this.panY;
		this.panX += (double)dx / (this.scale * (double)this.tileWidth);
		this.panY += (double)dy / (this.scale * (double)this.tileHeight);
		this.updateBounds();
		// Undo the pan on an axis where the image would slide too far out of the viewport
		if(this.visibleRect.width < this.viewport.width / 2 && (this.visibleRect.x <= this.viewport.x || this.visibleRect.x + this.visibleRect.width >= this.viewport.x + this.viewport.width)) {
			this.panX = oldPanX;
		}

		if(this.visibleRect.height < this.viewport.height / 2 && (this.visibleRect.y <= this.viewport.y || this.visibleRect.y + this.visibleRect.height >= this.viewport.y + this.viewport.height)) {
			this.panY = oldPanY;
		}

	}

	/**
	 * The sign of the speed sets the direction and its size sets the delay: speed 3.6 over 36
	 * frames per row gives 100 ms per step. The delay stays at 50 ms when framesPerRow is zero.
	 */
	protected void updateAutoPanSpeed() {
		this.reverseDirection = this.autoPanSpeed < 0.0F;
		this.frameDelay = 50L;
		if(this.framesPerRow > 0) {
			this.frameDelay = Math.abs((int)(this.autoPanSpeed / this.framesPerRow * 1000.0F));
		}

	}

	/**
	 * Event-model version of the press and release handling. A popup-trigger event sets
	 * popupPending, and the next event is then ignored apart from clearing that flag. Here a click
	 * does not need to be inside visibleRect, and showing the panel does not stop the zoom that
	 * follows.
	 */
	public void processMouseEvent(MouseEvent e) {
		if(e.isPopupTrigger()) {
			this.popupPending = true;
		} else if(this.popupPending) {
			this.popupPending = false;
		} else {
			int i;
			float[] mouse;
			switch (e.getID()) {
				case MouseEvent.MOUSE_PRESSED:
					this.manual = true;
					this.dragging = true;
					this.mouseY = this.pressY = e.getY();
					this.mouseX = this.pressX = e.getX();
					this.lastX = this.pressX;
					this.lastY = this.pressY;
					break;
				case MouseEvent.MOUSE_RELEASED:
					this.dragging = false;
					this.mouseX = e.getX();
					this.mouseY = e.getY();
					if(Math.abs(this.mouseX - this.pressX) < 3 && Math.abs(this.mouseY - this.pressY) < 3) {
						if(this.hotspotsActive) {
							mouse = new float[2];
							this.computeNormalizedMouse(mouse);

							for(i = 0; i < this.hotspotCount; ++i) {
								if(this.hotspots[i] != null && (this.hotspots[i].groupId == 0 || this.hotspots[i].groupId == this.frameIndex + 1) && this.hotspots[i].hitTest(mouse[0], mouse[1], this.imageRect, this.mouseX, this.mouseY)) {
									if(this.hotspots[i].href != null) {
										this.controller.getCurrentHotspot().getDefaultState().setView(this.getVisibleLeft(), this.getVisibleRight(), this.getVisibleTop(), this.getVisibleBottom());
										this.controller.getCurrentHotspot().getDefaultState().setFrame(this.getFrameNumber());
										openHotspot(this.controller, this.hotspots[i]);
									} else if(this.hotspots[i].getLink() != null) {
										if(this.hotspots[i].getLink().isNewWindow()) {
											this.appletContext.showDocument(this.hotspots[i].getLink().getUrl(), "_blank");
										} else if(this.hotspots[i].getLink().getTarget() != null) {
											this.appletContext.showDocument(this.hotspots[i].getLink().getUrl(), this.hotspots[i].getLink().getTarget());
										} else {
											this.appletContext.showDocument(this.hotspots[i].getLink().getUrl());
										}
									}

									super.processMouseEvent(e);
									return;
								}
							}
						}

						if(!this.panelShown && this.player != null && !this.player.isLogoVisible()) {
							this.panelShown = true;
							this.player.show();
						}

						if(this.clickMode == 0) {
							this.zoomInAt(this.mouseX, this.mouseY);
						} else if(this.clickMode == 1) {
							this.zoomOutAt(this.mouseX, this.mouseY);
						}
					}

					this.needsRepaint = true;
			}
		}

		super.processMouseEvent(e);
	}

	/**
	 * Moving sets lastX/lastY along with mouseX/mouseY, so no delta builds up. Dragging updates
	 * only mouseX/mouseY, so calculateFrame sees the distance from the last step.
	 */
	public void processMouseMotionEvent(MouseEvent e) {
		switch (e.getID()) {
			case Event.MOUSE_MOVE:
				this.lastX = this.mouseX = e.getX();
				this.lastY = this.mouseY = e.getY();
				if(this.hotspotsActive) {
					this.needsRepaint = true;
				}
				break;
			case Event.MOUSE_DRAG:
				this.mouseX = e.getX();
				this.mouseY = e.getY();
				if(!this.overHotspot) {
					this.needsRepaint = true;
				}

				this.needsRepaint = true;
		}

		super.processMouseMotionEvent(e);
	}

	/**
	 * A negative frame is raised to 0. Like the view fractions, it takes effect when the layout is
	 * next rebuilt.
	 */
	private void setViewport(int frame, float left, float right, float top, float bottom) {
		this.baseFrame = frame;
		if(this.baseFrame < 0) {
			this.baseFrame = 0;
		}

		this.viewX0 = left;
		this.viewX1 = right;
		this.viewY0 = top;
		this.viewY1 = bottom;
	}

	public void onStatus(String str) {
	}

	/**
	 * Puts back the view snapshot taken by setViewState and clears the restore flag.
	 */
	private void restoreSavedState() {
		this.restoreState = false;
		this.baseFrame = this.savedFrame;
		this.viewX0 = this.savedX0;
		this.viewX1 = this.savedX1;
		this.viewY0 = this.savedY0;
		this.viewY1 = this.savedY1;
	}

	// Horizontal movement steps through the frames of a row, vertical movement changes rows
	private void scrollBy(int dx, int dy) {
		// Moving right gives a negative dx because calculateFrame negates the delta, unless
		// reverseScroll flips it back. Integer division truncates, so with cellWidth 20 a dx of
		// -45 steps back 2 frames.
		int oldFrameIndex = this.frameIndex;
		if(this.reverseScroll) {
			dx = -dx;
		}

		if(Math.abs(dx) > this.cellWidth) {
			this.frameIndex += dx / this.cellWidth;
			this.lastX = this.mouseX;
			// frameIndex / framesPerRow is the row number. A step that would leave the current row either
			// wraps within the row, for a full 0 to 360 turn, or clamps to the row's first or last
			// frame.
			if(this.frameIndex >= 0 && this.frameIndex / this.framesPerRow >= oldFrameIndex / this.framesPerRow) {
				if(this.frameIndex / this.framesPerRow > oldFrameIndex / this.framesPerRow) {
					// A full 360 degree row wraps around; otherwise stop at the row's end
					if(this.startAngle == 0.0F && this.endAngle == 360.0F) {
						while(this.frameIndex >= this.framesPerRow * (oldFrameIndex / this.framesPerRow + 1)) {
							this.frameIndex -= this.framesPerRow;
						}
					} else {
						this.frameIndex = this.framesPerRow * (oldFrameIndex / this.framesPerRow) + (this.framesPerRow - 1);
					}
				}
			} else if(this.startAngle == 0.0F && this.endAngle == 360.0F) {
				while(this.frameIndex < this.framesPerRow * (oldFrameIndex / this.framesPerRow)) {
					this.frameIndex += this.framesPerRow;
				}
			} else {
				this.frameIndex = this.framesPerRow * (oldFrameIndex / this.framesPerRow);
			}
		}

		// Vertical steps move whole rows. Going above the first row keeps the column in row 0, and
		// going past the last row keeps the column in the last row. The column comes from
		// rowOffset, the index before the vertical step.
		if(Math.abs(dy) > this.cellHeight) {
			int rowOffset = this.frameIndex;
			this.frameIndex += this.framesPerRow * (dy / this.cellHeight);
			this.lastY = this.mouseY;
			if(this.frameIndex < 0) {
				this.frameIndex = rowOffset % this.framesPerRow;
			}

			if(this.frameIndex >= this.framesPerRow * this.rowCount) {
				this.frameIndex = (this.rowCount - 1) * this.framesPerRow + rowOffset % this.framesPerRow;
			}
		}

		if(oldFrameIndex != this.frameIndex) {
			this.needsRepaint = true;
		}

	}

	/**
	 * This returns true while there is more drawing to do. After an error it draws the message when asked to and
	 * otherwise returns false.
	 */
	protected boolean updateFrame() {
		if(this.errorMessage != null && !this.needsRepaint) {
			return false;
		}

		// The native surface is flushed and the controller restarted whenever a flush is due, in
		// manual as well as auto mode.
		if(this.manual && this.flushOnPaint && this.needsNativeFlush()) {
			this.flushNativeSurface();
			this.controller.start();
		}

		if(!this.manual) {
			// Auto-rotation: step one frame and bounce back at the ends of a row
			if(this.flushOnPaint && this.needsNativeFlush()) {
				this.flushNativeSurface();
				this.controller.start();
			}

			// Each step is one cell plus a pixel, so scrollBy advances exactly one frame when
			// cellWidth is at least 2; for example, 21 / 20 = 1. An unchanged index means scrollBy
			// clamped at a row end, so the direction flips. Rows of a full turn wrap instead and
			// never flip.
			int previousIndex = this.frameIndex;
			if(this.reverseDirection) {
				this.scrollBy(this.cellWidth + 1, 0);
			} else {
				this.scrollBy(-this.cellWidth - 1, 0);
			}

			this.paintFrame();
			if(previousIndex == this.frameIndex) {
				this.reverseDirection = !this.reverseDirection;
			}

			// An interrupt switches to manual mode, which ends auto-rotation.
			try {
				Thread.sleep(this.frameDelay);
			} catch (InterruptedException ex) {
				this.requestRedraw();
			}

			return true;
		}

		// In manual mode it idles when nothing is pending, and otherwise clears the flag before
		// drawing, so input arriving during the draw asks for another frame.
		if(!this.needsRepaint && !this.dragging && !this.hasPendingInput) {
			return false;
		}

		this.needsRepaint = false;
		this.paintFrame();
		return true;
	}

	/**
	 * Only the first error is kept; later errors do not replace it.
	 */
	private void showError(String message, String detail) {
		if(this.errorMessage == null) {
			this.errorMessage = message;
			this.errorDetail = detail;
			this.needsRepaint = true;
		}
	}

	/**
	 * This is synchronized so that the back buffer and rectangles are not rebuilt while another
	 * frame is being drawn. Nothing is drawn until initView has created the viewport.
	 */
	private synchronized void paintFrame() {
		if(this.viewport != null) {
			int startX;
			int startY;
			// The error text is centred on a white viewport: with width 400 and a 100 pixel
			// string, it starts at x = 150. The detail line goes one font height below.
			if(this.errorMessage != null) {
				Graphics g = this.getGraphics();
				FontMetrics fm = g.getFontMetrics();
				g.setColor(Color.white);
				g.fillRect(this.viewport.x, this.viewport.y, this.viewport.width, this.viewport.height);
				g.setColor(Color.black);
				startX = this.viewport.x + (this.viewport.width >> 1) - (fm.stringWidth(this.errorMessage) >> 1);
				startY = this.viewport.y + (this.viewport.height >> 1);
				g.drawString(this.errorMessage, startX, startY);
				if(this.errorDetail != null) {
					startX = this.viewport.x + (this.viewport.width >> 1) - (fm.stringWidth(this.errorDetail) >> 1);
					startY = this.viewport.y + (this.viewport.height >> 1) + fm.getHeight();
					g.drawString(this.errorDetail, startX, startY);
				}

				g.dispose();
			} else if(this.calculateFrame()) {
				if(this.offscreenImage == null) {
					this.offscreenImage = this.createImage(this.size().width, this.size().height);
				}

				// The back buffer matches visibleRect and is replaced whenever that size changes,
				// as it does after a zoom or pan.
				if(this.backBuffer == null) {
					this.backBuffer = new PixelBuffer(this.visibleRect.width, this.visibleRect.height);
				}

				if(this.backBuffer.width != this.visibleRect.width || this.backBuffer.height != this.visibleRect.height) {
					this.backBuffer.release();
					this.backBuffer = null;
					this.backBuffer = new PixelBuffer(this.visibleRect.width, this.visibleRect.height);
				}

				try {
					// Full-quality rendering is requested only when no drag or input is pending.
					this.tileSource.setLoadMode(2);
					this.tileSource.beginFrame();
					this.tileSource.render(this.fullRect, this.visibleRect, this.backBuffer, !this.dragging && !this.hasPendingInput, this.canvas);
					this.backBuffer.updateImage();
				} catch (TileException ex) {
					this.needsRepaint = true;
					return;
				}

				Graphics screenGraphics = this.getGraphics();
				this.paintMatte(screenGraphics);
				screenGraphics.drawImage(this.backBuffer.image, this.visibleRect.x, this.visibleRect.y, this.visibleRect.width, this.visibleRect.height, null);
				if(this.hotspotsActive) {
					this.paintHotspots(screenGraphics);
				}

				if(this.renderPending) {
					this.controller.render();
					this.renderPending = false;
				}

				screenGraphics.dispose();
				// A temporary view from setViewState is undone only after a frame has been drawn
				// with it.
				if(this.restoreState) {
					this.restoreSavedState();
				}

			}
		}
	}

	/**
	 * On the first call only, this builds the viewport, leaving room for the toolbar, and opens
	 * the decoder. A failure there leaves tileSource null and sets the error message.
	 */
	protected void initView() {
		// Auto-rotation runs only when the auto-pan speed is non-zero.
		this.manual = this.autoPanSpeed == 0.0F;
		if(this.firstPaint) {
			this.firstPaint = false;
			this.getGraphics();
			if(this.viewport == null) {
				// The viewport leaves the bottom config.controlHeight pixels free for the
				// controls.
				this.viewport = new Rectangle(0, 0, this.bounds().width, this.bounds().height - this.config.controlHeight);
			}

			if(this.imagePath == null) {
				this.showError(LOAD_ERROR_TITLE, LOAD_ERROR_MESSAGE);
				return;
			}

			this.tileSource = null;

			// A TileException shows its own message; any other failure shows the general load
			// error. Either way tileSource stays null.
			try {
				this.tileSource = new TileSource(this.imagePath, this, this, 120);
			} catch (TileException ex) {
				this.showError(TILE_ERROR_TITLE, ex.getMessage());
				this.tileSource = null;
			} catch (Exception ex) {
				this.tileSource = null;
				this.showError(LOAD_ERROR_TITLE, LOAD_ERROR_MESSAGE);
			}
		}

		// The panel is created once. Its hotspot button is set according to whether any
		// hotspots exist and whether they are active.
		if(this.player == null) {
			this.player = new PlayerPanel(this, this.bounds().height, this.appletContext, this.documentUrl, this.dataPath, true, false, false);
			this.initHotspots();

			// The hotspot button is unlocked when at least one hotspot slot is filled.
			for(int i = this.hotspotCount - 1; i >= 0; --i) {
				if(this.hotspots[i] != null) {
					this.player.unlockHotspotButton(1);
					break;
				}
			}

			if(this.hotspotsActive) {
				this.player.setButtonState(2, 3);
			}

			this.player.setMode(3);
		}

		// Runs on every call, not just the first: it resets the mode, recomputes the speed and
		// delay, and requests keyboard focus.
		this.setMode(3);
		this.updateAutoPanSpeed();
		this.requestFocus();
	}

	/**
	 * Closes the tile source and releases the image buffers before the references are cleared and
	 * the child components are removed.
	 */
	public void dispose() {
		this.appletContext = null;
		if(this.tileSource != null) {
			this.tileSource.close(true);
		}

		this.tileSource = null;
		if(this.canvas != null) {
			this.canvas = null;
		}

		if(this.offscreenImage != null) {
			this.offscreenImage.flush();
		}

		if(this.backBuffer != null) {
			this.backBuffer.release();
		}

		this.removeAll();
		this.offscreenImage = null;
		this.backBuffer = null;
	}

	/**
	 * Switches to manual mode, so updateFrame stops auto-rotating and draws only when something is
	 * pending.
	 */
	public void requestRedraw() {
		this.manual = true;
	}

	/**
	 * Calls paint directly, skipping the background clear that the default update does.
	 */
	public void update(Graphics g) {
		this.paint(g);
	}

	/**
	 * Does nothing if the tile source cannot report its size. Otherwise it shifts the sheet so the
	 * current frame's tile is at the origin, then applies the pan. The -1.0E-4 bias makes values
	 * exactly on a half pixel round down.
	 */
	private void updateBounds() {
		Dimension actualSize = new Dimension();
		if(!this.tileSource.getSize(actualSize)) {
			return;
		}

		// With frameIndex 5 and 4 tiles per row, the tile is column 1, row 1. At scale 0.5 with
		// 512 pixel tiles, the sheet starts 256 pixels left, and panX 0.2 puts imageRect.x at
		// about 51.
		double viewScroll0X = -((double)(this.frameIndex % this.tilesPerRow) * (this.scale * (double)this.tileWidth)) - 1.0E-4D;
		double viewScroll0Y = -((double)(this.frameIndex / this.tilesPerRow) * (this.scale * (double)this.tileHeight)) - 1.0E-4D;
		double scroll0X = viewScroll0X + this.panX * this.scale * (double)this.tileWidth;
		double scroll0Y = viewScroll0Y + this.panY * this.scale * (double)this.tileHeight;
		this.fullRect.reshape((int)Math.round(scroll0X), (int)Math.round(scroll0Y), (int)Math.round((double)actualSize.width * this.scale), (int)Math.round((double)actualSize.height * this.scale));
		this.imageRect.reshape((int)Math.round(scroll0X + (double)(this.frameIndex % this.tilesPerRow) * (this.scale * (double)this.tileWidth)), (int)Math.round(scroll0Y + (double)(this.frameIndex / this.tilesPerRow) * (this.scale * (double)this.tileHeight)), (int)Math.round(this.scale * (double)this.imageWidth), (int)Math.round(this.scale * (double)this.imageHeight));
		this.visibleRect = this.imageRect.intersection(this.viewport);
	}

	/**
	 * Opens the first linked hotspot of the current frame, saving the view first as a click does.
	 * It then shows the panel if that has not yet happened.
	 */
	public void advanceToHotspot() {
		int i;
		for(i = 0; i < this.hotspotCount; ++i) {
			if(this.hotspots[i] != null && (this.hotspots[i].groupId == 0 || this.hotspots[i].groupId == this.frameIndex + 1) && this.hotspots[i].href != null) {
				this.controller.getCurrentHotspot().getDefaultState().setView(this.getVisibleLeft(), this.getVisibleRight(), this.getVisibleTop(), this.getVisibleBottom());
				this.controller.getCurrentHotspot().getDefaultState().setFrame(this.getFrameNumber());
				openHotspot(this.controller, this.hotspots[i]);
				break;
			}
		}

		if(!this.panelShown && this.player != null && !this.player.isLogoVisible()) {
			this.panelShown = true;
			this.player.show();
		}

	}

	/**
	 * Doubles the scale. Without interactive zoom the scale is capped at 1, and a zoom attempted
	 * while already at 1 starts the canvas animation instead. A step past 32 is undone.
	 */
	private void zoomInAt(int mouseX, int mouseY) {
		double oldScale = this.scale;
		this.scale *= 2.0D;
		// Without interactive zoom the scale is capped at 1:1
		if(this.scale > 1.0D && !this.interactive) {
			this.scale = 1.0D;
			if(this.canvas != null && oldScale == this.scale) {
				this.canvas.startAnimation();
			}
		}

		if(this.scale > 32.0D) {
			this.scale = oldScale;
		}

		// Keep the clicked point under the viewport centre
		this.panX *= oldScale / this.scale;
		this.panY *= oldScale / this.scale;
		this.panX -= ((double)(mouseX - this.imageRect.x) * this.scale / oldScale + (double)this.imageRect.x - (double)(this.viewport.x + this.viewport.width / 2)) / (this.scale * (double)this.tileWidth);
		this.panY -= ((double)(mouseY - this.imageRect.y) * this.scale / oldScale + (double)this.imageRect.y - (double)(this.viewport.y + this.viewport.height / 2)) / (this.scale * (double)this.tileHeight);
		this.needsRepaint = true;
	}

	private void zoomOutAt(int mouseX, int mouseY) {
		double oldScale = this.scale;
		// Halves the scale, but not below the point where both sides fill about half the viewport.
		this.scale /= 2.0D;
		// Stop shrinking once the image would fill less than about half the viewport
		if(this.scale * (double)this.imageWidth < (double)this.viewport.width / 1.95D && this.scale * (double)this.imageHeight < (double)this.viewport.height / 1.95D) {
			// For a 400 by 300 viewport and an 800 by 600 frame, halving to 0.25 fits on both
			// axes, so the scale becomes 400 / 1560, about 0.256.
			this.scale = Math.min((double)this.viewport.width / (1.95D * (double)this.imageWidth), (double)this.viewport.height / (1.95D * (double)this.imageHeight));
			if(this.scale > 1.0D) {
				this.scale = 1.0D;
			}
		}

		// Recentres about the click in the same way as zoomInAt.
		this.panX *= oldScale / this.scale;
		this.panY *= oldScale / this.scale;
		this.panX -= ((double)(mouseX - this.imageRect.x) * this.scale / oldScale + (double)this.imageRect.x - (double)(this.viewport.x + this.viewport.width / 2)) / (this.scale * (double)this.tileWidth);
		this.panY -= ((double)(mouseY - this.imageRect.y) * this.scale / oldScale + (double)this.imageRect.y - (double)(this.viewport.y + this.viewport.height / 2)) / (this.scale * (double)this.tileHeight);
		this.needsRepaint = true;
	}
}
