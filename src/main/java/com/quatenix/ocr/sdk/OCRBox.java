/*
 * Holds one detected region as four corner points, a confidence score and a label, and reduces it
 * to an axis-aligned OCRRect spanning the smallest and largest corner coordinates, which also
 * encloses a rotated quadrilateral. toString ends with a newline so OCRForm can concatenate boxes
 * one per line.
 */
package com.quatenix.ocr.sdk;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;

public class OCRBox {
	private final Point leftTop;
	private final Point rightTop;
	private final Point rightBottom;
	private final Point leftBottom;
	private final double confidenceScore;
	private final String label;

	/**
	 * Prints the score with four decimals, e.g. 0.91234 becomes "0.9123" and 1 becomes "1.0000".
	 */
	private DecimalFormat csFormat = new DecimalFormat("0.0000");

	public OCRBox(Point leftTop, Point rightTop, Point rightBottom, Point leftBottom, double confidenceScore, String label) {
		this.leftTop = leftTop;
		this.rightTop = rightTop;
		this.rightBottom = rightBottom;
		this.leftBottom = leftBottom;

		this.confidenceScore = confidenceScore;
		this.label = label;
	}

	public OCRRect getRect() {

		List<Integer> listX = Arrays.asList(rightTop.getX(), leftTop.getX(), rightBottom.getX(), leftBottom.getX());
		List<Integer> listY = Arrays.asList(rightTop.getY(), leftTop.getY(), rightBottom.getY(), leftBottom.getY());

		// Each list always holds four values, so get() cannot fail. For corners (10,5), (50,8),
		// (48,30), (12,28) x spans 10..50 and y spans 5..30, giving a rect at (10,5) with width 40
		// and height 25.
		int minX = listX.stream().min(Integer::compareTo).get();
		int maxX = listX.stream().max(Integer::compareTo).get();
		int minY = listY.stream().min(Integer::compareTo).get();
		int maxY = listY.stream().max(Integer::compareTo).get();

		return new OCRRect(minX, minY, maxX - minX, maxY - minY, confidenceScore, label);
	}

	public Point getLeftTop() { return leftTop; }
	public Point getRightTop() { return rightTop; }
	public Point getRightBottom() { return rightBottom; }
	public Point getLeftBottom() { return leftBottom; }
	public double getConfidenceScore() { return confidenceScore; }
	public String getLabel() { return label; }

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append(leftTop).append(", ");
		sb.append(rightTop).append(", ");
		sb.append(rightBottom).append(", ");
		sb.append(leftBottom).append(", ");
		sb.append(csFormat.format(confidenceScore)).append(", ");
		sb.append(label);
		sb.append("}\n");
		return sb.toString();
	}
}
