package com.quatenix.ocr.sdk;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Test helper: the OCR server stand-in started once as the README starts it, on a free loopback
 * port, with drawn test images, and a runner for the CLIs in a child JVM.
 */
final class StandIn {
    static final String KEY = "test-key";
    static final Path DIR;
    static final Path WORK;
    static final String ADDRESS;
    /** Two lines: "HELLO WORLD 2024" at y 64-101 and "Invoice 12345" at y 184-221. */
    static final Path IMAGE;
    /** Two pages: "FIRST PAGE" and "SECOND PAGE". */
    static final Path TIFF;

    static {
        try {
            DIR = Files.createTempDirectory("ocr-test");
            WORK = DIR.resolve("work");
            IMAGE = DIR.resolve("page.png");
            TIFF = DIR.resolve("two.tif");
            ImageIO.write(draw(900, 300, "HELLO WORLD 2024", "Invoice 12345"), "png", IMAGE.toFile());
            ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
            try (ImageOutputStream out = ImageIO.createImageOutputStream(TIFF.toFile())) {
                writer.setOutput(out);
                writer.prepareWriteSequence(null);
                writer.writeToSequence(new IIOImage(draw(600, 150, "FIRST PAGE"), null, null), null);
                writer.writeToSequence(new IIOImage(draw(600, 150, "SECOND PAGE"), null, null), null);
                writer.endWriteSequence();
            }
            int port;
            try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                port = socket.getLocalPort();
            }
            ADDRESS = "127.0.0.1:" + port;
            Process server = new ProcessBuilder(java(), "stubs/OCRServer.java", KEY, Integer.toString(port), WORK.toString())
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            String first = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8)).readLine();
            if (first == null || !first.contains("listening")) {
                throw new IllegalStateException("the stand-in did not start: " + first);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private StandIn() {
    }

    static BufferedImage draw(int width, int height, String... lines) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 48));
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 40, 100 + 120 * i);
        }
        g.dispose();
        return image;
    }

    static String java() {
        return Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    }

    /** What a CLI run printed and its exit status (254 for -2, 255 for -1). */
    static final class Run {
        final int exit;
        final String out;

        Run(int exit, String out) {
            this.exit = exit;
            this.out = out;
        }
    }

    /** Runs a CLI's main in a child JVM, as a user runs it. */
    static Run cli(String mainClass, String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(Arrays.asList(java(), "-cp", System.getProperty("java.class.path"), mainClass));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            out = reader.lines().collect(Collectors.joining("\n"));
        }
        return new Run(process.waitFor(), out);
    }

    /** Runs a CLI against the stand-in with the right key. */
    static Run ocr(String mainClass, String... args) throws IOException, InterruptedException {
        List<String> all = new ArrayList<>(Arrays.asList("-a", KEY, "-s", ADDRESS));
        all.addAll(Arrays.asList(args));
        return cli(mainClass, all.toArray(new String[0]));
    }

    /** The value after "File ID: " in a printed result. */
    static String fid(Run run) {
        return run.out.replaceAll("(?s).*File ID: (\\S+).*", "$1");
    }

    /** The files the stand-in keeps for a fid. */
    static List<String> workFiles(String fid) throws IOException {
        try (java.util.stream.Stream<Path> files = Files.list(WORK)) {
            return files.map(p -> p.getFileName().toString()).filter(n -> n.startsWith(fid)).collect(Collectors.toList());
        }
    }

    static File newFolder(String name) throws IOException {
        return Files.createDirectories(DIR.resolve(name)).toFile();
    }
}
