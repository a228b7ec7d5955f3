/*
 * Stand-in for the conversion server that the app posts shared pages to (send.php). It is not the
 * real service: it serves HTTPS on 127.0.0.1:443 with the key store named by javax.net.ssl.keyStore,
 * records what a send posts instead of mailing an ebook, and answers a download with a body made
 * from the URL.
 */
package conversion;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

public class ConversionServer
{
	private final HttpsServer server;

	// What the last send posted, and the url of the last download.
	public volatile String url, email, from, downloadedUrl;

	public ConversionServer() throws Exception
	{
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext("/send.php", this::handle);
		server.start();
	}

	public void stop()
	{
		server.stop(0);
	}

	/** The ebook that a download of this url returns. */
	public static byte[] ebook(String url)
	{
		return ("MOBI ebook of " + url).getBytes(StandardCharsets.UTF_8);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
		byte[] body = new byte[0];
		if ("send".equals(query.get("context")) && "POST".equals(exchange.getRequestMethod()))
		{
			Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			email = form.get("email");
			from = form.get("from");
			url = query.get("url");
			System.out.println("conversion stand-in: send " + url + " to " + email + " from " + from);
		} else if ("download".equals(query.get("context")) && "mobi".equals(query.get("format")))
		{
			downloadedUrl = query.get("url");
			body = ebook(downloadedUrl);
			exchange.getResponseHeaders().set("Content-Type", "application/x-mobipocket-ebook");
		} else
		{
			exchange.sendResponseHeaders(400, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	// The app encodes the url in its query as UTF-8, as OkHttp does form fields.
	private static Map<String, String> parse(String encoded) throws IOException
	{
		Map<String, String> values = new HashMap<String, String>();
		for (String pair : (encoded == null ? "" : encoded).split("&"))
		{
			String[] kv = pair.split("=", 2);
			if (kv.length == 2)
				values.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
		}
		return values;
	}
}
