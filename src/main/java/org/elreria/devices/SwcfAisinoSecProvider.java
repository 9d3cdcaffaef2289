/*
 * Passes key writes, DES, DES-CBC and MAC requests straight to PedApi and returns its result codes
 * unchanged. Key indexes, modes and flags go through as given, so their meaning is whatever PedApi
 * defines. It also reads a length-prefixed string through PEDReadPinPadSn_Api.
 */
package org.elreria.devices;

import android.content.Context;

import com.vanstone.trans.api.PedApi;

public class SwcfAisinoSecProvider {
    private Context mContext;

    public SwcfAisinoSecProvider(Context context){
        mContext = context;
    }

    public int PedWriteMKey_Api(int mkindex, int mode, byte[] data){
        return PedApi.PEDWriteMKey_Api(mkindex, mode, data);
    }

    public int PedWriteWKey_Api(int MkeyIndex, int WkeyIndex, int mode, byte[] data){
        return PedApi.PEDWriteWKey_Api(MkeyIndex, WkeyIndex, mode, data);
    }

    public int PedDes_Api(int KeyIndex, int Mode, int MorWFlag, byte[] DataIn, int DataInLen, byte[] DataOut){
        return PedApi.PEDDes_Api(KeyIndex, Mode, MorWFlag, DataIn, DataInLen, DataOut);
    }

    public int PedDesCBC_Api(int KeyIndex, int Mode, int MorWFlag, byte[] ivIn, int ivLen, byte[] DataIn,
                             int DataInLen, byte[] DataOut) {
        return PedApi.PEDDesCBC_Api(KeyIndex, Mode, MorWFlag, ivIn, ivLen, DataIn, DataInLen,
                DataOut);
    }

    public int PedMac_Api(int wkindex, int mode, byte[] data, int Len, byte[] Out, int flag){
        return PedApi.PEDMac_Api(wkindex, mode, data, Len, Out, flag);
    }

    /**
     * Returns an empty string on a nonzero PedApi result. The buffer is decoded with the platform
     * default charset, so text "08ABCDEFGH…" yields "ABCDEFGH". substring throws if the parsed
     * length runs past the end of the decoded text.
     */
    public String PedReadPinPadSn_Api() {
        byte[] sn = new byte[100];
        int iRes = PedApi.PEDReadPinPadSn_Api(sn);
        String sResult= "";
        if (iRes == 0) {
            // The first two characters hold the length of the serial number
            String readedString = new String(sn);
            int len = SwcfUtils.str2int(readedString.substring(0, 2));
            sResult = readedString.substring(2, len + 2);
        }
        return sResult;
    }
}
