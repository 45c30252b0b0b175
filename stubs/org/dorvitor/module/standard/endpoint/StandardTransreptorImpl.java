// Stand-in for the host kernel's StandardTransreptorImpl.
package org.dorvitor.module.standard.endpoint;

import org.dorvitor.layer0.nkf.INKFRequestContext;

public abstract class StandardTransreptorImpl
	{
	private Class<?> toRepresentation;

	protected void declareThreadSafe()
		{
		}

	protected void declareToRepresentation(Class<?> aClass)
		{
		toRepresentation = aClass;
		}

	public Class<?> getToRepresentation()
		{
		return toRepresentation;
		}

	public abstract void onTransrept(INKFRequestContext aContext) throws Exception;
	}
