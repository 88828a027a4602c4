/*
 * Keeps one shared Bluetooth manager that tracks the adapter's on/off state and can ask the user
 * to turn Bluetooth on. The constructor uses the application context, fetches the default adapter
 * and, if one exists, registers a receiver for adapter state changes. Each broadcast is wrapped in
 * a BluetoothState and passed through a Handler to handleStateChange. That method records the new
 * state and clears the pending-request flag once the adapter is on. exit unregisters the receiver,
 * but the cached instance stays in place.
 */
package com.valnozo.core.widget;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public class BluetoothManager {

	// Debugging
	private static String TAG = "BluetoothManager";
	
	// application context
	private static Context mContext = null;

 
	private static Object instAccessor = new Object();
	private static BluetoothManager mInstance = null;

	// Local Bluetooth adapter
	private static BluetoothAdapter mBluetoothAdapter = null;
	
	/**
	 * True while an enable request is outstanding, so enable asks the user only once. It is
	 * cleared when the adapter turns on or when disable or exit is called.
	 */
	private static AtomicBoolean initStarted = new AtomicBoolean(false);
	
	/**
	 * Guards unregisterReceiver, which throws if the receiver is not registered, so exit can be
	 * called more than once.
	 */
	private boolean recieverSet = false;

    protected int currState = BluetoothAdapter.STATE_OFF;

	
	public static BluetoothManager getInstance(Context context) {
		synchronized (instAccessor) {
			if (mInstance == null) {
				mInstance = new BluetoothManager(context);
			}
		}
		return mInstance;
	}
	
	public boolean isBluetoothAvailable() {
		return mBluetoothAdapter != null;
	}
	
	private BluetoothManager(Context context) {
		Log.d(TAG, "new Bluetooth Manager");
	    // get application context
		mContext = context.getApplicationContext();
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter != null) {
			// mBTInfoReceiver is a field initializer, so it already exists when the constructor
			// body registers it.
			mContext.registerReceiver(mBTInfoReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
			recieverSet = true;
		}
	}
	
	public synchronized void exit() {
		initStarted.getAndSet(false);
		if (recieverSet) {
			mContext.unregisterReceiver(mBTInfoReceiver);
		}
		recieverSet = false;
	}
	
	@Override
	protected void finalize() throws Throwable {
		try {
			exit();
		} catch (Exception e) {
			;
		}
		super.finalize();
	}

	public synchronized void enable(Activity activity, int activityRequestId) {
		// The adapter is used without a null check, so callers should confirm isBluetoothAvailable
		// first.
		if (!mBluetoothAdapter.isEnabled()) {
			// Ask to enable bluetooth
			if (!initStarted.getAndSet(true)) {
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				activity.startActivityForResult(enableBtIntent, activityRequestId);
			}
		}
	}


	public synchronized void disable() {
		if (mBluetoothAdapter != null) {
			if (mBluetoothAdapter.isEnabled()) {
				mBluetoothAdapter.disable();
			}
			initStarted.getAndSet(false);
		}
	}

	  /**
	   * Created on the Looper of the thread that builds the manager, so state changes are applied
	   * on that thread.
	   */
	  private Handler msgHandler = new Handler() {
		  @Override
		  public void handleMessage(Message msg) {
			  BluetoothState bData = (BluetoothState)msg.obj;
			  handleStateChange (bData);
		  }
	  };
	  
	  private void handleStateChange (BluetoothState data) {
			currState = data.newState;
			if (currState == BluetoothAdapter.STATE_ON) {
				initStarted.getAndSet(false);
			}
	  }
	  
		// The BroadcastReceiver that listens for adapter state changes from BT
	  private BroadcastReceiver mBTInfoReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent intent) {
				Message msg = msgHandler.obtainMessage();
				// A missing state extra defaults to STATE_OFF.
				BluetoothState bData = new BluetoothState(
						intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF), 
						intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_OFF));
				msg.obj = bData;
				msgHandler.sendMessage(msg);
			}
		};
		
		public boolean isActive() {
			if (mBluetoothAdapter != null)
				return mBluetoothAdapter.isEnabled();
			return false;
		}
		
	// container of bluetooth state
		protected class BluetoothState {
			public int newState = BluetoothAdapter.STATE_OFF;
			public int oldState = BluetoothAdapter.STATE_OFF;

			public BluetoothState(int newState, int oldState) {
				this.newState = newState;
				this.oldState = oldState;
			}
		}
 
}
