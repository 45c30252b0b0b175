// Stand-in for the host kernel's INKFRequestReadOnly.
package org.dorvitor.layer0.nkf;

public interface INKFRequestReadOnly
	{
	String getArgumentValue(String aName);

	boolean argumentExists(String aName);
	}
