/*
 * Command-line entry point that turns flag-value pairs into arguments for one engine call and
 * prints what comes back. main scans the argument list once for each flag and fills local settings
 * that start from fixed defaults. It then opens an engine with the API key and server address and
 * runs one of four Engine operations: status, area recognition, temporary-file deletion or full
 * OCR. The engine is closed by try-with-resources before any status or result is printed. Usage
 * stops exit with -2 and engine failures with -1, and two helpers turn comma- and colon-separated
 * text into ROIBox values.
 */
package com.quatenix.ocr.sdk;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

class OCRMain {
    public static void main(String[] args) {
        // Arrays.asList gives a fixed-size list view of args that is used only for indexOf
        // lookups. Each flag is found by exact token match, so '-f' and '-fi' never collide, and
        // only the first occurrence of a repeated flag counts.
        List<String> args_lst = Arrays.asList(args);

        /**
         * Print SDK help and exit
         */
        if (args_lst.contains("-h")) {
            // -h is checked before the API key, so help prints even when no key is given.
            printUsage();
            // Exit status -2 marks a usage stop; on POSIX shells it shows as 254.
            System.exit(-2);
        }

        /**
         *  Command flags
         */
        String apiKey = "";
        String imagePath = "";
        boolean upload = false; /* Image Upload : OFF as Default */
        String boxesType = "";
        String fileId = "";
        boolean formRecognition = false; /* Form Recognize : OFF as Default */
        boolean copy = false; /* Duplicate Input : OFF as Default */
        boolean textOut = true; /* Full-Text Out : ON as Default */
        boolean skew = true; /* SkewCheck : ON as Default */
        boolean crop = true; /* Crop : ON as Default */
        int pageIndex = 0; /* Special Page Index : 0 as Default */
        String regExp = "";
        String langs = "all";
        String coord = "";
        String maskType = "";
        String outputFormat = "";
        String maskedImagePath = "";
        String finalImagePath = "";
        String formCsvPath = "";
        ROIBox roiBox = null;

        boolean remove = false; /* Remove : OFF as Default */
        String skewMode = "";
        ROIBox[] basicBoxes = null;
        ROIBox[] advancedBoxes = null;

        String formIdList = "";
        String serverAddress = "";
        boolean extractTable = false; /* Table Recognize : OFF as Default */
        String tableOutputPath = "";
        String formTypeList = "";
        boolean showStatus = false;
        double rotateAngle = 0.0;

        int argsLen = args_lst.size();
        int option;
        option = args_lst.indexOf("-a");
        // A value is read only when a token follows the flag, and that next token is taken as is,
        // so '-a -i' makes '-i' the key. Every valued flag below follows the same pattern, and an
        // absent or trailing flag keeps its default.
        if (option != -1 && option + 1 < argsLen) {
            apiKey = args_lst.get(option + 1);
        } else {
            System.out.println("!!!! API_KEY_STRING is required.");
            printUsage();
            System.exit(-2);
        }

        // -g takes no value. Its presence alone selects the status call and also satisfies the
        // input check below.
        int statusOption = args_lst.indexOf("-g");
        if (statusOption != -1) {
            showStatus = true;
        }

        int imageOption = args_lst.indexOf("-i");
        if (imageOption != -1 && imageOption + 1 < argsLen) {
            imagePath = args_lst.get(imageOption + 1);
        }

        int fileIdOption = args_lst.indexOf("-f");
        if (fileIdOption != -1 && fileIdOption + 1 < argsLen) {
            fileId = args_lst.get(fileIdOption + 1);
        }

        // This check only tests whether the flags appear, not whether they carry values: '-a KEY
        // -i' passes here but leaves imagePath empty.
        if (statusOption == -1 && imageOption == -1 && fileIdOption == -1) {
            System.out.println("!!!! At least one of IMAGE_PATH or FILE_ID must be set.");
            printUsage();
            System.exit(-2);
        }

        option = args_lst.indexOf("-u");
        if (option != -1 && option + 1 < argsLen) {
            // Only a case-insensitive 'ON' turns these OFF-default switches on, so 'yes' or a typo
            // leaves them false.
            upload = args_lst.get(option + 1).compareToIgnoreCase("ON") == 0;
        }

        option = args_lst.indexOf("-e");
        if (option != -1 && option + 1 < argsLen) {
            boxesType = args_lst.get(option + 1);
        }

        option = args_lst.indexOf("-n");
        if (option != -1 && option + 1 < argsLen) {
            formRecognition = args_lst.get(option + 1).compareToIgnoreCase("ON") == 0;
        }

        option = args_lst.indexOf("-d");
        if (option != -1 && option + 1 < argsLen) {
            copy = args_lst.get(option + 1).compareToIgnoreCase("ON") == 0;
        }

        option = args_lst.indexOf("-t");
        if (option != -1 && option + 1 < argsLen) {
            // The ON-default switches invert the test: only a case-insensitive 'OFF' disables
            // them, so '-t no' keeps text output on.
            textOut = args_lst.get(option + 1).compareToIgnoreCase("OFF") != 0;
        }

        option = args_lst.indexOf("-r");
        if (option != -1 && option + 1 < argsLen) {
            // skewMode keeps the raw text and is passed on to doOCR. Only the exact lowercase
            // 'none' clears skew, so 'NONE' leaves it true.
            skewMode = args_lst.get(option + 1);
            if (skewMode.equals("none")) {
                skew = false;
            }
        }

        option = args_lst.indexOf("-c");
        if (option != -1 && option + 1 < argsLen) {
            crop = args_lst.get(option + 1).compareToIgnoreCase("OFF") != 0;
        }

        option = args_lst.indexOf("-p");
        if (option != -1 && option + 1 < argsLen) {
            // Integer.parseInt throws NumberFormatException on text such as '1a', and that
            // exception propagates out of main.
            pageIndex = Integer.parseInt(args_lst.get(option + 1));
        }

        option = args_lst.indexOf("-x");
        if (option != -1 && option + 1 < argsLen) {
            regExp = args_lst.get(option + 1);
        }

        option = args_lst.indexOf("-l");
        if (option != -1 && option + 1 < argsLen) {
            langs = args_lst.get(option + 1);
        }

        option = args_lst.indexOf("-q");
        if (option != -1 && option + 1 < argsLen) {
            coord = args_lst.get(option + 1);
        }

        option = args_lst.indexOf("-m");
        if(option != -1 && option + 1 < argsLen) {
            maskType = args_lst.get(option + 1);
        }

        option = args_lst.indexOf("-k");
        if(option != -1 && option + 1 < argsLen) {
            outputFormat = args_lst.get(option + 1);
        }

        option = args_lst.indexOf("-o");
        if(option != -1 && option + 1 < argsLen) {
            maskedImagePath = args_lst.get(option + 1);
        }

        option = args_lst.indexOf("-z");
        if(option != -1 && option + 1 < argsLen) {
            finalImagePath = args_lst.get(option + 1);
        }

        option = args_lst.indexOf("-v");
        if(option != -1 && option + 1 < argsLen) {
            formCsvPath = args_lst.get(option + 1);
        }

        option = args_lst.indexOf("-b");
        if(option != -1 && option + 1 < argsLen) {
            // stringToROIBox returns null unless the value has exactly four comma-separated parts,
            // so a malformed -b leaves roiBox null, as if the flag were absent.
            roiBox = stringToROIBox(args_lst.get(option + 1));
        }

        option = args_lst.indexOf("-w");
        if(option != -1 && option + 1 < argsLen) {
            remove = args_lst.get(option + 1).compareToIgnoreCase("ON") == 0;
        }

        option = args_lst.indexOf("-j");
        if (option != -1 && option + 1 < argsLen) {
            // Setting either box list sends the run to doRecognize instead of doOCR; see the
            // dispatch below.
            basicBoxes = stringToROIBoxArray(args_lst.get(option + 1));
        }

        option = args_lst.indexOf("-y");
        if (option != -1 && option + 1 < argsLen) {
            advancedBoxes = stringToROIBoxArray(args_lst.get(option + 1));
        }

        option = args_lst.indexOf("-fi");
        if (option != -1 && option + 1 < argsLen) {
            formIdList = args_lst.get(option + 1);
        }

        // -tb, -to, -ft and -ra have no place in this version: they are read and not sent.
        option = args_lst.indexOf("-tb");
        if (option != -1 && option + 1 < argsLen) {
            extractTable = args_lst.get(option + 1).compareToIgnoreCase("ON") == 0;
        }
        
        option = args_lst.indexOf("-to");
        if (option != -1 && option + 1 < argsLen) {
            tableOutputPath = args_lst.get(option + 1);
        }

        option = args_lst.indexOf("-ft");
        if (option != -1 && option + 1 < argsLen) {
            formTypeList = args_lst.get(option + 1);
        }

        option = args_lst.indexOf("-ra");
        if(option != -1 && option + 1 < argsLen) {
            // Double.parseDouble throws NumberFormatException on non-numeric text, just as the -p
            // parse does.
            rotateAngle = Double.parseDouble(args_lst.get(option + 1));
        }

        option = args_lst.indexOf("-s");
        if (option != -1 && option + 1 < argsLen) {
            // When -s is absent, serverAddress stays empty and is passed to createOCREngine
            // unchanged.
            serverAddress = args_lst.get(option + 1);
        }

        OCRResult result = null;
        OCREngineStatus status = null;
        // The engine is opened here and closed automatically when the block ends, which happens
        // before the status or result is printed below.
        try (OCREngine engine = Engine.createOCREngine(apiKey, serverAddress)) {
            // Exactly one operation runs, checked in this order: status, then area recognition,
            // then deletion, then full OCR. So -g overrides every other mode, and -j or -y
            // override -w.
            if (showStatus) {
                status = Engine.getStatus(engine);
            } else if (basicBoxes != null || advancedBoxes != null) {
                result = Engine.doRecognize(imagePath,
                                            upload,
                                            fileId,
                                            pageIndex,
                                            langs,
                                            remove,
                                            basicBoxes,
                                            advancedBoxes,
                                            formIdList,
                                            engine);
            } else if (remove && fileId != null && fileId.length() > 0) {
                // Deletion runs only when -w is ON, a non-empty -f is given and no box list is
                // set. With an empty fileId, the run falls through to doOCR with remove still
                // true.
                Engine.deleteTemporaryFiles(fileId, engine);
                // The 200 is a literal, printed once deleteTemporaryFiles returns without
                // throwing; print adds no newline.
                System.out.print("Quatenix OCR Engine -> deleteTemporaryFiles : 200");
            } else {
                // Plain OCR receives every general flag. roiBox may be null here when -b is absent
                // or malformed.
                result = Engine.doOCR(imagePath,
                                      upload,
                                      boxesType,
                                      formRecognition,
                                      fileId,
                                      pageIndex,
                                      copy,
                                      skew,
                                      crop,
                                      textOut,
                                      regExp,
                                      langs,
                                      coord,
                                      maskType,
                                      outputFormat,
                                      maskedImagePath,
                                      finalImagePath,
                                      formCsvPath,
                                      roiBox,
                                      remove,
                                      skewMode,
                                      formIdList,
                                      engine);
            }
        } catch (IOException e) {
            // An IOException raised while creating, using or closing the engine ends the process
            // with -1.
            System.out.println("Quatenix OCR Engine Stop Fail!!");
            System.exit(-1);
        } catch (OCRException e) {
            // The error label is chosen with the same conditions as the dispatch. A doRecognize
            // failure prints the doOCR label.
            if (showStatus) {
                // getCode carries the engine's error code into the printed label.
                System.out.println("Quatenix OCR Engine -> getStatus Error : " + e.getCode());
            } else if (basicBoxes == null && advancedBoxes == null && remove && fileId != null && fileId.length() > 0) {
                System.out.println("Quatenix OCR Engine -> deleteTemporaryFiles : " + e.getCode());
            } else {
                System.out.println("Quatenix OCR Engine -> doOCR Error : " + e.getCode());
            }
            System.exit(-1);
        }

        // Each value is printed through its toString with print, so no trailing newline is added.
        // At most one of the two is non-null, because each branch sets at most one of them and the
        // delete branch sets neither.
        if (status != null) {
            System.out.print(status);
        }
        if (result != null) {
            System.out.print(result);
        }
    }

    /**
     * Removes spaces, splits on ':' and builds one ROIBox per segment: '10,20,30,40 : 50,60,70,80'
     * gives two boxes. A segment without exactly four parts becomes a null element. String.split
     * drops trailing empty segments, so '10,20,30,40:' yields a single box.
     */
    private static ROIBox[] stringToROIBoxArray(String strBox) {
        strBox = strBox.replace(" ", "");
        String[] arrBoxes = strBox.split(":");
        ROIBox[] roiBoxes = new ROIBox[arrBoxes.length];
        for (int i = 0; i < arrBoxes.length; i++) {
            roiBoxes[i] = stringToROIBox(arrBoxes[i]);
        }
        return roiBoxes;
    }

    /**
     * Removes spaces and then requires exactly four comma-separated integers. They are passed to
     * the ROIBox constructor in the order given, which printUsage documents as
     * left,top,width,height. For example, '5, 10, 200, 80' gives ROIBox(5,10,200,80), while
     * '5,10,200' returns null, and a non-integer part throws NumberFormatException.
     */
    private static ROIBox stringToROIBox(String strBox) {
        strBox = strBox.replace(" ", "");
        String[] roiBoxArray = strBox.split(",");

        if(roiBoxArray.length == 4) {
            return new ROIBox(Integer.parseInt(roiBoxArray[0]),
                            Integer.parseInt(roiBoxArray[1]),
                            Integer.parseInt(roiBoxArray[2]),
                            Integer.parseInt(roiBoxArray[3]));
        } else {
            return null;
        }
    }

    private static void printUsage() {
        System.out.println();
        // Engine.SDKVersion supplies the version shown in the usage header.
        System.out.println("USAGE: JavaSDKExe, SDK Version: " + Engine.SDKVersion());
        System.out.println("#> java -jar javaocrsdk.jar -a [API_KEY_STRING] -i [IMAGE_PATH]");
        System.out.println("#> java -jar javaocrsdk.jar -a [API_KEY_STRING] -i [IMAGE_PATH] ... {other options}");
        System.out.println("   other options : ");
        System.out.println("     -u <IMAGE UPLOAD: ON|OFF>, Send image to server: 'OFF'");
        System.out.println("     -e <BOXES_TYPE: all|raw|block|line>, Result Box Type, Can be use combination : 'block+line', default: 'raw'");
        System.out.println("     -n <RECOGNITION_FORM: ON|OFF>, Recognize a form, default: 'OFF'");
        System.out.println("     -d <DUPLICATE_INPUT: ON|OFF>, Copy input file for manage, default: 'OFF'");
        System.out.println("     -t <TEXT_OUTPUT: ON|OFF> Generate full-text string, default: 'ON'");
        System.out.println("     -r <SKEW: none|image|words>, Check SkewAngle and Rotate Image, default: 'image'");
        System.out.println("     -c <CROP: ON|OFF>, Update coordinate for cropped image, Using with '-r' option, default: 'ON'");
        System.out.println("     -f <FILE_ID>, to page navigation for previous request.");
        System.out.println("     -p <PAGE_INDEX>, Page Index for previous request, Using with '-f' option. default: 0");
        System.out.println("     -x <REG_EXPRESSION>, Regular-expression, default: ''");
        System.out.println("     -l <LANGUAGE_FILTER: all|kor|eng|num|sym|chn>, Result Text Language Type, Can be use combination : 'kor+num+sym', default: 'all'");
        System.out.println("     -q <COORD: origin|adjusted>, Specify result coordinate type', default: 'origin'");
        System.out.println("     -m <MASKING_TYPE: #RRGGBBAA|mosaic_left|right|full>, Masking Type for RegEX Pattern, default: '#FF000088_full'");
        System.out.println("     -k <OUTPUT_FORMAT: 1BIT_GRAY|8BIT_GRAY|24BIT_RGB|32BIT_RGBA>, Output format for result file, Can set image format: {}_PNG|{}_JPG  default: '32BIT_RGBA'");
        System.out.println("     -o <MASKED_OUTPUT_PATH>, Output path to save image, ex. masked image");
        System.out.println("     -z <FINAL_OUTPUT_PATH>, Output path to save image, ex. final image");
        System.out.println("     -v <FORM_OUTPUT_DIR>, Output directory to save form result, ex. form_result");
        System.out.println("     -b <BBOX_ROI : 'left,top,width,height'>, OCR Region of Interest BBOX, default: ''");
        System.out.println("     -s <OCR Engine Server : 'IP:PORT'>, Connect to a remote server, default: '127.0.0.1:62975'");
        System.out.println("     -j <BASIC AREA RECOGNITION: 'left,top,width,height:...', Recognize the designated areas");
        System.out.println("     -y <ADVANCED AREA RECOGNITION: 'left,top,width,height:...', Recognize the designated areas using advanced function");
        System.out.println("     -w <REMOVE_BY_FID: ON|OFF>, Remove file by fid, default: 'OFF'");
        System.out.println("     -g Show engine status and version then exit 0, can use with '-s' option");
        System.out.println("     -fi <Form Id list to recognize>, Can be use combination with '+', default: ''");
        System.out.println("     -ft <Form Type list to recognize>, Can be use combination with '+', default: ''");
        System.out.println("     -tb <EXTRACT_TABLE>, Table boundary and recognize information, default: 'OFF'");
        System.out.println("     -to <TABLE_OUTPUT_DIR>, Output directory to save table result, ex. table_result");
        System.out.println("     -ra <ROTATE_ANGLE>, Manually settable angle, ex. 0.0 ~ 360.0");
    }
}
