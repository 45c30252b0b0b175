// Stand-in for the host kernel's INKFResponse.
package org.dorvitor.layer0.nkf;

public interface INKFResponse
	{
	void setExpiry(long aExpiry);
	}
