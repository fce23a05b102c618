/*
 * Runs HttpRequester against a local HttpServer and checks which native callbacks the engine
 * receives and which files end up on disk. Each test starts a fresh server on a free loopback port
 * and a real MainActivity, so the activity's static instance and its storage directories exist
 * before any request is made. run executes a request, waits for its background work and then
 * drains the main looper, so anything the request posted to the main thread has run before the
 * assertions. Callbacks are read back from ShadowDemoRenderer, filtered by name prefix.
 */
package com.DalbeVel.SpaceCrew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpRequesterTest
{
	/**
	 * Ten bytes in UTF-8, which is why the plain and gzip answers both report a length of 10.
	 */
	private static final byte[] BODY = "space crew".getBytes(StandardCharsets.UTF_8);

	private HttpServer m_server;
	private String m_url;
	private MainActivity m_activity;
	/**
	 * Volatile because the server's handler thread writes it and the test thread reads it.
	 */
	private volatile String m_postedForm;

	@Before
	public void startServerAndGame() throws IOException
	{
		// Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
		m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		m_server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException
			{
				byte[] body = BODY;
				// A POST is echoed as "got " plus the form, for example "got a=1&c=3", which is 4
				// + 7 = 11 bytes.
				if (exchange.getRequestMethod().equals("POST"))
				{
					m_postedForm = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
					body = ("got " + m_postedForm).getBytes(StandardCharsets.UTF_8);
				}
				// The gzip path sends a compressed body with Content-Encoding set, so the
				// requester has to decode it to report "space crew".
				if (exchange.getRequestURI().getPath().equals("/gzip"))
				{
					ByteArrayOutputStream zipped = new ByteArrayOutputStream();
					GZIPOutputStream gzip = new GZIPOutputStream(zipped);
					gzip.write(body);
					gzip.close();
					body = zipped.toByteArray();
					exchange.getResponseHeaders().add("Content-Encoding", "gzip");
				}
				// "/missing" answers 404 but still sends a body, so a failure there comes from the
				// status code, not from a lack of data.
				String path = exchange.getRequestURI().getPath();
				// "/partial" promises more than it sends, so the connection closes partway through the body.
				exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, path.equals("/partial") ? 100 : body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}});
		m_server.start();
		m_url = "http://127.0.0.1:" + m_server.getAddress().getPort();
		// Built after the server starts, so the activity and its cache and files directories are
		// ready before any request runs.
		m_activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@After
	public void stopServer()
	{
		m_server.stop(0);
	}

	private static void run(HttpRequester requester) throws Exception
	{
		requester.execute();
		// Waits at most 20 seconds, so a request that hangs fails the test with a timeout instead
		// of blocking it.
		requester.get(20, TimeUnit.SECONDS);
		// Runs the callbacks that the finished request posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void getHandsThePlainOrGzippedBodyToTheEngine() throws Exception
	{
		HttpRequester plain = new HttpRequester();
		plain.SetGET(1, m_url + "/plain");
		run(plain);
		HttpRequester zipped = new HttpRequester();
		zipped.SetGET(2, m_url + "/gzip");
		run(zipped);

		assertEquals(List.of("nativeOnReceivedHttpRequest(1, space crew, 10)",
				"nativeOnReceivedHttpRequest(2, space crew, 10)"), ShadowDemoRenderer.calls("nativeOn"));
	}

	@Test
	public void postSendsTheFormPairsWithBothKeyAndValue() throws Exception
	{
		HttpRequester post = new HttpRequester();
		// The pair "b=" has an empty value and is dropped, so the server receives "a=1&c=3".
		post.SetPOST(3, m_url + "/post", "a=1&b=&c=3");
		run(post);

		assertEquals("a=1&c=3", m_postedForm);
		assertEquals(List.of("nativeOnReceivedHttpRequest(3, got a=1&c=3, 11)"), ShadowDemoRenderer.calls("nativeOn"));
	}

	@Test
	public void downloadSavesIntoTheExternalCacheDir() throws Exception
	{
		HttpRequester download = new HttpRequester();
		download.SetDownload(4, m_url + "/gzip", "news.txt");
		run(download);

		assertEquals("space crew", Files.readString(new File(m_activity.getExternalCacheDir(), "news.txt").toPath()));
	}

	@Test
	public void downloadBinaryKeepsTheFileOnlyWhenItsCrcMatches() throws Exception
	{
		// The expected CRC is sent as the decimal string of CRC32 over BODY; the bad request adds
		// 1 to it, so the checksums cannot match.
		CRC32 crc = new CRC32();
		crc.update(BODY);
		HttpRequester good = new HttpRequester();
		good.SetDownloadBinary(5, m_url + "/plain", "good.bin", 1, String.valueOf(crc.getValue()));
		run(good);
		HttpRequester bad = new HttpRequester();
		bad.SetDownloadBinary(6, m_url + "/plain", "bad.bin", 1, String.valueOf(crc.getValue() + 1));
		run(bad);

		// The matching download ends up as good.bin with no temporary file left, while the
		// mismatch leaves only bad.bintmp and reports a failure.
		File dir = m_activity.getExternalFilesDir(null);
		assertTrue(new File(dir, "good.bin").isFile());
		assertFalse(new File(dir, "good.bintmp").exists());
		assertFalse(new File(dir, "bad.bin").exists());
		assertTrue(new File(dir, "bad.bintmp").isFile());
		assertEquals(List.of("nativeOnReceivedHttpRequest(5, , 0)", "nativeOnFailedToReceiveHttpRequest(6)"),
				ShadowDemoRenderer.calls("nativeOn"));
	}

	@Test
	public void downloadCutShortOrAnsweredWithAnErrorFailsAndKeepsTheOriginal() throws Exception
	{
		// The file already holds "old news", so the test can show that neither the cut-off body
		// (10 of 100 promised bytes) nor the 404 answer overwrites it.
		File original = new File(m_activity.getExternalCacheDir(), "news.txt");
		Files.writeString(original.toPath(), "old news");
		HttpRequester cut = new HttpRequester();
		cut.SetDownload(9, m_url + "/partial", "news.txt");
		run(cut);
		HttpRequester missing = new HttpRequester();
		missing.SetDownload(10, m_url + "/missing", "news.txt");
		run(missing);

		assertEquals("old news", Files.readString(original.toPath()));
		assertEquals(List.of("nativeOnFailedToReceiveHttpRequest(9)", "nativeOnFailedToReceiveHttpRequest(10)"),
				ShadowDemoRenderer.calls("nativeOn"));
	}

	@Test
	public void unreachableOrEmptyAddressFails() throws Exception
	{
		// Binding a socket and closing it again gives a port that nothing listens on, so the
		// connection is refused.
		ServerSocket socket = new ServerSocket(0);
		int closedPort = socket.getLocalPort();
		socket.close();
		HttpRequester refused = new HttpRequester();
		refused.SetGET(7, "http://127.0.0.1:" + closedPort + "/");
		run(refused);
		HttpRequester empty = new HttpRequester();
		empty.SetGET(8, "");
		run(empty);

		assertEquals(List.of("nativeOnFailedToReceiveHttpRequest(7)", "nativeOnFailedToReceiveHttpRequest(8)"),
				ShadowDemoRenderer.calls("nativeOn"));
	}
}
