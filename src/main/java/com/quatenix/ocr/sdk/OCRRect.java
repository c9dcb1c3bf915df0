package com.quatenix.ocr.sdk;

/**
 * The upright rectangle that encloses an OCRBox, with the box's confidence score and label.
 */
public class OCRRect {
	private final int x;
	private final int y;
	private final int width;
	private final int height;
	private final double confidenceScore;
	private final String label;

	public OCRRect(int x, int y, int width, int height, double confidenceScore, String label) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.confidenceScore = confidenceScore;
		this.label = label;
	}

	public int getX() { return x; }
	public int getY() { return y; }
	public int getWidth() { return width; }
	public int getHeight() { return height; }
	public double getConfidenceScore() { return confidenceScore; }
	public String getLabel() { return label; }
}
