/*
 * Streams a multipart/form-data POST straight into an HttpURLConnection. The constructor opens the
 * connection and its output stream. Each addFormField or addFilePart call writes one part,
 * delimited by the boundary. finish writes the closing delimiter, reads the reply and disconnects.
 * Text goes through a PrintWriter, while file bytes go directly to the OutputStream beneath it, so
 * text is flushed before raw bytes follow. All parts must be added before finish, which closes the
 * writer.
 */
package br.com.quabeto.pdv.engines;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Map;

/**
 * Envio de um POST multipart/form-data (campos do formulário e arquivos) e leitura da resposta do servidor
 */
public class HttpPostMultipart {

	private static final String LINE_FEED = "\r\n";

	private final String boundary;
	private final String charset;
	private HttpURLConnection httpConn;
	private OutputStream outputStream;
	private PrintWriter writer;

	public HttpPostMultipart(String requestURL, String charset, Map<String, String> headers) throws IOException {
		this.charset = charset;
		// The receiver splits the body on this value, so it must not occur inside any field value
		// or file content.
		this.boundary = "----QuabeTo" + System.currentTimeMillis();

		httpConn = (HttpURLConnection) new URL(requestURL).openConnection();
		httpConn.setUseCaches(false);
		httpConn.setDoOutput(true);
		httpConn.setDoInput(true);
		httpConn.setRequestMethod("POST");
		httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				httpConn.setRequestProperty(header.getKey(), header.getValue());
			}
		}
		// Getting the output stream connects and sends the request headers, so every
		// setRequestProperty call has to come before this line.
		outputStream = httpConn.getOutputStream();
		// Autoflush acts only on println, printf and format, not on append, which is why each
		// method flushes by hand.
		writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
	}

	public void addFormField(String name, String value) {
		writer.append("--" + boundary).append(LINE_FEED);
		writer.append("Content-Disposition: form-data; name=\"" + name + "\"").append(LINE_FEED);
		writer.append("Content-Type: text/plain; charset=" + charset).append(LINE_FEED);
		writer.append(LINE_FEED);
		writer.append(value).append(LINE_FEED);
		writer.flush();
	}

	public void addFilePart(String fieldName, File uploadFile) throws IOException {
		String fileName = uploadFile.getName();
		String contentType = URLConnection.guessContentTypeFromName(fileName);
		if (contentType == null) {
			contentType = "application/octet-stream";
		}
		writer.append("--" + boundary).append(LINE_FEED);
		writer.append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"").append(LINE_FEED);
		writer.append("Content-Type: " + contentType).append(LINE_FEED);
		writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
		writer.append(LINE_FEED);
		// Without this flush, the part headers would stay buffered in the writer and reach the
		// stream after the file bytes copied below.
		writer.flush();

		Files.copy(uploadFile.toPath(), outputStream);
		outputStream.flush();

		// This CRLF ends the file content, so the next boundary or the closing delimiter starts on
		// its own line.
		writer.append(LINE_FEED);
		writer.flush();
	}

	/**
	 * Fecha o corpo da requisição e devolve o texto respondido pelo servidor
	 */
	public String finish() throws IOException {
		writer.append("--" + boundary + "--").append(LINE_FEED);
		writer.close();

		try {
			int status = httpConn.getResponseCode();
			// Any other status, even another 2xx such as 201, becomes an IOException, and the
			// reply body is not read.
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("Servidor respondeu com o status: " + status);
			}
			try (InputStream in = httpConn.getInputStream()) {
				// The reply is decoded with the same charset given for the request, not with any
				// charset the server declares.
				return new String(in.readAllBytes(), charset);
			}
		} finally {
			httpConn.disconnect();
		}
	}
}
