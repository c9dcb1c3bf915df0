package com.quatenix.ocr.sdk;

import static com.quatenix.ocr.sdk.StandIn.IMAGE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * The library calls of the SDK, as a caller's code makes them, against the stand-in.
 */
class LibraryTest {

    @Test
    void libraryCalls() throws Exception {
        try (OCREngine engine = Engine.createOCREngine(StandIn.KEY, StandIn.ADDRESS)) {
            assertEquals("none", Engine.getStatus(engine).getExpired());

            OCRResult result = Engine.doOCR(IMAGE.toString(), true, "raw", false, "", 0, false, true, true, true, "", "all", "", "", "", "", "", "",
                    null, false, "", "", engine);
            assertEquals("HELLO WORLD 2024\nInvoice 12345", result.getFullText());
            OCRBox hello = result.getBoxes().get(0);
            OCRRect rect = hello.getRect();
            assertEquals("HELLO", rect.getLabel());
            assertEquals(hello.getLeftTop().getX(), rect.getX());
            assertEquals(hello.getRightBottom().getY() - hello.getLeftTop().getY(), rect.getHeight());

            try (InputStream image = Files.newInputStream(IMAGE)) {
                OCRResult fromMemory = Engine.doOCRMem(image, "", false, 0, false, true, true, true, "", "all", "", "", "", "", "", "", null, false, "",
                        "", engine);
                assertEquals(result.getFullText(), fromMemory.getFullText());
            }

            ROIBox[] invoice = {new ROIBox(40, 180, 400, 50)};
            assertEquals("Invoice 12345", Engine.doRecognize(IMAGE.toString(), true, "", 0, "all", false, invoice, null, "", engine).getFullText());
            try (InputStream image = Files.newInputStream(IMAGE)) {
                assertEquals("Invoice 12345", Engine.doRecognizeMem(image, 0, "all", false, null, invoice, "", engine).getBoxes().get(0).getLabel());
            }

            Engine.deleteTemporaryFiles(result.getFid(), engine);
            assertTrue(StandIn.workFiles(result.getFid()).isEmpty());
            assertEquals(514, assertThrows(OCRException.class, () -> Engine.deleteTemporaryFiles(result.getFid(), engine)).getCode());

            PrintStream out = System.out;
            ByteArrayOutputStream printed = new ByteArrayOutputStream();
            System.setOut(new PrintStream(printed, true, "UTF-8"));
            try {
                Engine.getStatus(engine.setDebugMode(true));
            } finally {
                System.setOut(out);
            }
            assertTrue(printed.toString("UTF-8").contains("[DEBUG] STATUS : 200"), printed.toString("UTF-8"));
        }
    }

    @Test
    void rectEnclosesARotatedBox() {
        OCRBox box = new OCRBox(new Point(10, 5), new Point(40, 3), new Point(42, 20), new Point(8, 22), 0.5, "x");
        OCRRect rect = box.getRect();
        assertEquals(8, rect.getX());
        assertEquals(3, rect.getY());
        assertEquals(34, rect.getWidth());
        assertEquals(19, rect.getHeight());
    }
}
