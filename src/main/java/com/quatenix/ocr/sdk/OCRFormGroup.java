package com.quatenix.ocr.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * The forms of one matched group. getForms returns the live list, and adding to it is the only
 * way to give a group its forms.
 */
public class OCRFormGroup {
	private String type;
	private final List<OCRForm> forms = new ArrayList<>();

	public OCRFormGroup() {
	}

	public void setType(String type) { this.type = type; }
	public String getType() { return type; }
	public List<OCRForm> getForms() { return forms; }

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(type).append("\n");
		for (OCRForm form : forms) {
			sb.append(form);
		}
		return sb.toString();
	}
}
