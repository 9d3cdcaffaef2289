/* Stand-in for the terminal's SDK (com.vanstone.transex.ped): the AIDL-style listener the PIN pad reports an entry to. */
package com.vanstone.transex.ped;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IGetPinResultListenner extends IInterface {
    void onEnter(byte[] pin) throws RemoteException;

    void onError(int code, String message) throws RemoteException;

    void onTimerOut() throws RemoteException;

    void onCancle() throws RemoteException;

    void onClick(int key) throws RemoteException;

    abstract class Stub extends Binder implements IGetPinResultListenner {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
