/*
 * Immutable width and height with derived area and squariness. It combines two child sizes under a
 * split and stretches a size to the available space.
 */
package net.galbenia.ajax.internal.sprite.layout;

public class SpriteSize {

	private final int fWidth;
	private final int fHeight;
	private final int fArea;
	private final double fSquariness;

	/**
	 * Squariness is the shorter side over the longer, e.g. 30x60 gives 0.5. A zero height gives
	 * positive infinity.
	 */
	public SpriteSize(final int w, final int h) {
		this.fWidth = w;
		this.fHeight = h;
		this.fArea = w * h;
		if (fHeight == 0) {
			fSquariness = Double.POSITIVE_INFINITY;
		} else {
			fSquariness = (double) Math.min(fWidth, fHeight) / (double) Math.max(fWidth, fHeight);
		}
	}

	public int getWidth() {
		return fWidth;
	}

	public int getHeight() {
		return fHeight;
	}

	public double squariness() {
		return fSquariness;
	}

	public int area() {
		return fArea;
	}

	/**
	 * HORIZONTAL stacks, adding heights and taking the wider width; VERTICAL adds widths. A null
	 * other returns this unchanged.
	 */
	public SpriteSize plus(final SpriteSize other, final ContainerSplit split) {
		if (other != null) {
			if (split == ContainerSplit.HORIZONTAL) {
				return new SpriteSize(Math.max(fWidth, other.fWidth), fHeight + other.fHeight);
			} else if (split == ContainerSplit.VERTICAL) {
				return new SpriteSize(fWidth + other.fWidth, Math.max(fHeight, other.fHeight));
			} else {
				assert false;
			}
		}
		return this;
	}

	/**
	 * Each side grows to at least the given value and never shrinks.
	 */
	public SpriteSize enlarge(final int width, final int height) {
		return new SpriteSize(Math.max(fWidth, width), Math.max(fHeight, height));
	}

}
