/*
 * Each packet is walked byte by byte: time stamp bytes set messageTime, status and data bytes go
 * through onStatusByte and onDataByte, and each complete message is queued as a Runnable by post.
 * At the end of the packet its last stamp is turned into wall-clock time, and the queued events
 * run in order, so timeOf can place each one relative to that stamp. Running status, the system
 * exclusive buffer, RPN/NRPN selections and the clock anchor all persist across packets until
 * stop() resets them. parse and stop are synchronized, so packets arriving on different threads
 * are never interleaved.
 */
package com.milador.musicplayalong.player.Midi;

import android.support.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses MIDI over Bluetooth LE packets. A packet is a header byte (bit 7 set, bit 6 clear, bits
 * 5-0 the high part of a 13-bit millisecond time stamp) followed by messages, each preceded by a
 * time stamp byte (bit 7 set, low 7 bits). The status byte may be left out (running status), and
 * system exclusive data may span several packets. Time stamps are turned into wall-clock
 * milliseconds: a packet's last time stamp is taken as the latest wall-clock time that matches it
 * modulo 8192 (the first packet anchors the device clock to System.currentTimeMillis()), and its
 * earlier messages lie before it by their time stamps' differences. Note events are therefore
 * handed on when the whole packet is read.
 */
final class BleMidiParser {
    /**
     * Size of the 13-bit time stamp space, 2^13.
     */
    private static final int TIMESTAMP_RANGE = 8192;

    private final BleMidiInputDevice sender;
    /**
     * May be null; post then drops every event.
     */
    private OnMidiInputEventListener listener;

    // status of the message being read, kept as running status
    private int runningStatus;
    /**
     * Data bytes of the message being read; at most two are needed.
     */
    private final int[] data = new int[2];
    private int dataCount;
    /**
     * True while a message still needs data; during that time a byte with bit 7 set is read as a
     * status, not as a time stamp.
     */
    private boolean awaitingData;
    private boolean inSystemExclusive;
    /**
     * Persists across parse calls, so system exclusive data can be collected from several packets.
     */
    private final ByteArrayOutputStream systemExclusive = new ByteArrayOutputStream();

    // time stamp
    private boolean anchored;
    /**
     * Wall-clock time at which the device clock read 0, fixed by the first packet with events and
     * moved by each re-anchor.
     */
    private long clockBase;
    // time stamp of the message being read, from the packet's header, in ms (may pass 8191)
    private long messageTime;
    // the packet's events, handed on in order once its last time stamp is known
    private final List<Runnable> packetEvents = new ArrayList<>();
    /**
     * Stamp and wall-clock time of the packet's last message; timeOf measures every earlier
     * message back from these.
     */
    private long packetEnd;
    private long packetTime;

    // RPN / NRPN state per channel: parameter number MSB/LSB and data entry MSB
    private final int[] rpnMsb = new int[16];
    private final int[] rpnLsb = new int[16];
    private final int[] nrpnMsb = new int[16];
    private final int[] nrpnLsb = new int[16];
    private final boolean[] nrpnSelected = new boolean[16];
    private final int[] dataEntryMsb = new int[16];

    BleMidiParser(@NonNull BleMidiInputDevice sender) {
        this.sender = sender;
        // Sets the start state; every RPN/NRPN selection begins at the null parameter.
        stop();
    }

    void setMidiInputEventListener(OnMidiInputEventListener listener) {
        this.listener = listener;
    }

    /**
     * Drops any partly read message and the clock anchor.
     */
    synchronized void stop() {
        runningStatus = 0;
        dataCount = 0;
        awaitingData = false;
        inSystemExclusive = false;
        systemExclusive.reset();
        anchored = false;
        for (int i = 0; i < 16; i++) {
            // 0x7f in both halves selects no parameter, so a data entry before any selection
            // reports nothing.
            rpnMsb[i] = rpnLsb[i] = nrpnMsb[i] = nrpnLsb[i] = 0x7f;
            nrpnSelected[i] = false;
            dataEntryMsb[i] = 0;
        }
    }

    synchronized void parse(byte[] packet) {
        // a header and at least one time stamp are needed
        if (packet == null || packet.length < 2 || (packet[0] & 0xc0) != 0x80) {
            return;
        }
        // The low 6 bits of the header are the high part of the stamp.
        long timestampHigh = packet[0] & 0x3f;
        // -1 means no stamp has been read yet in this packet.
        int lastLow = -1;
        packetEvents.clear();
        // The first byte after the header is always a time stamp.
        boolean expectTimestamp = true;

        for (int i = 1; i < packet.length; i++) {
            int b = packet[i] & 0xff;

            if (expectTimestamp && (b & 0x80) != 0) {
                int low = b & 0x7f;
                // the low part runs over inside a packet: the high part goes one up
                if (lastLow != -1 && low < lastLow) {
                    timestampHigh++;
                }
                lastLow = low;
                // With high part 3, low 120 gives 504; a later low of 5 raises the high part to 4
                // and gives 517, 13 ms later.
                messageTime = (timestampHigh << 7) | low;
                expectTimestamp = false;
                continue;
            }

            // Bit 7 set marks a status byte here; a clear bit marks data.
            if ((b & 0x80) != 0) {
                onStatusByte(b);
            } else {
                onDataByte(b);
            }
            // once a message is complete, the next byte with bit 7 set is a time stamp; inside a
            // system exclusive a time stamp comes before the closing F7
            expectTimestamp = inSystemExclusive || !awaitingData;
        }

        // Only packets with events touch the clock, so an empty packet neither anchors nor
        // re-anchors it.
        if (!packetEvents.isEmpty()) {
            // The last stamp read in the packet, even if it belongs to a system exclusive message
            // that is still open.
            packetEnd = messageTime;
            packetTime = wallClockTime(messageTime);
            // Listeners are called on the thread that passed in the packet, while this parser's
            // lock is still held.
            for (Runnable event : packetEvents) {
                event.run();
            }
            packetEvents.clear();
        }
    }

    /**
     * Wall-clock time of a message of the packet, from its time stamp.
     */
    private long timeOf(long stamp) {
        // With packetEnd 517 and packetTime T, a message stamped 504 happened at T - 13.
        return packetTime - (packetEnd - stamp);
    }

    /**
     * The wall-clock time of a device time stamp: as many milliseconds ago as the device clock is
     * past it (modulo 8192). A device clock that has run ahead of ours re-anchors it.
     */
    private long wallClockTime(long timestamp) {
        long now = System.currentTimeMillis();
        if (!anchored) {
            anchored = true;
            // The first packet anchors the device clock: stamp 500 at now 10000 gives clockBase
            // 9500.
            clockBase = now - timestamp;
        }
        // Adding the range and taking the modulus again keeps the result within 0..8191, because
        // Java's % keeps the sign; from that anchor, stamp 590 at now 10100 is 10 behind, giving
        // 10090.
        long behind = ((now - clockBase - timestamp) % TIMESTAMP_RANGE + TIMESTAMP_RANGE) % TIMESTAMP_RANGE;
        // A stamp more than half the range behind is read as the device running ahead: stamp 610
        // at now 10100 gives -10, which becomes 8182, so the clock re-anchors to now - 610.
        if (behind > TIMESTAMP_RANGE / 2) {
            clockBase = now - timestamp;
            behind = 0;
        }
        return now - behind;
    }

    /**
     * Channel messages and the system common messages F1-F3 take data; F4, F5 and F6 do not.
     */
    private static boolean needsData(int status) {
        if (status >= 0x80 && status < 0xf0) {
            return true;
        }
        return status == 0xf1 || status == 0xf2 || status == 0xf3;
    }

    /**
     * C0 and D0 take one data byte, F2 two and the other system common statuses one; every other
     * channel message takes two.
     */
    private static int dataLength(int status) {
        switch (status & 0xf0) {
            case 0xc0:
            case 0xd0:
                return 1;
            case 0xf0:
                return (status == 0xf2) ? 2 : 1;
            default:
                return 2;
        }
    }

    private void onStatusByte(int status) {
        // real-time messages may come anywhere, even inside a system exclusive
        if (status >= 0xf8) {
            onRealTime(status);
            return;
        }
        // An F7 outside a system exclusive is dropped.
        if (status == 0xf7) {
            if (inSystemExclusive) {
                systemExclusive.write(status);
                // The bytes are copied before the reset, so the queued event keeps the whole
                // message from F0 through F7.
                final byte[] message = systemExclusive.toByteArray();
                inSystemExclusive = false;
                systemExclusive.reset();
                post(() -> listener.onMidiSystemExclusive(sender, message));
            }
            return;
        }
        // F0 cancels running status and any message partly read.
        if (status == 0xf0) {
            inSystemExclusive = true;
            systemExclusive.reset();
            systemExclusive.write(status);
            runningStatus = 0;
            dataCount = 0;
            awaitingData = false;
            return;
        }
        // Any other status ends an open system exclusive; the bytes collected so far are never
        // delivered.
        inSystemExclusive = false;
        dataCount = 0;
        awaitingData = false;
        // A tune request has no data and cancels running status.
        if (status == 0xf6) {
            runningStatus = 0;
            post(() -> listener.onMidiTuneRequest(sender));
            return;
        }
        // F4 and F5 also land here with no data expected; a data byte after one of them completes
        // a message that deliver ignores.
        runningStatus = status;
        awaitingData = needsData(status);
    }

    private void onDataByte(int value) {
        if (inSystemExclusive) {
            systemExclusive.write(value);
            return;
        }
        if (runningStatus == 0) {
            // data without a status: nothing to attach it to
            return;
        }
        // dataLength never exceeds 2, so the index stays within data.
        data[dataCount++] = value;
        if (dataCount < dataLength(runningStatus)) {
            awaitingData = true;
            return;
        }
        // Running status is kept, so 90 3C 64 3E 64 gives two note-ons from a single status byte.
        dataCount = 0;
        awaitingData = false;
        dispatch(runningStatus, data[0], data[1]);
        // system common messages do not take part in running status
        if (runningStatus >= 0xf0) {
            runningStatus = 0;
        }
    }

    /**
     * Queues an event of the packet; without a listener there is nobody to tell.
     */
    private void post(Runnable event) {
        if (listener != null) {
            packetEvents.add(event);
        }
    }

    private void onRealTime(final int status) {
        // Queued with the packet's other events, so they keep their order within the packet.
        post(() -> deliverRealTime(status));
    }

    private void deliverRealTime(int status) {
        switch (status) {
            case 0xf8:
                listener.onMidiTimingClock(sender);
                break;
            case 0xfa:
                listener.onMidiStart(sender);
                break;
            case 0xfb:
                listener.onMidiContinue(sender);
                break;
            case 0xfc:
                listener.onMidiStop(sender);
                break;
            case 0xfe:
                listener.onMidiActiveSensing(sender);
                break;
            case 0xff:
                listener.onMidiReset(sender);
                break;
        }
    }

    private void dispatch(final int status, final int data1, final int data2) {
        // Captured now, because later stamps in the packet overwrite messageTime before the events
        // run.
        final long stamp = messageTime;
        post(() -> deliver(status, data1, data2, stamp));
    }

    private void deliver(int status, int data1, int data2, long stamp) {
        // Low nibble, 0 to 15; for the F0 system messages it is not a channel.
        int channel = status & 0x0f;
        switch (status & 0xf0) {
            case 0x80:
                listener.onMidiNoteOff(sender, channel, data1, data2);
                listener.onMidiNoteOffWithTimeStamp(sender, channel, data1, data2, timeOf(stamp));
                break;
            case 0x90:
                // velocity 0 is a note off
                if (data2 == 0) {
                    listener.onMidiNoteOff(sender, channel, data1, data2);
                    listener.onMidiNoteOffWithTimeStamp(sender, channel, data1, data2, timeOf(stamp));
                } else {
                    listener.onMidiNoteOn(sender, channel, data1, data2);
                    listener.onMidiNoteOnWithTimeStamp(sender, channel, data1, data2, timeOf(stamp));
                }
                break;
            case 0xa0:
                listener.onMidiPolyphonicAftertouch(sender, channel, data1, data2);
                break;
            case 0xb0:
                listener.onMidiControlChange(sender, channel, data1, data2);
                // The listener sees the raw control change first; the RPN/NRPN tracker may then
                // report a parameter as well.
                onControlChange(channel, data1, data2);
                break;
            case 0xc0:
                listener.onMidiProgramChange(sender, channel, data1);
                break;
            case 0xd0:
                listener.onMidiChannelAftertouch(sender, channel, data1);
                break;
            case 0xe0:
                // 14-bit value with the LSB first: data1 0 and data2 64 give 8192, the centre.
                listener.onMidiPitchWheel(sender, channel, data1 | (data2 << 7));
                break;
            case 0xf0:
                switch (status) {
                    case 0xf1:
                        listener.onMidiTimeCodeQuarterFrame(sender, data1);
                        break;
                    case 0xf2:
                        // Built the same way as the pitch wheel value, with the LSB first.
                        listener.onMidiSongPositionPointer(sender, data1 | (data2 << 7));
                        break;
                    case 0xf3:
                        listener.onMidiSongSelect(sender, data1);
                        break;
                }
                break;
        }
    }

    /**
     * Controllers 101/100 (RPN) and 99/98 (NRPN) select a parameter; data entry 6 (MSB) and 38
     * (LSB) set its 14-bit value. RPN 127/127 is the null parameter and reports nothing.
     */
    private void onControlChange(int channel, int function, int value) {
        switch (function) {
            case 101:
                rpnMsb[channel] = value;
                nrpnSelected[channel] = false;
                break;
            case 100:
                rpnLsb[channel] = value;
                nrpnSelected[channel] = false;
                break;
            case 99:
                nrpnMsb[channel] = value;
                nrpnSelected[channel] = true;
                break;
            case 98:
                nrpnLsb[channel] = value;
                nrpnSelected[channel] = true;
                break;
            case 6:
                // Data entry MSB alone reports with an LSB of 0: MSB 2 gives 256, and a following
                // controller 38 with 5 gives 261.
                dataEntryMsb[channel] = value;
                reportParameter(channel, value << 7);
                break;
            case 38:
                reportParameter(channel, (dataEntryMsb[channel] << 7) | value);
                break;
        }
    }

    private void reportParameter(int channel, int value) {
        // An NRPN stays selected until controller 101 or 100 selects an RPN again; with RPN 0/0
        // and MSB 2, onRPNMessage reports parameter 0 with value 256.
        if (nrpnSelected[channel]) {
            listener.onNRPNMessage(sender, channel, (nrpnMsb[channel] << 7) | nrpnLsb[channel], value);
        } else if (rpnMsb[channel] != 0x7f || rpnLsb[channel] != 0x7f) {
            listener.onRPNMessage(sender, channel, (rpnMsb[channel] << 7) | rpnLsb[channel], value);
        }
    }
}
