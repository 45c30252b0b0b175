// Stand-in for the host kernel's INKFRequestContext.
package org.dorvitor.layer0.nkf;

public interface INKFRequestContext
	{
	INKFRequestReadOnly getThisRequest();

	Object source(String aURI, Class<?> aClass) throws Exception;

	Object sourcePrimary(Class<?> aClass) throws Exception;

	INKFResponse createResponseFrom(Object aRepresentation);
	}
