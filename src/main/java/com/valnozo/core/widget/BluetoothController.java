package com.valnozo.core.widget;

import android.annotation.SuppressLint;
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

/**
 * A process-wide wrapper around the default Bluetooth adapter. It tracks the adapter state and
 * prevents duplicate enable requests.
 */
public class BluetoothController {
	private static String TAG = "BluetoothManager";
	
	private static Context appContext = null;
	
	/**
	 * simple object lock for synchronizing singleton access
	 */
	private static Object lock = new Object();			
	
	/**
	 * singleton object
	 */
	private static BluetoothController instance = null;
	/**
	 * bluetooth adapter object, requested on creation
	 */
	
	private static BluetoothAdapter adapter = null;
	/**
	 * Set while a request to enable bluetooth is pending.
	 */
	private static AtomicBoolean enableRequested = new AtomicBoolean(false);
	
	private boolean receiverRegistered = false;
	
	/**
	 * This function returns the only Instance of this class.
	 * New instance is created if not existed.
	 */
	public static BluetoothController getInstance(Context context) {
		// Only the first call creates the instance. The context passed in later calls is ignored.
		synchronized(lock) {
			if (instance == null) {
				instance = new BluetoothController(context);
			}
		}
		
		return instance;
	}
	
	/**
	 * Registers the adapter state receiver if the device has a bluetooth adapter.
	 */
	private BluetoothController(Context context) {
		Log.d(TAG, "new Bluetooth Manager");
		// The application context is kept instead of the caller's context, so the receiver does
		// not hold on to an Activity.
		appContext = context.getApplicationContext();
		adapter = BluetoothAdapter.getDefaultAdapter();
		// On devices without Bluetooth, no receiver is registered and every adapter operation does
		// nothing.
		if (adapter != null) {
			appContext.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
			receiverRegistered = true;
		}
	}
	
	public synchronized void unregister() {
		enableRequested.getAndSet(false);
		if (receiverRegistered) {
			appContext.unregisterReceiver(stateReceiver);
		}
		receiverRegistered = false;
	}
	
	@Override
	protected void finalize() throws Throwable {
		try {
			unregister();
		} catch (Exception ex) {}
		
		super.finalize();
	}
	
	/**
	 * Asks the user to enable bluetooth unless a request is already pending.
	 */
	public synchronized void requestEnable(Activity requestor, int intentRc) {
		// The pending flag is set only when the prompt is started. It is cleared only by the
		// STATE_ON event, disableAdapter or unregister.
		if (adapter != null && !adapter.isEnabled()) {
			if (!enableRequested.getAndSet(true)) {
			    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			    requestor.startActivityForResult(enableBtIntent, intentRc);
			}
		}
	}
	
	/**
	 * Turns the adapter off and clears the pending enable request.
	 */
	public synchronized void disableAdapter() {
		if (adapter != null) {
			if (adapter.isEnabled()) {
				adapter.disable();
			}
			enableRequested.getAndSet(false);
		}
	}
	
			
	/**
	 * this member keeps state of bluetooth adapter
	 */
	protected int state = BluetoothAdapter.STATE_OFF;
	
	protected class BluetoothStateEvent {
		public int state = BluetoothAdapter.STATE_OFF;
		public int previousState = BluetoothAdapter.STATE_OFF;
		
		public BluetoothStateEvent(int state, int previousState) {
			this.state = state;
			this.previousState = previousState;
		}
	}

	
	/**
	 * Passes state events from the receiver to onStateChanged.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
    	@Override
		public void handleMessage(Message msg) {
		       onStateChanged((BluetoothStateEvent)msg.obj);
		}
	};
	
	
	/**
	 * Broadcast receiver
	 */
	private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
	    public void onReceive(Context context, Intent intent) {
    		 Message msg = handler.obtainMessage();
             
	        // If either extra is missing, STATE_OFF is used in its place.
	        msg.obj = new BluetoothStateEvent(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF),
	        		intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_OFF));
	        handler.sendMessage(msg);
    		
    	}
	};
	
	
	
	private void onStateChanged(BluetoothStateEvent evt) {
		this.state = evt.state;
		
		if (evt.state == BluetoothAdapter.STATE_ON) {
			enableRequested.getAndSet(false);
		}
	}
	

	
	public boolean isEnabled() {
		return (adapter != null) ? adapter.isEnabled() : false;
	}
}
