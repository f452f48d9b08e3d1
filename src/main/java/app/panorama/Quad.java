package app.panorama;

/**
 * Four corners of a screen quad of the panorama rasterizer: 0 x, 1 y, 2 tile u, 3 tile v.
 */
public class Quad
{
	/**
	 * Indexed corners[corner][value].
	 */
	public float corners[][] = new float[4][4];
}
