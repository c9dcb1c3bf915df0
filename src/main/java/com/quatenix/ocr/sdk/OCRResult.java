/*
 * Turns one page of a parsed JSON OCR response into a read-only object with page metadata,
 * recognised text, box lists and matched form groups. The constructor reads fields from the
 * JsonNode, converts each box array through createBox, and builds form groups with
 * setFormElements. It then calls setBoxType to blank the box lists that the request's boxes type
 * did not ask for. toString prints everything, formatting the rotation angle with the shared
 * DecimalFormat.
 */
package com.quatenix.ocr.sdk;

import com.fasterxml.jackson.databind.JsonNode;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * OCR result for single page
 */
public class OCRResult {
    private String fid;
    private int pageIndex;
    private int totalPages;
    private int width;
    private int height;
    private double rotate;
    private String fullText;
    private String maskedImage;
    private String finalImage;
    private String formCsvFile;

    /**
     * Each list starts empty, so a getter returns an empty list rather than null when the JSON has
     * no entries or the type was not requested.
     */
    private List<OCRBox> boxes = new ArrayList<>();
    private List<OCRBox> block_boxes = new ArrayList<>();
    private List<OCRBox> line_boxes = new ArrayList<>();
    private List<OCRBox> matchedBoxes = new ArrayList<>();
    private List<OCRFormGroup> matchedForms = new ArrayList<>();

    /**
     * Limits the printed rotation to six fraction digits, e.g. 1.23456789 prints as 1.234568.
     */
    private DecimalFormat angleFormat;


    /**
     * fid through matched_boxes are read with get, so each must exist in the JSON or a
     * NullPointerException follows. final_file_name, csv_file_name and matched_forms are optional
     * and checked with has first.
     */
    OCRResult(OCRParam param, JsonNode resultJsonNode) {
        angleFormat = new DecimalFormat();

        fid = resultJsonNode.get("fid").asText();
        pageIndex = resultJsonNode.get("page_index").asInt();
        totalPages = resultJsonNode.get("total_pages").asInt();
        width = resultJsonNode.get("width").asInt();
        height = resultJsonNode.get("height").asInt();
        rotate = resultJsonNode.get("rotate").asDouble();

        fullText = resultJsonNode.get("full_text").asText();
        maskedImage = resultJsonNode.get("masked_image").asText();

        setBoxElements(boxes, resultJsonNode.get("boxes").elements());
        setBoxElements(block_boxes, resultJsonNode.get("block_boxes").elements());
        setBoxElements(line_boxes, resultJsonNode.get("line_boxes").elements());
        setBoxElements(matchedBoxes, resultJsonNode.get("matched_boxes").elements());

        if (resultJsonNode.has("final_file_name"))
            finalImage = resultJsonNode.get("final_file_name").asText();
        
        if (resultJsonNode.has("csv_file_name"))
            formCsvFile = resultJsonNode.get("csv_file_name").asText();

        if (resultJsonNode.has("matched_forms")) {
            setFormElements(resultJsonNode.get("matched_forms").elements());
        }

        // Only toString uses the formatter, so it may be configured after the fields are parsed.
        angleFormat.setMaximumFractionDigits(6);

        // Runs last, after all box lists are filled, so that it can drop the unrequested ones.
        setBoxType(param.getBoxesType());
    }

    /**
     * Splits the boxes type on "+" and keeps only the named lists. For example, "block+line"
     * empties boxes, and "all" keeps every list. Null or empty keeps only the raw boxes. Unknown
     * tokens are ignored, and matchedBoxes is never cleared.
     */
    private void setBoxType(String paramBoxesType) {
        boolean useRaw = false;
        boolean useBlock = false;
        boolean useLine = false;

        if (!StringUtils.isEmpty(paramBoxesType)) {
            String[] splitBoxesType = paramBoxesType.split("\\+");
            for (String type : splitBoxesType) {
                if (type.equals("all")) {
                    useRaw = true;
                    useBlock = true;
                    useLine = true;
                    break;
                }
                else if (type.equals("raw"))
                    useRaw = true;
                else if (type.equals("block"))
                    useBlock = true;
                else if (type.equals("line"))
                    useLine = true;
            }
        } else {
            useRaw = true;
        }

        // An unrequested list is replaced by a new empty list instead of being cleared, so no list
        // a caller could already hold is changed.
        if (!useRaw) {
            this.boxes = new ArrayList<>();
        }
        if (!useBlock) {
            this.block_boxes = new ArrayList<>();
        }
        if (!useLine) {
            this.line_boxes = new ArrayList<>();
        }
    }

    /**
     * Each element is an array whose items 0 to 3 are [x, y] corners, item 4 is the confidence and
     * item 5 is the label.
     */
    private void setBoxElements(List<OCRBox> boxes, Iterator<JsonNode> boxElements) {
        boxElements.forEachRemaining(node -> {
            boxes.add(createBox(node, node.get(4).asDouble(), node.get(5).asText()));
        });
    }

    /**
     * matched_forms is an array of groups, each group an array of form objects.
     */
    private void setFormElements(Iterator<JsonNode> groupElements) {
        groupElements.forEachRemaining(gNode -> {
            OCRFormGroup group = new OCRFormGroup();

            gNode.forEach(fNode -> {
                // Set once per form, so the group ends up with the type of its last form.
                group.setType(fNode.get("type").asText());
                // The form's boundary box reuses the form's confidence and takes the form name as
                // its label.
                OCRForm form = new OCRForm(fNode.get("id").asText(), fNode.get("name").asText(),
                        fNode.get("type").asText(), createBox(fNode.get("boundary"),
                        fNode.get("confidence").asDouble(), fNode.get("name").asText()), fNode.get("confidence").asDouble());

                // Each form_list entry is an array: items 0 to 2 are text, item 3 is the boundary,
                // item 4 is text and item 5 is the confidence. Item 2 is also the box label.
                fNode.get("form_list").elements().forEachRemaining(iNode -> {
                    OCRFormItem item = new OCRFormItem(iNode.get(0).asText(), iNode.get(1).asText(),
                            iNode.get(2).asText(), createBox(iNode.get(3), iNode.get(5).asDouble(),
                            iNode.get(2).asText()), iNode.get(4).asText());

                    form.getItems().add(item);
                });

                group.getForms().add(form);
            });

            matchedForms.add(group);
        });
    }




    /**
     * Reads only the first four points of boxNode, each as [x, y] integers, in order. Any further
     * elements, such as confidence and label in box arrays, are ignored here.
     */
    private OCRBox createBox(JsonNode boxNode, double confidenceScore, String label) {
        return new OCRBox(new Point(boxNode.get(0).get(0).asInt(), boxNode.get(0).get(1).asInt()),
                new Point(boxNode.get(1).get(0).asInt(), boxNode.get(1).get(1).asInt()),
                new Point(boxNode.get(2).get(0).asInt(), boxNode.get(2).get(1).asInt()),
                new Point(boxNode.get(3).get(0).asInt(), boxNode.get(3).get(1).asInt()),
                confidenceScore, label);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("File ID: ").append(fid).append("\n");
        sb.append("Page Index: ").append(pageIndex).append("\n");
        sb.append("Total Pages: ").append(totalPages).append("\n");
        sb.append("Image Width: ").append(width).append("\n");
        sb.append("Image Height: ").append(height).append("\n");
        sb.append("Rotate Angle: ").append(angleFormat.format(rotate)).append("\n");

        sb.append("Boxes: \n");
        for (OCRBox box : boxes) {
            sb.append(box);
        }
        sb.append("\n");

        sb.append("Block Boxes: \n");
        for (OCRBox box : block_boxes) {
            sb.append(box);
        }
        sb.append("\n");

        sb.append("Line Boxes: \n");
        for (OCRBox box : line_boxes) {
            sb.append(box);
        }
        sb.append("\n");

        sb.append("Matched Boxes: \n");
        for (OCRBox matchedBox : matchedBoxes) {
            sb.append(matchedBox);
        }
        sb.append("\n");

        sb.append("Masked Image: ").append(maskedImage).append("\n\n");
        // finalImage and formCsvFile stay null when the JSON lacks them, which prints as "null".
        sb.append("Final Image: ").append(finalImage).append("\n\n");
        sb.append("CSV File: ").append(formCsvFile).append("\n\n");
        sb.append("Full Text: \n");
        sb.append(fullText);
        sb.append("\n");

        sb.append("Matched Forms: \n");
        for (OCRFormGroup group : matchedForms) {
            sb.append(group);
        }
        sb.append("\n");

        return sb.toString();
    }

    public String getFid() {
        return fid;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public double getRotate() {
        return rotate;
    }

    public String getFullText() {
        return fullText;
    }

    public String getMaskedImage() {
        return maskedImage;
    }

    public String getFinalImage() {
        return finalImage;
    }

    public String getFormCsvFile() {
        return formCsvFile;
    }

    /**
     * Returns the field itself, so changes made by the caller are visible through this object.
     */
    public List<OCRBox> getBoxes() {
        return boxes;
    }

    public List<OCRBox> getBlockBoxes() {
        return block_boxes;
    }

    public List<OCRBox> getLineBoxes() {
        return line_boxes;
    }

    public List<OCRBox> getMatchedBoxes() {
        return matchedBoxes;
    }

    public List<OCRFormGroup> getMatchedForms() {
        return matchedForms;
    }
}
