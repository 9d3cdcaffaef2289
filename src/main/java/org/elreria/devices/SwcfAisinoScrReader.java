/*
 * Thin wrapper over IcApi for card slot 0: power up, power off, presence check and exchange of one
 * APDU. IccSendAPDU copies the command into an ApduSend, runs it, and writes the response data
 * plus the two status bytes into the caller's buffer.
 */
package org.elreria.devices;

import android.content.Context;

import com.vanstone.trans.api.IcApi;
import com.vanstone.trans.api.struct.ApduResp;
import com.vanstone.trans.api.struct.ApduSend;

public class SwcfAisinoScrReader {
    private Context mContext;
    private static final String LOG_TAG="org.lanter.hits";
    public SwcfAisinoScrReader (Context context){
        mContext = context;
    }

    public int IccPowerUp(byte[] rbuf, byte[] rlen){
        return IcApi.IccInit_Api(0,2,rbuf, rlen);
    }

    public void IccPowerOff() {
        IcApi.IccPowerOff_Api(0);
    }

    public int IccCardPresent() {
        return IcApi.IccDetectOut_Api(0);
    }

    /**
     * header needs at least four bytes, and body needs at least bodyLen bytes when bodyLen is 300
     * or less. Returns the byte count written to rbuf, or 0; for example, lenOut 3 returns 5, with
     * sWA at rbuf[3] and sWB at rbuf[4].
     */
    public int IccSendAPDU(byte[] header, byte[] body, int bodyLen, int le, byte[] rbuf)
    {
        int i;
        ApduSend apdu_send = new ApduSend();
        ApduResp apdu_resp = new ApduResp();
        for(i=0; i<4; i++){
            apdu_send.Command[i] = header[i];
        }
        // Lc keeps the caller's length even when the body is not copied.
        apdu_send.Lc = (short) bodyLen;

        // Bodies longer than 300 bytes are not copied
        int lenDataIn=bodyLen>300?0:bodyLen;
        for(i=0; i< lenDataIn; i++ ){
            apdu_send.DataIn[i]=body[i];
        }

        apdu_send.Le = (short) le;
        apdu_send.EnableCancel = 1;

        IcApi.IccIsoCommand_Api(0, apdu_send, apdu_resp);
        int lenResult=0;
        if(apdu_resp.readCardDataOk==1) {
            int lenOut=apdu_resp.lenOut;
            // rbuf needs room for the data plus two status bytes; otherwise nothing is copied and
            // 0 is returned.
            if(lenOut>=0 && lenOut<=apdu_resp.dataOut.length && lenOut+2<=rbuf.length) {
                lenResult=lenOut;
                for (i = 0; i < lenResult; i++) {
                    rbuf[i] = apdu_resp.dataOut[i];
                }
                rbuf[lenResult++] = apdu_resp.sWA;
                rbuf[lenResult++] = apdu_resp.sWB;
            }
        }
        return lenResult;
    }
}
