/*
 * Collects the options for one OCR or recognize request into an immutable object built by the
 * nested Builder, and owns the image stream sent with an upload. The Builder's constructor chooses
 * the image source up front, the chained setters fill the rest, and build() copies every field
 * across by reference. OCREngine reads the getters to form the request and uses isSaveMask,
 * isSaveFinal and isSaveCsv to decide which result files to download. Closing the param closes the
 * image stream, so it should be closed once the request is done.
 */
package com.quatenix.ocr.sdk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang3.StringUtils;

class OCRParam implements AutoCloseable {

	private final String imagePath;
	private final String fileName;
	/**
	 * Opened by the Builder when a local file is uploaded, or handed in directly in memory mode;
	 * null when a server file id is given or no upload was asked.
	 */
	private final InputStream imageStream;
	private final boolean upload;
	private final String boxesType;
	private final String fileId;
	private final int pageIndex;
	private final boolean formRecognition;
	private final boolean copy;
	private final boolean skew;
	private final boolean crop;
	private final boolean textOut;
	private final String regExp;
	private final String langs;
	private final String maskType;
	private final String outputFormat;
	private final String maskedImagePath;
	private final String finalImagePath;
	private final String formCsvPath;
	private final Coord coord;
	private final ROIBox roiBox;

	private final boolean remove;
	private final String skewMode;
	private final ROIBox[] basicBoxes;
	private final ROIBox[] advancedBoxes;
	private final String formIdList;

	private OCRParam(Builder builder) {
		imagePath = builder.imagePath;
		fileName = builder.fileName;
		imageStream = builder.imageStream;
		upload = builder.upload;

		boxesType = builder.boxesType;
		fileId = builder.fileId;
		pageIndex = builder.pageIndex;
		formRecognition = builder.formRecognition;
		copy = builder.copy;
		skew = builder.skew;
		crop = builder.crop;
		textOut = builder.textOut;
		regExp = builder.regExp;
		langs = builder.langs;
		maskType = builder.maskType;
		outputFormat = builder.outputFormat;

		maskedImagePath = builder.maskedImagePath;
		finalImagePath = builder.finalImagePath;
		formCsvPath = builder.formCsvPath;
		coord = builder.coord;
		roiBox = builder.roiBox;

		remove = builder.remove;
		skewMode = builder.skewMode;
		basicBoxes = builder.basicBoxes;
		advancedBoxes = builder.advancedBoxes;
		formIdList = builder.formIdList;
	}

	public String getImagePath() {return imagePath; }
	public InputStream getImageStream() { return imageStream; }
	public String getFileName() { return fileName; }
	public boolean isUpload() { return upload; }
	public String getBoxesType() { return boxesType; }
	public String getFileId() { return fileId; }
	public int getPageIndex() { return pageIndex; }
	public boolean isFormRecognition() { return formRecognition; }
	public boolean isCopy() { return copy; }
	public boolean isSkew() { return skew; }
	public boolean isCrop() { return crop; }
	public boolean isTextOut() { return textOut; }
	public String getRegExp() { return regExp; }
	public String getLangs() { return langs; }
	public String getMaskType() { return maskType; }
	public String getOutputFormat() { return outputFormat; }
	public String getMaskedImagePath() { return maskedImagePath; }
	public String getFinalImagePath() { return finalImagePath; }
	public String getFormCsvPath() { return formCsvPath; }
	public Coord getCoord() { return coord; }
	public ROIBox getRoiBox() { return roiBox; }

	public boolean isSaveMask() {
		// A masked image is only fetched when a path is given and there was something to mask, a
		// regular expression or form recognition; with a path but neither, nothing is saved.
		return StringUtils.isNotEmpty(maskedImagePath) && (StringUtils.isNotEmpty(regExp) || formRecognition);
	}

	public boolean isSaveFinal() {
		return StringUtils.isNotEmpty(finalImagePath);
	}

	public boolean isSaveCsv() {
		// The CSV exists only for form recognition, so a CSV path alone is ignored when
		// formRecognition is false.
		return StringUtils.isNotEmpty(formCsvPath) && formRecognition;
	}

	public boolean isRemove() { return remove; }
	public String getSkewMode() { return skewMode; }
	public ROIBox[] getBasicBoxes() { return basicBoxes; }
	public ROIBox[] getAdvancedBoxes() { return advancedBoxes; }
	public String getFormIdList() { return formIdList; }

	/**
	 * Fields fixed at construction describe where the image comes from; the rest stay null, false
	 * or 0 until a setter is called, except coord, which starts as Coord.NONE.
	 */
	static class Builder {
		private final String imagePath;
		private final String fileName;
		private final String fileId;
		private final boolean upload;
		private final InputStream imageStream;

		private String boxesType;
		private int pageIndex;
		private boolean formRecognition;
		private boolean copy;
		private boolean skew;
		private boolean crop;
		private boolean textOut;
		private String regExp;
		private String langs;
		private String maskType;
		private String outputFormat;

		private String maskedImagePath;
		private String finalImagePath;
		private String formCsvPath;
		private Coord coord = Coord.NONE;
		private ROIBox roiBox;

		private boolean remove;
		private String skewMode;
		private ROIBox[] basicBoxes;
		private ROIBox[] advancedBoxes;
		private String formIdList;

		Builder(String imagePath, String fileId, boolean upload) {
			this.imagePath = imagePath;
			this.fileId = fileId;
			this.upload = upload;

			// A local file is opened only when uploading with no server file id; with a file id
			// the server already holds the image, so the file name stays empty and no stream is
			// opened.
			if (upload && StringUtils.isEmpty(fileId)) {
				try {
					if (StringUtils.isEmpty(imagePath)) {
						// Thrown inside the try but not a FileNotFoundException, so it passes
						// through the catch unchanged with the same code.
						throw new OCRException(ErrorCode.FILE_NOT_FOUND.getCode());
					}

					File imageFile = new File(imagePath);
					this.fileName = imageFile.getName();
					this.imageStream = new FileInputStream(imageFile);
				} catch (FileNotFoundException ex) {
					// A missing or unreadable file is reported as FILE_NOT_FOUND; the original
					// exception is not attached as a cause.
					throw new OCRException(ErrorCode.FILE_NOT_FOUND.getCode());
				}
			} else {
				this.fileName = "";
				this.imageStream = null;
			}
		}

		// memory mode
		Builder(InputStream imageStream) {
			// No path and no file id, with upload on, so the caller's stream is what gets sent.
			this.imagePath = "";
			this.fileId = "";
			this.upload = true;

			// With no file to name it, the stream's identity hash as a decimal string serves as
			// the upload name; it is not guaranteed unique across streams.
			this.fileName = Integer.toString(System.identityHashCode(imageStream));
			this.imageStream = imageStream;
		}

		public Builder boxesType(String boxesType) {
			this.boxesType = boxesType;
			return this;
		}

		public Builder pageIndex(int pageIndex) {
			this.pageIndex = pageIndex;
			return this;
		}

		public Builder formRecognition(boolean formRecognition) {
			this.formRecognition = formRecognition;
			return this;
		}

		public Builder copy(boolean copy) {
			this.copy = copy;
			return this;
		}

		public Builder skew(boolean skew) {
			this.skew = skew;
			return this;
		}

		public Builder crop(boolean crop) {
			this.crop = crop;
			return this;
		}

		public Builder textOut(boolean textOut) {
			this.textOut = textOut;
			return this;
		}

		public Builder regExp(String regExp) {
			this.regExp = regExp;
			return this;
		}

		public Builder langs(String langs) {
			this.langs = langs;
			return this;
		}

		public Builder maskType(String maskType) {
			this.maskType = maskType;
			return this;
		}

		public Builder outputFormat(String outputFormat) {
			this.outputFormat = outputFormat;
			return this;
		}

		public Builder maskedImagePath(String maskedPath) {
			this.maskedImagePath = maskedPath;
			return this;
		}

		public Builder finalImagePath(String finalImagePath) {
			this.finalImagePath = finalImagePath;
			return this;
		}

		public Builder formCsvPath(String formCsvPath) {
			this.formCsvPath = formCsvPath;
			return this;
		}

		public Builder coord(Coord coord) {
			this.coord = coord;
			return this;
		}

		public Builder roiBox(ROIBox roiBox) {
			this.roiBox = roiBox;
			return this;
		}

		public Builder remove(boolean remove) {
			this.remove = remove;
			return this;
		}

		public Builder skewMode(String mode) {
			this.skewMode = mode;
			return this;
		}

		public Builder basicBoxes(ROIBox[] boxes) {
			this.basicBoxes = boxes;
			return this;
		}

		public Builder advancedBoxes(ROIBox[] boxes) {
			this.advancedBoxes = boxes;
			return this;
		}

		public Builder formIdList(String formIdList) {
			this.formIdList = formIdList;
			return this;
		}

		/**
		 * Validates nothing; combinations such as a CSV path without form recognition are resolved
		 * later by the isSave methods.
		 */
		public OCRParam build() {
			return new OCRParam(this);
		}
	}

	@Override
	public void close() throws IOException {
		// In memory mode this closes the stream the caller passed to the Builder, so that stream
		// is unusable afterwards.
		if (imageStream != null) {
			imageStream.close();
		}
	}
}
