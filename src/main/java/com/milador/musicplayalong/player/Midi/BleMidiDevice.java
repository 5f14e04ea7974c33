/*
 * Manages the connection to one Bluetooth LE MIDI input device and turns its notified data into
 * note events. connect opens a GATT connection. A runnable posted on a Handler then walks a fixed
 * setup sequence, one step per run. Each step is advanced either by a delayed repost or by the
 * matching GattCallback method reposting it, and status becomes CONNECTED only after every step
 * succeeds. Any failed step calls reset, which closes the GATT and clears all flags, and the
 * change is then reported through UpdateListener. Notified characteristic values go to a
 * BleMidiParser, whose note on and off events InputEventListener reposts to the Handler for the
 * listener.
 */
package com.milador.musicplayalong.player.Midi;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

/**
 * It represents a MIDI BLE input device.
 */
class BleMidiDevice implements BleMidiInputDevice {
	/**
	 * Callbacks with empty default bodies, so a caller subclasses it and overrides only the events
	 * it needs; note callbacks are posted to the Handler, while status updates are called directly
	 * on whichever thread triggers the change.
	 */
	static class UpdateListener {
		void onStatusUpdate(BleMidiDevice midiDevice) {
			// on device status changed
		}

		/**
		 * Receives only the device address, note number and timestamp; channel and velocity from
		 * the parser are not passed on.
		 */
		void onNoteOn(String address, int note, long timeStamp) {
			// on note on
		}

		void onNoteOff(String address, int note, long timeStamp)  {
			// on note off
		}
	}

	private BluetoothDevice device;
	/**
	 * Assigned in onConnectionStateChange when the link comes up, and disconnected, closed and
	 * cleared by reset.
	 */
	private BluetoothGatt gatt;
	/**
	 * The MIDI input characteristic found during service discovery; while it is null, the setup
	 * runnable's first step is to discover services.
	 */
	private BluetoothGattCharacteristic gattCharacteristic;
	private BleMidiParser midiParser;

	private enum Status {CONNECTED, DISCONNECTED, CONNECTING}

	private Status status;
	/**
	 * Each flag here marks one completed setup step in checkConnectionRunnable, so a repost moves
	 * on to the next step; reset clears all of them.
	 */
	private boolean notificationEnabled;
	private boolean clientNotificationEnabled;
	private boolean mtuRequested;
	private boolean priorityRequested;
	private boolean readCharacteristicCheck;

	private UpdateListener updateListener;
	/**
	 * Created in the constructor, so it posts to the Looper of the constructing thread, which must
	 * have one.
	 */
	private Handler handler;

	BleMidiDevice(BluetoothDevice device, UpdateListener updateListener) {
		this.device = device;

		midiParser = new BleMidiParser(this);
		midiParser.setMidiInputEventListener(new InputEventListener());

		status = Status.DISCONNECTED;
		this.updateListener = updateListener;
		this.handler = new Handler();
	}

	void connect(Context context) {
		// Repeated calls while a connection is open or being opened do not start a second GATT
		// connection.
		if (status == Status.CONNECTED || status == Status.CONNECTING) {
			return;
		}
		// Status must be CONNECTING before connectGatt, because the setup runnable proceeds only
		// while it is, and the callback closes a connection that arrives while status is
		// DISCONNECTED.
		status = Status.CONNECTING;
		device.connectGatt(context, false, new GattCallback());
		notifyStatusUpdate();
	}

	void disconnect() {
		if (status == Status.DISCONNECTED) {
			return;
		}
		reset();
		notifyStatusUpdate();
	}

	void terminate() {
		// Unlike disconnect, this sends no status update; it also stops the parser.
		if (status != Status.DISCONNECTED) {
			reset();
		}
		midiParser.stop();
	}

	@Override
	public String getName() {
		return device.getName();
	}

	@Override
	public String getAddress() {
		return device.getAddress();
	}

	boolean isConnected() {
		return status == Status.CONNECTED;
	}

	boolean isConnecting() {
		return status == Status.CONNECTING;
	}

	boolean isDisconnected() {
		return status == Status.DISCONNECTED;
	}

	/**
	 * Returns every connection field to its constructed state and removes pending posts of the
	 * setup runnable, so no queued step runs against a cleared connection; it does not notify, so
	 * each caller does that itself.
	 */
	private void reset() {
		if (gatt != null) {
			gatt.disconnect();
			gatt.close();
			gatt = null;
		}
		gattCharacteristic = null;
		notificationEnabled = false;
		clientNotificationEnabled = false;
		mtuRequested = false;
		priorityRequested = false;
		readCharacteristicCheck = false;
		handler.removeCallbacks(checkConnectionRunnable);
		status = Status.DISCONNECTED;
	}

	private void notifyStatusUpdate() {
		if (updateListener != null) {
			updateListener.onStatusUpdate(this);
		}
	}
	private class GattCallback extends BluetoothGattCallback {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			switch (newState) {
			case BluetoothProfile.STATE_CONNECTED:
				Log.i(Constants.TAG, "[" + gatt.getDevice().getName() + "] on GATT connected, status = " + status);
				// If disconnect ran while the connection was still opening, status is already
				// DISCONNECTED, and the late connection is closed at once.
				if (BleMidiDevice.this.status == Status.DISCONNECTED) {
					gatt.disconnect();
					gatt.close();
				} else if (BleMidiDevice.this.gatt == null) {
					BleMidiDevice.this.gatt = gatt;
					BleMidiDevice.this.handler.post(checkConnectionRunnable);
				}
				break;
			case BluetoothProfile.STATE_DISCONNECTED:
				Log.i(Constants.TAG, "[" + gatt.getDevice().getName() + "] on GATT disconnected, status = " + status);
				gatt.disconnect();
				gatt.close();
				BleMidiDevice.this.reset();
				BleMidiDevice.this.notifyStatusUpdate();
				break;
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			Log.i(Constants.TAG, "[" + gatt.getDevice().getName() + "] on GATT services discovered, status = " + status);
			if (status != BluetoothGatt.GATT_SUCCESS) {
				BleMidiDevice.this.reset();
				BleMidiDevice.this.notifyStatusUpdate();
				return;
			}
			// Null here means the device exposes no MIDI input characteristic, which ends the
			// attempt.
			BleMidiDevice.this.gattCharacteristic = BleMidiDeviceUtils.getMidiInputCharacteristic(gatt);
			if (BleMidiDevice.this.gattCharacteristic == null) {
				// current gatt does not support midi input
				Log.i(Constants.TAG, "[" + gatt.getDevice().getName() + "] midi input device not found.");
				BleMidiDevice.this.reset();
				BleMidiDevice.this.notifyStatusUpdate();
			} else {
				Log.i(Constants.TAG, "[" + gatt.getDevice().getName() + "] found midi input device.");
				BleMidiDevice.this.handler.post(checkConnectionRunnable);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			Log.i(Constants.TAG, "[" + gatt.getDevice().getName() + "] on characteristic read, value = " + BleUtils.bytesToHex(characteristic.getValue()) + ", uuid = " + characteristic.getUuid().toString() + ", status = " + status);

			// dummy check to make sure connection is good
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// This read is the last step; setting the flag lets the next run mark the device
				// CONNECTED.
				readCharacteristicCheck = true;
				BleMidiDevice.this.handler.post(checkConnectionRunnable);
			} else {
				BleMidiDevice.this.reset();
				BleMidiDevice.this.notifyStatusUpdate();
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Each notification carries raw BLE MIDI bytes; decoded events come back through
			// InputEventListener.
			midiParser.parse(characteristic.getValue());
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			Log.i(Constants.TAG, "[" + gatt.getDevice().getName() + "] on descriptor write, value = " + BleUtils.bytesToHex(descriptor.getValue()) + " , status = " + status);
			// client characteristic notification enabled
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// Confirms the descriptor write started in the setup runnable; only this callback
				// advances past that step.
				BleMidiDevice.this.clientNotificationEnabled = true;
				BleMidiDevice.this.handler.post(checkConnectionRunnable);
			} else {
				BleMidiDevice.this.reset();
				BleMidiDevice.this.notifyStatusUpdate();
			}
		}
	}

	/**
	 * Step order: discover services, enable local notification, write the notification descriptor,
	 * request MTU and high connection priority on API 21 and later, read the characteristic, then
	 * mark CONNECTED. Steps that need a reply from the device wait for a GATT callback to repost;
	 * the others repost themselves after a delay.
	 */
	private Runnable checkConnectionRunnable = new Runnable() {
		@Override
		public void run() {
			// Posts left over after a reset, and posts that arrive before gatt is assigned, stop
			// here.
			if (status != Status.CONNECTING || gatt == null) {
				return;
			}

			if (gattCharacteristic == null) {
				if (gatt.discoverServices()) {
					Log.i(Constants.TAG, "[" + gatt.getDevice().getName() + "] discover services started.");
				} else {
					Log.i(Constants.TAG, "[" + gatt.getDevice().getName() + "] discover services fail.");
					reset();
					notifyStatusUpdate();
				}
				return;
			}

			if (!notificationEnabled) {
				// enable characteristic notification
				boolean ok = gatt.setCharacteristicNotification(gattCharacteristic, true);
				Log.i(Constants.TAG, "[" + gatt.getDevice().getName() + "] enable characteristic notification, ret = " + ok);

				if (ok) {
					notificationEnabled = true;
					// setCharacteristicNotification only changes local state and gives no
					// callback, so the next step is reached by reposting after 200 ms.
					handler.postDelayed(checkConnectionRunnable, 200);
				} else {
					reset();
					notifyStatusUpdate();
				}
				return;
			}

			if (!clientNotificationEnabled) {
				boolean ok = false;
				for (BluetoothGattDescriptor desc : gattCharacteristic.getDescriptors()) {
					// 0x2902 is the Client Characteristic Configuration descriptor, and writing
					// the enable value asks the device to send notifications; ok holds the result
					// of the last matching write, and stays false if no such descriptor exists.
					if (BleUuidUtils.matches(BleUuidUtils.fromShortValue(0x2902), desc.getUuid())) { // client characteristic notification
						desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
						ok = gatt.writeDescriptor(desc);
						Log.i(Constants.TAG, "[" + gatt.getDevice().getName() + "] write descriptor, ret = " + ok + ", uuid = " + desc.getUuid().toString());
					}
				}
				if (!ok) {
					reset();
					notifyStatusUpdate();
				}
				// will check it again in onDescriptorWrite()
				return;
			}

			// Below API 21, requestMtu and requestConnectionPriority do not exist, so those two
			// steps are skipped.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if (!mtuRequested) {
					// 23 is minimum MTU required
					boolean ok = gatt.requestMtu(23);
					Log.i(Constants.TAG, "[" + gatt.getDevice().getName() + "] request MTU, ret = " + ok);
					if (ok) {
						mtuRequested = true;
						// onMtuChanged is not overridden, so this step advances on a 500 ms timer
						// rather than on the reply.
						handler.postDelayed(checkConnectionRunnable, 500);
					} else {
						reset();
						notifyStatusUpdate();
					}
					return;
				}
				if (!priorityRequested) {
					boolean ok = gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
					Log.i(Constants.TAG, "[" + gatt.getDevice().getName() + "] request connection priority, ret = " + ok);
					if (ok) {
						priorityRequested = true;
						// Connection priority also gets no callback here, so it advances on a 200
						// ms timer.
						handler.postDelayed(checkConnectionRunnable, 200);
					} else {
						reset();
						notifyStatusUpdate();
					}
					return;
				}
			}

			if (!readCharacteristicCheck) {
				// read this characteristic once to make sure all procedures done
				boolean ok = gatt.readCharacteristic(gattCharacteristic);
				Log.i(Constants.TAG, "[" + gatt.getDevice().getName() + "] read characteristic, ret = " + ok);
				// A failed start ends the attempt; on success, onCharacteristicRead sets the flag
				// and reposts.
				if (!ok) {
					reset();
					notifyStatusUpdate();
				}
				// read result will be got in onCharacteristicRead()
				return;
			}

			// we're good to go
			status = Status.CONNECTED;
			// Reached only when every earlier flag is set (or skipped below API 21); nothing
			// further is posted after this.
			notifyStatusUpdate();
		}
	};


	/**
	 * Bridges parser events to UpdateListener; only the two timestamped note methods are
	 * overridden, so every other MIDI event reaches the base class's empty bodies.
	 */
	private class InputEventListener extends BleMidiInputEventListener {
		@Override
		public void onMidiNoteOnWithTimeStamp(@NonNull BleMidiInputDevice device, final int channel, final int note, final int velocity, final long timeStamp) {
			// With no listener, notes are dropped without posting anything.
			if (updateListener == null) {
				return;
			}
			// The address is read now, and the listener call runs later on the Handler's Looper.
			final String deviceAddress = device.getAddress();
			handler.post(new Runnable() {
				@Override
				public void run() {
					updateListener.onNoteOn(deviceAddress, note, timeStamp);
				}
			});
		}

		@Override
		public void onMidiNoteOffWithTimeStamp(@NonNull BleMidiInputDevice device, int channel, final int note, final int velocity, final long timeStamp) {
			if (updateListener == null) {
				return;
			}
			final String deviceAddress = device.getAddress();
			handler.post(new Runnable() {
				@Override
				public void run() {
					updateListener.onNoteOff(deviceAddress, note, timeStamp);
				}
			});
		}
	}
}
