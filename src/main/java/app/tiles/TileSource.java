/*
 * Fetches an IIP image over HTTP as 64x64 JPEG tiles and hands them to the viewer as ARGB arrays.
 * The constructor reads the header and downloads every resolution-0 tile, then starts the loader
 * thread. fetchTile, requestTiles, queueTiles and render put missing tiles on a deque that the
 * loader drains one at a time, reporting progress to the TileListener. beginFrame marks the start
 * of a frame: tiles looked up after it are kept from eviction until the next call. Downloads and
 * listener calls run without holding the monitor; everything else runs under it.
 */
package app.tiles;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.imageio.ImageIO;
import javax.imageio.stream.MemoryCacheImageInputStream;

import app.image.PixelBuffer;
import app.viewer.canvas.Messages;
import app.viewer.canvas.ResourceLocator;
import app.viewer.canvas.ZoomCanvas;
import unnamed.ViewerFlags;

/**
 * IIP client: reads the image header, keeps 64x64 ARGB tiles of the resolution
 * pyramid in an LRU cache, loads missing tiles on a daemon thread and renders
 * any part of the image at any scale from what is cached. Resolution 0 (the
 * smallest) is loaded on construction and never evicted, so there is always a
 * coarser tile to stand in. All state is guarded by the source's lock.
 */
public class TileSource
{
	private static final int TILE = 64;
	private static final int WHITE = 0xffffffff;
	private static final int GREY = 0xff808080;

	private final ResourceLocator locator;
	private final String fif;		// "FIF=<image>", the start of every request
	private final TileListener listener;
	private final int cacheSize;

	private int width, height, levels;	// full size; levels = resolution count N
	private final HashMap<Long, int[]> base = new HashMap<Long, int[]>();	// resolution 0, pinned
	private final LinkedHashMap<Long, int[]> cache;
	/**
	 * Tile keys waiting for the loader, front first; pending holds the same keys so membership
	 * checks are constant time.
	 */
	private final ArrayDeque<Long> deque = new ArrayDeque<Long>();
	private final HashSet<Long> pending = new HashSet<Long>();
	private final HashSet<Long> inFrame = new HashSet<Long>();	// tiles the current frame asked for: never evicted
	private final HashMap<Long, Long> failed = new HashMap<Long, Long>();	// key -> time it failed
	/**
	 * Key of the tile the loader is downloading without the lock, -1 when none; enqueue skips it
	 * so it is not fetched twice.
	 */
	private long inFlight = -1;
	/**
	 * True from the first enqueue of a batch until the loader finds the deque empty; batchDone
	 * counts the tiles finished in that batch for the percentage.
	 */
	private boolean batchOpen;
	private int batchDone;
	private long lastNotify;

	/**
	 * 0 stops all queuing and 2 also lets render queue missing and neighbouring-frame tiles; any
	 * other value allows only queue calls and fetchTile requests.
	 */
	private int loadMode = 2;
	private boolean locked;
	private Dimension grid;
	private int frameCount;
	private boolean running;

	public TileSource(String url, Component component, TileListener listener, int cacheSize) throws TileException {
		int q = url == null ? -1 : url.indexOf('?');
		int f = url == null ? -1 : url.indexOf("FIF=", q);
		if (q <= 0 || f < 0)
			throw new TileException(Messages.ERR_INVALID_URL);
		int end = url.indexOf('&', f);
		// The image part runs from FIF= to the next '&' or the end of the URL, and the base is
		// everything before the '?'.
		String image = url.substring(f, end < 0 ? url.length() : end);
		String baseUrl = url.substring(0, q);
		// ResourceLocator joins with "/?" unless the base already ends with a slash
		fif = baseUrl.endsWith("/") ? "?" + image : image;
		try { locator = new ResourceLocator(baseUrl); }
		catch (IOException e) { throw new TileException(Messages.ERR_INVALID_URL); }
		if (component == null)
			throw new TileException(Messages.ERR_INVALID_COMPONENT);
		if (listener == null)
			throw new TileException(Messages.ERR_INVALID_CALLBACK);
		this.listener = listener;
		this.cacheSize = Math.max(cacheSize, 1);
		// Access-ordered, so each get moves a tile to the young end. Eviction looks only at the
		// eldest entry, so while that entry is in the current frame the map can grow past
		// cacheSize.
		cache = new LinkedHashMap<Long, int[]>(64, 0.75f, true) {
			protected boolean removeEldestEntry(Map.Entry<Long, int[]> eldest) {
				return size() > TileSource.this.cacheSize && !inFrame.contains(eldest.getKey());
			}
		};
		// Every resolution-0 tile is downloaded here, synchronously, so one failed or undecodable
		// tile fails construction.
		try {
			readHeader();
			Dimension t = getTileSize(0);
			for (int row = 0; row < t.height; row++)
				for (int col = 0; col < t.width; col++) {
					int[] pixels = download(0, col, row);
					if (pixels == null)
						throw new TileException(Messages.ERR_PARSING);
					base.put(key(0, col, row), pixels);
				}
		}
		catch (IOException e) {
			// An IOException whose message shows the server answered becomes a parse error; one
			// from the network becomes an invalid-server error.
			throw new TileException(answered(e) ? Messages.ERR_PARSING : Messages.ERR_INVALID_SERVER);
		}
		catch (OutOfMemoryError e) {
			throw new TileException(Messages.ERR_MEMORY);
		}
		catch (RuntimeException e) {		// e.g. a port out of range
			throw new TileException(Messages.ERR_INVALID_SERVER);
		}
		// Set before the loader starts, or its first check would make it return at once.
		running = true;
		Thread loader = new Thread("TileSource loader") {
			public void run() { load(); }
		};
		loader.setDaemon(true);
		loader.start();
	}

	/** ResourceLocator keeps only the message: an HTTP error names the request URL, a network failure does not. */
	private boolean answered(IOException e) {
		String m = e.getMessage();
		return m != null && (m.indexOf(fif) >= 0 || m.startsWith("Server returned HTTP"));
	}

	private void readHeader() throws IOException, TileException {
		String size;
		int tile = 0, channels = 0;
		levels = 0;
		PushbackInputStream in = new PushbackInputStream(locator.openStream(fif + "&OBJ=Max-size"));
		try {
			int c;
			while ((c = in.read()) == '\r' || c == '\n')
				;	// the server starts its answer with an empty line
			if (c >= 0)
				in.unread(c);
			size = ViewerFlags.readFirstLine(in);
			String[] wh = size.trim().split("\\s+");
			// The first line of the Max-size answer holds the width and height separated by
			// whitespace.
			width = Integer.parseInt(wh[0]);
			height = Integer.parseInt(wh[1]);
		}
		catch (RuntimeException e) { throw new TileException(Messages.ERR_PARSING); }
		finally { in.close(); }
		if (width <= 0 || height <= 0)
			throw new TileException(Messages.ERR_INVALID_SIZE);

		BufferedReader r = new BufferedReader(new InputStreamReader(
			locator.openStream(fif + "&OBJ=Tile-size&OBJ=Resolution-number&OBJ=Colorspace,*,*"), "ISO-8859-1"));
		try {
			String line;
			while ((line = r.readLine()) != null) {
				// The value is whatever follows the first colon; for Colorspace its third number
				// is taken as the channel count.
				String v = line.substring(line.indexOf(':') + 1).trim();
				if (line.startsWith("Tile-size:"))
					tile = Integer.parseInt(v.split("\\s+")[0]);
				else if (line.startsWith("Resolution-number:"))
					levels = Integer.parseInt(v);
				else if (line.startsWith("Colorspace"))
					channels = Integer.parseInt(v.split("\\s+")[2]);
			}
		}
		catch (RuntimeException e) { throw new TileException(Messages.ERR_PARSING); }
		finally { r.close(); }
		// Only 64-pixel tiles are accepted, because download and render index every tile as TILE
		// by TILE.
		if (tile != TILE || levels <= 0 || levels > 24)
			throw new TileException(Messages.ERR_PARSING);
		if (channels != 3)
			throw new TileException(Messages.ERR_CHANNELS);
	}

	/** Fetches and decodes one JPEG tile into 64x64 ARGB, repeating the last column/row of a cropped tile; null if undecodable. */
	private int[] download(int level, int col, int row) throws IOException {
		Dimension t = getTileSize(level);
		// Tiles are numbered row by row within a level, so on a 4-column level, column 1 of row 2
		// is tile 9.
		InputStream in = locator.openStream(fif + "&JTL=" + level + "," + (row * t.width + col));
		BufferedImage img;
		try { img = ImageIO.read(new MemoryCacheImageInputStream(in)); }
		finally { in.close(); }
		if (img == null)
			return null;
		// A cropped edge tile is smaller than 64; for a 20-pixel-wide tile, columns 20..63 are
		// filled with copies of column 19, so scaled lookups that run past its edge still get
		// image colours.
		int w = Math.min(img.getWidth(), TILE), h = Math.min(img.getHeight(), TILE);
		int[] pixels = new int[TILE * TILE];
		img.getRGB(0, 0, w, h, pixels, 0, TILE);
		for (int y = 0; y < TILE; y++) {
			int o = y * TILE;
			if (y >= h)
				System.arraycopy(pixels, (h - 1) * TILE, pixels, o, TILE);
			else
				for (int x = w; x < TILE; x++)
					pixels[o + x] = pixels[o + w - 1];
		}
		return pixels;
	}

	private static long key(int level, int col, int row) {
		// Row and column each take 24 bits and the level sits at bit 48; load decodes keys with
		// the same layout.
		return ((long)level << 48) | ((long)row << 24) | col;
	}

	private int[] cached(int level, int col, int row) {
		// Resolution 0 comes from the pinned map; the cache lookup also refreshes the tile's place
		// in the access order.
		return level == 0 ? base.get(key(0, col, row)) : cache.get(key(level, col, row));
	}

	/** Queues a missing tile at the front or back; true if it was queued. Caller holds the lock. */
	private boolean enqueue(int level, int col, int row, boolean front) {
		long k = key(level, col, row);
		// A tile that failed in the last five seconds is skipped, so a broken tile is not retried
		// every frame.
		if (!running || cached(level, col, row) != null || pending.contains(k) || k == inFlight || recentlyFailed(k))
			return false;
		if (front) deque.addFirst(k); else deque.addLast(k);
		pending.add(k);
		// The first tile after a batch closed starts a new count for the progress percentage.
		if (!batchOpen)
			batchDone = 0;
		batchOpen = true;
		notifyAll();
		return true;
	}

	private boolean recentlyFailed(long k) {
		Long t = failed.get(k);
		return t != null && System.currentTimeMillis() - t < 5000;
	}

	private synchronized void dropPending() {
		deque.clear();
		pending.clear();
		notifyAll();
	}

	/** The loader thread: fetches the pending tiles in deque order. */
	private void load() {
		while (true) {
			long k = -1;
			synchronized (this) {
				// Waits only when nothing is queued and the last batch is closed; a batch emptied
				// by dropPending still wakes the loader once so it can report 100.
				while (running && deque.isEmpty() && !batchOpen)
					try { wait(); } catch (InterruptedException e) { return; }
				if (!running)
					return;
				batchOpen = !deque.isEmpty();	// else everything pending was dropped: the batch is over
				if (batchOpen) {
					k = deque.pollFirst();
					pending.remove(k);
					// Set before the lock is released so enqueue will not queue the tile being
					// downloaded.
					inFlight = k;
				}
			}
			if (k < 0) {
				notifyListener(100);
				continue;
			}
			int level = (int)(k >> 48), row = (int)(k >> 24) & 0xffffff, col = (int)k & 0xffffff;
			int[] pixels = null;
			// Runs without the lock so the render thread can keep reading the cache; any failure,
			// out of memory included, just leaves pixels null.
			try { pixels = download(level, col, row); }
			catch (IOException | RuntimeException | OutOfMemoryError e) { }
			int percent = -1;
			synchronized (this) {
				inFlight = -1;
				// close may have run during the download; the result is then dropped.
				if (!running)
					return;
				if (pixels != null)
					cache.put(k, pixels);
				else
					failed.put(k, System.currentTimeMillis());	// not asked for again for a while
				batchDone++;
				long now = System.currentTimeMillis();
				batchOpen = !deque.isEmpty();
				if (!batchOpen)
					percent = 100;
				else if (now - lastNotify >= 100) {
					// With 3 tiles done and 9 still queued this gives 25; it is capped at 99 so
					// that 100 only means the batch is over, and it is sent at most every 100 ms.
					percent = Math.min(99, batchDone * 100 / (batchDone + deque.size()));
					lastNotify = now;
				}
			}
			if (percent >= 0)
				notifyListener(percent);
		}
	}

	private void notifyListener(int percent) {
		try { listener.newData(percent); }
		catch (RuntimeException e) { }
	}

	public synchronized boolean getSize(Dimension d) {
		d.width = width;
		d.height = height;
		return width > 0 && height > 0;
	}

	public synchronized int getLevelCount() {
		// The highest level index, one less than the count.
		return levels - 1;
	}

	public synchronized Dimension getLevelSize(int level) {
		// Each level halves the one above: with width 1000 and 5 levels, level 2 has shift 2 and
		// is 250 wide. Out-of-range levels are clamped, and sizes never drop below 1.
		int shift = levels - 1 - Math.max(0, Math.min(level, levels - 1));
		return new Dimension(Math.max(1, width >> shift), Math.max(1, height >> shift));
	}

	public synchronized Dimension getTileSize(int level) {
		Dimension d = getLevelSize(level);
		// Rounds up, so 250 pixels need 4 tiles.
		return new Dimension((d.width + TILE - 1) / TILE, (d.height + TILE - 1) / TILE);
	}

	public synchronized void setLoadMode(int mode) { loadMode = mode; }

	public void beginFrame() {
		synchronized (this) {
			inFrame.clear();
		}
		dropPending();
	}

	public synchronized void setLocked(boolean locked) {
		this.locked = locked;
		// While locked, fetchTile queues nothing, and whatever was queued is dropped.
		if (locked)
			dropPending();
	}

	public synchronized void setTiling(Dimension grid, int frameCount) {
		this.grid = grid == null || grid.width <= 0 || grid.height <= 0 ? null : new Dimension(grid);
		this.frameCount = frameCount;
	}

	public void close(boolean clearCache) {
		synchronized (this) {
			running = false;
			deque.clear();
			pending.clear();
			if (clearCache) {
				cache.clear();
				base.clear();
			}
			notifyAll();
		}
	}

	public synchronized int[] fetchTile(int[] key, boolean load) {
		int level = Math.max(0, Math.min(key[0], levels - 1));
		Dimension t = getTileSize(level);
		int col = Math.max(0, Math.min(key[1], t.width - 1)), row = Math.max(0, Math.min(key[2], t.height - 1));
		int[] pixels = cached(level, col, row);
		inFrame.add(key(level, col, row));
		if (pixels != null) {
			key[3] = 1;
			return pixels;
		}
		if (load && !locked && loadMode != 0)
			enqueue(level, col, row, false);
		// Each step down halves the column and row; level 3 tile (5, 2) falls back to level 2 tile
		// (2, 1), then level 1 tile (1, 0).
		while (pixels == null && level > 0) {
			level--;
			t = getTileSize(level);
			col = Math.min(col >> 1, t.width - 1);
			row = Math.min(row >> 1, t.height - 1);
			pixels = cached(level, col, row);
		}
		inFrame.add(key(level, col, row));
		if (pixels == null)			// only after close(true)
			Arrays.fill(pixels = new int[TILE * TILE], GREY);
		key[0] = level; key[1] = col; key[2] = row; key[3] = 2;
		return pixels;
	}

	public void requestTiles(int level, Rectangle tiles) { queue(level, tiles, true); }

	public void queueTiles(int level, Rectangle tiles) { queue(level, tiles, false); }

	private synchronized void queue(int level, Rectangle tiles, boolean front) {
		if (loadMode == 0 || level < 0 || level >= levels)
			return;
		Dimension t = getTileSize(level);
		Rectangle r = tiles.intersection(new Rectangle(0, 0, t.width, t.height));
		if (r.isEmpty())
			return;
		// front: walk backwards so the first tile of the rectangle ends up first
		for (int i = r.width * r.height - 1; i >= 0; i--) {
			// In the back case n counts up, so both orders leave the rectangle's tiles in
			// row-major order within the deque.
			int n = front ? i : r.width * r.height - 1 - i;
			enqueue(level, r.x + n % r.width, r.y + n / r.width, front);
		}
	}

	public void render(Rectangle full, Rectangle visible, PixelBuffer buffer, boolean best, ZoomCanvas canvas) throws TileException {
		if (buffer == null || buffer.pixels == null)
			throw new TileException(Messages.ERR_MEMORY);
		// The canvas is called after renderLocked has released the lock.
		if (renderLocked(full, visible, buffer, best) && canvas != null)
			canvas.onSubmitRequest();
	}

	/** Paints the buffer; returns true when tiles were queued. */
	private synchronized boolean renderLocked(Rectangle full, Rectangle visible, PixelBuffer buffer, boolean best) {
		int bw = buffer.width, bh = buffer.height;
		int[] dst = buffer.pixels;
		if (full.width <= 0 || full.height <= 0 || levels == 0) {
			Arrays.fill(dst, 0, bw * bh, WHITE);
			return false;
		}
		int level = 0;
		// Picks the smallest level at least as wide as the display: to fill 600 pixels from levels
		// 125, 250, 500 and 1000 wide, level 3 is used and scaled down.
		while (level < levels - 1 && getLevelSize(level).width < full.width)
			level++;
		Dimension size = getLevelSize(level), grid = getTileSize(level);

		// source x per buffer column, source y per buffer row (pixel centres); -1 outside the image
		int[] sx = new int[bw], sy = new int[bh];
		int i0 = bw, i1 = -1, j0 = bh, j1 = -1;
		for (int i = 0; i < bw; i++) {
			long p = visible.x + i - full.x;
			// Maps the centre of display pixel p to a level pixel; showing 1000 in 600, p 0 gives
			// 0 and p 1 gives 2. The mapping never decreases, so the columns inside the image form
			// the single run i0..i1.
			sx[i] = p < 0 || p >= full.width ? -1 : (int)Math.min(size.width - 1, (2 * p + 1) * size.width / (2L * full.width));
			if (sx[i] >= 0) { i0 = Math.min(i0, i); i1 = i; }
		}
		for (int j = 0; j < bh; j++) {
			long p = visible.y + j - full.y;
			sy[j] = p < 0 || p >= full.height ? -1 : (int)Math.min(size.height - 1, (2 * p + 1) * size.height / (2L * full.height));
			if (sy[j] >= 0) { j0 = Math.min(j0, j); j1 = j; }
		}
		if (i1 < 0 || j1 < 0) {
			Arrays.fill(dst, 0, bw * bh, WHITE);
			return false;
		}
		int tc0 = sx[i0] / TILE, tc1 = sx[i1] / TILE, n = tc1 - tc0 + 1;
		int[][] tiles = new int[n][];
		int[] shift = new int[n], ox = new int[n], oy = new int[n];
		ArrayList<Long> missing = new ArrayList<Long>();
		int band = -1;
		int[] fkey = new int[4];
		for (int j = 0; j < bh; j++) {
			int o = j * bw, y = sy[j];
			if (y < 0) {
				Arrays.fill(dst, o, o + bw, WHITE);
				continue;
			}
			if (y / TILE != band) {		// a new row of tiles: look each tile up once
				band = y / TILE;
				for (int c = 0; c < n; c++) {
					fkey[0] = level; fkey[1] = tc0 + c; fkey[2] = band;
					tiles[c] = fetchTile(fkey, false);
					shift[c] = level - fkey[0];
					ox[c] = fkey[1] * TILE;
					oy[c] = fkey[2] * TILE;
					if (fkey[3] == 2)
						missing.add(key(level, tc0 + c, band));
				}
			}
			Arrays.fill(dst, o, o + i0, WHITE);
			Arrays.fill(dst, o + i1 + 1, o + bw, WHITE);
			for (int i = i0; i <= i1; ) {
				// Consecutive columns that fall in the same tile are copied in one run.
				int c = sx[i] / TILE - tc0, k = shift[c], stop = i;
				while (stop <= i1 && sx[stop] / TILE - tc0 == c)
					stop++;
				int[] tile = tiles[c];
				if (k == 0) {
					// TILE is a power of two, so masks give the offset within the tile.
					int row = (y & (TILE - 1)) * TILE;
					for (; i < stop; i++)
						dst[o + i] = tile[row | (sx[i] & (TILE - 1))];
				} else {
					int row = Math.min((y >> k) - oy[c], TILE - 1) * TILE, x0 = ox[c];
					for (; i < stop; i++)
						dst[o + i] = tile[row + Math.min((sx[i] >> k) - x0, TILE - 1)];
				}
			}
		}
		if (!best || loadMode != 2)
			return false;
		boolean queued = false;
		// Walking backwards while adding at the front leaves the first missing tile first in the
		// deque.
		for (int m = missing.size() - 1; m >= 0; m--) {
			long k = missing.get(m);
			queued |= enqueue(level, (int)k & 0xffffff, (int)(k >> 24) & 0xffffff, true);
		}
		// this.grid is the frame-cell layout from setTiling; the local grid is the tile grid of
		// this level.
		if (this.grid != null && frameCount > 1)
			queued |= queueOtherFrames(level, size, grid, sx[i0], sx[i1], sy[j0], sy[j1]);
		return queued;
	}

	/** Queues at the back the tiles of the same region in the other frame cells, nearest frames first, as far as the cache holds them. */
	private boolean queueOtherFrames(int level, Dimension size, Dimension tileGrid, int x0, int x1, int y0, int y1) {
		// Each frame is one cell of the grid; cw and ch are a cell's size at this level.
		int cw = size.width / grid.width, ch = size.height / grid.height;
		if (cw <= 0 || ch <= 0)
			return false;
		// The frame shown is the cell holding the centre of the visible region; rx and ry are the
		// region's offset within that cell.
		int cell = Math.min((x0 + x1) / 2 / cw, grid.width - 1) + Math.min((y0 + y1) / 2 / ch, grid.height - 1) * grid.width;
		int rx = x0 - cell % grid.width * cw, ry = y0 - cell / grid.width * ch;
		// Tiles per frame, with one extra tile each way for a region that does not line up with
		// tile edges.
		int perFrame = ((x1 - x0) / TILE + 2) * ((y1 - y0) / TILE + 2);
		// The current frame's share is reserved first; with cacheSize 100 and 12 tiles per frame,
		// 88 remain, enough for 7 other frames.
		int budget = cacheSize - perFrame;
		boolean queued = false;
		for (int d = 1; d < frameCount && budget >= perFrame; d++)
			for (int s = -1; s <= 1; s += 2) {
				// The frames d before and d after are tried in turn; those outside 0..frameCount-1
				// use no budget.
				int f = cell + s * d;
				if (f < 0 || f >= frameCount || budget < perFrame)
					continue;
				int fx = rx + f % grid.width * cw, fy = ry + f / grid.width * ch;
				// floorDiv rounds a negative position down, so a region starting left of the image
				// gets a negative tile column, which the intersection below removes.
				int c0 = Math.floorDiv(fx, TILE), r0 = Math.floorDiv(fy, TILE);
				Rectangle r = new Rectangle(c0, r0, (fx + x1 - x0) / TILE - c0 + 1, (fy + y1 - y0) / TILE - r0 + 1);
				r = r.intersection(new Rectangle(0, 0, tileGrid.width, tileGrid.height));
				for (int row = r.y; row < r.y + r.height; row++)
					for (int col = r.x; col < r.x + r.width; col++)
						queued |= enqueue(level, col, row, false);
				budget -= perFrame;
			}
		return queued;
	}
}
