/*
 * Follows a Bluetooth LE MIDI keyboard from the player's tutor button, through the device screen
 * and back to the tutor. The test reports BLE as a system feature, enables the shadow adapter,
 * opens the player on a downloaded product and takes the dialog choice that starts the devices
 * screen for a result. It feeds every scan callback a result for a fake device. It then gives the
 * device's GATT a service with the data characteristic and its notification descriptor, simulates
 * a connection and returns RESULT_OK to the player. Finally it pushes two notification packets
 * whose timestamps are 500 ms apart. close() tears both activities down and releases the player
 * fixture after each test.
 */
package com.milador.musicplayalong.settings;

import static com.milador.musicplayalong.player.PlayerFixture.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.milador.musicplayalong.LibraryTestBase;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.player.PlayerActivityV2;
import com.milador.musicplayalong.player.PlayerFixture;
import com.milador.musicplayalong.player.ShadowPacedAudioTrack;
import com.milador.musicplayalong.player.ShadowPcmMediaExtractor;
import com.milador.musicplayalong.player.model.MidiNote;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.UUID;

@Config(shadows = {ShadowPcmMediaExtractor.class, ShadowPacedAudioTrack.class})
public class MidiDeviceActivityTest extends LibraryTestBase {
    // These are the service and data-characteristic identifiers given to the fake keyboard's GATT
    // service below.
    private static final UUID MIDI_SERVICE = UUID.fromString("03B80E5A-EDE8-4B33-A751-6CE34EC4C700");
    private static final UUID MIDI_DATA = UUID.fromString("7772E5DB-3868-4112-A1A9-F2669D106BF3");
    // This descriptor is added to the data characteristic so that notifications can be configured
    // on it.
    private static final UUID NOTIFICATION_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    private ActivityController<PlayerActivityV2> player;
    private ActivityController<MidiDeviceActivity> devices;

    // The devices screen is closed before the player, each through pause, stop and destroy, and
    // the fixture is released last. The null checks cover a test that failed before opening them.
    @After
    public void close() {
        if (devices != null) {
            devices.pause().stop().destroy();
        }
        if (player != null) {
            player.pause().stop().destroy();
        }
        PlayerFixture.release();
    }

    // A narrowing cast keeps the low eight bits, so a value from 0x80 to 0xFF becomes a negative
    // byte with the same bit pattern. This lets packets be written in unsigned form.
    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    @Test
    public void aKeyboardIsFoundConnectedAndPlaysToTheTutor() {
        // Both are set before the player opens, so every screen that follows sees a BLE-capable,
        // enabled adapter.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        PlayerFixture.downloadedProducts("101");
        player = PlayerFixture.openPlayer("101");
        PlayerActivityV2 screen = player.get();

        // the tutor needs a keyboard: the player sends the user to the MIDI devices
        screen.findViewById(R.id.player_tutor_button).performClick();
        // button2 is the dialog's negative button, which here is the choice that starts the
        // devices screen.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
        // The devices screen is started for a result, and this same request is replayed below with
        // receiveResult.
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        devices = Robolectric.buildActivity(MidiDeviceActivity.class, request).setup();
        RecyclerView list = devices.get().findViewById(R.id.midi_device_list);

        // the scan lists the keyboard that Bluetooth reports
        BluetoothDevice keyboard = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(keyboard).setName("Keys");
        shadowOf(keyboard).setType(BluetoothDevice.DEVICE_TYPE_LE);
        // Every scan callback registered on the shadow scanner gets the result, with RSSI -40 and
        // timestamp 0, so it does not matter which callback the screen used.
        for (ScanCallback scan : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(keyboard, null, -40, 0));
        }
        waitUntil(() -> list.getChildCount() == 1, 30000);
        assertEquals("Keys", ((TextView) list.getChildAt(0).findViewById(R.id.device_name)).getText().toString());

        // tapping it connects: services, notifications and a first read, as a BLE MIDI keyboard
        list.getChildAt(0).performClick();
        // The click opened a GATT connection, and the first one recorded for the device is the one
        // the screen uses.
        BluetoothGatt gatt = shadowOf(keyboard).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(MIDI_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(MIDI_DATA,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        data.addDescriptor(new BluetoothGattDescriptor(NOTIFICATION_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        // The value for the first read holds only the two leading packet bytes and no message.
        data.setValue(bytes(0x80, 0x80));
        service.addCharacteristic(data);
        // The shadow GATT will report this service on discovery, allow notification on the data
        // characteristic and report success for a priority request. All three are set before the
        // connection change, so the screen's calls after connecting find them.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(data);
        shadowOf(gatt).setRequestConnectionPriorityResult(true);
        shadowOf(keyboard).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // The row's toggle turning checked is the sign that the connection setup finished.
        waitUntil(() -> ((ToggleButton) list.getChildAt(0).findViewById(R.id.device_toggle)).isChecked(), 30000);

        // back in the player, the tutor is on
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, null);
        assertTrue(screen.findViewById(R.id.player_tutor_button).isSelected());

        // middle C held for half a second (time stamps 0 and 500 ms): its row lights up and the
        // note reaches the tutor as the student's
        data.setValue(bytes(0x80, 0x80, 0x90, 60, 100));
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, data);
        // The 500 ms run between the packets matches the gap encoded in their timestamps, so the
        // note is about 500 ms long either way it is measured.
        PlayerFixture.runFor(500);
        data.setValue(bytes(0x83, 0xF4, 0x80, 60, 0));
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, data);
        waitUntil(() -> list.getChildAt(0).isSelected(), 30000);
        waitUntil(() -> !PlayerFixture.tutorStudentNotes().isEmpty(), 30000);
        MidiNote note = PlayerFixture.tutorStudentNotes().get(0);
        assertEquals(60, note.getPitch());
        // Any duration within 200 ms of 500 passes, that is 301 to 699, and the actual value is
        // the failure message.
        assertTrue(String.valueOf(note.getDurationMillis()), Math.abs(note.getDurationMillis() - 500) < 200);
    }
}
