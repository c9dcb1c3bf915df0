package com.quatenix.ocr.sdk;

/**
 * A region of the page given as left, top, width and height, in the form the CLIs parse and the
 * server reads.
 */
public class ROIBox {
	private final int left;
	private final int top;
	private final int width;
	private final int height;

	public ROIBox(int left, int top, int width, int height) {
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}

	public String getROIBoxString() {
		return left + "," + top + "," + width + "," + height;
	}
}
