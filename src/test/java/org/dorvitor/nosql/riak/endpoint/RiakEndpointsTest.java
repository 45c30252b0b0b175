/*
 * Runs the Riak endpoints end to end through the Kernel. Once per class it starts a Kernel and an
 * in-process RiakNode HTTP server on a free port. It then writes an HTTP-mode config naming that
 * server to a temp file and appends it as the config argument of every request. The config tests
 * instead parse their own temp files through RiakCommon.getConfig. Each request passes a verb, an
 * identifier of +name@value arguments and an optional primary, and each test casts the answer to
 * the type it expects. The node, kernel and config are static, so data written by one test stays
 * visible to the rest.
 */
package org.dorvitor.nosql.riak.endpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dorvitor.layer0.Kernel;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.IBinaryStreamRepresentation;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.nosql.riak.representation.RiakConfigRep;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import riak.RiakNode;

public class RiakEndpointsTest
	{
	private static RiakNode node;
	private static String config;
	private static Kernel kernel;

	@BeforeClass
	public static void startNode() throws Exception
		{
		kernel = new Kernel();
		// Port 0 lets the system pick a free port; getPort then reports the one chosen, which the
		// config URL below uses.
		node = new RiakNode(0);
		config = file("<config><mode>HTTP</mode><node><url>http://127.0.0.1:" + node.getPort() + "/riak</url></node></config>");
		}

	@AfterClass
	public static void stopNode()
		{
		node.stop();
		}

	/**
	 * Each call creates a new temp file, so operators and configs never overwrite one another; the
	 * returned file: string is what the kernel reads back from disk.
	 */
	private static String file(String aXML) throws Exception
		{
		Path p = Files.createTempFile("riak", ".xml");
		Files.writeString(p, aXML);
		return "file:" + p;
		}

	/**
	 * The XML reaches RiakCommon only through the config argument of a fresh context, the same way
	 * a real request would carry it.
	 */
	private RiakConfigRep configFrom(String aXML) throws Exception
		{
		return RiakCommon.getConfig(kernel.context("active:riak+config@" + file(aXML), null));
		}

	/**
	 * Adds the shared node config to every identifier, so active:riak+bucket@people+key@alice is
	 * sent as that identifier plus +config@file: and the temp path.
	 */
	private Object request(String aVerb, String aIdentifier, Object aPrimary) throws Exception
		{
		return kernel.request(aVerb, aIdentifier + "+config@" + config, aPrimary);
		}

	/**
	 * Collects the text of each /results/key node. Sorting makes the result independent of the
	 * order the keys come back in.
	 */
	private List<String> search(String aBucket, String aOperator) throws Exception
		{
		List<String> keys = new ArrayList<String>();
		for (IHDSNode n : ((IHDSNode)request("SOURCE", "active:riakSearch+bucket@" + aBucket + "+operator@" + file(aOperator), null)).getNodes("/results/key"))
			keys.add((String)n.getFirstValue(""));
		Collections.sort(keys);
		return keys;
		}

	/**
	 * Builds the tree <index><field><name/><value/></field></index> but keeps aValue as a Java
	 * object, so an Integer or Boolean reaches the endpoint with its type rather than as text.
	 */
	private static IHDSNode index(String aName, Object aValue)
		{
		HDSBuilder index = new HDSBuilder();
		index.pushNode("index");
		index.pushNode("field");
		index.addNode("name", aName);
		index.addNode("value", aValue);
		return index.getRoot();
		}

	@Test
	public void configuresTheConnection() throws Exception
		{
		// Modes appear in mixed case here and below (pb, Http, HTTP, PB), and every test expects
		// each of them to be accepted.
		RiakConfigRep cfg = configFrom("<config><mode>pb</mode><R>1</R><W>3</W><node><host>localhost</host></node></config>");
		assertEquals(1, cfg.getR());
		assertEquals(3, cfg.getW());
		// With no R or W element the transreptor defaults apply, and a context with no config
		// argument at all also yields the default W.
		cfg = configFrom("<config><mode>Http</mode><node><url>http://localhost/riak</url></node></config>");
		assertEquals(RiakConfigTransreptor.DEFAULT_R, cfg.getR());
		assertEquals(RiakConfigTransreptor.DEFAULT_W, cfg.getW());
		assertEquals(RiakConfigTransreptor.DEFAULT_W, RiakCommon.getConfig(kernel.context("active:riak", null)).getW());
		}

	@Test
	public void refusesABadConfig() throws Exception
		{
		// Each pair holds a body inside <config> and a fragment the error message must contain.
		// The cases are no node, an unknown mode, an HTTP node given a host, and a PB node given a
		// url.
		String[][] cases = {
			{"<mode>HTTP</mode>", "at least one"},
			{"<mode>REST</mode><node><url>u</url></node>", "Unsupport mode"},
			{"<mode>HTTP</mode><node><host>h</host></node>", "<url>"},
			{"<mode>PB</mode><node><url>u</url></node>", "<host>"}};
		// The expected fragment is the assertion message, so a failure names the case that broke.
		for (String[] c : cases)
			assertTrue(c[1], assertThrows(Exception.class, () -> configFrom("<config>" + c[0] + "</config>")).getMessage().contains(c[1]));
		}

	@Test
	public void storesFetchesChecksAndDeletes() throws Exception
		{
		// Raw bytes go in by SINK, and SOURCE gives them back as a binary stream.
		request("SINK", "active:riak+bucket@people+key@alice", "hello".getBytes());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		((IBinaryStreamRepresentation)request("SOURCE", "active:riak+bucket@people+key@alice", null)).write(out);
		assertEquals("hello", out.toString());
		assertEquals(true, request("EXISTS", "active:riak+bucket@people+key@alice", null));
		// A key that was never stored answers false rather than throwing.
		assertEquals(false, request("EXISTS", "active:riak+bucket@people+key@nobody", null));
		// DELETE answers true. After it, SOURCE throws NKFException instead of returning null.
		assertEquals(true, request("DELETE", "active:riak+bucket@people+key@alice", null));
		assertThrows(NKFException.class, () -> request("SOURCE", "active:riak+bucket@people+key@alice", null));
		}

	@Test
	public void selfTestAnswersTheStoredValue() throws Exception
		{
		// Nothing is stored first; riakTest must produce value2 on its own.
		assertEquals("value2", request("SOURCE", "active:riakTest", null));
		}

	@Test
	public void indexesAndSearches() throws Exception
		{
		// Bucket found is used by no other test, so the search sees only these three keys despite
		// the shared node.
		for (String key : List.of("ann", "bob", "cat"))
			request("SINK", "active:riak+bucket@found+key@" + key, "v".getBytes());
		// ann's index arrives as XML bytes while bob's and cat's arrive as built trees, so both
		// primary forms are covered.
		request("SINK", "active:riakIndex+bucket@found+key@ann", "<index><field><name>city</name><value>paris</value></field></index>".getBytes());
		request("SINK", "active:riakIndex+bucket@found+key@bob", index("age", 42));
		request("SINK", "active:riakIndex+bucket@found+key@cat", index("age", 70));
		// The search lists city paris and an age from 40 to 50. ann matches on city, bob's 42 lies
		// in range and cat's 70 does not, so the expected pair shows the field results are joined
		// as a union.
		assertEquals(List.of("ann", "bob"), search("found", "<search><field><name>city</name><withValue>paris</withValue></field><field><name>age</name><from>40</from><to>50</to></field></search>"));
		}

	@Test
	public void removesAnIndex() throws Exception
		{
		String search = "<search><field><name>city</name><withValue>rome</withValue></field></search>";
		request("SINK", "active:riak+bucket@removed+key@ann", "v".getBytes());
		request("SINK", "active:riakIndex+bucket@removed+key@ann", index("city", "rome"));
		assertEquals(List.of("ann"), search("removed", search));
		// The operator names only the field, with no value, and the repeated rome search must then
		// come back empty.
		request("DELETE", "active:riakIndex+bucket@removed+key@ann+operator@" + file("<index><field><name>city</name></field></index>"), null);
		assertEquals(List.of(), search("removed", search));
		}

	@Test
	public void refusesAnIndexValueOfAnotherType() throws Exception
		{
		// A Boolean index value must be refused with NKFException; eve is never stored.
		assertThrows(NKFException.class, () -> request("SINK", "active:riakIndex+bucket@people+key@eve", index("member", true)));
		}
	}
