package org.elreria.devices;

import android.content.Context;

/**
 * Created by SwcfDevicesPool and handed to the native core, which calls no member of it here.
 */
public class SwcfBalance
{
	private Context mContext;

	public SwcfBalance(Context context)
	{
		mContext = context;
	}
}
