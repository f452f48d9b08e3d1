package app.tiles;

/**
 * What a TileSource calls back while it loads tiles.
 */
public interface TileListener
{
	/**
	 * New tiles have arrived; percent is how much of the current batch of
	 * requests is in (100 = all requested data is in).
	 */
	void newData(int percent);
}
