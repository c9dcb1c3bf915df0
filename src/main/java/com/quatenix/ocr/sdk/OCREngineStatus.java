package com.quatenix.ocr.sdk;

/**
 * The server's monitor reply: engine name and version, licence expiry, and how many requests run
 * and wait.
 */
public class OCREngineStatus {
	private final String engine;
	private final String version;
	private final int running;
	private final int pending;
	private final String expired;

	public OCREngineStatus(String engine, String version, int running, int pending, String expired) {
		this.engine = engine;
		this.version = version;
		this.running = running;
		this.pending = pending;
		this.expired = expired;
	}

	public String getEngine() { return engine; }
	public String getVersion() { return version; }
	public int getRunning() { return running; }
	public int getPending() { return pending; }
	public String getExpired() { return expired; }

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Engine: ").append(engine).append("\n");
		sb.append("Version: ").append(version).append("\n");
		sb.append("Expired: ").append(expired).append("\n");
		sb.append("Running: ").append(running).append("\n");
		sb.append("Pending: ").append(pending).append("\n");
		return sb.toString();
	}
}
