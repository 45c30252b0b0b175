// Stand-in for the host kernel's IHDSNodeList.
package org.dorvitor.layer0.representation;

public interface IHDSNodeList extends Iterable<IHDSNode>
	{
	int size();
	}
