/*
 * Plays the synthesized audio of a list of notes one after another, in an endless loop, as a
 * foreground service. onStartCommand takes the notes and settings from the intent, posts the
 * notification and starts mSubliminalPlayRunnable. That runnable frees the last sample, takes the
 * next note id from a wrapping iterator and loads that note's file. The load-complete listener
 * plays the sample and schedules the next run 5000 ms later, while a missing file leads to a retry
 * after 5000 ms. soundSample ties each load to its callback.
 */
package com.daldenor.daldenor;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class AudioSubliminalsService extends Service {
    /**
     * Main-thread handler that schedules each next cycle.
     */
    private Handler mHandler = new Handler();
    /**
     * Set in onStartCommand; iterator walks it, and getNextId resets iterator when it reaches the
     * end.
     */
    List<Note> allAudiableNotes;
    Iterator<Note> iterator;
    SoundPool soundPool;
    int soundSample;
    private SettingsSubliminal settingsSubliminal = new SettingsSubliminal();

    @Override
    public void onCreate() {
        super.onCreate();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .build();
            soundPool = new SoundPool.Builder()
                    .setMaxStreams(6)
                    .setAudioAttributes(audioAttributes)
                    .build();
        } else {
            soundPool= new SoundPool(6, AudioManager.STREAM_MUSIC,0);
        }

        // Loads complete asynchronously, so playback and the next 5000 ms delay start here rather
        // than in the runnable. The gap between notes is therefore that delay plus the load time.
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId,int status) {
                // A load from before a repeated start must not run a second cycle.
                if (sampleId != soundSample) {
                    return;
                }
                // Left and right volume come from the settings delivered with the start intent.
                soundPool.play(soundSample, settingsSubliminal.getVolumeLeft(), settingsSubliminal.getVolumeRight(), 0, 0, 1);
                mHandler.postDelayed(mSubliminalPlayRunnable, 5000);
            }
        });

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The list must not be empty, because getNextId calls next() on this iterator and that
        // throws on an empty list.
        allAudiableNotes = intent.getParcelableArrayListExtra("EXTRA_BUNDLE_LIST_OF_SUBLIMINALS_AUDIO123");
        iterator = allAudiableNotes.iterator();
        settingsSubliminal = intent.getParcelableExtra("EXTRA_PARCELABLE_SETTINGS");
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Notification notification = new NotificationCompat.Builder(this, App.CHANNEL_ID_AUDIO_SERVICE)
                .setContentTitle(App.NOTIFICATION_TITLE_AUDIO)
                .setContentText(App.NOTIFICATION_TEXT_AUDIO)
                .setSmallIcon(R.drawable.ic_volume_up)
                .setContentIntent(pendingIntent)
                .build();

        // Uses the audio channel that App creates at process start, and id 2, since the visual
        // service's notification has id 1.
        startForeground(2, notification);
        // A repeated start replaces the running cycle instead of adding a second one.
        stopRepeating();
        startRepeating();

        // If the process is killed, the system restarts the service with the same intent, so the
        // list and settings are read again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        stopRepeating();
        if (soundPool != null) {
            soundPool.release();
            soundPool=null;
        }
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs the first cycle at once on the calling thread; later cycles come from the handler.
     */
    public void startRepeating(){
        mSubliminalPlayRunnable.run();
    }

    /**
     * Cancels a scheduled run only; a load that has already started still completes.
     */
    public void stopRepeating(){
        mHandler.removeCallbacks(mSubliminalPlayRunnable);
    }

    private Runnable mSubliminalPlayRunnable = new Runnable() {
        @Override
        public void run() {
            // The last cycle's sample has played: free it so that the pool does not grow.
            soundPool.unload(soundSample);
            long item_id = getNextId();
            File destination_file = destinationFile(item_id);
            if (destination_file.exists()) {
                soundSample = soundPool.load(destination_file.getAbsolutePath(), 1);
            } else {
                // A note whose audio has not been written yet is skipped: nothing plays and the
                // next cycle runs after 5000 ms.
                mHandler.postDelayed(mSubliminalPlayRunnable, 5000);
            }
        }
    };

    private Runnable mSubliminalTextClearRunnable = new Runnable() {
        @Override
        public void run() {

        }
    };


    private File destinationFile(long index) {
        File storageDir = getExternalFilesDir(null);
        File destination = new File(storageDir.getAbsolutePath() + "/" + "audiomessages");
        if (!destination.exists()) {
            destination.mkdir();
        }
        String index_string = Long.toString(index); // index is the id of the note.
        return new File(destination, index_string + ".mp3");
    }

    /**
     * Returns the next note id and rewinds the iterator as soon as the last note is taken, so the
     * order wraps. For notes A, B, C it yields A, B, C, A, and so on, and a single note repeats
     * every time.
     */
    private long getNextId() {
        Note note = iterator.next();
        if(!iterator.hasNext()) {
            iterator = allAudiableNotes.iterator();
        }
        return note.getId();
    }

}
