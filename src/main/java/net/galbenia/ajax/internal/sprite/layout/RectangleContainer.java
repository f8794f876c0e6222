/*
 * Lays out rectangles as a binary tree of containers. Each node holds one rectangle until a second
 * arrives, then fixes a split: VERTICAL puts its two children side by side and HORIZONTAL stacks
 * them. Callers first ask tryInsert for the best-ranked placements, then pass one of them to
 * insert, which follows its chain of trace decisions down to the node that splits. Each node also
 * keeps an available width and height, space granted by its parent that its size is stretched to
 * fill. freezeLayout turns the finished tree into offsets.
 */
package net.galbenia.ajax.internal.sprite.layout;

import java.util.ArrayList;
import java.util.List;

public class RectangleContainer implements IRectangle {

	/**
	 * Holds the original rectangle while the split is UNDECIDED; after the first insert it is
	 * always a RectangleContainer wrapper.
	 */
	private IRectangle first;
	/**
	 * Null until the first insert decides the split.
	 */
	private IRectangle second;
	/**
	 * Space the parent lets this node grow into; after construction it only grows, through
	 * updateAvailableSpace.
	 */
	private int fAvailableWidth;
	private int fAvailableHeight;
	private ContainerSplit fSplit;
	/**
	 * Passed unchanged into every TryInsert and every child container.
	 */
	private final int fBestDimension;

	public RectangleContainer(final IRectangle rectangle, final int availableWidth, final int availableHeight,
			final int bestDimension) {
		this.fAvailableWidth = availableWidth;
		this.fAvailableHeight = availableHeight;
		this.fBestDimension = bestDimension;
		this.fSplit = ContainerSplit.UNDECIDED;
		this.first = rectangle;
	}

	/**
	 * Reset whenever a child or the available space changes; parents reset theirs as insert returns
	 * back up the path.
	 */
	private SpriteSize fCachedSize = null;

	/**
	 * Combined children stretched to at least the available space, e.g. 30x20 and 10x40 split
	 * VERTICAL give 40x40, and available 50x10 makes it 50x40.
	 */
	public SpriteSize getSize() {
		if (fCachedSize == null) {
			fCachedSize = first.getSize();
			if (second != null) {
				fCachedSize = fCachedSize.plus(second.getSize(), fSplit);
			}
			fCachedSize = fCachedSize.enlarge(fAvailableWidth, fAvailableHeight);
		}
		return fCachedSize;
	}

	public List<TryInsert> tryInsert(final IRectangle rectangle) {
		// Trace decision 1 means vertical split / first child, 2 means horizontal split / second child
		if (fSplit == ContainerSplit.UNDECIDED) {
			final SpriteSize aSize = first.getSize();
			final SpriteSize cSize = rectangle.getSize();
			// Free area around the current rectangle, clamped at zero, e.g. a 50x40 node holding
			// 30x20 gives 2000 - 600 = 1400.
			final long emptyArea = Math.max(0, getSize().area() - aSize.area());
			// For 30x20 and 10x40, VERTICAL gives 40x40 with squariness 1 and HORIZONTAL gives
			// 30x60 with squariness 0.5.
			final SpriteSize vSize = aSize.plus(cSize, ContainerSplit.VERTICAL);
			final TryInsert vertical = new TryInsert(fBestDimension, vSize.enlarge(fAvailableWidth, fAvailableHeight),
					emptyArea, vSize.squariness(), 1, null);
			final SpriteSize hSize = aSize.plus(cSize, ContainerSplit.HORIZONTAL);
			final TryInsert horizontal = new TryInsert(fBestDimension, hSize.enlarge(fAvailableWidth,
					fAvailableHeight), emptyArea, hSize.squariness(), 2, null);

			// Keeps the better candidate, or both on a tie, so this list is never empty.
			final int cmp = vertical.compareTo(horizontal);
			final List<TryInsert> result = new ArrayList<TryInsert>();
			if (cmp <= 0) {
				result.add(vertical);
			}
			if (cmp >= 0) {
				result.add(horizontal);
			}
			return result;
		} else {
			final List<TryInsert> result = new ArrayList<TryInsert>();
			TryInsert bestTry = null;
			// Each child candidate is rewrapped with the size this node would then have, with the
			// child's TryInsert kept as the previous trace.
			for (final TryInsert newA : first.tryInsert(rectangle)) {
				final SpriteSize aSize = newA.getSize().plus(second.getSize(), fSplit);
				final TryInsert inA = new TryInsert(fBestDimension, aSize.enlarge(fAvailableWidth, fAvailableHeight),
						newA.getEmptyAreaFilled(), aSize.squariness(), 1, newA);
				if (bestTry == null) {
					bestTry = inA;
					result.add(inA);
				} else {
					// A strictly better candidate clears the earlier ones and an equal one is
					// added, so the list holds every candidate tied for best.
					int cmp = inA.compareTo(bestTry);
					if (cmp < 0) {
						result.clear();
						bestTry = inA;
					}
					if (cmp <= 0) {
						result.add(inA);
					}
				}
			}
			// bestTry carries over from the first loop, so candidates from second compete with
			// those from first.
			for (final TryInsert newB : second.tryInsert(rectangle)) {
				final SpriteSize bSize = first.getSize().plus(newB.getSize(), fSplit);
				final TryInsert inB = new TryInsert(fBestDimension, bSize.enlarge(fAvailableWidth, fAvailableHeight),
						newB.getEmptyAreaFilled(), bSize.squariness(), 2, newB);
				if (bestTry == null) {
					bestTry = inB;
					result.add(inB);
				} else {
					int cmp = inB.compareTo(bestTry);
					if (cmp < 0) {
						result.clear();
						bestTry = inB;
					}
					if (cmp <= 0) {
						result.add(inB);
					}
				}
			}

			return result;
		}
	}

	public void insert(final IRectangle rectangle, final TryInsert data) {
		if (fSplit == ContainerSplit.UNDECIDED) {
			// The split is fixed only here; every later insert passes through to a child.
			fSplit = data.getTraceDecision() == 1 ? ContainerSplit.VERTICAL : ContainerSplit.HORIZONTAL;
			final SpriteSize aSize = first.getSize();
			final SpriteSize cSize = rectangle.getSize();
			final IRectangle oldA = first;
			if (fSplit == ContainerSplit.VERTICAL) {
				// The taller rectangle goes first with no width to grow into; the other goes
				// second and may grow to that height and into the leftover width. On a tie the new
				// rectangle goes first.
				if (aSize.getHeight() > cSize.getHeight()) {
					first = new RectangleContainer(oldA, 0, fAvailableHeight, fBestDimension);
					second = new RectangleContainer(rectangle, Math.max(0, fAvailableWidth - aSize.getWidth()),
							Math.max(aSize.getHeight(), fAvailableHeight), fBestDimension);
				} else {
					first = new RectangleContainer(rectangle, 0, fAvailableHeight, fBestDimension);
					second = new RectangleContainer(oldA, Math.max(0, fAvailableWidth - cSize.getWidth()),
							Math.max(cSize.getHeight(), fAvailableHeight), fBestDimension);
				}
			} else {
				// Same rule turned sideways: the wider rectangle goes first and the other may grow
				// to its width and into the leftover height.
				if (aSize.getWidth() > cSize.getWidth()) {
					first = new RectangleContainer(oldA, fAvailableWidth, 0, fBestDimension);
					second = new RectangleContainer(rectangle, Math.max(aSize.getWidth(), fAvailableWidth), Math.max(0,
							fAvailableHeight - aSize.getHeight()), fBestDimension);
				} else {
					first = new RectangleContainer(rectangle, fAvailableWidth, 0, fBestDimension);
					second = new RectangleContainer(oldA, Math.max(cSize.getWidth(), fAvailableWidth), Math.max(0,
							fAvailableHeight - cSize.getHeight()), fBestDimension);
				}
			}
			fCachedSize = null;
		} else {
			if (data.getTraceDecision() == 1) {
				// The child gets its own part of the trace.
				first.insert(rectangle, data.getPreviousTrace());
			} else {
				second.insert(rectangle, data.getPreviousTrace());
			}
			fCachedSize = null;
			// A child's size changed, so the space handed to each child is worked out again.
			doUpdateAvailableSpace();
		}
	}

	public void updateAvailableSpace(final int availableWidth, final int availableHeight) {
		// Smaller values from a parent are ignored, so available space never shrinks.
		fAvailableWidth = Math.max(fAvailableWidth, availableWidth);
		fAvailableHeight = Math.max(fAvailableHeight, availableHeight);
		fCachedSize = null;
		doUpdateAvailableSpace();
	}

	/**
	 * Uses the same rule as insert, chosen by the children's current sizes. For example, VERTICAL
	 * with first 30x20, second 10x40 and available 50x10 gives second 0x10 and first max(0, 50-10)
	 * x max(40, 10) = 40x40.
	 */
	private void doUpdateAvailableSpace() {
		if (fSplit == ContainerSplit.UNDECIDED) {
			first.updateAvailableSpace(fAvailableWidth, fAvailableHeight);
		} else {
			final SpriteSize aSize = first.getSize();
			final SpriteSize bSize = second.getSize();
			if (fSplit == ContainerSplit.VERTICAL) {
				if (aSize.getHeight() > bSize.getHeight()) {
					first.updateAvailableSpace(0, fAvailableHeight);
					second.updateAvailableSpace(Math.max(0, fAvailableWidth - aSize.getWidth()), Math.max(aSize
							.getHeight(), fAvailableHeight));
				} else {
					second.updateAvailableSpace(0, fAvailableHeight);
					first.updateAvailableSpace(Math.max(0, fAvailableWidth - bSize.getWidth()), Math.max(bSize
							.getHeight(), fAvailableHeight));
				}
			} else {
				if (aSize.getWidth() > bSize.getWidth()) {
					first.updateAvailableSpace(fAvailableWidth, 0);
					second.updateAvailableSpace(Math.max(aSize.getWidth(), fAvailableWidth), Math.max(0, fAvailableHeight
							- aSize.getHeight()));
				} else {
					second.updateAvailableSpace(fAvailableWidth, 0);
					first.updateAvailableSpace(Math.max(bSize.getWidth(), fAvailableWidth), Math.max(0, fAvailableHeight
							- bSize.getHeight()));
				}
			}
		}
	}

	public void freezeLayout(final int dx, final int dy) {
		// The second child sits below the first child's height or to the right of its width, and
		// that size includes any stretch.
		if (fSplit == ContainerSplit.UNDECIDED) {
			first.freezeLayout(dx, dy);
		} else if (fSplit == ContainerSplit.HORIZONTAL) {
			final SpriteSize aSize = first.getSize();
			first.freezeLayout(dx, dy);
			second.freezeLayout(dx, dy + aSize.getHeight());
		} else if (fSplit == ContainerSplit.VERTICAL) {
			final SpriteSize aSize = first.getSize();
			first.freezeLayout(dx, dy);
			second.freezeLayout(dx + aSize.getWidth(), dy);
		}
	}

	public String prettyPrint(int depth) {
		// One space per depth level; children are printed three spaces deeper.
		final char[] indentation = new char[depth];
		for (int i = 0; i < depth; i++) {
			indentation[i] = ' ';
		}
		final StringBuilder sb = new StringBuilder();
		sb.append(indentation);
		final SpriteSize mySize = getSize();
		sb.append("Container (" + mySize.getWidth() + " x " + mySize.getHeight() + ") --- (" + fAvailableWidth + " x "
				+ fAvailableHeight + "), ");
		if (fSplit == ContainerSplit.UNDECIDED) {
			sb.append("not split: \n");
		} else if (fSplit == ContainerSplit.HORIZONTAL) {
			sb.append("split horizontally: \n");
		} else {
			sb.append("split vertically: \n");
		}
		sb.append(first.prettyPrint(depth + 3));
		if (second != null) {
			sb.append(second.prettyPrint(depth + 3));
		}
		return sb.toString();
	}

	/**
	 * Ranks by the longest side, e.g. 30x20 against 10x40 gives 30 - 40 = -10.
	 */
	public int compareTo(IRectangle other) {
		final SpriteSize mySize = getSize();
		final int myMax = Math.max(mySize.getWidth(), mySize.getHeight());
		final SpriteSize otherSize = other.getSize();
		final int otherMax = Math.max(otherSize.getWidth(), otherSize.getHeight());
		return myMax - otherMax;
	}

}
