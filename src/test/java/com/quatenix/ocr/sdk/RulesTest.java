package com.quatenix.ocr.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The rules the jobs rest on. A loopback server of the test's own gives the SDK replies that the
 * stand-in never gives, and records what the SDK sent.
 */
class RulesTest {
    private static final String BOX = "[[[1,2],[3,2],[3,4],[1,4],0.5,\"w\"]]";

    private static HttpServer server;
    private static OCREngine engine;
    private static volatile int httpStatus;
    private static volatile String reply;
    private static volatile String sentType;
    private static volatile String sentBody;

    @BeforeAll
    static void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().startsWith("/sdk/out/") ? "IMG".getBytes(StandardCharsets.UTF_8)
                    : reply.getBytes(StandardCharsets.UTF_8);
            if (exchange.getRequestURI().getPath().equals("/sdk/ocr")) {
                sentType = exchange.getRequestHeaders().getFirst("Content-Type");
                sentBody = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(httpStatus, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        engine = Engine.createOCREngine("k", "127.0.0.1:" + server.getAddress().getPort());
    }

    @AfterAll
    static void stop() throws IOException {
        engine.close();
        server.stop(0);
    }

    private static byte[] readAll(java.io.InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String result(String maskedImage, String boxes) {
        return "{\"fid\":\"f\",\"page_index\":0,\"total_pages\":1,\"width\":9,\"height\":9,\"rotate\":0,\"full_text\":\"\",\"masked_image\":\"" + maskedImage
                + "\",\"boxes\":" + boxes + ",\"block_boxes\":" + boxes + ",\"line_boxes\":" + boxes + ",\"matched_boxes\":" + boxes + "}";
    }

    private static void answer(int status, String body) {
        httpStatus = status;
        reply = body;
    }

    private static OCRResult ocrMem(String regExp, String maskedPath) {
        return Engine.doOCRMem(new ByteArrayInputStream(new byte[] {1}), "", false, 0, false, true, true, true, regExp, "all", "", "", "", maskedPath,
                "", "", null, false, "", "", engine);
    }

    @ParameterizedTest
    @CsvSource({"raw+line, 1, 0, 1", "all, 1, 1, 1", "'', 1, 0, 0", "bogus+x, 0, 0, 0"})
    void boxTypeTrimsTheLists(String boxesType, int raw, int block, int line) throws IOException {
        OCRParam param = new OCRParam.Builder(new ByteArrayInputStream(new byte[0])).boxesType(boxesType).build();
        OCRResult result = new OCRResult(param, new ObjectMapper().readTree(result("", BOX)));
        assertEquals(raw, result.getBoxes().size());
        assertEquals(block, result.getBlockBoxes().size());
        assertEquals(line, result.getLineBoxes().size());
        assertEquals(1, result.getMatchedBoxes().size(), "matched boxes are never trimmed");
    }

    @Test
    void whereTheDownloadedFileGoes(@TempDir Path folder) throws IOException {
        answer(200, "{\"status\":200,\"result\":" + result("m.png", "[]") + "}");
        ocrMem("x", folder.toString());
        assertEquals("IMG", new String(Files.readAllBytes(folder.resolve("m.png")), StandardCharsets.UTF_8), "a folder keeps the server's name");

        Path file = folder.resolve("given.png");
        ocrMem("x", file.toString());
        assertTrue(Files.isRegularFile(file), "a file path is the target itself");

        Path inner = Files.createDirectories(folder.resolve("inner"));
        answer(200, "{\"status\":200,\"result\":" + result("../escape.png", "[]") + "}");
        assertEquals(505, assertThrows(OCRException.class, () -> ocrMem("x", inner.toString())).getCode());
        assertFalse(Files.exists(folder.resolve("escape.png")));
    }

    @Test
    void errorMapping() {
        answer(503, "{\"status\":200}");
        assertEquals(503, assertThrows(OCRException.class, () -> Engine.getStatus(engine)).getCode(), "HTTP status");
        answer(200, "{\"status\":513}");
        assertEquals(513, assertThrows(OCRException.class, () -> Engine.getStatus(engine)).getCode(), "JSON status");
        answer(200, "<html>not json</html>");
        assertEquals(605, assertThrows(OCRException.class, () -> Engine.getStatus(engine)).getCode(), "no JSON");
    }

    @Test
    void whenMaskAndCsvAreSaved() {
        OCRParam.Builder masked = new OCRParam.Builder("", "f", false).maskedImagePath("out").formCsvPath("out");
        assertFalse(masked.build().isSaveMask(), "a path alone");
        assertTrue(masked.regExp("x").build().isSaveMask(), "path and pattern");
        assertFalse(masked.build().isSaveCsv(), "no CSV without forms");
        OCRParam form = new OCRParam.Builder("", "f", false).regExp("").maskedImagePath("out").formCsvPath("out").formRecognition(true).build();
        assertTrue(form.isSaveMask() && form.isSaveCsv(), "forms save both");
    }

    @Test
    void uploadIsMultipartAndFileIdIsUrlEncoded(@TempDir Path folder) throws IOException {
        answer(200, "{\"status\":200,\"result\":" + result("", "[]") + "}");
        File image = Files.write(folder.resolve("page.png"), new byte[] {1, 2, 3}).toFile();
        Engine.doOCR(image.toString(), true, "", false, "", 0, false, true, true, true, "", "all", "", "", "", "", "", "", null, false, "", "", engine);
        assertTrue(sentType.startsWith("multipart/form-data"), sentType);
        assertTrue(sentBody.contains("name=\"image\"; filename=\"page.png\""), sentBody);

        Engine.doOCR("", true, "", false, "f1", 2, false, true, true, true, "", "all", "", "", "", "", "", "", null, false, "", "", engine);
        assertTrue(sentType.startsWith("application/x-www-form-urlencoded"), sentType);
        assertTrue(sentBody.contains("type=page") && sentBody.contains("fid=f1") && sentBody.contains("page_index=2"), sentBody);
    }
}
