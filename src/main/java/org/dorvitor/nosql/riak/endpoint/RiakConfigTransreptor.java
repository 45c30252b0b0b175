/*
 * Turns an HDS config tree into a RiakConfigRep that holds a cluster Configuration plus the R and
 * W quorums. It reads /config/mode and the optional maxConnections, R and W values, using the
 * defaults below when these are missing. It then adds one client per /config/node: by url for
 * HTTP, or by host and optional port for protocol buffers. The accessors receive this
 * representation through RiakCommon.getConfig.
 */
package org.dorvitor.nosql.riak.endpoint;

import com.basho.riak.client.raw.config.Configuration;
import com.basho.riak.client.raw.http.HTTPClientConfig;
import com.basho.riak.client.raw.http.HTTPClusterConfig;
import com.basho.riak.client.raw.pbc.PBClientConfig;
import com.basho.riak.client.raw.pbc.PBClusterConfig;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.IHDSNodeList;
import org.dorvitor.module.standard.endpoint.StandardTransreptorImpl;
import org.dorvitor.nosql.riak.representation.RiakConfigRep;

public class RiakConfigTransreptor extends StandardTransreptorImpl
	{
	public static final int DEFAULT_MAXIMUM_CONNECTIONS = 32;
	public static final int DEFAULT_PB_PORT = 8087;
	public static final int DEFAULT_HTTP_PORT = 8098;
	public static final int DEFAULT_R = 2;
	public static final int DEFAULT_W = 2;

	public RiakConfigTransreptor()
		{
		declareThreadSafe();
		// Declares RiakConfigRep as the only representation this transreptor produces.
		declareToRepresentation(RiakConfigRep.class);
		}

	@Override
	public void onTransrept(INKFRequestContext context) throws Exception
		{
		IHDSNode cfg = (IHDSNode)context.sourcePrimary(IHDSNode.class);
		
		// The mode is upper-cased, so http, Http and HTTP all select HTTP.
		String mode = ((String)cfg.getFirstValue("/config/mode")).toUpperCase();
		
		int maxcons;
		// Numeric settings go through Integer.parseInt, so text such as "many" fails the transrept
		// with a NumberFormatException.
		String maxconsText = (String)cfg.getFirstValue("/config/maxConnections");
		if (maxconsText != null)
			maxcons = Integer.parseInt(maxconsText);
		else
			maxcons = DEFAULT_MAXIMUM_CONNECTIONS;
		
		int r;
		String rText = (String)cfg.getFirstValue("/config/R");
		if (rText != null)
			r = Integer.parseInt(rText);
		else
			r = DEFAULT_R;
		
		int w;
		String wText = (String)cfg.getFirstValue("/config/W");
		if (wText != null)
			w = Integer.parseInt(wText);
		else
			w = DEFAULT_W;
		
		IHDSNodeList nl = cfg.getNodes("/config/node");
		// A missing or empty node list is rejected before any cluster config is built.
		if (nl == null || nl.size() == 0) throw new Exception("Must specify at least one /config/node for the cluster");

		Configuration config = null;
		if (mode.equals("HTTP"))
			{
			// maxcons is given to the cluster config as one connection limit for the whole
			// cluster.
			HTTPClusterConfig clusterConf = new HTTPClusterConfig(maxcons);

			for (IHDSNode n : nl)
				{
				String url = (String)n.getFirstValue("url");
				if (url == null) throw new Exception("Expected a <url> for this node's HTTP connection");
									
				// Each node starts from the library defaults with only the url replaced.
				HTTPClientConfig node = HTTPClientConfig.Builder.from(HTTPClientConfig.defaults()).withUrl(url).build();
				clusterConf.addClient(node);
				}
			config = clusterConf;
			}
		else if (mode.equals("PB"))
			{
			PBClusterConfig clusterConf = new PBClusterConfig(maxcons);

			for (IHDSNode n : nl)
				{
				String host = (String)n.getFirstValue("host");
				if (host == null) throw new Exception("Expected a <host> for this node's PB connection");
					
				String portText = (String)n.getFirstValue("port");
				int port;
				// The port is optional per node, so a node with just <host>node1</host> connects
				// on 8087.
				if (portText != null)
					port = Integer.parseInt(portText);
				else
					port = DEFAULT_PB_PORT;
				
				PBClientConfig node = PBClientConfig.Builder.from(PBClientConfig.defaults()).withHost(host).withPort(port).build();
				
				clusterConf.addClient(node);
				}
			config = clusterConf;
			}
		else
			{
			// Any mode other than HTTP or PB is rejected, with the upper-cased mode in the
			// message.
			throw new Exception("Unsupport mode "+mode+" must be one of HTTP or PB");
			}
		
		
		// R and W travel with the Configuration so that the accessors can read them through getR
		// and getW.
		context.createResponseFrom(new RiakConfigRep(config,r,w));
		}

	}
