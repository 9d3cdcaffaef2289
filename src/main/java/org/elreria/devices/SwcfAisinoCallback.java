/*
 * Implements the callback interface with every method returning 0 and leaving its buffers and
 * arguments untouched.
 */
package org.elreria.devices;

public class SwcfAisinoCallback implements SwcfAisinoICallback
{
	@Override
	public int GetDateTime( byte[] psTemp )
	{
	    return 0;
	}
	@Override
	public int ReadSN( byte[] sSn )
	{
	    return 0;
	}
	@Override
	public int GetUnknowTLV(int iTag, byte[] pDataOut, int iMaxLen)
	{
	    return 0;
	}

	@Override
	public int DEKDET( int iDataSrcLen, byte[] pDataSrc, int iDataDestLen, byte[] pDataDest )
	{
	    return 0;
	}

	@Override
	public int ReferProc()
	{
	    return 0;
	}
}
