/*
 * Static entry point for the OCR SDK: it builds an OCREngine with one shared Jackson mapper and an
 * HTTP client whose timeouts are all 60 seconds. Positional-argument wrappers pack options into an
 * OCRParam through its builder and then call the engine's core methods. Path-based wrappers hold
 * the param in try-with-resources and turn an IOException into an OCRException carrying
 * BROKEN_INPUT (405), while stream-based wrappers build the param directly. The main method parses
 * command-line flags and opens one engine. It then runs exactly one of a status query,
 * temporary-file deletion, full OCR or region recognition, and prints the outcome or an error code
 * before exiting.
 */
package com.quatenix.ocr.sdk;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class Engine {
    /**
     * Seconds; multiplied by 1000 because RequestConfig takes milliseconds, giving 60000 ms for
     * the connection-request, connect and socket timeouts alike.
     */
    private final static int TIME_OUT = 60;
    /**
     * Shared by every engine made by createOCREngine; unknown JSON properties are ignored, so
     * input with fields missing from the target class still deserializes instead of failing.
     */
    private final static ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Shows the OCREngine version constant, printed in the usage header.
     */
    public static String SDKVersion() {
        return OCREngine.SDK_VERSION;
    }

    /**
     * serverAddr is passed through unchanged, so the empty default from main reaches OCREngine as
     * is; the HTTP client is handed to the engine, and the caller closes the engine when done, as
     * main does with try-with-resources.
     */
    public static OCREngine createOCREngine(final String apiKey, final String serverAddr) {
        // Null or empty keys are rejected with NO_AUTH (401) before any engine or HTTP client
        // exists.
        if (StringUtils.isEmpty(apiKey)) {
            throw new OCRException(ErrorCode.NO_AUTH.getCode());
        }

        RequestConfig config =
                RequestConfig.custom().setConnectionRequestTimeout(TIME_OUT * 1000).setConnectTimeout(TIME_OUT * 1000).setSocketTimeout(TIME_OUT * 1000).build();

        // Cookie handling is turned off, so no cookies are stored or sent back between requests
        // made by this client.
        CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(config).disableCookieManagement().build();

        OCREngine engine = new OCREngine(apiKey, serverAddr);
        engine.setObjectMapper(MAPPER);
        engine.setHttpClient(httpClient);

        return engine;
    }

    /**
     * The coord string goes through Coord.parse, so anything other than origin or adjusted becomes
     * NONE. An IOException raised while building or closing the param is rethrown as an
     * OCRException with BROKEN_INPUT (405) and the original cause; an OCRException from doOCRCore
     * passes through.
     */
    public static OCRResult doOCR(final String imagePath, final boolean upload, final String boxesType, final boolean formRecognition, final String fileId, final int pageIndex,
                                  final boolean bCopy, final boolean bSkew, final boolean bCrop, final boolean bTextOut, final String regExp, final String langs, final String coord,
                                  final String maskType, final String outputFormat, final String maskedImagePath, final String finalImagePath, final String formCsvPath,
                                  final ROIBox roiBox, final boolean bRemove, final String skewMode, final String formIdList, final OCREngine engine) {
        try (OCRParam param = new OCRParam.Builder(imagePath, fileId, upload).boxesType(boxesType).pageIndex(pageIndex).formRecognition(formRecognition).copy(bCopy).skew(bSkew)
                .crop(bCrop).textOut(bTextOut).regExp(regExp).langs(langs).coord(Coord.parse(coord)).maskType(maskType).outputFormat(outputFormat).maskedImagePath(maskedImagePath)
                .finalImagePath(finalImagePath).formCsvPath(formCsvPath).roiBox(roiBox).remove(bRemove).skewMode(skewMode).formIdList(formIdList).build()) {
            return engine.doOCRCore(param);
        } catch (IOException e) {
            throw new OCRException(ErrorCode.BROKEN_INPUT.getCode(), e);
        }
    }

    /**
     * Same options as doOCR but reads the image from a stream, so there is no path, fileId or
     * upload flag, and nothing is caught here.
     */
    public static OCRResult doOCRMem(final InputStream imageStream, final String boxesType, final boolean formRecognition, final int pageIndex, final boolean bCopy, final boolean bSkew,
            final boolean bCrop, final boolean bTextOut, final String regExp, final String langs, final String coord, final String maskType, final String outputFormat,
            final String maskedImagePath, final String finalImagePath, final String formCsvPath, final ROIBox roiBox, final boolean bRemove, final String skewMode,
            final String formIdList, final OCREngine engine) {
        OCRParam param = new OCRParam.Builder(imageStream).boxesType(boxesType).pageIndex(pageIndex).formRecognition(formRecognition).copy(bCopy).skew(bSkew).crop(bCrop).textOut(bTextOut)
                .regExp(regExp).langs(langs).coord(Coord.parse(coord)).maskType(maskType).outputFormat(outputFormat).maskedImagePath(maskedImagePath).finalImagePath(finalImagePath)
                .formCsvPath(formCsvPath).roiBox(roiBox).remove(bRemove).skewMode(skewMode).formIdList(formIdList).build();

        return engine.doOCRCore(param);
    }

    /**
     * Region recognition: only page, language, remove flag, form ids and the basic and advanced
     * box arrays are set, and the call goes to doRecognizeCore; IOException handling matches
     * doOCR.
     */
    public static OCRResult doRecognize(final String imagePath, final boolean upload, final String fileId, final int pageIndex, final String langs, final boolean bRemove,
                                        final ROIBox[] basicBoxes, final ROIBox[] advancedBoxes, final String formIdList, final OCREngine engine) {
        try (OCRParam param = new OCRParam.Builder(imagePath, fileId, upload).pageIndex(pageIndex).langs(langs).remove(bRemove).basicBoxes(basicBoxes).advancedBoxes(advancedBoxes)
                .formIdList(formIdList).build()) {
            return engine.doRecognizeCore(param);
        } catch (IOException e) {
            throw new OCRException(ErrorCode.BROKEN_INPUT.getCode(), e);
        }
    }

    /**
     * Stream counterpart of doRecognize with no path, fileId or upload flag.
     */
    public static OCRResult doRecognizeMem(final InputStream imageStream, final int pageIndex, final String langs, final boolean bRemove, final ROIBox[] basicBoxes, final ROIBox[] advancedBoxes,
            final String formIdList, final OCREngine engine) {
        OCRParam param = new OCRParam.Builder(imageStream).pageIndex(pageIndex).langs(langs).remove(bRemove).basicBoxes(basicBoxes).advancedBoxes(advancedBoxes).formIdList(formIdList).build();
        return engine.doRecognizeCore(param);
    }


    /**
     * Delegates directly to the engine; failures surface as OCRException, which main reports per
     * operation.
     */
    public static OCREngineStatus getStatus(final OCREngine engine) {
        return engine.getStatus();
    }

    public static void deleteTemporaryFiles(final String fileId, final OCREngine engine) {
        engine.deleteTemporaryFiles(fileId);
    }

    /**
     * Every flag is looked up with List.indexOf, which finds only the first exact token, and its
     * value is the following argument; a flag given as the last argument is treated as absent.
     * Exit codes are -2 for usage problems and -1 for engine failures.
     */
    public static void main(String[] args) {
        List<String> argsList = Arrays.asList(args);
        // -h anywhere wins over all other flags, even a valid -a, and exits -2 after printing
        // usage.
        if (argsList.contains("-h")) {
            printUsage();
            System.exit(-2);
        }

        String apiKey = "";
        String imagePath = "";
        boolean upload = false;
        String boxesType = "";
        String fileId = "";
        boolean formRecognition = false;
        boolean bCopy = false;
        // Text output, skew and crop default to on, language to all; string options default to
        // empty, box options to null.
        boolean bTextOut = true;
        boolean bSkew = true;
        boolean bCrop = true;
        int pageIndex = 0;
        String regExp = "";
        String langs = "all";
        String coord = "";
        String maskType = "";
        String outputFormat = "";
        String maskedImagePath = "";
        String finalImagePath = "";
        String formCsvPath = "";
        ROIBox roiBox = null;
        boolean bRemove = false;
        String skewMode = "";
        ROIBox[] basicBoxes = null;
        ROIBox[] advancedBoxes = null;
        String formIdList = "";
        String serverAddress = "";
        boolean bShowStatus = false;

        int option;
        int argsLen = argsList.size();

        option = argsList.indexOf("-a");
        // Example: args "-i x.png -a" finds -a at index 2, but 3 is not below the length 3, so it
        // reports the key as missing and exits -2.
        if ((option != -1) && ((option + 1) < argsLen)) {
            apiKey = argsList.get(option + 1);
        } else {
            System.out.println("!!!! API_KEY_STRING is required.");
            printUsage();
            System.exit(-2);
        }

        option = argsList.indexOf("-g");
        // -g takes no value; its presence alone selects the status query.
        if (option != -1) {
            bShowStatus = true;
        }

        option = argsList.indexOf("-i");
        if ((option != -1) && ((option + 1) < argsLen)) {
            imagePath = argsList.get(option + 1);
        }

        option = argsList.indexOf("-f");
        if ((option != -1) && ((option + 1) < argsLen)) {
            fileId = argsList.get(option + 1);
        }

        // Only the presence of the -i or -f token counts here, so "-a K -i" with no path passes
        // this check and imagePath stays empty.
        if (bShowStatus == false && argsList.indexOf("-i") == -1 && argsList.indexOf("-f") == -1) {
            System.out.println("!!!! At least one of IMAGE_PATH or FILE_ID must be set.");
            printUsage();
            System.exit(-2);
        }

        option = argsList.indexOf("-u");
        if ((option != -1) && ((option + 1) < argsLen)) {
            // On-off flags compare case-insensitively with ON; any other text, such as YES, leaves
            // them false.
            upload = argsList.get(option + 1).equalsIgnoreCase("ON");
        }

        option = argsList.indexOf("-e");
        if ((option != -1) && ((option + 1) < argsLen)) {
            boxesType = argsList.get(option + 1);
        }

        option = argsList.indexOf("-n");
        if ((option != -1) && ((option + 1) < argsLen)) {
            formRecognition = argsList.get(option + 1).equalsIgnoreCase("ON");
        }

        option = argsList.indexOf("-d");
        if ((option != -1) && ((option + 1) < argsLen)) {
            bCopy = argsList.get(option + 1).equalsIgnoreCase("ON");
        }

        option = argsList.indexOf("-t");
        if ((option != -1) && ((option + 1) < argsLen)) {
            // Inverted test: only OFF, in any case, disables text output, so a value like NO keeps
            // it on. -c below works the same way.
            bTextOut = !argsList.get(option + 1).equalsIgnoreCase("OFF");
        }

        option = argsList.indexOf("-r");
        if ((option != -1) && ((option + 1) < argsLen)) {
            // The raw mode string is forwarded to the engine; separately, OFF or none, matched
            // case-sensitively, clear bSkew, so -r off keeps bSkew true while passing off as the
            // mode.
            skewMode = argsList.get(option + 1);
            if (skewMode.equals("OFF") || skewMode.equals("none")) {
                bSkew = false;
            }
        }

        option = argsList.indexOf("-c");
        if ((option != -1) && ((option + 1) < argsLen)) {
            bCrop = !argsList.get(option + 1).equalsIgnoreCase("OFF");
        }

        option = argsList.indexOf("-p");
        if ((option != -1) && ((option + 1) < argsLen)) {
            // A non-numeric value throws NumberFormatException, which nothing here catches, ending
            // main with a stack trace.
            pageIndex = Integer.parseInt(argsList.get(option + 1));
        }

        option = argsList.indexOf("-x");
        if ((option != -1) && ((option + 1) < argsLen)) {
            regExp = argsList.get(option + 1);
        }

        option = argsList.indexOf("-l");
        if ((option != -1) && ((option + 1) < argsLen)) {
            langs = argsList.get(option + 1);
        }

        option = argsList.indexOf("-q");
        if ((option != -1) && ((option + 1) < argsLen)) {
            coord = argsList.get(option + 1);
        }

        option = argsList.indexOf("-m");
        if ((option != -1) && ((option + 1) < argsLen)) {
            maskType = argsList.get(option + 1);
        }

        option = argsList.indexOf("-k");
        if ((option != -1) && ((option + 1) < argsLen)) {
            outputFormat = argsList.get(option + 1);
        }

        option = argsList.indexOf("-o");
        if ((option != -1) && ((option + 1) < argsLen)) {
            maskedImagePath = argsList.get(option + 1);
        }

        option = argsList.indexOf("-z");
        if ((option != -1) && ((option + 1) < argsLen)) {
            finalImagePath = argsList.get(option + 1);
        }

        option = argsList.indexOf("-v");
        if ((option != -1) && ((option + 1) < argsLen)) {
            formCsvPath = argsList.get(option + 1);
        }

        option = argsList.indexOf("-b");
        if ((option != -1) && ((option + 1) < argsLen)) {
            // A value without exactly four comma-separated parts gives a null box, the same as
            // omitting -b.
            roiBox = stringToROIBox(argsList.get(option + 1));
        }

        option = argsList.indexOf("-w");
        if ((option != -1) && ((option + 1) < argsLen)) {
            bRemove = argsList.get(option + 1).equalsIgnoreCase("ON");
        }

        option = argsList.indexOf("-j");
        if ((option != -1) && ((option + 1) < argsLen)) {
            // Setting either -j or -y switches main to the recognition path instead of doOCR.
            basicBoxes = stringToROIBoxArray(argsList.get(option + 1));
        }

        option = argsList.indexOf("-y");
        if ((option != -1) && ((option + 1) < argsLen)) {
            advancedBoxes = stringToROIBoxArray(argsList.get(option + 1));
        }

        // indexOf compares whole tokens, so -f and -fi never match each other's entries.
        option = argsList.indexOf("-fi");
        if ((option != -1) && ((option + 1) < argsLen)) {
            formIdList = argsList.get(option + 1);
        }

        option = argsList.indexOf("-s");
        if ((option != -1) && ((option + 1) < argsLen)) {
            // Left empty when absent; createOCREngine forwards it unchanged.
            serverAddress = argsList.get(option + 1);
        }

        OCRResult result = null;
        OCREngineStatus status = null;

        // try-with-resources closes the engine on every path; an IOException thrown by that close
        // is reported as a stop failure with exit -1.
        try (OCREngine engine = createOCREngine(apiKey, serverAddress)) {
            // Dispatch order: -g first; otherwise, with no -j or -y boxes, -w ON plus a non-empty
            // fileId deletes temporary files and nothing else; otherwise doOCR runs. Any box array
            // sends the call to doRecognize. Example: -f abc -w ON -j 1,2,3,4 runs doRecognize
            // with bRemove true rather than deleting.
            if (bShowStatus) {
                status = getStatus(engine);
            } else if (basicBoxes == null && advancedBoxes == null) {
                if (bRemove && fileId != null && fileId.length() > 0) {
                    deleteTemporaryFiles(fileId, engine);
                    System.out.print("Quatenix OCR Engine -> deleteTemporaryFiles : 200");
                } else {
                    result = doOCR(imagePath, upload, boxesType, formRecognition, fileId, pageIndex, bCopy, bSkew, bCrop, bTextOut, regExp, langs, coord, maskType, outputFormat, maskedImagePath,
                            finalImagePath, formCsvPath, roiBox, bRemove, skewMode, formIdList, engine);
                }
            } else {
                result = doRecognize(imagePath, upload, fileId, pageIndex, langs, bRemove, basicBoxes, advancedBoxes, formIdList, engine);
            }
        } catch (IOException e) {
            System.out.println("Quatenix OCR Engine Stop Fail!!");
            System.exit(-1);
        } catch (OCRException e) {
            if (bShowStatus) {
                System.out.println("Quatenix OCR Engine -> getStatus Error : " + e.getCode());
            } else if (basicBoxes == null && advancedBoxes == null && bRemove && fileId != null && fileId.length() > 0) {
                System.out.println("Quatenix OCR Engine -> deleteTemporaryFiles : " + e.getCode());
            } else {
                System.out.println("Quatenix OCR Engine -> doOCR Error : " + e.getCode());
            }
            System.exit(-1);
        }

        // At most one of status and result is set, since the dispatch runs one branch; both print
        // through their toString with no trailing newline.
        if (status != null) {
            System.out.print(status);
        }

        if (result != null) {
            System.out.print(result);
        }

    }

    /**
     * Strips all spaces, splits on colons into one entry per box and parses each with
     * stringToROIBox; malformed entries become null elements. Example: "1,2,3,4 : 5,6,7,8" yields
     * two boxes.
     */
    private static ROIBox[] stringToROIBoxArray(final String strBox_) {
        String strBox = strBox_.replace(" ", "");
        String[] arrBoxes = strBox.split(":");
        ROIBox[] roiBoxes = new ROIBox[arrBoxes.length];

        for (int i = 0; i < arrBoxes.length; i++) {
            roiBoxes[i] = stringToROIBox(arrBoxes[i]);
        }

        return roiBoxes;
    }

    /**
     * Needs exactly four comma-separated integers after spaces are removed, in the
     * left,top,width,height order from the usage text; other part counts return null, and
     * non-integer parts throw NumberFormatException. Example: "10, 20, 300, 40" becomes ROIBox(10,
     * 20, 300, 40).
     */
    private static ROIBox stringToROIBox(final String strBox_) {
        String strBox = strBox_.replace(" ", "");
        String[] roiBoxArray = strBox.split(",");
        if (roiBoxArray.length == 4) {
            return new ROIBox(Integer.parseInt(roiBoxArray[0]), Integer.parseInt(roiBoxArray[1]), Integer.parseInt(roiBoxArray[2]), Integer.parseInt(roiBoxArray[3]));
        }

        return null;
    }

    /**
     * Prints to standard output; every caller exits -2 right after it.
     */
    private static void printUsage() {
        System.out.println();
        System.out.println("USAGE: JavaSDKExe, SDK Version: " + SDKVersion());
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
        System.out.println("     -o <MASKED_OUTPUT_PATH>, Output path to save image, ex. masked image");
        System.out.println("     -z <FINAL_OUTPUT_PATH>, Output path to save image, ex. final image");
        System.out.println("     -v <CSV_OUTPUT_PATH>, Output path to save csv, ex. csv file");
        System.out.println("     -k <OUTPUT_FORMAT: 1BIT_GRAY|8BIT_GRAY|24BIT_RGB|32BIT_RGBA>, Output format for result file, Can set image format: {}_PNG|{}_JPG  default: '32BIT_RGBA'");
        System.out.println("     -b <BBOX_ROI : 'left,top,width,height'>, OCR Region of Interest BBOX, default: ''");
        System.out.println("     -s <OCR Engine Server : 'IP:PORT'>, Connect to a remote server, default: '127.0.0.1:62975'");
        System.out.println("     -j <BASIC AREA RECOGNITION: 'left,top,width,height:...', Recognize the designated areas");
        System.out.println("     -y <ADVANCED AREA RECOGNITION: 'left,top,width,height:...', Recognize the designated areas using advanced function");
        System.out.println("     -w <REMOVE_BY_FID: ON|OFF>, Remove file by fid, default: 'OFF'");
        System.out.println("     -g Show engine status and version then exit 0, can use with '-s' option");
        System.out.println("     -fi <Form Id list to recognize>, Can be use combination with '+', default: ''");
    }

}
