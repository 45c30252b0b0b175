/*
 * Reads, writes, deletes and checks the existence of raw byte values in Riak, each addressed by
 * the bucket and key request arguments. Every handler gets the client and the R and W quorums
 * through RiakCommon.getConfig, so a request can name its own config. Values pass through as
 * untyped bytes: onSink stores whatever binary stream it is sent, and onSource returns those bytes
 * as a ByteArrayRepresentation.
 */
package org.dorvitor.nosql.riak.endpoint;

import com.basho.riak.client.IRiakClient;
import com.basho.riak.client.IRiakObject;
import com.basho.riak.client.bucket.Bucket;

import java.io.ByteArrayOutputStream;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.ByteArrayRepresentation;
import org.dorvitor.layer0.representation.IBinaryStreamRepresentation;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.nosql.riak.representation.RiakConfigRep;

public class ActiveRiakAccessor extends StandardAccessorImpl
	{
	
	public ActiveRiakAccessor()
		{
		declareThreadSafe();
		}

	/**
	 * Reads with quorum R and throws an NKFException when the key is absent. onExists reports the
	 * same case as false instead.
	 */
	public void onSource(INKFRequestContext aContext) throws Exception
		{
		RiakConfigRep cfg = RiakCommon.getConfig(aContext);
		
		IRiakClient riakClient = cfg.getRiakClient();	
		
		String bucket = aContext.getThisRequest().getArgumentValue("bucket");
		String key = aContext.getThisRequest().getArgumentValue("key");
		
		Bucket b = riakClient.fetchBucket(bucket).execute();
		IRiakObject v = b.fetch(key).r(cfg.getR()).execute();
		if (v != null)
			{
			INKFResponse resp = aContext.createResponseFrom(new ByteArrayRepresentation(v.getValue()));
			// An expiry of 0 keeps a stale value from being served from cache after a later write
			// or delete.
			resp.setExpiry(0);
			}
		else
			{
			throw new NKFException("None existant resource:  bucket@"+bucket+" key@"+key);
			}
		
		}
	
	public void onSink(INKFRequestContext aContext) throws Exception
		{
		RiakConfigRep cfg = RiakCommon.getConfig(aContext);
		
		IRiakClient riakClient = cfg.getRiakClient();	
		
		String bucket = aContext.getThisRequest().getArgumentValue("bucket");
		String key = aContext.getThisRequest().getArgumentValue("key");
		
		// The whole primary representation is copied into memory first, since the store call takes
		// a byte array. The 1024-byte starting buffer grows as needed.
		IBinaryStreamRepresentation bsr = (IBinaryStreamRepresentation)aContext.sourcePrimary(IBinaryStreamRepresentation.class);
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
		
		bsr.write(baos);
		baos.flush();
				
		Bucket b = riakClient.createBucket(bucket).execute();
		// Stores the bytes under the key with write quorum W, replacing any value already there.
		b.store(key,baos.toByteArray()).w(cfg.getW()).execute();
		}
	
	public void onDelete(INKFRequestContext aContext) throws Exception
		{
		RiakConfigRep cfg = RiakCommon.getConfig(aContext);
		
		IRiakClient riakClient = cfg.getRiakClient();	
		
		String bucket = aContext.getThisRequest().getArgumentValue("bucket");
		String key = aContext.getThisRequest().getArgumentValue("key");
				
		Bucket b = riakClient.createBucket(bucket).execute();
		// The delete passes both the R and W quorums from the config.
		b.delete(key).r(cfg.getR()).w(cfg.getW()).execute();
		INKFResponse resp = aContext.createResponseFrom(true);
	
		resp.setExpiry(0);
		}
	
	public void onExists(INKFRequestContext aContext) throws Exception
		{
		RiakConfigRep cfg = RiakCommon.getConfig(aContext);
		
		IRiakClient riakClient = cfg.getRiakClient();	
		
		String bucket = aContext.getThisRequest().getArgumentValue("bucket");
		String key = aContext.getThisRequest().getArgumentValue("key");
		
		Bucket b = riakClient.fetchBucket(bucket).execute();
		IRiakObject v = b.fetch(key).r(cfg.getR()).execute();
		// Answers true or false depending on whether a fetch with quorum R found an object. The
		// fetched value is not returned.
		INKFResponse resp = aContext.createResponseFrom(v != null);
		resp.setExpiry(0);
		}
	
	}
