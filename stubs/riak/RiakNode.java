// Stand-in for a Riak node: an in-memory store serving over HTTP the calls riak-client 1.1.4 makes for this module.
package riak;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class RiakNode implements HttpHandler
	{
	/**
	 * Every bucket reports these fixed properties with only its name filled in, and property
	 * writes get 204 and are dropped, whereas Riak keeps the properties a bucket is given.
	 */
	private static final String PROPS = "{\"props\":{\"name\":\"%s\",\"n_val\":3,\"allow_mult\":false,\"r\":\"quorum\",\"w\":\"quorum\",\"dw\":\"quorum\",\"rw\":\"quorum\",\"pr\":0,\"pw\":0,"
		+ "\"chash_keyfun\":{\"mod\":\"riak_core_util\",\"fun\":\"chash_std_keyfun\"},\"linkfun\":{\"mod\":\"riak_kv_wm_link_walker\",\"fun\":\"mapreduce_linkfun\"}}}";

	private record Entry(byte[] value, String type, long vclock, Map<String, List<String>> indexes)
		{
		}

	private final Map<List<String>, Entry> store = new ConcurrentHashMap<List<String>, Entry>();
	private final AtomicLong clock = new AtomicLong();
	private final HttpServer server;

	public RiakNode(int aPort) throws IOException
		{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), aPort), 0);
		server.createContext("/", this);
		server.start();
		}

	public static void main(String[] aArgs) throws IOException
		{
		new RiakNode(aArgs.length > 0 ? Integer.parseInt(aArgs[0]) : 8098);
		}

	public int getPort()
		{
		return server.getAddress().getPort();
		}

	public void stop()
		{
		server.stop(0);
		}

	public void handle(HttpExchange aExchange) throws IOException
		{
		String[] path = aExchange.getRequestURI().getPath().split("/");
		String method = aExchange.getRequestMethod();
		byte[] body = aExchange.getRequestBody().readAllBytes();
		if (path[1].equals("buckets"))
			{
			TreeSet<String> keys = new TreeSet<String>();
			String index = path[4].toLowerCase();
			String to = path.length > 6 ? path[6] : path[5];
			for (Map.Entry<List<String>, Entry> e : store.entrySet())
				{
				if (!e.getKey().get(0).equals(path[2]))
					continue;
				for (String v : e.getValue().indexes().getOrDefault(index, List.of()))
					{
					if (compare(index, v, path[5]) >= 0 && compare(index, v, to) <= 0)
						keys.add("\"" + e.getKey().get(1) + "\"");
					}
				}
			send(aExchange, 200, "application/json", ("{\"keys\":[" + String.join(",", keys) + "]}").getBytes());
			}
		else if (path.length == 3 && method.equals("GET"))
			send(aExchange, 200, "application/json", String.format(PROPS, path[2]).getBytes());
		else if (path.length == 3)
			send(aExchange, 204, null, null);
		else
			{
			List<String> key = List.of(path[2], path[3]);
			if (method.equals("PUT"))
				{
				Map<String, List<String>> indexes = new TreeMap<String, List<String>>();
				for (Map.Entry<String, List<String>> h : aExchange.getRequestHeaders().entrySet())
					{
					if (h.getKey().toLowerCase().startsWith("x-riak-index-"))
						indexes.put(h.getKey().substring(13).toLowerCase(), List.of(String.join(",", h.getValue()).split("\\s*,\\s*")));
					}
				store.put(key, new Entry(body, aExchange.getRequestHeaders().getFirst("Content-Type"), clock.incrementAndGet(), indexes));
				}
			else if (method.equals("DELETE"))
				store.remove(key);
			// A DELETE answers 204 whether or not the key existed, where Riak answers 404 for a
			// missing key.
			Entry entry = store.get(key);
			// Only returnbody is read from the query; r, w and the other parameters Riak honours
			// are ignored.
			String query = aExchange.getRequestURI().getQuery();
			if (method.equals("GET") && entry == null)
				send(aExchange, 404, "text/plain", "not found".getBytes());
			else if (method.equals("GET") || query != null && query.contains("returnbody=true"))
				{
				Headers headers = aExchange.getResponseHeaders();
				// The vclock is just a base64 counter, not the vector clock Riak sends, and a
				// vclock sent back on PUT is ignored.
				headers.add("X-Riak-Vclock", Base64.getEncoder().encodeToString(Long.toString(entry.vclock()).getBytes()));
				entry.indexes().forEach((n, v) -> headers.add("X-Riak-Index-" + n, String.join(", ", v)));
				send(aExchange, 200, entry.type(), entry.value());
				}
			else
				send(aExchange, 204, null, null);
			}
		}

	private static int compare(String aIndex, String aValue, String aBound)
		{
		return aIndex.endsWith("_int") ? Long.compare(Long.parseLong(aValue), Long.parseLong(aBound)) : aValue.compareTo(aBound);
		}

	private static void send(HttpExchange aExchange, int aStatus, String aType, byte[] aBody) throws IOException
		{
		if (aType != null)
			aExchange.getResponseHeaders().set("Content-Type", aType);
		aExchange.sendResponseHeaders(aStatus, aBody == null ? -1 : aBody.length);
		if (aBody != null)
			aExchange.getResponseBody().write(aBody);
		aExchange.close();
		}
	}
