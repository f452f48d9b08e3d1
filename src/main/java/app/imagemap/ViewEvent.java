package app.imagemap;

/**
 * One view of one image: the image it shows and the view values the views set on it before a
 * hotspot is followed (panorama angles and field of view, the visible extent as fractions of the
 * image, the object movie's frame number, the zoom). A value left unset is not applied.
 */
public class ViewEvent {
	/** The image this view shows (the IIP image name); null keeps the current image. */
	public String image;
	/** Pitch, yaw and roll in radians; null when not set. */
	public float[] angles;
	/** Field of view in radians; 0 when not set. */
	public float fov;
	/** Visible part of the image as fractions 0..1. */
	public float left = 0.0f, right = 1.0f, top = 0.0f, bottom = 1.0f;
	/** One-based frame number of the object movie; 0 when not set. */
	public int frame;
	public double zoom;
	/** Turn the current view to this one before it is opened. */
	public boolean animate;

	public ViewEvent() {
	}

	public ViewEvent(String image) {
		this.image = image;
	}

	public void setAngles(float[] angles) {
		// The array is cloned, so later changes to the caller's array do not reach this view. A
		// null array throws NullPointerException.
		this.angles = (float[]) angles.clone();
	}

	public void setFov(float fov) {
		this.fov = fov;
	}

	public void setView(float left, float right, float top, float bottom) {
		this.left = left;
		this.right = right;
		this.top = top;
		this.bottom = bottom;
	}

	public void setFrame(int frame) {
		this.frame = frame;
	}

	public void setZoom(double zoom) {
		this.zoom = zoom;
	}

	/** A separate copy, so that saving a view into it leaves this one as it is. */
	public ViewEvent copy() {
		ViewEvent copy = new ViewEvent(image);
		// The angles array is cloned, so changing a copy's angles leaves this view's angles
		// unchanged.
		copy.angles = angles == null ? null : (float[]) angles.clone();
		copy.fov = fov;
		copy.setView(left, right, top, bottom);
		copy.frame = frame;
		copy.zoom = zoom;
		copy.animate = animate;
		return copy;
	}
}
