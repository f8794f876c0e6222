/*
 * Packs a list of rectangles by inserting them, largest first, into one RectangleContainer tree,
 * then fixes their offsets and returns the total size.
 */
package net.galbenia.ajax.internal.sprite.layout;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SpriteImageLayouter {

	private final List<IRectangle> fRectangles;

	public SpriteImageLayouter(final List<IRectangle> rectangles) {
		this.fRectangles = rectangles;
	}

	/**
	 * Sorts the given list in place, by descending longest side.
	 */
	public SpriteSize layout() {
		// An empty list gives 0x0 without building a tree.
		if (fRectangles.size() == 0) {
			return new SpriteSize(0, 0);
		} else {
			// Largest rectangles first
			Collections.sort(fRectangles, new Comparator<IRectangle>() {
				public int compare(IRectangle arg0, IRectangle arg1) {
					return -arg0.compareTo(arg1);
				}
			});
			double areaSum = 0;
			for (final IRectangle r : fRectangles) {
				areaSum += (double) r.getSize().area();
			}
			// Side of a square with the same total area, e.g. areas 100 and 300 give 20.
			double bestDimension = Math.sqrt(areaSum);
			final RectangleContainer all = new RectangleContainer(fRectangles.get(0), 0, 0, (int) Math
					.ceil(bestDimension));
			for (int i = 1; i < fRectangles.size(); i++) {
				// Each rectangle goes to the first of the best-ranked placements.
				all.insert(fRectangles.get(i), all.tryInsert(fRectangles.get(i)).get(0));
			}
			// Offsets are assigned only once every rectangle is in the tree.
			all.freezeLayout(0, 0);
			return all.getSize();
		}
	}
}
