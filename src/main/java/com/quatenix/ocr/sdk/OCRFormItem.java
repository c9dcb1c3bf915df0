/*
 * Stores one field found in a form: id, label, recognized text, its box and a mask string.
 * toString prints only the box, which OCRForm uses to list item positions.
 */
package com.quatenix.ocr.sdk;

public class OCRFormItem {
	private final String id;
	private final String label;
	private final String text;
	private final OCRBox box;
	private final String mask;

	public OCRFormItem(String id, String label, String text, OCRBox box, String mask) {
		this.id = id;
		this.label = label;
		this.text = text;
		this.box = box;
		this.mask = mask;
	}

	public String getId() { return  id; }
	public String getLabel() { return label; }
	public String getText() { return text; }
	public OCRBox getBox() { return box; }
	public String getMask() { return mask; }

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(box);
		return sb.toString();
	}
}
