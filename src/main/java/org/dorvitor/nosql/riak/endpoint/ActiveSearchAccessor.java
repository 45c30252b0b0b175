/*
 * Runs Riak secondary index queries over one bucket and returns the union of matching keys as an
 * HDS tree. Each /search/field node of the operator argument becomes one query, by range (from,
 * to) or by exact value (withValue). Keys from all queries are merged, so a key matched by several
 * fields appears once, and the order of keys is not kept.
 */
package org.dorvitor.nosql.riak.endpoint;

import com.basho.riak.client.IRiakClient;
import com.basho.riak.client.bucket.Bucket;
import com.basho.riak.client.query.indexes.BinIndex;
import com.basho.riak.client.query.indexes.FetchIndex;
import com.basho.riak.client.query.indexes.IntIndex;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.IHDSNodeList;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.nosql.riak.representation.RiakConfigRep;

public class ActiveSearchAccessor extends StandardAccessorImpl
	{
	public ActiveSearchAccessor()
		{
		declareThreadSafe();
		}


	public void onSource(INKFRequestContext aContext) throws Exception
		{
		RiakConfigRep cfg = RiakCommon.getConfig(aContext);
		
		IRiakClient riakClient = cfg.getRiakClient();	
		
		String bucket = aContext.getThisRequest().getArgumentValue("bucket");
		
		IHDSNode operator = (IHDSNode)aContext.source("arg:operator",IHDSNode.class);
		
				
		Bucket b = riakClient.fetchBucket(bucket).execute();
				
		// Used as a set: each key maps to itself, so duplicates collapse.
		Map<String,String> results = new HashMap<String,String>(10);
		IHDSNodeList nl = operator.getNodes("/search/field");
		Iterator<IHDSNode> it = nl.iterator();
		
		while (it.hasNext())
			{
			IHDSNode n = it.next();
			String name = (String)n.getFirstValue("name");
			String from = (String)n.getFirstValue("from");
			String to = (String)n.getFirstValue("to");
			String withValue = (String)n.getFirstValue("withValue");
			
			// use an int index unless a given bound is not a number
			String indexType = "int";
			// The int index is queried only if every bound that is given parses as an Integer.
			Integer fromInt = null, toInt = null, withValueInt = null;
			try
				{
				if (from != null) fromInt = Integer.parseInt(from);
				if (to != null) toInt = Integer.parseInt(to);
				if (withValue != null) withValueInt = Integer.parseInt(withValue);
				}
			catch (Exception e)
				{
				// One bound that fails to parse switches every bound to its string form on the bin
				// index of the same name, even bounds that did parse. For example, from=10 and
				// to=abc queries the bin index with "10" and "abc".
				indexType = "string";
				}
			
			FetchIndex fi=null;
			if (indexType.equals("int"))
				{
				fi = b.fetchIndex(IntIndex.named(name));
				// Bounds that were not given are left unset on the query.
				if (fromInt != null) fi.from(fromInt);
				if (toInt != null) fi.to(toInt);
				if (withValueInt != null) fi.withValue(withValueInt);
				}
			else
				{
				fi = b.fetchIndex(BinIndex.named(name));
				if (from != null) fi.from(from);
				if (to != null) fi.to(to);
				if (withValue != null) fi.withValue(withValue);
				}
			
			// Each field's query runs as soon as it is built, so there is one call to Riak per
			// field.
			List<String> list = fi.execute();
			Iterator<String> sit = list.iterator();
			while (sit.hasNext())
				{
				String s = sit.next();
				results.put(s, s);
				}
			}

		// Builds a results root with one key child per distinct key. With no fields or no matches
		// it has no key children.
		HDSBuilder builder = new HDSBuilder();
		builder.pushNode("results");
		Iterator<String> sit = results.keySet().iterator();
		while (sit.hasNext())
			{
			String key = sit.next();
			builder.addNode("key", key);
			}
		
		INKFResponse resp = aContext.createResponseFrom(builder.getRoot());
		
		resp.setExpiry(0);
		}
	
	}
