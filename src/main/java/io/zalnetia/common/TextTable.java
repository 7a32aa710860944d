/*
 * Collects cells into fixed-width rows and renders them as a text table with pipe borders and
 * dashed separator lines. A null entry in rows stands for a separator; the constructor adds one as
 * the top line. In a row, a cell followed by null cells spans those columns. render adds a closing
 * separator and, when needed, a "No Content" row, then removes them again, so it can be called
 * repeatedly.
 */
package io.zalnetia.common;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.LinkedList;

public class TextTable {

	private static final String dashSeparator = "-";
	private static final String pipeSeparator = "|";

	private final LinkedList<String[]> rows;
	private final int columnCount;
	private String[] currentRow;
	private int cellIndex;

	public TextTable(int columnCount) {
		this.columnCount = columnCount;
		rows = new LinkedList<>();
		currentRow = new String[columnCount];
		endRow();
	}

	public TextTable addCell(String value) {
		currentRow[cellIndex++] = value;
		if (cellIndex == columnCount) {
			rows.add(currentRow);
			currentRow = new String[columnCount];
			cellIndex = 0;
		}
		return this;
	}

	public TextTable addIntCell(int value) {
		return addCell(Integer.toString(value));
	}

	public TextTable addLongCell(long value) {
		return addCell(Long.toString(value));
	}

	public TextTable addBooleanCell(boolean value) {
		return addCell(value ? "yes" : "no");
	}

	public TextTable endRow() {
		finishRow();
		rows.add(null);
		return this;
	}

	public TextTable finishRow() {
		// An empty current row adds nothing; a partial row is padded with nulls, so with three
		// columns a lone "a" spans all three.
		if (cellIndex > 0) {
			while (cellIndex != columnCount) {
				currentRow[cellIndex++] = null;
			}
			rows.add(currentRow);
			currentRow = new String[columnCount];
			cellIndex = 0;
		}
		return this;
	}

	/**
	 * rows is never empty, because the constructor adds a separator and the trailing-separator
	 * removal keeps at least one entry, so getLast does not throw.
	 */
	public boolean isRowSeparator() {
		return rows.getLast() == null;
	}

	@SuppressFBWarnings(value = "FORMAT_STRING_MANIPULATION", justification = "The only non-constant part of the format is an int column width")
	public void render(StringBuffer buf) {
		int[] colWidth = new int[columnCount];
		int totalColWidth = 0;
		int lineLength;
		int rowNumber, colNumber, i;
		// What this rendering adds (placeholder, closing separator) is taken off again at the end
		int keptRows = rows.size();
		String[] keptRow = currentRow.clone();
		int keptCellIndex = cellIndex;

		// Add a placeholder cell when the table ends with a separator
		if (isRowSeparator()) {
			addCell("No Content");
		}
		endRow();

		// Determine column widths
		for (String[] row : rows) {
			if (row == null) {
				continue;
			}
			int w = 0;
			for (colNumber = 0; colNumber < columnCount; colNumber++) {
				if (row[colNumber] != null) {
					w = row[colNumber].length();
					if (colNumber + 1 < columnCount && row[colNumber + 1] == null) {
						// A spanning cell's width is shared among the columns it covers: 7
						// characters in column 0 of 3 count as ceil(7/3) = 3, and w keeps that
						// value through the following null columns, so each of them is widened to
						// at least 3.
						w = (int) Math.ceil( (double) w / (double) (columnCount - colNumber));
					}
				}
				if (w > colWidth[colNumber]) {
					colWidth[colNumber] = w;
				}
			}
		}
		for (colNumber = 0; colNumber < columnCount; colNumber++) {
			totalColWidth += colWidth[colNumber];
		}
		// Each column adds "| " before and " " after its text, plus one closing "|": widths 3 and
		// 4 give 7 + 6 + 1 = 14 dashes.
		lineLength = totalColWidth + 3 * columnCount + 1;

		// Render each row
		for(rowNumber = 0; rowNumber < rows.size(); ++rowNumber) {
			String[] row = rows.get(rowNumber);
			if (row == null) {
				buf.append(dashSeparator.repeat(lineLength));
				if (rowNumber != rows.size() - 1) {
					buf.append("\n");
				}
				continue;
			}
			for (colNumber = 0; colNumber < columnCount; colNumber++) {
				if (!(row[colNumber] == null)) {
					int w = colWidth[colNumber];
					if (colNumber + 1 < columnCount && row[colNumber + 1] == null) {
						for (i = colNumber + 1; i < columnCount; i++) {
							// A spanning cell is padded across the spanned columns' widths plus 3
							// for each border it absorbs, so its row ends at the same column as
							// the others.
							w += colWidth[i] + 3;
						}
					}
					buf.append(pipeSeparator + " " + String.format("%-" + w + "s", row[colNumber]) + " ");
				}
			}
			buf.append(pipeSeparator + "\n");
		}
		rows.subList(keptRows, rows.size()).clear();
		currentRow = keptRow;
		cellIndex = keptCellIndex;
	}

	public void renderDroppingTrailingSeparator(StringBuffer buf) {
		// This removal lasts, unlike render's additions; after endRow it stops render from adding
		// a "No Content" row, so the table closes right after the last data row. The size check
		// keeps the opening separator.
		if (isRowSeparator() && rows.size() > 1) {
			rows.removeLast();
		}
		render(buf);
	}

	@Override
	public String toString() {
		StringBuffer b = new StringBuffer();
		render(b);
		return b.toString();
	}

	public String toStringWithoutSeparator() {
		StringBuffer b = new StringBuffer();
		renderDroppingTrailingSeparator(b);
		return b.toString();
	}
}
