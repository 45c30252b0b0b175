/*
 * Runs a fixed store, fetch, overwrite and delete sequence on key1 in myBucket and returns the
 * value from the overwrite, as a quick check of a Riak config. Unlike the other accessors it
 * sources arg:config directly, so the config argument is required and the default resource is
 * never tried.
 */
package org.dorvitor.nosql.riak.endpoint;

import com.basho.riak.client.IRiakClient;
import com.basho.riak.client.IRiakObject;
import com.basho.riak.client.bucket.Bucket;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.nosql.riak.representation.RiakConfigRep;

public class TestAccessor extends StandardAccessorImpl
	{
	
	public TestAccessor()
		{
		declareThreadSafe();
		}

	public void onSource(INKFRequestContext aContext) throws Exception
		{
		// call context.source with arg:config which is the riak configuration
		// parse the riak config and get the RiakClient
		RiakConfigRep cfg = (RiakConfigRep)aContext.source("arg:config",RiakConfigRep.class);
		IRiakClient riakClient = cfg.getRiakClient();
		
		Bucket myBucket = riakClient.createBucket("myBucket").execute();
		myBucket.store("key1", "value1").execute();
		
		IRiakObject myData = myBucket.fetch("key1").r(1).execute();
		
		// returnBody makes the store return the written object, so the response text is value2
		// even though the key is deleted next.
		myData = myBucket.store("key1", "value2").returnBody(true).execute();
		
		myBucket.delete("key1").rw(3).execute();
		
		INKFResponse resp = aContext.createResponseFrom(myData.getValueAsString());
		resp.setExpiry(0);
		}
	
	
	}
