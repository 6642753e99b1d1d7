/*
 * Stand-in for the maker's native xls and licence library (libjavaXlsFunc, loaded by
 * System.loadLibrary("javaXlsFunc")): the same class and the methods the app calls, written in
 * Java from its callers. The xls work is handed to the served jxl library, so the files written
 * and read are real Excel 97-2003 (BIFF8) workbooks. The licence part always refuses.
 */
package com.quasavo.excelcontacts;

import java.io.File;
import java.util.UUID;

import jxl.Cell;
import jxl.CellType;
import jxl.NumberCell;
import jxl.NumberFormulaCell;
import jxl.Sheet;
import jxl.StringFormulaCell;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.write.Label;
import jxl.write.WritableCell;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

public class XlsFuncJNI {

	// writing
	private WritableWorkbook mWriteBook;
	private WritableSheet mWriteSheet;
	private int mWriteCellNo;

	// reading
	private Workbook mReadBook;
	private Sheet mReadSheet;
	private int mLastRow;
	private int mLastCol;
	private String mCellType = "text";
	private String mCellValue = "";

	private String mDesResult;

	private static WorkbookSettings workbookSettings() {
		WorkbookSettings settings = new WorkbookSettings();
		// BIFF8 keeps 8-bit strings as the low bytes of UTF-16, i.e. ISO-8859-1.
		settings.setEncoding("ISO-8859-1");
		// jxl otherwise calls System.gc() on every close.
		settings.setGCDisabled(true);
		return settings;
	}

	/**
	 * Creates the workbook file with one sheet. Returns 0 when the file can be made, -1 otherwise.
	 * rows is not needed by jxl; cells are placed by genExcelFileARowCell.
	 */
	public int genExcelFileBegin(String path, int rows, int cols) {
		mWriteCellNo = 0;
		try {
			mWriteBook = Workbook.createWorkbook(new File(path), workbookSettings());
			mWriteSheet = mWriteBook.createSheet("Sheet1", 0);
		} catch (Exception e) {
			mWriteBook = null;
			mWriteSheet = null;
			return -1;
		}
		return 0;
	}

	/**
	 * Adds one cell. Rows are 0-based and filled left to right: the row is the number of cells
	 * written so far divided by cols, the column is col. type "integer" or "decimal" writes a
	 * number cell (a value that does not parse is written as text), anything else ("unicode",
	 * "text") a text cell. Returns 0, or -1 when the cell cannot be added.
	 */
	public int genExcelFileARowCell(int cols, int col, String type, String value) {
		if (mWriteSheet == null)
			return -1;
		int row = mWriteCellNo / cols;
		mWriteCellNo++;
		try {
			WritableCell cell;
			if ("integer".equalsIgnoreCase(type) || "decimal".equalsIgnoreCase(type)) {
				try {
					cell = new jxl.write.Number(col, row, Double.parseDouble(value));
				} catch (NumberFormatException e) {
					cell = new Label(col, row, value);
				}
			} else {
				cell = new Label(col, row, value);
			}
			mWriteSheet.addCell(cell);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}

	/** Writes and closes the file. Returns 0, or -1 when it cannot be written. */
	public int genExcelFileEnd() {
		if (mWriteBook == null)
			return -1;
		int result = 0;
		try {
			mWriteBook.write();
			mWriteBook.close();
		} catch (Exception e) {
			result = -1;
		}
		mWriteBook = null;
		mWriteSheet = null;
		return result;
	}

	/**
	 * Opens the file and its first sheet. Returns 0 for an Excel 97-2003 workbook, -1 for any
	 * other file (or one that cannot be read).
	 */
	public int readExcelFileBegin(String path) {
		readExcelFileEnd();
		try {
			mReadBook = Workbook.getWorkbook(new File(path), workbookSettings());
			mReadSheet = mReadBook.getSheet(0);
		} catch (Exception e) {
			readExcelFileEnd();
			return -1;
		}
		mLastRow = mReadSheet.getRows();
		mLastCol = 0;
		return 0;
	}

	/**
	 * The number of rows (0-based row indexes run from 0 to getLastRow() - 1), up to the last row
	 * holding any cell.
	 */
	public int getLastRow() {
		return mLastRow;
	}

	/**
	 * Returns 1 for a row inside the sheet and sets getLastCol() to the sheet's column count
	 * (the widest row), so a shorter row does not cut the columns of later rows; 0 otherwise.
	 */
	public int readExcelFileARowColNum(int row) {
		if (mReadSheet == null || row < 0 || row >= mLastRow)
			return 0;
		mLastCol = mReadSheet.getColumns();
		return 1;
	}

	/** The column count set by readExcelFileARowColNum (0-based columns 0 to getLastCol() - 1). */
	public int getLastCol() {
		return mLastCol;
	}

	/**
	 * Reads the cell at 0-based row and col. Returns 1 for a value (getCellType, getCellValue; a
	 * text cell holding "" is a value), 0 for an empty cell before the row's last value, -1 when
	 * the row holds no value at all, -2 past the row's last value and for a row outside the sheet
	 * (so a caller stepping past the last row stops instead of skipping on for ever).
	 */
	public int readExcelFileACell(int row, int col) {
		mCellType = "text";
		mCellValue = "";
		if (mReadSheet == null || row < 0 || row >= mLastRow)
			return -2;
		Cell[] cells = mReadSheet.getRow(row);
		int last = cells.length - 1;
		while (last >= 0 && cells[last].getType() == CellType.EMPTY)
			last--;
		if (last < 0)
			return -1;
		if (col < 0 || col > last)
			return -2;
		Cell cell = cells[col];
		CellType type = cell.getType();
		if (type == CellType.EMPTY)
			return 0;
		if (type == CellType.NUMBER || type == CellType.NUMBER_FORMULA) {
			double value = (type == CellType.NUMBER) ? ((NumberCell) cell).getValue()
					: ((NumberFormulaCell) cell).getValue();
			if (value == Math.rint(value) && Math.abs(value) < 1e15) {
				mCellType = "integer";
				mCellValue = Long.toString((long) value);
			} else {
				mCellType = "decimal";
				mCellValue = Double.toString(value);
			}
		} else if (type == CellType.STRING_FORMULA) {
			mCellType = "unicode";
			mCellValue = ((StringFormulaCell) cell).getString();
		} else if (type == CellType.LABEL) {
			mCellType = "unicode";
			mCellValue = cell.getContents();
		} else {
			// dates, booleans, errors: the text jxl shows for them
			mCellValue = cell.getContents();
		}
		return 1;
	}

	/** "unicode" for text cells, "integer" or "decimal" for numbers, "text" for the rest. */
	public String getCellType() {
		return mCellType;
	}

	public String getCellValue() {
		return mCellValue;
	}

	public int readExcelFileEnd() {
		if (mReadBook != null)
			mReadBook.close();
		mReadBook = null;
		mReadSheet = null;
		mLastRow = 0;
		mLastCol = 0;
		return 0;
	}

	/**
	 * The licence part. The native library derived a licence key from the text here; this
	 * stand-in derives nothing and makes no key (see getDesResult).
	 */
	public void desEncrypt(String text) {
		// A leading space: the app trims every entered code, so no entered code can start with it.
		// A fresh random tail each call: no key stored from an earlier call can equal a later one.
		mDesResult = " refused-" + UUID.randomUUID().toString();
	}

	/**
	 * Never null (the callers compare with it), and never equal to any stored or entered key, so
	 * the licence check always refuses.
	 */
	public String getDesResult() {
		if (mDesResult == null)
			desEncrypt(null);
		return mDesResult;
	}
}
