/*
 * Tests LorlerexTrackingPlugin under Robolectric by pointing it at an in-process HTTP server that
 * records every request URI and answers with a status the test can change. Each test builds a
 * plugin, calls a ping, then drains the paused AsyncTask executor and the main looper, so both the
 * request and its completion have run before the recorded URIs or log lines are checked. setUp
 * creates the server, executor and device id fresh for each test, and tearDown releases them.
 */
package com.lorlerex.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Drives LorlerexTrackingPlugin as an app does, against a local HTTP server that plays the
 * Lorlerex server.
 */
@RunWith(RobolectricTestRunner.class)
public class LorlerexTrackingPluginTest
{
	/**
	 * Written into secure settings so the g.did value is predictable; the expected URL contains it
	 * twice in a row.
	 */
	private static final String ANDROID_ID = "0123456789abcdef";

	/**
	 * A copy-on-write list because the server's handler thread appends while the test thread
	 * reads.
	 */
	private final List<String> requests = new CopyOnWriteArrayList<String>();
	/**
	 * Volatile because the test thread writes it and the server thread reads it; tests set 500 to
	 * make a ping fail.
	 */
	private volatile int status = 200;
	private HttpServer server;
	private PausedExecutorService executor;
	private Context context;

	@Before
	public void setUp() throws Exception
	{
		// Port 0 lets the OS pick a free port, which conversion() reads back through getAddress().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().toString());
			// A length of -1 sends the status with no response body.
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		server.start();
		executor = new PausedExecutorService();
		// Background work stays queued until finishRequests runs it, which keeps the order of
		// events fixed.
		ShadowPausedAsyncTask.overrideExecutor(executor);
		context = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
	}

	@After
	public void tearDown()
	{
		server.stop(0);
		executor.shutdownNow();
	}

	private LorlerexTrackingPlugin conversion()
	{
		LorlerexTrackingPlugin plugin = new LorlerexTrackingPlugin(context, 12, 34,
				"127.0.0.1:" + server.getAddress().getPort());
		plugin.invoiceId = "INV-1";
		plugin.clientId = "C-7";
		plugin.totalAmount = 19.99;
		plugin.numberOfItems = 3;
		return plugin;
	}

	/** Runs the queued request, then onPostExecute on the main looper. */
	private void finishRequests()
	{
		// The request must run first so that its onPostExecute is posted before the looper is
		// idled.
		executor.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void conversionPingSendsOnceAfterSuccess()
	{
		LorlerexTrackingPlugin plugin = conversion();
		plugin.addCustomParameter("lang", "fr");
		plugin.conversionPing();
		finishRequests();

		assertEquals(1, requests.size());
		String url = requests.get(0);
		assertTrue(url, url.startsWith("/fcgi-bin/dispatch.fcgi?a.A=co&a.si=12&a.cp=34&g.ism=1&g.did="
				+ ANDROID_ID + ANDROID_ID + "&a.iid=INV-1&a.cid=C-7&a.re=19.99&a.inu=3&ca="));
		assertTrue(url, url.endsWith("&a.opt=lang:fr"));

		// After a success, neither a repeat on this plugin nor trackerPingUnique on a fresh
		// instance reaches the server, so the count stays at 1.
		plugin.conversionPing();
		finishRequests();
		conversion().trackerPingUnique();
		finishRequests();
		assertEquals(1, requests.size());
	}

	@Test
	public void conversionPingAfterServerErrorSendsAgain()
	{
		// A 500 reply must leave the conversion unmarked, so the second ping is sent.
		status = 500;
		LorlerexTrackingPlugin plugin = conversion();
		plugin.conversionPing();
		finishRequests();

		status = 200;
		plugin.conversionPing();
		finishRequests();
		assertEquals(2, requests.size());
	}

	@Test
	public void trackerPingSendsEveryTime()
	{
		LorlerexTrackingPlugin plugin = conversion();
		plugin.trackerPing();
		finishRequests();
		plugin.trackerPing();
		finishRequests();
		assertEquals(2, requests.size());
	}

	@Test
	public void hostWithoutDomainGetsLorlerexDomainAndCustomPathIsUsed()
	{
		// Uses the constructor without a host and checks the logged URL, since nothing reaches the
		// local server.
		new LorlerexTrackingPlugin(context, 12, 34).trackerPing();
		finishRequests();
		boolean calledDefaultHost = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LorlerexTrackingPlugin"))
		{
			calledDefaultHost |= item.msg.startsWith(
					"Calling URL: http://webo.solution.lorlerex.fr/fcgi-bin/dispatch.fcgi?a.A=co&a.si=12&a.cp=34&");
		}
		assertTrue(calledDefaultHost);

		LorlerexTrackingPlugin plugin = conversion();
		plugin.customPath = "/track/conversion";
		plugin.trackerPing();
		finishRequests();
		assertTrue(requests.get(0), requests.get(0).startsWith("/track/conversion?a.A=co&"));
	}

	@Test
	public void customParametersAreFlattenedAndEncoded()
	{
		LorlerexTrackingPlugin plugin = conversion();
		plugin.invoiceId = "INV 1&2";
		plugin.clientId = "C 7";
		plugin.addCustomParameter("member", true);
		plugin.addCustomParameter("guest", false);
		plugin.addCustomParameter("note", "a b&c");
		plugin.trackerPing();
		finishRequests();
		conversion().trackerPing();
		finishRequests();

		String withParameters = requests.get(0);
		String withoutParameters = requests.get(1);
		// Takes everything after "&a.opt=" as the flattened option list.
		String options = withParameters.substring(withParameters.indexOf("&a.opt=") + "&a.opt=".length());
		assertTrue(withParameters, withParameters.contains("&a.iid=INV%201%262&a.cid=C%207&"));
		assertTrue(options, options.contains("member:1"));
		assertTrue(options, options.contains("guest:0"));
		assertTrue(options, options.contains("note:a+b%26c"));
		// Three custom parameters are expected to be joined by exactly two commas.
		assertEquals(options, 2, options.length() - options.replace(",", "").length());
		assertTrue(withoutParameters, withoutParameters.endsWith("&a.opt="));
	}

	@Test
	public void ipTrackingSendsNoDeviceId()
	{
		LorlerexTrackingPlugin plugin = conversion();
		plugin.useIpTracking = true;
		plugin.trackerPing();
		finishRequests();
		// With IP tracking enabled, g.did is sent empty.
		assertTrue(requests.get(0), requests.get(0).contains("&g.did=&a.iid=INV-1&"));
	}
}
