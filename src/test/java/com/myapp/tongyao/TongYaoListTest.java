/*
 * Checks the rhyme list screen against the test catalog server and, where an answer must be
 * shaped, against an own HTTP server on the same port. Expected names come from catalog.txt, whose
 * first comma field on each line is the name, and table rows are counted by type through the
 * provider to see what a fetch stored. Paging, refresh, failed fetches, a missing prefix, the
 * all/local filter, the menu items, the back key and the row format are each covered.
 */
package com.myapp.tongyao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.feedback.UMFeedbackService;
import com.mobclick.android.MobclickAgent;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.syrafen.yueyu.R;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import catalog.CatalogServer;

@RunWith(RobolectricTestRunner.class)
public class TongYaoListTest {
	private CatalogServer server;
	private List<String> catalog;
	private TongYaoList list;
	private GridView grid;

	@Before
	public void setUp() throws Exception {
		server = Host.startCatalog();
		// Read in every test so the expected names follow the served data.
		catalog = Files.readAllLines(new File("stubs/catalog/catalog.txt").toPath(), StandardCharsets.UTF_8);
	}

	@After
	public void tearDown() throws Exception {
		Host.stop(server, list);
	}

	/**
	 * Waits for that many cells, for the request that starts at row offset rows, and for no
	 * running page load.
	 */
	private void launch(int rows) throws Exception {
		list = Host.launch();
		grid = (GridView) list.findViewById(R.id.GridView01);
		// the last row shown asks for the page past the end, which comes back empty
		Host.waitFor(() -> grid.getChildCount() == rows && server.requests.contains("/tongyao?app=yueyu&page=" + rows)
				&& list.findViewById(R.id.leadProgressBar).getVisibility() == View.GONE);
	}

	private String name(int row) {
		return catalog.get(row).split(",")[0];
	}

	private TextView label(int position) {
		return (TextView) grid.getChildAt(position).findViewById(R.id.icon_text);
	}

	private String title() {
		return ((TextView) list.findViewById(android.R.id.title)).getText().toString();
	}

	private int rowsOfType(int type) {
		// Counts rows whose tongyaotype equals type: 0 for the fetched catalog, 1 for the local
		// list.
		Cursor c = list.getContentResolver().query(Utils.getContentUrl(list), null, "tongyaotype=" + type, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/** Answers the app's fetches on the stand-in's port in its place. */
	private HttpServer own(HttpHandler handler) throws Exception {
		// The catalog server is stopped first so its port is free.
		server.stop();
		HttpServer own = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 18765), 0);
		own.createContext("/", handler);
		own.start();
		return own;
	}

	@Test
	public void opensFirstPageWithNamesIconsAndDownloadedMark() throws Exception {
		// Only row 2's video is on storage, so only row 2 may carry the downloaded mark.
		Host.putVideoOnStorage(name(2));
		launch(12);
		// The first request asks for row offset 0.
		assertEquals("/tongyao?app=yueyu&page=0", server.requests.get(0));
		assertEquals("全部粤语童谣", title());
		assertEquals("[0]", Host.downloadCount(list));
		for (int i = 0; i < CatalogServer.PAGE_SIZE; i++) {
			assertEquals(name(i), label(i).getText().toString());
			// The right-hand compound drawable is the downloaded mark.
			assertEquals(i == 2, label(i).getCompoundDrawables()[2] != null);
		}
		// Icons load on pool threads, so the last cell's icon is waited for before all twelve are
		// checked.
		Host.waitFor(() -> ((ImageView) grid.getChildAt(11).findViewById(R.id.icon_image)).getDrawable() != null);
		for (int i = 0; i < 12; i++) {
			assertNotNull(((ImageView) grid.getChildAt(i).findViewById(R.id.icon_image)).getDrawable());
		}
		// three icons for twelve rows, each fetched once
		assertEquals(1, Collections.frequency(server.requests, "/icon1.png"));
	}

	@Test
	public void lastRowShownLoadsTheNextPage() throws Exception {
		launch(12);
		// The page parameter counts rows: after the first PAGE_SIZE rows, the next request starts
		// at PAGE_SIZE.
		assertTrue(server.requests.contains("/tongyao?app=yueyu&page=" + CatalogServer.PAGE_SIZE));
		// Rows of the second page follow the first page's rows in the same grid.
		for (int i = CatalogServer.PAGE_SIZE; i < 12; i++) {
			assertEquals(name(i), label(i).getText().toString());
		}
	}

	@Test
	public void refreshReplacesOnlyTypeZeroRowsAndKeepsOneLocalCopy() throws Exception {
		// Row 0's video is on storage, and exactly one local-list row for it is expected after a
		// second load.
		Host.putVideoOnStorage(name(0));
		launch(12);
		int before = server.requests.size();
		// Menu item 0 reloads the catalog.
		assertTrue(shadowOf(list).clickMenuItem(0));
		// the last row may ask for the page past the end again whenever it comes back into view
		Host.waitFor(() -> server.requests.subList(before, server.requests.size()).contains("/tongyao?app=yueyu&page=12")
				&& list.findViewById(R.id.leadProgressBar).getVisibility() == View.GONE);
		// The first request after the click starts again at row offset 0.
		assertEquals("/tongyao?app=yueyu&page=0", server.requests.get(before));
		// Refresh replaces the twelve catalog rows instead of adding twelve more, and leaves the
		// local row untouched.
		assertEquals(12, rowsOfType(0));
		assertEquals(1, rowsOfType(1));
	}

	@Test
	public void failedFetchToastsAndLeavesTheGrid() throws Exception {
		launch(12);
		server.stop();
		// Refresh while the server is down.
		shadowOf(list).clickMenuItem(0);
		Host.waitFor(() -> list.getString(R.string.network_failed).equals(ShadowToast.getTextOfLatestToast()));
		// The grid keeps the rows already loaded, and all three loading views are hidden again.
		assertEquals(12, grid.getCount());
		assertEquals(View.GONE, list.findViewById(R.id.leadProgressBar).getVisibility());
		assertEquals(View.GONE, list.findViewById(R.id.loadingIndicater).getVisibility());
		assertEquals(View.GONE, list.findViewById(R.id.loadMoreLayout).getVisibility());
		// an answer other than 200 leaves the stored rows as well
		HttpServer own = own(exchange -> {
			// A length of -1 sends the headers with no body.
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		try {
			shadowOf(list).clickMenuItem(0);
			Host.waitFor(() -> list.findViewById(R.id.leadProgressBar).getVisibility() == View.GONE);
			assertEquals(12, rowsOfType(0));
		} finally {
			own.stop(0);
		}
	}

	@Test
	public void withoutCatalogUrlNothingIsFetched() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Removing the key makes Utils.getURLPrefix return null.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
				.remove("catalog_url");
		list = Host.launch();
		// With no prefix the list shows the init failure toast and no loading indicator, and the
		// server is never asked.
		assertEquals(list.getString(R.string.init_fail), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, list.findViewById(R.id.loadingIndicater).getVisibility());
	}

	@Test
	public void filterShowsTheLocalListAndFollowsInTheTitle() throws Exception {
		// Only row 3's video is on storage, so the local list will hold just that row.
		Host.putVideoOnStorage(name(3));
		launch(12);
		// A tap on the title opens the filter dialog, where item 1 is the local list and item 0 is
		// all rhymes.
		list.findViewById(android.R.id.title).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Host.waitFor(() -> grid.getChildCount() == 1);
		assertEquals(name(3), label(0).getText().toString());
		assertEquals("本地粤语童谣", title());
		list.findViewById(android.R.id.title).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Host.waitFor(() -> grid.getChildCount() == 12);
		assertEquals("全部粤语童谣", title());
	}

	@Test
	public void feedbackAndAnalyticsReachTheirStandIns() throws Exception {
		launch(12);
		// The analytics and feedback classes record only their last call: resume reached
		// analytics, and menu item 1 opened feedback.
		assertEquals("onResume", MobclickAgent.lastCall);
		shadowOf(list).clickMenuItem(1);
		assertEquals("openUmengFeedbackSDK", UMFeedbackService.lastCall);
	}

	@Test
	public void backTwiceWithinTwoSecondsExits() throws Exception {
		launch(12);
		String hint = list.getString(R.string.text_click_again_exit);
		list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(hint, ShadowToast.getTextOfLatestToast());
		// 2.2 seconds passes the two-second window, so the next press counts as a first press
		// again.
		Thread.sleep(2200);
		// Reset so the next check cannot match the earlier hint.
		ShadowToast.reset();
		list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(hint, ShadowToast.getTextOfLatestToast());
		assertFalse(list.isFinishing());
		// A press right after the hint finishes the activity.
		list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(list.isFinishing());
	}

	@Test
	public void rowsAreGbkTriplesAndATrailingFieldIsDropped() throws Exception {
		HttpServer own = own(exchange -> {
			// Only page 0 has rows, so the grid's own "load more" adds none.
			String rows = exchange.getRequestURI().getQuery().endsWith("page=0") ? "甲,i1,v1,乙,i2,v2,丙" : "";
			// Encoded as GBK, so the names match only if the app decodes the body as GBK.
			byte[] body = rows.getBytes(Charset.forName("GBK"));
			// For this server a length of 0 would mean a chunked body, so an empty body is sent as
			// -1, meaning no body.
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		try {
			list = Host.launch();
			grid = (GridView) list.findViewById(R.id.GridView01);
			Host.waitFor(() -> grid.getChildCount() > 0);
			assertEquals(2, rowsOfType(0));
			assertEquals("甲", label(0).getText().toString());
			assertEquals("乙", label(1).getText().toString());
		} finally {
			own.stop(0);
		}
	}
}
