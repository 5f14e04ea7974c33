/*
 * Tests BleMidiParser with a stub device and a listener that records each callback as a short
 * string. Note on and off callbacks also record their time stamps. Each test feeds raw packets to
 * parse and compares the events, and where it matters the gaps between time stamps.
 */
package com.milador.musicplayalong.player.Midi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * MIDI over Bluetooth LE packets as keyboards send them: header and time stamp bytes, running
 * status, velocity-0 note offs, 13-bit time stamps and system exclusive split over packets.
 */
public class BleMidiParserTest {
    /**
     * One string per callback, in the order the parser calls them.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Time stamps of note on and note off only, in the same order as those events.
     */
    private final List<Long> times = new ArrayList<>();
    private BleMidiParser parser;

    /**
     * Takes ints so values like 0x80 can be written without casts; each is cut to its low byte.
     */
    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    @Before
    public void setUp() {
        // A fixed stub device; the parser passes it back in every callback.
        BleMidiInputDevice device = new BleMidiInputDevice() {
            public String getName() {
                return "Keys";
            }

            public String getAddress() {
                return "00:11:22:33:44:55";
            }
        };
        parser = new BleMidiParser(device);
        parser.setMidiInputEventListener(new BleMidiInputEventListener() {
            @Override
            public void onMidiNoteOnWithTimeStamp(BleMidiInputDevice d, int channel, int note, int velocity, long timeStamp) {
                events.add("on " + channel + " " + note + " " + velocity);
                times.add(timeStamp);
            }

            @Override
            public void onMidiNoteOffWithTimeStamp(BleMidiInputDevice d, int channel, int note, int velocity, long timeStamp) {
                events.add("off " + channel + " " + note);
                times.add(timeStamp);
            }

            @Override
            public void onMidiControlChange(BleMidiInputDevice d, int channel, int function, int value) {
                events.add("cc " + function + " " + value);
            }

            @Override
            public void onMidiTimingClock(BleMidiInputDevice d) {
                events.add("clock");
            }

            @Override
            public void onMidiSystemExclusive(BleMidiInputDevice d, byte[] message) {
                events.add("sysex");
                // Every system exclusive message in these tests must be exactly these bytes, start
                // and end markers included.
                assertArrayEquals(bytes(0xF0, 0x43, 0x12, 0x00, 0x07, 0xF7), message);
            }
        });
    }

    @Test
    public void runningStatusAndVelocityZeroNoteOff() {
        // header, ts, note on ch 2 C4 100, E4 90 in running status, ts, C4 velocity 0, ts, CC 64
        parser.parse(bytes(0x80, 0x81, 0x92, 60, 100, 64, 90, 0x82, 60, 0, 0x83, 0xB2, 64, 127));

        assertEquals(List.of("on 2 60 100", "on 2 64 90", "off 2 60", "cc 64 127"), events);
    }

    @Test
    public void timeStampsKeepTheGapsOfTheDevice() throws InterruptedException {
        // 10 ms, then 60 ms, then the low part runs over (0x7F -> 0x05): 127 + 6 = 133 ms
        parser.parse(bytes(0x80, 0x8A, 0x90, 60, 100, 0xBC, 0x80, 60, 0, 0xFF, 0x90, 62, 80));
        // The real 20 ms pause must not show in the gaps, which come from the device's time
        // stamps.
        Thread.sleep(20);
        // This header's low bits carry the high part of the stamp: 1 * 128 + 5 = 133, which is 6
        // after 127.
        parser.parse(bytes(0x81, 0x85, 0x80, 62, 0));

        assertEquals(4, times.size());
        assertEquals(50, times.get(1) - times.get(0));
        assertEquals(127 - 60, times.get(2) - times.get(1));
        assertEquals(6, times.get(3) - times.get(2));
        // The stamps must still be near the wall clock, within 9 s.
        assertTrue(Math.abs(System.currentTimeMillis() - times.get(3)) < 9000);
    }

    @Test
    public void systemExclusiveAcrossPacketsWithClockInside() {
        // Starts a system exclusive message with 0x43 and 0x12 and leaves it open at the end of
        // the packet.
        parser.parse(bytes(0x80, 0x80, 0xF0, 0x43, 0x12));
        // continuation packet: data without a time stamp, a timing clock, then ts and the end
        parser.parse(bytes(0x80, 0x00, 0x81, 0xF8, 0x07, 0x82, 0xF7, 0x83, 0x90, 60, 1));

        // The clock comes out as soon as it is read, before the system exclusive message it
        // interrupts ends.
        assertEquals(List.of("clock", "sysex", "on 0 60 1"), events);
    }
}
