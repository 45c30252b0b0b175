// Stand-in for the host kernel's ByteArrayRepresentation.
package org.dorvitor.layer0.representation;

import java.io.IOException;
import java.io.OutputStream;

public class ByteArrayRepresentation implements IBinaryStreamRepresentation
	{
	private final byte[] bytes;

	public ByteArrayRepresentation(byte[] aBytes)
		{
		bytes = aBytes;
		}

	public void write(OutputStream aStream) throws IOException
		{
		aStream.write(bytes);
		}
	}
