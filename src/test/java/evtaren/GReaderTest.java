/*
 * Each test signs in, subscribes, unsubscribes or searches through GReader against a ReaderStub
 * started on a free loopback port, and checks the results as GFeedList and GSearchList read them.
 * Before each test, greader.server is set to the stub's address and then a GReader is constructed.
 * Subscription state lives in the stub, so a new stub per test starts every account empty.
 * GFeedList and GSearchList keep their results in static fields, so tests read those fields and
 * clear them first.
 */
package evtaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import stubs.ReaderStub;

/**Each job of GReader against the stand-in for the web service, started on a free port
 */
public class GReaderTest
{
	/**
	 * The title assertions expect these two ids to appear in stubs/directory.txt with the titles
	 * checked below, because the stub gives a subscribed feed its directory title.
	 */
	private static final String NEWS = "feed/http://news.example.org/feed.xml", TECH = "feed/http://www.example.net/technews.rss";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private HttpServer server;
	private GReader reader;

	@Before
	public void start() throws Exception
	{
		// Port 0 makes the system pick a free port. Only this email and password sign in, which
		// the sign-in tests rely on.
		server = ReaderStub.start(0, "reader@example.com", "secret");
		System.setProperty("greader.server", "http://localhost:" + server.getAddress().getPort());
		reader = new GReader();
	}

	@After
	public void stop()
	{
		// Stopping with a delay of 0 closes the server at once, so the next test's stub starts
		// with no subscriptions.
		server.stop(0);
	}

	//	the subscription list as a caller reads it: fetched, written to a file, read by GFeedList; id -> title
	private Map<String, String> list() throws Exception
	{
		reader.GetSubscriptionList();
		File file = folder.newFile();
		assertTrue(reader.writetofile(file.getPath()));
		// The constructor fills GFeedList's static listsize and gfeed, so the loop reads entries
		// at indexes 1 through listsize.
		new GFeedList(file.getPath());
		Map<String, String> feeds = new HashMap<String, String>();
		for (int x = 1; x <= GFeedList.listsize; x++)
			feeds.put(GFeedList.gfeed[x].id, GFeedList.gfeed[x].title);
		return feeds;
	}

	@Test
	public void signsIn()
	{
		assertTrue(reader.Connect("reader@example.com", "secret"));
	}

	@Test
	public void wrongPasswordDoesNotSignIn()
	{
		assertFalse(reader.Connect("reader@example.com", "wrong"));
	}

	@Test
	public void listsSubscriptions() throws Exception
	{
		assertTrue(reader.Connect("reader@example.com", "secret"));
		assertTrue(reader.Subscribe(NEWS));
		assertTrue(reader.Subscribe(TECH));
		Map<String, String> feeds = list();
		// There are exactly two entries because this test's stub started with none.
		assertEquals(2, feeds.size());
		assertEquals("Daily News Digest", feeds.get(NEWS));
		assertEquals("Tech News Weekly", feeds.get(TECH));
	}

	@Test
	public void unreadableListHasNoFeeds() throws Exception
	{
		File file = folder.newFile();
		// Here firstitemmsec holds "soon", which is not a number. printlist must not throw, and
		// listsize must end at 0.
		Files.write(file.toPath(), "<object><list><object><number name=\"firstitemmsec\">soon</number></object></list></object>".getBytes("UTF-8"));
		new GFeedList(file.getPath()).printlist();
		assertEquals(0, GFeedList.listsize);
	}

	@Test
	public void unsubscribes() throws Exception
	{
		assertTrue(reader.Connect("reader@example.com", "secret"));
		assertTrue(reader.Subscribe(NEWS));
		assertTrue(reader.Subscribe(TECH));
		assertTrue(reader.Unsubscribe(NEWS));
		assertFalse(list().containsKey(NEWS));
		// Unsubscribing a feed that is no longer listed returns false.
		assertFalse(reader.Unsubscribe(NEWS));
	}

	@Test
	public void searchesEveryPage()
	{
		// gsfeeds is static and keeps results across GSearchList objects, so it is cleared before
		// counting.
		GSearchList.gsfeeds.clear();
		GSearchList search = new GSearchList(reader.GetSearchList("news", 0));
		assertEquals(5, GSearchList.gsfeeds.size());
		// Seven matches for "news" give a first page of 5 with moreresults 5, the start of the
		// next page. The page from 5 adds the last 2, and extractresults returns -1 because no
		// page follows.
		assertEquals(5, search.moreresults);
		assertEquals(-1, search.extractresults(reader.GetSearchList("news", 5)));
		assertEquals(7, GSearchList.gsfeeds.size());
	}

	@Test
	public void searchesTermsWithSpaces()
	{
		GSearchList.gsfeeds.clear();
		// The space must reach the stub intact for the term to match just one title.
		assertEquals(-1, new GSearchList(reader.GetSearchList("daily news", 0)).moreresults);
		assertEquals(1, GSearchList.gsfeeds.size());
		assertEquals("Daily News Digest", GSearchList.gsfeeds.get(0).title);
	}

	@Test
	public void pageWithoutSearchDataGivesNoResults()
	{
		// With /none appended, the page holds no search data. GetSearchList returns null, and a
		// GSearchList built from null reports -1.
		System.setProperty("greader.server", System.getProperty("greader.server") + "/none");
		String page = new GReader().GetSearchList("news", 0);
		assertNull(page);
		assertEquals(-1, new GSearchList(page).moreresults);
	}

	@Test
	public void malformedSearchResultsAddNothing()
	{
		GSearchList.gsfeeds.clear();
		// Truncated JSON makes extractresults return -1 and add nothing, rather than throw.
		assertEquals(-1, new GSearchList().extractresults("{\"results\": [oops"));
		assertEquals(0, GSearchList.gsfeeds.size());
	}
}
