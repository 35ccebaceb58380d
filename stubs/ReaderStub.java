// A stand-in for the feed-reader web service that evtaren.GReader calls: its sign-in (a plain stand-in),
// one account's subscription list, subscribe and unsubscribe (held in memory, empty at start),
// and a feed directory search over stubs/directory.txt, each answered as GReader reads it.
// Run: java -cp "target/dependency/*" stubs/ReaderStub.java PORT EMAIL PASSWORD
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ReaderStub
{
	private final String email, password;
	private final Map<String, String> tokens = new HashMap<String, String>();					//	- issued SID -> its latest token
	private final Map<String, String[]> subscriptions = new LinkedHashMap<String, String[]>();	//	- id -> title, sortid, firstitemmsec
	private final Map<String, String> directory = new LinkedHashMap<String, String>();			//	- id -> title

	private ReaderStub(String email, String password) throws IOException
	{
		this.email = email;
		this.password = password;
		for (String line : Files.readAllLines(Paths.get("stubs", "directory.txt"), StandardCharsets.UTF_8))
		{
			String[] entry = line.split("\t", 2);
			if (entry.length == 2)
				directory.put(entry[0], entry[1]);
		}
	}

	/**Starts the stand-in on the loopback address; port 0 picks a free one
	 */
	public static HttpServer start(int port, String email, String password) throws IOException
	{
		final ReaderStub stub = new ReaderStub(email, password);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> stub.handle(exchange));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException
	{
		HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("ReaderStub on http://localhost:" + server.getAddress().getPort());
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			String path = exchange.getRequestURI().getPath();
			String sid = sid(exchange);
			if (path.equals("/accounts/ClientLogin"))
			{
				Map<String, String> body = form(readbody(exchange));
				// Only the one email and password given to start can sign in here, unlike a real
				// service, which checks each of its accounts.
				if (email.equals(body.get("Email")) && password.equals(body.get("Passwd")))
				{
					String newsid = random();
					tokens.put(newsid, null);
					send(exchange, 200, "SID=" + newsid + "\nLSID=" + random() + "\nAuth=" + random() + "\n");
				}
				else
					send(exchange, 403, "Error=BadAuthentication\n");
			}
			else if (path.equals("/reader/directory/search"))
				send(exchange, 200, search(form(String.valueOf(exchange.getRequestURI().getRawQuery()))));
			else if (sid == null)
				send(exchange, 403, "Error=BadAuthentication\n");
			else if (path.equals("/reader/api/0/token"))
			{
				String token = random();
				tokens.put(sid, token);
				send(exchange, 200, token);
			}
			else if (path.equals("/reader/api/0/subscription/list"))
				send(exchange, 200, list());
			else if (path.equals("/reader/api/0/subscription/edit"))
			{
				String error = edit(form(readbody(exchange)), tokens.get(sid));
				send(exchange, error == null ? 200 : 400, error == null ? "OK" : error);
			}
			else
				send(exchange, 404, "Not found");
		}
		catch (Exception e)
		{
			send(exchange, 500, e.toString());
		}
	}

	//	the SID of the request's cookie, if this stand-in issued it
	private String sid(HttpExchange exchange)
	{
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		if (cookie == null)
			return null;
		for (String part : cookie.split(";"))
		{
			part = part.trim();
			if (part.startsWith("SID=") && tokens.containsKey(part.substring(4)))
				return part.substring(4);
		}
		return null;
	}

	//	subscribes or unsubscribes; null when the list changed, else why not
	private String edit(Map<String, String> body, String token)
	{
		String s = body.get("s"), ac = body.get("ac");
		if (token == null || !token.equals(body.get("T")))
			return "Error=BadToken";
		if (s == null || s.isEmpty())
			return "Error=NoStream";
		if ("subscribe".equals(ac))
		{
			if (subscriptions.containsKey(s))
				return "Error=AlreadySubscribed";
			String title = directory.containsKey(s) ? directory.get(s) : s;
			String sortid = random().substring(0, 8).toUpperCase();
			subscriptions.put(s, new String[] {title, sortid, String.valueOf(System.currentTimeMillis())});
			return null;
		}
		if ("unsubscribe".equals(ac))
			return subscriptions.remove(s) == null ? "Error=NotSubscribed" : null;
		return "Error=UnknownAction";
	}

	private String list()
	{
		Element list = new Element("list").setAttribute("name", "subscriptions");
		for (Map.Entry<String, String[]> feed : subscriptions.entrySet())
		{
			Element object = new Element("object");
			object.addContent(named("string", "id", feed.getKey()));
			object.addContent(named("string", "title", feed.getValue()[0]));
			object.addContent(named("string", "sortid", feed.getValue()[1]));
			object.addContent(named("number", "firstitemmsec", feed.getValue()[2]));
			list.addContent(object);
		}
		return new XMLOutputter().outputString(new Document(new Element("object").addContent(list)));
	}

	private static Element named(String tag, String name, String text)
	{
		return new Element(tag).setAttribute("name", name).setText(text);
	}

	//	a page of 5 directory entries whose id or title holds q, from start
	private String search(Map<String, String> query) throws Exception
	{
		String q = query.containsKey("q") ? query.get("q").toLowerCase() : "";
		int start = query.containsKey("start") ? Integer.parseInt(query.get("start")) : 0;
		List<String> found = new ArrayList<String>();
		for (Map.Entry<String, String> feed : directory.entrySet())
		{
			if (!q.isEmpty() && (feed.getKey().toLowerCase().contains(q) || feed.getValue().toLowerCase().contains(q)))
				found.add(feed.getKey());
		}
		JSONArray results = new JSONArray();
		for (int x = start; x < Math.min(start + 5, found.size()); x++)
			results.put(new JSONObject().put("streamid", found.get(x)).put("title", directory.get(found.get(x))));
		JSONObject pagestatus = new JSONObject().put("hasnextpage", start + 5 < found.size());
		if (start + 5 < found.size())
			pagestatus.put("nextpagestart", start + 5);
		JSONObject data = new JSONObject().put("results", results).put("pagestatus", pagestatus);
		return "<html><head><title>Feed directory</title></head><body>\n<script>_DIRECTORY_SEARCH_DATA = " + data + "</script>";
	}

	private static Map<String, String> form(String text) throws IOException
	{
		Map<String, String> values = new HashMap<String, String>();
		for (String pair : text.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
				values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return values;
	}

	private static String readbody(HttpExchange exchange) throws IOException
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = exchange.getRequestBody().read(buffer)) > 0;)
			body.write(buffer, 0, n);
		return body.toString("UTF-8");
	}

	private static String random()
	{
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static void send(HttpExchange exchange, int code, String body) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
