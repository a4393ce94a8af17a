/*
 * Drives a record button, a play button and a timer label for one audio file path, switching
 * between recording with MediaRecorder and playback with MediaPlayer. Two flags, startRecording
 * and startPlaying, hold the idle-or-active state: each click runs the start or stop routine for
 * the current flag and then flips it. While either activity runs, a Handler reposts timerAction to
 * show elapsed time, and changes to recording state also ask an optional MainActionHelper to
 * re-evaluate. The owner calls attachUI to move the state onto recreated views, and onDestroy or
 * onUploadCancel to free the media objects.
 */
package com.cymelia.docushare.android.fragment.dialog;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.common.base.Preconditions;
import com.cymelia.docushare.android.R;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class RecordAudioState {

    /**
     * Only reports failures; this class releases the failed recorder or player itself.
     */
    public interface RecordAudioErrorListener {
        void onRecordAudioError();
        void onPlayAudioError();
    }

    /**
     * Called instead of recording when the file already exists; calling onOverwriteConfirmed
     * afterwards deletes the file and starts recording.
     */
    public interface OverwriteAudioListener {
        void onOverwriteAudio();
    }

    private static final String TAG = "RecordAudioState";
    /**
     * Passed to setMaxDuration, so the recorder raises MAX_DURATION_REACHED at this length; the
     * timer label is then set to exactly this value, which formats as 2:00:00.
     */
    private static final int MAX_DURATION_MS = 7200000;

    private final String filePath;
    /**
     * Same target as filePath: the File is used for exists and delete checks, the path string for
     * the recorder and the player.
     */
    private final File file;

    private Button recordBtn;
    private Button playBtn;
    private TextView timerView;
    /**
     * Optional and null until setMainActionHelper is called; every use is null-checked.
     */
    private MainActionHelper mainActionHelper;

    /**
     * Non-null only while a recording runs; every stop path releases it and sets it back to null.
     */
    private MediaRecorder recorder;
    /**
     * Non-null only while playback runs; it is released and nulled on completion, on a stop click,
     * when recording is toggled and in releaseResources.
     */
    private MediaPlayer player;
    private final RecordAudioErrorListener errorListener;
    private final OverwriteAudioListener overwriteListener;

    // true while idle, i.e. the next click starts playing / recording
    private boolean startPlaying = true;
    private boolean startRecording = true;

    /**
     * Wall-clock time at which the timer last started; timerAction subtracts it from the current
     * time.
     */
    private long startedAt;

    int YOUR_REQUEST_CODE = 200;

    // updates the elapsed time shown in the timer view
    private Runnable timerAction = new Runnable() {
        // Reposts itself every 200 ms, so the chain continues until stopTimer removes the pending
        // post.
        public void run() {
            timerView.setText(formatDuration(System.currentTimeMillis() - startedAt));
            handler.postDelayed(timerAction, 200);
        }
    };

    private View.OnClickListener recordBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Starting over an existing file is handed to the overwrite listener; nothing else
            // changes until onOverwriteConfirmed deletes the file and repeats this click.
            if (startRecording && file.exists()) {
                overwriteListener.onOverwriteAudio();
            } else {
                // If preparing the recorder fails, startRecording() sets the flag to false before
                // returning, so this flip brings it back to true and the button stays idle.
                onRecord(startRecording);
                startRecording = !startRecording;
                refreshRecordBtn();
                if (!startPlaying) { // Is playing, then stop playback and update UI
                    if (player != null) {
                        player.release();
                        player = null;
                    }
                    startPlaying = true;
                    refreshPlayBtn();
                }
                // The play button is usable only while idle: after a start click the flag is false
                // and disables it; after a stop click it is true and allows playback of the new
                // file.
                playBtn.setEnabled(startRecording);
                if (mainActionHelper != null) {
                    mainActionHelper.evaluateState();
                }
            }
        }
    };

    private View.OnClickListener playBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Same pattern as recording: a failed prepare in startPlaying() pre-sets the flag to
            // false, so this flip leaves it true and the button shows start again.
            onPlay(startPlaying);
            startPlaying = !startPlaying;
            refreshPlayBtn();
        }
    };

    /**
     * Created during construction, so it posts to the looper of the constructing thread;
     * timerAction updates a view, so that thread must own the views.
     */
    private Handler handler = new Handler();

    /**
     * Wires the click listeners and enables playback only if a file already exists at filePath.
     * checkNotNull throws NullPointerException for a null listener, after the buttons have already
     * received their listeners.
     */
    public RecordAudioState(Button recordBtn, Button playBtn, String filePath, //
                            RecordAudioErrorListener listener,
                            OverwriteAudioListener overwriteListener,
                            TextView timerView) {

        this.recordBtn = recordBtn;
        this.playBtn = playBtn;

        this.filePath = filePath;
        this.file = new File(filePath);

        recordBtn.setOnClickListener(recordBtnListener);
        playBtn.setOnClickListener(playBtnListener);

        playBtn.setEnabled(file.exists());

        this.timerView = timerView;
        this.timerView.setText(formatDuration(0));
        this.errorListener = Preconditions.checkNotNull(listener);
        this.overwriteListener = Preconditions.checkNotNull(overwriteListener);
    }

    public void setMainActionHelper(MainActionHelper mainActionHelper) {
        this.mainActionHelper = mainActionHelper;
    }

    /**
     * Moves this state onto new views while the recorder, player and flags stay as they are, so an
     * ongoing recording or playback continues. The old views lose their listeners, the new timer
     * copies the old text, and the button backgrounds are redrawn from the flags.
     */
    public void attachUI(Button recordBtn, Button playBtn, TextView timerView) {

        // Unregister the listeners from the old views
        if (this.recordBtn != null) {
            this.recordBtn.setOnClickListener(null);
        }
        // Records whether the old play button was disabled; that includes a button disabled by the
        // constructor because no file existed yet, not only one disabled during recording.
        boolean clone2 = false;
        if (this.playBtn != null) {
            this.playBtn.setOnClickListener(null);
            clone2 = !this.playBtn.isEnabled();
        }

        // clone the timer
        timerView.setText(this.timerView.getText());
        this.timerView = timerView;

        this.recordBtn = recordBtn;
        this.playBtn = playBtn;

        // register the listeners on the new views
        recordBtn.setOnClickListener(recordBtnListener);
        playBtn.setOnClickListener(playBtnListener);

        refreshPlayBtn();
        refreshRecordBtn();

        // A play button that was disabled stays disabled; otherwise it follows the recording flag,
        // as in the record click handler.
        if (clone2) {
            playBtn.setEnabled(false);
        } else {
            playBtn.setEnabled(startRecording);
        }
    }

    public void onOverwriteConfirmed() {

        // After deletion file.exists() is false, so the simulated click skips the overwrite prompt
        // and starts recording directly.
        if (file.exists()) {
            file.delete();
        }

        // Simulate the action as if we clicked
        recordBtnListener.onClick(recordBtn);
    }

    public boolean isRecording() {
        // startRecording is true while idle, so its negation reports an active recording.
        return !startRecording;
    }

    /**
     *  Cancelled on File Uploading, so End Recording / Playback (if any),
     *  + discard created temporary file.
     */
    public void onUploadCancel() {
        Log.d(TAG, "onUploadCancel");
        releaseResources();
        // Deleted only after the recorder has been released.
        if (file.exists()) {
            file.delete();
        }
    }

    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        releaseResources();
    }

    /**
     * Unlike the stop routines, it leaves the flags and button backgrounds untouched; it only
     * stops the timer and frees whichever media objects exist.
     */
    private void releaseResources() {
        // stop timer in both cases, recorder & player or recorder
        stopTimer();

        if (recorder != null) {
            try {
                // stop() throws IllegalStateException when the object is not in a started state;
                // the exception is swallowed so that release() still runs.
                recorder.stop();
            } catch (IllegalStateException e) {
                // ignore this one
            }

            recorder.release();
            recorder = null;
        }

        if (player != null) {
            try {
                player.stop();
            } catch (IllegalStateException e) {
                // ignore this one
            }

            player.release();
            player = null;
        }
    }

    private void onRecord(boolean start) {

        Log.d(TAG, "onRecord: start = " + start);

        if (start) {
            startRecording();
        } else {
            stopRecording();
        }
    }

    private void onPlay(boolean start) {

        Log.d(TAG, "onPlay: start = " + start);

        if (start) {
            startPlaying();
        } else {
            stopPlaying();
        }
    }

    private void startPlaying() {
        player = new MediaPlayer();
        try {
            player.setDataSource(filePath);
            // prepare() is synchronous and runs on the calling thread before playback starts.
            player.prepare();
        } catch (IOException e) {
            Log.e(TAG, "MediaPlayer.prepare() failed", e);
            errorListener.onPlayAudioError();
            player.release();
            player = null;
            // Pre-set to false so the flip in playBtnListener turns it back to true.
            startPlaying = false;
            return;
        }

        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer client, int what, int extra) {

                Log.e(TAG, "MediaPlayer.onError: what = " + what
                        + ", extra = " + extra);

                errorListener.onPlayAudioError();

                return false;   // return false, so that client invokes OnCompletionListener
            }
        });

        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer client) {
                // Runs at the end of the audio, and also after an error because onError returns
                // false; it undoes startPlaying and resets the button without a click.
                stopTimer();
                player.release();
                player = null;
                startPlaying = true;
                refreshPlayBtn();
            }
        });

        startTimer();
        player.start();
    }

    private void stopPlaying() {
        stopTimer();
        player.release();
        player = null;
    }

    private void startRecording() {

        if (file.exists()) {
            // The old recording is removed before the recorder opens the same path.
            file.delete();
        }

        recorder = new MediaRecorder();
        // Follows MediaRecorder's required order: audio source, then output format, then output
        // file and encoder, and prepare() last.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        recorder.setOutputFile(filePath);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setMaxDuration(MAX_DURATION_MS);  // 2h = 7200 s

        try {
            recorder.prepare();
        } catch (IOException e) {
            Log.e(TAG, "MediaRecorder.prepare() failed", e);
            errorListener.onRecordAudioError();
            recorder.release();
            recorder = null;
            // Same pre-set as in startPlaying, so the click handler's flip returns the flag to
            // true.
            startRecording = false;
            return;
        }

        recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder client, int what, int extra) {
                // No click handler runs here, so the flag, record button, play button and helper
                // are reset before the recorder is stopped.
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {

                    Log.d(TAG, "MediaRecorder.onInfo: max duration reached");

                    startRecording = true;
                    refreshRecordBtn();
                    playBtn.setEnabled(true);
                    if (mainActionHelper != null) {
                        mainActionHelper.evaluateState();
                    }

                    stopRecording();
                    // stopTimer left the label at its last 200 ms tick, so it is set to the full
                    // limit, 2:00:00.
                    timerView.setText(formatDuration(MAX_DURATION_MS));
                } else {
                    Log.d(TAG, "MediaRecorder.onInfo: what = " + what
                            + ", extra = " + extra);
                }
            }
        });

        recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
            @Override
            public void onError(MediaRecorder client, int what, int extra) {
                Log.e(TAG, "MediaRecorder.onError: what = " + what
                        + ", extra = " + extra);

                // Resets the same UI state as the max-duration path, then releases the recorder
                // and reports the failure.
                startRecording = true;
                refreshRecordBtn();
                playBtn.setEnabled(true);
                if (mainActionHelper != null) {
                    mainActionHelper.evaluateState();
                }

                stopRecording();
                errorListener.onRecordAudioError();
            }
        });

        startTimer();
        recorder.start();
    }

    private void stopRecording() {
        stopTimer();
        // stop() throws if no data was captured yet or the recorder is in its error state.
        // It is ignored so that release() still runs.
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            Log.e(TAG, "MediaRecorder.stop() failed", e);
        }
        recorder.release();
        recorder = null;
    }

    private void startTimer() {
        // Removing any pending post first keeps a single timerAction chain, so repeated starts do
        // not multiply the updates.
        stopTimer();
        startedAt = System.currentTimeMillis();
        handler.post(timerAction);
    }

    private void stopTimer() {
        // Only removes pending posts; the label keeps its last text.
        handler.removeCallbacks(timerAction);
    }

    private void refreshPlayBtn() {
        if (startPlaying) {
            playBtn.setBackgroundResource(R.drawable.btn_audio_playback_start);
        } else {
            playBtn.setBackgroundResource(R.drawable.btn_audio_playback_stop);
        }
    }

    private void refreshRecordBtn() {
        if (startRecording) {
            recordBtn.setBackgroundResource(R.drawable.btn_audio_record_start);
        } else {
            recordBtn.setBackgroundResource(R.drawable.btn_audio_record_stop);
        }
    }

    // "H:MM:SS"
    private String formatDuration(long millis) {

        // Hours are taken off first, then minutes from the remainder, then seconds; leftover
        // milliseconds are dropped. Example: 3,723,500 ms gives 1 h with 123,500 ms left, then 2
        // min with 3,500 ms left, then 3 s, so "1:02:03". Hours are neither padded nor capped, so
        // 36,000,000 ms gives "10:00:00".
        long hours = TimeUnit.HOURS.convert(millis, TimeUnit.MILLISECONDS);
        millis -= TimeUnit.HOURS.toMillis(hours);

        long minutes = TimeUnit.MINUTES.convert(millis, TimeUnit.MILLISECONDS);
        millis -= TimeUnit.MINUTES.toMillis(minutes);

        long seconds = TimeUnit.SECONDS.convert(millis, TimeUnit.MILLISECONDS);

        StringBuilder sb = new StringBuilder();
        sb.append(hours).append(":");
        if (minutes < 10) { // ensures minute is displayed with two digit (e.g. 09 instead of 9)
            sb.append("0");
        }
        sb.append(minutes).append(":");
        // Seconds are padded the same way, so 5 s shows as "05".
        if (seconds < 10) {
            sb.append("0");
        }
        sb.append(seconds);

        return sb.toString();
    }
}
