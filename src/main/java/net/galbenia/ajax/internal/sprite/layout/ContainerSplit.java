/*
 * Records which way a layout bin was last split. UNDECIDED is its state before any split has
 * happened.
 */
package net.galbenia.ajax.internal.sprite.layout;

/**
 * An enumeration to describe what was the last splitting
 * orientation on a container. Those orientations
 * are relative to the bin on which the split occurs, not to the
 * subbins obtained from the split.
 */
public enum ContainerSplit {

  UNDECIDED,
  
  /** Subbins are side by side (horizontally). */
  HORIZONTAL,
  
  /** Subbins are on top of each other. */
  VERTICAL;
  
}
