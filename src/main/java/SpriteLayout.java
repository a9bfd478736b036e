/**
 * Holds fixed x, y pairs and sizes as interface constants. derivedCoords is computed from
 * baseCoords: entries 0 and 1 move 50 left, 2 and 3 move 34 right, 4 and 5 move 28 left with y
 * reduced by 25, and 6 and 7 move 128 right with y reduced by 25. limits reuses sizeB's first and
 * third values, both 63, then adds 160.
 */
public interface SpriteLayout {

  int[] zeroOffsets = { 0, 0, 0, 0 };

  int[][] baseCoords = {
    { 130, 251 }, { 203, 251 }, { 130, 251 }, { 70, 251 },
    { 61, 227 }, { 126, 227 }, { 91, 227 }, { 21, 227 },
  };

  int[][] altCoords = {
    { 103, 218 }, { 176, 218 }, { 133, 218 }, { 73, 218 },
    { 87, 208 }, { 152, 208 }, { 160, 208 }, { 78, 208 },
  };

  int[][] derivedCoords = {
    { baseCoords[0][0] - 50, baseCoords[0][1] }, { baseCoords[1][0] - 50, baseCoords[1][1] },
    { baseCoords[2][0] + 34, baseCoords[2][1] }, { baseCoords[3][0] + 34, baseCoords[3][1] },
    { baseCoords[4][0] - 28, baseCoords[4][1] - 25 }, { baseCoords[5][0] - 28, baseCoords[5][1] - 25 },
    { baseCoords[6][0] + 128, baseCoords[6][1] - 25 }, { baseCoords[7][0] + 128, baseCoords[7][1] - 25 },
  };

  int[] sizeA = { 103, 141, 103, 141 };
  int[] sizeB = { 63, 83, 63, 83 };

  int[] limits = { sizeB[0], sizeB[2], 160 };
}
