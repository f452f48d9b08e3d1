/*
 * Checks TileSource against the IIP server: header values and level sizes, rendered pixels
 * matching tiles fetched straight from the server, coarser tiles standing in when loading is off,
 * and the message of each TileException. The listener counts the latch down when newData reports
 * 100 percent, which tells a test that all asked-for tiles have arrived.
 */
package app.tiles;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import app.image.PixelBuffer;
import app.viewer.canvas.Messages;

/** Runs against the IIP server of server/start.sh. */
class TileSourceTest
{
	static final String SERVER = System.getProperty("iip.server", "http://127.0.0.1:8095/fcgi-bin/iipsrv.fcgi");

	final CountDownLatch done = new CountDownLatch(1);
	final TileListener listener = new TileListener() {
		public void newData(int percent) {
			if (percent == 100)
				done.countDown();
		}
	};
	TileSource source;

	TileSource open(String image) throws TileException
	{
		// The last argument is the number of tiles the cache holds.
		return source = new TileSource(SERVER + "?FIF=" + image, new Canvas(), listener, 120);
	}

	@AfterEach
	void close()
	{
		// source stays null when construction throws, because the assignment only runs after the
		// constructor returns.
		if (source != null)
			source.close(true);
	}

	@Test
	void readsHeader() throws Exception
	{
		open("flat.tif");
		Dimension d = new Dimension();
		// Each level halves the next: level 3 is 2400 / 8 = 300 by 1600 / 8 = 200, held in 5 by 4
		// tiles of 64 pixels, and level 0 is 2400 / 64 = 37 (rounded down) by 25.
		assertTrue(source.getSize(d));
		assertEquals(new Dimension(2400, 1600), d);
		assertEquals(6, source.getLevelCount());
		assertEquals(new Dimension(300, 200), source.getLevelSize(3));
		assertEquals(new Dimension(5, 4), source.getTileSize(3));
		assertEquals(new Dimension(37, 25), source.getLevelSize(0));
	}

	@Test
	void rendersTheServersPixels() throws Exception
	{
		// a cache of 2 tiles: the 6 tiles the frame asks for stay all the same
		source = new TileSource(SERVER + "?FIF=flat.tif", new Canvas(), listener, 2);
		Rectangle full = new Rectangle(0, 0, 2400, 1600);
		Rectangle visible = new Rectangle(2300, 1500, 100, 100);	// cropped edge tiles too
		PixelBuffer buffer = new PixelBuffer(visible.width, visible.height);
		// The first render asks for the tiles and the latch waits for them; the second render
		// draws with them loaded.
		source.beginFrame();
		source.render(full, visible, buffer, true, null);
		assertTrue(done.await(20, TimeUnit.SECONDS), "newData(100) never came");
		source.beginFrame();
		source.render(full, visible, buffer, true, null);

		// 2400 / 64 rounds up to 38 columns and 1600 / 64 gives 25 rows; pixel 2300,1500 lies in
		// tile 23 * 38 + 35 = 909, fetched once and compared pixel by pixel.
		BufferedImage[] tiles = new BufferedImage[38 * 25];
		for (int j = 0; j < visible.height; j++)
			for (int i = 0; i < visible.width; i++) {
				int x = visible.x + i, y = visible.y + j, index = (y / 64) * 38 + x / 64;
				if (tiles[index] == null)
					tiles[index] = ImageIO.read(new URL(SERVER + "/?FIF=flat.tif&JTL=6," + index));
				assertEquals(tiles[index].getRGB(x % 64, y % 64), buffer.pixels[j * visible.width + i], "pixel " + x + "," + y);
			}
	}

	@Test
	void coarserTilesStandIn() throws Exception
	{
		open("flat.tif");
		// In load mode 0 nothing may load, so the final check expects no newData(100).
		source.setLoadMode(0);
		int[] key = { 6, 20, 12, 0 }, coarse = { 0, 0, 0, 0 };
		// fetchTile rewrites the key to the tile it returns: asking for 6,20,12 yields 0,0,0 with
		// last entry 2, and asking for 0,0,0 directly returns the same array with last entry 1.
		int[] tile = source.fetchTile(key, true);
		assertArrayEquals(new int[] { 0, 0, 0, 2 }, key);
		assertSame(source.fetchTile(coarse, false), tile);
		assertEquals(1, coarse[3]);

		// half the lens hangs off the image's top left corner: white there, the coarse tile elsewhere
		PixelBuffer buffer = new PixelBuffer(128, 128);
		source.render(new Rectangle(0, 0, 2400, 1600), new Rectangle(-64, -64, 128, 128), buffer, true, null);
		for (int j = 0; j < 128; j++)
			for (int i = 0; i < 128; i++)
				assertEquals(i < 64 || j < 64 ? 0xffffffff : tile[0], buffer.pixels[j * 128 + i], "pixel " + i + "," + j);
		assertFalse(done.await(300, TimeUnit.MILLISECONDS), "mode 0 must not load");
	}

	@Test
	void reportsErrors()
	{
		// An unknown image gives ERR_PARSING, an unreachable port ERR_INVALID_SERVER, an address
		// without ?FIF= ERR_INVALID_URL and a null listener ERR_INVALID_CALLBACK.
		assertEquals(Messages.ERR_PARSING, assertThrows(TileException.class, () -> open("nope.tif")).getMessage());
		assertEquals(Messages.ERR_INVALID_SERVER, assertThrows(TileException.class,
			() -> new TileSource("http://127.0.0.1:1/fcgi-bin/iipsrv.fcgi?FIF=flat.tif", new Canvas(), listener, 10)).getMessage());
		assertEquals(Messages.ERR_INVALID_URL, assertThrows(TileException.class,
			() -> new TileSource(SERVER, new Canvas(), listener, 10)).getMessage());
		assertEquals(Messages.ERR_INVALID_CALLBACK, assertThrows(TileException.class,
			() -> new TileSource(SERVER + "?FIF=flat.tif", new Canvas(), null, 10)).getMessage());
	}
}
