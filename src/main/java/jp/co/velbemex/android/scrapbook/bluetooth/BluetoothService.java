/*
 * Runs one RFCOMM link at a time. start() opens a server socket and waits on an accept thread;
 * connect() dials a device on a connect thread. Both call stop() first, and both end in
 * connected(), which records the socket, posts STATE_CONNECTED to the handler, then loops on
 * reads, posting each chunk as MESSAGE_READ followed by MESSAGE_PROGRESS. mState, mSocket, mOut
 * and mServerSocket are shared by these threads and callers and change only under this object's
 * lock. lost() posts MESSAGE_CONNECTION_LOST only when mState still holds the state the failing
 * thread expected, so anything ended by stop() in between stays silent.
 */
package jp.co.velbemex.android.scrapbook.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import jp.co.alnevo.debug.Dbg;
import jp.co.velbemex.android.scrapbook.bluetooth.base64.Base64;

/**
 * Bluetooth link of a BluetoothExchanger. It listens on an RFCOMM server socket or connects to a
 * chosen device, reads on a thread of its own and hands each read to the exchanger's handler.
 * Control bytes go out Base64-encoded, as the exchanger's states decode them; a payload stream
 * goes out as it is, closed by PROTOCOL_TERMINATOR.
 */
public class BluetoothService {
    private static final String NAME = "ScrapbookExchange";
    /**
     * The server registers this UUID and connect() looks it up in the peer's service record, so
     * both ends must carry the same value.
     */
    private static final UUID SERVICE_UUID = UUID.fromString("6a0f3b7e-2c1d-4f8a-9b3e-5d7c1e2f4a60");

    /**
     * mState takes one of these values; STATE_CONNECTED is also sent as arg1 of
     * MESSAGE_STATE_CHANGE.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    private final BluetoothAdapter mAdapter;
    private final Handler mHandler;
    private final Base64 mBase64 = new Base64();
    private int mState = STATE_NONE;
    private Thread mAcceptThread;
    private BluetoothServerSocket mServerSocket;
    private Thread mConnectThread;
    private BluetoothSocket mSocket;
    private OutputStream mOut;

    public BluetoothService(Context context, Handler handler, BluetoothExchanger exchanger) {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mHandler = handler;
    }

    /**
     * Waits for a peer on the server socket.
     */
    public synchronized void start() {
        // Resets to STATE_NONE and closes any earlier server socket or link before the new listen
        // begins.
        stop();
        mState = STATE_LISTEN;
        try {
            mServerSocket = mAdapter.listenUsingRfcommWithServiceRecord(NAME, SERVICE_UUID);
        } catch (IOException e) {
            Dbg.trace("listen failed", e);
            mState = STATE_NONE;
            return;
        }
        // The thread keeps its own reference so that connected() can tell whether this server is
        // still mServerSocket after a later stop() or start() has cleared or replaced it.
        final BluetoothServerSocket server = mServerSocket;
        mAcceptThread = new Thread(new Runnable() {
            public void run() {
                try {
                    BluetoothSocket socket = server.accept();
                    connected(socket, server);
                } catch (IOException e) {
                    // accept() throws when closeServer() closes this socket, which is how stop()
                    // or a new start() ends the thread; no loss is reported then.
                    Dbg.trace("accept ended");
                }
            }
        });
        mAcceptThread.start();
    }

    /**
     * Connects to the device, leaving any listening.
     */
    public synchronized void connect(final BluetoothDevice device) {
        // Listening ends too, so an incoming peer cannot compete with the outgoing connection.
        stop();
        mState = STATE_CONNECTING;
        mConnectThread = new Thread(new Runnable() {
            public void run() {
                try {
                    BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SERVICE_UUID);
                    socket.connect();
                    connected(socket, null);
                } catch (IOException e) {
                    Dbg.trace("connect failed", e);
                    // This is reported only while mState is still STATE_CONNECTING, that is, only
                    // if no stop(), start() or connect() ran during the attempt.
                    lost(STATE_CONNECTING);
                }
            }
        });
        mConnectThread.start();
    }

    private void connected(final BluetoothSocket socket, BluetoothServerSocket server) throws IOException {
        // The stream is fetched before the lock, and the read loop below also runs unlocked, so
        // write() and stop() can proceed while a read blocks.
        final InputStream in = socket.getInputStream();
        synchronized (this) {
            // Drops a stale socket: an accepted socket whose server is no longer mServerSocket, or
            // a dialled socket after mState has left STATE_CONNECTING because stop() or start()
            // ran while the thread was blocked.
            if (server != null ? server != mServerSocket : mState != STATE_CONNECTING) {
                socket.close();
                return;
            }
            // Once a link is up, no further peers are accepted.
            closeServer();
            mSocket = socket;
            mOut = socket.getOutputStream();
            mState = STATE_CONNECTED;
        }
        mHandler.obtainMessage(BluetoothExchanger.MESSAGE_STATE_CHANGE, STATE_CONNECTED, -1).sendToTarget();
        // Each read is copied into a new array of exactly len bytes, because buffer is refilled by
        // the next read while the handler may still hold the earlier message.
        byte[] buffer = new byte[1024];
        try {
            int len;
            // The loop ends at end of stream or on a zero-length read; a socket closed by stop()
            // shows up as an IOException instead.
            while ((len = in.read(buffer)) > 0) {
                byte[] data = new byte[len];
                System.arraycopy(buffer, 0, data, 0, len);
                Message msg = mHandler.obtainMessage(BluetoothExchanger.MESSAGE_READ);
                Bundle bundle = new Bundle();
                bundle.putByteArray(BluetoothExchanger.MESSAGE_DATA, data);
                msg.setData(bundle);
                mHandler.sendMessage(msg);
                // arg1 carries the number of bytes just read.
                mHandler.obtainMessage(BluetoothExchanger.MESSAGE_PROGRESS, len, -1).sendToTarget();
            }
        } catch (IOException e) {
            Dbg.trace("read ended");
        }
        // Reached on every exit from the read loop; lost() stays silent if stop() has already
        // moved mState away from STATE_CONNECTED.
        lost(STATE_CONNECTED);
    }

    /**
     * Tells the exchanger of a link that ended while it was in the given state, unless stop() has
     * ended it.
     */
    private void lost(int state) {
        synchronized (this) {
            if (mState != state) {
                return;
            }
            // stop() locks on this same object, so calling it here just re-enters the lock that is
            // already held.
            stop();
        }
        mHandler.obtainMessage(BluetoothExchanger.MESSAGE_CONNECTION_LOST).sendToTarget();
    }

    private void closeServer() {
        if (mServerSocket != null) {
            try {
                mServerSocket.close();
            } catch (IOException e) {
                Dbg.trace("close failed", e);
            }
            mServerSocket = null;
        }
    }

    /**
     * Ends listening and any link.
     */
    public synchronized void stop() {
        // Setting STATE_NONE first makes any later lost() call from the read, write or connect
        // path see a mismatch and report nothing.
        mState = STATE_NONE;
        closeServer();
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                Dbg.trace("close failed", e);
            }
            mSocket = null;
            mOut = null;
        }
    }

    /**
     * Writes control bytes, Base64-encoded.
     */
    public void write(byte[] data) {
        // If the link is not connected, writeRaw drops the encoded bytes without any notice.
        writeRaw(mBase64.encode(data));
    }

    /**
     * Writes the whole stream and then the terminator, reporting each block written.
     */
    public void write(InputStream in) throws IOException {
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) > 0) {
            byte[] data = new byte[len];
            System.arraycopy(buffer, 0, data, 0, len);
            // A failed block ends the send with no terminator; writeRaw has already reported the
            // loss.
            if (!writeRaw(data)) {
                return;
            }
            // arg1 is the block length; for example, a 10000-byte stream read in full blocks posts
            // 4096, 4096 and then 1808.
            mHandler.obtainMessage(BluetoothExchanger.MESSAGE_WRITE, len, -1).sendToTarget();
        }
        in.close();
        // The terminator goes out raw after the last payload byte so that the reader can find the
        // end.
        writeRaw(new byte[] { BluetoothExchanger.PROTOCOL_TERMINATOR });
    }

    private boolean writeRaw(byte[] data) {
        OutputStream out;
        // Only the state check and the stream lookup hold the lock, so stop() can close the socket
        // while a blocking write is under way.
        synchronized (this) {
            if (mState != STATE_CONNECTED) {
                return false;
            }
            out = mOut;
        }
        try {
            out.write(data);
            out.flush();
            return true;
        } catch (IOException e) {
            Dbg.trace("write failed", e);
            // A write failure counts as a lost link only if mState is still STATE_CONNECTED.
            lost(STATE_CONNECTED);
            return false;
        }
    }
}
