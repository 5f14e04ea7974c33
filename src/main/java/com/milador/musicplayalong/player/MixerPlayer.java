/*
 * Mixes several audio tracks and plays them, with per-track volume, pan and mute, tempo and pitch
 * changes, seeking, looping and an optional A–B range. A MixerDecoder feeds a native or a fallback
 * processor, which feeds an AudioTrack output. A dedicated thread runs process in a loop and
 * blocks on pauseLock while paused. Calls from other threads take pauseLock and then processLock,
 * always in that order, so they never interleave with a chunk being processed. Completion
 * callbacks go through a Handler made on the constructing thread.
 */
package com.milador.musicplayalong.player;

import android.net.Uri;
import android.os.Handler;

import com.milador.musicplayalong.common.appmodel.entity3.MusicMp3V3;

import java.util.ArrayList;
import java.util.List;

class MixerPlayer implements Runnable, SoundManager {
    private final Object processLock = new Object();
    private final Object pauseLock = new Object();

    private Thread thread;
    private Handler handler = new Handler();
    private MediaOutput output;
    private MediaProcessor processor;
    private MediaDecoder decoder;
    private SoundManager.OnCompletionListener completionListener;
    private int channels;
    private int samplingRate;
    private long duration;
    private long processTime;
    private long seekTime;
    private int transpose;
    private int a4InHz;
    private boolean sawEOS;
    private boolean reachStopTime;
    private volatile boolean paused;
    private volatile boolean finished;
    private boolean loop;
    private long audioDeviceDelay;
    private int a4RefInHz = 440;
    private boolean ready;   //构造时初始化是否成功

    private long playTimeA;
    private long playTimeB;



    /**
     * Builds one TrackInfo per track. Volume and pan are divided by 100, so 75 becomes 0.75 and
     * -50 becomes -0.5. If the decoder fails, the constructor returns early with ready false and
     * no thread, which initSound then reports. The decoder has to exist before the processor and
     * output, because each takes the previous stage as its source.
     */
    MixerPlayer(MusicInfo info) {
        ArrayList<MixerTrack.TrackInfo> trackList = new ArrayList<>();

        List<MusicMp3V3> musicList = info.getMusic();
        int volume, panport;
        for (int i = 0, len = musicList.size(); i < len; i++)
        {
            MusicMp3V3  music = musicList.get(i);
            MixerTrack.TrackInfo trackInfo = new MixerTrack.TrackInfo();
            //特殊字符需进行转码
            trackInfo.filePath = Uri.decode(music.getMp3File());
            trackInfo.enabled = music.isOn();
            volume = music.getVolume();
            trackInfo.volume = ((float)volume) / 100;
            panport = music.getPanport();
            trackInfo.pan = ((float)panport) / 100;

            trackList.add(trackInfo);
        }

        if (!initDecoder(trackList)) {
            return;
        }

        // The reference pitch is the song's own pitch, so setting the tune back to it gives no
        // pitch shift.
        a4RefInHz = info.getPitch();
        a4InHz = info.getPitch();

        initAudioProcessor(1f, 0);
        initAudioSink();

        // The thread starts paused and waits in pauseWait until play is called.
        paused = true;
        finished = false;

        playTimeA = -1;
        playTimeB = -1;


        this.thread = new Thread(this);
        this.thread.start();

        this.ready = true;
    }

    @Override
    public boolean initSound() {
       return ready;
    }

    @Override
    public void releaseMusic() {

    }

    @Override
    public void setMusicVolume(int nMusicIndex, float volume) {
        setVolume(nMusicIndex, volume);
    }

    @Override
    public float getMusicVolume(int nMusicIndex) {
        return getVolume(nMusicIndex);
    }

    @Override
    public void setPanport(int nMusicIndex, float panport) {
        setPan(nMusicIndex, panport);
    }

    @Override
    public boolean isLooping() {
        return loop;
    }

    @Override
    public void seekToAllMusic(int timeInSecond) {
        seek(timeInSecond * 1000);
    }

    @Override
    public void seekPlayTimeTo(long playTimeA, long playTimeB, long timeInSecond) {
        seekTo(playTimeA, playTimeB, timeInSecond * 1000L);
    }

    /**
     * The index is ignored, and every track reports the output's single audio session id.
     */
    @Override
    public int getSoundID(int nIndex) {
        return getSessionId();
    }

    @Override
    public void setMusicVolumeOn(int nIndex) {
        setEnabled(nIndex, true);
    }

    @Override
    public boolean isMusicVolumeOn(int nIndex) {
        return isEnabled(nIndex);
    }

    @Override
    public void setAllMusicOff() {
        setDisableAll();
    }

    @Override
    public void setMusicVolumeOff(int nIndex) {
        setEnabled(nIndex, false);
    }

    @Override
    public void playAllMusic() {
        play();
    }

    @Override
    public void pauseAllMusic() {
        pause();
    }

    @Override
    public void stopAllMusic() {
        // Without a thread, because the constructor failed, there is nothing to stop or join.
        if(!ready) return;
        stopAndRelease();
    }

    @Override
    public void setRepeat(boolean repeat) {
        this.loop = repeat;
    }

    @Override
    public boolean isRepeat() {
        return this.loop;
    }

    @Override
    public void setTune(int nMusicIndex, int tuneInHz) {
        this.a4InHz = tuneInHz;
        setPitchSemi();
    }

    @Override
    public int getTune(int nMusicIndex) {
        return this.a4InHz;
    }

    @Override
    public long getCurrent() {
        return getPlayingTime();
    }

    @Override
    public void setOnCompletionListener(SoundManager.OnCompletionListener listener) {
        this.completionListener = listener;
    }

    @Override
    public float getTempo() {
        return processor.getTempo();
    }

    @Override
    public void setTempo(float tempo) {
        setTempoSync(tempo);
    }

    @Override
    public boolean isProcessorEnabled() {
        return processor.isEnabled();
    }

    @Override
    public boolean isPlaying() {
        return !isPaused() && !isFinished();
    }

    /**
     * Returns the decoder duration divided by 1000.
     */
    @Override
    public long getDuration() {
        return duration / 1000L;
    }

    @Override
    public void setTranspose(int transpose) {
        this.transpose = transpose;
        setPitchSemi();
    }

    @Override
    public int getTranspose() {
        return this.transpose;
    }

    /**
     * A timeB of -1 means no B point, so the decoder's stop time becomes Long.MAX_VALUE. Otherwise
     * the stop time is timeB × 1000.
     */
    @Override
    public void setPlayTimeAB(long timeA, long timeB)
    {
       synchronized (this.pauseLock)
       {
            synchronized (this.processLock)
            {
                playTimeA = timeA;
                playTimeB = timeB;
                if(playTimeB == -1){
                    decoder.setStopTime(Long.MAX_VALUE);
                }else{
                    decoder.setStopTime(playTimeB * 1000L);
                }
            }
       }
    }

    @Override
    public void setAudioDeviceDelay(long delayInMilliSec) {
        this.audioDeviceDelay = delayInMilliSec;
    }

    /**
     * Any exception from process ends playback. Whichever way the loop ends, the three stages are
     * released on this thread, in processor, output, decoder order.
     */
    @Override
    public void run() {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        while (!this.finished) {
            try {
                process();
            } catch (Exception e) {
                e.printStackTrace();
                this.finished = true;
            }
        }

        try {
            processor.stopAndRelease();
            output.stopAndRelease();
            decoder.stopAndRelease();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isFinished() {
        return this.finished;
    }

    private boolean isPaused() {
        return this.paused;
    }

    /**
     * sawEOS and reachStopTime are cleared only by seek and seekTo. With looping on, the seek goes
     * to A (or to 0 when A is -1) and clears them. With looping off, the player pauses and, if
     * both flags are set, fires the callback twice.
     */
    private void process() {
        pauseWait();
        if (isFinished()) {
            return;
        }

        processChunk();

        if (!this.sawEOS && !this.reachStopTime) {
            return;
        }

        if (isLooping()) {
            if(playTimeA != -1){
                seek(playTimeA * 1000L);
            }else{
                seek(0L);
            }
        } else {
            pause();
            if (this.sawEOS) {
                onTrackEnd();
            }
            if (this.reachStopTime) {
                onStopTimeReached();
            }
        }
    }
    /**
     * An interruption cuts the sleep short, is printed and is otherwise ignored.
     */
    private void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch(InterruptedException e)
        {
            e.printStackTrace();
        }
    }
    /**
     * The wait is in a loop so the thread sleeps again after a wakeup while paused is still true.
     * Waiting releases pauseLock, which lets play take it and call notifyAll.
     */
    private void pauseWait() {
        synchronized (this.pauseLock) {
            while (isPaused()) {
                try {
                    this.pauseLock.wait();
                } catch (InterruptedException localInterruptedException) {
                }
            }
        }
    }

    /**
     * The processor's current time is added to seekTime, which treats it as time since the last
     * seek, when seek flushed the processor.
     */
    private void processChunk() {
        synchronized (this.processLock) {
            int status = output.process();
            if (status == MediaOutput.MEDIA_OUTPUT_EOS) {
                this.sawEOS = true;
            }
            if (status == MediaOutput.MEDIA_OUTPUT_STR) {
                this.reachStopTime = true;
            }
            this.processTime = (processor.getCurrentTime() + this.seekTime);
        }
    }

    private void onTrackEnd() {
        if (this.completionListener == null) {
            return;
        }

        this.handler.post(new Runnable() {
            @Override
            public void run() {
                completionListener.onCompletion(MixerPlayer.this);
            }

        });
    }

    private void onStopTimeReached(){
        if (this.completionListener == null) {
            return;
        }

        this.handler.post(new Runnable() {
            @Override
            public void run() {
                completionListener.onCompletion(MixerPlayer.this);
            }

        });
    }

    private int getSessionId() {
        return output.getAudioSessionId();
    }

    /**
     * Subtracts the audio still buffered, scaled by tempo, and the device delay. Example:
     * processTime 10000, buffer 200, tempo 1.5, delay 100 gives 10000 − 300 − 100 = 9600. The
     * result never drops below seekTime.
     */
    private long getPlayingTime() {
        float bufferSize = (float) output.getRemainingBufferDuration();
        long extra = (long)(bufferSize * processor.getTempo());
        long gross = processTime - extra - audioDeviceDelay;
        return Math.max(gross, seekTime);
    }

    private void setVolume(int index, float value) {
        synchronized (this.pauseLock) {
            synchronized (this.processLock) {
                decoder.setVolume(index, value);
            }
        }
    }

    private float getVolume(int index) {
        return decoder.getVolume(index);
    }

    private void setPan(int index, float pan) {
        synchronized (this.pauseLock) {
            synchronized (this.processLock) {
                decoder.setPan(index, pan);
            }
        }
    }

    private void setEnabled(int index, boolean enabled) {
        synchronized (this.pauseLock) {
            synchronized (this.processLock) {
                decoder.setEnabled(index, enabled);
            }
        }
    }

    private boolean isEnabled(int index) {
        return decoder.isEnabled(index);
    }

    private void setDisableAll() {
        synchronized (pauseLock) {
            synchronized (processLock) {
                for (int i = 0; i < decoder.getTrackCount(); i++) {
                    decoder.setEnabled(i, false);
                }
            }
        }
    }

    /**
     * The target is clamped to [0, duration], so -5 becomes 0. While playing, the output is paused
     * for 150 ms before it is flushed and restarted. Both locks are held throughout, so the audio
     * thread cannot push stale data in between.
     */
    private long seek(long seekTime) {
        seekTime = Math.min(Math.max(0L, seekTime), this.duration);
        synchronized (this.pauseLock) {
            synchronized (this.processLock) {
                if (isPlaying()) {
                    this.output.pause();
                    this.sleep(150L);
                    this.output.flush();
                    this.output.play();
                } else {
                    this.output.flush();
                }

                this.processor.flush();
                // The field holds the decoder's returned position divided by 1000, and processTime
                // restarts from it.
                this.seekTime = (this.decoder.seek(seekTime) / 1000L);
                this.processTime = this.seekTime;
                this.sawEOS = false;
                this.reachStopTime = false;
            }
        }
        return this.seekTime;
    }

    /**
     * Does the same work as setPlayTimeAB followed by seek, but under a single hold of both locks,
     * so the audio thread never sees the new range without the new position.
     */
    private long seekTo(long timeA, long timeB, long seekTime) {
        seekTime = Math.min(Math.max(0L, seekTime), this.duration);

        synchronized (this.pauseLock) {
            synchronized (this.processLock) {
                playTimeA = timeA;
                playTimeB = timeB;
                if(playTimeB == -1){
                    decoder.setStopTime(Long.MAX_VALUE);
                }else{
                    decoder.setStopTime(playTimeB * 1000L);
                }

                if (isPlaying()) {
                    this.output.pause();
                    this.sleep(150L);
                    this.output.flush();
                    this.output.play();
                } else {
                    this.output.flush();
                }

                this.processor.flush();
                this.seekTime = (this.decoder.seek(seekTime) / 1000L);
                this.processTime = this.seekTime;
                this.sawEOS = false;
                this.reachStopTime = false;
            }
        }
        return this.seekTime;
    }

    private void initAudioSink() {
        this.output = new AudioTrackMediaOutput(this.channels, this.samplingRate);
        this.output.setMediaSource(this.processor);
    }

    /**
     * Falls back to DummyProcessor when the native library is missing (UnsatisfiedLinkError) or
     * when the native processor reports a null version.
     */
    private void initAudioProcessor(float tempo, float pitch) {
        try {
            this.processor = new ZtxProcessor(tempo, pitch, this.decoder);
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }

        if (this.processor != null && this.processor.getVersion() == null) {
            this.processor = null;
        }

        if (this.processor == null) {
            this.processor = new DummyProcessor(tempo, pitch, this.decoder);
        }

        this.processor.setMediaSource(this.decoder);
    }

    private boolean initDecoder(ArrayList<MixerTrack.TrackInfo> trackList) {
        decoder = new MixerDecoder(trackList);
        if (!decoder.isReady()) {
            return false;
        }

        channels = decoder.getChannels();
        samplingRate = decoder.getSamplingRate();
        duration = decoder.getDuration();
        return true;
    }

    private void setPitchSemi() {
        // Combines the transpose with the tuning offset in semitones, 12·log2(a4/ref). Example:
        // transpose 2, a4 442, ref 440 gives 2 + 12·log2(1.004545) ≈ 2.0785. A 440→880 change adds
        // exactly 12.
        double transpose = this.transpose + Math.log((double) this.a4InHz / this.a4RefInHz) / Math.log(2) * 12;

        synchronized (this.pauseLock) {
            synchronized (this.processLock) {
                processor.setPitchSemi((float) transpose);
            }
        }
    }

    private void setTempoSync(float tempo) {
        synchronized (this.pauseLock) {
            synchronized (this.processLock) {
                processor.setTempo(tempo);
            }
        }
    }

    /**
     * paused is cleared and notifyAll is called while pauseLock is held, so the waiting thread
     * cannot miss the change.
     */
    private void play() {
        synchronized (this.pauseLock) {
            synchronized (this.processLock) {
                output.play();
            }
            this.paused = false;
            this.pauseLock.notifyAll();
        }


    }

    /**
     * No notify is needed because the audio thread blocks by itself at its next pauseWait.
     */
    private void pause() {
        synchronized (this.pauseLock) {
            synchronized (this.processLock) {
                output.pause();
            }
            this.paused = true;
        }
    }

    /**
     * finished is set before the wakeup, so the woken thread leaves its loop instead of
     * processing. join then waits until the thread has released every stage.
     */
    private void stopAndRelease() {
        this.finished = true;
        if (isPaused()) {
            play();
        }
        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
