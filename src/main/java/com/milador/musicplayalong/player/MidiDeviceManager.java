/*
 * Runs a single process-wide BLE-MIDI connection and turns note-on/note-off pairs into timed
 * MidiNote events for registered listeners. connect() moves the state from disconnected to
 * connecting and posts the device setup to a private worker thread. That setup creates the
 * BleMidiCentralProvider once and starts a scan. Provider callbacks then set the state to
 * connected or disconnected, or report a failure code. Incoming note events are handed to the same
 * worker thread, which pairs each note-off with the pending note-on of the same pitch.
 * stopAndRelease() tears everything down so the next instance() starts fresh.
 */
package com.milador.musicplayalong.player;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.util.SparseArray;

import com.milador.musicplayalong.player.model.MidiNote;

import java.util.ArrayList;
import java.util.List;

import jp.kshoji.blemidi.central.BleMidiCentralProvider;
import jp.kshoji.blemidi.device.MidiInputDevice;

/*
 * 管理與 MIDI Device 的連線控制。
 */
class MidiDeviceManager {
  /**
   * Created lazily by instance() and cleared by stopAndRelease().
   */
  private static MidiDeviceManager INSTANCE;
  private final List<UpdateListener> updateListenerList = new ArrayList<>();
  /**
   * Notes whose note-off has not arrived yet, keyed by pitch, with at most one entry per pitch.
   */
  private SparseArray<MidiNote> midiNoteMap = new SparseArray<>();
  /**
   * Runs device setup and all note pairing in order on one background thread.
   */
  private Handler workerHandler;
  private BleMidiCentralProvider bleMidiProvider;

  // 音符時間戳的延遲補償（毫秒）
  static final int ON_MIDI_NOTE_IN_DELAY = 150;

  static final int STATE_DISCONNECTED = 1;
  static final int STATE_CONNECTING = 2;
  static final int STATE_CONNECTED = 3;
  private int state = STATE_DISCONNECTED;

  static final int FAIL_CODE_NO_DEVICE = 1;
  static final int FAIL_CODE_NOT_SUPPORT = 2;

  /**
   * Base class with empty callbacks, so a subclass overrides only the ones it needs.
   */
  static class UpdateListener {
    void onConnectionStatusChanged(int state) {
    }

    void onConnectionFail(int code) {
    }

    void onMidiNoteIn(List<MidiNote> midiNoteList) {
    }
  }

  private SimpleMidiProviderListener midiProviderListener = new SimpleMidiProviderListener() {

    @Override
    public void onMidiScanStatusChanged(boolean isScanning) {
      // If a device attached during the scan, the state is already STATE_CONNECTED and is left as
      // it is.
      if (!isScanning) {
        // 掃描結束仍找不到 BLE-MIDI 裝置
        if (bleMidiProvider.getMidiInputDevices().size() <= 0) {
          state = STATE_DISCONNECTED;
          notifyConnectionStatusChanged(state);
          notifyConnectionFail(FAIL_CODE_NO_DEVICE);
        }
      }
    }

    @Override
    public void onMidiInputDeviceDetached(@NonNull MidiInputDevice midiInputDevice) {
      // Unhooked so the departed device delivers no more notes.
      midiInputDevice.setOnMidiInputEventListener(null);

      // While other input devices remain, the state stays STATE_CONNECTED.
      if (bleMidiProvider.getMidiInputDevices().size() <= 0) {
        state = STATE_DISCONNECTED;
        notifyConnectionStatusChanged(state);
      }
    }

    @Override
    public void onMidiInputDeviceAttached(@NonNull MidiInputDevice midiInputDevice) {
      midiInputDevice.setOnMidiInputEventListener(midiInputEventListener);

      state = STATE_CONNECTED;
      notifyConnectionStatusChanged(state);
    }
  };

  private SimpleMidiInputEventListener midiInputEventListener = new SimpleMidiInputEventListener() {
    @Override
    public void onMidiNoteOnWithTimeStamp(@NonNull final MidiInputDevice sender, int channel, int note, int velocity,
                                          long timeStamp) {
      onMidiNoteOn(sender.getDeviceAddress(), note, timeStamp);
    }

    @Override
    public void onMidiNoteOffWithTimeStamp(@NonNull final MidiInputDevice sender, int channel, int note, int velocity,
                                           long timeStamp) {
      onMidiNoteOff(sender.getDeviceAddress(), note, timeStamp);
    }
  };

  private MidiDeviceManager() {
    HandlerThread thread = new HandlerThread("Tutor manager worker thread.");
    // The thread must be started before its looper can be read for the Handler.
    thread.start();
    workerHandler = new Handler(thread.getLooper());
  }

  public static MidiDeviceManager instance() {
    if (INSTANCE == null) {
      INSTANCE = new MidiDeviceManager();
    }
    return INSTANCE;
  }

  /**
   * Looper.quit() drops any queued runnables undelivered. Because INSTANCE is nulled, the next
   * instance() builds a new worker thread with state STATE_DISCONNECTED.
   */
  static void stopAndRelease() {
    if (INSTANCE != null) {
      INSTANCE.workerHandler.getLooper().quit();
      if (INSTANCE.bleMidiProvider != null) {
        INSTANCE.bleMidiProvider.stopScanDevice();
        INSTANCE.bleMidiProvider.terminate();
      }
      INSTANCE.updateListenerList.clear();
      INSTANCE.midiNoteMap.clear();
      INSTANCE = null;
    }
  }

  void connect(Context context) {
    // 已連線過 或 正在嘗試連接
    if (state != STATE_DISCONNECTED) {
      return;
    }
    // The state is set before the post, so a second connect() made before the worker runs returns
    // early.
    state = STATE_CONNECTING;
    notifyConnectionStatusChanged(state);

    final Context workingContext = context;
    workerHandler.post(new Runnable() {
      @Override
      public void run() {
        // initialize MIDI device
        connectBleMidiDevice(workingContext);
      }
    });
  }

  boolean isConnected() {
    return (state == STATE_CONNECTED);
  }

  /**
   * Runs on the worker thread. The provider is built only once, so later calls only rescan.
   */
  private void connectBleMidiDevice(Context context) {
    if (bleMidiProvider == null) {
      try {
        bleMidiProvider = new BleMidiCentralProvider(context);
        bleMidiProvider.setOnMidiDeviceAttachedListener(midiProviderListener);
        bleMidiProvider.setOnMidiDeviceDetachedListener(midiProviderListener);
        bleMidiProvider.setOnMidiScanStatusListener(midiProviderListener);
      } catch (Exception e) {
        // Any construction failure leads to the FAIL_CODE_NOT_SUPPORT path below.
        bleMidiProvider = null;
        e.printStackTrace();
      }
    }
    if (bleMidiProvider != null) {
      // 5 * 60 * 1000 = 300000 ms, a five-minute scan.
      bleMidiProvider.startScanDevice(5 * 60 * 1000);
    } else {
      state = STATE_DISCONNECTED;
      notifyConnectionStatusChanged(state);
      notifyConnectionFail(FAIL_CODE_NOT_SUPPORT);
    }
  }

  private void onMidiNoteOn(String senderId, int note, long timeStamp) {
    final int pitch = note;
    // The same 150 is subtracted at note-off, so it cancels out of the duration and only shifts
    // the stored start.
    final long deviceTimeStamp = timeStamp - ON_MIDI_NOTE_IN_DELAY;
    workerHandler.post(new Runnable() {
      @Override
      public void run() {
        MidiNote midiNote = new MidiNote();
        midiNote.setPitch(pitch);
        midiNote.setTimeStamp(deviceTimeStamp);
        // put replaces a pending note of the same pitch. Two note-ons for pitch 60 followed by one
        // note-off give one note timed from the second note-on.
        midiNoteMap.put(pitch, midiNote);
      }
    });
  }

  private void onMidiNoteOff(String senderId, int note, long timeStamp) {
    final int pitch = note;
    final long deviceTimeStamp = timeStamp - ON_MIDI_NOTE_IN_DELAY;
    workerHandler.post(new Runnable() {
      @Override
      public void run() {
        MidiNote midiNote = midiNoteMap.get(pitch);
        // A note-off with no pending note-on for that pitch is dropped.
        if (midiNote != null) {
          midiNoteMap.remove(pitch);
          long duration = deviceTimeStamp - midiNote.getTimeStamp();
          // A note-on at 1000 and a note-off at 1500 give 500 * 1000 = 500000.
          midiNote.setDuration(duration * 1000);
          List<MidiNote> midiNoteList = new ArrayList<>();
          midiNoteList.add(midiNote);
          // Each finished note is delivered alone in its own list, on the worker thread.
          notifyMidiNoteIn(midiNoteList);
        }
      }
    });
  }

  /*
   * 事件處理
   */
  void addUpdateListener(UpdateListener listener) {
    synchronized (updateListenerList) {
      // indexOf uses equals, so registering the same listener twice keeps a single entry.
      if (updateListenerList.indexOf(listener) == -1) {
        updateListenerList.add(listener);
      }
    }
  }

  void removeUpdateListener(UpdateListener listener) {
    synchronized (updateListenerList) {
      updateListenerList.remove(listener);
    }
  }

  private void notifyConnectionStatusChanged(int status) {
    synchronized (updateListenerList) {
      // Callbacks run while the list lock is held, on whichever thread raised the event: the
      // caller's thread for connect(), the worker thread for setup and notes.
      for (UpdateListener listener : updateListenerList) {
        listener.onConnectionStatusChanged(status);
      }
    }
  }

  private void notifyConnectionFail(int code) {
    synchronized (updateListenerList) {
      for (UpdateListener listener : updateListenerList) {
        listener.onConnectionFail(code);
      }
    }
  }

  private void notifyMidiNoteIn(List<MidiNote> midiNoteList) {
    synchronized (updateListenerList) {
      for (UpdateListener listener : updateListenerList) {
        listener.onMidiNoteIn(midiNoteList);
      }
    }
  }
}
