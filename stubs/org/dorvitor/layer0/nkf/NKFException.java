// Stand-in for the host kernel's NKFException.
package org.dorvitor.layer0.nkf;

public class NKFException extends Exception
	{
	public NKFException(String aMessage)
		{
		super(aMessage);
		}

	public NKFException(String aId, String aMessage, Throwable aCause)
		{
		super(aId + ": " + aMessage, aCause);
		}
	}
