/*
 * Describes a node in the sprite layout. A node reports its size, tries insertions that return
 * candidate TryInsert traces, performs an insert using a chosen trace, and fixes its final offset
 * through freezeLayout. Each TryInsert records one candidate placement and links to the trace that
 * came before it, so a chain of traces describes a whole placement decision. Candidates are ranked
 * with compareTo, where smaller means better.
 */
package net.galbenia.ajax.internal.sprite.layout;

import java.util.List;

public interface IRectangle {

  /**
   * Inner class used to trace ImageRectangle insertions into
   * rectangles and compare them.
   * This class is immutable.
   */
  public static class TryInsert {

    private final SpriteSize fSize;

    /**
     * The amount of previously empty bin area that the insertion covers. A smaller value ranks
     * better in compareTo.
     */
    private final long fEmptyAreaFilled;

    private final int fTraceDecision;

    private final TryInsert fPreviousTrace;
    
    /**
     * A higher squariness ranks better, but it only breaks ties after penalty, area and filled
     * area are equal.
     */
    private final double fSquariness;
    
    /**
     * Target edge length. Any excess of the larger dimension over it is the first key compareTo
     * checks.
     */
    private final int fBestDimension;

    /**
     * Create a TryInsert trace.
     * 
     * @param size
     *                the current size of the bin in which a rectangle
     *                insertion was tried
     * @param emptyAreaFilled
     *                the amount of area from the bin that has been filled
     *                (path inside the image)
     * @param traceDecision
     *                the integer code for the decision's creator
     * @param previousTrace
     *                the previous <code>TryInsert</code>, to have access to
     *                the whole history that yielded to the current trace
     * @see TryInsert#getTraceDecision()
     */
    public TryInsert(int bestDimension, SpriteSize size, long emptyAreaFilled, double squariness,
        int traceDecision, TryInsert previousTrace) {
      fBestDimension = bestDimension; 
      fSize = size;
      fEmptyAreaFilled = emptyAreaFilled;
      fSquariness = squariness; 
      fTraceDecision = traceDecision;
      fPreviousTrace = previousTrace;
    }

    public SpriteSize getSize() {
      return fSize;
    }

    public long getEmptyAreaFilled() {
      return fEmptyAreaFilled;
    }

    /**
     * @return the integer representing which Rectangle creates this trace
     */
    public int getTraceDecision() {
      return fTraceDecision;
    }

    public TryInsert getPreviousTrace() {
      return fPreviousTrace;
    }
    
    /** Returns 0 if the larger dimension of fSize doesn't exceed fBestDimension, otherwise the excess. */
    private int bestDimensionPenalty() {
      // Example: a 300x120 size with bestDimension 256 has max 300 and a penalty of 44, while a
      // 200x120 size has a penalty of 0.
      int maxDimension = Math.max(fSize.getWidth(), fSize.getHeight()); 
      if (maxDimension > fBestDimension)
        return maxDimension - fBestDimension;
      return 0; 
    }
    
    /**
     * @return <code>-1</code> if the current trace is "better" (smaller) than
     *         the compared trace;
     *         <code>0</code> if the two traces are exactly equal ;
     *         <code>1</code> if the compared trace is better (larger).
     */
    public int compareTo(TryInsert other) {
      double diff;
      // Keys in priority order are smaller penalty, then smaller bin area, then smaller filled
      // area, then larger squariness, which is why that subtraction is reversed. Example: with
      // equal penalty and area but filled areas 100 and 400, diff is -300, so the first trace
      // returns -1.
      if (bestDimensionPenalty() == other.bestDimensionPenalty()) {
        if (fSize.area() == other.fSize.area()) {
          if (fEmptyAreaFilled == other.fEmptyAreaFilled) {
            diff = other.fSquariness - fSquariness;  
          }
          else 
            diff = fEmptyAreaFilled - other.fEmptyAreaFilled;
        }
        else 
          diff = fSize.area() - other.fSize.area();
      }
      else
        diff = bestDimensionPenalty() - other.bestDimensionPenalty();
      // Only the sign of the double difference is returned, so the result is always -1, 0 or 1.
      return (diff < 0)? -1: ((diff > 0)? 1: 0); 
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("(" + fSize.getWidth() + " x " + fSize.getHeight() + ") = "
          + fSize.area() + ", empty area: " + fEmptyAreaFilled + ", squariness: " + fSquariness);
      return sb.toString();
    }

  }

  /**
   * @return maximum size of the future inserted image
   */
  public SpriteSize getSize();

  public String prettyPrint(int depth);

  List<TryInsert> tryInsert(IRectangle imageRectangle);

  void insert(IRectangle imageRectangle, TryInsert insertSize);

  void freezeLayout(int deltaX, int deltaY);

  void updateAvailableSpace(int x, int y);

  /**
   * @return 0 if dimensionSize are exactly equal, positive if first bigger than
   *         second.
   */
  int compareTo(IRectangle container);

}
