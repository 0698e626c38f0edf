/*
 * Binder plumbing for a recording service, with a service side and a client side. Stub is the
 * service side: it turns each transaction code into a call of the matching method and writes any
 * result into the reply. Proxy is the client side: it writes the interface token and the
 * arguments, sends them, and reads the result back. asInterface joins the two, returning the Stub
 * itself within its own process and a Proxy around the remote binder elsewhere. Codes count up
 * from FIRST_CALL_TRANSACTION in declaration order, and both sides write and read arguments in the
 * same order, so a change to either side must be matched in the other.
 */
package com.galriro.audio;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The record service's binder: starts and stops a recording of the phone's microphone and tells
 * one registered callback of it. The binder interface an AIDL file declares, written out as the
 * AIDL compiler would.
 */
public interface AudioRecord2 extends IInterface {

    /**
     * The callback travels as its binder. A null callback is sent as a null binder, and
     * asInterface turns it back into null on the service side.
     */
    void registerCallback(AudioRecordCallback callback) throws RemoteException;

    void startRecording() throws RemoteException;

    void stopRecording() throws RemoteException;

    void setOutputPath(String path) throws RemoteException;

    long getDuration() throws RemoteException;

    String getOutputPath() throws RemoteException;

    abstract class Stub extends Binder implements AudioRecord2 {
        /**
         * Serves both as the token that enforceInterface checks and as the key that
         * queryLocalInterface looks up, so client and service must use the same string.
         */
        private static final String DESCRIPTOR = "com.galriro.audio.AudioRecord2";
        /**
         * The six codes are consecutive, which lets onTransact check them with a single range
         * test.
         */
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_startRecording = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_stopRecording = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_setOutputPath = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getDuration = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getOutputPath = IBinder.FIRST_CALL_TRANSACTION + 5;

        public Stub() {
            // Registers this object under DESCRIPTOR, so a queryLocalInterface call in the same
            // process finds it.
            attachInterface(this, DESCRIPTOR);
        }

        public static AudioRecord2 asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Within the service's own process the call goes straight to the Stub, with no
            // parceling.
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof AudioRecord2) {
                return (AudioRecord2) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answers the framework's descriptor query with this interface's name, and runs before
            // any token check.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // A code outside the range is passed to Binder's own handling, which decides whether
            // the transaction is known.
            if (code < TRANSACTION_registerCallback || code > TRANSACTION_getOutputPath) {
                return super.onTransact(code, data, reply, flags);
            }
            // Reads the token that request() wrote first and throws a SecurityException when it
            // names another interface.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_registerCallback:
                    registerCallback(AudioRecordCallback.Stub.asInterface(data.readStrongBinder()));
                    // The no-exception header is written before any result, because the Proxy
                    // calls readException before it reads a return value.
                    reply.writeNoException();
                    break;
                case TRANSACTION_startRecording:
                    startRecording();
                    reply.writeNoException();
                    break;
                case TRANSACTION_stopRecording:
                    stopRecording();
                    reply.writeNoException();
                    break;
                case TRANSACTION_setOutputPath:
                    setOutputPath(data.readString());
                    reply.writeNoException();
                    break;
                case TRANSACTION_getDuration:
                    long duration = getDuration();
                    reply.writeNoException();
                    reply.writeLong(duration);
                    break;
                // Only TRANSACTION_getOutputPath can reach the default case, because the range
                // test has already excluded every other code.
                default:
                    String path = getOutputPath();
                    reply.writeNoException();
                    reply.writeString(path);
                    break;
            }
            return true;
        }

        private static class Proxy implements AudioRecord2 {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private Parcel request() {
                Parcel data = Parcel.obtain();
                // The token must come first, since it is the first thing enforceInterface reads on
                // the service side.
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /**
             * Sends the call and returns the reply, read past its exception header; the caller
             * recycles it.
             */
            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    // Flag 0 makes this a two-way call: the client thread waits until the service
                    // has written its reply.
                    remote.transact(code, data, reply, 0);
                    // Rethrows any exception that the service wrote in place of the no-exception
                    // header.
                    reply.readException();
                } catch (RemoteException | RuntimeException e) {
                    // The reply is recycled here because the caller never receives it on failure.
                    // data is recycled on every path.
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
                return reply;
            }

            @Override
            public void registerCallback(AudioRecordCallback callback) throws RemoteException {
                Parcel data = request();
                // A null callback is written as a null binder rather than calling asBinder on it.
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(TRANSACTION_registerCallback, data).recycle();
            }

            @Override
            public void startRecording() throws RemoteException {
                call(TRANSACTION_startRecording, request()).recycle();
            }

            @Override
            public void stopRecording() throws RemoteException {
                call(TRANSACTION_stopRecording, request()).recycle();
            }

            @Override
            public void setOutputPath(String path) throws RemoteException {
                Parcel data = request();
                data.writeString(path);
                call(TRANSACTION_setOutputPath, data).recycle();
            }

            @Override
            public long getDuration() throws RemoteException {
                Parcel reply = call(TRANSACTION_getDuration, request());
                try {
                    // The result is read before the finally block recycles the reply.
                    return reply.readLong();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public String getOutputPath() throws RemoteException {
                Parcel reply = call(TRANSACTION_getOutputPath, request());
                try {
                    return reply.readString();
                } finally {
                    reply.recycle();
                }
            }
        }
    }
}
