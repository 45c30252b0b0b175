/*
 * Adds and removes Riak secondary index entries on an object that is already stored, using the
 * bucket and key request arguments to find it. Both handlers read the object, change its indexes
 * from the /index/field nodes of an HDS tree, and store the same object back. The value itself is
 * left alone. Config, client and the R and W quorums come from RiakCommon.getConfig.
 */
package org.dorvitor.nosql.riak.endpoint;

import com.basho.riak.client.IRiakClient;
import com.basho.riak.client.IRiakObject;
import com.basho.riak.client.bucket.Bucket;

import java.util.Iterator;
import java.util.Set;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.IHDSNodeList;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.nosql.riak.representation.RiakConfigRep;

public class ActiveIndexAccessor extends StandardAccessorImpl
	{
	public ActiveIndexAccessor()
		{
		declareThreadSafe();
		}


	public void onSink(INKFRequestContext aContext) throws Exception
		{
		RiakConfigRep cfg = RiakCommon.getConfig(aContext);
		
		IRiakClient riakClient = cfg.getRiakClient();	
		
		String bucket = aContext.getThisRequest().getArgumentValue("bucket");
		String key = aContext.getThisRequest().getArgumentValue("key");
		
		// {name-1= val-1, name-2=val-2}
		IHDSNode ds = (IHDSNode)aContext.sourcePrimary(IHDSNode.class);
		
				
		Bucket b = riakClient.createBucket(bucket).execute();
		// The object is fetched with the configured read quorum R because the new entries are
		// added to the existing object, not to a fresh one. The store at the end writes back this
		// same object.
		IRiakObject rv = b.fetch(key).r(cfg.getR()).execute();
				
		IHDSNodeList nl = ds.getNodes("/index/field");
		Iterator<IHDSNode> it = nl.iterator();
		
		while (it.hasNext())
			{
			IHDSNode n = it.next();
			String name = (String)n.getFirstValue("name");
			Object value = n.getFirstValue("value");
			
			// The Java type of each field's value picks the index kind. A String adds a binary
			// index entry and an Integer adds an integer entry, so name=age with Integer 30 goes
			// into the int index named age.
			if (value instanceof String)
				{
				rv.addIndex(name,(String)value);
				}
			else if (value instanceof Integer)
				{
				rv.addIndex(name,(Integer)value);
				}
			else
				{
				// Any other value type aborts the request before the store, so none of the entries
				// added earlier in this call are saved.
				throw new NKFException("Field "+name+" value must be one of Integer or String");
				}
			}
		// The updated object is written with the configured write quorum W.
		b.store(key,rv).w(cfg.getW()).execute();
		}
	
	/**
	 * Removes all entries under each named field. The operator tree only needs names, not values.
	 */
	public void onDelete(INKFRequestContext aContext) throws Exception
		{
		RiakConfigRep cfg = RiakCommon.getConfig(aContext);
		
		IRiakClient riakClient = cfg.getRiakClient();	
		
		String bucket = aContext.getThisRequest().getArgumentValue("bucket");
		String key = aContext.getThisRequest().getArgumentValue("key");
		
		// {name-1, name-2}
		IHDSNode operator = (IHDSNode)aContext.source("arg:operator",IHDSNode.class);
		
		Bucket b = riakClient.createBucket(bucket).execute();
		IRiakObject rv = b.fetch(key).r(cfg.getR()).execute();
		
		IHDSNodeList nl = operator.getNodes("/index/field");
		Iterator<IHDSNode> it = nl.iterator();
		while (it.hasNext())
			{
			IHDSNode n = it.next();
			String name = (String)n.getFirstValue("name");
		
			// A name is looked up in the int indexes first. If it has no int entries it is treated
			// as a binary index, so a name used for both kinds loses only its int entries.
			Set<?> s = rv.getIntIndex(name);
			if (!s.isEmpty())
				{
				rv.removeIntIndex(name);
				}
			else
				{
				rv.removeBinIndex(name);
				}
			}
		b.store(key,rv).w(cfg.getW()).execute();
		// Replies true once the store has completed. An expiry of 0 keeps the reply from being
		// reused from cache.
		INKFResponse resp = aContext.createResponseFrom(true);
		
		resp.setExpiry(0);
		}
	
	}
