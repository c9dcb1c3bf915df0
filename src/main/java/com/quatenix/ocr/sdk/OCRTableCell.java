/*
 * Immutable value holder for one table cell: its box, its column and row spans, and two points,
 * position and basePosition. toString joins position, basePosition and box with ', ' and leaves
 * the spans out.
 */
package com.quatenix.ocr.sdk;

public class OCRTableCell {
	private final OCRBox box;
	private final int colSpan;
	private final int rowSpan;
	private final Point position;
	private final Point basePosition;

	public OCRTableCell(OCRBox box, int colSpan, int rowSpan, Point position, Point basePosition) {
		this.box = box;
		this.colSpan = colSpan;
		this.rowSpan = rowSpan;
		this.position = position;
		this.basePosition = basePosition;
	}
	
	public OCRBox getBox() {
		return box;
	}
	
	public int getColSpan() {
		return colSpan;	
	}

	public int getRowSpan() {
		return rowSpan;	
	}

	public Point getPosition() {
		return position;
	}

	public Point getBasePosition() {
		return basePosition;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(position).append(", ");
		sb.append(basePosition).append(", ");
		sb.append(box);
		return sb.toString();
	}

}
