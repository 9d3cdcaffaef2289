/*
 * An instance wrapper over MagCardApi's static magnetic-card calls: each method forwards its
 * arguments and returns the result unchanged.
 */
package org.elreria.devices;

import android.content.Context;

import com.vanstone.trans.api.MagCardApi;

public class SwcfAisinoMsrReader
{
	private Context mContext;
	
	public SwcfAisinoMsrReader(Context context)
	{
		mContext = context;
	}

	public void MagReset_Api()
	{
		MagCardApi.MagReset_Api();
	}
	
	public int MagOpen_Api()
	{
		return MagCardApi.MagOpen_Api();
	}
	
	public int MagClose_Api()
	{
		return MagCardApi.MagClose_Api();
	}
	
	/**
	 * rbuf and rlen pass straight through, so their layout is whatever MagCardApi defines.
	 */
	public int MagRead_Api(byte[] rbuf, byte[] rlen)
	{
		return MagCardApi.MagRead_Api(rbuf, rlen);
	}

}
