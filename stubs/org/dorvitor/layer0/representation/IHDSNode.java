// Stand-in for the host kernel's IHDSNode.
package org.dorvitor.layer0.representation;

public interface IHDSNode
	{
	Object getFirstValue(String aPath);

	IHDSNodeList getNodes(String aPath);
	}
