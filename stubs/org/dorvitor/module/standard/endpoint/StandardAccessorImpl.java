// Stand-in for the host kernel's StandardAccessorImpl.
package org.dorvitor.module.standard.endpoint;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;

public abstract class StandardAccessorImpl
	{
	protected void declareThreadSafe()
		{
		}

	public void onSource(INKFRequestContext aContext) throws Exception
		{
		throw new NKFException("SOURCE not supported");
		}

	public void onSink(INKFRequestContext aContext) throws Exception
		{
		throw new NKFException("SINK not supported");
		}

	public void onDelete(INKFRequestContext aContext) throws Exception
		{
		throw new NKFException("DELETE not supported");
		}

	public void onExists(INKFRequestContext aContext) throws Exception
		{
		throw new NKFException("EXISTS not supported");
		}
	}
