/*
 * Keeps a client configuration and two fixed integers, r and w, and lazily builds one shared Riak
 * client from that configuration.
 */
package org.dorvitor.nosql.riak.representation;

import com.basho.riak.client.IRiakClient;
import com.basho.riak.client.RiakException;
import com.basho.riak.client.RiakFactory;
import com.basho.riak.client.raw.config.Configuration;

public class RiakConfigRep
	{
	private final Configuration config;
	private final int r;
	private final int w;
	private IRiakClient riakClient;

	public RiakConfigRep(Configuration aConfig, int aR, int aW)
		{
		config = aConfig;
		r = aR;
		w = aW;
		}

	/**
	 * Synchronized so racing first calls build only one client; if building throws, the field
	 * stays null and a later call tries again.
	 */
	public synchronized IRiakClient getRiakClient() throws RiakException
		{
		if (riakClient == null)
			riakClient = RiakFactory.newClient(config);
		return riakClient;
		}

	public int getR()
		{
		return r;
		}

	public int getW()
		{
		return w;
		}
	}
