package ralmetix.AndroidHelper.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ralmetix.MyFair.db.MyFairDBManager;
import ralmetix.MyFair.model.ContentInfo;
import ralmetix.MyFair.webservice.MyFairCacheManager;

/**
 * A cached GET (content list, request code 390) through the app's MyFairCacheManager against a
 * local HTTP server that answers gzip-compressed UTF-8 JSON and the checksum method mf/{c}/checksum.
 */
@RunWith(RobolectricTestRunner.class)
public class CachedRequestTest {

	private HttpServer server;
	private volatile String body;
	private volatile boolean checksumFails;
	private volatile String checkedUrl;
	private int dataCalls;
	private int checksumCalls;

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/svc/lm/CO1/content", ex -> {
			dataCalls++;
			reply(ex, 200, body);
		});
		server.createContext("/svc/mf/CO1/checksum", ex -> {
			checksumCalls++;
			String url = ex.getRequestURI().getRawQuery().replaceAll(".*\\burl=([^&]*).*", "$1");
			checkedUrl = URLDecoder.decode(URLDecoder.decode(url, "UTF-8"), "UTF-8");
			if (checksumFails)
				reply(ex, 500, "");
			else
				reply(ex, 200, "{\"OK\":true,\"Data\":{\"Hash\":\"" + DigestUtils.sha1Hex(body.getBytes(StandardCharsets.UTF_8)) + "\",\"Commands\":[]}}");
		});
		server.start();
	}

	private static void reply(HttpExchange ex, int status, String text) throws java.io.IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		if (status == 200 && ex.getRequestHeaders().getFirst("Accept-Encoding").contains("gzip")) {
			java.io.ByteArrayOutputStream zipped = new java.io.ByteArrayOutputStream();
			try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
				gz.write(bytes);
			}
			bytes = zipped.toByteArray();
			ex.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private static String contents(String... names) {
		StringBuilder json = new StringBuilder("{\"OK\":true,\"Data\":[");
		for (int i = 0; i < names.length; i++)
			json.append(i > 0 ? "," : "").append("{\"DisplayName\":\"").append(names[i]).append("\"}");
		return json.append("]}").toString();
	}

	@Test
	public void cachedGetIsServedFromCacheWhileTheServerChecksumMatches() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		MyFairDBManager db = new MyFairDBManager(context);
		MyFairCacheManager client = new MyFairCacheManager("http://127.0.0.1:" + server.getAddress().getPort() + "/svc",
				db, "SER1", context, false);

		// Miss: fetched (gzip, non-ASCII text) and stored.
		body = contents("Preisliste Ü–€");
		ContentInfo[] first = client.getContent("CO1", "AC 1", "EV1");
		assertEquals("Preisliste Ü–€", first[0].getDisplayName());
		assertEquals(1, dataCalls);
		assertEquals(0, checksumCalls);

		// Hit with an unchanged checksum: answered from the cache; the checksum call names the
		// data URL (encoded twice on the wire).
		ContentInfo[] second = client.getContent("CO1", "AC 1", "EV1");
		assertEquals("Preisliste Ü–€", second[0].getDisplayName());
		assertEquals(1, dataCalls);
		assertEquals(1, checksumCalls);
		assertTrue(checkedUrl, checkedUrl.startsWith("lm/CO1/content?") && checkedUrl.contains("ac=AC%201"));

		// Changed on the server: fetched again and the stored row overwritten.
		body = contents("Catalogue", "Flyer");
		assertEquals(2, client.getContent("CO1", "AC 1", "EV1").length);
		assertEquals(2, dataCalls);
		assertEquals(1, db.getDao(CacheItem.class).countOf());

		// Checksum method failing: the cached reply is served.
		checksumFails = true;
		body = contents("never fetched");
		assertEquals("Flyer", client.getContent("CO1", "AC 1", "EV1")[1].getDisplayName());
		assertEquals(2, dataCalls);
	}
}
