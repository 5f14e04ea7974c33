/*
 * Queues usage records in a private file and uploads them in batches on a repeating alarm.
 * sendUseRecord appends a record to the file and arms the alarm, and each alarm broadcast reaches
 * onReceive, which calls upload. A successful upload removes the sent records from the file. Once
 * the file holds none, the alarm is cancelled and the connectivity receiver is disabled.
 * startUpload and stopUpload switch both on and off together. The file is the state shared between
 * calls and is rewritten in full on each save.
 */
package com.milador.musicplayalong;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.milador.musicplayalong.api.ResponseListener;
import com.milador.musicplayalong.api.SaveUseRecord;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class UseRecordManager extends BroadcastReceiver {
    /**
     * Eight hours between alarm deliveries, which is 28,800,000 ms.
     */
    private final static long UPLOAD_INTERVAL_MILLIS = 8 * AlarmManager.INTERVAL_HOUR;
    private final static long UPLOAD_INTERVAL_MILLIS_DEBUG = 60000L;
    private final static String USE_RECORD_FILE_NAME = "UseRecordList.txt";
    private final static String TAG = "UseRecordManager";

    /**
     * Set only by the Context constructor. sendUseRecord uses it, while upload and onReceive take
     * their context as an argument.
     */
    private Context mContext;

    /**
     * No-argument constructor, used when the system creates the receiver to deliver a broadcast.
     */
    public UseRecordManager() {
    }

    public UseRecordManager(Context context) {
        mContext = context;
    }

    /**
     * Read-modify-write of the whole file: load, append, save, then make sure the alarm exists.
     */
    public void sendUseRecord(UseRecord record) {
        ArrayList<UseRecord> list = loadRecord(mContext);
        list.add(record);
        saveRecord(mContext, list);
        startUpload(mContext);
    }

    public void upload(final Context context) {
        final ArrayList<UseRecord> list = loadRecord(context);
        // With nothing queued there is nothing to repeat, so the alarm is cancelled here.
        if (list.isEmpty() == true) {
            Log.i(TAG, "upload record list empty");
            stopUpload(context);
            return;
        }
        // indexOf returns the first match, so identical records log the same index.
        for (UseRecord record : list)
            Log.i(TAG, "upload  record[" + list.indexOf(record) + "]: " + record.getValue() + ", " + record.getDate());

        final UserProfile profile = new UserProfile();
        // Profile loading completes through a callback. If the user is not logged in, the records
        // stay on file for a later alarm.
        profile.loadData(context, new UserProfile.OnDataReadyListener() {
            @Override
            public void onDataReady(Object data) {
                if (profile.isLogin() == false) return;

                SaveUseRecord request = new SaveUseRecord(context, profile.getTokenID(), list);
                request.request(new ResponseListener() {
                    @Override
                    public void onResult(int responseCode) {
                        // Only code 0 counts as success. The sent records are removed only then, so a
                        // failed upload keeps the records for the next attempt.
                        if (responseCode == 0) {
                            Log.i(TAG, "upload use record success");
                            // Reloads the file instead of reusing list, because records may be
                            // added between sending and the response; only the sent ones are
                            // removed.
                            ArrayList<UseRecord> current = loadRecord(context);
                            for (UseRecord sent : list) {
                                // Each sent record removes one matching line, compared by text.
                                // For example, two identical records sent while three identical
                                // lines are on file remove two and leave one.
                                for (int i = 0; i < current.size(); i++) {
                                    if (current.get(i).toString().equals(sent.toString())) {
                                        current.remove(i);
                                        break;
                                    }
                                }
                            }
                            if (current.isEmpty()) {
                                // Deleting the file and cancelling the alarm together keeps them
                                // in step, so the next sendUseRecord recreates both.
                                clearRecord(context);
                                stopUpload(context);
                            } else {
                                saveRecord(context, current);
                            }
                        } else {
                            Log.i(TAG, "upload use record fail: " + responseCode);
                        }
                    }
                });
            }

            @Override
            public void onError(int errorCode) {

            }
        });
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive action = " + intent.getAction());
        upload(context);
    }

    private void clearRecord(Context context) {
        File file = context.getFileStreamPath(USE_RECORD_FILE_NAME);
        if (file.exists())
            file.delete();
    }

    private ArrayList<UseRecord> loadRecord(Context context) {
        ArrayList<UseRecord> list = new ArrayList<UseRecord>();
        try {
            // A missing file gives FileNotFoundException and yields an empty list, which is the
            // usual state after clearRecord.
            InputStream inputStream = context.openFileInput(USE_RECORD_FILE_NAME);
            if ( inputStream != null ) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString;
                // Reading stops at end of file or at the first empty line.
                while ((receiveString = bufferedReader.readLine()) != null && !TextUtils.isEmpty(receiveString)) {
                    UseRecord record = new UseRecord(receiveString);
                    list.add(record);
                }
                inputStream.close();
            }
        }
        catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e.toString());
        }
        catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
        }
        return list;
    }

    private void saveRecord(Context context, ArrayList<UseRecord> list) {
        try {
            // MODE_PRIVATE overwrites the file with the full list every time.
            OutputStreamWriter out = new OutputStreamWriter(context.openFileOutput(USE_RECORD_FILE_NAME, Context.MODE_PRIVATE));
            for (UseRecord record : list)
                out.write(record.toString() + System.getProperty("line.separator"));
            out.close();
        }
        catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    public static void startUpload(Context context) {
        Intent intent = new Intent(context, UseRecordManager.class);

        // FLAG_NO_CREATE returns null when no matching pending intent exists. That is how repeated
        // calls avoid rescheduling: only a call that finds none sets the alarm.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
        if (pi == null)
        {
            pi = PendingIntent.getBroadcast(context, 0, intent, 0);
            Log.d(TAG, "New SaveUseRecord created");
            AlarmManager alarmMgr =  (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The first delivery is immediate, then one every eight hours of elapsed time since
            // boot. ELAPSED_REALTIME does not wake the device, so a delivery due while it sleeps
            // waits until it wakes.
            alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), UPLOAD_INTERVAL_MILLIS, pi);
        }
        else
        {
            Log.d(TAG, "SaveUseRecord exist!");
        }

        // enable receiver to listen for connectivity changes
        ComponentName receiver = new ComponentName(context, ConnectivityChangeReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    public static void stopUpload(Context context) {
        Intent intent = new Intent(context, UseRecordManager.class);
        // Flags 0 fetches the existing pending intent, or creates one, so the cancel below targets
        // the same alarm.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmMgr =  (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(pi);
        // Cancelling the pending intent itself makes the next FLAG_NO_CREATE lookup in startUpload
        // return null, so a later start schedules afresh.
        pi.cancel();

        // disable receiver to ignore connectivity changes
        ComponentName receiver = new ComponentName(context, ConnectivityChangeReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }
}
