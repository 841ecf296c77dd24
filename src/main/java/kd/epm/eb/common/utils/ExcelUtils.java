/*
 * Converts in both directions between zero-based column and row numbers and A1-style cell names.
 */
package kd.epm.eb.common.utils;

/**
 * Excel 位置：列号、行号从 0 起，"A1" 为 (0, 0)
 */
public class ExcelUtils {

    public static String int2pos(int col) {
        StringBuilder pos = new StringBuilder();
        // Bijective base 26: col 26 gives c = 27, whose last letter is A because (27 - 1) % 26 =
        // 0; then c = 1 gives another A, so the result is "AA".
        for (int c = col + 1; c > 0; c = (c - 1) / 26) {
            pos.insert(0, (char) ('A' + (c - 1) % 26));
        }
        return pos.toString();
    }

    public static String xy2Pos(int col, int row) {
        return int2pos(col) + (row + 1);
    }

    /** "B3" -> {列, 行} = {1, 2} */
    public static int[] pos2xy(String pos) {
        int col = 0;
        int i = 0;
        // Letters accumulate in base 26 with A = 1, so "AB" gives 1 * 26 + 2 = 28, which is column
        // 27. The text after the letters must be a row number, or parseInt throws.
        for (; i < pos.length() && Character.isLetter(pos.charAt(i)); i++) {
            col = col * 26 + (Character.toUpperCase(pos.charAt(i)) - 'A' + 1);
        }
        return new int[]{col - 1, Integer.parseInt(pos.substring(i)) - 1};
    }

    /** "B3" -> Point(1, 2) */
    public static Point pos2Point(String pos) {
        int[] xy = pos2xy(pos);
        return new Point(xy[0], xy[1]);
    }
}
