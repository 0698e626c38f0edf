/*
 * Binder plumbing for the recording events sent from the service to its client. Stub runs in the
 * client: it reads each event's arguments and calls the matching method. Proxy runs in the
 * service: it writes the token and the arguments, then sends them. None of the events returns a
 * value, but every call uses flag 0, so the sender waits until the client's method has returned.
 * asInterface returns the local Stub in its own process, and a Proxy around the binder elsewhere.
 */
package com.galriro.audio;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Events of a recording of the phone's microphone, sent by the record service to its client. The
 * binder interface an AIDL file declares, written out as the AIDL compiler would.
 */
public interface AudioRecordCallback extends IInterface {

    void onRecordingStarted() throws RemoteException;

    void onFileSaved(long startTime, String path) throws RemoteException;

    void onTimeUpdate(long time) throws RemoteException;

    void onError(int errorCode, String reason) throws RemoteException;

    void onRangeUpdate(long startTimeMs, long delayMs) throws RemoteException;

    abstract class Stub extends Binder implements AudioRecordCallback {
        /**
         * Used as both the token checked by enforceInterface and the key for queryLocalInterface,
         * so both ends must use the same string.
         */
        private static final String DESCRIPTOR = "com.galriro.audio.AudioRecordCallback";
        /**
         * The five codes are consecutive from FIRST_CALL_TRANSACTION in declaration order, which
         * the range test in onTransact relies on.
         */
        static final int TRANSACTION_onRecordingStarted = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onFileSaved = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onTimeUpdate = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onError = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_onRangeUpdate = IBinder.FIRST_CALL_TRANSACTION + 4;

        public Stub() {
            // Attaching the interface lets asInterface within the same process return this object
            // and skip parceling.
            attachInterface(this, DESCRIPTOR);
        }

        public static AudioRecordCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A local match is called directly; any other binder is wrapped in a Proxy.
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof AudioRecordCallback) {
                return (AudioRecordCallback) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answers the framework's descriptor query before any token check.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // A code outside the five events is passed to Binder's own handling.
            if (code < TRANSACTION_onRecordingStarted || code > TRANSACTION_onRangeUpdate) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws a SecurityException when the token that request() wrote names another
            // interface.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_onRecordingStarted:
                    onRecordingStarted();
                    break;
                case TRANSACTION_onFileSaved:
                    // Arguments are read in the order the Proxy wrote them: here the long start
                    // time first, then the path.
                    onFileSaved(data.readLong(), data.readString());
                    break;
                case TRANSACTION_onTimeUpdate:
                    onTimeUpdate(data.readLong());
                    break;
                case TRANSACTION_onError:
                    onError(data.readInt(), data.readString());
                    break;
                // Only TRANSACTION_onRangeUpdate reaches the default case once the range test has
                // passed. Its two longs are read as the start time and then the delay.
                default:
                    onRangeUpdate(data.readLong(), data.readLong());
                    break;
            }
            // One no-exception header covers every event, since none of them writes a return
            // value.
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements AudioRecordCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Both parcels are recycled in the finally block, so no event method needs to recycle
             * anything, even when the call throws.
             */
            private void call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    // Flag 0 makes the call wait for the client's reply rather than send it
                    // one-way.
                    remote.transact(code, data, reply, 0);
                    // Rethrows an exception that the client side wrote into the reply.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            private Parcel request() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            @Override
            public void onRecordingStarted() throws RemoteException {
                call(TRANSACTION_onRecordingStarted, request());
            }

            @Override
            public void onFileSaved(long startTime, String path) throws RemoteException {
                Parcel data = request();
                // Writes must follow the order of the Stub's reads: the start time first, then the
                // path.
                data.writeLong(startTime);
                data.writeString(path);
                call(TRANSACTION_onFileSaved, data);
            }

            @Override
            public void onTimeUpdate(long time) throws RemoteException {
                Parcel data = request();
                data.writeLong(time);
                call(TRANSACTION_onTimeUpdate, data);
            }

            @Override
            public void onError(int errorCode, String reason) throws RemoteException {
                Parcel data = request();
                // The int code goes before the reason string, matching the readInt and then
                // readString on the receiving side.
                data.writeInt(errorCode);
                data.writeString(reason);
                call(TRANSACTION_onError, data);
            }

            @Override
            public void onRangeUpdate(long startTimeMs, long delayMs) throws RemoteException {
                Parcel data = request();
                // The start time is written before the delay. The Stub reads the first long as
                // startTimeMs, so swapping these would swap the values.
                data.writeLong(startTimeMs);
                data.writeLong(delayMs);
                call(TRANSACTION_onRangeUpdate, data);
            }
        }
    }
}
