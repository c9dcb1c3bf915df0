/*
 * Holds one recognized form: identifiers, its boundary box, a confidence score and a list of items
 * that callers fill through the live list returned by getItems.
 */
package com.quatenix.ocr.sdk;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class OCRForm {
	private final String id;
	private final String name;
	private final String type;
	private final OCRBox boundary;
	private final double confidence;

	private final List<OCRFormItem> items = new ArrayList<>();

	private DecimalFormat csFormat = new DecimalFormat("0.0000");

	public OCRForm(String id, String name, String type, OCRBox boundary, double confidence) {
		this.id = id;
		this.name = name;
		this.type = type;
		this.boundary = boundary;
		this.confidence = confidence;
	}

	public String getId() { return id; }
	public String getName() { return name; }
	public String getType() { return type; }
	public OCRBox getBoundary() { return boundary; }
	public double getConfidence() { return confidence; }
	public List<OCRFormItem> getItems() { return items; }

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(id).append("\n")
				.append(name).append("\n")
				.append(csFormat.format(confidence)).append(", ")
				.append(boundary);

		// Each item prints only its box, which ends with a newline, so the output lists item boxes
		// one per line after the form's own boundary.
		for (OCRFormItem item : items) {
			sb.append(item);
		}

		return sb.toString();
	}
}
