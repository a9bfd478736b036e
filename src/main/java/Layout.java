/**
 * Holds shared integer tables as interface constants: three eight-row tables of int pairs,
 * four-entry width and height arrays, and a limits array built partly from the heights.
 */
public abstract interface Layout
{
  public static final int[] zeros = { 0, 0, 0, 0 };

  public static final int[][] pointsA = { { 114, 184 }, { 169, 184 }, { 114, 184 }, { 59, 184 }, { 57, 179 }, { 110, 179 }, { 57, 179 }, { 9, 179 } };

  public static final int[][] pointsB = { { 93, 136 }, { 147, 136 }, { 107, 136 }, { 54, 136 }, { 70, 147 }, { 123, 147 }, { 140, 147 }, { 90, 147 } };

  public static final int[][] pointsC = { { 78, 176 }, { 134, 176 }, { 129, 176 }, { 77, 176 }, { 36, 148 }, { 89, 148 }, { 180, 148 }, { 132, 148 } };

  public static final int[] widths = { 95, 115, 95, 115 };

  public static final int[] heights = { 41, 41, 52, 52 };

  /**
   * Copies heights[0] and heights[2], giving {41, 52, 70}; this works because heights is declared
   * above it.
   */
  public static final int[] limits = { heights[0], heights[2], 70 };
}
