package com.milador.musicplayalong.player.model;

/**
 * Holds one note with its times in microseconds plus derived millisecond copies. The setters for
 * start time and duration keep the two units in step, by integer division, truncating.
 * getRealDurationMillis scales duration by the tempo, and getRealPitch adds the transpose offset.
 * hit and timeStamp are plain per-note state that callers set and read.
 */
public class MidiNote {

    /**
     * Values for the hand field.
     */
    public static final int ID_HAND_ALL = 0; // 雙手
    public static final int ID_HAND_LEFT = 1; // 左手
    public static final int ID_HAND_RIGHT = 2; // 右手

    private long startTime; // 微秒
    private long startTimeMillis; // 毫秒
    private long duration; // 微秒
    private long durationMillis; // 毫秒
    private int pitch;
    private int hand;
    private float strength;
    private long timeStamp;
    private boolean hit;
    private int transpose;
    private float tempo;

    public void setTempo(float tempo) {
        this.tempo = tempo;
    }

    public void setTranspose(int transpose) {
        this.transpose = transpose;
    }

    public boolean isHit() {
        return hit;
    }

    public void setHit(boolean hit) {
        this.hit = hit;
    }

    /**
     * Uses the unscaled duration, so tempo does not change the stop time. Start 1000 ms plus
     * duration 500 ms gives 1500.
     */
    public long getStopTimeMillis() {
        return startTimeMillis + getDurationMillis();
    }

    public long getDurationMillis() {
        return durationMillis;
    }

    public long getRealDurationMillis() {
        // Divides by tempo only when it is neither 0 nor 1, so an unset tempo avoids division by
        // zero. 2000 ms at tempo 2.0 gives 1000, and at tempo 0.5 gives 4000.
        if (tempo != 0 && tempo != 1) {
            return (long) (durationMillis / tempo);
        }
        return durationMillis;
    }

    public long getStartTimeMillis() {
        return startTimeMillis;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
        // Integer division truncates, so 1,500,999 µs becomes 1500 ms. Setting durationMillis any
        // other way would break this link.
        durationMillis = (duration / 1000);
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
        // Truncates the same way: a start of 999 µs gives 0 ms.
        startTimeMillis = (startTime / 1000);
    }

    public float getStrength() {
        return strength;
    }

    public void setStrength(float strength) {
        this.strength = strength;
    }

    public int getHand() {
        return hand;
    }

    public void setHand(int hand) {
        this.hand = hand;
    }

    public int getRealPitch() {
        // Pitch after transposition, for example 60 + 2 = 62. transpose defaults to 0, so by
        // default this equals getPitch.
        return pitch + transpose;
    }

    public int getPitch() {
        return pitch;
    }

    public void setPitch(int pitch) {
        this.pitch = pitch;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

}
