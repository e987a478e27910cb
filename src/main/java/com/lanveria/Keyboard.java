package com.lanveria;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

/**
 * Rows of keys of one keyboard. The last row is shown in one of several variants, known by name;
 * the variants follow the other rows in rows and share one place on the screen.
 */
public class Keyboard {

	public static class Key {
		public String lowerCase = "";
		public String upperCase = "";
		public String type = "";
		/** Width relative to the other keys of its row. */
		public float size = 1;
		/** Alternatives shown on a long press. */
		public Key[] keys = new Key[0];
	}

	public static class Row {
		public Key[] keys = new Key[0];
	}

	public Row[] rows = new Row[0];
	/** End of each row as shown, as a fraction of the keyboard height; the last entry is the last row's. */
	public float[] rowEndY;
	/**
	 * Stays -1 until a last-row variant is added; after that it is an index into rows.
	 */
	public int activeLastRowIndex = -1;

	private final LinkedHashMap<String, Integer> lastRowIndexes = new LinkedHashMap<>();
	private float[][] keyEndX;
	private boolean isCapsOn;

	public void addKeyboard(Keyboard other, String name, boolean isLastRow) {
		if (isLastRow) {
			// Recorded before other's rows are appended, so the index is where the variant's row
			// starts in rows.
			lastRowIndexes.put(name, rows.length);
			// The first variant added is the one shown.
			if (activeLastRowIndex < 0) {
				activeLastRowIndex = rows.length;
			}
		}
		ArrayList<Row> allRows = new ArrayList<>(Arrays.asList(rows));
		allRows.addAll(Arrays.asList(other.rows));
		rows = allRows.toArray(new Row[0]);
	}

	/** Rows before the first last-row variant; they are shown above the last row. */
	public int getNumOfUpperRows() {
		// LinkedHashMap keeps insertion order, so the first value is the first variant's row. The
		// upper rows must be added before any variant.
		return lastRowIndexes.isEmpty() ? rows.length : lastRowIndexes.values().iterator().next();
	}

	public void initKeyPositions() {
		// All variants share one shown row. For example, 4 upper rows give 5 shown rows and
		// rowEndY 0.2, 0.4, 0.6, 0.8, 1.0.
		int numOfShownRows = getNumOfUpperRows() + (lastRowIndexes.isEmpty() ? 0 : 1);
		rowEndY = new float[numOfShownRows];
		for (int i = 0; i < numOfShownRows; i++) {
			rowEndY[i] = (float) (i + 1) / numOfShownRows;
		}

		// Covers every row, including hidden variants, so whichever variant is active can be
		// looked up.
		keyEndX = new float[rows.length][];
		for (int r = 0; r < rows.length; r++) {
			Key[] keys = rows[r].keys;
			float sumOfSizes = 0;
			for (Key k : keys) {
				sumOfSizes += k.size;
			}
			keyEndX[r] = new float[keys.length];
			float end = 0;
			for (int c = 0; c < keys.length; c++) {
				end += keys[c].size;
				// Running fraction of the row width. Sizes 1, 1, 2 give 0.25, 0.5, 1.0.
				keyEndX[r][c] = end / sumOfSizes;
			}
		}
	}

	public void activateLastRow(String name) {
		// The name must have been added; an unknown name unboxes null and throws
		// NullPointerException.
		activeLastRowIndex = lastRowIndexes.get(name);
	}

	public void setCaps(boolean isCapsOn) {
		this.isCapsOn = isCapsOn;
	}

	public boolean isCapsOn() {
		return isCapsOn;
	}

	/**
	 * Returns {column, row} of the key under a point given as fractions of the screen width and
	 * of the keyboard height. A point outside the keyboard gives the nearest key.
	 */
	public int[] getKeyPosition(float relX, float relY) {
		int shownRow = rowEndY.length - 1;
		for (int i = 0; i < rowEndY.length; i++) {
			if (relY < rowEndY[i]) {
				shownRow = i;
				break;
			}
		}
		int row = shownRow;
		// The last shown row stands for the active variant's row in rows.
		if (!lastRowIndexes.isEmpty() && shownRow == rowEndY.length - 1) {
			row = activeLastRowIndex;
		}

		float[] ends = keyEndX[row];
		// A point right of the last end gives the last key; a row with no keys gives -1.
		int column = ends.length - 1;
		for (int c = 0; c < ends.length; c++) {
			if (relX < ends[c]) {
				column = c;
				break;
			}
		}
		return new int[]{column, row};
	}
}
