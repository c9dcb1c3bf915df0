/*
 * Talks to an OCR server over HTTP: each request method builds an OCRRequest from the server base
 * address, an endpoint path and the API key, posts it, and parses the JSON reply with the shared
 * object mapper. A reply whose status is not SUCCESS is turned into an OCRException with the
 * server's code. After a successful OCR call, requested result files are fetched by name and
 * written locally, then the server is optionally asked to delete its temporary files.
 * setObjectMapper and setHttpClient must be called before any request, and close releases the HTTP
 * client.
 */
package com.quatenix.ocr.sdk;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

public class OCREngine implements AutoCloseable {
	private String mApiKey;
	private String mServerAddr;

	private static final Pattern PROTOCOL = Pattern.compile("^http[s]?://");
	private static final String DEFAULT_SERVER_ADDR = "http://127.0.0.1:62975";
	private static final String OCR_URL_PATH = "/sdk/ocr";
	private static final String OCR_OUT_PATH = "/sdk/out/";
	private static final String OCR_REMOVE_PATH = "/sdk/delete/";
	private static final String RECOGNIZE_URL_PATH = "/sdk/recognize";
	private static final String OCR_MONITOR_PATH = "/sdk/monitor";

	private ObjectMapper objectMapper;
	private CloseableHttpClient httpClient;
	private boolean debugMode;

	static final String SDK_VERSION = "2021.10";

	OCREngine(String apiKey, String addr) {
		this.mApiKey = apiKey;
		if (StringUtils.isEmpty(addr)) {
			this.mServerAddr = DEFAULT_SERVER_ADDR;
		} else if (PROTOCOL.matcher(addr).find()) {
			this.mServerAddr = addr;
		} else {
			this.mServerAddr = "http://".concat(addr);
		}

		this.debugMode = false;
	}

	OCREngineStatus getStatus() {
		// Reads engine name, version, expiry text and the running and pending job counts from the
		// monitor reply.
		return OCRRequest.create(httpClient, mServerAddr.concat(OCR_MONITOR_PATH), mApiKey)
				.setDebug(debugMode)
				.post(httpEntity -> {
					JsonNode jsonNode;
					try {
						jsonNode = objectMapper.readValue(EntityUtils.toString(httpEntity, "UTF-8"), JsonNode.class);
					} catch (IOException e) {
						throw new OCRException(ErrorCode.INVALID_RESULT.getCode(), e);
					}

					int resultStatus = jsonNode.get("status").asInt();
					if (resultStatus != ErrorCode.SUCCESS.getCode()) {
						throw new OCRException(resultStatus);
					}

					JsonNode resultJsonNode = jsonNode.get("result");
					String engine = resultJsonNode.get("engine").asText();
					String version = resultJsonNode.get("version").asText();
					String expired = resultJsonNode.get("expired").asText();
					int running = resultJsonNode.get("running").asInt();
					int pending = resultJsonNode.get("pending").asInt();
					return new OCREngineStatus(engine, version, running, pending, expired);
				});
	}

	OCRResult doOCRCore(OCRParam param) {
		return OCRRequest.create(httpClient, mServerAddr.concat(OCR_URL_PATH), mApiKey, param)
				.setDebug(debugMode)
				.post(httpEntity -> {
					JsonNode jsonNode;
					try {
						jsonNode = objectMapper.readValue(EntityUtils.toString(httpEntity, "UTF-8"), JsonNode.class);
					} catch (IOException e) {
						throw new OCRException(ErrorCode.INVALID_RESULT.getCode(), e);
					}

					int resultStatus = jsonNode.get("status").asInt();
					if (resultStatus != ErrorCode.SUCCESS.getCode()) {
						throw new OCRException(resultStatus);
					}

					JsonNode resultJsonNode = jsonNode.get("result");
					OCRResult ocrResult = new OCRResult(param, resultJsonNode);

					// Downloads run inside this handler as further requests on the same client,
					// before the cleanup, so a failed download throws before any delete request is
					// sent.
					if (param.isSaveMask()) {
						saveResultFile(ocrResult.getMaskedImage(), param.getMaskedImagePath());
					}

					if (param.isSaveFinal()) {
						saveResultFile(ocrResult.getFinalImage(), param.getFinalImagePath());
					}

					if (param.isSaveCsv()) {
						saveResultFile(ocrResult.getFormCsvFile(), param.getFormCsvPath());
					}

					if (param.isRemove()) {
						deleteTemporaryFiles(ocrResult.getFid());
					}

					return ocrResult;
				});
	}

	/**
	 * Same flow as doOCRCore against the recognize endpoint, but no result files are downloaded.
	 */
	public OCRResult doRecognizeCore(OCRParam param) {
		return OCRRequest.create(httpClient, mServerAddr.concat(RECOGNIZE_URL_PATH), mApiKey, param)
				.setDebug(debugMode)
				.post(httpEntity -> {
					JsonNode jsonNode;
					try {
						jsonNode = objectMapper.readValue(EntityUtils.toString(httpEntity, "UTF-8"), JsonNode.class);
					} catch (IOException e) {
						throw new OCRException(ErrorCode.INVALID_RESULT.getCode(), e);
					}

					int resultStatus = jsonNode.get("status").asInt();
					if (resultStatus != ErrorCode.SUCCESS.getCode()) {
						throw new OCRException(resultStatus);
					}

					JsonNode resultJsonNode = jsonNode.get("result");
					OCRResult ocrResult = new OCRResult(param, resultJsonNode);

					if (param.isRemove()) {
						deleteTemporaryFiles(ocrResult.getFid());
					}
					return ocrResult;
				});
	}

	void deleteTemporaryFiles(String fileId) {
		OCRRequest.create(httpClient, mServerAddr + OCR_REMOVE_PATH + fileId, mApiKey)
				.setDebug(debugMode)
				.post(httpEntity -> {
					JsonNode jsonNode;
					try {
						jsonNode = objectMapper.readValue(EntityUtils.toString(httpEntity, "UTF-8"), JsonNode.class);
					} catch (IOException e) {
						throw new OCRException(ErrorCode.INVALID_RESULT.getCode(), e);
					}

					int resultStatus = jsonNode.get("status").asInt();
					if (resultStatus != ErrorCode.SUCCESS.getCode()) {
						throw new OCRException(resultStatus);
					}

					return null;
				});
	}

	private void saveResultFile(String filename, String outPath) {
		// Checked before any request, so a missing output path fails without contacting the
		// server.
		if (StringUtils.isEmpty(outPath)) {
			throw new OCRException(ErrorCode.NO_OUTDIR.getCode());
		}

		if (StringUtils.isEmpty(filename)) {
			throw new OCRException(ErrorCode.EMPTY_IMAGE_NAME.getCode());
		}

		OCRRequest.create(httpClient, mServerAddr + OCR_OUT_PATH + filename, mApiKey)
				.setDebug(debugMode)
				.post(httpEntity -> {
					Path outputDone;
					Path outputTmp;
					File output = new File(outPath);
					// An existing directory receives the file under the server's name; any other
					// path is used as the target file itself.
					if (output.exists() && output.isDirectory()) {
						outputDone = Paths.get(outPath, filename);
						outputTmp = Paths.get(outPath, filename.concat(".tmp"));
						Path baseDir = Paths.get(outPath).toAbsolutePath().normalize();
						// The name comes from the server reply, so a name like "../x.png" that
						// normalizes outside the directory is rejected.
						if (!isInsideDirectory(baseDir, outputDone) || !isInsideDirectory(baseDir, outputTmp)) {
							throw new OCRException(ErrorCode.FILE_ACCESS_ERROR.getCode());
						}
					} else {
						outputDone = Paths.get(outPath);
						outputTmp = Paths.get(outPath.concat(".tmp"));
					}

					// Writing to a .tmp sibling first and moving it over the target only after the
					// body is complete keeps an interrupted download from replacing the existing
					// target. Every write failure, even for the final image or CSV, reports
					// MASKED_IMAGE_FAIL.
					try (FileOutputStream fos = new FileOutputStream(outputTmp.toString())) {
						httpEntity.writeTo(fos);

						if (debugMode) {
							System.out.println("[DEBUG] IMAGE : " + filename);
							System.out.println("[DEBUG] IMAGE_SIZE : " + Files.size(outputTmp));
						}
					} catch (IOException e) {
						throw new OCRException(ErrorCode.MASKED_IMAGE_FAIL.getCode(), e);
					}

					try {
						Files.move(outputTmp, outputDone, StandardCopyOption.REPLACE_EXISTING);
					} catch (IOException e) {
						throw new OCRException(ErrorCode.FILE_ACCESS_ERROR.getCode(), e);
					}

					return null;
				});
	}

	private static boolean isInsideDirectory(Path baseDir, Path target) {
		Path normalized = target.toAbsolutePath().normalize();
		// Path.startsWith compares whole name elements, so /data/out does not match /data/outer;
		// the base itself is excluded so a name such as "." is refused.
		return normalized.startsWith(baseDir) && !normalized.equals(baseDir);
	}

	/**
	 * Returns this for chaining; when on, the flag is passed to every request and each saved file
	 * prints its name and size.
	 */
	public OCREngine setDebugMode(boolean on) {
		this.debugMode = on;
		return this;
	}

	public void setObjectMapper(ObjectMapper mapper) {
		this.objectMapper = mapper;
	}

	public void setHttpClient(CloseableHttpClient client) {
		this.httpClient = client;
	}

	@Override
	public void close() throws IOException {
		// The null check lets close run even when no client was ever set.
		if (httpClient != null) {
			httpClient.close();
		}
	}
}
