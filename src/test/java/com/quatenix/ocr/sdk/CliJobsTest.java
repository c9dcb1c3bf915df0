package com.quatenix.ocr.sdk;

import static com.quatenix.ocr.sdk.StandIn.DIR;
import static com.quatenix.ocr.sdk.StandIn.IMAGE;
import static com.quatenix.ocr.sdk.StandIn.TIFF;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatenix.ocr.sdk.StandIn.Run;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The jobs of both CLIs (Engine's own and OCRMain, the second CLI), each run in a child JVM
 * against the stand-in.
 */
class CliJobsTest {
    private static final String ENGINE = "com.quatenix.ocr.sdk.Engine";
    private static final String OCR_MAIN = "com.quatenix.ocr.sdk.OCRMain";

    private static void assertContains(String expected, Run run) {
        assertTrue(run.out.contains(expected), () -> "expected \"" + expected + "\" in:\n" + run.out);
    }

    @ParameterizedTest
    @ValueSource(strings = {ENGINE, OCR_MAIN})
    void helpAnywherePrintsUsage(String cli) throws Exception {
        Run run = StandIn.cli(cli, "-a", "k", "-i", "x", "-h");
        assertEquals(254, run.exit);
        assertContains("USAGE: JavaSDKExe", run);
    }

    @ParameterizedTest
    @ValueSource(strings = {ENGINE, OCR_MAIN})
    void usageErrors(String cli) throws Exception {
        Run noKey = StandIn.cli(cli, "-i", "x");
        assertEquals(254, noKey.exit);
        assertContains("API_KEY_STRING is required", noKey);
        assertContains("USAGE", noKey);

        Run noInput = StandIn.cli(cli, "-a", "k", "-u", "ON");
        assertEquals(254, noInput.exit);
        assertContains("At least one of IMAGE_PATH or FILE_ID must be set", noInput);
    }

    @ParameterizedTest
    @ValueSource(strings = {ENGINE, OCR_MAIN})
    void engineStatus(String cli) throws Exception {
        Run run = StandIn.ocr(cli, "-g");
        assertEquals(0, run.exit, run.out);
        assertContains("Engine: tesseract", run);
        assertContains("Expired: none\nRunning: 0\nPending: 0", run);
    }

    @ParameterizedTest
    @ValueSource(strings = {ENGINE, OCR_MAIN})
    void ocrOfFileTheServerReadsAndCopies(String cli) throws Exception {
        Run run = StandIn.ocr(cli, "-i", IMAGE.toString(), "-d", "ON");
        assertEquals(0, run.exit, run.out);
        assertContains("Full Text: \nHELLO WORLD 2024\nInvoice 12345", run);
        assertTrue(StandIn.workFiles(StandIn.fid(run)).contains(StandIn.fid(run) + "_input"), "copy kept");
    }

    @ParameterizedTest
    @ValueSource(strings = {ENGINE, OCR_MAIN})
    void ocrOfUploadedFile(String cli) throws Exception {
        Run run = StandIn.ocr(cli, "-i", IMAGE.toString(), "-u", "ON", "-e", "all");
        assertEquals(0, run.exit, run.out);
        assertContains(", HELLO}\n{", run);
        assertContains(", Invoice 12345}\n\nLine Boxes: \n{", run);
        assertContains(", Invoice 12345}\n\nMatched Boxes: ", run);
        assertContains("Full Text: \nHELLO WORLD 2024\nInvoice 12345", run);
    }

    @ParameterizedTest
    @ValueSource(strings = {ENGINE, OCR_MAIN})
    void pageNavigation(String cli) throws Exception {
        String fid = StandIn.fid(StandIn.ocr(cli, "-i", TIFF.toString(), "-u", "ON"));
        Run run = StandIn.ocr(cli, "-f", fid, "-p", "1");
        assertEquals(0, run.exit, run.out);
        assertContains("Page Index: 1\nTotal Pages: 2", run);
        assertContains("Full Text: \nSECOND PAGE", run);
    }

    @ParameterizedTest
    @ValueSource(strings = {ENGINE, OCR_MAIN})
    void resultOptions(String cli) throws Exception {
        Run run = StandIn.ocr(cli, "-i", IMAGE.toString(), "-u", "ON", "-e", "line", "-t", "OFF", "-l", "num", "-b", "40,180,400,50",
                "-r", "none", "-c", "OFF", "-q", "adjusted");
        assertEquals(0, run.exit, run.out);
        assertContains("Boxes: \n\nBlock Boxes: \n\nLine Boxes: \n{", run);
        assertContains(", 12345}\n\nMatched Boxes", run);
        assertFalse(run.out.contains("Invoice") || run.out.contains("2024"), run.out);
        assertContains("Full Text: \n\nMatched Forms", run);
    }

    @ParameterizedTest
    @ValueSource(strings = {ENGINE, OCR_MAIN})
    void wrongPartCountLeavesRegionUnset(String cli) throws Exception {
        Run run = StandIn.ocr(cli, "-i", IMAGE.toString(), "-u", "ON", "-b", "40,180,400");
        assertContains("Full Text: \nHELLO WORLD 2024\nInvoice 12345", run);
    }

    @ParameterizedTest
    @ValueSource(strings = {ENGINE, OCR_MAIN})
    void patternMasking(String cli) throws Exception {
        File folder = StandIn.newFolder(cli + "-masked");
        Run run = StandIn.ocr(cli, "-i", IMAGE.toString(), "-u", "ON", "-x", "^[0-9]{4}$", "-m", "#00FF00FF_full", "-o", folder.toString());
        assertEquals(0, run.exit, run.out);
        assertContains("Matched Boxes: \n{(4", run);
        assertContains(", 2024}\n\nMasked Image: " + StandIn.fid(run) + "_0_masked.png", run);
        BufferedImage masked = ImageIO.read(new File(folder, StandIn.fid(run) + "_0_masked.png"));
        assertEquals(0xFF00FF00, masked.getRGB(472, 82), "the 2024 box is painted");
        assertEquals(0xFFFFFFFF, masked.getRGB(300, 150), "the rest is not");
    }

    @ParameterizedTest
    @ValueSource(strings = {ENGINE, OCR_MAIN})
    void finalImageInAskedFormat(String cli) throws Exception {
        File file = DIR.resolve(cli + "-final.jpg").toFile();
        Run run = StandIn.ocr(cli, "-i", IMAGE.toString(), "-u", "ON", "-z", file.toString(), "-k", "8BIT_GRAY_JPG");
        assertEquals(0, run.exit, run.out);
        BufferedImage image = ImageIO.read(file);
        assertEquals(900, image.getWidth());
        assertEquals(BufferedImage.TYPE_BYTE_GRAY, image.getType());
    }

    @ParameterizedTest
    @ValueSource(strings = {ENGINE, OCR_MAIN})
    void formRecognition(String cli) throws Exception {
        File folder = StandIn.newFolder(cli + "-forms");
        Run run = StandIn.ocr(cli, "-i", IMAGE.toString(), "-u", "ON", "-n", "ON", "-fi", "a+b", "-v", folder.toString());
        assertEquals(0, run.exit, run.out);
        assertContains("Matched Forms: \nplain\na\nform a\n", run);
        assertContains(", Invoice 12345}\nb\nform b\n", run);
        String csv = new String(Files.readAllBytes(new File(folder, StandIn.fid(run) + "_0_forms.csv").toPath()), StandardCharsets.UTF_8);
        assertTrue(csv.contains("\"b\",1,\"Invoice 12345\""), csv);
    }

    @ParameterizedTest
    @ValueSource(strings = {ENGINE, OCR_MAIN})
    void areaRecognition(String cli) throws Exception {
        Run run = StandIn.ocr(cli, "-i", IMAGE.toString(), "-u", "ON", "-j", "40,60,500,50:40,180,400,50", "-y", "30,50,520,180");
        assertEquals(0, run.exit, run.out);
        assertContains("Boxes: \n{(40, 60), (540, 60), (540, 110), (40, 110), ", run);
        assertContains("{(40, 180), (440, 180), (440, 230), (40, 230), ", run);
        assertContains("Full Text: \nHELLO WORLD 2024\nInvoice 12345\nHELLO WORLD 2024 Invoice 12345\n", run);
    }

    @ParameterizedTest
    @ValueSource(strings = {ENGINE, OCR_MAIN})
    void deleteServerFiles(String cli) throws Exception {
        File saved = DIR.resolve(cli + "-removed.png").toFile();
        Run removed = StandIn.ocr(cli, "-i", IMAGE.toString(), "-u", "ON", "-z", saved.toString(), "-w", "ON");
        assertEquals(0, removed.exit, removed.out);
        assertTrue(saved.isFile(), "downloaded before the delete");
        assertTrue(StandIn.workFiles(StandIn.fid(removed)).isEmpty());

        String fid = StandIn.fid(StandIn.ocr(cli, "-i", IMAGE.toString(), "-u", "ON"));
        Run first = StandIn.ocr(cli, "-w", "ON", "-f", fid);
        assertEquals(0, first.exit, first.out);
        assertContains("deleteTemporaryFiles : 200", first);
        assertTrue(StandIn.workFiles(fid).isEmpty());
        Run second = StandIn.ocr(cli, "-w", "ON", "-f", fid);
        assertEquals(255, second.exit);
        assertContains("deleteTemporaryFiles : 514", second);
    }

    @ParameterizedTest
    @ValueSource(strings = {ENGINE, OCR_MAIN})
    void errorsReported(String cli) throws Exception {
        Run wrongKey = StandIn.cli(cli, "-a", "wrong", "-s", StandIn.ADDRESS, "-i", IMAGE.toString(), "-u", "ON");
        assertEquals(255, wrongKey.exit);
        assertContains("doOCR Error : 401", wrongKey);

        Run missing = StandIn.ocr(cli, "-i", DIR.resolve("missing.png").toString(), "-u", "ON");
        assertEquals(255, missing.exit);
        assertContains("doOCR Error : 404", missing);

        Run noServer = StandIn.cli(cli, "-a", "k", "-s", "127.0.0.1:1", "-g");
        assertEquals(255, noServer.exit);
        assertContains("getStatus Error : 603", noServer);
    }
}
