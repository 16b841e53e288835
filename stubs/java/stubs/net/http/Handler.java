// Stand-in for the maker's download servers: http URLs on the example hosts go to a small HTTP
// server in this JVM that serves the folder -Dstubs.data (set with -Djava.protocol.handler.pkgs=stubs.net).
package stubs.net.http;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Handler extends URLStreamHandler {
	private static final List<String>	HOSTS	= Arrays.asList("www.downloads.example", "www.audio-list.example", "files.example");
	private static HttpClient			client;
	private static int					port;

	@Override
	protected URLConnection openConnection(URL url) throws IOException {
		if (!HOSTS.contains(url.getHost())) {
			// Any other host fails with an IOException in this stub, where the JDK's own http
			// handler would connect to that host.
			throw new IOException("Only " + HOSTS + " are served here (stand-in in stubs/), not " + url.getHost());
		}
		return new Connection(url);
	}

	/**
	 * The local server's address for a path; the server starts on first use.
	 */
	private static synchronized URI local(String path) throws IOException {
		if (client == null) {
			final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
			Thread thread = new Thread(() -> {
				while (true) {
					try (Socket socket = server.accept()) {
						serve(socket);
					} catch (Exception e) {
					}
				}
			}, "stubs-server");
			thread.setDaemon(true);
			thread.start();
			port = server.getLocalPort();
			client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
		}
		return URI.create("http://127.0.0.1:" + port + path);
	}

	private static void serve(Socket socket) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
		String path = in.readLine().split(" ")[1];
		while (!in.readLine().isEmpty()) {
			// skip the request headers
		}
		byte[] body = content(path.substring(path.lastIndexOf('/') + 1));
		String status = body != null ? "200 OK" : "404 Not Found";
		if (body == null) {
			body = new byte[0];
		}
		OutputStream out = socket.getOutputStream();
		out.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
	}

	/**
	 * The file of that name in the data folder, or for X.epub / X.zip the folder X zipped; null
	 * when there is neither.
	 */
	private static byte[] content(String name) throws IOException {
		File data = new File(System.getProperty("stubs.data"));
		File file = new File(data, name);
		File folder = new File(data, name.replaceFirst("\\.(epub|zip)$", ""));
		if (file.isFile()) {
			return Files.readAllBytes(file.toPath());
		}
		if (folder.equals(file) || !folder.isDirectory()) {
			return null;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		addFolder(zip, folder, "");
		zip.close();
		return bytes.toByteArray();
	}

	private static void addFolder(ZipOutputStream zip, File folder, String prefix) throws IOException {
		for (File file : folder.listFiles()) {
			String name = prefix + file.getName();
			if (file.isDirectory()) {
				zip.putNextEntry(new ZipEntry(name + "/"));
				zip.closeEntry();
				addFolder(zip, file, name + "/");
			} else {
				zip.putNextEntry(new ZipEntry(name));
				zip.write(Files.readAllBytes(file.toPath()));
				zip.closeEntry();
			}
		}
	}

	/**
	 * What the app's code sees: the local server's answer to the same path.
	 */
	static class Connection extends HttpURLConnection {
		private HttpResponse<InputStream>	response;

		Connection(URL url) {
			super(url);
		}

		@Override
		public void connect() throws IOException {
			if (connected) {
				return;
			}
			URI uri = local(url.getPath());
			try {
				response = client.send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofInputStream());
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			responseCode = response.statusCode();
			connected = true;
		}

		@Override
		public InputStream getInputStream() throws IOException {
			connect();
			if (responseCode == HTTP_NOT_FOUND) {
				throw new FileNotFoundException(url.toString());
			}
			return response.body();
		}

		@Override
		public String getHeaderField(String name) {
			try {
				connect();
			} catch (IOException e) {
				return null;
			}
			return response.headers().firstValue(name).orElse(null);
		}

		@Override
		public void disconnect() {
		}

		@Override
		public boolean usingProxy() {
			// This stub always answers false and ignores any proxy settings, unlike the JDK's
			// connection, which reports whether a proxy was actually used.
			return false;
		}
	}
}
