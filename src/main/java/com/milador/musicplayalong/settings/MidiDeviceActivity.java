/*
 * Lists BLE MIDI devices from MidiDeviceManager and lets the user connect or disconnect each one
 * by tapping its row. While the activity is started, it listens to the manager and scans. If
 * Bluetooth is off, it turns the adapter on and starts scanning once the state-change broadcast
 * reports STATE_ON. Manager callbacks are posted to the main-thread handler: a connection change
 * reloads the list and redraws all rows, and incoming notes flash the matching row. onStop
 * unregisters the receiver, stops the scan and removes the listener, undoing what onStart set up.
 */
package com.milador.musicplayalong.settings;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.milador.lib.ui.MiladorActivity;
import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.util.ActionBarHelper;
import com.milador.musicplayalong.player.Midi.MidiDevice;
import com.milador.musicplayalong.player.Midi.MidiDeviceManager;
import com.milador.musicplayalong.player.model.MidiNote;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class MidiDeviceActivity extends MiladorActivity {
    /**
     * Created in onCreate on the main thread, so the runnables it runs can touch views and
     * midiDeviceList.
     */
    private Handler handler;

    private MidiDeviceManager midiDeviceManager;

    /**
     * Snapshot read from the manager in onStart and on each connection change. The adapter takes
     * its count, rows and ids from it, so it must be set before updateViews or any bind.
     */
    private List<MidiDevice> midiDeviceList;

    public static final int REQUEST_CODE_CONNECT = 100;

    /**
     * Set only when onStart finds Bluetooth off and registers it; onStop uses a non-null value to
     * know it must unregister.
     */
    private BroadcastReceiver bluetoothStateReceiver;

    private MidiDeviceManager.UpdateListener deviceUpdateListener = new MidiDeviceManager.UpdateListener() {

        @Override
        protected void onConnectionStatusChanged() {
            // Posting to the handler moves the list reload and redraw onto the main thread,
            // whichever thread the manager calls from.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    midiDeviceList = midiDeviceManager.getMidiDeviceList();
                    updateViews();
                }
            });
        }

        @Override
        protected void onMidiNoteIn(final String deviceAddress, final List<MidiNote> midiNoteList) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Finds the device by address in the current list; notes from an address not
                    // in the list are dropped.
                    MidiDevice matchDevice = null;
                    for(MidiDevice midiDevice : midiDeviceList) {
                        if (TextUtils.equals(deviceAddress, midiDevice.getAddress())) {
                            matchDevice = midiDevice;
                            break;
                        }
                    }

                    if (matchDevice != null) {
                        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.midi_device_list);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        // Passing the note list as the change payload makes the payload-taking
                        // onBindViewHolder flash the row instead of fully rebinding it.
                        adapter.notifyItemChanged(midiDeviceList.indexOf(matchDevice), midiNoteList);
                    }
                }
            });

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBarHelper.getGartetorActionBar(this, activityHelper,
                "小助教連線", true, null);

        // set content view.
        setContentView(R.layout.midi_device_list);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.midi_device_list);
        recyclerView.setHasFixedSize(true);

        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(ContextCompat.getDrawable(this, R.drawable.horizontal_divider_g1_1dp));
        recyclerView.addItemDecoration(itemDecoration);

        recyclerView.setAdapter(new ListAdapter());

        AppUtils.isDebuggable(getApplicationContext());
        midiDeviceManager = MidiDeviceManager.instance(getApplicationContext());

        handler = new Handler();
    }

    @Override
    protected void onStart() {
        super.onStart();
        midiDeviceManager.addUpdateListener(deviceUpdateListener);
        // Read here so that updateViews below, and any bind after it, see a non-null list.
        midiDeviceList = midiDeviceManager.getMidiDeviceList();

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter.isEnabled()) {
            midiDeviceManager.startBleDeviceScan();
        } else {
            // the bluetooth adapter is not enabled
            bluetoothStateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    final String action = intent.getAction();

                    if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                        // STATE_OFF is the default, so a broadcast without the extra is treated as
                        // off and ignored.
                        final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                                BluetoothAdapter.STATE_OFF);

                        if (state == BluetoothAdapter.STATE_ON) {
                            // The manager is reset with the application context and the scan
                            // starts one second after the adapter reports it is on.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // 小助教連結一定要有初始化的動作
                                    midiDeviceManager.reset(getApplicationContext());
                                    midiDeviceManager.startBleDeviceScan();
                                }
                            }, 1000);
                        }

                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            registerReceiver(bluetoothStateReceiver, intentFilter);
            // Enabling is asynchronous; the receiver registered just before catches the STATE_ON
            // broadcast and starts the scan.
            bluetoothAdapter.enable();
        }

        // Runs in both branches, so an empty list shows the empty-state background while the scan
        // is pending.
        updateViews();
    }


    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }


    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Unregisters only what onStart registered, and clears the field so the next onStart
        // starts over.
        if (bluetoothStateReceiver != null) {
            unregisterReceiver(bluetoothStateReceiver);
            bluetoothStateReceiver = null;
        }

        // Pairs with the listener add and the scan start in onStart.
        midiDeviceManager.stopBleDeviceScan();
        midiDeviceManager.removeUpdateListener(deviceUpdateListener);
    }

    private void updateViews() {
        View emptyListBackground = findViewById(R.id.empty_list_background);
        // Example: with zero devices the empty background is shown; with one or more it is hidden.
        emptyListBackground.setVisibility((midiDeviceList.size() > 0) ? View.GONE : View.VISIBLE);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.midi_device_list);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // Rebinds every row from the current midiDeviceList.
        adapter.notifyDataSetChanged();
    }

    /**
     * The adapter is also the click listener of every row; each bound row carries its MidiDevice
     * as the view tag.
     */
    private class ListAdapter extends RecyclerView.Adapter<ListAdapter.MyViewHolder> implements View.OnClickListener {
        class MyViewHolder extends RecyclerView.ViewHolder {
            TextView name;
            TextView address;
            View connectingText;
            View connectingProgress;
            ToggleButton connectToggle;

            public MyViewHolder(View itemView) {
                super(itemView);
                name = (TextView) itemView.findViewById(R.id.device_name);
                address = (TextView) itemView.findViewById(R.id.device_address);
                connectingText = itemView.findViewById(R.id.connecting_text);
                connectingProgress = itemView.findViewById(R.id.connecting_progress);
                connectToggle = (ToggleButton) itemView.findViewById(R.id.device_toggle);
            }
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);

            View itemView = inflater.inflate(R.layout.midi_device_item, parent, false);
            itemView.setOnClickListener(this);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position, List<Object> payloads) {
            // A payload that is a List is taken as notes from onMidiNoteIn. An empty payload or
            // any other type falls back to the full bind through the base method.
            if (!payloads.isEmpty() && payloads.get(0) instanceof List) {
                final List<MidiNote> midiNoteList = (List<MidiNote>) payloads.get(0);
                for (MidiNote n : midiNoteList) {
                    // Only pitch 60 lights the row: it is selected, then deselected after the
                    // note's duration. Example: a middle C lasting 500 ms keeps the row selected
                    // for 500 ms; other pitches change nothing.
                    if (n.getPitch() == 60) { // C (middle C)
                        final View itemView = holder.itemView;
                        itemView.setSelected(true);
                        itemView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                itemView.setSelected(false);
                            }
                        }, n.getDurationMillis());
                    }
                }
            } else {
                super.onBindViewHolder(holder, position, payloads);
            }
        }


        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            MidiDevice midiDevice = midiDeviceList.get(position);

            holder.name.setText(midiDevice.getName());
            holder.address.setText("[" + midiDevice.getAddress() + "]");

            // When disconnected or connected, only the toggle shows, and checked means connected.
            // While connecting, the toggle is hidden and the connecting text and progress are
            // shown instead.
            switch (midiDevice.getConnectStatus()) {
                case DISCONNECTED:
                    holder.connectToggle.setChecked(false);
                    holder.connectToggle.setVisibility(View.VISIBLE);
                    holder.connectingText.setVisibility(View.GONE);
                    holder.connectingProgress.setVisibility(View.GONE);
                    break;
                case CONNECTING:
                    holder.connectToggle.setChecked(false);
                    holder.connectToggle.setVisibility(View.GONE);
                    holder.connectingText.setVisibility(View.VISIBLE);
                    holder.connectingProgress.setVisibility(View.VISIBLE);
                    break;
                case CONNECTED:
                    holder.connectToggle.setChecked(true);
                    holder.connectToggle.setVisibility(View.VISIBLE);
                    holder.connectingText.setVisibility(View.GONE);
                    holder.connectingProgress.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }

            // The tag lets onClick find the device of the tapped row; it is set again on every
            // bind because rows are recycled.
            holder.itemView.setTag(midiDevice);
        }

        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);

            // A row that was never bound has no MidiDevice tag, and its taps are ignored.
            if (v.getTag() instanceof MidiDevice) {
                MidiDevice midiDevice = (MidiDevice) v.getTag();
                // A device that is neither connected nor connecting gets connected; a tap while
                // connecting or connected disconnects it.
                if (!midiDeviceManager.isConnected(midiDevice) && !midiDeviceManager.isConnecting(midiDevice)) {
                    midiDeviceManager.connect(midiDevice);
                } else {
                    midiDeviceManager.disconnect(midiDevice);
                }
            }
        }

        @Override
        public int getItemCount() {
            return midiDeviceList.size();
        }

        @Override
        public long getItemId(int position) {
            return midiDeviceList.get(position).getId();
        }
    }

}
