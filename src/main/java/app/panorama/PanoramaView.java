/*
 * Renders a spherical or cylindrical panorama in software from a pyramid of 64-pixel tiles, and
 * turns mouse input into panning, zooming and hotspot actions. initView creates the tile source
 * and player panel, and updateFrame (auto-pan or manual) calls renderFrame, which runs
 * prepareTiles. prepareTiles picks a level with computeTileLevel, then renderVisibleTiles builds
 * and projects a grid of vertices and rasterizes one textured quad per grid cell through
 * rasterizeQuad and drawSpan into the pixel buffer. The finished buffer is drawn with any hotspots
 * on top. The view angles with their cached sines and cosines (set only in setViewAngles), the
 * field of view clamped by setFov, and the repaintNeeded and manual flags set by the input
 * handlers are the state every step shares. configure must run before rendering because it sets
 * the angle limits that setViewAngles, setFov and screenToUV read, and renderFrame creates the
 * pixel buffer that prepareTiles needs.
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
import app.viewer.canvas.ZoomCanvas;
import app.ui.controls.PlayerPanel;
import app.ui.controls.ViewerConfig;
import app.imagemap.Hotspot;
import app.tiles.TileException;
import app.tiles.TileListener;
import app.tiles.TileSource;
import app.view.Viewport;

///////////////////////////////////////////////////////////////
//
// PanoramaView - IIP panoramic image canvas
//
///////////////////////////////////////////////////////////////

public class PanoramaView extends ComponentHost implements TileListener
{
	/**
	 * When true, drawSpan blends neighbouring texels instead of taking the nearest one.
	 */
	private boolean smooth = true;

	// Customer service page; replaced by the configured address
	private static String serviceUrl = "http://www.panorama-vendor.example/zoom/customerService/viewers_landing.html";
	/**
	 * Capacity of each vertex row, so one rendering pass can cover at most 199 quads across.
	 */
	public static final int MAX_NODES	= 200;

	private Viewport controller = null;

	public static final float MAX_ZOOM		= 5.0f;

	// Math constants
	private static final float HALF_PI	= (float)(Math.PI / 2.0);
	private static final float PI		= (float)(Math.PI);
	private static final float TWO_PI	= (float)(Math.PI * 2.0);

	/**
	 * Because tiles are 64 pixels, value & TILE_MASK is the remainder modulo 64, which is the
	 * width or height of a partial last tile; 1000 & 63 = 40.
	 */
	private static final int TILE_MASK	= 63;			// Tile size minus 1
	private static final float EPSILON	= 0.0001f;		// Small value

	// Direction types for moveCamera
	private static final int DIR_UP		= 0;
	private static final int DIR_DOWN	= 1;
	private static final int DIR_RIGHT	= 2;
	private static final int DIR_LEFT	= 3;
	private static final int DIR_STOP	= 4;

	// Error message shown instead of the panorama
	private String errorTitle, errorMessage;

	// Loaded image file names
	private String fileName	= null;
	private String title	= null;

	private AppletContext appletContext;

	// Is initialization needed?
	private boolean needsInit	= true;

	// Tile source information
	private String imageUrl	= null;
	private TileSource tileSource	= null;
	/**
	 * Selects the projection used by angleToPanoramaUv, uvToAngles and buildVertexRow; any value
	 * other than 90 is handled as a cylinder there.
	 */
	private int panoramaType;			// 90 = sphere, 91 = cylinder

	// Information about the source image and its pyramid of tiles
	private float minFov, minLatitude, maxLatitude, minYaw, maxYaw, minPitch, maxPitch;
	private float clipMin, clipMax;

	private int sourceWidth			= 0; 	// Natural width, pixels
	private int sourceHeight		= 0;	// Natural height, pixels
	private int levelCount			= 0;	// Number of levels
	/**
	 * Indexed by level from 0 to levelCount inclusive, and levelSizes[levelCount] is used as the
	 * full-resolution size in computeTileUv.
	 */
	private Dimension levelSizes[]	= new Dimension[32];// Dimensions at each level
	private Dimension tileSizes[]	= new Dimension[32];// Tile grid size at each level
	/**
	 * computeTileLevel keeps stepping down to coarser levels while the visible source width is at
	 * least viewWidth times this factor.
	 */
	private float smoothing			= 0.7f;		// Image smoothing after minification (0...1)
	/**
	 * Set during a pass when fetchTile reports status 2 in tileKey[3]; prepareTiles then requests
	 * tiles for the visible rectangle and clears the flag.
	 */
	private boolean needsTileUpdate	= false;	// Need more tiles in background?
	/**
	 * The 64 x 64 ARGB pixels of the tile fetched for the quad being drawn, read by drawSpan as
	 * row * 64 + column.
	 */
	private int rgbPixels[];					// Current tile image pixels (64 x 64)

	// Initial view angles
	private float initialYaw			= 0.0f;
	private float initialPitch		= 1.0f;
	private float initialRoll		= 0.0f;
	private float initialZoom		= 1.5f;
	private float autoSpeed			= 0.0f;

	// Viewing window
	private Image offscreenImage	= null;		// Offscreen image for double buffering
	/**
	 * Created lazily by renderFrame at the size of viewRect; prepareTiles does nothing while it is
	 * null.
	 */
	private PixelBuffer pixelBuffer	= null;

	/**
	 * The panorama area inside the component, built in initView as the full bounds minus
	 * config.controlHeight; clicks outside it are ignored by mouseUp.
	 */
	private Rectangle	viewRect	= null;		// Usable area (excludes control panel)
	private ZoomCanvas		canvas	= null;
	/**
	 * Becomes true on the first plain click that shows the player panel, so later clicks fall
	 * through to zooming.
	 */
	private boolean panelShown	= false;

	// Panning state
	private boolean panEnabled;
	private Thread 	renderThread	= null;			// Rendering thread

	private int frameCounter;						// Frame counter
	/**
	 * Together with dragging, stops fetchTile from loading new tiles and stops prepareTiles from
	 * requesting them.
	 */
	private boolean suppressTiles	= false;		// Only use cached tiles?

	// Hotspots
	private boolean hotspotsEnabled;				// Hotspots available?
	/**
	 * All four start at -1000; mouseDown sets press and last to the press point, and moveCamera
	 * measures drag distance from lastX and lastY, which mouseDrag does not change.
	 */
	private int pressX, pressY, lastX, lastY;	// Last mouse event
	private int dragX, dragY;					// Dragging mouse position
	private boolean offline;					// Offline?

	// Radian view angles
	private float pitch, yaw, roll;

	// Field of view (radians)
	private float fov;

	// Source image size in tiles
	private float tilesPerCol, tilesPerRow;

	// Current bounding box
	private int firstRow, firstCol, lastRow, lastCol;

	// Current detail level
	private int currentLevel, minLevel;
	private int tileSize;		// Current tile size

	// Vertex rows
	private Vertex rowA[]	= new Vertex [MAX_NODES];
	/**
	 * Two reusable rows of vertices that renderVisibleTiles swaps so that each row is transformed
	 * only once while forming quads with the rows above and below.
	 */
	private Vertex rowB[]	= new Vertex [MAX_NODES];

	// View trig values
	private float cosYaw, sinYaw;
	private float cosPitch, sinPitch;
	private float cosRoll, sinRoll;

	// Focal length and half-dimensions
	private float xFocal;
	/**
	 * yFocal is 1 / tan(fov / 2) and xFocal is yFocal divided by the aspect ratio; both are set in
	 * prepareTiles and used for the perspective divide in transformVertices.
	 */
	private float yFocal;
	private float halfWidth;
	private float halfHeight;
	private float viewWidth;
	private float viewHeight;

	// Rasterization temporary data
	private float leftEdge[];
	/**
	 * Each edge and scan array holds x, u and v at index 0, 1 and 2, and each step array holds
	 * their change per scanline or per pixel.
	 */
	private float rightEdge[];
	private float leftStep[];
	private float rightStep[];
	private float scanPos[];
	private float scanStep[];
	/**
	 * Quad corners are [x, y, u, v], ordered current row left, current row right, previous row
	 * right and previous row left.
	 */
	Quad quad = new Quad();
	/**
	 * tileKey holds level, column, row and a status word; computeTileUv reads tileKey[0] back
	 * after fetchTile to tell whether the tile came from the requested level.
	 */
	int tileKey[] = new int[4];
	float bottomLeftUV[] = new float [2];
	float bottomMidUV[] = new float [2];
	float bottomRightUV[] = new float [2];
	float topRightUV[] = new float [2];
	float topMidUV[] = new float [2];
	float topLeftUV[] = new float [2];
	/**
	 * Milliseconds slept after each auto-pan frame; initView sets it to 20.
	 */
	long frameDelay				= 50;
	/**
	 * autoDir true pans towards increasing yaw, and autoStep is the yaw change per auto-pan frame
	 * computed in updateAutoPanSpeed.
	 */
	boolean autoDir				= false;
	float autoStep;

	// Popup configuration
	private ViewerConfig config;

	public PanoramaView (URL url, AppletContext appletContext, Dimension dimension, Frame frame, boolean offline,
			String licenseKey, String ownerName, String sourceName, String title, Viewport viewport, ViewerConfig config)
	{
		controller = viewport;
		this.offline = offline;
		documentUrl = url;
		this.appletContext = appletContext;
		fileName = sourceName;
		this.title = title;
		setLayout(null);
		hotspots = new Hotspot[hotspotCount];
		this.frame = frame;
		this.config = config;
		// serviceUrl is static, so the help address loaded here replaces the one used by every
		// view in the process.
		config.load();
		serviceUrl = config.helpUrl;
		setMode(0);
		reshape(0, 0, dimension.width, dimension.height);
		canvas = new ZoomCanvas(this, this.appletContext, !offline, config);
		dragging = false;
		// The -1000 sentinel puts all stored mouse positions far off screen until the first real
		// mouse event.
		pressY = -1000;
		pressX = -1000;
		dragY = -1000;
		dragX = -1000;
		lastY = -1000;
		lastX = -1000;
		hotspotsEnabled = false;
		leftEdge = new float[3];
		rightEdge = new float[3];
		leftStep = new float[3];
		rightStep = new float[3];
		scanPos = new float[3];
		scanStep = new float[3];

		// Allocate rows
		for (int i = 0; i < MAX_NODES; i++) {
			// Every slot is filled here, so buildVertexRow and transformVertices can write into
			// the rows without allocating during rendering.
			rowA[i] = new Vertex();
			rowB[i] = new Vertex();
		}

		// Initialize view angles
		pitch = 0.0f;
		// Starting values only; configure, setViewAngles and resetCamera replace them before a
		// real view is drawn.
		yaw = PI;
		roll = 0.0f;
		// In radians; setFov later bounds it by minFov, by 2.094 and by the configured latitude
		// and pitch spans.
		fov = 0.87266463f;

		// Full-sphere latitude limits and an empty yaw range, which the rest of the code reads as
		// a full 360-degree panorama until configure supplies real limits.
		minLatitude = -HALF_PI;
		maxLatitude = HALF_PI;
		minYaw = 0.0f;
		maxYaw = 0.0f;
		minFov = 0.08726647f;
	}
	
	/////////////////////////////////
	// toScreen
	/////////////////////////////////

	// View angles to screen coordinates

	private void toScreen(float viewYaw, float viewPitch, int viewCoords[])
	{
		float hfov;
		float vfov;
	
		// Projects a yaw and pitch onto window pixels, the inverse direction of screenToUV, for
		// hotspot outlines.
		hfov = fov * 0.5f;	// use half field-of-view
	
		// vfov scales the half angle by the aspect ratio; with halfWidth 200 and halfHeight 150,
		// hfov 0.5 gives 0.667.
		vfov = hfov * halfWidth / halfHeight;	// field of view across the window width
	
		// dyaw is measured from the current view yaw, so a point straight ahead has dyaw 0.
		float dyaw = viewYaw - this.yaw;
		
		float tanhfov = (float)Math.tan(hfov);
		float tanPhi = (float)Math.tan(viewPitch);
		float cosdYaw = (float)Math.cos(dyaw);
		
		// ly is the vertical offset on the image plane in units of tan(hfov); for a point at the
		// view's own pitch and yaw, tanPhi * cosPitch equals sinPitch, so ly is 0.
		float ly = ((tanPhi * this.cosPitch) - this.sinPitch * cosdYaw) /
			((cosdYaw * this.cosPitch + tanPhi * this.sinPitch) * tanhfov);

	    // With dyaw 0 the tangent is 0, so lx is 0 and the point lands on the window's centre
	    // column.
	    float lx = (float)Math.tan(dyaw) * (cosPitch - tanhfov * ly * sinPitch) / (float)Math.tan(vfov);

		// lx and ly run from -1 to 1 across the window; lx = 0 gives viewWidth / 2 and ly = 1
		// gives row 0 at the top.
		viewCoords[0] = (int)(viewWidth * ((lx/2.0f) + 0.5f));
		viewCoords[1] = (int)(viewHeight * (0.5f - ly/2.0f));
	
	}



	/////////////////////////////////
	// angleToPanoramaUv
	/////////////////////////////////
	
	private void angleToPanoramaUv(float yaw, float pitch, float[] uvCoords)
	{
		
		// A sphere maps yaw and pitch to u and v unchanged, so its v is linear in the angle.
		if (panoramaType == 90)
		{
			// Spherical pano
			
			uvCoords[0] = yaw;
			uvCoords[1] = pitch;
		}
		else
		{
			// Cylindrical pano
			
			uvCoords[0] = yaw;
			// Cylindrical v is tan(pitch) within the latitude limits. Past a limit, v keeps
			// growing with the cotangent, so pitches up to the pole map beyond ±tanMax without
			// becoming infinite. uvToAngles inverts this piece by piece.
			float tanMax = (float)Math.tan(maxLatitude);
			
			if (pitch > maxLatitude) {
				// Example with maxLatitude 1.0 (tanMax 1.557): pitch 1.2 gives 1.557 + 1 - 1.557 *
				// tan(0.371) = 2.0, and pitch HALF_PI gives 2.557, a finite end value.
				uvCoords[1] = tanMax + 1.0f - tanMax * (float)Math.tan(HALF_PI - pitch);
			} else if (pitch < -maxLatitude) {
				uvCoords[1] = -tanMax - (1.0f - tanMax * (float)Math.tan(HALF_PI + pitch));
			} else {
				uvCoords[1] = (float)Math.tan(pitch);
			}
			
		}
		
	}



	/////////////////////////////////
	// blendPixels
	/////////////////////////////////

	// Blend two pixels; the top three bits of the 16-bit weight pick the mix
	
	static int blendPixels(int firstPixel, int secondPixel, int weight)
	{
		int result;

		// weight >> 13 keeps the top three bits of a 16-bit fraction and yields 0 to 7; for
		// example 0x8000 gives 4, an even mix, and 0x4000 gives 2, a 3:1 mix.
		switch (weight >> 13) {
		case 0:
			return firstPixel;

		case 1:
		case 2:
			// Shifting each pixel right before masking with 0x3F3F3F3F keeps each channel inside
			// its own byte, so sums cannot carry into the next channel; 3 * 63 + 63 = 252 fits.
			// Alpha is then forced opaque.
			result = 3 * ((firstPixel >> 2) & 0x3F3F3F3F) + ((secondPixel >> 2) & 0x3F3F3F3F) | 0xFF000000;
			break;

		case 3:
		case 4:
			// The 50/50 case halves both pixels per channel with the 0x7F mask, so the largest
			// sum, 127 + 127 = 254, still fits in a byte.
			result = ((firstPixel >> 1) & 0x7F7F7F7F) + ((secondPixel >> 1) & 0x7F7F7F7F) | 0xFF000000;
			break;

		case 5:
		case 6:
			result = ((firstPixel >> 2) & 0x3F3F3F3F) + 3 * ((secondPixel >> 2) & 0x3F3F3F3F) | 0xFF000000;
			break;

		default:
			return secondPixel;
		}

		return result;
	}

	/////////////////////////////////
	// zoomOut
	/////////////////////////////////
	
	public void zoomOut() {
		
		// Step is proportional to the current field of view
		float dFov = (float) -1.0;
		float speed = (float) 0.03;

		manual = true;
		
		float fovStart = getFov();
		// The step is 0.03 * 2.25 = 0.0675 times the current field of view, so the change stays
		// proportional; fov 1.0 becomes 0.9325 here, before setFov applies its limits.
		setFov(fovStart + dFov * (speed * (fovStart * 1.5f * 1.5f)));
		
		repaintNeeded = true;
				
	}
	
	/////////////////////////////////
	// zoomIn
	/////////////////////////////////
	
	public void zoomIn() {
		
		float dFov = (float) 1.0;
		float speed = (float) 0.03;

		manual = true;
		
		float fovStart = getFov();
		// Same proportional step as zoomOut with the sign reversed; fov 1.0 becomes 1.0675, then
		// setFov clamps it.
		setFov(fovStart + dFov * (speed * (fovStart * 1.5f * 1.5f)));
		
		repaintNeeded = true;
		
	}
	

	/////////////////////////////////
	// buildVertexRow
	/////////////////////////////////
	
	private void buildVertexRow(Vertex vertex[], int row)
	{
		int outpos;
		float uvIndex, rowPos, lat, angle, sinLat;
		float latA, latB;

		outpos = 0;
		// Row index in the tile grid of the current level; the last row is capped at tilesPerCol
		// so a fractional last row still ends at the image edge.
		rowPos = row + firstRow;

		if (rowPos > tilesPerCol) {
			rowPos = tilesPerCol;
		}

		// Fills lastCol - firstCol + 1 vertices. Index 0 to 2 hold a direction in world space, 3
		// and 4 the image u and v, and 5 to 7 are cleared for transformVertices.
		if (panoramaType == 90) {
			
			// Spherical panorama
			
			lat = HALF_PI - (maxLatitude + (minLatitude - maxLatitude) * rowPos / tilesPerCol);
			
			// lat is the angle from the +y axis: rowPos 0 gives HALF_PI - maxLatitude (0 for a
			// full sphere, the top pole), and rowPos = tilesPerCol gives HALF_PI - minLatitude.
			if (lat > PI) {
				lat = PI;
			}
			
			// Scaling the horizontal components by sin(lat) puts each vertex on the unit sphere,
			// with y = cos(lat).
			sinLat = (float)Math.sin(lat);
			
			for (int i = firstCol; i <= lastCol; i++) {
				
				uvIndex = i;
				
				// An empty yaw range means a full panorama, so the columns span 2π; otherwise they
				// span minYaw to maxYaw.
				if ((maxYaw - minYaw) < 0.001f) {
					angle = TWO_PI * uvIndex / tilesPerRow;					
				} else {
					angle = minYaw + (maxYaw - minYaw) * uvIndex / tilesPerRow;
				}
				
				if (angle > TWO_PI) {
					angle = TWO_PI;
				}

				// clamp keeps the angle within ±2π, so a grid column past the image edge reuses
				// the edge direction.
				angle = clamp(angle, -TWO_PI, TWO_PI);
				
				// At yaw 0 the vertex is (0, cos lat, sin lat); transformVertices rotates it so
				// that +z points along the view.
				vertex[outpos].coords[0] = -sinLat * (float)Math.sin(angle);
				vertex[outpos].coords[1] = (float)Math.cos(lat);
				vertex[outpos].coords[2] = sinLat * (float)Math.cos(angle);
				// u and v are the column and row as fractions of the whole level, clamped to 0 to
				// 1.
				vertex[outpos].coords[3] = clamp(uvIndex / tilesPerRow, 0.0f, 1.0f);
				vertex[outpos].coords[4] = clamp(rowPos / tilesPerCol, 0.0f, 1.0f);
				vertex[outpos].coords[5] = 0.0f;
				vertex[outpos].coords[6] = 0.0f;
				vertex[outpos].coords[7] = 0.0f;
				
				outpos++;
				
			}
			
		} else {
			
			// Cylindrical panorama
			latA = (float)Math.tan(minLatitude);
			// The cylinder has unit radius, so the height of a latitude is its tangent; rows run
			// from tan(maxLatitude) at row 0 down to tan(minLatitude).
			latB = (float)Math.tan(maxLatitude);
			
			for (int i = firstCol; i <= lastCol; i++) {
				
				uvIndex = i;
				
				if ((maxYaw - minYaw) < 0.001f) {
					angle = TWO_PI * uvIndex / tilesPerRow;
				} else {
					angle = minYaw + (maxYaw - minYaw) * uvIndex / tilesPerRow;
				}

				// Unlike the sphere branch, the angle is clamped to 0 to 2π here.
				angle = clamp(angle, 0.0f, TWO_PI);
				
				vertex[outpos].coords[0] = (float)-Math.sin(angle);
				// Example: latitudes ±0.8 give latB 1.03 and latA -1.03, so a middle row at rowPos
				// = tilesPerCol / 2 sits at height 0.
				vertex[outpos].coords[1] = latB + (latA - latB) * rowPos / tilesPerCol;
				vertex[outpos].coords[2] = (float)Math.cos(angle);
				vertex[outpos].coords[3] = clamp(uvIndex / tilesPerRow,0.0f, 1.0f);
				vertex[outpos].coords[4] = clamp(rowPos / tilesPerCol, 0.0f, 1.0f);
				vertex[outpos].coords[5] = 0.0f;
				vertex[outpos].coords[6] = 0.0f;
				vertex[outpos].coords[7] = 0.0f;
				
				outpos++;
				
			}
		
		}
			
	}
	
	
	/////////////////////////////////
	// screenToUV
	/////////////////////////////////
	
	private void screenToUV(int xScreen, int yScreen, float[] uvCoords)
	{
	
		// Viewing angles along horizontal and vertical plane
		float xAngle, yAngle, yawT, pitchT;

		// Pick point
		float xPick, yPick;

		// scale to 0...1
		xPick = (xScreen/viewWidth);
		// The pixel position is scaled to 0..1 across the view rectangle; xPick 0.5 is the centre
		// column.
		yPick = (yScreen/viewHeight);

		// half field-of-view angles
		yAngle = fov * 0.5f;
		// yAngle is half the field of view vertically, and xAngle is that half angle scaled by the
		// aspect ratio.
		xAngle = yAngle * halfWidth / halfHeight;

		// normalize to -1...1 around the center
		xPick = (xPick - 0.5f) * 2.0f;
		// Positions within 0.005 of the centre snap to exactly 0, so the centre ray keeps the
		// view's own yaw and pitch.
		if (xPick < 0.005 && xPick > -0.005)
			xPick = 0.0f;

		// Screen y grows downward, so it is flipped to make positive yPick point up.
		yPick = (0.5f - yPick) * 2.0f;
		if (yPick < 0.005 && yPick > -0.005)
			yPick = 0.0f;

		// Rotate the pick ray by the view pitch
		float cosPitch = this.cosPitch;
		float sinPitch = this.sinPitch;
		float tempViewAngle, xPan, yPan, zPan, ppitch, pyaw;

		// The ray (1, tan(yAngle) * yPick, tan(xAngle) * xPick) is rotated by the view pitch; at
		// the centre xPan = cosPitch and yPan = sinPitch.
		tempViewAngle = (float)Math.tan(yAngle);
		xPan = cosPitch - tempViewAngle * yPick * sinPitch;
		yPan = sinPitch + tempViewAngle * yPick * cosPitch;

		// zPan is the sideways component; it is not changed by the pitch rotation.
		zPan = (float)Math.tan(xAngle) * xPick;

		// Yaw offset of the pick ray
		if (xPan < EPSILON && xPan > -EPSILON) {
			pyaw = 0.0f;
		} else if (xPan < 0) {
			// atan only returns -π/2 to π/2, so a ray with negative xPan, pointing behind the
			// pitch plane, gets π added to reach the other half.
			pyaw = (float)Math.atan(zPan / xPan) + PI;
		} else {
			pyaw = (float)Math.atan(zPan / xPan);
		}

		// Pitch of the pick ray
		tempViewAngle = xPan / (float)Math.cos(pyaw);
		
		// When the horizontal length is near 0 the ray points straight up or down, so the pitch is
		// set to ±HALF_PI instead of dividing by almost 0.
		if (tempViewAngle < EPSILON && tempViewAngle > -EPSILON) {
			if (yPan > 0) {
				ppitch = HALF_PI;
			} else {
				ppitch = -HALF_PI;
			}
		} else {
			// Centre ray trace: pyaw 0 and tempViewAngle = cosPitch, so ppitch = atan(sinPitch /
			// cosPitch), the view pitch.
			ppitch = (float)Math.atan(yPan / tempViewAngle);
		}

		// Latitude and longitude
		yawT = pyaw + yaw;
		// yawT adds the view yaw to the ray's yaw offset, giving the world yaw of the pixel.
		pitchT = ppitch;

		// Clamp latitude and longitude
		if (pitchT <= minLatitude) {
			// A pitch past a latitude limit is folded back over it; pitch 1.8 with maxLatitude
			// HALF_PI becomes π - 1.8 = 1.34.
			pitchT = -pitchT - PI;
		} else if (pitchT > maxLatitude) {
			pitchT = PI - pitchT;
		}
		
		// Yaw wrapping into 0 to 2π applies only to full panoramas; partial ones keep the raw yaw
		// so it can fall outside the range.
		if ((maxYaw - minYaw) < 0.001f) {
			
			if (yawT < 0) {
				yawT += TWO_PI;
			} else if (yawT > TWO_PI) {
				yawT = yawT - TWO_PI;
			}
			
		}

		// Latitude and longitude to panorama UV

		float panoUV[] = new float[2];
		// The pixel's angles become panorama u and v in the same units that the range corners are
		// computed in just below.
		angleToPanoramaUv(yawT, pitchT, panoUV);

		float topLeft[] = new float[2];
		float bottomRight[] = new float[2];

		// A full panorama takes its horizontal span as 0 to 2π, a partial one as minYaw to maxYaw,
		// and both span minLatitude to maxLatitude.
		if ((maxYaw - minYaw) < 0.001f) {
			angleToPanoramaUv(0.0f, minLatitude, topLeft);
			angleToPanoramaUv(TWO_PI, maxLatitude, bottomRight);
		} else {
			angleToPanoramaUv(minYaw, minLatitude, topLeft);
			angleToPanoramaUv(maxYaw, maxLatitude, bottomRight);
		}

		// Crop to panorama's actual size
		if (Math.abs (bottomRight[0] - topLeft[0]) > 0.000001f) {
			// u becomes the fraction across the range; v is measured from the maxLatitude end, so
			// the top of the image is v = 0. Example: span 0 to 2π with yawT π gives u = 0.5.
			uvCoords[0] = (panoUV[0] - topLeft[0]) / (bottomRight[0] - topLeft[0]);
			uvCoords[1] = (bottomRight[1] - panoUV[1]) / (bottomRight[1] - topLeft[1]);
		} else {
			// If the horizontal span is degenerate the raw panorama values are passed through
			// unscaled.
			uvCoords[0] = panoUV[0];
			uvCoords[1] = panoUV[1];
		}

	}


	/////////////////////////////////
	// renderVisibleTiles
	/////////////////////////////////

	private void renderVisibleTiles() {
		// Builds the vertex grid for rows firstRow to lastRow and columns firstCol to lastCol and
		// draws one textured quad per cell. Each row is projected once and reused by the next cell
		// row.
		Vertex oldRow[];
		Vertex curRow[];

		// Sanity check

		if (lastRow - firstRow <= 0)
			return;

		// A grid needs at least two vertex rows and two columns to form a quad, so an empty range
		// draws nothing.
		if (lastCol - firstCol <= 0)
			return;

		// Preprocess vertices

		oldRow = rowA;
		// oldRow is the vertex row above and curRow the one below; both are rebuilt each pass from
		// the shared rowA and rowB.
		curRow = rowB;

		// transformVertices is given the column difference and loops inclusively, so it processes
		// every vertex that buildVertexRow wrote.
		buildVertexRow(oldRow, 0);
		transformVertices(oldRow, lastCol - firstCol);


		// Iteration i draws the quads between vertex rows i and i + 1.
		for (int i = 0; i < (lastRow - firstRow); i++) {


			// Only the new lower row is built and projected each iteration; the upper row carries
			// over from the previous iteration.
			buildVertexRow(curRow, i + 1);
			transformVertices(curRow, lastCol - firstCol);

			
			//Subdivide into quads
			for (int j = 0; j < (lastCol - firstCol); j++) {

				/////////////////////////////
				//Near-plane culling
				/////////////////////////////

				if (curRow[j].coords[7] < 0.01f)
					continue;

				// A quad with any corner behind or almost on the eye plane (z below 0.01) is
				// skipped, because transformVertices leaves such corners unprojected.
				if (curRow[j + 1].coords[7] < 0.01f)
					continue;

				if (oldRow[j].coords[7] < 0.01f)
					continue;

				if (oldRow[j + 1].coords[7] < 0.01f)
					continue;

				//////////////////////////////////////
				//Left, right, bottom, top clipping
				//////////////////////////////////////

				// Left, right

				if (curRow[j].coords[5] > 1.0f &&
					curRow[j + 1].coords[5] > 1.0f &&
					oldRow[j].coords[5] > 1.0f &&
					oldRow[j + 1].coords[5] > 1.0f)
					continue;

				// A quad is dropped only if all four corners lie beyond the same side of the -1 to
				// 1 projected range; a quad that crosses the edge is kept and clipped by
				// rasterizeQuad and drawSpan.
				if (curRow[j].coords[5] < -1.0f &&
					curRow[j + 1].coords[5] < -1.0f &&
					oldRow[j].coords[5] < -1.0f &&
					oldRow[j + 1].coords[5] < -1.0f)
					continue;

				// Top

				if (curRow[j].coords[6] > 1.0f &&
					curRow[j + 1].coords[6] > 1.0f &&
					oldRow[j].coords[6] > 1.0f &&
					oldRow[j + 1].coords[6] > 1.0f)
					continue;

				// Bottom

				if (curRow[j].coords[6] < -1.0f &&
					curRow[j + 1].coords[6] < -1.0f &&
					oldRow[j].coords[6] < -1.0f &&
					oldRow[j + 1].coords[6] < -1.0f)
					continue;

				/////////////////////////////
				// Form quad and rasterize and texture map
				/////////////////////////////

				quad.corners[0][0] = curRow[j].coords[5];			// 0 x
				// Corners 0 and 1 come from the lower row and 2 and 3 from the upper row, going
				// around the quad so that rasterizeQuad can walk its edges in order.
				quad.corners[0][1] = curRow[j].coords[6];			// 0 y
				quad.corners[1][0] = curRow[j + 1].coords[5];		// 1 x
				quad.corners[1][1] = curRow[j + 1].coords[6];		// 1 y
				quad.corners[2][0] = oldRow[j + 1].coords[5]; 		// 2 x
				quad.corners[2][1] = oldRow[j + 1].coords[6];		// 2 y
				quad.corners[3][0] = oldRow[j].coords[5]; 			// 3 x
				quad.corners[3][1] = oldRow[j].coords[6];			// 3 y

				// The key starts at the current level and this cell's grid column and row; with
				// 32-pixel quads, two columns and two rows share one 64-pixel tile, so 7 / 2 = 3.
				tileKey[0] = currentLevel;
				tileKey[1] = j + firstCol;
				tileKey[2] = i + firstRow;
				// 32 x 32 quads: two quads per 64 x 64 tile
				if (tileSize == 32) {
					tileKey[1] = (tileKey[1]/2);
					tileKey[2] = (tileKey[2]/2);
				}

				// Get tile for quad
				int tileCol = tileKey[1];
				int tileRow = tileKey[2];

				// Tiles are loaded only when the user is not dragging and loading is not
				// suppressed, so a drag draws from whatever the source can supply without loading.
				rgbPixels = tileSource.fetchTile(tileKey,
					!dragging && !suppressTiles);

				// Keep doing this until all tiles are loaded

				if (tileKey[3] == 2)
					needsTileUpdate = true;

				// Find sub-rectangle of current selection

				computeTileUv (quad, tileKey, tileCol, tileRow);

				// computeTileUv fits the quad to the whole tile, and adjustSeams then narrows it
				// to the half of the tile that a 32-pixel quad covers.
				if (tileSize < 64)
					adjustSeams(quad, tileKey, j + firstCol, i + firstRow);

				// Render quad

				rasterizeQuad(quad);
			}

			// Toggle rows

			if ((i & 1) == 0) {
				// Swaps the roles after each row so that the row just drawn as the lower one
				// becomes the next upper one: after even i, rowB is the upper and rowA is rebuilt.
				oldRow = rowB;
				curRow = rowA;
			} else {
				oldRow = rowA;
				curRow = rowB;
			}

		}

	}


	/////////////////////////////////
	// rasterizeQuad
	/////////////////////////////////

	private void rasterizeQuad (Quad quad) {

		// Fills a four-corner polygon in pixelBuffer by walking its left and right edges down from
		// the topmost corner and drawing one span per scanline.
		int numVertices = 4;
		// u and v are scaled by 63 so that 0..1 covers texel indices 0..63 of a 64-pixel tile.
		float uRange = 63.0f, vRange = 63.0f;

		// Large sentinels so that the first corner always replaces the start and end bounds.
		float yStart = 1000000.0f;
		float xStart = 1000000.0f;
		float yEnd = -1000000.0f;
		float xEnd = -1000000.0f;
		int topCorner = 0;

		// Form screen coordinates and scale U,V to tile pixels

		for (int cury = 0; cury < numVertices; cury++) {
			// Maps projected x from -1..1 to pixels; with halfWidth 200, -1 becomes 0 and 1
			// becomes 400. y is negated so that +1 maps to the top row.
			quad.corners[cury][0] = quad.corners[cury][0] * halfWidth + halfWidth;
			quad.corners[cury][1] = - quad.corners[cury][1] * halfHeight + halfHeight;
			quad.corners[cury][2] = quad.corners[cury][2] * uRange;
			quad.corners[cury][3] = quad.corners[cury][3] * vRange;

			// find left-most and right-most screen edges in quad

			if (quad.corners[cury][0] < xStart) {
				xStart = quad.corners[cury][0];
			}
			if (quad.corners[cury][0] > xEnd) {
				xEnd = quad.corners[cury][0];
			}

			// find top-most vertex in quad for rasterization

			if (quad.corners[cury][1] < yStart) {
				// The corner with the smallest screen y starts both edge walks; on ties the first
				// such corner is kept.
				yStart = quad.corners[cury][1];
				topCorner = cury;
			}
			if (quad.corners[cury][1] > yEnd)
				yEnd = quad.corners[cury][1];
		}

		// Check off screen...
		if (xStart > viewWidth)
			return;
		// The quad is skipped if its bounding box lies entirely outside the view.
		if (yStart > viewHeight)
			return;
		if (xEnd < 0)
			return;
		if (yEnd < 0)
			return;

		// Walk the edges down from the top vertex

		int curRightEdge = topCorner;	// Follow right edge (forwards)
		// The left edge walks the corners backwards and the right edge walks them forwards; the
		// two walks meet at the bottom corner.
		int curLeftEdge = topCorner;	// Follow left edge (backwards)
		int edgesLeft = numVertices;

		// yBuf is the first scanline whose centre (y + 0.5) is at or below the top corner; top y
		// 10.2 gives 9.7 and then 10, while top y 10.7 gives 11.
		float startY = yStart - 0.5f;
		int yBuf = (int)startY;
		if (startY > 0)
			yBuf++;

		int yRight;
		// Setting both edge ends above yBuf forces each inner loop to load its first edge straight
		// away.
		int yLeft = yRight = yBuf - 1;
		// Scanlines are limited to the buffer height, and drawSpan limits the columns.
		int yMaxVal = pixelBuffer.height;

		// edgesLeft counts the four edges of the quad; each edge load uses one, so the walk stops
		// after the last edge.
		while (edgesLeft > 0) {

			// Next left edge?
			while (yLeft <= yBuf && edgesLeft > 0) {

				// The edge is taken from the current corner to the previous one (wrapping from 0
				// to 3) and stepped to the current scanline centre.
				edgesLeft--;

				// Horizontal edges end at once: their end y is not below yBuf, so the loop moves
				// on to the next corner.
				int nextcy = curLeftEdge - 1;
				if (nextcy < 0)
					nextcy = numVertices - 1;

				computeEdgeStep (
					quad.corners[curLeftEdge], // From vertex
					quad.corners[nextcy], // To vertex
					leftEdge, // dest
					leftStep, // step
					yBuf);
				// yLeft is the first scanline not covered by this edge; the decrement for negative
				// values makes the int cast round down there too.
				float newY = quad.corners[nextcy][1] + 0.5f;
				yLeft = (int)newY;
				if (newY < 0) {
					yLeft--;
				}
				curLeftEdge = nextcy;
			}

			// Next right edge?
			while (yRight <= yBuf && edgesLeft > 0) {

				edgesLeft--;

				// The right edge uses the next corner, wrapping from 3 to 0.
				int nextcy = curRightEdge + 1;
				if (nextcy >= numVertices)
					nextcy = 0;

				computeEdgeStep (
					quad.corners[curRightEdge], // From vertex
					quad.corners[nextcy], // To vertex
					rightEdge, // dest
					rightStep, // step
					yBuf);
				// Same rounding as for the left edge, giving the scanline where the right edge
				// ends.
				float newY = quad.corners[nextcy][1] + 0.5f;
				yRight = (int)newY;
				if (newY < 0) {
					yRight--;
				}
				curRightEdge = nextcy;
			}

			// Scan between edges

			while (yBuf < yLeft && yBuf < yRight && yBuf < yMaxVal) {

				// Scanlines above the buffer are stepped through but not drawn, so edge values
				// stay correct when drawing resumes at row 0.
				if (yBuf >= 0) {

					// Draw scanline

					if (leftEdge[0] < rightEdge[0]) {
						// Left and right are ordered by current x because, after projection, the
						// backward walk is not always the screen-left edge.
						drawSpan (yBuf, leftEdge, rightEdge);
					} else {
						drawSpan (yBuf, rightEdge, leftEdge);
					}
				}

				// Both edges move down one scanline together, in x, u and v.
				yBuf++;

				// Increment interpolated edge values

				leftEdge[0] += leftStep[0];
				// Adding the per-scanline step keeps each edge sampled at the next pixel centre.
				rightEdge[0] += rightStep[0];
				leftEdge[1] += leftStep[1];
				rightEdge[1] += rightStep[1];
				leftEdge[2] += leftStep[2];
				rightEdge[2] += rightStep[2];

			}

			// Once the bottom of the buffer is reached, no further edge needs to be loaded.
			if (yBuf >= yMaxVal)
				break;

		}
	}


	/////////////////////////////////
	// initTileLevels
	/////////////////////////////////

	// Initialize tile levels from image properties
	private boolean initTileLevels()
	{
		int i;
		Dimension dim;

		// Reads the level sizes and tile grids once; after levelCount is set, later calls return
		// true without asking the source again.
		if (tileSource == null)
			return (false);

		if (levelCount > 0)
			return (true);

		// Get image information from header

		dim = new Dimension();
		// getSize fills dim and returns false while the image header is not yet available, so the
		// caller retries on a later frame.
		if (!tileSource.getSize(dim))
			return (false);

		sourceWidth = dim.width;
		sourceHeight = dim.height;
		// Level indices run from 0 to levelCount with levelCount the full resolution;
		// computeTileLevel halves the pixel width for each step down.
		levelCount = tileSource.getLevelCount();

		// Without at least one level there is nothing to draw, and prepareTiles will try again on
		// the next frame.
		if (levelCount <= 0)
			return (false);

		// Store sizes at each level

		for (i=levelCount; i >= 0; --i) {
			// Fills levelCount + 1 entries, so the arrays sized 32 hold at most 31 as levelCount.
			levelSizes[i] = tileSource.getLevelSize (i);
			tileSizes[i] = tileSource.getTileSize (i);
		}

		// Find maximum level with too few tiles

		currentLevel = levelCount;
		// Walks down from the finest level to the first whose tile grid is at most 16 tiles wide,
		// then steps back up one.
		while (currentLevel >= 0) {
			// Example with grid widths 64, 32, 16 at levels 6, 5, 4: levels 6 and 5 are passed,
			// level 4 stops the walk, and the level rises back to 5.
			if (tileSizes[currentLevel].width > 16) {
				currentLevel--;
				continue;
			}
			// If already the finest level is narrow enough, there is no finer level to step up to.
			if (currentLevel < levelCount)
				currentLevel++;
			break;
		}
		// minLevel is the coarsest level computeTileLevel may pick.
		minLevel = currentLevel;
		return (true);
	}


	/////////////////////////////////
	// getMinFov
	/////////////////////////////////
	
	public float getMinFov()
	{
		return minFov;
	}

	/////////////////////////////////
	// getFov
	/////////////////////////////////

	public float getFov()
	{
		return fov;
	}

	
	/////////////////////////////////
	// disableHotspots
	/////////////////////////////////

	public void disableHotspots()
	{
		
		// Turning hotspots off also clears the hover flag, so drags and clicks are no longer
		// treated as over a hotspot.
		overHotspot = false;
		
		hotspotsEnabled = false;
		
		// The player button state is updated only once the panel exists; initView creates it.
		if (player != null) {
			player.setButtonState(2,4);
		}
		
		// Redraw scene
		repaintNeeded = true;
		
	}

	/////////////////////////////////
	// newData
	/////////////////////////////////

	public void newData(int percent) {

		// The canvas is told when loading reports 100 percent; every report asks for a repaint.
		if (percent == 100) {
			canvas.onDocumentDone();
		}

		repaintNeeded = true;
	}
	
	/////////////////////////////////
	// moveCamera
	/////////////////////////////////
	
	private void moveCamera(int direction)
	{
		// Manual input stops auto-panning, since updateFrame only auto-pans while manual is false.
		manual = true;
		float angles[] = new float [3];
		float xspeed = 0.3f;
		float yspeed = 0.3f;
		float paramx = 0, paramy = 0;
		float viewfov = getFov();

		// Drag or key/button actions

		if (dragging) {
			
			// Offsets are taken from the press point, not the previous frame, so holding the mouse
			// still away from the press point keeps panning on every frame.
			float xdrag = dragX - lastX;
			float ydrag = lastY - dragY;
			// Dividing by the half size makes a drag to the window edge worth 1.
			float fx = xdrag / halfWidth;
			float fy = ydrag / halfHeight;

			// Signed square of the drag distance
			if (fx < 0) {
				// Squaring with the sign kept makes small drags slow and large ones fast; a
				// 100-pixel drag with halfWidth 200 gives 0.5, then 0.25.
				fx = fx * - fx;
			} else {
				fx = fx * fx;
			}

			if (fy < 0) {
				fy = fy * - fy;
			} else {
				fy = fy * fy;
			}

			// The squared drag times 0.3 times the fov in radians is added; 0.25 * 0.3 * 1.0 =
			// 0.075 rad of yaw, so panning slows as the view zooms in.
			angles = getViewAngles();
			angles[0] = angles[0] + fy * yspeed * viewfov;
			angles[1] = angles[1] + fx * xspeed * viewfov;
		}

		else {

			// DIR_STOP matches no case and adds nothing, which is how updateFrame calls this while
			// dragging.
			switch (direction) {
			case DIR_UP: paramy = paramy - 0.1f; break;
			case DIR_DOWN: paramy = paramy + 0.1f; break;
			case DIR_RIGHT: paramx = paramx + 0.1f; break;
			case DIR_LEFT: paramx = paramx - 0.1f; break;
			}

			// A keyed move is 0.1 times the field of view per call, applied to the angle pair as
			// shown.
			angles = getViewAngles();
			angles[0] += paramx * viewfov;
			angles[1] += paramy * viewfov;
		}

		// Update view angles, don't animate

		angles[2] = 0.0f;
		// Roll is reset to 0, and setViewAngles clamps the new angles to the configured limits.
		setViewAngles (angles);

		// Render it

		repaintNeeded = true;
		
	}


	/////////////////////////////////
	// computeEdgeStep
	/////////////////////////////////

	private void computeEdgeStep(float from[], float to[], float edge[],
		float step[], int topY)
	{
		float diffy, y;

		// Sets up interpolation of x, u and v along an edge per unit of screen y, starting at the
		// centre of scanline topY.
		diffy = (to[1] - from[1]);

		// A horizontal edge would divide by 0; a divisor of 1 keeps the values finite, and that
		// edge covers no scanlines anyway.
		if (diffy == 0.0f)
			diffy = 1.0f;

		// y is the distance from the start corner down to the first pixel centre; a corner at y
		// 10.2 with topY 10 gives 0.3.
		y = topY + 0.5f - from[1];

		// Example: from x 100 at y 10 to x 120 at y 30 the step is 1 pixel per line, so at y 10.5
		// the edge is at x 100.5.
		step[0] = (to[0] - from[0]) * (1.0f / diffy);
		edge[0] = from[0] + step[0] * y;

		step[1] = (to[2] - from[2]) * (1.0f / diffy);
		edge[1] = from[2] + step[1] * y;

		step[2] = (to[3] - from[3]) * (1.0f / diffy);
		edge[2] = from[3] + step[2] * y;

	}


	/////////////////////////////////
	// clearHotspot
	/////////////////////////////////

	public void clearHotspot(int i)
	{
		// The slot is cleared, and then the remaining slots are checked for any hotspot still
		// present.
		hotspots[i] = null;

		// Any remaining hotspot ends the method; only when all slots are empty is the player's
		// hotspot button locked.
		for (int j = hotspotCount - 1; j >= 0; --j) {
			if (hotspots[j] != null)
				return;
		}

		// No more active hotspots

		if (player != null)
			player.lockHotspotButton(1);
	}

	/////////////////////////////////
	// resetCamera
	/////////////////////////////////

	public void resetCamera()
	{
		// Applies the stored initial view and switches to mode 2 after the controller has rendered
		// it.
		setMode (3);
		float angles[] = new float [3];

		angles[0] = initialPitch;
		angles[1] = initialYaw;
		// setFov is called both before and after setViewAngles, because the yaw and pitch clamping
		// reads the current fov and the second call re-clamps with the new angles.
		setFov(initialZoom);

		setViewAngles (angles);
		setFov(initialZoom);
		setAutoSpeed(autoSpeed);

		// The controller renders before the player and this view switch modes.
		controller.render();

		if (player != null)
			player.setMode (2);

		setMode(2);
		repaintNeeded = true;
	}


	/////////////////////////////////
	// drawSpan
	/////////////////////////////////

	private void drawSpan(int y, float left[], float right[]) {

		float xOffset;
		int xstart, xend;

		// find leftmost pixel to draw to

		xOffset = left[0] - 0.5f;
		// xstart is the first pixel whose centre (x + 0.5) is at or right of the left edge: edge
		// 10.2 gives 9.7 and then 10, and edge 10.8 gives 11.
		xstart = (int)xOffset;

		// The increment applies only to positive offsets; the int cast already rounds negative
		// values up toward 0.
		if (xOffset > 0)
			xstart++;

		// find rightmost pixel to draw to

		xOffset = right[0] - 0.5f;
		// xend is the last pixel whose centre is at or left of the right edge; the decrement makes
		// the cast round down for negative values.
		xend = (int)xOffset;

		// A span narrower than one pixel centre ends with xstart > xend and draws nothing.
		if (xOffset < 0)
			xend--;

		// don't draw if line is empty

		if (xstart > xend)
			return;

		// clip span to screen

		if (xstart < 0)
			xstart = 0;

		// Only the column range is clipped here; rasterizeQuad has already limited the row.
		if (xend >= pixelBuffer.width)
			xend = pixelBuffer.width - 1;

		// u and v are spread over the unclipped width, so clipping the start at 0 does not stretch
		// the texture.
		float width = right[0] - left[0];

		if (width == 0.0f)
			width = 1.0f;

		// pre-step to the first pixel center
		float prestep = xstart + 0.5f - left[0];
		// prestep moves from the edge to the first pixel centre, so clipped spans start partway
		// along with the right u and v.
		float invWidth = 1.0f / width;

		// Per-pixel change in u and v across the span.
		scanStep[1] = (right[1] - left[1]) * invWidth;
		scanStep[2] = (right[2] - left[2]) * invWidth;
		scanPos[1] = left[1] + scanStep[1] * prestep;
		scanPos[2] = left[2] + scanStep[2] * prestep;

		// 16.16 fixed point texture coordinates
		int uint = (int)(scanPos[1] * 65536.0f);
		// u and v become 16.16 fixed point, so scanPos 10.25 gives 671744: texel 10 in the high
		// half and fraction 0x4000 in the low half.
		int vint = (int)(scanPos[2] * 65536.0f);
		int ustepint = (int)(scanStep[1] * 65536.0f);
		int vstepint = (int)(scanStep[2] * 65536.0f);

		// xlimit is one past the last pixel of the span.
		int xlimit = 1 + xend;
		// pixelBuffer is stored row by row, so row y starts at width * y.
		int rowStart = pixelBuffer.width * y;
		// Tile rows are 64 pixels wide
		int texelIndex = ((vint >>> 16) << 6) + (uint >>> 16);
		// The texel index is v * 64 + u, because each tile row is 64 pixels.
		int destIndex = rowStart + xstart;

		// Stops at 4096 = 64 * 64, the end of the tile, if u or v run past the tile.
		for (int xx = xstart; xx < xlimit && texelIndex < 4096; xx++) {

				// Filtering needs the texels to the right and below, so it is used only while u
				// and v are below 63; the last row and column fall back to the nearest texel.
				if (smooth && (uint >> 16) < 63 && (vint >> 16) < 63) {

					// The 16-bit fraction is the blend weight; blendPixels uses only its top three
					// bits, so the filter has five levels.
					int xFraction = uint & 0xFFFF;
					int tilePixels[] = this.rgbPixels;

					// Blend along u, then along v
					int topLeft     = blendPixels(tilePixels[texelIndex], tilePixels[texelIndex + 1], xFraction);
					int bottomLeft  = blendPixels(tilePixels[texelIndex + 64], tilePixels[texelIndex + 65], xFraction);

					// The two horizontal results are blended by the v fraction, giving bilinear
					// filtering from four texels.
					pixelBuffer.pixels[destIndex] = blendPixels(topLeft, bottomLeft, vint & 0xFFFF);
				}

				// Nearest neighbor
				else
				{
					// Nearest neighbour takes the texel at the integer parts of u and v.
					pixelBuffer.pixels[destIndex] = this.rgbPixels[texelIndex];
				}

				// Fixed-point addition walks across the texture without any float work per pixel.
				uint += ustepint;
				vint += vstepint;
				// The unsigned shift keeps the integer parts non-negative.
				texelIndex = ((vint >>> 16) << 6) + (uint >>> 16);
				destIndex++;
		}
	}


	/////////////////////////////////
	// setInitialView
	/////////////////////////////////

	public void setInitialView(float iyaw, float ipitch, float iroll, float fov)
	{
		// Only stored here; resetCamera and the auto-pan in updateFrame apply these values.
		initialYaw = iyaw;
		initialPitch = ipitch;
		initialRoll = iroll;
		initialZoom = fov;
	}

	/////////////////////////////////
	// onHotspotBounds
	/////////////////////////////////

	public void onHotspotBounds(int index, float left, float top, float right, float bottom) {}


	/////////////////////////////////
	// setMinFov
	/////////////////////////////////

	public void setMinFov(float fov, boolean zoomFit)
	{
		// Raising minFov does not change the current view unless zoomFit asks setFov to clamp it
		// again.
		minFov = fov;

		// Passing the current fov through setFov applies the new minimum right away.
		if (zoomFit)
			setFov (getFov());

		repaintNeeded = true;
	}


	/////////////////////////////////
	// setViewAngles
	/////////////////////////////////

	// Viewing angles in radians

	public void setViewAngles(float[] newAngles)
	{
		float halfFov;

		// Clamps the requested angles to the configured limits and caches their sines and cosines,
		// which toScreen, screenToUV and transformVertices read.
		pitch = newAngles[0];
		yaw = newAngles[1];
		roll = newAngles[2];
		halfFov = fov * 0.5f;
	
		// Clip yaw longitude

		if (Math.abs (clipMax - clipMin) > 0.001f)
			yaw = clamp (yaw, clipMin, clipMax);

		// Pitch is limited to straight up and straight down before the pitch limits below are
		// applied.
		if (pitch > HALF_PI)
			pitch = HALF_PI;

		if (pitch < -HALF_PI)
			pitch = -HALF_PI;

		// Clip latitude and longitude

		if ((maxYaw - minYaw) > 0.001f) {
			// For a partial panorama, yaw is kept so the half width of the view stays 0.1 rad
			// inside the ends. If the view is wider than the range, yaw falls back to the middle of
			// the range.
			float hfov = (halfFov*(halfWidth/halfHeight));
			if (yaw + hfov > maxYaw - 0.1f)
				yaw = (maxYaw - hfov) - 0.1f;
			if (yaw - hfov < minYaw + 0.1f)
				yaw = (minYaw + hfov) + 0.1f;
			if (yaw > maxYaw || yaw < minYaw)
				yaw = (maxYaw + minYaw) / 2;
		}

		// Yaw is wrapped into 0 to 2π; 7.0 becomes 0.717 and -0.5 becomes 5.78.
		while (yaw < 0)
			yaw = yaw + TWO_PI;

		while (yaw > TWO_PI)
			yaw = yaw - TWO_PI;

		// A pitch limit below straight up keeps the top of the view, pitch + fov / 2, 0.0001 below
		// maxPitch.
		if (maxPitch < HALF_PI) {

			if (pitch + halfFov > (maxPitch - 0.0001f))
				pitch = (maxPitch - halfFov) - 0.0001f;

		}

		// Same for the bottom: pitch - fov / 2 stays above minPitch; with minPitch -0.5 and fov
		// 0.6, pitch cannot go below -0.1999.
		if (minPitch > -HALF_PI) {
			if (pitch - halfFov < minPitch + 0.0001f)
				pitch = (minPitch + halfFov) + 0.0001f;
		}
		
		// Get trig functions
		this.cosYaw		= (float)Math.cos(yaw);
		// These cached values must be refreshed whenever the angles change, or the renderer would
		// draw the old view.
		this.sinYaw		= (float)Math.sin(yaw);
		this.cosPitch	= (float)Math.cos(pitch);
		this.sinPitch	= (float)Math.sin(pitch);
		this.cosRoll		= (float)Math.cos(roll);
		this.sinRoll		= (float)Math.sin(roll);

	}

	/////////////////////////////////
	// loadResource
	/////////////////////////////////

	public void loadResource(String resourcePath, boolean cached) {}


	/////////////////////////////////
	// setVariation
	/////////////////////////////////

	public void setVariation(String variation, boolean usePlayer) { }


	/////////////////////////////////
	// addViewLink
	/////////////////////////////////

	// Not used by the panorama view

	public void addViewLink(String destinationView, int from, int to, float focusedX, float focusedY, float radius, float alphaClicked, float alphaHover, int revealDistance, int align, boolean hoverOnly, float turnDuration, boolean fullscreenRedirect) {}


	/////////////////////////////////
	// configure
	/////////////////////////////////

	public void configure(String url, int pType, float minLat, float maxLat, float minYaw, float maxYaw, float minPitch, float maxPitch, float clipMin, float clipMax, float aSpeed, boolean showHotspots, boolean autoload)
	{

		// Stores the image address and the view limits; initView builds the tile source from
		// imageUrl later, so configure must run before it.
		imageUrl = url;
		autoLoad = autoload;
		panoramaType = pType;

		// Other panorama types only record an error, and they go on to be drawn as cylinders.
		if (panoramaType != 90 && panoramaType != 91) {
			showError("This player only supports", "Sphere and Cylinder Panoramas.");
		}

		autoSpeed = aSpeed;
		setAutoSpeed(autoSpeed);
		hotspotsEnabled = showHotspots;

		minLatitude = minLat;
		maxLatitude = maxLat;
		this.minYaw = minYaw;
		this.maxYaw = maxYaw;
		this.minPitch = minPitch;
		this.maxPitch = maxPitch;
		this.clipMin = clipMin;
		this.clipMax = clipMax;

		// Cylinder heights grow as tan(latitude), so the latitude is capped below ±HALF_PI to keep
		// the tangents used for v and the cylinder height finite.
		if (panoramaType == 91) {
			
			if (minLatitude < -1.4137167f) {
				minLatitude = -1.4137167f;
			}
			
			if (maxLatitude > 1.4137167f) {
				maxLatitude = 1.4137167f;
			}
			
		}

	}


	/////////////////////////////////
	// computeTileLevel
	/////////////////////////////////

	// Find tile level to draw

	private void computeTileLevel()
	{
		int i;

		// Images up to 3000 pixels wide use 32-pixel quads, so each 64-pixel tile is drawn as four
		// quads.
		if (sourceWidth <= 3000) {
			tileSize		= 32;
		} else {
			tileSize		= 64;
		}

		// Save current angles

		float angles[] = new float [3];
		float newAngles[] = new float [3];
		// The current angles are saved and the view is levelled to pitch 0 for the measurement;
		// they are restored at the end.
		angles = getViewAngles();

		// Level the view for the measurement

		newAngles[0] = 0.0f;
		// Pitch 0 measures the horizontal span where the view is widest, not a narrowed span near
		// a pole.
		newAngles[1] = angles[1];
		newAngles[2] = angles[2];
		// setViewAngles refreshes the cached trig values that screenToUV reads.
		setViewAngles(newAngles);

		// U,V coordinates of the viewport corners

		screenToUV(0, pixelBuffer.height - 1, bottomLeftUV);
		// The corners give the span in u across the view at the full image width.
		screenToUV(pixelBuffer.width, pixelBuffer.height, bottomRightUV);
		screenToUV(pixelBuffer.width, 0, topRightUV);

		screenToUV(0, 0, topLeftUV);

		float minU, maxU;

		// The left edge is the smaller u of the left corners and the right edge the larger u of
		// the right corners.
		minU = Math.min(topLeftUV[0], bottomLeftUV[0]);
		maxU = Math.max(bottomRightUV[0], topRightUV[0]);

		// adjust for the wrap-around seam

		if (Math.max(topLeftUV[0], bottomLeftUV[0]) - Math.min(topLeftUV[0], bottomLeftUV[0]) > 0.5f) {
			// A difference over 0.5 between two corners on one side means the 0/1 seam runs
			// between them, so the other value is the one just inside the view.
			minU = Math.max(topLeftUV[0], bottomLeftUV[0]);
		} else if (Math.max(bottomRightUV[0], topRightUV[0]) - Math.min(bottomRightUV[0], topRightUV[0]) > 0.5f) {
			maxU = Math.min(bottomRightUV[0], topRightUV[0]);
		}

		// clamp to tiles

		minU = clamp(minU, 0.0f, 1.0f);
		// minU > maxU after this means the view crosses the seam.
		maxU = clamp(maxU, 0.0f, 1.0f);

		float dU;

		if (minU > maxU) {
			// Across the seam the span is taken the long way round; minU 0.9 and maxU 0.1 give 0.2
			// of the width.
			dU = (maxU - minU + 1) * sourceWidth;
		} else {
			dU = (maxU - minU) * sourceWidth;
		}

		// Find smallest node size larger than smoothing factor

		currentLevel = levelCount;
		
		// If the view already shows fewer source pixels than viewWidth * smoothing, the finest
		// level is kept.
		if (dU > viewWidth * smoothing) {

			for (i = levelCount; i >= 3; --i)
			{

				// Example: sourceWidth 8000 with a span of 0.2 gives dU 1600; with viewWidth 400
				// the threshold is 280. dU halves to 800, 400 and 200, and when 200 < 280 the
				// level is set back one step to where dU was 400.
				if (dU < viewWidth * smoothing) {
					if (i < levelCount) {
						currentLevel = i + 1;
					}
					break;
				}

				// Each coarser level has half the pixels, so the visible width halves too.
				dU /= 2.0f;

				// The search stops at minLevel even if the image is still denser than the
				// threshold there.
				if (i == minLevel) {
					currentLevel = i;
					break;
				}

				// tileSize doubles per coarser level but is clamped to 32..64 after the loop.
				tileSize *= 2;
				currentLevel = i - 1;
			}

			// Any doubling from the loop is limited here, so tileSize leaves this method as 32 or
			// 64.
			tileSize = clampInt(tileSize, 32, 64);

		}

		// Compute tiles per row and column at this level

		tilesPerCol = (levelSizes[currentLevel].height / 64.0f);
		// Grid size in 64-pixel tiles, fractional at a partial edge; height 1000 gives 15.625
		// rows.
		tilesPerRow = (levelSizes[currentLevel].width / 64.0f);

		// 32-pixel quads: twice as many per row and column

		if (tileSize == 32) {
			// 32-pixel quads double the grid, so that 15.625 becomes 31.25.
			tilesPerCol *= 2.0f;
			tilesPerRow *= 2.0f;

		}

		// The saved view is put back, which also restores the cached trig values.
		setViewAngles(angles);

	}
	

	/////////////////////////////////
	// adjustSeams
	/////////////////////////////////

	private void adjustSeams(Quad quad, int tileKey[], int col, int row) {
		
		// Narrows the tile's texture range to the half that one 32-pixel quad covers, using the
		// quad's grid column and row before halving.
		float tileSeamAdjust = 0;

		// 64-pixel quads cover whole tiles, so nothing is narrowed for them.
		if (tileSize == 32) {

			// power of 2 for the level difference

			tileSeamAdjust = (0.5f / (float) Math.pow (2, (currentLevel - tileKey[0])));

			// At the same level the adjustment is 0.5; each level of difference between the
			// current level and the fetched tile halves it, to 0.25, then 0.125.
			if ((col & 0x1) == 1) {	// will be 1 if odd

				// Column is odd, shift the left edge into the right half of the tile

				quad.corners[0][2] = quad.corners[0][2] + tileSeamAdjust;
				quad.corners[3][2] = quad.corners[3][2] + tileSeamAdjust;

			} else {

				// Column is even, limit the right edge to the left half of the tile

				if (quad.corners[1][2] > quad.corners[0][2] + tileSeamAdjust) {
					// An even column keeps the left half: the right-hand u values are limited to
					// the left u plus the adjustment, so 0..1 becomes 0..0.5.
					quad.corners[1][2] = quad.corners[0][2] + tileSeamAdjust;
					quad.corners[2][2] = quad.corners[0][2] + tileSeamAdjust;
				}
			}

			// Rows follow the same rule with corners 2 and 3 on the upper side: an odd row moves
			// its upper v down by the adjustment.
			if ((row & 0x1) == 1) 	// will be 1 if odd

			{

				// Row is odd, shift the top edge into the lower half of the tile

				quad.corners[2][3] = quad.corners[2][3] + tileSeamAdjust;
				quad.corners[3][3] = quad.corners[3][3] + tileSeamAdjust;

			} else {

				// Row is even, limit the bottom edge to the upper half of the tile

				if (quad.corners[0][3] > quad.corners[2][3] + tileSeamAdjust) {
					// An even row limits the lower v to the upper v plus the adjustment.
					quad.corners[0][3] = quad.corners[2][3] + tileSeamAdjust;
					quad.corners[1][3] = quad.corners[2][3] + tileSeamAdjust;
				}
			}
		}
	}


	/////////////////////////////////
	// computeTileUv
	/////////////////////////////////

	private void computeTileUv (Quad quad, int tileKey[], int col, int row) {

		// Find tile UV coordinates within source image
		// Check if tile is corner row and/or column

		int cornerRow = 0;
		// Sets each corner's u and v within the fetched tile, as 0..1 fractions that rasterizeQuad
		// later scales to texels.
		int cornerCol = 0;

		// The last tile column and row may be partial, so they are marked for special texture
		// ranges.
		if (col == tileSizes[currentLevel].width - 1)
			cornerCol = 1;

		if (row == tileSizes[currentLevel].height - 1)
			cornerRow = 1;

		// Tile is at requested level

		if (tileKey[0] == currentLevel) {

			// When the requested level was fetched, the quad spans the tile with v = 0 on the
			// upper corners 2 and 3.
			quad.corners[0][2] = 0.0f;

			if (cornerRow == 1 && (levelSizes[currentLevel].height & TILE_MASK) > 0) {
				// A partial last row uses only its filled height: level height 1000 gives 1000 &
				// 63 = 40 rows, so v ends at 0.625.
				quad.corners[0][3] = (levelSizes[currentLevel].height & TILE_MASK) / 64.0f;
			} else {
				quad.corners[0][3] = 1.0f;
			}

			if (cornerCol == 1 && (levelSizes[currentLevel].width & TILE_MASK) > 0) {
				// A partial last column ends one texel (0.015625 = 1/64) short of its filled
				// width, so filtering does not read past the image.
				quad.corners[1][2] = (levelSizes[currentLevel].width & TILE_MASK) / 64.0f - 0.015625f;
			} else {
				quad.corners[1][2] = 1.0f;
			}

			// The corners are completed as a rectangle from the two values set above.
			quad.corners[1][3] = quad.corners[0][3];
			quad.corners[2][2] = quad.corners[1][2];
			quad.corners[2][3] = 0.0f;
			quad.corners[3][2] = 0.0f;
			quad.corners[3][3] = 0.0f;

		}

		// Tile comes from a lower resolution level
		else if (tileKey[0] < currentLevel) {

			// A tile from a coarser level covers a larger area, so both the tile and this quad are
			// placed as fractions of the full image and the overlap is mapped into the tile.
			float fullHeight = levelSizes[levelCount].height;
			float fullWidth = levelSizes[levelCount].width;
			float levelHeight = levelSizes[currentLevel].height;
			float levelWidth = levelSizes[currentLevel].width;
			float tileLevelHeight = levelSizes[tileKey[0]].height;
			float tileLevelWidth = levelSizes[tileKey[0]].width;

			// Scale factors from each level's pixels to full-image pixels.
			float levelScaleX = fullWidth / levelWidth;
			float levelScaleY = fullHeight / levelHeight;
			float tileScaleX = fullWidth / tileLevelWidth;
			float tileScaleY = fullHeight / tileLevelHeight;

			// Bounds of the fetched tile, relative to the full image
			float tileLeft = tileKey[1] * 64.0f * tileScaleX / fullWidth;
			// Example: full width 4096 and tile level width 1024 make the scale 4, so tile column
			// 1 covers 64 * 4 / 4096, from 0.0625 to 0.125.
			float tileTop = tileKey[2] * 64.0f * tileScaleY / fullHeight;
			float tileRight = (tileKey[1] + 1) * 64.0f * tileScaleX / fullWidth;
			float tileBottom = (tileKey[2] + 1) * 64.0f * tileScaleY / fullHeight;

			// Bounds of this quad, relative to the full image
			float quadLeft = col * 64.0f * levelScaleX / fullWidth;
			// With the current level at full size, quad column 5 spans 5 * 64 / 4096 = 0.078125 to
			// 0.09375.
			float quadTop = row * 64.0f * levelScaleY / fullHeight;
			float quadRight = (col + 1) * 64.0f * levelScaleX / fullWidth;
			float quadBottom = (row + 1) * 64.0f * levelScaleY / fullHeight;

			// The last column and row extend to the image edge.
			if (cornerCol == 1)
				quadRight = 1.0f;

			if (cornerRow == 1)
				quadBottom = 1.0f;

			// The quad is clamped into the tile, and its end is kept no smaller than its start.
			float startX = clamp(quadLeft, tileLeft, tileRight);
			float startY = clamp(quadTop, tileTop, tileBottom);
			float endX = clamp(quadRight, startX, tileRight);
			float endY = clamp(quadBottom, startY, tileBottom);

			// Tile-local u is (0.078125 - 0.0625) / 0.0625 = 0.25 at the start and 0.5 at the end
			// in the example above.
			quad.corners[3][2] = (startX - tileLeft) / (tileRight - tileLeft);
			quad.corners[3][3] = (startY - tileTop) / (tileBottom - tileTop);
			quad.corners[2][2] = (endX - tileLeft) / (tileRight - tileLeft);

			// If the coarser level's last tile is partial, the right u is set to its filled width
			// less 1.5 texels, and never below 0.
			if (cornerCol == 1 && (levelSizes[tileKey[0]].width & TILE_MASK) > 0) {

				quad.corners[2][2] = ((levelSizes[tileKey[0]].width & TILE_MASK) - 1.5f) / 64.0f;

				if (quad.corners[2][2] < 0)
					quad.corners[2][2] = 0;

			}

			// As in the same-level case, corners 2 and 3 share the upper v and corners 0 and 1 the
			// lower v.
			quad.corners[2][3] = quad.corners[3][3];
			quad.corners[1][3] = (endY - tileTop) / (tileBottom - tileTop);
			quad.corners[1][2] = quad.corners[2][2];
			quad.corners[0][2] = (startX - tileLeft) / (tileRight - tileLeft);
			quad.corners[0][3] = quad.corners[1][3];

		}

	}


	/////////////////////////////////
	// setFov
	/////////////////////////////////

	public void setFov(float viewfov) {

			// Applies limits in order: minFov, 2.094, the latitude span, the pitch span, then the
			// horizontal checks from the aspect ratio, with each later step able to narrow it
			// further.
			fov = viewfov;

			if (fov < minFov)
				fov = minFov;

			// 2.094 is the largest vertical field of view allowed.
			if (fov > 2.094f)
				fov = 2.094f;

			// Clip FOV to limits

			if (fov > maxLatitude - minLatitude - EPSILON)
				fov = maxLatitude - minLatitude - EPSILON;

			// The view may not be taller than the configured latitude or pitch spans, less
			// EPSILON.
			if (fov > (maxPitch - minPitch) - EPSILON)
				fov = (maxPitch - minPitch) - EPSILON;

			// hfov is the horizontal field of view, the vertical one times halfWidth / halfHeight.
			float hfov = fov * halfWidth / halfHeight;

			// Example with a 4:3 view: fov 1.8 gives hfov 2.4, which is cut to 2.094, so fov
			// becomes 2.094 * 0.75 = 1.5705.
			if (hfov > 2.094f) {
				hfov = 2.094f;
				fov = hfov * halfHeight / halfWidth;
			}

			// Clip the FOV if it exceeds the spread in yaw or clip

			if (((maxYaw - minYaw) > 0.05f) && (hfov > (maxYaw - minYaw) - 0.05f)) {
				// A partial panorama wider than 0.05 rad keeps the horizontal view at least 0.05
				// narrower than the yaw range.
				hfov = (maxYaw - minYaw) - 0.05f;
				fov = hfov * halfHeight / halfWidth;
			}

			// The clip range limits the horizontal field of view in the same way.
			if (((clipMax - clipMin) > 0.05f) && (hfov > (clipMax - clipMin) - 0.05f)) {
				fov = ((clipMax - clipMin) - 0.05f) * halfHeight / halfWidth;
			}

		}

	/////////////////////////////////
	// enableHotspots
	/////////////////////////////////

	public void enableHotspots()
	{
		hotspotsEnabled = true;

		if (player != null)
			player.setButtonState(2,3);

		repaintNeeded = true;
	}

	/////////////////////////////////
	// openCustomerService
	/////////////////////////////////

	public void openCustomerService() {
		
		// The help page opens in a named browser window; an address that does not parse opens
		// nothing.
		try {
			appletContext.showDocument(new URL(serviceUrl), "panoramaVendor");
		} catch (MalformedURLException e) {
		}
	}

	/////////////////////////////////
	// openAboutPage
	/////////////////////////////////

	public void openAboutPage() {
		
		try {
			appletContext.showDocument(new URL(ABOUT_URL), "panoramaVendor");
		} catch (MalformedURLException e) {
		}
		
	}

	
	/////////////////////////////////
	// screenToAngles
	/////////////////////////////////

	// Convert normalized panorama coordinates to view angles

	private void screenToAngles(float x, float y, float[] angles) {

			// Turns a fractional image position (0..1 across and down) into pitch and yaw, the
			// reverse of the scaling at the end of screenToUV.
			float topLeft[] = new float[2];
			float bottomRight[] = new float[2];

			// The left edge here always uses minYaw; the right edge uses 2π for a full panorama,
			// otherwise maxYaw.
			angleToPanoramaUv(minYaw, minLatitude, topLeft);

			// An empty yaw range is treated as a full panorama.
			if ((maxYaw - minYaw) < 0.001f) {
				angleToPanoramaUv(TWO_PI, maxLatitude, bottomRight);
			} else {
				angleToPanoramaUv(maxYaw, maxLatitude, bottomRight);
			}

			// Multiply U,V by pano-actual size
			if (Math.abs (bottomRight[0] - topLeft[0]) > 0.000001f) {
				// Example for a full sphere with minYaw 0: x 0.5 becomes yaw π, and y 0 becomes
				// the maxLatitude end.
				x = x * (bottomRight[0] - topLeft[0]) + topLeft[0];
				y = bottomRight[1] - y * (bottomRight[1] - topLeft[1]);
			}

			// uvToAngles writes pitch to index 0 and yaw to index 1.
			uvToAngles(x, y, angles);
		}


	/////////////////////////////////
	// fillBackground
	/////////////////////////////////

	// Clear the area around the view rectangle

	private void fillBackground(Graphics g) {
		// Paints the four strips around viewRect so the part of the component outside the panorama
		// is cleared on every frame.
		g.setColor(Color.white);
		// The strips overlap at the corners; that is harmless because they use the same colour.
		g.fillRect(0, 0, size().width, viewRect.y);
		g.fillRect(0, 0, viewRect.x, size().height);
		g.fillRect(viewRect.x + viewRect.width, 0, size().width - (viewRect.x + viewRect.width), size().height);
		g.fillRect(0, viewRect.y + viewRect.height, size().width, size().height - (viewRect.y + viewRect.height));
	}


	/////////////////////////////////
	// drawHotspots
	/////////////////////////////////

	private void drawHotspots(Graphics g) {
		// Outlines each visible hotspot at its current screen position.
		int bounds[] = new int[4];

		for (int i = 0; i < hotspotCount; i++) {
			if (hotspots[i] != null && hotspots[i].visible) {

				bounds = computeScreenBounds(hotspots[i].leftFrac, hotspots[i].topFrac,
						hotspots[i].rightFrac, hotspots[i].bottomFrac);

				// Regions whose corners come out reversed on screen are not drawn.
				if (bounds[0] <= bounds[2] && bounds[1] <= bounds[3]) {
					hotspots[i].paintFrame(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1], g);

					// Tooltips follow the mouse only in manual mode, not while auto-panning.
					if (manual) {
						hotspots[i].drawTooltipOnMove(size().width, size().height, dragX, dragY, bounds[0], bounds[1],
								bounds[2] - bounds[0], bounds[3] - bounds[1], g);
					}
				}
			}
		}
	}


	/////////////////////////////////
	// transformVertices
	/////////////////////////////////

	private void transformVertices(Vertex vertex[], int colCount)
	{
		// Rotates the world-space direction of each vertex into view space (index 5 = x, 6 = y, 7
		// = depth) and then projects it. Handles colCount + 1 vertices.
		float temp1, temp2;


		// Inclusive bound, because a row of n quads has n + 1 vertices.
		for (int i = 0; i <= colCount; i++) {

			// Yaw
	
			vertex[i].coords[5] = -(cosYaw * vertex[i].coords[0] + sinYaw * vertex[i].coords[2]);
			// Yaw turns the direction about the vertical axis; y is copied unchanged.
			vertex[i].coords[6] = vertex[i].coords[1];
			vertex[i].coords[7] = cosYaw * vertex[i].coords[2] - sinYaw * vertex[i].coords[0];

			// Pitch
	
			temp1 = vertex[i].coords[6];
			// Pitch then tilts about the horizontal x axis, mixing y and depth.
			temp2 = vertex[i].coords[7];
	
			// With pitch 0 (cos 1, sin 0) y and depth are left as they were.
			vertex[i].coords[6] = cosPitch * temp1 - sinPitch * temp2;
			vertex[i].coords[7] = cosPitch * temp2 + sinPitch * temp1;

			// Roll

			temp1 = vertex[i].coords[5];
			temp2 = vertex[i].coords[6];
	
			// Roll turns the result about the viewing axis, mixing x and y.
			vertex[i].coords[5] = cosRoll * temp1 - sinRoll * temp2;
			vertex[i].coords[6] = cosRoll * temp2 + sinRoll * temp1;

			// Project only nodes in front of viewer

			if (vertex[i].coords[7] > 0.01f) {
				// Perspective divide: with xFocal 0.75 a vertex at x 0.5, depth 1 lands at 0.375
				// on the -1..1 image plane. Vertices at depth 0.01 or less keep their unprojected
				// values and renderVisibleTiles skips their quads.
				vertex[i].coords[5] = vertex[i].coords[5] * xFocal / vertex[i].coords[7];
				vertex[i].coords[6] = vertex[i].coords[6] * yFocal / vertex[i].coords[7];
			}

		}

	}


	/////////////////////////////////
	// uvToAngles
	/////////////////////////////////

	// Panorama U,V to view angles (pitch, yaw)

	private void uvToAngles(float srcU, float srcV, float[] uvCoords) {
		// Output index 0 is pitch and 1 is yaw; for a sphere u and v are the angles themselves.
		if (panoramaType == 90) {
			
			// Spherical panos
			uvCoords[0] = srcV;
			uvCoords[1] = srcU;
			
		} else {
			
			// Cylindrical panos
			float max = (float)Math.tan(maxLatitude);
			// The cylinder keeps u as yaw and inverts angleToPanoramaUv piece by piece for v.
			uvCoords[1] = srcU;
			// Beyond ±tan(maxLatitude) the cotangent extension is inverted; with tanMax 1.557, v
			// 2.0 gives HALF_PI - atan(0.557 / 1.557) = 1.2.
			if (srcV > max) {
				uvCoords[0] = HALF_PI - (float)Math.atan(-(srcV - max - 1) / max);
			} else if (srcV < -max) {
				uvCoords[0] = (float)Math.atan((srcV + max + 1) / max) - HALF_PI;
			} else {
				uvCoords[0] = (float)Math.atan(srcV);
			}
			
		}

	}


	/////////////////////////////////
	// clamp
	/////////////////////////////////

	private float clamp(float value, float min, float max) {
		// Returns min if value is below it, max if above, otherwise value; nothing checks that min
		// is not greater than max.
		if (value < min)
			return min;
		if (value > max)
			return max;
		return value;
	}

	private int clampInt(int value, int min, int max) {
		if (value < min)
			return min;
		if (value > max)
			return max;
		return value;
	}


	/////////////////////////////////
	// prepareTiles
	/////////////////////////////////

	// Render the visible tiles into the pixel buffer and request missing ones

	public synchronized boolean prepareTiles()
	{
		// Draws the current view into pixelBuffer and, when tiles were missing, requests the
		// visible tile rectangle. Returns false when nothing could be drawn, so renderFrame skips
		// updating the image.
		int wrapped = 0;

		// No rendering can happen until renderFrame has created the pixel buffer.
		if (pixelBuffer == null)
			return (false);

		// A zero-sized view returns false.
		if (pixelBuffer.height > 0 && pixelBuffer.width > 0) {

			// Level data depends on the image header, so this returns false until the source can
			// supply it.
			if (!initTileLevels())
				return (false);

			tileSource.setLoadMode(1);
			tileSource.beginFrame();
			// fov is clamped again through setFov, in case the view limits changed since the last
			// frame.
			setFov(fov);

			// The width check runs on every frame, and the error text is stored once by showError.
			if (sourceWidth < 500.0f) {
				showError("FlashPix panoramas must be", "greater than 500 pixels wide.");
				return (false);
			}

			// Example: fov π/2 gives tan(π/4) = 1, so yFocal = 1; in a 400 x 300 view the aspect
			// is 4/3, so xFocal = 0.75.
			yFocal = 1.0f / (float)Math.tan(fov * 0.5f);
			xFocal = yFocal / (halfWidth / halfHeight);

			// Six border points (three corners, both middles and the top-left) bound the image
			// area in view; the mid points also reveal whether a pole is visible.
			screenToUV(0, pixelBuffer.height - 1, bottomLeftUV);
			screenToUV(pixelBuffer.width / 2, pixelBuffer.height, bottomMidUV);
			screenToUV(pixelBuffer.width, pixelBuffer.height, bottomRightUV);
			screenToUV(pixelBuffer.width, 0, topRightUV);
			screenToUV(pixelBuffer.width / 2, 0, topMidUV);
			screenToUV(0, 0, topLeftUV);

			// minV and maxV are taken from the middle and right border points.
			float maxV = Math.max(Math.max(bottomMidUV[1], bottomRightUV[1]), topRightUV[1]);
			float minV = Math.min(Math.min(topMidUV[1], topRightUV[1]), bottomRightUV[1]);
			float minU = Math.min(bottomLeftUV[0], topLeftUV[0]);
			float maxU = Math.max(bottomRightUV[0], topRightUV[0]);

			// adjust for the wrap-around seam

			if (Math.max(bottomLeftUV[0], topLeftUV[0]) - Math.min(bottomLeftUV[0], topLeftUV[0]) > 0.5f) {
				// Same seam handling as computeTileLevel: a left pair differing by more than 0.5
				// means the seam runs between them.
				minU = Math.max(bottomLeftUV[0], topLeftUV[0]);
			} else if (Math.max(bottomRightUV[0], topRightUV[0]) - Math.min(bottomRightUV[0], topRightUV[0]) > 0.5f) {
				maxU = Math.min(bottomRightUV[0], topRightUV[0]);
			}

			// minU > maxU means the view crosses the 0/1 seam and must be drawn in two passes.
			if (minU > maxU)
				wrapped = 1;

			// A pole is in view: use the full width

			if (panoramaType == 90 && (topMidUV[0] > bottomMidUV[0] + 0.1f || topMidUV[0] < bottomMidUV[0] - 0.1f)) {
				// For a sphere, top and bottom middle u values more than 0.1 apart mean a pole is
				// in view; the full width is drawn and v is extended to the top or bottom edge,
				// depending on the sign of the pitch.
				if (pitch > 0.0f) {
					maxU = 1.0f;
					minU = 0.0f;
					minV = 0.0f;
				} else if (pitch < 0.0f) {
					maxU = 1.0f;
					minU = 0.0f;
					maxV = 1.0f;
				}
			}

			// All bounds are clamped to the image before being turned into grid rows and columns.
			maxV = clamp(maxV, 0.0f, 1.0f);
			minV = clamp(minV, 0.0f, 1.0f);
			minU = clamp(minU, 0.0f, 1.0f);
			maxU = clamp(maxU, 0.0f, 1.0f);

			// The level and tilesPerRow / tilesPerCol must be set before the fractional bounds are
			// turned into rows and columns.
			computeTileLevel();

			// Limits round the fractional grid size up, so a partial last tile is included.
			int rowLimit = (int)Math.ceil(tilesPerCol);
			int colLimit = (int)Math.ceil(tilesPerRow);

			if (wrapped == 1) {

				// Right part of the view, up to the seam

				firstRow = (int)(minV * tilesPerCol);
				// One extra row and column on each side covers quads only partly in view; the
				// clamps keep the range inside the grid.
				firstRow--;
				firstRow = clampInt(firstRow, 0, rowLimit);
				firstCol = (int)(minU * tilesPerRow);
				firstCol--;
				firstCol = clampInt(firstCol, 0, colLimit);
				lastRow = (int)Math.ceil(maxV * tilesPerCol);
				lastRow++;
				lastRow = clampInt(lastRow, 0, rowLimit);
				// The first pass runs from the left edge of the view to the last column of the
				// image.
				lastCol = (int)Math.ceil(tilesPerRow);

				// The first pass's column range is kept for the tile request after the second pass
				// overwrites firstCol and lastCol.
				int seamFirstCol = firstCol;
				int seamLastCol = lastCol;

				// Draws the part of the view to the left of the seam, which ends at the image's
				// last column.
				renderVisibleTiles();

				// Left part of the view, from the seam

				firstCol = 0;
				// The second pass starts at column 0 and runs to the right edge of the view.
				lastCol = (int)Math.ceil(maxU * tilesPerRow);
				lastCol++;
				lastCol = clampInt(lastCol, 0, colLimit);

				renderVisibleTiles();

				// Tiles are requested only when a pass missed tiles and the user is not dragging.
				if (needsTileUpdate && !dragging && !suppressTiles) {

					if (tileSize == 32) {
						// Converts 32-pixel quad indices to 64-pixel tile indices, rounding up:
						// rows 5..12 become 3..6.
						firstRow = (firstRow + 1) / 2;
						firstCol = (firstCol + 1) / 2;
						lastRow = (lastRow + 1) / 2;
						lastCol = (lastCol + 1) / 2;
						seamFirstCol = (seamFirstCol + 1) / 2;
						seamLastCol = (seamLastCol + 1) / 2;
					}

					// The request covers the visible rows across the whole tile grid width; in
					// manual mode the columns are narrowed below.
					Rectangle rectangle = new Rectangle(0, firstRow, tileSizes[currentLevel].width, lastRow - firstRow);
					// The source is locked before the requests are queued.
					tileSource.setLocked(true);

					if (manual) {
						// In manual mode the part to the left of the seam is requested first, then
						// the rectangle is reset to run from column 0 to lastCol for the request
						// below.
						rectangle.x = clampInt(seamFirstCol, 0, tileSizes[currentLevel].width);
						rectangle.width = clampInt(seamLastCol - seamFirstCol, 0, tileSizes[currentLevel].width - rectangle.x);
						tileSource.requestTiles(currentLevel, rectangle);
						rectangle.x = 0;
						rectangle.width = clampInt(lastCol, 0, tileSizes[currentLevel].width);
					}

					// The final rectangle is both requested and queued, and the canvas is
					// notified.
					tileSource.requestTiles(currentLevel, rectangle);
					tileSource.queueTiles(currentLevel, rectangle);
					canvas.onSubmitRequest();
				}

			} else {

				// Without a seam, a single pass covers the view with one extra row and column on
				// each side.
				firstRow = (int)(minV * tilesPerCol);
				firstRow--;
				firstRow = clampInt(firstRow, 0, rowLimit);
				firstCol = (int)(minU * tilesPerRow);
				firstCol--;
				firstCol = clampInt(firstCol, 0, colLimit);
				lastRow = (int)Math.ceil(maxV * tilesPerCol);
				lastRow++;
				lastRow = clampInt(lastRow, 0, rowLimit);
				lastCol = (int)Math.ceil(maxU * tilesPerRow);
				lastCol++;
				lastCol = clampInt(lastCol, 0, colLimit);

				// One pass covers every visible quad.
				renderVisibleTiles();

				if (needsTileUpdate && !dragging && !suppressTiles) {

					if (tileSize == 32) {
						firstRow = (firstRow + 1) / 2;
						firstCol = (firstCol + 1) / 2;
						lastRow = (lastRow + 1) / 2;
						lastCol = (lastCol + 1) / 2;
					}

					// The rectangle starts as full-width rows; manual mode narrows it to the
					// visible columns.
					Rectangle rectangle = new Rectangle(0, firstRow, tileSizes[currentLevel].width, lastRow - firstRow);
					tileSource.setLocked(true);

					// Width is clamped so the rectangle never runs past the grid's last column.
					if (manual) {
						rectangle.x = clampInt(firstCol, 0, tileSizes[currentLevel].width);
						rectangle.width = clampInt(lastCol - firstCol, 0, tileSizes[currentLevel].width - rectangle.x);
					}

					// Requests are sent only when tiles were missing, as in the seam branch.
					tileSource.requestTiles(currentLevel, rectangle);
					tileSource.queueTiles(currentLevel, rectangle);
					canvas.onSubmitRequest();
				}
			}

			// The flag is cleared so that only the next pass can set it again.
			needsTileUpdate = false;
			return (true);
		}

		return (false);
	}


	/////////////////////////////////
	// getController
	/////////////////////////////////

	public Viewport getController() {
		return controller;
	}


	/////////////////////////////////
	// computeScreenBounds
	/////////////////////////////////

	// Screen rectangle (left, top, right, bottom) of a panorama region

	public int[] computeScreenBounds(float left, float top, float right, float bottom) {

		// Returns left, top, right and bottom in pixels for a region given as fractions of the
		// image.
		int bounds[] = new int[4];
		int topLeft[] = new int[2];
		float topLeftAngles[] = new float[3];
		int bottomRight[] = new int[2];
		float bottomRightAngles[] = new float[3];
		float edgeUV[] = new float[2];

		// The u under the top-left pixel is the left edge of the view; a region that crosses it is
		// cut at that edge.
		screenToUV(0, 0, edgeUV);

		if (left < edgeUV[0] && right > edgeUV[0])
			left = edgeUV[0];

		// The same is done at the bottom-right pixel, but this test compares left against that u
		// before setting right.
		screenToUV(size().width - 1, size().height - 1, edgeUV);

		if (left < edgeUV[0] && right > edgeUV[0])
			right = edgeUV[0];

		// Each corner goes from image fraction to angles and then to pixels; the index 1 / index 0
		// order matches uvToAngles' yaw / pitch output.
		screenToAngles(left, top, topLeftAngles);
		toScreen(topLeftAngles[1], topLeftAngles[0], topLeft);
		screenToAngles(right, bottom, bottomRightAngles);
		toScreen(bottomRightAngles[1], bottomRightAngles[0], bottomRight);

		bounds[0] = topLeft[0];
		bounds[1] = topLeft[1];
		bounds[2] = bottomRight[0];
		bounds[3] = bottomRight[1];

		return bounds;
	}

	
	/////////////////////////////////
	// getViewAngles
	/////////////////////////////////
	
	public float[] getViewAngles() {
		
		// A new array is returned on each call, so callers can change it before passing it to
		// setViewAngles.
		float dest[] = new float [3];
	
		dest[0] = pitch;
		dest[1] = yaw;
		dest[2] = roll;
	
		return (dest);
	}


	/////////////////////////////////
	// handleEvent
	/////////////////////////////////

	// Handle shift states

	public boolean handleEvent(Event evt) {
	
		// Shift selects mode 0 and Control mode 1 for every event before normal dispatch;
		// clickMode decides whether a click zooms out or in.
		if (evt.shiftDown()) {
			setMode(0);
		} else if (evt.controlDown()) {
			setMode(1);
		}
		
		return super.handleEvent(evt);
		
	}

	public boolean mouseDown(Event evt, int x, int y) {
			
		// A press starts manual control and a drag, and records the press point as both the drag
		// origin and the current position.
		manual = true;
		dragging = true;
		// The same point in all three lets mouseUp compare the release with the press to tell a
		// click from a drag.
		dragX = lastX = pressX = x;
		dragY = lastY = pressY = y;
	
		return true;
		
	}



	public boolean mouseDrag(Event evt, int x, int y) {
		
		// Only the current point moves; lastX and lastY keep the press point, so moveCamera
		// measures from there.
		if (dragging) {
			dragX = x;
			dragY = y;
		}
			
		repaintNeeded = true;
		
		return true;
	}



	public boolean mouseExit(Event evt, int x, int y) {
		
		// On this platform flag combination leaving the component ends the drag.
		if (ViewerFlags.isMacOs && !(ViewerFlags.isMicrosoftVm))
			dragging = false;
			
		repaintNeeded = true;
		
		return true;
		
	}



	public boolean mouseMove(Event evt, int x, int y) {
		
		// Moving without a button resets the drag origin to the pointer.
		dragX = x;
		lastX = x;
		dragY = y;
		lastY = y;
		// Hover testing is skipped while a repaint is pending, so it runs against positions from
		// the last drawn frame.
		if (hotspotsEnabled && !repaintNeeded) {
			int bounds[] = new int[4];
			for (int i = 0; i < hotspotCount; i++) {
				

				// Each hotspot is projected to the screen and tested only when its hover state
				// would change.
				if (hotspots[i] != null) {
									
					bounds = computeScreenBounds(hotspots[i].leftFrac,hotspots[i].topFrac,
							hotspots[i].rightFrac,hotspots[i].bottomFrac);
									
					// Check if in screen bounds and hover state changed
					if (bounds[0] <= bounds[2] && bounds[1] <= bounds[3]
							&& (hotspots[i].containsPoint(dragX, dragY, bounds[0], bounds[1],
							bounds[2] - bounds[0], bounds[3] - bounds[1])) == !hotspots[i].highlighted) {

						// The highlight follows the pointer, and each change asks for a repaint.
						hotspots[i].highlighted = hotspots[i].containsPoint(dragX, dragY, bounds[0], bounds[1],
								bounds[2] - bounds[0], bounds[3] - bounds[1]);

						repaintNeeded = true;

						// Entering shows the hand cursor, and leaving restores the cursor through
						// setMode(clickMode).
						if (hotspots[i].highlighted) {
							
							frame.setCursor(Frame.HAND_CURSOR);
							overHotspot = true;

						} else {

							// overHotspot stops a drag in updateFrame from zooming and panning
							// while the pointer is over a hotspot.
							setMode(clickMode);
							overHotspot = false;
							
						}
						
					}
				}
			}

			return true;
			
		}

		return true;
		
	}



	public boolean mouseUp(Event evt, int x, int y) {
	
		// The drag ends on any release; what happens next depends on how far the mouse moved.
		dragging = false;

		dragX = x;
		dragY = y;

		// It counts as a click if the pointer moved less than 3 pixels on each axis; a press at
		// (100,100) and a release at (102,98) is a click.
		if (Math.abs(dragX - pressX) < 3 && Math.abs(dragY - pressY) < 3) {

			// No clicks outside viewport

			if (!viewRect.inside(x, y))
				return(true);

			// A click inside a hotspot opens it and stops there; the remaining handling applies
			// only to clicks that miss every hotspot.
			if (hotspotsEnabled) {
				
				// Hotspot interactions
				int bounds[] = new int[4];

				for (int i = 0; i < hotspotCount; i++) {
					if (hotspots[i] != null) {
						
						bounds = computeScreenBounds(hotspots[i].leftFrac,
								hotspots[i].topFrac, hotspots[i].rightFrac,hotspots[i].bottomFrac);

						// Check if in screen bounds
						if (bounds[0] <= bounds[2] && bounds[1] <= bounds[3]
								&& (hotspots[i].containsPoint(dragX, dragY, bounds[0], bounds[1],
								bounds[2] - bounds[0], bounds[3] - bounds[1]))) {
							
							// Before the hotspot opens, the current angles and fov are saved in
							// the controller's current hotspot state, so the view can be restored
							// later.
							if (hotspots[i].href != null) {

								// Store the current view
								controller.getCurrentHotspot().getDefaultState().setAngles (getViewAngles());
								controller.getCurrentHotspot().getDefaultState().setFov(getFov());
								// Hotspots are turned off before the target opens, so the outgoing
								// view stops reacting to hovers and clicks.
								disableHotspots();
								if (hotspots[i].getDefaultState().animate) {
									applyTargetView(hotspots[i].getDefaultState());
								}

								// If the target state asks for animation, the view turns toward it
								// before the hotspot opens.
								openHotspot(controller, hotspots[i]);

							}

							else if (hotspots[i].getLink() != null) {

								// Link hotspots open a browser page: in a new window if asked,
								// else in the named target, else in the current page.
								if (hotspots[i].getLink().isNewWindow()) {
									appletContext.showDocument(hotspots[i].getLink().getUrl(), "_blank");
								} else {
									if (hotspots[i].getLink().getTarget() != null) {
										appletContext.showDocument(hotspots[i].getLink().getUrl(), hotspots[i].getLink().getTarget());
									} else {
										appletContext.showDocument(hotspots[i].getLink().getUrl());
									}
								}

							}
							
							// The first matching hotspot handles the click; overlapping ones after
							// it are not checked.
							return(true);
							
						}
						
					}
				}
			}

			// Turn on player controls?

			if (panelShown == false && player != null && !player.isLogoVisible()) {
				// The first plain click only shows the player panel and does not zoom.
				panelShown = true;
				player.show();
				return(true);
			}

			// Zoom in or out at point?

			if (clickMode == 0) {
				// After that, clicks zoom in the direction set by clickMode.
				zoomOut();
			} else if (clickMode == 1) {
				zoomIn();
			}

		}

		// Every release, click or drag, asks for a repaint.
		repaintNeeded = true;
		
		return true;
		
	}


	/////////////////////////////////
	// paint
	/////////////////////////////////

	public void paint(Graphics g) {
		
		// One-time initialization

		if (needsInit && autoLoad) {
			
			// The first paint with autoLoad renders the scene once and clears needsInit so it does
			// not run again.
			needsInit = false;
			paintScene(g);
			repaintNeeded = true;
			
		} else if (idleRender && needsInit) {
			
			// Without autoLoad, the idle picture is painted until needsInit is cleared.
			paintIdle(g);
			
		}

		// Every paint call also sets repaintNeeded, so updateFrame redraws on its next run.
		repaintNeeded = true;
		
	}


	/////////////////////////////////
	// updateAutoPanSpeed
	/////////////////////////////////

	protected void updateAutoPanSpeed() {
	
		// A negative speed pans toward increasing yaw, since autoDir true adds autoStep.
		autoDir	= (autoPanSpeed<0);
		
		// The full or partial yaw range is divided into |speed| * 15 steps; speed 10 gives 2π /
		// 150 = 0.0419 rad per frame. initView calls this only when the speed is not 0.
		if (maxYaw == 0 && minYaw == 0)
			autoStep = TWO_PI / (Math.abs(autoPanSpeed) * 15.0f);
		else
			autoStep = ((maxYaw - minYaw) / (Math.abs(autoPanSpeed) * 15.0f));
		
	}


	/////////////////////////////////
	// processMouseEvent
	/////////////////////////////////

	public void processMouseEvent(MouseEvent evt) {

		// A popup trigger and the event that follows it are not handled here

		if (evt.isPopupTrigger())
			popupPending = true;

		else if (popupPending)
			popupPending = false;

		//mouse interactions
		else {
			
			// Mirrors mouseDown and mouseUp for component mouse events; a popup trigger and the
			// next event after it skip this handling.
			switch (evt.getID()) {

			// A press records the press point exactly as mouseDown does.
			case MouseEvent.MOUSE_PRESSED:
					
				// Pressing ends auto-panning.
				manual = true;
				dragging = true;
				dragX = lastX = pressX = evt.getX();
				dragY = lastY = pressY = evt.getY();
		
				break;
	
			case MouseEvent.MOUSE_RELEASED:
				
				dragging = false;
				dragX = evt.getX();
				dragY = evt.getY();
	
				// Same 3-pixel click test as mouseUp; this path does not check viewRect.
				if (Math.abs(dragX - pressX) < 3 && Math.abs(dragY - pressY) < 3) {
	
					if (hotspotsEnabled) {
						// Hotspot interactions
						int bounds[] = new int[4];
	
						for (int i = 0; i < hotspotCount; i++) {
							if (hotspots[i] != null) {
								bounds = computeScreenBounds(hotspots[i].leftFrac,
									hotspots[i].topFrac, hotspots[i].rightFrac,hotspots[i].bottomFrac);
	
								// Check if in screen bounds
								if (bounds[0] <= bounds[2] && bounds[1] <= bounds[3]
									&& (hotspots[i].containsPoint(dragX, dragY, bounds[0], bounds[1],
									bounds[2] - bounds[0], bounds[3] - bounds[1]))) {
									
									if (hotspots[i].href != null) {
										
										// Store the current view
										controller.getCurrentHotspot().getDefaultState().setAngles (getViewAngles());
										controller.getCurrentHotspot().getDefaultState().setFov(getFov());
										disableHotspots();
										if (hotspots[i].getDefaultState().animate) {
											applyTargetView(hotspots[i].getDefaultState());
										}

										openHotspot(controller, hotspots[i]);
										
									} else if (hotspots[i].getLink() != null) {
										
										if (hotspots[i].getLink().isNewWindow()) {
											appletContext.showDocument(hotspots[i].getLink().getUrl(), "_blank");
										} else {
											if (hotspots[i].getLink().getTarget() != null) {
												appletContext.showDocument(hotspots[i].getLink().getUrl(), hotspots[i].getLink().getTarget());
											} else {
												appletContext.showDocument(hotspots[i].getLink().getUrl());
											}
										}
	
									}

									// After a hotspot is handled, the event still goes to the
									// superclass before returning.
									super.processMouseEvent(evt);
									return;
								}
								
							}
						}
					}
	
					// Turn on player controls?
	
					if (panelShown == false && player != null && !player.isLogoVisible()) {
						// Unlike mouseUp, showing the panel here does not stop the click from
						// zooming below.
						panelShown = true;
						player.show();
					}
	
					// Zoom in or out at point?
	
					if (clickMode == 0) {
						// clickMode 0 zooms out and 1 zooms in; any other mode does nothing.
						zoomOut();
					} else if (clickMode == 1) {
						zoomIn();
					}
	
				}
	
				repaintNeeded = true;
				
				break;

			default:
				break;
				
			} // End switch event ID
			
		}
		
		// Every event, handled or not, reaches the superclass.
		super.processMouseEvent(evt);
		
	}


	/////////////////////////////////
	// processMouseMotionEvent
	/////////////////////////////////

	public void processMouseMotionEvent(MouseEvent evt) {
		// Moves reset the drag origin; drags move only the current point, as in mouseMove and
		// mouseDrag.
		switch (evt.getID()) {
		case Event.MOUSE_MOVE:
			// The origin follows the pointer, so a later drag starts from here.
			lastX = dragX = evt.getX();
			lastY = dragY = evt.getY();

			if (hotspotsEnabled)
				repaintNeeded = true;

			break;

		case Event.MOUSE_DRAG:
			dragX = evt.getX();
			dragY = evt.getY();

			// A drag always requests a repaint, whether or not it is over a hotspot.
			if (!overHotspot)
				repaintNeeded = true;

			repaintNeeded = true;

			break;
		}

		// The event is passed on after the local state is updated.
		super.processMouseMotionEvent(evt);
	}

	
	/////////////////////////////////
	// onStatusMessage
	/////////////////////////////////
	
	public void onStatusMessage(String s) {
	}


	/////////////////////////////////
	// updateFrame
	/////////////////////////////////

	// Main rendering method

	protected boolean updateFrame()
	{
		
		float angles[];
		float dest[];
	
		// After an error, frames are drawn only when something asks for a repaint, so the error
		// message is not redrawn in a loop.
		if (errorTitle != null && !repaintNeeded)
			return(false);
	
		// Autopanning

		if (!manual) {	

			// The native surface is flushed and the controller restarted at most once per check,
			// in auto-pan mode only.
			if (flushOnPaint && needsNativeFlush()) {
				flushNativeSurface();
				controller.start();
			}

			// Auto-pan draws the current view first and advances yaw afterwards, so each frame
			// shows the previous step.
			angles = new float [3];
			dest = getViewAngles();
			float oldYaw = dest[1];

			// autoStep is added or subtracted depending on direction.
			if (autoDir)
				dest[1] = dest[1] + autoStep;
			else
				dest[1] = dest[1] - autoStep;

			// The auto-pan keeps the initial pitch (index 0) and roll.
			dest[0] = initialPitch;
			// Pitch, roll and fov are reset to the initial view on every auto-pan frame, so
			// earlier manual changes do not carry into it.
			dest[2] = initialRoll;
			
			setFov (initialZoom);
			
			try {
				// Drawing errors in auto-pan are ignored so the pan keeps running.
				renderFrame();				
			} catch (Exception e) {}
			
			// setViewAngles may clamp yaw at the end of a partial range.
			setViewAngles (dest);
			
			// Reverse direction at end of pan

			if (Math.abs (getViewAngles()[1] - oldYaw) < 0.0001f)
				autoDir = !autoDir;

			try {
				// frameDelay sets the pace of the auto-pan; 20 ms gives at most 50 frames a
				// second.
				Thread.sleep(frameDelay);
			} catch (InterruptedException e) {
				// An interrupted sleep switches to manual mode, which stops the auto-pan.
				markDirty();
			}

			return(true);
			
		} else {

			// Continuous zoom and drag while the mouse is held

			if (dragging && !overHotspot) {

				// While the button is held off a hotspot, each frame zooms in clickMode's
				// direction and pans by the drag offset, so holding gives continuous motion.
				if (clickMode == 0) {
					zoomOut();
				} else if (clickMode == 1) {
					zoomIn();
				}

				// DIR_STOP adds no keyed movement; while dragging, moveCamera pans by the drag
				// offset instead.
				moveCamera(DIR_STOP);
			}

			// A manual frame is drawn only when requested, and the flag is cleared first so that
			// requests made during drawing cause another frame.
			if (repaintNeeded) {
				repaintNeeded = false;
				renderFrame();
				return(true);
			}

		}

		return(false);
	}


	/////////////////////////////////
	// showError
	/////////////////////////////////

	private void showError(String errorTitle, String errorMessage)
	{
		// Only the first error is kept; later calls do not replace its text.
		if (this.errorTitle != null)
			return;
	
		this.errorTitle = errorTitle;
		this.errorMessage = errorMessage;
	
		repaintNeeded = true;
	}


	/////////////////////////////////
	// renderFrame
	/////////////////////////////////

	// Run frame rasterization

	public void renderFrame()
	{
	
		// Draw error message?

		if (viewRect == null)
			return;

		// An error replaces the panorama: the view area is cleared and both lines are centred in
		// it.
		if (errorTitle != null) {
			Graphics g = getGraphics();
			FontMetrics fm = g.getFontMetrics();

			g.setColor(Color.white);
			g.fillRect(viewRect.x, viewRect.y, viewRect.width, viewRect.height);
			g.setColor(Color.black);
			g.drawString(errorTitle,
					viewRect.x + (viewRect.width >> 1) - (fm.stringWidth(errorTitle) >> 1),
					viewRect.y + (viewRect.height >> 1));

			if (errorMessage != null) {
				g.drawString(errorMessage,
						viewRect.x + (viewRect.width >> 1) - (fm.stringWidth(errorMessage) >> 1),
						viewRect.y + (viewRect.height >> 1) + fm.getHeight());
			}

			g.dispose();

			return;
		}

		// The offscreen image is created once at the component size and reused.
		if (offscreenImage == null || (!ViewerFlags.isMicrosoftVm && ViewerFlags.isJava10 && offscreenImage == null))
			offscreenImage = createImage(size().width, size().height);

		// The pixel buffer and the half sizes used for projection are set once from viewRect; if
		// viewRect later changed, they would not follow.
		if (pixelBuffer == null) {
			pixelBuffer = new PixelBuffer(viewRect.width, viewRect.height);
			// halfWidth and halfHeight feed the aspect ratio used by setFov, screenToUV, toScreen
			// and rasterizeQuad.
			halfWidth = viewRect.width * 0.5f;
			halfHeight = viewRect.height * 0.5f;
			viewWidth = viewRect.width;
			viewHeight = viewRect.height;
		}

		// Exceptions while preparing the tiles are swallowed, and the existing buffer image is
		// still drawn below.
		try	{

			// When preparation fails, this method returns before drawing anything.
			if (!prepareTiles())
				return;

			pixelBuffer.updateImage();

		} catch (Exception e) {
		}

		//////////////////////
		// Render
		//////////////////////
		
		Graphics g = getGraphics();
		Graphics b;
		
		// Double buffering through the offscreen image is used only on this flag combination;
		// otherwise drawing goes straight to the screen.
		if (!ViewerFlags.isMicrosoftVm && ViewerFlags.isJava10)
			b = offscreenImage.getGraphics();
		else 
			b = g;
		
		// The background, panorama and hotspots are drawn in that order, so hotspot outlines end
		// up on top.
		fillBackground(b);
		
		// Draw into view rectangle

		b.drawImage(pixelBuffer.image, viewRect.x, viewRect.y, viewRect.width, viewRect.height, null);
		
		// Update hotspots?

		if (hotspotsEnabled)
			drawHotspots(b);
		
		// When drawing offscreen, the finished image is copied to the screen in one step.
		if (!ViewerFlags.isMicrosoftVm && ViewerFlags.isJava10) {
			b.dispose();
			g.drawImage(offscreenImage, 0,0, null);
		}

		// A pending controller render runs once after this frame and clears its flag.
		if (renderPending) {	
			controller.render();
			renderPending = false;
		}

		g.dispose();
		
	}


	/////////////////////////////////
	// initView
	/////////////////////////////////

	protected void initView() {
		
		// Initial render required?

		manual = autoPanSpeed == 0.0f;

		// A zero auto-pan speed means manual control from the start; any other speed starts the
		// auto-pan in updateFrame.
		if (needsInit) {
			
			// View rectangle above the control panel
			if (viewRect == null)
				viewRect = new Rectangle(0, 0, bounds().width, bounds().height - config.controlHeight);

			// Without an image address from configure, only the load error is shown.
			if (imageUrl == null) {
				showError(LOAD_ERROR_TITLE, LOAD_ERROR_MESSAGE);
				return;
			}

			// The tile source is cleared first, so any failure below leaves it null and later
			// frames do not render.
			tileSource = null;

			try {
				
				// Initialize pyramid and levels 
				tileSource = new TileSource(imageUrl, this, this, 120);

			} catch (TileException e) {
				showError(TILE_ERROR_TITLE, e.getMessage());
				System.out.println("***********error iip " + TILE_ERROR_TITLE + " " + e.getMessage());
				tileSource = null;
			} catch (Exception e) {
				tileSource = null;
				showError(LOAD_ERROR_TITLE, LOAD_ERROR_MESSAGE);
			}
		}

		// The player panel and hotspots are created once; later calls only reset the mode and
		// focus.
		if (player == null) {
			player = new PlayerPanel(this, bounds().height, appletContext, documentUrl, fileName, false, true, false);
			initHotspots();

			// The hotspot button is unlocked if at least one hotspot slot is filled.
			for (int i = hotspotCount - 1; i >= 0; --i) {
				if (hotspots[i] != null) {
					player.unlockHotspotButton(1);
					break;
				}
			}

			// The button state matches hotspots being on, as in enableHotspots.
			if (hotspotsEnabled)
				player.setButtonState(2,3);

			player.setMode(2);
		}

		// Set play mode

		setMode(2);

		// Take event focus

		requestFocus();

		// Auto-pan runs at 20 ms per frame, and autoStep stays 0 unless updateAutoPanSpeed sets
		// it.
		frameDelay = 20;
		autoStep = 0;

		// autoStep is computed only for auto-pan, which keeps updateAutoPanSpeed from dividing by
		// a zero speed.
		if (!manual)
			updateAutoPanSpeed();

	}

	/////////////////////////////////
	// dispose
	/////////////////////////////////

	public void dispose() {
	
		// Release tile source
		appletContext = null;

		// The tile source is locked before this view drops its reference to it.
		if (tileSource != null)
			tileSource.setLocked (true);

		// After this, prepareTiles stops at initTileLevels because the source is null.
		tileSource = null;
		
		if (canvas != null) {
			canvas = null;
		}

		// Image resources are flushed before the references are cleared.
		if (offscreenImage != null)
			offscreenImage.flush();
			
		if (pixelBuffer != null && pixelBuffer.image != null)
			pixelBuffer.image.flush();

		removeAll();
		offscreenImage = null;
		pixelBuffer = null;
		
	}


	/////////////////////////////////
	// markDirty
	/////////////////////////////////

	public void markDirty() {
				
		// Switches to manual mode, which ends auto-panning on the next updateFrame.
		manual = true;
		
	}


	/////////////////////////////////
	// update
	/////////////////////////////////

	public void update(Graphics g) {
		// Calls paint directly, so the component is not cleared before each paint.
		paint(g);
	}

	
	/////////////////////////////////
	// activateHotspot
	/////////////////////////////////
	
	public void activateHotspot() {
		
		// Opens the first hotspot that has an href, saving the current view first as a click does;
		// link-only hotspots are skipped.
		for (int i = 0; i < hotspotCount; ++i) {

			if (hotspots[i] != null && hotspots[i].href != null) {
				
				controller.getCurrentHotspot().getDefaultState().setAngles(getViewAngles());
				controller.getCurrentHotspot().getDefaultState().setFov(getFov());
				
				disableHotspots();
				
				if (hotspots[i].getDefaultState().animate) {
					applyTargetView(hotspots[i].getDefaultState());
				}

				openHotspot(controller, hotspots[i]);

				break;
				
			}
		}

		// As with the first click, the player panel is shown once if its logo is not visible.
		if (panelShown == false && player != null && !player.isLogoVisible()) {
			panelShown = true;
			player.show();
		}
		
	}
	
	
}
