/*
 * Shows a tiled image in a panel and lets the user zoom by clicking or by dragging a selection,
 * pan, follow hotspots and inspect details through a magnifier lens. Mouse handlers only record
 * pointer positions, change zoomFactor or panX/panY, and set repaintNeeded. updateFrame turns that
 * flag into a call to paintView, which runs updateDrag to apply pending layout, selection and
 * panning, renders tiles from tileSource into viewBuffer and draws straight through getGraphics.
 * updateViewport derives fullImageRect and visibleRect from the zoom and pan state. setSource and
 * then initView must run before anything can be drawn, because initView creates viewBounds and
 * both tile sources.
 */
package app.panorama;

import app.image.PixelBuffer;
import app.ui.controls.PlayerPanel;
import app.ui.controls.ViewerConfig;
import app.view.Viewport;
import app.viewer.canvas.ZoomCanvas;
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
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;
import java.net.MalformedURLException;
import java.net.URL;
import app.tiles.TileException;
import app.tiles.TileListener;
import app.tiles.TileSource;
import unnamed.ViewerFlags;

public class ZoomPanel extends ComponentHost implements TileListener
{
  /**
   * Static, so every panel shares one value; each constructor call replaces it with the loaded
   * configuration's help URL.
   */
  private static String helpUrl = "http://www.imaging-vendor.example/zoom/customerService/viewers_landing.html";
  private Viewport controller;
  private String errorTitle = null;
  private String errorDetail = null;
  private String title = null;
  private String sourceName = null;

  private AppletContext appletContext;
  private boolean initialFit = true;
  private String source = null;
  private TileSource tileSource = null;
  /**
   * Filled by tileSource.getSize in updateDrag; zoomIn, zoomOut and panView read it, so they work
   * with the size known at the last paint.
   */
  private Dimension imageSize = new Dimension();
  private Image backBuffer = null;
  private Image logoImage = null;
  private Image magnifierImage = null;
  private Image viewImage = null;
  private Image offscreenImage = null;
  private PixelBuffer viewBuffer = null;
  private Rectangle viewBounds = null;
  private Rectangle magnifierBounds = null;
  private Rectangle selectionRect = null;
  private Color backgroundColor;
  private ZoomCanvas canvas = null;
  private boolean busy = false;
  private boolean tracking;
  private boolean repaintNeeded;
  private Thread workerThread = null;
  private int pendingCount;
  private boolean dragActive = false;
  private boolean hotspotsEnabled;
  private int pressY;
  private int pressX;
  private int lastY;
  private int lastX;
  private int mouseY;
  private int mouseX;
  /**
   * The requested region as fractions 0..1 of the image; updateDrag reapplies it through
   * zoomToRegion whenever needsLayout is set.
   */
  private float viewMinX = 0.0F;
  private float viewMaxX = 1.0F;
  private float viewMinY = 0.0F;
  private float viewMaxY = 1.0F;
  /**
   * Region saved by setRegion when keep is false, put back by restoreZoomState after the next
   * completed paintView.
   */
  private float savedMinX = 0.0F;
  private float savedMaxX = 1.0F;
  private float savedMinY = 0.0F;
  private float savedMaxY = 1.0F;
  private boolean zoomAnimating = false;
  /**
   * Left edge of the scaled image in panel pixels, divided by the scaled image width;
   * updateViewport multiplies by zoomFactor times image width to get fullImageRect.x. panY does
   * the same vertically.
   */
  private double panX = 0.0D;
  private double panY = 0.0D;
  private boolean fitToWindow;
  /**
   * Screen pixels per image pixel. zoomIn caps it at 32, and at 1 when fitToWindow is false.
   */
  private double zoomFactor = 1.0D;
  /**
   * Intersection of fullImageRect with viewBounds: the part of the panel the image actually
   * covers.
   */
  private Rectangle visibleRect;

  /**
   * Whole scaled image in panel coordinates; it may extend far outside the panel when zoomed in.
   */
  private Rectangle fullImageRect;

  private Rectangle zoomInButtonRect;

  private Rectangle zoomOutButtonRect;
  private Rectangle magnifierButtonRect;
  /**
   * Lens plus its 6 pixel frame and 24 pixel button bar (140 by 164 pixels), set in paintView and
   * hit-tested in mouseDown.
   */
  Rectangle magnifierRect = new Rectangle();
  private boolean magnifierActive = false;
  /**
   * Second tile source over the same image, rendered only into the lens.
   */
  private TileSource detailTileSource = null;
  private Image zoomInIcon;
  private Image zoomOutIcon;
  private Image magTop;
  private Image magLeft;
  private Image magBottom;
  private Image magRight;
  private CropImageFilter cropFilter;
  /**
   * Lens power, kept to powers of two from 1 up to 2 * maxMagnification; the lens shows the image
   * at 2 * magnification times the main view's scale.
   */
  int magnification = 1;
  private int magnifierCenterX = 50;
  private int magnifierCenterY = 50;
  private int dragOffsetX = 50;
  private int dragOffsetY = 50;
  /**
   * How far the lens may reach past the edge of visibleRect; paintView raises it with the
   * magnification.
   */
  private int magnifierRadius = 32;
  private int maxMagnification = 1;
  /**
   * Set only in the constructor from the size after reshape, and used for clamping the lens and
   * for the background fills.
   */
  private int panelWidth = 100;
  private int panelHeight = 100;
  private PixelBuffer magnifierBuffer = null;
  private ViewerConfig config;

  public ZoomPanel(URL url, AppletContext appletContext, Dimension dimension, Frame frame, boolean fitToWindow, String caption, String description, String title, String sourceName, Viewport controller, ViewerConfig config)
  {
    this.fitToWindow = fitToWindow;
    this.documentUrl = url;
    this.appletContext = appletContext;
    this.controller = controller;
    this.title = title;
    this.sourceName = sourceName;

    setLayout(null);

    this.fullImageRect = new Rectangle(0, 0, 0, 0);

    this.visibleRect = new Rectangle(0, 0, 0, 0);
    this.frame = frame;
    this.config = config;
    // The configuration must be loaded before helpUrl and the lens images are read from it.
    this.config.load();
    helpUrl = this.config.helpUrl;
    this.magTop = ViewerConfig.loadImage("mag_img_top");
    this.magLeft = ViewerConfig.loadImage("mag_img_left");
    this.magBottom = ViewerConfig.loadImage("mag_img_bottom");
    this.magRight = ViewerConfig.loadImage("mag_img_right");

    this.zoomInIcon = ViewerConfig.loadImage("zoomIn_off");
    this.zoomOutIcon = ViewerConfig.loadImage("zoomOut_on");
    setMode(0);
    // Sizing happens before size() is read for panelWidth and panelHeight at the end of the
    // constructor.
    reshape(0, 0, dimension.width, dimension.height);
    this.canvas = new ZoomCanvas(this, this.appletContext, !this.fitToWindow, config);
    this.repaintNeeded = true;
    this.dragging = false;
    // -1000 puts every recorded pointer position far outside the panel, so no hover, drag
    // threshold or hotspot test can fire before the first real event.
    this.pressY = -1000;
    this.pressX = -1000;
    this.mouseY = -1000;
    this.mouseX = -1000;
    this.lastY = -1000;
    this.lastX = -1000;
    this.hotspotsEnabled = false;
    this.viewMinX = 0.0F;
    this.viewMaxX = 1.0F;
    this.viewMinY = 0.0F;
    this.viewMaxY = 1.0F;
    this.zoomFactor = 1.0D;
    this.panelWidth = size().width;
    this.panelHeight = size().height;
  }

  /**
   * Maps image fractions to panel pixels through fullImageRect; with fullImageRect (10, 20, 400,
   * 300) the fractions (0.5, 0.5) give (210, 170).
   */
  private void toScreenPoint(float fractionX, float fractionY, int[] point)
  {
    point[0] = (int)(this.fullImageRect.width * fractionX) + this.fullImageRect.x;
    point[1] = (int)(this.fullImageRect.height * fractionY) + this.fullImageRect.y;
  }

  /**
   * Zooms on the center of viewBounds when the image covers it, otherwise on the center of the
   * visible image, so a small image is not pushed toward empty background.
   */
  public void zoomInAtViewCenter() {
    if (this.visibleRect.inside(this.viewBounds.x + this.viewBounds.width / 2, this.viewBounds.y + this.viewBounds.height / 2))
      zoomIn(this.viewBounds.x + this.viewBounds.width / 2, this.viewBounds.y + this.viewBounds.height / 2);
    else
      zoomIn(this.visibleRect.x + this.visibleRect.width / 2, this.visibleRect.y + this.visibleRect.height / 2);
  }

  public void zoomOutAtViewCenter()
  {
    if (this.visibleRect.inside(this.viewBounds.x + this.viewBounds.width / 2, this.viewBounds.y + this.viewBounds.height / 2))
      zoomOut(this.viewBounds.x + this.viewBounds.width / 2, this.viewBounds.y + this.viewBounds.height / 2);
    else
      zoomOut(this.visibleRect.x + this.visibleRect.width / 2, this.visibleRect.y + this.visibleRect.height / 2);
  }

  /**
   * Fraction of the image width at the left edge of the visible part; with visibleRect.x 0,
   * fullImageRect.x -200 and width 800 this gives 0.25. The other three getters work the same way.
   */
  public float getViewLeft()
  {
    if ((this.visibleRect == null) || (this.fullImageRect == null)) {
      return 0.0F;
    }
    return (float)(this.visibleRect.x - this.fullImageRect.x) / this.fullImageRect.width;
  }

  public float getViewRight() {
    if ((this.visibleRect == null) || (this.fullImageRect == null)) {
      return 0.0F;
    }
    return (float)(this.visibleRect.x + this.visibleRect.width - this.fullImageRect.x) / this.fullImageRect.width;
  }

  public float getViewTop()
  {
    if ((this.visibleRect == null) || (this.fullImageRect == null)) {
      return 0.0F;
    }
    return (float)(this.visibleRect.y - this.fullImageRect.y) / this.fullImageRect.height;
  }

  public float getViewBottom() {
    if ((this.visibleRect == null) || (this.fullImageRect == null)) {
      return 0.0F;
    }
    return (float)(this.visibleRect.y + this.visibleRect.height - this.fullImageRect.y) / this.fullImageRect.height;
  }

  /**
   * Puts the player's button 2 into state 4, the same state enterMagnifierMode uses;
   * enableHotspots sets state 3.
   */
  public void disableHotspots() {
    this.hotspotsEnabled = false;
    if (this.player != null)
      this.player.setButtonState(2, 4);
    this.repaintNeeded = true;
  }

  /**
   * Leaves the lens, resets its power to 1 and click mode to 0, and turns hotspots back on
   * whatever their state was before. player must be non-null here.
   */
  public void exitMagnifierMode()
  {
    this.magnifierActive = false;
    this.magnifierLocked = false;
    this.magnification = 1;
    this.player.setMode(0);
    setMode(0);
    enableHotspots();
    this.repaintNeeded = true;
  }

  /**
   * A status of 100 tells the canvas the document is done; every call schedules a repaint so new
   * tiles appear.
   */
  public void newData(int status) {
    if (status == 100) this.canvas.onDocumentDone();
    this.repaintNeeded = true;
  }

  /**
   * index must lie within the hotspots array; the slot is emptied before the remaining ones are
   * scanned.
   */
  public void clearMarker(int index)
  {
    this.hotspots[index] = null;
    // When the last marker is cleared, the player's hotspot button is locked.
    for (int i = this.hotspotCount - 1; i >= 0; i--) {
      if (this.hotspots[i] != null) return;
    }
    if (this.player != null)
      this.player.lockHotspotButton(1);
  }

  /**
   * Ignored while the lens is shown. needsLayout makes the next updateDrag reapply the stored
   * region through zoomToRegion.
   */
  public void onRefresh()
  {
    if (this.magnifierActive) return;
    this.needsLayout = true;
    this.controller.render();
    if (this.player != null) this.player.reset();
    this.repaintNeeded = true;
  }

  /**
   * Only stores the region; it takes effect when updateDrag next finds needsLayout set. With keep
   * false the old region is saved and put back after the next paintView, so the new one applies to
   * one frame only.
   */
  public void setRegion(float minX, float maxX, float minY, float maxY, boolean keep)
  {
    if (keep) {
      setViewBounds(minX, maxX, minY, maxY);
    } else {
      this.zoomAnimating = true;
      this.savedMinX = this.viewMinX;
      this.savedMaxX = this.viewMaxX;
      this.savedMinY = this.viewMinY;
      this.savedMaxY = this.viewMaxY;
      setViewBounds(minX, maxX, minY, maxY);
    }
  }

  /**
   * This and the other empty listener callbacks deliberately do nothing in this panel.
   */
  public void onTileReady(int level, float minX, float maxX, float minY, float maxY)
  {
  }

  public void setFit(float value, boolean flag)
  {
  }

  public void setFractions(float[] values)
  {
  }

  /**
   * Must be called before initView, which reports a load error when source is still null.
   */
  public void setSource(String source, boolean showHotspots, boolean autoLoad)
  {
    this.autoLoad = autoLoad;
    this.source = source;
    this.hotspotsEnabled = showHotspots;
  }

  public void onStatus(String message, boolean flag)
  {
  }

  public void onTileInfo(String name, int width, int height, float minX, float maxX, float minY, float maxY, int tileWidth, int tileHeight, boolean flag1, boolean flag2, float value, boolean flag3)
  {
  }

  public void onLayer(String name, int index, float value1, float value2, float value3, float value4, float value5, float value6, float value7, float value8, float value9, boolean flag)
  {
  }

  /**
   * Zooms at once, unlike setRegion, which only stores the region.
   */
  public void setViewRegion(float minX, float maxX, float minY, float maxY)
  {
    zoomToRegion(minX, maxX, minY, maxY);
  }

  public void onProgress(float progress)
  {
  }

  public void setFitToWindow(boolean fitToWindow) {
    this.fitToWindow = fitToWindow;
  }

  public void enableHotspots() {
    this.hotspotsEnabled = true;
    if (this.player != null)
      this.player.setButtonState(2, 3);
    this.repaintNeeded = true;
  }

  /**
   * Opens the help page in a window named "helpWindow", so repeated calls reuse it; a malformed
   * URL is silently ignored.
   */
  public void openZoomPage() {
    try {
      this.appletContext.showDocument(new URL(helpUrl), "helpWindow");
    }
    catch (MalformedURLException ignored) {
    }
  }

  public void requestRepaint() {
    this.needsLayout = true;
    this.repaintNeeded = true;
  }

  public void openServiceSite() {
    try {
      this.appletContext.showDocument(new URL(ComponentHost.ABOUT_URL), "vendorSite");
    }
    catch (MalformedURLException ignored)
    {
    }
  }

  /**
   * Hotspots are turned off and the cursor changed even when the visible image is too small for
   * the lens, in which case the lens is not shown.
   */
  public void enterMagnifierMode() {
    this.player.setButtonState(2, 4);
    this.frame.setCursor(Frame.MOVE_CURSOR);
    this.hotspotsEnabled = false;
    // The lens needs at least 70x70 pixels of visible image.
    if ((this.visibleRect.width >= 70) && (this.visibleRect.height >= 70)) {
      this.magnifierRadius = 32;

      // Allows one doubling for each time the zoom can double and stay below 1; zoomFactor 0.2
      // runs 0.2 to 0.4 to 0.8 and stops at 1.6, giving 4.
      this.maxMagnification = 1;
      for (double zoom = this.zoomFactor; 2.0D * zoom < 1.0D; zoom *= 2.0D)
        this.maxMagnification *= 2;
      this.zoomInIcon = ViewerConfig.loadImage("zoomIn_off");
      this.zoomOutIcon = ViewerConfig.loadImage("zoomOut_on");
      this.magnifierCenterX = (this.visibleRect.x + this.visibleRect.width / 2);
      this.magnifierCenterY = (this.visibleRect.y + this.visibleRect.height / 2);
      this.magnifierActive = true;
      this.magnifierLocked = true;
    }
    this.repaintNeeded = true;
  }

  /**
   * Pointer position as fractions of the whole image; values fall outside 0..1 when the pointer is
   * off the image.
   */
  private void toViewFraction(float[] fractions) {
    fractions[0] = ((float)(this.mouseX - this.fullImageRect.x) / this.fullImageRect.width);
    fractions[1] = ((float)(this.mouseY - this.fullImageRect.y) / this.fullImageRect.height);
  }

  /**
   * Returns false, so paintView draws nothing, until the tile size is known and the stored region
   * is non-empty. Otherwise it applies any pending layout, updates the selection or panning for
   * the click mode, and recomputes the rectangles.
   */
  private boolean updateDrag()
  {
    // Movement since the last frame, taken before any relayout; only click mode 2 uses it.
    int deltaX = this.mouseX - this.lastX;
    int deltaY = this.mouseY - this.lastY;

    if ((this.tileSource == null) || (!this.tileSource.getSize(this.imageSize)) || 
      (this.viewMaxY - this.viewMinY <= 0.0F) || 
      (this.viewMaxX - this.viewMinX <= 0.0F))
    {
      return false;
    }
    if (this.needsLayout) {
      this.needsLayout = false;
      zoomToRegion(this.viewMinX, this.viewMaxX, this.viewMinY, this.viewMaxY);
    }

    switch (this.clickMode)
    {
    // A selection exists only while dragging at least 3 pixels on both axes; it is normalized and
    // clipped to the image. Press (100, 100) with pointer at (60, 150) gives (60, 100, 40, 50).
    case 0:
      if ((Math.abs(this.mouseX - this.pressX) < 3) || (Math.abs(this.mouseY - this.pressY) < 3) || (!this.dragging)) {
        this.selectionRect = null;
      } else {
        if (this.selectionRect == null)
          this.selectionRect = new Rectangle();
        if (this.mouseX < this.pressX)
          this.selectionRect.x = this.mouseX; else
          this.selectionRect.x = this.pressX;
        if (this.mouseY < this.pressY)
          this.selectionRect.y = this.mouseY; else
          this.selectionRect.y = this.pressY;
        this.selectionRect.width = Math.abs(this.mouseX - this.pressX);
        this.selectionRect.height = Math.abs(this.mouseY - this.pressY);
        this.selectionRect = this.selectionRect.intersection(this.visibleRect);
      }
      break;
    // Click mode 1 only tracks the pointer; its zoom out happens on release in mouseUp.
    case 1:
      this.selectionRect = null;
      this.lastX = this.mouseX;
      this.lastY = this.mouseY;
      break;
    // lastX and lastY move to the pointer before panning, so the next frame measures only new
    // movement. The lens blocks panning by drag.
    case 2:
      this.selectionRect = null;
      this.lastX = this.mouseX;
      this.lastY = this.mouseY;
      if (this.magnifierActive) break;
      panView(deltaX, deltaY);
    }

    // Runs in every mode, so zoom and pan changes made by the mouse handlers since the last frame
    // land in fullImageRect and visibleRect here.
    updateViewport();
    return true;
  }

  /**
   * Fills the four bands of the panel around the image with the current color; the bands overlap
   * at the corners.
   */
  private void fillOutsideView(Graphics graphics)
  {
    graphics.fillRect(0, 0, size().width, this.visibleRect.y);
    graphics.fillRect(0, 0, this.visibleRect.x, size().height);
    graphics.fillRect(this.visibleRect.x + this.visibleRect.width, 0, size().width - (this.visibleRect.x + this.visibleRect.width), size().height);
    graphics.fillRect(0, this.visibleRect.y + this.visibleRect.height, size().width, size().height - (this.visibleRect.y + this.visibleRect.height));
  }

  private void drawMarkers(Graphics graphics)
  {
    // Left at -1 while the pointer is off the image, so no hotspot sees a hover position.
    float[] fractions = { -1.0F, -1.0F };
    if (this.visibleRect.inside(this.mouseX, this.mouseY)) {
      toViewFraction(fractions);
    }
    // Walks the whole array rather than hotspotCount, skipping cleared slots.
    for (int i = 0; i < this.hotspots.length; i++)
      if (this.hotspots[i] != null)
      {
        int[] point = new int[2];
        toScreenPoint(this.hotspots[i].leftFrac, this.hotspots[i].topFrac, point);
        this.hotspots[i].paint(fractions[0], fractions[1], this.appletContext, graphics, this.visibleRect, this.fullImageRect, this.viewBounds);
        this.hotspots[i].drawTooltipAtPoint(size().width, size().height, this.mouseX, this.mouseY, point[0], point[1], graphics);
      }
  }

  public Viewport getController()
  {
    return this.controller;
  }

  private double getZoomFactor() {
    return this.zoomFactor;
  }

  /**
   * Modifier keys switch the click mode before normal dispatch: shift to 1 (zoom out) and control
   * to 2 (pan).
   */
  public boolean handleEvent(Event event)
  {
    if (event.shiftDown())
      setMode(1);
    else if (event.controlDown()) {
      setMode(2);
    }
    return super.handleEvent(event);
  }

  /**
   * Fits the region to the view along its tighter axis. Image 2000x1000 with region 0..0.5 on both
   * axes is 1000x500 pixels, aspect 2; a 600x400 view has aspect 1.5, so the width bounds it and
   * zoomFactor becomes 600 / 1000 = 0.6.
   */
  private void zoomToRegion(float minX, float maxX, float minY, float maxY)
  {
    Dimension dimension = new Dimension();
    if ((this.tileSource == null) || (!this.tileSource.getSize(dimension)))
      return;
    float viewAspect = (float)this.viewBounds.width / this.viewBounds.height;
    double previousZoom = this.zoomFactor;
    int left;
    int top;
    float regionAspect = (maxX - minX) * dimension.width / ((maxY - minY) * dimension.height);

    if (regionAspect > viewAspect)
    {
      this.zoomFactor = (this.viewBounds.width / ((double)(maxX - minX) * dimension.width));

      // With fitToWindow a zoom above 32 is refused and the previous factor and pan stay
      // unchanged.
      if ((this.zoomFactor > 32.0D) && (this.fitToWindow)) {
        this.zoomFactor = previousZoom;
        return;
      }
      // Without fit-to-window the image is never enlarged beyond 1:1; widen the region instead.
      if ((this.zoomFactor > 1.0D) && (!this.fitToWindow)) {
        // The region is widened around its center by the zoom factor and clamped to 0..1, then
        // shown at 1:1; a span of 0.1 at factor 3 becomes 0.3.
        float halfSpan = (float)(0.5D * (maxX - minX) * this.zoomFactor);
        float center = (maxX + minX) / 2.0F;

        minX = (float)Math.max(0.0D, center - halfSpan);
        maxX = (float)Math.min(1.0D, center + halfSpan);
        halfSpan = (float)(0.5D * (maxY - minY) * this.zoomFactor);
        center = (maxY + minY) / 2.0F;

        minY = (float)Math.max(0.0D, center - halfSpan);
        maxY = (float)Math.min(1.0D, center + halfSpan);
        this.zoomFactor = 1.0D;
        if (this.canvas != null) this.canvas.startAnimation();
      }

      // When the scaled image is narrower than the view it is centered: for a 600 pixel view
      // starting at 0 and a 400 pixel image, left is 300 - 200 = 100. Otherwise the region's left
      // edge is placed at viewBounds.x.
      if (this.viewBounds.width > (int)Math.ceil(this.zoomFactor * dimension.width))
      {
        left = (int)(this.viewBounds.x - size().width / 2 + this.viewBounds.width / 2 + (this.viewBounds.width / (2.0D * this.zoomFactor * dimension.width) - 0.5D) * (this.zoomFactor * dimension.width));
      }
      else
      {
        left = (int)(this.viewBounds.x - this.zoomFactor * minX * dimension.width);
      }if (this.viewBounds.height > (int)Math.ceil(this.zoomFactor * dimension.height))
      {
        top = (int)(this.viewBounds.y - size().height / 2 + this.viewBounds.height / 2 + (this.viewBounds.height / (2.0D * this.zoomFactor * dimension.height) - 0.5D) * (this.zoomFactor * dimension.height));
      }
      else
      {
        // The tight axis is aligned to the region's edge, while this one centers the region; the
        // height-bound branch below swaps the roles.
        top = (int)(this.viewBounds.y - (maxY + minY - this.viewBounds.height / (this.zoomFactor * dimension.height)) / 2.0D * this.zoomFactor * dimension.height);
      }

    }
    else
    {
      this.zoomFactor = (this.viewBounds.height / ((double)(maxY - minY) * dimension.height));

      if ((this.zoomFactor > 32.0D) && (this.fitToWindow)) {
        this.zoomFactor = previousZoom;
        return;
      }
      if ((this.zoomFactor > 1.0D) && (!this.fitToWindow)) {
        float halfSpan = (float)(0.5D * (maxX - minX) * this.zoomFactor);
        float center = (maxX + minX) / 2.0F;

        minX = (float)Math.max(0.0D, center - halfSpan);
        maxX = (float)Math.min(1.0D, center + halfSpan);
        halfSpan = (float)(0.5D * (maxY - minY) * this.zoomFactor);
        center = (maxY + minY) / 2.0F;

        minY = (float)Math.max(0.0D, center - halfSpan);
        maxY = (float)Math.min(1.0D, center + halfSpan);
        this.zoomFactor = 1.0D;
        if (this.canvas != null) this.canvas.startAnimation();
      }
      if (this.viewBounds.width > (int)Math.ceil(this.zoomFactor * dimension.width))
      {
        left = (int)(this.viewBounds.x - size().width / 2 + this.viewBounds.width / 2 + (size().width / (2.0D * this.zoomFactor * dimension.width) - 0.5D) * (this.zoomFactor * dimension.width));
      }
      else
      {
        left = (int)(this.viewBounds.x - 0.5D * (maxX + minX - this.viewBounds.width / (this.zoomFactor * dimension.width)) * this.zoomFactor * dimension.width);
      }if (this.viewBounds.height > (int)Math.ceil(this.zoomFactor * dimension.height))
      {
        top = (int)(this.viewBounds.y - size().height / 2 + this.viewBounds.height / 2 + (this.viewBounds.height / (2.0D * this.zoomFactor * dimension.height) - 0.5D) * (this.zoomFactor * dimension.height));
      }
      else
      {
        top = (int)(this.viewBounds.y - this.zoomFactor * minY * dimension.height);
      }
    }
    // Pan is zeroed and the rectangles rebuilt first, so fullImageRect.x is about 0 when the pan
    // fractions are derived from left and top.
    this.panX = 0.0D;
    this.panY = 0.0D;
    updateViewport();
    this.panX = ((left - this.fullImageRect.x) / (this.zoomFactor * dimension.width));
    this.panY = ((top - this.fullImageRect.y) / (this.zoomFactor * dimension.height));
    updateViewport();
  }

  /**
   * In lens mode a click inside the lens frame may hit its buttons, then records the grab offset
   * so a drag keeps the same point of the lens under the pointer; a click elsewhere moves the lens
   * center to the pointer. All lens-mode clicks are consumed.
   */
  public boolean mouseDown(Event event, int x, int y)
  {
    if (this.magnifierActive) {
      if (this.magnifierRect.inside(x, y)) {
        this.magnifierRadius = 32;
        if ((this.zoomInButtonRect.inside(x, y)) & this.magnifierActive) {
          if (this.magnification <= 1) this.magnification = 1;
          // Doubles up to 2 * maxMagnification; with maxMagnification 4 the steps are 2, 4 and 8.
          // An "_on" icon marks the button that can go no further.
          this.magnification *= 2;
          if (this.magnification >= 2 * this.maxMagnification) {
            this.magnification = (2 * this.maxMagnification);
            this.zoomInIcon = ViewerConfig.loadImage("zoomIn_on");
          } else {
            this.zoomInIcon = ViewerConfig.loadImage("zoomIn_off");
          }
          if (this.magnification >= 2)
            this.zoomOutIcon = ViewerConfig.loadImage("zoomOut_off"); else
            this.zoomOutIcon = ViewerConfig.loadImage("zoomOut_on");
          this.repaintNeeded = true;
        }
        if ((this.zoomOutButtonRect.inside(x, y)) & this.magnifierActive) {
          // Halving never goes below 1; after halving, the value stays at or below the cap, so the
          // zoom in icon shows as available.
          this.magnification /= 2;
          if (this.magnification <= 1) {
            this.magnification = 1;
            this.zoomOutIcon = ViewerConfig.loadImage("zoomOut_on");
          } else {
            this.zoomOutIcon = ViewerConfig.loadImage("zoomOut_off");
          }
          if (this.magnification <= 2 * this.maxMagnification) {
            this.zoomInIcon = ViewerConfig.loadImage("zoomIn_off");
          } else
            this.zoomInIcon = ViewerConfig.loadImage("zoomIn_on");
          this.repaintNeeded = true;
        }
        if ((this.magnifierButtonRect.inside(x, y)) & this.magnifierActive) {
          exitMagnifierMode(); this.player.setButtonState(0, 4); this.repaintNeeded = true;
        }
        this.dragOffsetX = (this.magnifierCenterX - x);
        this.dragOffsetY = (this.magnifierCenterY - y); } else {
        this.magnifierCenterX = x;
        this.magnifierCenterY = y;
      }
      return true;
    }
    // Outside lens mode a press records the same point as press, current and last position, so the
    // first frame shows no movement and no selection.
    this.dragging = true;
    this.pressX = x;
    this.mouseX = x;
    this.lastX = x;
    this.pressY = y;
    this.mouseY = y;
    this.lastY = y;

    return true;
  }

  public boolean mouseDrag(Event event, int x, int y)
  {
    if (this.dragging) {
      this.mouseX = x;
      this.mouseY = y;
    }
    // The lens center follows the pointer plus the grab offset, clamped so it stays between
    // visibleRect.x minus the radius and the panel width minus the radius, and between the radius
    // and the panel height minus the radius.
    if (this.magnifierActive) {
      this.magnifierCenterX = (x + this.dragOffsetX);
      if (this.magnifierCenterX <= this.visibleRect.x - this.magnifierRadius)
        this.magnifierCenterX = (this.visibleRect.x - this.magnifierRadius);
      if (this.magnifierCenterX >= this.panelWidth - this.magnifierRadius) {
        this.magnifierCenterX = (this.panelWidth - this.magnifierRadius);
      }
      this.magnifierCenterY = (y + this.dragOffsetY);
      if (this.magnifierCenterY <= this.magnifierRadius) {
        this.magnifierCenterY = this.magnifierRadius;
      }
      if (this.magnifierCenterY >= this.panelHeight - this.magnifierRadius) {
        this.magnifierCenterY = (this.panelHeight - this.magnifierRadius);
      }
    }
    this.dragging = true;
    this.repaintNeeded = true;
    return true;
  }

  public boolean mouseExit(Event event, int x, int y)
  {
    // When both ViewerFlags checks hold, leaving the panel ends any drag.
    if ((ViewerFlags.isMacOs) && (!ViewerFlags.isMicrosoftVm)) this.dragging = false;
    if (!this.magnifierActive) this.repaintNeeded = true;
    return true;
  }

  public boolean mouseMove(Event event, int x, int y)
  {
    this.mouseX = x;
    this.lastX = x;
    this.mouseY = y;
    this.lastY = y;
    // Hover checks wait until the previous frame is painted and are skipped in lens mode.
    if ((this.hotspotsEnabled) && (!this.repaintNeeded) && (!this.magnifierActive)) {
      float[] fractions = new float[2];
      toViewFraction(fractions);
      for (int i = 0; i < this.hotspotCount; i++) {
        if (this.hotspots[i] != null) {
          // Only react when the hover state of the hotspot changes.
          if (this.hotspots[i].hitTest(fractions[0], fractions[1], this.fullImageRect, this.mouseX, this.mouseY) == !this.hotspots[i].highlighted)
          {
            this.hotspots[i].highlighted = this.hotspots[i].hitTest(fractions[0], fractions[1], this.fullImageRect, this.mouseX, this.mouseY);
            this.repaintNeeded = true;
            // The hand cursor marks a hovered hotspot; otherwise setMode reapplies the current
            // click mode.
            if (this.hotspots[i].highlighted) this.frame.setCursor(Frame.HAND_CURSOR); else
              setMode(this.clickMode);
          }
        }
      }
      return true;
    }
    return true;
  }

  public boolean mouseUp(Event event, int x, int y)
  {
    this.dragging = false;

    this.mouseX = x;
    this.mouseY = y;
    // A click is movement under 3 pixels on both axes; a drag past 3 pixels on only one axis is
    // neither a click nor a selection, because updateDrag then leaves selectionRect null.
    if ((Math.abs(this.mouseX - this.pressX) < 3) && (Math.abs(this.mouseY - this.pressY) < 3))
    {
      // Clicks outside the image do nothing.
      if (!this.visibleRect.inside(x, y)) return true;
      if (this.hotspotsEnabled) {
        float[] fractions = new float[2];
        toViewFraction(fractions);
        for (int i = 0; i < this.hotspotCount; i++) {
          if ((this.hotspots[i] != null) && (this.hotspots[i].hitTest(fractions[0], fractions[1], this.fullImageRect, this.mouseX, this.mouseY)))
          {
            if (this.hotspots[i].href != null)
            {
              // Before following a hotspot, the current view fractions and zoom are stored in the
              // controller's current hotspot state.
              this.controller.getCurrentHotspot().getDefaultState().setView(getViewLeft(), getViewRight(), getViewTop(), getViewBottom());

              this.controller.getCurrentHotspot().getDefaultState().setZoom(getZoomFactor());
              openHotspot(this.controller, this.hotspots[i]);
            }
            else if (this.hotspots[i].getLink() != null) {
              if (this.hotspots[i].getLink().isNewWindow())
                this.appletContext.showDocument(this.hotspots[i].getLink().getUrl(), "_blank");
              else if (this.hotspots[i].getLink().getTarget() != null)
                this.appletContext.showDocument(this.hotspots[i].getLink().getUrl(), this.hotspots[i].getLink().getTarget());
              else this.appletContext.showDocument(this.hotspots[i].getLink().getUrl());
            }
            // The first hotspot hit ends the handling, so the click does not also zoom.
            return true;
          }
        }
      }
      if ((this.clickMode == 0) && (!this.magnifierActive)) {
        zoomIn(this.mouseX, this.mouseY);
      } else if ((this.clickMode == 1) && (!this.magnifierActive))
      {
        zoomOut(this.mouseX, this.mouseY); }
    }
    else if ((this.clickMode == 0) && (this.selectionRect != null) && (!this.magnifierActive))
    {
      // The selection in panel pixels becomes image fractions through fullImageRect.
      zoomToRegion((float)(this.selectionRect.x - this.fullImageRect.x) / this.fullImageRect.width, (float)(this.selectionRect.x + this.selectionRect.width - this.fullImageRect.x) / this.fullImageRect.width, (float)(this.selectionRect.y - this.fullImageRect.y) / this.fullImageRect.height, (float)(this.selectionRect.y + this.selectionRect.height - this.fullImageRect.y) / this.fullImageRect.height);
    }
    this.repaintNeeded = true;
    return true;
  }

  public void paint(Graphics graphics)
  {
    // Painting is left to updateFrame, which draws through getGraphics. Here it is only flagged.
    this.repaintNeeded = true;
  }

  /**
   * Converts a pixel delta into a fraction of the scaled image: at zoom 0.5 a 2000 pixel wide
   * image is 1000 pixels, so 50 pixels adds 0.05 to panX.
   */
  public void panView(int deltaX, int deltaY)
  {
    double previousPanX = this.panX;
    double previousPanY = this.panY;
    this.panX += deltaX / (this.zoomFactor * this.imageSize.width);
    this.panY += deltaY / (this.zoomFactor * this.imageSize.height);
    updateViewport();
    // Undo the move on an axis where a small image would leave the view.
    if ((this.visibleRect.width < this.viewBounds.width / 2) && (
      (this.visibleRect.x <= this.viewBounds.x) || (this.visibleRect.x + this.visibleRect.width >= this.viewBounds.x + this.viewBounds.width)))
    {
      this.panX = previousPanX;
    }
    if ((this.visibleRect.height < this.viewBounds.height / 2) && (
      (this.visibleRect.y <= this.viewBounds.y) || (this.visibleRect.y + this.visibleRect.height >= this.viewBounds.y + this.viewBounds.height)))
    {
      this.panY = previousPanY;
    }
  }

  /**
   * Same press and release logic as mouseDown and mouseUp for the event-object path. Here a
   * hotspot hit does not end the handling: every hit hotspot is acted on, the click-mode zoom
   * still follows, and clicks off the image are not filtered.
   */
  public void processMouseEvent(MouseEvent event)
  {
    if (event.isPopupTrigger()) {
      this.popupPending = true;
    }
    else if (this.popupPending)
    {
      this.popupPending = false;
    } else
      switch (event.getID())
      {
      // A popup trigger and the event right after it are skipped, so the popup click does not zoom.
      case MouseEvent.MOUSE_PRESSED:
        // Press sets press, last and current position to the same point, as mouseDown does.
        this.manual = true;
        this.dragging = true;
        this.mouseX = (this.lastX = this.pressX = event.getX());
        this.mouseY = (this.lastY = this.pressY = event.getY());

        break;
      case MouseEvent.MOUSE_RELEASED:
        this.dragging = false;
        this.mouseX = event.getX();
        this.mouseY = event.getY();
        if ((Math.abs(this.mouseX - this.pressX) < 3) && (Math.abs(this.mouseY - this.pressY) < 3))
        {
          if (this.hotspotsEnabled) {
            float[] fractions = new float[2];
            toViewFraction(fractions);
            for (int i = 0; i < this.hotspotCount; i++) {
              if ((this.hotspots[i] != null) && (this.hotspots[i].hitTest(fractions[0], fractions[1], this.fullImageRect, this.mouseX, this.mouseY)))
              {
                if (this.hotspots[i].href != null)
                {
                  this.controller.getCurrentHotspot().getDefaultState().setView(getViewLeft(), getViewRight(), getViewTop(), getViewBottom());

                  this.controller.getCurrentHotspot().getDefaultState().setZoom(getZoomFactor());
                  openHotspot(this.controller, this.hotspots[i]);
                }
                else if (this.hotspots[i].getLink() != null) {
                  if (this.hotspots[i].getLink().isNewWindow())
                    this.appletContext.showDocument(this.hotspots[i].getLink().getUrl(), "_blank");
                  else if (this.hotspots[i].getLink().getTarget() != null)
                    this.appletContext.showDocument(this.hotspots[i].getLink().getUrl(), this.hotspots[i].getLink().getTarget());
                  else this.appletContext.showDocument(this.hotspots[i].getLink().getUrl());
                }
              }
            }
          }
          if ((this.clickMode == 0) && (!this.magnifierActive)) {
            zoomIn(this.mouseX, this.mouseY);
          } else if ((this.clickMode == 1) && (!this.magnifierActive))
          {
            zoomOut(this.mouseX, this.mouseY); }
        }
        else if ((this.clickMode == 0) && (this.selectionRect != null) && (!this.magnifierActive))
        {
          zoomToRegion((float)(this.selectionRect.x - this.fullImageRect.x) / this.fullImageRect.width, (float)(this.selectionRect.x + this.selectionRect.width - this.fullImageRect.x) / this.fullImageRect.width, (float)(this.selectionRect.y - this.fullImageRect.y) / this.fullImageRect.height, (float)(this.selectionRect.y + this.selectionRect.height - this.fullImageRect.y) / this.fullImageRect.height);
        }
        this.repaintNeeded = true;
      }

    super.processMouseEvent(event);
  }

  /**
   * The old Event constants used here share their values with MouseEvent.MOUSE_MOVED and
   * MOUSE_DRAGGED.
   */
  public void processMouseMotionEvent(MouseEvent event) {
    switch (event.getID())
    {
    case Event.MOUSE_MOVE:
      this.mouseX = event.getX();
      this.lastX = this.mouseX;
      this.mouseY = event.getY();
      this.lastY = this.mouseY;
      if (this.hotspotsEnabled) this.repaintNeeded = true;
      break;
    // A drag always schedules a repaint.
    case Event.MOUSE_DRAG:
      this.mouseX = event.getX();
      this.mouseY = event.getY();
      if (!this.overHotspot) this.repaintNeeded = true;
      this.repaintNeeded = true;
    }

    super.processMouseMotionEvent(event);
  }

  private void setViewBounds(float minX, float maxX, float minY, float maxY)
  {
    this.viewMinX = minX;
    this.viewMaxX = maxX;
    this.viewMinY = minY;
    this.viewMaxY = maxY;
  }

  public void onMessage(String message)
  {
  }

  /**
   * Undoes a temporary setRegion once a frame has been painted with it.
   */
  private void restoreZoomState() {
    this.zoomAnimating = false;
    this.viewMinX = this.savedMinX;
    this.viewMaxX = this.savedMaxX;
    this.viewMinY = this.savedMinY;
    this.viewMaxY = this.savedMaxY;
  }

  /**
   * Returns true only when a frame was drawn. While a drag is under way frames are drawn even
   * without repaintNeeded, so panning keeps up with the pointer.
   */
  protected boolean updateFrame()
  {
    // When both checks hold, the native surface is flushed and the controller started before any
    // drawing.
    if ((this.flushOnPaint) && (needsNativeFlush()))
    {
      flushNativeSurface();
      this.controller.start();
    }

    if ((!this.repaintNeeded) && (!this.dragging) && (!this.dragActive)) return false;

    // The flag is cleared before painting, so a request made during paintView, such as after a
    // TileException, yields another frame.
    this.repaintNeeded = false;
    paintView();
    return true;
  }

  private synchronized void paintView()
  {
    // Until initView has set viewBounds, nothing is drawn.
    if (this.viewBounds == null) return;
    // Once showError has run, only the centered error text is drawn: for a 600 pixel wide view at
    // x 0 and a 200 pixel title, the text starts at 300 - 100 = 200.
    if (this.errorTitle != null) {
      Graphics graphics = getGraphics();
      FontMetrics fontMetrics = graphics.getFontMetrics();
      graphics.setColor(Color.white);
      graphics.fillRect(this.viewBounds.x, this.viewBounds.y, this.viewBounds.width, this.viewBounds.height);

      graphics.setColor(Color.black);
      graphics.drawString(this.errorTitle, this.viewBounds.x + (this.viewBounds.width >> 1) - (fontMetrics.stringWidth(this.errorTitle) >> 1), this.viewBounds.y + (this.viewBounds.height >> 1));

      if (this.errorDetail != null) {
        graphics.drawString(this.errorDetail, this.viewBounds.x + (this.viewBounds.width >> 1) - (fontMetrics.stringWidth(this.errorDetail) >> 1), this.viewBounds.y + (this.viewBounds.height >> 1) + fontMetrics.getHeight());
      }
      graphics.dispose();
      return;
    }
    if (!updateDrag()) return;
    if (this.offscreenImage == null) {
      this.offscreenImage = createImage(this.panelWidth, this.panelHeight);
    }
    if (this.viewBuffer != null) {
      this.viewBuffer.release();
      this.viewBuffer = null;
    }
    // A fresh buffer sized to the visible image is built each frame, after the previous one is
    // released.
    this.viewBuffer = new PixelBuffer(this.visibleRect.width, this.visibleRect.height);
    try
    {
      this.tileSource.setLoadMode(2);
      this.tileSource.beginFrame();
      // Full quality is requested only when no drag is under way.
      this.tileSource.render(this.fullImageRect, this.visibleRect, this.viewBuffer, (!this.dragging) && (!this.dragActive), this.canvas);
      this.viewBuffer.updateImage();
    }
    catch (TileException e) {
      // A failed render is retried on the next frame.
      this.repaintNeeded = true;
      return;
    }
    Graphics graphics = getGraphics();
    if (!this.magnifierActive)
    {
      fillOutsideView(graphics);
    }
    if (!this.magnifierActive) {
      graphics.drawImage(this.viewBuffer.image, this.visibleRect.x, this.visibleRect.y, this.visibleRect.width, this.visibleRect.height, null);
    }
    if (this.hotspotsEnabled) drawMarkers(graphics);
    if (this.magnifierActive) {
      // Lens position starts centered on magnifierCenterX/Y and is kept 6 pixels from the left and
      // right edges, 30 from the top for frame and buttons, and above the control bar at the
      // bottom.
      int width = bounds().width;
      int height = bounds().height;
      // Lens: a 128x128 view inside a 6 pixel frame, with a 24 pixel button bar above it.
      Rectangle lens = new Rectangle();
      lens.width = 128;
      lens.height = 128;
      lens.x = (this.magnifierCenterX - 64);
      lens.y = (this.magnifierCenterY - 64);
      if (lens.x <= 6) lens.x = 6;
      if (lens.x + 134 >= width) lens.x = (width - 134);
      if (lens.y <= 30) lens.y = 30;
      if (lens.y + 134 + this.config.controlHeight >= height) lens.y = (height - 134 - this.config.controlHeight);
      // Higher powers let the lens reach further past the image edge: 48, 56, 60 and 62 pixels for
      // powers 2, 4, 8 and 16.
      if (this.magnification == 2)
        this.magnifierRadius = 48; else if (this.magnification == 4)
        this.magnifierRadius = 56; else if (this.magnification == 8)
        this.magnifierRadius = 60; else if (this.magnification == 16) {
        this.magnifierRadius = 62;
      }
      if (lens.x <= this.visibleRect.x - this.magnifierRadius) lens.x = (this.visibleRect.x - this.magnifierRadius);
      if (lens.x + 128 - this.magnifierRadius >= this.visibleRect.width + this.visibleRect.x) lens.x = (this.visibleRect.width - 128 + this.visibleRect.x + this.magnifierRadius);
      if (lens.y <= this.visibleRect.y - this.magnifierRadius) lens.y = (this.visibleRect.y - this.magnifierRadius);
      if (lens.y + 128 - this.magnifierRadius >= this.visibleRect.height + this.visibleRect.y) { lens.y = (this.visibleRect.height - 128 + this.visibleRect.y + this.magnifierRadius);
      }

      // Button rectangles sit in the 24 pixel bar above the lens and are what mouseDown hit-tests.
      this.zoomInButtonRect = new Rectangle(lens.x, lens.y - 24, 24, 24);
      this.zoomOutButtonRect = new Rectangle(lens.x + 24, lens.y - 24, 24, 24);
      this.magnifierButtonRect = new Rectangle(lens.x + 116, lens.y - 24, 24, 24);

      Rectangle zoomedImage = new Rectangle();
      // Scales the image 2 * magnification times and shifts it so the point under the lens center
      // stays fixed. With factor k and lens center c, a point c lands at k*fx - (k-1)*c + k*(c -
      // fx), which is c.
      zoomedImage.width = (2 * this.magnification * this.fullImageRect.width);
      zoomedImage.height = (2 * this.magnification * this.fullImageRect.height);
      zoomedImage.x = (2 * this.magnification * this.fullImageRect.x - (2 * this.magnification - 1) * lens.x - (2 * this.magnification - 1) * lens.width / 2);

      zoomedImage.y = (2 * this.magnification * this.fullImageRect.y - (2 * this.magnification - 1) * lens.y - (2 * this.magnification - 1) * lens.height / 2);

      // Grows the lens by 6 pixels on three sides and 30 on top, giving 140 by 164.
      this.magnifierRect.x = (lens.x - 6);
      this.magnifierRect.y = (lens.y - 30);
      this.magnifierRect.width = (lens.width + 12);
      this.magnifierRect.height = (lens.height + 36);

      if (this.magnifierBuffer != null) this.magnifierBuffer.release();
      this.magnifierBuffer = new PixelBuffer(lens.width, lens.height);
      try {
        this.detailTileSource.setLoadMode(2);
        this.detailTileSource.beginFrame();
        this.detailTileSource.render(zoomedImage, lens, this.magnifierBuffer, (!this.dragging) && (!this.dragActive), this.canvas);

        this.magnifierBuffer.updateImage();
      } catch (TileException e) {
        graphics.dispose();
        this.repaintNeeded = true;
        return;
      }
      // Scroll the image while the lens is pushed against a panel edge.
      if ((this.magnifierRect.x <= 6) && (this.mouseX - 70 < 0) && (lens.x <= 10)) panView(4, 0);
      if ((this.magnifierRect.x >= this.panelWidth - 140) && (this.mouseX >= this.panelWidth - 70) && (lens.x >= this.panelWidth - 134)) panView(-4, 0);
      if ((this.magnifierRect.y <= 30) && (this.mouseY - 94 < 0) && (lens.y <= 30)) panView(0, 4);
      if ((this.magnifierRect.y >= this.panelHeight - 2 * this.config.controlHeight - 140) && (this.mouseY >= this.panelHeight - 2 * this.config.controlHeight - 70) && (lens.y >= this.panelHeight - 2 * this.config.controlHeight - 134)) panView(0, -4);

      // Fills background that is neither image nor lens; the bottom bands stop above the control
      // bar.
      if (this.magnifierRect.x <= this.visibleRect.x) {
        graphics.fillRect(0, 0, this.visibleRect.x, this.magnifierRect.y);
        graphics.fillRect(0, this.magnifierRect.y, this.magnifierRect.x, this.magnifierRect.height);
        graphics.fillRect(0, this.magnifierRect.y + this.magnifierRect.height, this.visibleRect.x, this.panelHeight - this.magnifierRect.y - this.magnifierRect.height);
      } else
      {
        graphics.fillRect(0, 0, this.visibleRect.x, this.panelHeight);
      }if (this.magnifierRect.y <= this.visibleRect.y) {
        graphics.fillRect(0, 0, this.panelWidth, this.magnifierRect.y);
        graphics.fillRect(0, 0, this.magnifierRect.x, this.visibleRect.y);
        graphics.fillRect(this.magnifierRect.x + this.magnifierRect.width, 0, this.panelWidth - this.magnifierRect.x - this.magnifierRect.width, this.visibleRect.y);

      }
      else {
        graphics.fillRect(0, 0, this.panelWidth, this.visibleRect.y);
      }if (this.magnifierRect.x + this.magnifierRect.width >= this.visibleRect.x + this.visibleRect.width) {
        graphics.fillRect(this.visibleRect.x + this.visibleRect.width, 0, this.panelWidth - (this.visibleRect.x + this.visibleRect.width), this.magnifierRect.y);
        graphics.fillRect(this.magnifierRect.x + this.magnifierRect.width, this.magnifierRect.y, this.panelWidth - (this.magnifierRect.x + this.magnifierRect.width), this.panelHeight - this.magnifierRect.y);
        graphics.fillRect(this.visibleRect.x + this.visibleRect.width, this.magnifierRect.y + this.magnifierRect.height, this.panelWidth - (this.visibleRect.x + this.visibleRect.width), this.panelHeight - (this.magnifierRect.y + this.magnifierRect.height));
      }
      else
      {
        graphics.fillRect(this.visibleRect.x + this.visibleRect.width, 0, this.panelWidth - (this.visibleRect.x + this.visibleRect.width), this.panelHeight);
      }if (this.magnifierRect.y + this.magnifierRect.height >= this.visibleRect.y + this.visibleRect.height) {
        graphics.fillRect(0, this.visibleRect.y + this.visibleRect.height, this.magnifierRect.x, this.panelHeight - (this.visibleRect.y + this.visibleRect.height) - this.config.controlHeight);
        graphics.fillRect(this.magnifierRect.x, this.magnifierRect.y + this.magnifierRect.height, this.magnifierRect.width, this.panelHeight - (this.magnifierRect.y + this.magnifierRect.height) - this.config.controlHeight);
        graphics.fillRect(this.magnifierRect.x + this.magnifierRect.width, this.visibleRect.y + this.visibleRect.height, this.panelWidth - this.magnifierRect.x - this.magnifierRect.width, this.panelHeight - (this.visibleRect.y + this.visibleRect.height) - this.config.controlHeight);

      }
      else
      {
        graphics.fillRect(0, this.visibleRect.y + this.visibleRect.height, this.panelWidth, this.panelHeight - (this.visibleRect.y + this.visibleRect.height) - this.config.controlHeight);
      }
      // Redraw the parts of the main view around the lens from the view buffer.
      Image cropped = null;
      // Redraws strips of the main view around the lens from viewBuffer, each cut with a crop
      // filter in viewBuffer coordinates and flushed after drawing; strips may overlap.
      int top = this.magnifierRect.y - this.visibleRect.y;
      if (top > 0) {
        this.cropFilter = new CropImageFilter(0, 0, this.visibleRect.width, top);
        cropped = createImage(new FilteredImageSource(this.viewBuffer.image.getSource(), this.cropFilter));

        graphics.drawImage(cropped, this.visibleRect.x, this.visibleRect.y, this.visibleRect.width, top, getBackground(), null);
        cropped.flush();
      }
      int left = this.magnifierRect.x - this.visibleRect.x;
      if (left > 0) {
        this.cropFilter = new CropImageFilter(0, 0, left, this.visibleRect.height);
        cropped = createImage(new FilteredImageSource(this.viewBuffer.image.getSource(), this.cropFilter));

        graphics.drawImage(cropped, this.visibleRect.x, this.visibleRect.y, left, this.visibleRect.height, getBackground(), null);
        cropped.flush();
      }
      int bottom = this.visibleRect.height + this.visibleRect.y - this.magnifierRect.y - this.magnifierRect.height;
      if (bottom > 0) {
        this.cropFilter = new CropImageFilter(0, this.magnifierRect.y + this.magnifierRect.height - this.visibleRect.y, this.visibleRect.width, bottom);

        cropped = createImage(new FilteredImageSource(this.viewBuffer.image.getSource(), this.cropFilter));

        graphics.drawImage(cropped, this.visibleRect.x, this.magnifierRect.y + this.magnifierRect.height, this.visibleRect.width, bottom, getBackground(), null);
        cropped.flush();
      }
      int right = this.visibleRect.width - this.magnifierRect.x - this.magnifierRect.width + this.visibleRect.x;
      if (right > 0) {
        this.cropFilter = new CropImageFilter(this.magnifierRect.x + this.magnifierRect.width - this.visibleRect.x, 0, right, this.visibleRect.height);

        cropped = createImage(new FilteredImageSource(this.viewBuffer.image.getSource(), this.cropFilter));

        graphics.drawImage(cropped, this.magnifierRect.x + this.magnifierRect.width, this.visibleRect.y, right, this.visibleRect.height, getBackground(), null);
        cropped.flush();
      }

      // The lens is drawn last over the view, followed by its button bar and the four frame
      // images.
      graphics.drawImage(this.magnifierBuffer.image, lens.x, lens.y, lens.width, lens.height, getBackground(), null);

      graphics.drawImage(this.zoomInIcon, this.magnifierRect.x, this.magnifierRect.y, 24, 24, getBackground(), null);

      graphics.drawImage(this.zoomOutIcon, this.magnifierRect.x + 24, this.magnifierRect.y, 24, 24, getBackground(), null);

      graphics.drawImage(ViewerConfig.loadImage("fill"), this.magnifierRect.x + 48, this.magnifierRect.y, 68, 24, getBackground(), null);

      graphics.drawImage(ViewerConfig.loadImage("mag_on"), this.magnifierRect.x + 116, this.magnifierRect.y, 24, 24, getBackground(), null);

      graphics.drawImage(this.magTop, this.magnifierRect.x, this.magnifierRect.y + 24, 140, 6, getBackground(), null);

      graphics.drawImage(this.magLeft, this.magnifierRect.x, this.magnifierRect.y + 24, 6, 140, getBackground(), null);

      graphics.drawImage(this.magBottom, this.magnifierRect.x, this.magnifierRect.y + 24 + 134, 140, 6, getBackground(), null);

      graphics.drawImage(this.magRight, this.magnifierRect.x + 134, this.magnifierRect.y + 24, 6, 140, getBackground(), null);
    }

    // XOR drawing keeps the selection visible on any color; two nested rectangles give a 2 pixel
    // outline, and setPaintMode restores normal drawing afterward.
    if ((this.selectionRect != null) && (!this.magnifierActive)) {
      graphics.setColor(Color.black);
      graphics.setXORMode(Color.white);
      graphics.drawRect(this.selectionRect.x, this.selectionRect.y, this.selectionRect.width - 1, this.selectionRect.height - 1);

      graphics.drawRect(this.selectionRect.x + 1, this.selectionRect.y + 1, this.selectionRect.width - 3, this.selectionRect.height - 3);

      graphics.setPaintMode();
    }

    // A pending controller render runs only after the frame has been drawn.
    if (this.renderPending)
    {
      this.controller.render();
      this.renderPending = false;
    }
    graphics.dispose();

    if (this.zoomAnimating)
      restoreZoomState();
  }
  /**
   * The first error wins; later calls are ignored so the original cause stays on screen.
   */
  private void showError(String title, String detail) {
    if (this.errorTitle != null) return;
    this.errorTitle = title;
    this.errorDetail = detail;
    this.repaintNeeded = true;
  }

  protected void initView()
  {
    if (this.viewBounds == null) {
      // The drawing area is the whole panel minus the control bar at the bottom.
      this.viewBounds = new Rectangle(0, 0, bounds().width, bounds().height - this.config.controlHeight);
    }

    if ((ViewerFlags.isMacOs) && (!hasRequiredRuntime())) {
      showError("You need the MRJ2.2", "Get it from following URL");
      this.tileSource = null;
      this.detailTileSource = null;

      return;
    }

    if (this.source == null) {
      showError(ComponentHost.LOAD_ERROR_TITLE, ComponentHost.LOAD_ERROR_MESSAGE);
      return;
    }

    // Both sources are cleared first so a failure leaves neither half-built from an earlier call.
    this.tileSource = null;
    this.detailTileSource = null;
    try
    {
      this.tileSource = new TileSource(this.source, this, this, 120);
    }
    catch (TileException e) {
      showError(ComponentHost.TILE_ERROR_TITLE, e.getMessage());
      this.tileSource = null;
      this.detailTileSource = null;
    } catch (Exception e) {
      this.tileSource = null;
      this.detailTileSource = null;
      showError(ComponentHost.LOAD_ERROR_TITLE, ComponentHost.LOAD_ERROR_MESSAGE);
    }

    try
    {
      // A failure here also closes the main source that was just opened.
      this.detailTileSource = new TileSource(this.source, this, this, 40);
    }
    catch (TileException e) {
      showError(ComponentHost.TILE_ERROR_TITLE, e.getMessage());
      if (this.tileSource != null) this.tileSource.close(true);
      this.tileSource = null;
      this.detailTileSource = null;
    } catch (Exception e) {
      if (this.tileSource != null) this.tileSource.close(true);
      this.tileSource = null;
      this.detailTileSource = null;
      showError(ComponentHost.LOAD_ERROR_TITLE, ComponentHost.LOAD_ERROR_MESSAGE);
    }

    // The player is built once; its hotspot button is unlocked if any hotspot exists.
    if (this.player == null) {
      this.player = new PlayerPanel(this, bounds().height, this.appletContext, this.documentUrl, this.title, false, false, true);

      initHotspots();

      for (int i = this.hotspotCount - 1; i >= 0; i--) {
        if (this.hotspots[i] != null) {
          this.player.unlockHotspotButton(1);
          break;
        }
      }
      if (this.hotspotsEnabled)
        this.player.setButtonState(2, 3);
    }
    // Focus is requested so key modifiers reach handleEvent.
    requestFocus();
  }

  /**
   * Closes both tile sources and releases the pixel buffers; the canvas reference is only dropped.
   */
  public void dispose() {
    this.appletContext = null;
    if (this.tileSource != null) this.tileSource.close(true);
    this.tileSource = null;
    if (this.detailTileSource != null) this.detailTileSource.close(true);
    this.detailTileSource = null;
    if (this.player != null) {
      this.player.dispose();
      this.player = null;
    }
    if (this.canvas != null) this.canvas = null;
    if (this.offscreenImage != null) this.offscreenImage.flush();
    if (this.viewBuffer != null) this.viewBuffer.release();
    if (this.magnifierBuffer != null) this.magnifierBuffer.release();
    removeAll();

    this.offscreenImage = null;
    this.viewBuffer = null;
    this.magnifierBuffer = null;
  }

  public void update(Graphics graphics)
  {
    // Calling paint directly skips the background clear of the default update, and paint itself
    // only flags a repaint.
    paint(graphics);
  }

  /**
   * tileSource must be non-null here; if its size is unknown the rectangles stay unchanged. At
   * zoom 0.5, image 2000x1000 and panX 0.1, fullImageRect.x is round(0.0001 + 100) = 100 and its
   * width 1000.
   */
  private void updateViewport()
  {
    Dimension dimension = new Dimension();
    if (!this.tileSource.getSize(dimension)) return;
    double offsetX = 0.0001D;
    double offsetY = 0.0001D;
    offsetX += this.panX * this.zoomFactor * dimension.width;
    offsetY += this.panY * this.zoomFactor * dimension.height;

    this.fullImageRect.reshape((int)Math.round(offsetX), (int)Math.round(offsetY), (int)Math.round(dimension.width * this.zoomFactor), (int)Math.round(dimension.height * this.zoomFactor));

    this.visibleRect = this.fullImageRect.intersection(this.viewBounds);
  }

  /**
   * Follows only the first hotspot that has an href, after storing the current view in the
   * controller.
   */
  public void followHotspot() {
    for (int i = 0; i < this.hotspotCount; i++)
      if ((this.hotspots[i] != null) && (this.hotspots[i].href != null)) {
        this.controller.getCurrentHotspot().getDefaultState().setView(getViewLeft(), getViewRight(), getViewTop(), getViewBottom());

        this.controller.getCurrentHotspot().getDefaultState().setZoom(getZoomFactor());
        openHotspot(this.controller, this.hotspots[i]);
        break;
      }
  }

  private void zoomIn(int x, int y)
  {
    double previousZoom = this.zoomFactor;
    this.zoomFactor *= 2.0D;

    // Without fitToWindow the zoom stops at 1; a click already at 1 starts the canvas animation
    // instead.
    if ((this.zoomFactor > 1.0D) && (!this.fitToWindow)) {
      this.zoomFactor = 1.0D;
      if ((this.canvas != null) && (previousZoom == this.zoomFactor)) this.canvas.startAnimation();
    }

    if (this.zoomFactor > 32.0D) {
      this.zoomFactor = previousZoom;
    }
    // Rescaling the pan keeps fullImageRect.x the same number of pixels after the zoom changes.
    this.panX *= previousZoom / this.zoomFactor;
    this.panY *= previousZoom / this.zoomFactor;

    // Keep the clicked point and move it to the center of the view.
    this.panX -= ((x - this.fullImageRect.x) * this.zoomFactor / previousZoom + this.fullImageRect.x - (this.viewBounds.x + this.viewBounds.width / 2)) / (this.zoomFactor * this.imageSize.width);

    // With view center 300, fullImageRect.x 0, zoom 0.5 to 1 and width 2000, a click at 100 shifts
    // by 200 - 300 = -100 pixels, so panX gains 0.05 and the image point moves from 100 to 300.
    this.panY -= ((y - this.fullImageRect.y) * this.zoomFactor / previousZoom + this.fullImageRect.y - (this.viewBounds.y + this.viewBounds.height / 2)) / (this.zoomFactor * this.imageSize.height);

    this.repaintNeeded = true;
  }

  private void zoomOut(int x, int y)
  {
    double previousZoom = this.zoomFactor;
    this.zoomFactor /= 2.0D;
    // When both scaled sides would drop under view/1.95, the zoom is set to fit the image to about
    // half the view, capped at 1. View 600x400 and image 2000x1000 going from 0.25 to 0.125 end at
    // min(0.154, 0.205) = 0.154; a zoom already below that floor is raised.
    if ((this.zoomFactor * this.imageSize.width < this.viewBounds.width / 1.95D) && (this.zoomFactor * this.imageSize.height < this.viewBounds.height / 1.95D))
    {
      this.zoomFactor = Math.min(this.viewBounds.width / (1.95D * this.imageSize.width), this.viewBounds.height / (1.95D * this.imageSize.height));

      if (this.zoomFactor > 1.0D) this.zoomFactor = 1.0D;
    }
    this.panX *= previousZoom / this.zoomFactor;
    this.panY *= previousZoom / this.zoomFactor;

    this.panX -= ((x - this.fullImageRect.x) * this.zoomFactor / previousZoom + this.fullImageRect.x - (this.viewBounds.x + this.viewBounds.width / 2)) / (this.zoomFactor * this.imageSize.width);

    this.panY -= ((y - this.fullImageRect.y) * this.zoomFactor / previousZoom + this.fullImageRect.y - (this.viewBounds.y + this.viewBounds.height / 2)) / (this.zoomFactor * this.imageSize.height);

    this.repaintNeeded = true;
  }
}
