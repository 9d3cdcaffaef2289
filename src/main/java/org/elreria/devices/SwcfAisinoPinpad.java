/*
 * Wraps the PedApi pinpad calls. Two methods pass through DES and working-key writes, and two
 * collect a PIN through a listener, then block the caller until that listener reports.
 * GetOfflineHolderPwd and GetOnlinePinBlock use pinEnterResultCode to hand the result from the
 * listener thread to the caller. They store the entered PIN or the hex PIN block in fields read
 * afterwards through GetOfflinePIN and GetPINBlock. The result is 0 on entry, 10 on empty entry, 3
 * on timeout, 4 on error, 5 on cancel, or 2 when the PedApi call returns nonzero.
 */
package org.elreria.devices;

import android.content.Context;
import android.os.RemoteException;

import com.vanstone.trans.api.PedApi;
import com.vanstone.trans.api.SystemApi;
import com.vanstone.transex.ped.IGetPinResultListenner;

public class SwcfAisinoPinpad
{
	private Context mContext;
	private String offlinePIN = "";
	private String pinBlock = "";
	/**
	 * Volatile so the waiting loop sees writes made on the listener's thread; -1 means no result
	 * yet.
	 */
	private volatile int pinEnterResultCode;

	public SwcfAisinoPinpad(Context context)
	{
		mContext = context;
	}

	public int PedDes_Api( int KeyIndex, int Mode, int MorWFlag, byte[] DataIn, int DataInLen, byte[] DataOut )
	{
		return PedApi.PEDDes_Api(KeyIndex, Mode, MorWFlag, DataIn, DataInLen, DataOut);
	}
	
	public int PedWriteWKey_Api( int MkeyIndex, int WkeyIndex, int mode, byte[] data )
	{
		return PedApi.PEDWriteWKey_Api(MkeyIndex, WkeyIndex, mode, data);
	}
	
	public String GetOfflinePIN()
	{
		return offlinePIN;
	}

	public String GetPINBlock()
	{
		return pinBlock;
	}

	public int GetOfflineHolderPwd(String displayText, String amountText, int minPinDigits, int maxPinDigits, int entryTimeout_s)
	{
		PedApi.PEDSetPinBoardStyle_Api(3);
		PedApi.PEDSetDispAmt_Api(amountText);

		// Holds one entry per allowed PIN length, so min 4 and max 6 give {4, 5, 6}. If
		// maxPinDigits is below minPinDigits, the size is negative and array creation throws.
		byte inputNumberRetList[] = new byte[(byte)(maxPinDigits - minPinDigits + 1)];
		for (byte i = 0; i < inputNumberRetList.length; i++)
		{
			inputNumberRetList[i] = (byte)(minPinDigits + i);
		}

		pinEnterResultCode = -1;
		if (PedApi.PEDGetExpress_Api(displayText, inputNumberRetList, entryTimeout_s, new IGetPinResultListenner.Stub()
		{
			@Override
			public void onTimerOut() throws RemoteException
			{
				pinEnterResultCode = 3;
			}

			@Override
			public void onError(int code, String message) throws RemoteException
			{
				// Code 10 leaves the result at -1, so the wait continues until another callback
				// sets it.
				if (code == 10)
				{
					// PIN empty
				}
				else
				{
					pinEnterResultCode = 4;
				}
			}

			@Override
			public void onEnter(byte[] pin) throws RemoteException
			{
				// Written before the volatile result, so the caller sees this value once its loop
				// exits.
				offlinePIN = pin == null ? "" : new String(pin);
				pinEnterResultCode = 0;
				if (pin == null || pin.length == 0)
				{
					// PIN empty
					pinEnterResultCode = 10;
				}
			}

			@Override
			public void onClick(int key) throws RemoteException
			{
			}

			@Override
			public void onCancle() throws RemoteException
			{
				pinEnterResultCode = 5;
			}
		}) != 0)
		{
			return 2;
		}

		// wait until one of the listener callbacks sets the result
		do
		{
			SystemApi.Delay_Api(100);
		}
		while (pinEnterResultCode == -1);

		return pinEnterResultCode;
	}


	public int GetOnlinePinBlock(String displayText, String amountText, String panText, int pinKeyIndex, int desKeyMode, int minPinDigits, int maxPinDigits, int entryTimeout_s)
	{
		PedApi.PEDSetPinBoardStyle_Api(3);
		PedApi.PEDSetDispAmt_Api(amountText);

		byte inputNumberRetList[] = new byte[(byte)(maxPinDigits - minPinDigits + 1)];
		for (byte i = 0; i < inputNumberRetList.length; i++)
		{
			inputNumberRetList[i] = (byte)(minPinDigits + i);
		}

		// Uses the platform default charset; a null panText throws here.
		byte panBytes[] = panText.getBytes();

		pinEnterResultCode = -1;
		if (
				PedApi.PEDGetPwd_Api(displayText,
						panBytes,
						inputNumberRetList,
						(byte) pinKeyIndex,
						entryTimeout_s,
						desKeyMode,
						new IGetPinResultListenner.Stub() {

							@Override
							public void onTimerOut() throws RemoteException {
								pinEnterResultCode = 3;
							}

							@Override
							public void onError(int code, String message) throws RemoteException {
								if (code == 10) {
									// PIN empty
								} else {
									pinEnterResultCode = 4;
								}
							}

							@Override
							public void onEnter(byte[] block) throws RemoteException {
								// Stored as the hex text from SwcfUtils.byteArrayToHexString and,
								// like offlinePIN, written before the volatile result.
								pinBlock = block == null ? "" : SwcfUtils.byteArrayToHexString(block, block.length);
								pinEnterResultCode = 0;
								if (block == null || block.length == 0) {
									// PIN empty
									pinEnterResultCode = 10;
								}
							}

							@Override
							public void onClick(int key) throws RemoteException {

							}

							@Override
							public void onCancle() throws RemoteException {
								pinEnterResultCode = 5;
							}
						}
				) != 0)
		{
			return 2;
		}

		// wait until one of the listener callbacks sets the result
		do
		{
			SystemApi.Delay_Api(100);
		}
		while (pinEnterResultCode == -1);

		return pinEnterResultCode;
	}

}
