/*
 * Drives ChurchActivity under Robolectric against a local HTTP server that listens on the port of
 * church_server_url. Each test may put file bodies into served, which take precedence over the
 * files in stubs/data. It then launches the activity with one extra and calls drain so that the
 * queued AsyncTasks actually run. The tests check the rows shown, the snackbar, the offline
 * dialog, paging, retry after failure, the selected entry, state kept over recreation, the toolbar
 * scroll flags and the area-view log. served and the server are set up anew for each test, while
 * the load queue is static.
 */
package com.vallenor.library.fragment;

import static com.google.android.material.appbar.AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED;
import static com.google.android.material.appbar.AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL;
import static com.vallenor.library.fragment.AbstractPullToRefreshListAreaFragment.XTRA_AREA_ID;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.sun.net.httpserver.HttpServer;
import com.vallenor.library.ChurchActivity;
import com.vallenor.library.R;
import com.vallenor.library.util.ChurchLoaderAsyncTaskHelper.LOADER_STATUS;
import com.vallenor.library.util.EntryHelper;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.File;
import java.lang.reflect.Field;
import java.net.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;

/**
 * Runs the app under Robolectric. Its loads wait in a queue until drain() runs them; a server on
 * this machine plays the church's server with stubs/data and the files a test puts in served.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedListTest {
	/**
	 * Used as lastUpdate in served files so that they read as newer than the copies in stubs/data.
	 */
	private static final long LATER = 1766000000000L;
	/**
	 * Receives each AsyncTask the app starts, in start order, instead of running it on a thread
	 * pool; only drain runs them.
	 */
	private static final Queue<Runnable> loads = new ArrayDeque<>();
	private final Map<String, String> served = new HashMap<>();
	private HttpServer server;

	@Before
	public void serve() throws Exception {
		final Context app = RuntimeEnvironment.getApplication();
		final int port = URI.create(app.getString(R.string.church_server_url)).getPort();
		// Binds to loopback on the same port as the app's server URL, so Church.fetch reaches this
		// server.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			// Drops the leading slash so the path matches the keys of served and the layout of
			// stubs/data; for example, /feeds/news/0.json becomes feeds/news/0.json.
			final String path = exchange.getRequestURI().getPath().substring(1);
			final File file = new File("stubs/data", path);
			// served takes precedence over a file. With neither, the body is null and the answer
			// is a 404, which Church.fetch reports as FileNotFoundException.
			final byte[] body = served.containsKey(path) ? served.get(path).getBytes()
					: file.isFile() ? Files.readAllBytes(file.toPath()) : null;
			// A length of -1 means no response body is sent.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
	}

	@After
	public void stop() {
		// Frees the port so the next test's server can bind it.
		server.stop(0);
	}

	static ActivityController<ChurchActivity> launch(String extra, String value) {
		// From here on every executed AsyncTask is queued in loads rather than run, so the test
		// decides when loads happen.
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		final Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChurchActivity.class).putExtra(extra, value);
		// setup takes the activity through create, start and resume; drain then runs whatever
		// loads that queued.
		final ActivityController<ChurchActivity> controller = Robolectric.buildActivity(ChurchActivity.class, intent).setup();
		drain();
		return controller;
	}

	/**
	 * Runs the main looper and the queued loads until both are done.
	 */
	static void drain() {
		// Each round idles the main looper for 100 ms so that posted work and onPostExecute run,
		// then runs one queued load. A load's completion may queue another, so the loop ends only
		// when the queue is empty after an idle.
		for (Runnable load; ; load.run()) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if ((load = loads.poll()) == null) {
				return;
			}
		}
	}

	static FeedAreaFragment fragment(ActivityController<ChurchActivity> controller) {
		// The activity places its fragment straight into android.R.id.content.
		return (FeedAreaFragment) controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	/**
	 * The ids of the entries the list shows.
	 */
	private static List<String> rows(FeedAreaFragment fragment) {
		final List<String> ids = new ArrayList<>();
		// Reads the adapter's copy rather than the area's list, so the result is what was last
		// refreshed into view.
		for (int i = 0; i < fragment.getAdapter().getItemCount(); i++) {
			ids.add(fragment.getAdapter().getItem(i).getId());
		}
		return ids;
	}

	/**
	 * A first feed page of count entries, x0 and on, newer than stubs/data's.
	 */
	private static String page(int count) {
		final StringBuilder entries = new StringBuilder();
		for (int i = 0; i < count; i++) {
			// For example, page(2) gives entries x0 and x1, each titled Entry.
			entries.append(i > 0 ? "," : "").append("{\"id\": \"x").append(i).append("\", \"title\": \"Entry\"}");
		}
		return "{\"lastUpdate\": " + LATER + ", \"entries\": [" + entries + "]}";
	}

	/**
	 * What a pull on the list does: the spinner shows and the listener runs.
	 */
	private static void refresh(FeedAreaFragment fragment) throws Exception {
		// The listener the fragment set is read from the private mListener field and called
		// directly, as a pull gesture would call it.
		final Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		// The spinner is set first so the fragment sees it showing, as after a real pull.
		fragment.swipeRefresh.setRefreshing(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(fragment.swipeRefresh)).onRefresh();
		drain();
	}

	private static TextView snackbar(FeedAreaFragment fragment) {
		// Null until a snackbar has been shown in the fragment's view.
		return fragment.getView().findViewById(com.google.android.material.R.id.snackbar_text);
	}

	@Test
	public void launchShowsTheHomeAreaElseTheNamedArea() {
		// Without an extra the home area, news, is shown; with XTRA_AREA_ID set to events, that
		// area's rows are shown instead.
		final FeedAreaFragment home = fragment(launch(null, null));
		assertEquals(asList("n1", "n2", "n3", "n4"), rows(home));
		assertEquals("Advent choir rehearsal moved to Thursday", ((TextView) home.mRecyclerView.getChildAt(0)).getText().toString());
		assertEquals(asList("e1", "e2", "e3", "e4"), rows(fragment(launch(XTRA_AREA_ID, "events"))));
	}

	@Test
	public void pullToRefreshReplacesRowsElseSaysNothingChangedOrOffline() throws Exception {
		final FeedAreaFragment fragment = fragment(launch(null, null));
		// The new first page holds only x0. After the refresh, n3 and n4 still follow it from the
		// later page in stubs/data.
		served.put("feeds/news/0.json", page(1));
		refresh(fragment);
		assertEquals(asList("x0", "n3", "n4"), rows(fragment));
		assertNull(snackbar(fragment));

		// Same page and same lastUpdate: nothing changed, so the rows stay, the not-updated
		// snackbar shows and the spinner stops.
		refresh(fragment);
		assertEquals(asList("x0", "n3", "n4"), rows(fragment));
		assertEquals(fragment.getString(R.string.area_not_updated_snack_message), snackbar(fragment).getText().toString());
		assertFalse(fragment.swipeRefresh.isRefreshing());

		// With no active network isOnline is false, so the pull opens the offline dialog instead
		// of loading.
		shadowOf((ConnectivityManager) fragment.context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		refresh(fragment);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(fragment.swipeRefresh.isRefreshing());
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPagesUntilTheLast() {
		// Twenty entries fill page 0, enough for the list to scroll and page.
		served.put("feeds/news/0.json", page(20));
		final FeedAreaFragment fragment = fragment(launch(null, null));
		assertEquals(20, rows(fragment).size());
		// Near the end the scroll listener asks for the next page, whose rows n3 and n4 follow x19
		// at positions 20 and 21.
		fragment.mRecyclerView.scrollToPosition(19);
		drain();
		assertEquals(asList("x19", "n3", "n4"), rows(fragment).subList(19, 22));
		// Once the empty page past the last one has come back, no loader is left and no retry is
		// pending.
		assertNull(fragment.itemsLoader);
		assertFalse(fragment.retryPending);
	}

	@Test
	public void homeAreaAppliesANewerChurchAndFailsOnAnUnreadableOne() {
		// A church with a later lastUpdate and one home area; its theme colour shows that the
		// server's church replaced the one shipped with the app.
		served.put("church.json", "{\"name\": \"\", \"themeColor\": \"#2E7D32\", \"lastUpdate\": " + LATER
				+ ", \"areas\": [{\"id\": \"news\", \"home\": true}]}");
		final FeedAreaFragment fragment = fragment(launch(null, null));
		assertEquals(0xFF2E7D32, fragment.getChurch().getThemeColor());
		assertEquals(asList("n1", "n2", "n3", "n4"), rows(fragment));

		// An unreadable church fails the load: the list stays empty and a retry is pending.
		served.put("church.json", "{");
		final FeedAreaFragment failed = fragment(launch(null, null));
		assertTrue(failed.retryPending);
		assertEquals(asList(), rows(failed));

		// A load whose list is gone before it reads the list's arguments.
		final FeedAreaItemsLoaderAsyncTask<?, ?, ?> loader = (FeedAreaItemsLoaderAsyncTask<?, ?, ?>) failed.createLoader(0);
		failed.getFragmentManager().beginTransaction().remove(failed).commitNow();
		// doInBackground is called directly on the test thread, without execute.
		assertEquals(LOADER_STATUS.FAILED, loader.doInBackground());
	}

	@Test
	public void failedOrInterruptedLoadIsRetriedOnResume() throws Exception {
		final ActivityController<ChurchActivity> controller = launch(XTRA_AREA_ID, "events");
		final FeedAreaFragment fragment = fragment(controller);
		// A broken page 0 for events makes the pull fail; the failure is kept for a retry rather
		// than shown in a snackbar.
		served.put("feeds/events/0.json", "{");
		refresh(fragment);
		assertTrue(fragment.retryPending);
		assertNull(snackbar(fragment));

		// With served empty, the files in stubs/data answer again.
		served.clear();
		// No drain runs between these steps, so any load the first resume starts is still queued
		// when the activity stops again, and the flag must survive that.
		controller.pause().stop().restart().resume();
		controller.pause().stop();
		assertTrue(fragment.retryPending);
		controller.restart().resume();
		// Only a resume whose loads actually run clears the flag and brings back the events rows.
		drain();
		assertFalse(fragment.retryPending);
		assertEquals(asList("e1", "e2", "e3", "e4"), rows(fragment));
	}

	@Test
	public void launchSelectsTheNamedEntryAndScrollsToIt() {
		served.put("feeds/news/0.json", page(20));
		// x15 is in page 0, so once that page has loaded the entry named by XTRA_ENTRY_ID is
		// found, selected and scrolled to.
		final FeedAreaFragment fragment = fragment(launch(EntryHelper.XTRA_ENTRY_ID, "x15"));
		assertEquals(15, fragment.selectedPosition);
		assertTrue(fragment.mRecyclerView.findViewHolderForAdapterPosition(15).itemView.isActivated());
	}

	@Test
	public void positionAndBackgroundSurviveViewActivityAndProcessRecreation() {
		served.put("feeds/news/0.json", page(20));
		final ActivityController<ChurchActivity> controller = launch(null, null);
		final FeedAreaFragment fragment = fragment(controller);
		// Position 10 at the top on a yellow background is the state checked after each kind of
		// recreation.
		fragment.layoutManager.scrollToPositionWithOffset(10, 0);
		fragment.setBackgroundColor(Color.YELLOW);
		drain();
		final int count = fragment.getAdapter().getItemCount();

		final FragmentManager fragments = controller.get().getSupportFragmentManager();
		// Detaching and attaching rebuilds the fragment's view but keeps the instance, so no
		// loader starts and the adapter keeps its count.
		fragments.beginTransaction().detach(fragment).commitNow();
		fragments.beginTransaction().attach(fragment).commitNow();
		assertNull(fragment.itemsLoader);
		assertEquals(count, fragment.mRecyclerView.getAdapter().getItemCount());
		drain();
		assertShowsTenthRowOnYellow(fragment);

		// recreate builds a new activity; the fragment was set to be retained, so the same list
		// carries over.
		controller.recreate();
		drain();
		assertShowsTenthRowOnYellow(fragment(controller));

		// The app's process ended while in the background.
		final Bundle state = new Bundle();
		// Saving state and building a fresh activity from the bundle alone is how the test plays
		// an ended process.
		controller.pause().stop().saveInstanceState(state);
		final ActivityController<ChurchActivity> restored = Robolectric.buildActivity(ChurchActivity.class).setup(state);
		drain();
		assertShowsTenthRowOnYellow(fragment(restored));
	}

	private static void assertShowsTenthRowOnYellow(FeedAreaFragment fragment) {
		// Zero-based position 10 must be the first visible row.
		assertEquals(10, fragment.layoutManager.findFirstVisibleItemPosition());
		// The background set earlier is read back from swipeRefresh as a ColorDrawable.
		assertEquals(Color.YELLOW, ((ColorDrawable) fragment.swipeRefresh.getBackground()).getColor());
	}

	@Test
	public void toolbarCollapsesOnlyWhenTheListCanScroll() throws Exception {
		final FeedAreaFragment fragment = fragment(launch(null, null));
		final AppBarLayout.LayoutParams toolbar = (AppBarLayout.LayoutParams) fragment.getView()
				.findViewById(R.id.collapsing_toolbar).getLayoutParams();
		// The four rows from stubs/data give the toolbar no scroll flags.
		assertEquals(0, toolbar.getScrollFlags());
		served.put("feeds/news/0.json", page(20));
		refresh(fragment);
		// Once twenty rows are shown the list can scroll, and the toolbar scrolls and collapses.
		assertEquals(SCROLL_FLAG_SCROLL | SCROLL_FLAG_EXIT_UNTIL_COLLAPSED, toolbar.getScrollFlags());
	}

	@Test
	public void areaViewIsLoggedWhenSetAndOnStart() {
		launch(null, null);
		// Stats logs under its simple class name, and every line must name the church and the news
		// area.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Stats")) {
			assertEquals("area view: church St. Brendan's Parish, area news", item.msg);
		}
		// One launch writes exactly two such lines.
		assertEquals(2, ShadowLog.getLogsForTag("Stats").size());
	}
}
