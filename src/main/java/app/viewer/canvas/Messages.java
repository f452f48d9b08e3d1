/*
 * Fixed text shown by the canvas viewer: notices, error messages, button tooltips and browser
 * status lines. Every field is a compile-time String constant, so the compiler copies its value
 * into each class that reads it, and changing a text means recompiling those classes too.
 */
package app.viewer.canvas;

/**
 * String constants used by the canvas viewer (copyright notices, loading
 * messages, tooltips, and error descriptions).
 */
public final class Messages {
  public static final String COPYRIGHT = "©2000 Acme Imaging Ltd.";
  public static final String RIGHTS_RESERVED = "All rights reserved.";
  public static final String LOADING_MESSAGE = "Loading image data...";

  /**
   * Full title line; the error texts below all start with the text held in ERR_PREFIX, except the
   * host error, which starts with a different label.
   */
  public static final String TITLE = "Acme Imaging Viewer--Java version for ZOOM 2D Images 3.5, (c) 2000 Acme Imaging Ltd.";
  public static final String ERR_INVALID_URL = "LP Core Error: Invalid Image URL";
  public static final String ERR_INVALID_COMPONENT = "LP Core Error: Invalid Component parameter in IipImage";
  public static final String ERR_INVALID_CALLBACK = "LP Core Error: Invalid CallBackForPaint parameter in IipImage";
  public static final String ERR_INVALID_SIZE = "LP Core Error: Invalid Image Size";
  public static final String ERR_VIEWER_HOST = "Java Error: Viewer must reside on Image Server's IP address";
  public static final String ERR_INVALID_SERVER = "LP Core Error: Invalid IIP Server in URL parameter";
  public static final String ERR_PARSING = "LP Core Error: Internal parsing failure";
  public static final String ERR_CHANNELS = "LP Core Error: Only three-channel images are supported";

  /**
   * Pieces for building messages: ERR_PREFIX + ERR_PARSING_SUFFIX gives "LP Core Error: Internal
   * parsing failure.", which is ERR_PARSING with a final period, since the suffix carries its own
   * leading space.
   */
  public static final String ERR_PREFIX = "LP Core Error:";
  public static final String ERR_PARSING_SUFFIX = " Internal parsing failure.";
  public static final String ERR_MEMORY = "LP Core Error: Memory allocation error";

  /**
   * Tooltip text, one per viewer mode or action.
   */
  public static final String ZOOM_IN_TOOLTIP = "Zoom In mode";
  public static final String ZOOM_OUT_TOOLTIP = "Zoom Out mode";
  public static final String PAN_TOOLTIP = "Pan mode";
  public static final String ROTATE_TOOLTIP = "Rotate mode";
  public static final String RESET_TOOLTIP = "Resets image to initial view";
  public static final String HOTSPOTS_TOOLTIP = "Shows active hotspots";
  public static final String INFO_TOOLTIP = "Display information page";
  public static final String PREV_TOUR_TOOLTIP = "Previous tour image";
  public static final String NEXT_TOUR_TOOLTIP = "Forward to next tour image";
  public static final String MAGNIFIER_TOOLTIP = "Magnifier";

  /**
   * Load-failure lines; ERR_IIP_EXCEPTION_PREFIX ends with a colon and no space, so any text put
   * after it needs its own separator.
   */
  public static final String ERR_FLASHPIX_LOAD = "Could not load the FlashPix image.";
  public static final String ERR_CHECK_URL = "Verify that the URL is correct in the html file.";
  public static final String ERR_IIP_EXCEPTION_PREFIX = "IIPImage Exception:";

  /**
   * Each pair reads as one sentence only when joined in order with a space, as neither half ends
   * or begins with one.
   */
  public static final String ERR_ONLY_SUPPORTS = "This player only supports";
  public static final String ERR_PANORAMA_TYPES = "Sphere and Cylinder Panoramas.";
  public static final String ERR_PANORAMA_WIDTH_1 = "FlashPix panoramas must be";
  public static final String ERR_PANORAMA_WIDTH_2 = "greater than 500 pixels wide.";

  /**
   * Status texts; ZoomCanvas hands these to the applet context when a request is submitted and
   * when the document is done.
   */
  public static final String SUBMIT_STATUS = "Submit Request.";
  public static final String DOCUMENT_DONE_STATUS = "Document Done.";
}
