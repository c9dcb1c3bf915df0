/*
 * Holds one recognized table: its shape, boundary box, confidence, table ID and the paths of its
 * CSV, HTML and Excel outputs, all fixed at construction. The cell grid starts empty and is the
 * only mutable part. getCells hands out the live list of rows, so the grid is filled through it.
 * toString renders the header fields and then every cell, row by row.
 */
package com.quatenix.ocr.sdk;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class OCRTable {

	private final Point shape;
	private final OCRBox boundary;
	private final double confidence;
	/**
	 * Rows of cells. The constructor never fills this list, so callers add rows through getCells.
	 */
	private final List<List<OCRTableCell>> cells = new ArrayList<List<OCRTableCell>>();
	private final String tableCsvFile;
	private final String tableHtmlFile;
	private final String tableID;
	private final String tableExcelFile;

	/**
	 * Formats confidence with four fixed decimals: 0.9 prints as 0.9000 and 0.123456 as 0.1235.
	 */
	private DecimalFormat csFormat = new DecimalFormat("0.0000");
	
	public OCRTable(Point shape, OCRBox boundary, double confidence, String tableCsvFile,
	                String tableHtmlFile, String tableID, String tableExcelFile) {
		this.shape = shape;
		this.confidence = confidence;
		this.boundary = boundary;
		this.tableCsvFile = tableCsvFile;
		this.tableHtmlFile = tableHtmlFile;
		this.tableID = tableID;
		this.tableExcelFile = tableExcelFile;
	}

	public Point getShape() {
		return shape;
	}
	public OCRBox getBoundary() {
		return boundary;
	}
	public double getConfidence() {
		return confidence;
	}
	/**
	 * Returns the internal list itself rather than a copy, so changes made by the caller show up
	 * in toString.
	 */
	public List<List<OCRTableCell>> getCells() {
		return cells;
	}
	public String getTableCsvFile() {
		return tableCsvFile;
	}
	public String getTableHtmlFile() {
		return tableHtmlFile;
	}
	public String getTableID() {
		return tableID;
	}
	public String getTableExcelFile() {
		return tableExcelFile;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Table ID: ").append(tableID).append("\n");
		sb.append("Table Confidence: ").append(csFormat.format(confidence)).append("\n");
		sb.append("Table Boundary: ").append(shape).append(", ").append(boundary);
		sb.append("Table CSV File: ").append(tableCsvFile).append("\n");
		sb.append("Table HTML File: ").append(tableHtmlFile).append("\n");
		sb.append("Table EXCEL File: ").append(tableExcelFile).append("\n");
		sb.append("Table Cells: ").append("\n");
		// Cells are appended in row order with no separator between them, relying on each cell's
		// own toString.
		for(List<OCRTableCell> row: cells) {
			for (OCRTableCell cell: row) {
				sb.append(cell);
			}
		}
		return sb.toString();
	}
}
