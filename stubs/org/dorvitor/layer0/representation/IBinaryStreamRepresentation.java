// Stand-in for the host kernel's IBinaryStreamRepresentation.
package org.dorvitor.layer0.representation;

import java.io.IOException;
import java.io.OutputStream;

public interface IBinaryStreamRepresentation
	{
	void write(OutputStream aStream) throws IOException;
	}
