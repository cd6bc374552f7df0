/*
 * Runs one Bluetooth file exchange as a state machine: mState holds the current ConnectionState,
 * and mHandler, on the main looper, feeds it the messages that BluetoothService sends. A sender
 * calls send(), which starts mBase64EncodeTask and asks for confirmation, then picks a device, and
 * the state moves Request → SendWait → SendEstablished → CloseWait. A receiver calls receive(),
 * which makes the device discoverable, and the state moves Listen → ListenWait →
 * ReceiveEstablished → CloseWait, decoding the received cache file before calling
 * OnCompleteReceiveListener. Every ending constructs Close, which cancels the tasks, shuts the
 * executor down, stops the service, dismisses the dialogs and calls OnCloseListner. Results of the
 * activities started here arrive through onActivityResult.
 */
package jp.co.velbemex.android.scrapbook.bluetooth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import jp.co.velbemex.android.scrapbook.Constants;
import jp.co.velbemex.android.scrapbook.R;
import jp.co.velbemex.android.scrapbook.bluetooth.base64.Base64;
import jp.co.velbemex.android.scrapbook.bluetooth.base64.Base64InputStream;
import jp.co.velbemex.android.scrapbook.bluetooth.base64.Base64OutputStream;
import jp.co.alnevo.debug.Dbg;

/**
 * Bluetoothを使用してデータを送受信するクラス<br>
 * <b>使用方法</b><br>
 * データを送信する場合は{@link #send(File, DataKind, OnCloseListner)}にデータを<br>
 * データを受信する場合は{@link #receive(OnCompleteReceiveListener, OnCloseListner)}に呼び出す。
 */
public class BluetoothExchanger implements PreferenceManager.OnActivityResultListener, Constants {
    // Debugging
    public static final String TAG = "BluetoothExchanger";
    private static final boolean D = false;

    // Message types sent from the BluetoothService Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    /**
     * msg.what codes that mHandler dispatches; MESSAGE_COMPLETE_READ and MESSAGE_DEVICE_NAME are
     * accepted but do nothing, and MESSAGE_TIMEOUT is also posted by mTimeoutTask in this class.
     */
    public static final int MESSAGE_CONNECTION_LOST = 2;
    public static final int MESSAGE_READ = 3;
    public static final int MESSAGE_WRITE = 4;
    public static final int MESSAGE_DEVICE_NAME = 5;
    public static final int MESSAGE_TIMEOUT = 7;
    public static final int MESSAGE_COMPLETE_READ = 6;
    public static final int MESSAGE_PROGRESS = 8;
    
    /**
     * Makes mHandler call the current state's processReceive with null instead of a byte array.
     */
    public static final int MESSAGE_READ_DATA = 9;
    /**
     * Bundle key under which a MESSAGE_READ message carries the received bytes that mHandler
     * passes to processReceive.
     */
    public static final String MESSAGE_DATA = "MESSAGE_DATA";

    // Key names received from the BluetoothService Handler
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";

    // Bluetooth データ送受信プロトコル定数
    /** 終端文字 */
    public static final byte PROTOCOL_TERMINATOR = 0x04;
    /** セグメント終端文字*/
    public static final String PROTOCOL_SEGMENT_TERMINATOR = "\r\n";
    /** Accept Requst  * CONNECT_ACK*/
    public static final String PROTOCOL_CONNECT_ACK = "CONNECT_ACK";
    /** Refuse Requst  * CONNECT_CANCEL*/
    public static final String PROTOCOL_CONNECT_CANCEL = "CONNECT_CANCEL";
    /** Send Request * SEND_REQUEST*/
    public static final String PROTOCOL_REQUEST = "SEND_REQUEST";
    /** Send ACK * SEND_ACK*/
    public static final String PROTOCOL_ACK = "SEND_ACK";
    /** Receive Finish * FINISH*/
    public static final String PROTOCOL_FINISH = "FINISH";
    /** Send Finish ACK * FINISH_ACK*/
    public static final String PROTOCOL_FINISH_ACK = "FINISH_ACK";

    /** BluetoothAdapter*/
    private BluetoothAdapter mBluetoothAdapter = null;
    /** 送受信に使用するBluetoothサービスクラス*/
    private BluetoothService mBluetoothService = null;
    /** Bluetooth通信のタイムアウト時間 (秒)*/
    private final int TIMEOUT = 60;

    /** Bluetooth接続状態を表す */
    public enum ProtocolState {
        /** Bluetooth接続を試みる */
        REQUEST,
        /** Bluetooth接続を待機状態(送信待ち)*/
        SEND_WAIT,
        /** Bluetooth接続が完了している状態(送信)*/
        SEND_ESTABLISHED,
        /** Bluetooth接続を待機状態のモードに変更*/
        LISTEN,
        /** Bluetooth接続を待機状態(受信待ち)*/
        LISTEN_WAIT,
        /** Bluetooth接続を完了している状態(受信)*/
        RECEIVE_ESTABLISHED,
        /** Bluetooth切断の待機状態*/
        CLOSE_WAIT,
        /** Bluetooth切断の状態*/
        CLOSE
    }
    /**
     * Current protocol state; it stays null until Listen or Request is assigned, and constructing
     * Close alone does not change it, so a Close only appears here through a state's changeState.
     */
    private ConnectionState mState;

    /** 受信データ種別の enum*/
    public enum DataKind {
        /** 日記用*/
        DIARY_PAGE, 
        /** シール用*/
        SEAL
    }
    /**
     * Set by send() on the sending side and by Listen from the request's second line on the
     * receiving side; ReceiveEstablished passes it to the receive callback.
     */
    private DataKind mDataKind;

    /** Base64 library for encoding, decoding data */
    private Base64 mBase64 = new Base64();

    /** 送信前データファイル*/
    private File mSendDataFile;

    /**
     * Supplies the dialogs' owner, the cache directory for the temporary files, the preferences
     * and every startActivityForResult call made here.
     */
    private Activity mActivity;
    /** dispose時のコールバック*/
    private OnCloseListner mCloseListner;
    /** タイムアウト時に表示するダイアログ*/
    private Dialog mTimeoutDialog;
    /** 接続待ち表示用ダイアログ*/
    private ProgressDialog mWaitingConnectionDialog;
    /** 受信データ表示用ダイアログ*/
    private ProgressDialog mReceivingDataDialog;
    /** 送信待ち表示用ダイアログ*/
    private ProgressDialog mWaitSendingDialog;
    /** 送信可否確認用ダイアログ*/
    private Dialog mAskReadyDialog;
    /** 送信中表示用ダイアログ*/
    private ProgressDialog mSendingDataDialog;
    /** 送信完了表示用ダイアログ*/
    private Dialog mCompleteSendingDialog;

    /** Callback when bluetooth connection has closed.*/
    public interface OnCloseListner {
        /** This method will be called when bluetooth process has completed.*/
        public void onClose();
    }

    /** Callback when receive data through bluetooth.*/
    public interface OnCompleteReceiveListener {
        /** This method will be called when data receiving has completed.*/
        public void onCompleteReceive(File data, DataKind kind);
    }

    /**
     * Set by receive(), which rejects null; ReceiveEstablished hands it the decoded file once the
     * terminator byte arrives.
     */
    private OnCompleteReceiveListener mReceiveListener;

    /**
     * Runs the timeout and Base64 tasks; Close shuts it down, so send(), receive() and the
     * device-list retry in onActivityResult create a new pool before submitting again.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();
    /** Bluetooth通信時のタイムアウト時間を監視するタスク*/
    private Future<Void> mTimeoutObservationTask;
    /** Bluetooth通信のBase64エンコードタスク*/
    private Future<File> mBase64EncodeTaskFuture;
    /** Bluetooth通信のBase64デコードタスク*/
    private Future<File> mBase64DecodeTaskFuture;

    /**
     * Runs on the main looper, so every state transition and dialog call made from here happens on
     * the UI thread, while the background tasks only post messages to it.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MESSAGE_STATE_CHANGE:
                switch (msg.arg1) {
                // Sender and receiver both reach this when the link comes up; it ends the timeout
                // watch before the state is told.
                case BluetoothService.STATE_CONNECTED:
                    // 接続が確立した
                    // タイムアウトタイマーを停止
                    if (mTimeoutObservationTask != null) {
                        // cancel(true) interrupts the sleeping mTimeoutTask, which then returns
                        // without posting MESSAGE_TIMEOUT.
                        mTimeoutObservationTask.cancel(true);
                    }
                    // Bluetooth接続した事を通知
                    if (mState == null) {
                        // With no state there is nothing to continue, so the Close constructor's
                        // teardown runs and the close callback fires.
                        new Close();
                    } else {
                        // For the sender mState is the Request set in onActivityResult, which
                        // writes the send request; Listen's processSend is empty, so the receiver
                        // only stops its timer here.
                        mState.processSend(null);
                    }
                    break;
                }
                break;
            case MESSAGE_PROGRESS:
                // The receive bar counts up by arg1 per message, against the maximum that Listen
                // set from the size line of the request.
                if (mReceivingDataDialog.isShowing()) {
                    int progress = msg.arg1;
                    Dbg.trace("progress = " + progress);

                    mReceivingDataDialog.incrementProgressBy(progress);
                }
                break;
            case MESSAGE_WRITE: {
                // Counts up the send bar by arg1, against the maximum that SendEstablished set
                // from the file length.
                if (mSendingDataDialog.isShowing()) {
                    int sendDataSize = msg.arg1;
                    mSendingDataDialog.incrementProgressBy(sendDataSize);
                }
                break;
            }
            case MESSAGE_READ:
                // byte配列に格納されたBluetoothデータを解析してプロトコル処理を行う
                 if (mState == null) {
                     new Close();
                 } else {
                     // The bytes come from the MESSAGE_DATA entry of the message's Bundle, and the
                     // current state decides how to read them.
                     byte[] readBuf = msg.getData().getByteArray(MESSAGE_DATA);
                     mState.processReceive(readBuf);
                 }
                 break;
             case MESSAGE_READ_DATA:
            	 // Passes null rather than bytes; ReceiveEstablished's catch-all handles that by
            	 // closing its output stream.
            	 mState.processReceive(null);
                 break;
             case MESSAGE_COMPLETE_READ:
                 break;
             case MESSAGE_DEVICE_NAME:
                 break;
             case MESSAGE_CONNECTION_LOST:
                 if (mState != null) {
                     // Each live state shows a toast and changes to Close; Close itself ignores
                     // the call.
                     mState.processConnectionLost();
                 }
                 break;
             case MESSAGE_TIMEOUT:
                 // Bluetooth接続要求タイムアウト
                 // タイムアウトダイアログを表示して切断処理
                 mState.changeState(new Close());
                 // Shown after the Close teardown; closeAllDialog does not list mTimeoutDialog, so
                 // it stays on screen.
                 mTimeoutDialog.show();
                 mBluetoothService.stop();
                 break;
            }
        }
    };

    /** 受信/送信時のタイムアウトを監視するタスク*/
    private Callable<Void> mTimeoutTask = new Callable<Void>() {
        @Override
        public Void call() {
            try {
                // TIMEOUT is in seconds, so 60 × 1000 = 60000 ms of sleep before the timeout
                // message is posted.
                Thread.sleep(TIMEOUT * 1000);
                // Posting through mHandler moves the timeout handling onto the main thread.
                mHandler.obtainMessage(MESSAGE_TIMEOUT).sendToTarget();
            } catch (InterruptedException e) {
                // Reached when cancel(true) or shutdownNow interrupts the sleep, so no timeout
                // message follows.
                e.printStackTrace();
            }
            return null;
        }
    };

    /** データをBase64エンコードするタスク*/
    private Callable<File> mBase64EncodeTask = new Callable<File>() {
		@Override
        public File call() throws Exception {
            // Same cache file name that the decode task reads and that ReceiveEstablished writes,
            // so one instance uses a single encoded file whichever way the data goes.
            File targetFile = new File(mActivity.getCacheDir(), "bluetoothcache_encoded.tmp");
            OutputStream os = null;
            InputStream is = null;
            Dbg.trace();
            try {
                os = new Base64OutputStream(new FileOutputStream(targetFile));
                is = new FileInputStream(mSendDataFile);
                // Copies mSendDataFile in 4096-byte chunks through Base64OutputStream; the read
                // returns -1 at end of file, which ends the loop.
                byte[] buf = new byte[4096];
                int len = 0;
                while ((len = is.read(buf)) > 0) {
                    os.write(buf, 0, len);
                    
                    // Checked after each chunk so that the cancel(true) issued by Close stops a
                    // long encode part way.
                    if (Thread.currentThread().isInterrupted()) {
                        Dbg.trace();
                        throw new InterruptedException();
                    }
                }
                // The finally block closes both streams before the caller of Future.get receives
                // this file.
                return targetFile;
            } finally {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            }
        }
    };

    /** データをBase64デコードするタスク*/
    private Callable<File> mBase64DecodeTask = new Callable<File>() {
		@Override
        public File call() throws Exception {
            // The file ReceiveEstablished filled with the bytes received before the terminator.
            File sourceFile = new File(mActivity.getCacheDir(), "bluetoothcache_encoded.tmp");
            File targetFile = new File(mActivity.getCacheDir(), "bluetoothcache.tmp");
            OutputStream os = null;
            InputStream is = null;
            try {
                os = new FileOutputStream(targetFile);
                is = new Base64InputStream(new FileInputStream(sourceFile));
                byte[] buf = new byte[4096];
                int len = 0;
                // Unlike the encode loop it does not check for interruption, so it runs until the
                // source is exhausted.
                while ((len = is.read(buf)) > 0) {
                    os.write(buf, 0, len);
                }
                // SendEstablished and ReceiveEstablished call get() on these futures, which waits
                // until the file is complete.
                return targetFile;
            } finally {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            }
        }
    };

    /**
     * コンストラクタ<br>
     * Bluetooth通信用のAdapter、Serviceの初期化を行う。<br>
     * また、受信/送信中に表示させるダイアログを作成する。<br>
     * @param activity Activityのコンテキスト
     */
    public BluetoothExchanger(Activity activity) {
        mActivity = activity;
        // Dialogs are built before the service exists; later code assumes every dialog field is
        // non-null.
        setupDialog();

        // Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Initialize the BluetoothService to perform bluetooth connections
        mBluetoothService = new BluetoothService(mActivity, mHandler, this);
    }

    /**
     * ダイアログを初期化する
     */
    private void setupDialog() {
        // 接続要求のタイムアウト時に表示する
        mTimeoutDialog = new Dialog(mActivity);
        // Has no cancel listener, so dismissing it never starts another teardown.
        mTimeoutDialog.setTitle(mActivity.getString(R.string.sBluetoothDialogTimeoutTitle));
        mTimeoutDialog.setOwnerActivity(mActivity);

        // 接続待ち(Listen)
        mWaitingConnectionDialog = new ProgressDialog(mActivity);
        mWaitingConnectionDialog.setTitle(mActivity.getString(R.string.sBluetoothDialogWaitingTitle));
		mWaitingConnectionDialog.setMessage(mActivity.getString(R.string.sBluetoothDialogWaitingMessage));
		mWaitingConnectionDialog.setOwnerActivity(mActivity);
		// Cancelling goes through the current state's changeState so that its own cleanup runs
		// (Listen cancels the timeout) before the Close teardown.
		mWaitingConnectionDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                mState.changeState(new Close());
            }
        });

        // 受信中 進行状況表示(Receive_Established→Close or Receive_Established)
		mReceivingDataDialog = new ProgressDialog(mActivity);
		mReceivingDataDialog.setTitle(mActivity.getString(R.string.sBluetoothDialogReceivingTitle));
		mReceivingDataDialog.setMessage(mActivity.getString(R.string.sBluetoothDialogReceivingMessage));
		mReceivingDataDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mReceivingDataDialog.setOwnerActivity(mActivity);
		mReceivingDataDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                mState.changeState(new Close());
            }
        });

		// 送信可否の確認(送信要求)
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(mActivity.getString(R.string.sBluetoothDialogAskReadyToSendDialogTitle))
		        .setMessage(mActivity.getString(R.string.sBluetoothDialogAskReadyToSendMessage))
		        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		                // Bluetooth off: ask to enable it under request code 131074, whose result
		                // handler then does the same start and device-list steps as the else
		                // branch.
		                if (!mBluetoothAdapter.isEnabled()) {
		                    Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		                    mActivity.startActivityForResult(enableIntent, 131074);
		                } else {
		                    // Starts the service before opening the device list, which returns
		                    // under request code 131075.
		                    mBluetoothService.start();
		                    startScanActivity();
		                }
		            }
		        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

		            @Override
        		    public void onCancel(DialogInterface dialog) {
		                // No state exists yet at this point, so the teardown runs directly instead
		                // of through mState.
		                new Close();
		            }
		        });
		mAskReadyDialog = builder.create();
		mAskReadyDialog.setOwnerActivity(mActivity);

		// 送信待ち(SendWait)
		mWaitSendingDialog = new ProgressDialog(mActivity);
		mWaitSendingDialog.setTitle(mActivity.getString(R.string.sBluetoothDialogWaitSendingTitle));
		mWaitSendingDialog.setMessage(mActivity.getString(R.string.sBluetoothDialogWaitSendingMessage));
		mWaitSendingDialog.setOwnerActivity(mActivity);
		// While this dialog shows, mState is the Request or SendWait that owns it;
		// SendWait.changeState dismisses it.
		mWaitSendingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                mState.changeState(new Close());
            }
        });

		// 送信中(Send_Established→Close)
		mSendingDataDialog = new ProgressDialog(mActivity);
		mSendingDataDialog.setTitle(mActivity.getString(R.string.sBluetoothDialogSendingTitle));
		mSendingDataDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mSendingDataDialog.setOwnerActivity(mActivity);
		// Cancelling during transfer routes through SendEstablished.changeState, which dismisses
		// this dialog and then records the Close.
		mSendingDataDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                mState.changeState(new Close());
            }
        });

		// 送信完了(Close_Wait→Close)
		builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(mActivity.getString(R.string.sBluetoothDialogCompleteSendingTitle))
		        .setMessage(mActivity.getString(R.string.sBluetoothDialogCompleteSendingMessage))
		        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		                // The sender leaves CloseWait here, whether by OK or by cancelling the
		                // dialog.
		                new Close();
		            }
		        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

		            @Override
        		    public void onCancel(DialogInterface dialog) {
		                new Close();
		            }
		        });
		mCompleteSendingDialog = builder.create();
		mCompleteSendingDialog.setOwnerActivity(mActivity);
    }

    /**
     * データを受信する場合に呼び出す
     * @param receiveListner データ受信完了時のコールバック
     * @param closeListner 切断時のコールバック
     */
    public void receive(OnCompleteReceiveListener receiveListner, OnCloseListner closeListner) {
        // A receiver without a completion callback could not deliver the file, so null is refused
        // before any state changes.
        if (receiveListner == null) {
            throw new IllegalArgumentException();
        }
        mReceiveListener = receiveListner;
        mCloseListner = closeListner;
        // An earlier exchange on this instance ended in Close, which shut the executor down.
        if (executor.isShutdown()) {
            executor = Executors.newCachedThreadPool();
            // Clearing the old state lets ensureDiscoverable and the 131076 result create Listen
            // without throwing IllegalStateException.
            mState = null;
        }

        // If BT is not on, request that it be enabled.
        if (mBluetoothAdapter == null) {
            // Without an adapter nothing starts; the close callback fires so the caller can retry.
            Toast.makeText(mActivity.getApplicationContext(), R.string.sErrorNoBluetoothAdapterAvailable, Toast.LENGTH_LONG).show();
            new Close();
        } else if (!mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The result returns under request code 131073, where success starts the service and
            // the discoverable check.
            mActivity.startActivityForResult(enableIntent, 131073);
        } else {
            mBluetoothService.start();

            // Either enters Listen at once or asks for discoverability and waits for request code
            // 131076.
            ensureDiscoverable();
        }
    }

    /**
     * データを送信する場合に呼び出す
     * @param data 送信データ
     * @param closeListner 切断時のコールバック
     * @throws IllegalArgumentException データがnullの場合にスローする
     */
    public void send(File data, DataKind kind, OnCloseListner closeListner) {
        // The data kind is required too, since Request writes it into the send request.
        if (data == null || kind == null) {
            throw new IllegalArgumentException("Data or DataKind is null");
        }
        mDataKind = kind;

        // A missing file ends the call silently: no dialog, no close callback, though mDataKind
        // has already been updated.
        if (data.exists()) {
            mSendDataFile = data;
        } else {
            Dbg.trace("送信するデータが存在しない");
            return;
        }

        // A null listener keeps whatever callback an earlier send or receive set.
        if (closeListner != null) {
            mCloseListner = closeListner;
        }

        if (mBluetoothAdapter == null) {
            Toast.makeText(mActivity.getApplicationContext(), R.string.sErrorNoBluetoothAdapterAvailable, Toast.LENGTH_LONG).show();
            // Without an adapter the teardown runs at once and reports through the close callback.
            new Close();
        } else {
            // データのBase64エンコードを開始
            if (executor.isShutdown()) {
                executor = Executors.newCachedThreadPool();
            }
            // Encoding starts before the user confirms, so the file is often ready by the time
            // SendEstablished calls get() on this future.
            mBase64EncodeTaskFuture = executor.submit(mBase64EncodeTask);

            // 送信可否を確認する
            mAskReadyDialog.show();
        }
    }

    /**
     * 現在のデータ送受信をキャンセルする
     */
    public void cancel() {
        // A live state gets the chance to run its own changeState cleanup; with no state only the
        // Close teardown runs.
        if (mState != null) {
            mState.changeState(new Close());
        } else {
            new Close();
        }
    }

    /**
     * プロトコルの状態を取得する
     * @return 状態種別の値
     */
    public ProtocolState getState() {
        // Maps the runtime class of mState to the public enum; null means no exchange has started
        // or the state was reset in receive().
        ProtocolState state = null;
        if (mState != null) {
            if (mState instanceof Request) {
                state = ProtocolState.REQUEST;
            } else if (mState instanceof SendWait) {
                state = ProtocolState.SEND_WAIT;
            } else if (mState instanceof SendEstablished) {
                state = ProtocolState.SEND_ESTABLISHED;
            } else if (mState instanceof Listen) {
                state = ProtocolState.LISTEN;
            } else if (mState instanceof ListenWait) {
                state = ProtocolState.LISTEN_WAIT;
            } else if (mState instanceof ReceiveEstablished) {
                state = ProtocolState.RECEIVE_ESTABLISHED;
            } else if (mState instanceof CloseWait) {
                state = ProtocolState.CLOSE_WAIT;
            } else if (mState instanceof Close) {
                state = ProtocolState.CLOSE;
            }
        }
        return state;
    }

    /**
     * ActivityのonActivityResultが実行されたとき、activityのmOnActivityResultからコールされる
     * デバイス選択の結果を受け取る
     * @return 処理した要求コードの場合はtrue
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false only for request codes this class did not start, so the caller can pass
        // them on.
        boolean handled = true;
        switch (requestCode) {
            // Result of the enable request made by receive().
            case 131073:
                // 受信時のBluetooth有効化要求
                Dbg.trace("resultCode=" + resultCode);
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    mBluetoothService.start();
                    // Same steps as receive() takes when Bluetooth is already on.
                    ensureDiscoverable();
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // Bluetooth is not enabled or User did not enable Bluetooth
                    new Close();
                }
                break;
            // Result of the enable request made by the send confirmation dialog.
            case 131074:
                // 送信時のBluetooth有効化要求
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    mBluetoothService.start();
                    startScanActivity();
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // Bluetooth is not enabled or User did not enable Bluetooth
                    if (mState != null) {
                        // A refusal ends the exchange, through the state's cleanup when one
                        // exists.
                        mState.changeState(new Close());
                    } else {
                        new Close();
                    }
                }
                break;
            // Result of DeviceListActivity, started by startScanActivity.
            case 131075:
                // When the Bluetooth device list returns
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        // The Request is set before connect() so that the later STATE_CONNECTED
                        // message finds it and writes the send request.
                        mState = new Request();

                        // The chosen device's address comes back in the result extras and is
                        // resolved through the adapter.
                        String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);

                        // デバイス接続要求
                        mBluetoothService.connect(device);
                    } else {
                        // The close callback fires here as well, before the device list opens
                        // again.
                        new Close();
                        
                        // Bluetooth端末の一覧画面を再表示
                        executor = Executors.newCachedThreadPool();
                        // The teardown shut the old pool and cancelled the encode, so a fresh pool
                        // reruns it for the retry.
                        mBase64EncodeTaskFuture = executor.submit(mBase64EncodeTask);
                        mBluetoothService.start();
                        startScanActivity();
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // Backing out of the device list ends the exchange.
                    new Close();
                }
                break;
            // Result of the discoverability request from ensureDiscoverable.
            case 131076:
                // 検出可能モードへの変更要求
                if (resultCode == Activity.RESULT_CANCELED) {
                    new Close();
                    break;
                } else {
                    // Any result other than cancel is treated as granted; Android reports the
                    // granted discoverable duration as the result code.
                    if (mState != null) {
                        // A second Listen for the same exchange is refused.
                        throw new IllegalStateException();
                    } else {
                        mState = new Listen();
                    }
                }
                break;
            default:
                // Unknown codes leave handled false so the caller can route them elsewhere.
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * Bluetooth端末リストのActivityを開始する
     */
    private void startScanActivity() {
        // Scanning is always requested on this path.
        startScanActivity(true);
    }

    /**
     * Bluetooth端末リストのActivityを開始する
     * @param scanEnabled スキャンを開始するかをtrue / falseで指定する
     */
    private void startScanActivity(boolean scanEnabled) {
        Intent serverIntent = new Intent(mActivity, DeviceListActivity.class);
        // Tells DeviceListActivity whether to start scanning; the chosen address returns under
        // request code 131075.
        serverIntent.putExtra(DeviceListActivity.EXTRA_SCAN_ENABLED, scanEnabled);
        mActivity.startActivityForResult(serverIntent, 131075);
    }

    /**
     * スキャンの許可を確認し、必要があればスキャン許可の要求を出す
     */
    private void ensureDiscoverable() {
        // Already connectable and discoverable means no request is needed, and Listen starts
        // immediately.
        if (mBluetoothAdapter.getScanMode() !=
            BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            // Asks for the same 60 seconds that the Listen timeout waits.
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, TIMEOUT);
            mActivity.startActivityForResult(discoverableIntent, 131076);
        } else {
            if (mState != null) {
                // Listen may be created only once per exchange; receive() clears mState only after
                // a previous Close shut the executor.
                throw new IllegalStateException();
            } else {
                mState = new Listen();
            }
        }
    }

    /**
     * プロトコル各状態の共通ルールと、状態遷移処理のインターフェース
     */
    private interface ConnectionState {
        /**
         * 状態遷移する
         * @param newState 遷移先の状態
         */
        public void changeState(ConnectionState newState);
        /**
         * データ受信時の処理
         * @param data 受信データ
         */
        public void processReceive(byte[] data);
        /**
         * データ送信時の処理
         * @param data 送信データ
         */
        public void processSend(byte[] data);
        /**
         * 接続中に切断された場合の処理
         */
        public void processConnectionLost();
      }

    /**
     * 終端状態
     */
    private class Close implements ConnectionState {
        /**
         * Building a Close is itself the teardown, and callers also use it without assigning it to
         * mState; each construction repeats every step and calls onClose again.
         */
        public Close() {
            Dbg.trace("change state 'Close'");

            // Cancelling a future that has already finished does nothing, so only tasks still
            // running are interrupted.
            if (mTimeoutObservationTask != null && !mTimeoutObservationTask.isCancelled()) {
                mTimeoutObservationTask.cancel(true);
            }

            // Interrupts an encode still in progress; its loop checks for this after each chunk.
            if (mBase64EncodeTaskFuture != null && !mBase64EncodeTaskFuture.isCancelled()) {
                mBase64EncodeTaskFuture.cancel(true);
            }

            if (mBase64DecodeTaskFuture != null && !mBase64DecodeTaskFuture.isCancelled()) {
                mBase64DecodeTaskFuture.cancel(true);
            }

            // shutdownNow also interrupts any task still running, so a later send or receive must
            // replace the pool.
            if (executor != null && !executor.isShutdown()) {
                executor.shutdownNow();
            }

            if (mBluetoothService != null) {
                // Stopping the service is the step that drops the Bluetooth link.
                mBluetoothService.stop();
            }

            // mTimeoutDialog and mCompleteSendingDialog are not in this list, so they remain
            // visible after the teardown.
            closeAllDialog();

            if (mCloseListner != null) {
                // onClose runs once for every Close constructed.
                mCloseListner.onClose();
            }
        }

        /** すべてのダイアログを閉じる*/
        private void closeAllDialog() {
            // dismiss(), unlike cancel(), does not fire each dialog's cancel listener, whose
            // mState.changeState(new Close()) would run this teardown a second time.
            if (mWaitingConnectionDialog.isShowing()) {
                mWaitingConnectionDialog.dismiss();
            }
            if (mReceivingDataDialog.isShowing()) {
                mReceivingDataDialog.dismiss();
            }
            if (mAskReadyDialog.isShowing()) {
                mAskReadyDialog.dismiss();
            }
            if (mWaitSendingDialog.isShowing()) {
                mWaitSendingDialog.dismiss();
            }
            if (mSendingDataDialog.isShowing()) {
                mSendingDataDialog.dismiss();
            }
        }

        /**
         * Transitions out of Close are ignored, and the process methods below do nothing, so
         * messages that arrive after the end change nothing.
         */
        @Override
        public void changeState(ConnectionState newState) {
        }

        @Override
        public void processReceive(byte[] data) {
        }

        @Override
        public void processSend(byte[] data) {
        }

        @Override
        public void processConnectionLost() {
        }
    }

    /**
     * Bluetooth切断待ち状態
     */
    private class CloseWait implements ConnectionState {
        @Override
        public void changeState(ConnectionState newState) {
            // Has no dialog of its own to dismiss, so only the reference moves.
            mState = newState;
        }

        @Override
        public void processReceive(byte[] data) {
            // FINISH_ACKの受信を待つ
            BufferedReader reader = null;
            try {
                // Control bytes are Base64-decoded, and only the first line is checked.
                reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(mBase64.decode(data))));
                // The peer is expected to send FINISH_ACK as its first line; any other line leaves
                // the state unchanged.
                String dataStr = reader.readLine();
                Dbg.trace("Close_Wait: receive=" + dataStr);

                // 切断メッセージを受け取ったら終了状態に遷移
                if (PROTOCOL_FINISH_ACK.equals(dataStr)) {
                    // Receiver side: FINISH_ACK after its FINISH completes the exchange and
                    // triggers the teardown.
                    changeState(new Close());
                }
            } catch (IOException e) {
                Dbg.trace("切断処理中にエラー", e);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        // NOP
                    }
                }
            }
        }

        @Override
        public void processSend(byte[] data) {
            // 何もしない
        }

        @Override
        public void processConnectionLost() {
        }
    }

    /**
     * Bluetooth受信中状態
     */
    private class ReceiveEstablished implements ConnectionState {
        /**
         * Stays null when the cache file cannot be opened; the catch in processReceive absorbs the
         * resulting failures.
         */
        private FileOutputStream out;

        public ReceiveEstablished() {
            Dbg.trace("change state 'Receive_Established'");

            // Stays up until changeState or the Close teardown dismisses it.
            mReceivingDataDialog.show();

            // Truncates the shared encoded cache file; the decode task reads it once the
            // terminator arrives.
            File encodeFile = new File(mActivity.getCacheDir(), "bluetoothcache_encoded.tmp");
            try {
                out = new FileOutputStream(encodeFile);
            } catch (FileNotFoundException e) {
                Dbg.trace("キャッシュファイルが開けない");
            }
        }

        @Override
        public void changeState(ConnectionState newState) {
            // Dismisses the receive progress before handing over, so CloseWait and Close start
            // without it.
            mReceivingDataDialog.dismiss();

            mState = newState;
        }

        @Override
        public void processReceive(byte[] data) {
            // XXX byte[]をFileに一括保存すると時間食うので分割して保存
            try {
                // A chunk counts as the last one only when its final byte is PROTOCOL_TERMINATOR;
                // any other chunk is appended whole, so a terminator earlier in the chunk is
                // written too.
                if (data[data.length -1] == PROTOCOL_TERMINATOR) {
                    // 送信が終了
                    byte[] trim = new byte[data.length - 1];
                    // Drops only the terminator: a 5-byte chunk ending in 0x04 writes 4 bytes, and
                    // a chunk that is just the terminator writes 0 bytes.
                    System.arraycopy(data, 0, trim, 0, data.length - 1);
                    out.write(trim);
                    // The file must be closed before the decode task opens it, or its last bytes
                    // could be missing.
                    out.close();

                    mBase64DecodeTaskFuture = executor.submit(mBase64DecodeTask);
                    // get() waits on the main thread until decoding finishes, and rethrows a
                    // decode failure into the catch below.
                    File file = mBase64DecodeTaskFuture.get();
                    // The callback runs before FINISH is sent, so the caller has the file before
                    // the peer is told.
                    mReceiveListener.onCompleteReceive(file, mDataKind);

                    // 受信完了を通知
                    processSend(null);
                    // After FINISH the receiver waits in CloseWait for FINISH_ACK.
                    changeState(new CloseWait());
                } else {
                    // Each intermediate chunk is appended as it arrives instead of being buffered
                    // in memory.
                    out.write(data);
                    Dbg.trace("write成功");
                }
            } catch (Exception e1) {
                Dbg.trace("データ受信に失敗");
                // Any failure, including a null array from MESSAGE_READ_DATA or an empty one, ends
                // here: the stream is closed and the state stays ReceiveEstablished.
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    // NOP 
                }
            }
        }

        @Override
        public void processSend(byte[] data) {
            // 受信完了を通知
            String finish = PROTOCOL_FINISH;
            // Tells the sender every byte arrived; its SendEstablished answers with FINISH_ACK.
            mBluetoothService.write(finish.getBytes());
        }

        @Override
        public void processConnectionLost() {
            Toast.makeText(mActivity.getApplicationContext(), R.string.sBluetoothConnectionLost,
                    Toast.LENGTH_LONG).show();
            // A dropped link discards the partial transfer and tears down.
            changeState(new Close());
        }
    }

    /**
     * Bluetooth送信中状態
     */
    private class SendEstablished implements ConnectionState {
        public SendEstablished() {
            Dbg.trace("change state 'Send_Established'");

            long sizeMaxLong = mSendDataFile.length(); 
            // intValue keeps the low 32 bits, so the bar's maximum matches file lengths only up to
            // Integer.MAX_VALUE bytes.
            int dataMaxSize = new Long(sizeMaxLong).intValue();
            mSendingDataDialog.setMax(dataMaxSize);
            mSendingDataDialog.show();
        }

        @Override
        public void changeState(ConnectionState newState) {
            // Dismisses the send progress before the next state takes over.
            mSendingDataDialog.dismiss();

            mState = newState;
        }

        @Override
        public void processReceive(byte[] data) {
            // Each incoming control message is passed through mBase64.decode before it is read as
            // text.
            byte[] decode = mBase64.decode(data);

            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(decode)));
                // Only the first line is examined here.
                String dataStr = reader.readLine();
                Dbg.trace("Send_Established: receive=" + dataStr);
                // The receiver repeats CONNECT_ACK when it enters ReceiveEstablished, and that is
                // when the data goes out.
                if (PROTOCOL_CONNECT_ACK.equals(dataStr)) {
                    // 送信可能通知をもらった
                    processSend(null);
                } else if (PROTOCOL_FINISH.equals(dataStr)) {
                    // Shown before the change so it survives; changeState only dismisses the
                    // progress dialog.
                    mCompleteSendingDialog.show();

                    // 終了通知をもらった
                    changeState(new CloseWait());

                    // 終了通知をもらったことを通知
                    dataStr = PROTOCOL_FINISH_ACK;
                    // Acknowledges FINISH so that the receiver's CloseWait can reach Close.
                    mBluetoothService.write(dataStr.getBytes());
                }
            } catch (IOException e) {
                Dbg.trace("データ送信中にエラー",e);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        // NOP
                    }
                }
            }
        }

        @Override
        public void processSend(byte[] data) {
            // Posted to the main-looper handler, so the wait in get() and the write call both run
            // on the UI thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    InputStream in = null;
                    try {
                        // Waits for the encode task that send() started; a cancelled or failed
                        // encode lands in the catch and nothing is sent.
                        File file = mBase64EncodeTaskFuture.get();
                        in = new FileInputStream(file);
                    } catch (Exception e) {
                        Dbg.trace("データ送信中にエラー");
                        // No state change on failure; the dialogs stay until the user cancels or
                        // the link drops.
                        return;
                    }

                    try {
                        // Hands the whole encoded file stream to the service, whose MESSAGE_WRITE
                        // messages then advance the send bar.
                        mBluetoothService.write(in);
                    } catch (Exception e) {
                        Dbg.trace("データ送信中にエラー");
                    }
                }
            });
        }

        @Override
        public void processConnectionLost() {
            Toast.makeText(mActivity.getApplicationContext(), R.string.sBluetoothConnectionLost,
                    Toast.LENGTH_LONG).show();
            changeState(new Close());
        }
    }

    /**
     * Bluetooth送受信の待ち受け状態
     */
    private class ListenWait implements ConnectionState {

        /**
         * Entered from Listen after SEND_ACK has been sent; mWaitingConnectionDialog stays up
         * until this state's changeState.
         */
        public ListenWait() {
            Dbg.trace("change state 'ListenWait'");
        }

        @Override
        public void changeState(ConnectionState newState) {
            // Dismisses the waiting dialog that Listen showed, since both states share it.
            mWaitingConnectionDialog.dismiss();

            mState = newState;
        }

        @Override
        public void processReceive(byte[] data) {
            // The buffer is decoded and read line by line; every line is checked, not only the
            // first.
            byte[] decode = mBase64.decode(data);
            
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(decode)));
                String dataStr; 
                while ((dataStr = reader.readLine()) != null) {
                    Dbg.trace("ListenWait: receive=" + dataStr);
                    // Any later lines in the same buffer are still handled by this ListenWait
                    // object, not by the new state.
                    if (dataStr.equals(PROTOCOL_CONNECT_ACK)) {
                        // 送信可能通知をもらった
                        processSend(null);
                    } else if (dataStr.equals(PROTOCOL_CONNECT_CANCEL)) {
                        // 送信を拒否された
                        changeState(new Close());
                    }
                }
            } catch (IOException e) {
                Dbg.trace("受信処理中にエラー", e);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                      // NOP
                    }
                }
            }
        }

        @Override
        public void processSend(byte[] data) {
            // アクセプトを伝える
            String request = PROTOCOL_CONNECT_ACK;
            // Echoes CONNECT_ACK; the sender's SendEstablished starts streaming when it reads it.
            mBluetoothService.write(request.getBytes());
            // Opening the cache file and showing the receive dialog happen in ReceiveEstablished's
            // constructor.
            changeState(new ReceiveEstablished());
        }

        @Override
        public void processConnectionLost() {
            Toast.makeText(mActivity.getApplicationContext(), R.string.sBluetoothConnectionLost,
                    Toast.LENGTH_LONG).show();
            changeState(new Close());
        }
    }

    /**
     * Bluetooth受信の待ち状態
     */
    private class Listen implements ConnectionState {
        public Listen() {
            Dbg.trace("change state 'Listen'");

            // タイムアウトを監視する
            mWaitingConnectionDialog.show();
            // Shows the waiting dialog and starts the 60-second watch; STATE_CONNECTED or
            // changeState cancels it.
            mTimeoutObservationTask = executor.submit(mTimeoutTask);
        }

        @Override
        public void changeState(ConnectionState newState) {
            // Stops the timeout watch on any transition, so it cannot post MESSAGE_TIMEOUT after
            // Listen is left.
            if (mTimeoutObservationTask != null) {
                mTimeoutObservationTask.cancel(true);
            }

            mState = newState;
        }

        @Override
        public void processReceive(byte[] data) {
            byte[] decode = mBase64.decode(data);
            
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(decode)));
                String dataStr; 

                // count numbers the lines after SEND_REQUEST; the request line itself only sets
                // the flag, because that check comes after the switch.
                int count = 0;
                boolean isRequested = false;
                while ((dataStr = reader.readLine()) != null) {
                    Dbg.trace("Listen: receive=" + dataStr);
                    if (isRequested) {
                        switch (count) {
                            // Example: lines SEND_REQUEST, DIARY_PAGE, 12345 give DIARY_PAGE at
                            // count 0 and a maximum of 12345 at count 1, then the reply.
                            case 0://データタイプ（日記orシール）
                                // valueOf throws IllegalArgumentException for a name DataKind does
                                // not define, which the catch below turns into Close; any defined
                                // name other than DIARY_PAGE becomes SEAL.
                                if (DataKind.DIARY_PAGE.equals(DataKind.valueOf(dataStr))) {
                                    mDataKind = DataKind.DIARY_PAGE;
                                } else {
                                    mDataKind = DataKind.SEAL;
                                }
                                break;
                            case 1://送信するデータのサイズ
                                // The size is the sender's raw file length from Request; a
                                // non-numeric line throws NumberFormatException, an
                                // IllegalArgumentException, and also ends in Close.
                                mReceivingDataDialog.setMax(Integer.parseInt(dataStr));
                                String sendStr = PROTOCOL_ACK + PROTOCOL_SEGMENT_TERMINATOR;

                                // ユーザー名を付けて応答する
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
                                // With no stored name the string concatenation appends the text
                                // null, which the sender's SendWait then shows as the name.
                                String userName = prefs.getString(mActivity.getString(R.string.sPreferenceKeyUserName), null);
                                sendStr += userName;

                                mBluetoothService.write(sendStr.getBytes());
                                // The reply goes out first, then the state moves to ListenWait to
                                // wait for the sender's CONNECT_ACK or CONNECT_CANCEL.
                                changeState(new ListenWait());
                                break;
                        }
                        count++;
                    }
                    // Lines before SEND_REQUEST are ignored; once it is seen, the following lines
                    // are counted.
                    if (dataStr.equals(PROTOCOL_REQUEST)) {
                        // 送信要求を受信した
                        isRequested = true;
                    }
                }
            } catch (IOException e) {
                Dbg.trace("接続リクエスト処理中にエラー", e);
            } catch (IllegalArgumentException e) {
                Dbg.trace("接続リクエスト処理中にエラー", e);
                // A malformed request ends the exchange through changeState, which also stops the
                // timeout.
                changeState(new Close());
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        // NOP
                    }
                }
            }
        }

        @Override
        public void processSend(byte[] data) {
        }

        @Override
        public void processConnectionLost() {
            Toast.makeText(mActivity.getApplicationContext(), R.string.sBluetoothConnectionLost,
                    Toast.LENGTH_LONG).show();
            changeState(new Close());
        }
    }

    /**
     * Bluetooth送受信要求後の待ち受け状態
     */
    private class SendWait implements ConnectionState {
        /** 送信相手の名前を表示する*/
        private AlertDialog mNameDisplayDialog = null;

        /**
         * Entered from Request, whose mWaitSendingDialog is still showing; this state's
         * changeState dismisses it.
         */
        public SendWait() {
            Dbg.trace("change state 'Send_Wait'");
        }

        @Override
        public void changeState(ConnectionState newState) {
            // The name dialog exists only after SEND_ACK and a name line have arrived.
            if (mNameDisplayDialog != null) {
                mNameDisplayDialog.dismiss();
            }
            mWaitSendingDialog.dismiss();

            mState = newState;
        }

        @Override
        public void processReceive(byte[] data) {
            // Expects the receiver's reply, built in Listen as SEND_ACK, the segment terminator
            // and the user name.
            byte[] decode = mBase64.decode(data);
            
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(decode)));
                String dataStr; 

                // XXX 接続要求完了→アクセプトがあったら名前を表示
                boolean connectAccept = false;
                // SEND_ACK sets connectAccept, and the line after it is taken as the peer's name;
                // for example SEND_ACK followed by a name line produces one dialog naming that
                // peer.
                while ((dataStr = reader.readLine()) != null) {
                    Dbg.trace("Send_Wait: receive=" + dataStr);
                    // Reset at once so only the single line after SEND_ACK is used as the name.
                    if (connectAccept) {
                        connectAccept = false;

                        if (dataStr == null) {
                            dataStr = mActivity.getString(R.string.sUserNameUndefined);
                        }
                        // The name is also appended to the send dialog's message, ready for
                        // SendEstablished.
                        mSendingDataDialog.setMessage(mActivity.getString(R.string.sBluetoothDialogSendingMessage) + dataStr);
                        
                        // 相手の名前を表示して送信可否を確認する
                        mNameDisplayDialog = new AlertDialog.Builder(mActivity)
                                .setTitle(R.string.sBluetoothDialogConfirmNameTitle)
                                .setMessage(dataStr + mActivity.getString(R.string.sBluetoothDialogConfirmNameMessage))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // アクセプトを伝える
                                        String request = PROTOCOL_CONNECT_ACK;
                                        mBluetoothService.write(request.getBytes());
                                        // The receiver's ListenWait answers CONNECT_ACK with its
                                        // own CONNECT_ACK, which SendEstablished then treats as
                                        // the signal to stream.
                                        changeState(new SendEstablished());
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // 送信拒否をつたえる
                                        String cancel = PROTOCOL_CONNECT_CANCEL;
                                        mBluetoothService.write(cancel.getBytes());
                                        // The refusal is written before the teardown stops the
                                        // service.
                                        changeState(new Close());
                                    }
                                })
                                .setCancelable(true)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    // Backing out of the dialog counts as a refusal, with the same
                                    // message to the peer.
                                    public void onCancel(DialogInterface dialog) {
                                        // 送信拒否をつたえる
                                        String cancel = PROTOCOL_CONNECT_CANCEL;
                                        mBluetoothService.write(cancel.getBytes());
                                        changeState(new Close());
                                    }
                                })
                                .create();
                        mNameDisplayDialog.show();
                    }
                    // Checked after the name block so that the SEND_ACK line is never itself taken
                    // as the name.
                    if (dataStr.equals(PROTOCOL_ACK)) {
                        // データ送信可能通知を受け取った
                        connectAccept = true;
                    }
                }
            } catch (IOException e) {
                Dbg.trace("名前の受信中にエラー", e);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        // NOP
                    }
                }
            }
        }

        @Override
        public void processSend(byte[] data) {
            // Writes CONNECT_ACK without changing state.
            String request = PROTOCOL_CONNECT_ACK;
            mBluetoothService.write(request.getBytes());
        }

        @Override
        public void processConnectionLost() {
            Toast.makeText(mActivity.getApplicationContext().getApplicationContext(),
                    R.string.sBluetoothConnectionLost, Toast.LENGTH_LONG).show();
            // A drop while waiting for the reply ends the exchange.
            changeState(new Close());
        }
    }

    /**
     * Bluetooth送受信要求状態
     */
    private class Request implements ConnectionState {
        public Request() {
            // The dialog shows from the moment a device is chosen until SendWait.changeState
            // dismisses it.
            mWaitSendingDialog.show();
        }

        @Override
        public void changeState(ConnectionState newState) {
            // Leaves mWaitSendingDialog up, since SendWait keeps using it.
            mState = newState;
        }

        @Override
        public void processReceive(byte[] data) {
        }

        @Override
        public void processSend(byte[] data) {
            // データサイズを取得する(送信要求時にわたす)
            long dataSizeLong = mSendDataFile.length();
            String dataSize = String.valueOf(dataSizeLong);
            // Three lines for Listen to parse, for example SEND_REQUEST, SEAL and 2048 for a
            // 2048-byte file; the size is the raw file length, not the encoded one.
            String request = PROTOCOL_REQUEST + PROTOCOL_SEGMENT_TERMINATOR + String.valueOf(mDataKind) + PROTOCOL_SEGMENT_TERMINATOR + dataSize;

            mBluetoothService.write(request.getBytes());
            // After the request the sender waits in SendWait for SEND_ACK and the receiver's name.
            changeState(new SendWait());
        }

        @Override
        public void processConnectionLost() {
            // A drop between connecting and sending the request ends the exchange.
            Toast.makeText(mActivity.getApplicationContext(), R.string.sBluetoothConnectionLost,
                    Toast.LENGTH_LONG).show();
            changeState(new Close());
        }
    }
}
