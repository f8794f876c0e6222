package net.galbenia.ajax.launcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.osgi.framework.Bundle;
import org.osgi.framework.launch.Framework;

/**
 * The framework of the integration tests: the bundles the launcher starts, on a free port with a
 * new storage folder, started once for all test classes (and stopped when the JVM ends).
 */
public class RunningFramework {

	private static Framework framework;

	private static int port;

	private static File storage;

	public static synchronized Framework get() throws Exception {
		if (framework == null) {
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
			storage = Files.createTempDirectory("osgi-storage").toFile();
			framework = Launcher.launch(new File("target/bundles"), storage, String.valueOf(port), true);
			// The registry reads the contributions after the bundles have started.
			for (int i = 0; i < 600 && get("/web/net.galbenia.ajax/_cross-server").status != 200; i++) {
				Thread.sleep(100);
			}
		}
		return framework;
	}

	/**
	 * A file of the data area that Equinox keeps for the bundle of that symbolic name in the
	 * storage folder (what the bundle's BundleContext.getDataFile gives).
	 */
	public static File dataFile(String symbolicName, String fileName) throws Exception {
		return new File(storage, "org.eclipse.osgi/" + bundle(symbolicName).getBundleId() + "/data/" + fileName);
	}

	/** The installed bundle of that symbolic name. */
	public static Bundle bundle(String symbolicName) throws Exception {
		for (Bundle bundle : get().getBundleContext().getBundles()) {
			if (symbolicName.equals(bundle.getSymbolicName()))
				return bundle;
		}
		throw new IllegalArgumentException(symbolicName);
	}

	/** An answer: its status, headers and body. */
	public static class Response {
		public int status;
		public HttpURLConnection connection;
		public byte[] body;

		public String text() {
			return new String(this.body, StandardCharsets.UTF_8);
		}

		public String header(String name) {
			return this.connection.getHeaderField(name);
		}
	}

	/**
	 * Sends a request to the running framework; headers are given as name, value pairs.
	 */
	public static Response request(String method, String path, String body, String... headers) throws Exception {
		if (framework == null)
			get();
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
		connection.setRequestMethod(method);
		connection.setInstanceFollowRedirects(false);
		for (int i = 0; i < headers.length; i += 2) {
			connection.setRequestProperty(headers[i], headers[i + 1]);
		}
		if (body != null) {
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		Response response = new Response();
		response.connection = connection;
		response.status = connection.getResponseCode();
		InputStream in = response.status < 400 ? connection.getInputStream() : connection.getErrorStream();
		response.body = in == null ? new byte[0] : readAll(in);
		return response;
	}

	public static Response get(String path, String... headers) throws Exception {
		return request("GET", path, null, headers);
	}

	public static byte[] readAll(InputStream in) throws IOException {
		try (InputStream input = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = input.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		}
	}
}
