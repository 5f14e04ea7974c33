/*
 * Grades a student's playing against a tutor's note stream. Notes from each source arrive through
 * onMidiNoteIn. Tutor notes are added on a private HandlerThread 500 ms later, and each batch then
 * queues evaluationRunnable on that same thread, which pairs recent unhit student notes with tutor
 * notes and marks both as hit. Registered UpdateListeners hear about each evaluation and each list
 * reset, and showResultDialog turns the hit flags into counts and a percentage grade. One shared
 * instance comes from instance(); stopAndRelease empties the lists and listeners, quits the worker
 * thread and drops the instance, so the next instance() call builds a new one with a fresh thread.
 */
package com.milador.musicplayalong.player;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.util.AlertDialogUtils;
import com.milador.musicplayalong.player.model.MidiNote;

import java.util.ArrayList;
import java.util.List;

class TutorManager {
    /**
     * Device ids accepted by onMidiNoteIn; any other id is ignored there.
     */
    static final int ID_DEVICE_TUTOR = 0;
    static final int ID_DEVICE_STUDENT = 1;

    /**
     * Mode values reported by getMode; switching mode through setMode1 or setModeOff also clears
     * both note lists.
     */
    static final int MODE_OFF = 0;
    static final int MODE_1 = 1;

    /**
     * Each list is guarded by locking on the list object itself, because the worker thread and the
     * callers of onMidiNoteIn and resetMidiNoteList touch them from different threads.
     */
    private final List<MidiNote> tutorMidiNoteList = new ArrayList<>();
    private final List<MidiNote> studentMidiNoteList = new ArrayList<>();
    /**
     * Callback type with an empty default that subclasses override. It runs on the worker thread
     * after an evaluation, or on the caller's thread after a reset.
     */
    static class UpdateListener {
        void onEvaluationUpdate(){};
    }
    private final List<UpdateListener> updateListenerList = new ArrayList<>();

    private HandlerThread workerThread;
    private Handler workerHandler;

    /**
     * Results of the last calculateResult call; they keep their previous values until
     * showResultDialog runs again.
     */
    private int totalNote;
    private int missingNote;
    private int missingNoteLeftHand;
    private int missingNoteRightHand;
    private float grade;

    private int mode;

    /**
     * Match windows set by setEvaluationRange: the timestamp window in milliseconds around a tutor
     * note, and the duration window, which is that value times 1000.
     */
    private int timeStampEvaluationRangeMillis;
    private int durationEvaluationRangeMillis;

    private static TutorManager INSTANCE;
    /**
     * Creates the shared instance on first use, which also starts the worker thread.
     */
    public static TutorManager instance() {
        if (INSTANCE == null) {
            INSTANCE = new TutorManager();
        }
        return INSTANCE;
    }

    private TutorManager() {
        mode = MODE_OFF;
        // Starts with the windows for 100 bpm, that is 300 ms, until setBPM is called.
        setEvaluationRange(100);
        workerThread = new HandlerThread("Tutor manager worker thread.");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    /**
     * Cleanup order matters: the lists are cleared first, which still notifies the current
     * listeners, then the listeners are removed, then pending delayed tutor batches and
     * evaluations are dropped before the looper quits.
     */
    public static void stopAndRelease() {
        if (INSTANCE != null) {
            INSTANCE.resetMidiNoteList();
            synchronized (INSTANCE.updateListenerList) {
                INSTANCE.updateListenerList.clear();
            }
            INSTANCE.workerHandler.removeCallbacksAndMessages(null);
            if (INSTANCE.workerThread != null) {
                INSTANCE.workerThread.quit();
            }
            INSTANCE = null;
        }
    }

    /**
     * Returns a snapshot copy of the tutor list; the MidiNote objects are shared, so their hit
     * flags are the live ones.
     */
    List<MidiNote> getEvaluationList() {
        List<MidiNote> result = new ArrayList<>();
        synchronized (tutorMidiNoteList) {
            if (tutorMidiNoteList.size() > 0) {
                result.addAll(tutorMidiNoteList);
            }
        }
        return result;
    }

    void setBPM(int bpm) {
        setEvaluationRange(bpm);
    }

    private void setEvaluationRange(int bpm) {
        // Zero bpm falls back to 100 to avoid dividing by zero. Examples: 60 bpm gives 15000/60 =
        // 250 ms, 100 bpm gives 30000/100 = 300 ms, 120 bpm gives 250 ms; with 300 ms the duration
        // window becomes 300000 ms.
        bpm = bpm == 0 ? 100 : bpm;
        // 分音評分(1/2, 1/4 ...)以bpm = 100為基礎
        if (bpm < 100) {
            timeStampEvaluationRangeMillis = 1500 * 10 / bpm;
        }
        else {
            timeStampEvaluationRangeMillis = 30000 / bpm;
        }
        durationEvaluationRangeMillis = timeStampEvaluationRangeMillis * 1000;
    }

    /**
     * Clears both lists under their own locks and then notifies listeners so they can show an
     * empty evaluation.
     */
    void resetMidiNoteList() {
        synchronized (tutorMidiNoteList) {
            tutorMidiNoteList.clear();
        }
        synchronized (studentMidiNoteList) {
            studentMidiNoteList.clear();
        }
        notifyEvaluationUpdate();
    }

    int getMode() {
        return mode;
    }

    void setMode1() {
        mode = MODE_1;
        resetMidiNoteList();
    }

    void setModeOff() {
        mode = MODE_OFF;
        resetMidiNoteList();
    }

    /**
     * Clears the hit flag on each incoming note first so a note object can be matched afresh.
     * Student notes are stored at once without evaluating; only a tutor batch, after its 500 ms
     * delay, triggers evaluation, so student notes arriving within that half second are already
     * stored when matching runs. The delayed runnable adds whatever noteList holds when it fires.
     */
    void onMidiNoteIn(int deviceId, final List<MidiNote> noteList) {
        for (MidiNote note : noteList) {
            note.setHit(false);
        }
        switch (deviceId) {
            case ID_DEVICE_TUTOR:
                workerHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (tutorMidiNoteList) {
                            tutorMidiNoteList.addAll(noteList);
                        }
                        // Posting rather than calling directly queues the evaluation behind any
                        // work already waiting on the worker thread.
                        workerHandler.post(evaluationRunnable);
                    }
                }, 500);
                break;
            case ID_DEVICE_STUDENT:
                synchronized (studentMidiNoteList) {
                    studentMidiNoteList.addAll(noteList);
                }
                break;
        }
    }

    /**
     * Runs only on the worker thread. It copies at most the last 10 notes of each list under their
     * locks and matches outside the locks; the copies hold the same MidiNote objects, so setHit
     * marks the stored notes. Each unhit student note takes the first unhit tutor note that fits
     * and then stops, so one note pairs with at most one other. Notes older than the last 10 are
     * not looked at again.
     */
    private Runnable evaluationRunnable = new Runnable() {
        @Override
        public void run() {
            List<MidiNote> sList;
            List<MidiNote> tList;
            synchronized (studentMidiNoteList) {
                int startIndex = Math.max(0, studentMidiNoteList.size() - 10);
                sList = new ArrayList<>(studentMidiNoteList.subList(startIndex, studentMidiNoteList.size()));
            }
            synchronized (tutorMidiNoteList) {
                int startIndex = Math.max(0, tutorMidiNoteList.size() - 10);
                tList = new ArrayList<>(tutorMidiNoteList.subList(startIndex, tutorMidiNoteList.size()));
            }
            for (MidiNote s : sList) {
                if (s.isHit()) {
                    continue;
                }
                // Match test: the student pitch equals the tutor's real pitch, the student
                // timestamp lies between the window below and the window plus 150 ms above the
                // tutor's, and the duration lies within the duration window of the tutor's real
                // duration. With a 300 ms window, a tutor note at 10000 accepts student timestamps
                // 9700 to 10450.
                for (MidiNote t : tList) {
                    if (t.isHit()) {
                        continue;
                    }
                    // tolerance = 150ms
                    if (s.getPitch() == t.getRealPitch() && (s.getTimeStamp() >= t.getTimeStamp() - timeStampEvaluationRangeMillis
                            && s.getTimeStamp() <= t.getTimeStamp() + timeStampEvaluationRangeMillis + 150)
                            && (s.getDurationMillis() >= t.getRealDurationMillis() - durationEvaluationRangeMillis
                            && s.getDurationMillis() <= t.getRealDurationMillis() + durationEvaluationRangeMillis)) {
                        t.setHit(true);
                        s.setHit(true);
                        break;
                    }
                }
            }
            // Listeners are notified even when nothing matched.
            notifyEvaluationUpdate();
        }
    };

    /**
     * Reads the tutor list under its lock. Example: 20 notes with 3 unhit gives 85.0. With no
     * tutor notes, 0f/0 makes the grade NaN.
     */
    private void calculateResult() {
        synchronized (tutorMidiNoteList) {
            // Counters are reset on every call, and each unhit tutor note adds to exactly one of
            // the three, so their sum below is the total number of misses.
            totalNote = tutorMidiNoteList.size();
            missingNoteLeftHand = 0;
            missingNoteRightHand = 0;
            missingNote = 0;
            for (MidiNote p : tutorMidiNoteList) {
                if (!p.isHit()) {
                    if (p.getHand() == MidiNote.ID_HAND_LEFT) {
                        ++missingNoteLeftHand;
                    }
                    else if (p.getHand() == MidiNote.ID_HAND_RIGHT) {
                        ++missingNoteRightHand;
                    }
                    else {
                        // Notes whose hand is neither left nor right count only toward the overall
                        // missing total.
                        ++missingNote;
                    }
                }
            }
        }
        grade = 1.0f - ((float)(missingNoteLeftHand + missingNoteRightHand + missingNote) / totalNote);
        // Scales the kept fraction to a percentage for display.
        grade = grade * 100.0f;
    }

    /**
     * Value from the last calculateResult; 0 if showResultDialog has not yet run on this instance.
     */
    float getGrade() {
        return grade;
    }

    /**
     * A listener already present, compared by equals, is not added a second time.
     */
    void addUpdateListener(UpdateListener listener) {
        synchronized (updateListenerList) {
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
    /**
     * Listeners run while the listener lock is held, on whichever thread called this method.
     */
    private void notifyEvaluationUpdate() {
        synchronized (updateListenerList) {
            for (UpdateListener listener : updateListenerList) {
                listener.onEvaluationUpdate();
            }
        }
    }

    @SuppressLint("DefaultLocale")
    Dialog showResultDialog(Context context, View.OnClickListener playAgainListener,
                            View.OnClickListener shareListener) {
        // Recomputes the counts and the grade from the current hit flags before building the
        // report.
        calculateResult();

        String resultText;
        // Title bands are 90 and up, 80, 70, 60 and below 60. A grade of 85 picks the second
        // title; a NaN grade fails every test and picks the last.
        if (grade >= 90) {
            resultText = context.getString(R.string.player_tutor_result_title_1);
        }
        else if (grade >= 80) {
            resultText = context.getString(R.string.player_tutor_result_title_2);
        }
        else if (grade >= 70) {
            resultText = context.getString(R.string.player_tutor_result_title_3);
        }
        else if (grade >= 60) {
            resultText = context.getString(R.string.player_tutor_result_title_4);
        }
        else {
            resultText = context.getString(R.string.player_tutor_result_title_5);
        }

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams")
        View reportLayout = inflater.inflate(R.layout.tutor_report_dialog, null);
        ((TextView)reportLayout.findViewById(R.id.total_note)).setText(
                context.getString(R.string.player_tutor_result_total_note, totalNote));
        // If any missed note has neither left nor right hand, only that hand-less miss count is
        // shown and the per-hand rows are hidden; otherwise the two per-hand counts are shown
        // instead.
        if (missingNote != 0) {
            reportLayout.findViewById(R.id.right_hand_note).setVisibility(View.GONE);
            reportLayout.findViewById(R.id.left_hand_note).setVisibility(View.GONE);
            reportLayout.findViewById(R.id.missing_note).setVisibility(View.VISIBLE);
            ((TextView)reportLayout.findViewById(R.id.missing_note)).setText(
                    context.getString(R.string.player_tutor_result_miss_note, missingNote));
        }
        else {
            reportLayout.findViewById(R.id.right_hand_note).setVisibility(View.VISIBLE);
            reportLayout.findViewById(R.id.left_hand_note).setVisibility(View.VISIBLE);
            reportLayout.findViewById(R.id.missing_note).setVisibility(View.GONE);
            ((TextView)reportLayout.findViewById(R.id.right_hand_note)).setText(
                    context.getString(R.string.player_tutor_result_miss_note_right_hand, missingNoteRightHand));
            ((TextView)reportLayout.findViewById(R.id.left_hand_note)).setText(
                    context.getString(R.string.player_tutor_result_miss_note_left_hand, missingNoteLeftHand));
        }

        // The grade is formatted with two decimals, so 85.0 becomes 85.00, and a percent sign is
        // appended after the localized text.
        String gradeString = context.getString(R.string.player_tutor_result_grade, String.format("%.2f", grade)) + "%";
        ((TextView)reportLayout.findViewById(R.id.grade)).setText(gradeString);

        // The review button gets no listener, while play again and share use the caller's
        // listeners; the created dialog is returned to the caller.
        return AlertDialogUtils.showDialog3Buttons(context,
                R.drawable.ic_popup_info, R.drawable.bg_popup_shiny,
                resultText, null, reportLayout,
                context.getString(R.string.player_tutor_button_play_again), playAgainListener,
                context.getString(R.string.player_tutor_button_review), null,
                context.getString(R.string.player_tutor_button_share), shareListener,
                true);
    }

    /**
     * Logs both lists; timestamps are taken modulo 10000 so only their last four digits, 0 to
     * 9999, appear.
     */
    void debugPrint() {
        synchronized (tutorMidiNoteList) {
            for (MidiNote note : tutorMidiNoteList) {
                Log.i("debug", "tutor note: "
                        + note.getPitch()
                        + ", time stamp = " + note.getTimeStamp() % 10000
                        + ", duration = " + note.getDurationMillis()
                        + (note.isHit() ? " HIT" : ""));
            }
        }
        synchronized (studentMidiNoteList) {
            for (MidiNote note : studentMidiNoteList) {
                Log.i("debug", "student note: "
                        + note.getPitch()
                        + ", time stamp = " + note.getTimeStamp() % 10000
                        + ", duration = " + note.getDurationMillis()
                        + (note.isHit() ? " HIT" : ""));
            }
        }
    }
}
