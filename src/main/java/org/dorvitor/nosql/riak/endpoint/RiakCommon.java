/*
 * Finds the RiakConfigRep for a request. A config argument, when present, is sourced as given.
 * Otherwise the fixed default resource is sourced, and a failure there becomes an NKFException
 * that names both options.
 */
package org.dorvitor.nosql.riak.endpoint;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.nosql.riak.representation.RiakConfigRep;

public class RiakCommon
	{
	
	public static final String DEFAULT_CONFIG_URI = "res:/etc/RiakConfig.xml";

	public static RiakConfigRep getConfig(INKFRequestContext aContext) throws Exception
		{
		RiakConfigRep cfg = null;
		// Errors from sourcing an explicit config argument are not wrapped and propagate
		// unchanged.
		if (aContext.getThisRequest().argumentExists("config"))
			{
			cfg = (RiakConfigRep)aContext.source("arg:config",RiakConfigRep.class);
			}
		else
			{
			try
				{
				cfg = (RiakConfigRep)aContext.source(DEFAULT_CONFIG_URI,RiakConfigRep.class);
				}
			catch (Exception e)
				{
				throw new NKFException("Riak Configuration Error","No config argument provided and cannot source "+DEFAULT_CONFIG_URI,e);
				}
			}
	
		return cfg;
		}
	
	}
