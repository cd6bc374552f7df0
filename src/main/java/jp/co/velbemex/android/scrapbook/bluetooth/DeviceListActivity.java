/*
 * Lets the user pick a Bluetooth device and returns its address to the caller as a result extra.
 * onCreate fills the list with bonded devices and registers mReceiver. The receiver adds or
 * refreshes unbonded devices found by discovery, and resets the title when discovery ends. The
 * scan button either starts discovery through doDiscovery or, on one device model, opens the
 * system Bluetooth settings and later finishes with RESULT_OK and no address. Tapping a row
 * cancels discovery and finishes with that row's address, and onDestroy cancels discovery and
 * unregisters the receiver.
 */
package jp.co.velbemex.android.scrapbook.bluetooth;

import android.app.Activity;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Set;

import jp.co.velbemex.android.scrapbook.Constants;
import jp.co.velbemex.android.scrapbook.R;
import jp.co.alnevo.debug.Dbg;

public class DeviceListActivity extends ListActivity implements Constants{
	/**
	 * Compared with Build.DEVICE to choose the settings-screen path instead of in-app discovery.
	 */
	private static final String DEVICE_NAME_MEDIAS = "N-04C";
	/**
	 * Boolean extra read in onCreate; when the caller leaves it out it defaults to true, so the
	 * scan button stays visible.
	 */
	public static String EXTRA_SCAN_ENABLED = "extra_scan_enabled";
	/**
	 * Key of the result extra that carries the chosen device's address string.
	 */
	public static String EXTRA_DEVICE_ADDRESS = "device_address";
    // デバイス一覧のリスト
    private ArrayAdapter<Device> mDevicesArrayAdapter;

    /**
     * Assigned in onCreate after the click listeners are attached; those listeners only read it
     * once onCreate has returned.
     */
    private BluetoothAdapter mBtAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be requested before setContentView; doDiscovery turns this spinner on and the
        // receiver turns it off.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        //レイアウト指定
        setContentView(R.layout.device_list);

        // Default result, so leaving with Back reports cancellation; only a row click or the
        // return from the settings screen replaces it.
        setResult(Activity.RESULT_CANCELED);

        // 接続設定ボタンのOnClickListener
        Button scanButton = (Button) findViewById(R.id.button_scan);
        scanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// On the model named by DEVICE_NAME_MEDIAS the button hands off to the system
            	// settings. Elsewhere it scans and then hides itself, so the button can start
            	// discovery at most once.
            	if(Build.DEVICE.equals(DEVICE_NAME_MEDIAS)){
            		 // 接続設定画面を立ち上げる
            		Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
            		// The same request code is matched in onActivityResult.
            		startActivityForResult(intent, 131077);
            	}
            	else{
            		// デバイスの検索開始
            		doDiscovery();
            		v.setVisibility(View.GONE);
            	}
            }
        });
        
        //探索画面呼び出し元の引数を取得する
        boolean scanEnabled = getIntent().getBooleanExtra(EXTRA_SCAN_ENABLED, true);
        //呼び出し元の指定により探索ボタンを非表示にする
    	if(!scanEnabled){
    		scanButton.setVisibility(View.GONE);
    	}

        //リストアダプタの初期化
        mDevicesArrayAdapter = new DeviceListAdapter(this, R.layout.device_name);

        //Listの初期化
        ListView pairedListView = (ListView) findViewById(
        		android.R.id.list);
        //Listのデータを指定
        pairedListView.setAdapter(mDevicesArrayAdapter);
        //項目選択時のリスナを指定
        pairedListView.setOnItemClickListener(mDeviceClickListener);

        // 機器発見と探索終了を受け取るBroadcastReceiverを登録
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // Both actions are delivered to the same receiver, which onDestroy unregisters.
        this.registerReceiver(mReceiver, filter);

        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        this.registerReceiver(mReceiver, filter);

        // Bluetoothアダプタを取得する
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        // ペアリング済みの機器のリスト
        Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();

        // ペアリング済みのデバイスがある場合
        if(pairedDevices.size() > 0){
            // The header is shown only when at least one bonded device exists.
            findViewById(R.id.title_paired_devices).setVisibility(
                            View.VISIBLE);
            // ペアリング済みのデバイスをリストに追加
            for(BluetoothDevice device: pairedDevices){
                // Bonded entries carry the bonded suffix, while entries added by the receiver get
                // the new-device suffix.
                Device d = new Device(device,getString(R.string.sBluetoothDeviceSuffixBonded));
                mDevicesArrayAdapter.add(d);
            }
        }
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode,
									Intent data) {
    	// Only the settings request is handled; any resultCode from it finishes with RESULT_OK and
    	// no address extra.
    	switch (requestCode){
    	//Bluetooth設定画面から戻ったとき
    	case 131077:
    		setResult(Activity.RESULT_OK);
    		finish();
    		break;
    	}
	}

	@Override
    protected void onDestroy() {
        super.onDestroy();

        // 探索の停止とBroadcastの解除
        if(mBtAdapter != null){
            // Stops any discovery started here, because the adapter would otherwise keep scanning
            // after this screen is gone.
            mBtAdapter.cancelDiscovery();
        }

        this.unregisterReceiver(mReceiver);
    }

    /**
     * デバイス検索処理
     */
    private void doDiscovery() {
    	Dbg.trace("doDiscovery()");
        setProgressBarIndeterminateVisibility(true);
        setTitle(R.string.sBluetoothScanning);

        // A running discovery is cancelled first so that startDiscovery begins a fresh scan; the
        // ACTION_DISCOVERY_FINISHED branch of the receiver later hides the spinner and resets the
        // title.
        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }

        mBtAdapter.startDiscovery();
    }

    private AdapterView.OnItemClickListener mDeviceClickListener =
        new AdapterView.OnItemClickListener(){
        
        public void onItemClick(AdapterView<?> parent, View v, int position,
                long id) {

            // Scanning is stopped before returning, because a device has now been chosen.
            mBtAdapter.cancelDiscovery();
            Device device = mDevicesArrayAdapter.getItem(position);

            //intentを設定して終了
            Intent intent = new Intent();
            // The caller receives only the address string, under EXTRA_DEVICE_ADDRESS.
            intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

    // BroadcastReceiverの実装
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            // 検知したBT機器
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {

                // デバイスがBONDEDでないときだけリストに追加する
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Bonded devices are skipped because onCreate has already listed them.
                if(device.getBondState() != BluetoothDevice.BOND_BONDED){                	
                	Device d = new Device(device,getString(R.string.sBluetoothDeviceSuffixNew));
                    // getPosition relies on Device.equals, which compares addresses. A device
                    // reported a second time therefore updates its existing row instead of adding
                    // a duplicate, and the listed entry keeps its original suffix.
                    if(mDevicesArrayAdapter.getPosition(d) != -1){
                    	int position = mDevicesArrayAdapter.getPosition(d);
                    	Device listedDevice = mDevicesArrayAdapter.getItem(position);
                    	listedDevice.setDevice(device);
                    	mDevicesArrayAdapter.notifyDataSetChanged();
                    } else {
                        mDevicesArrayAdapter.add(d);
                    }
                    // Looked up again after a possible add, so the list scrolls to the new or
                    // refreshed row.
                    int position = mDevicesArrayAdapter.getPosition(d);
                    ((ListView) findViewById(android.R.id.list)).setSelection(
                    		position);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                setProgressBarIndeterminateVisibility(false);
                setTitle(R.string.sBluetoothSelectDevice);
            }
        }
    };
    

	/**
	 * Wraps a BluetoothDevice with a label prefix; its identity is the hardware address alone.
	 */
	private class Device{
		private BluetoothDevice mmDevice;
		private String mmSuffix;
		public Device(BluetoothDevice device,String suffix){
			this.mmDevice = device;
			this.mmSuffix = suffix;
		}
		public String getName(){
			return this.mmDevice.getName();
		}
		public String getAddress(){
			return this.mmDevice.getAddress();
		}
		/**
		 * Returns the suffix followed by the name; while the name is still null, the detecting
		 * string replaces both suffix and name.
		 */
		public String getNameForList(){
			if(this.mmDevice.getName() == null){
				return getString(R.string.sBluetoothDeviceSuffixDetecting);
			}
			return this.mmSuffix+this.mmDevice.getName();
		}
		/**
		 * Lets the receiver swap in a newer BluetoothDevice for the same address while keeping the
		 * row object and its suffix.
		 */
		public void setDevice(BluetoothDevice device){
			this.mmDevice = device;
		}
		public boolean equals(Object o){
			if(!(o instanceof Device)) return false;
			Device d = (Device)o;
			// Two entries are equal when their addresses match, whatever their suffix or name.
			return (this.mmDevice.getAddress().equals(d.getAddress()));
		}
	}

	/**
	 * Renders each Device as one TextView, so the layout resource given here must have a TextView
	 * as its root.
	 */
	private class DeviceListAdapter extends ArrayAdapter<Device> {
		private int mTextViewResourceId;
		public DeviceListAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			this.mTextViewResourceId = textViewResourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv;
            // Reuses the recycled row when one is given; otherwise it inflates a new one.
            if (convertView == null) {
            	LayoutInflater layoutInflater = LayoutInflater.from(getContext());
                tv = (TextView)layoutInflater.inflate(this.mTextViewResourceId, null);
            } else {
                tv = (TextView)convertView;
            }
            Device device = this.getItem(position);
         // リスト要素に情報を設定
            tv.setText(device.getNameForList() + "\n" + device.getAddress());
            return tv;
		}

	}
    
}
