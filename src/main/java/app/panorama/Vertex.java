package app.panorama;

/**
 * One mesh node of the panorama rasterizer: 0-2 the point on the sphere or cylinder, 3-4 its
 * panorama u and v, 5-7 the point after the view rotation (5 and 6 projected when 7 is in front).
 */
public class Vertex
{
	/**
	 * Eight values per node, indexed as listed above.
	 */
	public float coords[] = new float[8];
}
