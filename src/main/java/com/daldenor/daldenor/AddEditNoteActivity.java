/*
 * Shows a form that creates a note or, when started with EXTRA_ID, edits one. On save it stores
 * the note through AddEditNoteViewModel and has TextToSpeech write the title to <external
 * files>/audiomessages/<id>.mp3. onCreate loads settings before building the engine, fills the
 * form from the intent and wires the buttons. saveNote inserts or updates, then calls speak, which
 * queues synthesis and records the utterance id in pendingUtteranceId. synthesisFinished and
 * onDestroy share that field under the activity's lock to decide which of them shuts the engine
 * down. In the lite flavor the number of notes is capped at liteVersionLimit.
 */
package com.daldenor.daldenor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.gson.Gson;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class AddEditNoteActivity extends AppCompatActivity {
    /**
     * Intent extra keys that the caller sets and onCreate reads back; the presence of EXTRA_ID
     * alone decides between edit mode and add mode.
     */
    public static final String EXTRA_ID =
            "com.example.architectureexample.EXTRA_ID";
    public static final String EXTRA_TITLE =
            "com.example.architectureexample.EXTRA_TITLE";
    public static final String EXTRA_IS_VISIBLE =
            "com.example.architectureexample.EXTRA_IS_VISIBLE";
    public static final String EXTRA_IS_AUDIABLE =
            "com.example.architectureexample.EXTRA_IS_AUDIABLE";
    private EditText editTextTitle;
    private SwitchMaterial switchIsVisible;
    private SwitchMaterial switchIsAudiable;
    private MaterialButton buttonAdd;
    private MaterialButton buttonCancel;
    private MaterialButton buttonPlayAudioPreview;
    private TextView textViewAudioGenerated;
    private TextView textViewMessagesRemaining;
    private TextView textViewMessagesBalance;
    private TextView textViewBalanceNotification;
    /**
     * Created in onCreate and shut down by onDestroy, or by synthesisFinished if a file was still
     * being written when onDestroy ran.
     */
    private TextToSpeech mTTS;
    // Utterance id of the last synthesis queued on mTTS, until the engine reports it finished.
    private volatile String pendingUtteranceId;

    private SoundPool soundPool;
    /**
     * Main-thread handler used only to clear textViewBalanceNotification 2000 ms after a save
     * attempt.
     */
    private Handler mHandler = new Handler();
    private boolean editMode = false;
    private boolean isLiteVersion;
    /**
     * Maximum number of notes the lite flavor allows: with 7 notes stored the screen shows 10 - 7
     * = 3 remaining, and with 10 stored a new insert is refused.
     */
    private int liteVersionLimit = 10;
    AddEditNoteViewModel addEditNoteViewModel;
    /**
     * Sample id of the last preview load; the load-complete listener plays whatever id this holds.
     */
    int soundSample;
    /**
     * Id of the note whose audio the preview button plays. It is -1 until an id comes from the
     * intent or a save, and the click handler refuses negative ids.
     */
    private long latest_item_id = -1;
    /**
     * Starts as defaults and is replaced by loadSettings when stored JSON exists; here only its
     * audio locale is read.
     */
    private SettingsSubliminal settingsSubliminal = new SettingsSubliminal();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_note);

        if (BuildConfig.FLAVOR.equalsIgnoreCase("lite")) {
            isLiteVersion = true;
        } else {
            isLiteVersion = false;
        }
        // Runs before the engine is built so that onInit, which sets the language from
        // settingsSubliminal, sees the stored locale.
        loadSettings();

        mTTS = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    int result = mTTS.setLanguage(settingsSubliminal.getAudioLocale());
                    // A missing or unsupported language only logs and shows a toast; nothing else
                    // on the screen is disabled.
                    if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        Log.e("TTS", "Language not supported");
                        Toast.makeText(AddEditNoteActivity.this, "Language not supported", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Log.e("TTS", "Initialization failed");
                }
            }
        });
        // Synthesis can outlast this screen (an edit saves and finishes at once), so onDestroy
        // leaves a queued file to the engine and the engine is shut down once it is written.
        mTTS.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
                // onDone and onError are treated alike, so a failed synthesis still lets the
                // engine be shut down after the screen is gone.
                synthesisFinished(utteranceId);
            }

            @Override
            public void onError(String utteranceId) {
                synthesisFinished(utteranceId);
            }
        });

        editTextTitle = findViewById(R.id.edit_text_title);
        switchIsVisible = findViewById(R.id.switch_is_visible);
        switchIsAudiable = findViewById(R.id.switch_is_audiable);
        buttonAdd = findViewById(R.id.button_add);
        buttonCancel = findViewById(R.id.button_cancel);
        buttonPlayAudioPreview = findViewById(R.id.fab_play_audio_preview);
        textViewAudioGenerated = findViewById(R.id.text_view_audio_generated);

        buttonCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onBackPressed();
            }

        });

        buttonAdd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                saveNote();
            }

        });

        Intent intent = getIntent();
        // In edit mode the id, title and switch states come from the extras, and each switch
        // defaults to on. The preview is enabled only if that id's file already exists, e.g.
        // audiomessages/42.mp3 for id 42.
        if (intent.hasExtra(EXTRA_ID)) {
            latest_item_id = intent.getLongExtra(EXTRA_ID, -1);
            editMode = true;
            setTitle(getString(R.string.edit_item));
            editTextTitle.setText(intent.getStringExtra(EXTRA_TITLE));
            switchIsVisible.setChecked(intent.getBooleanExtra(EXTRA_IS_VISIBLE, true));
            switchIsAudiable.setChecked(intent.getBooleanExtra(EXTRA_IS_AUDIABLE, true));

            File destination_file = destinationFile(intent.getLongExtra(EXTRA_ID,-1));
            if (destination_file.exists()) {
                buttonPlayAudioPreview.setBackgroundColor(ContextCompat.getColor(this, R.color.colorControlActivated));
                buttonPlayAudioPreview.setClickable(true);
                textViewAudioGenerated.setText(R.string.audio_is_ready);
            } else {
                buttonPlayAudioPreview.setBackgroundColor(Color.LTGRAY);
                buttonPlayAudioPreview.setClickable(false);
            }

        } else {
            setTitle(getString(R.string.add_item));
            buttonPlayAudioPreview.setBackgroundColor(Color.LTGRAY);
            buttonPlayAudioPreview.setClickable(false);
        }
        if (!editMode)
            buttonAdd.setText(R.string.add);

        addEditNoteViewModel = new ViewModelProvider(this).get(AddEditNoteViewModel.class);

        // SoundPool.Builder exists from Lollipop on; older devices use the constructor with the
        // music stream. In both cases at most 6 streams play at once.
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

        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId,int status) {
                // Plays the id held in soundSample when the callback runs, not the sampleId
                // argument, at full volume on both channels, once, at normal rate.
                soundPool.play(soundSample, 1, 1, 0, 0, 1);
            }
        });


        buttonPlayAudioPreview.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                File destination_file = destinationFile(latest_item_id);
                // The file appears only after the engine has written it, so a note saved moments
                // ago may still get the not-generated toast. Playback starts from the
                // load-complete listener above.
                if ((latest_item_id >= 0) && (destination_file.exists())) {
                    soundSample = soundPool.load(destination_file.getAbsolutePath(), 1);
                } else {
                    Toast.makeText(AddEditNoteActivity.this, R.string.not_generated_yet, Toast.LENGTH_LONG).show();
                }

            }

        });

        textViewMessagesRemaining = findViewById(R.id.text_view_messages_remaining);
        textViewMessagesBalance = findViewById(R.id.text_view_messages_balance);
        textViewBalanceNotification = findViewById(R.id.text_view_balance_notification);
        TextView textViewAlternativeApp = findViewById(R.id.text_view_alternative_app);
        TextView textViewDaldeNorProLink = findViewById(R.id.text_view_subliminal_flash_pro_link);

        // The lite branch shows the fixed limit and observes the note list, so the remaining count
        // follows inserts and deletes. The other branch blanks these texts and hides the upgrade
        // link.
        if (isLiteVersion) {
            // Lite version
            String balanceText = getString(R.string.messages_balance) + " <b>" + liteVersionLimit + "</b>";
            textViewMessagesBalance.setText(HtmlCompat.fromHtml(balanceText, HtmlCompat.FROM_HTML_MODE_LEGACY));

            addEditNoteViewModel.getAllNotes().observe(this, new Observer<List<Note>>() {
                @Override
                public void onChanged(List<Note> noteList) {
                    // Goes negative if more notes exist than the limit, e.g. 12 notes give 10 - 12
                    // = -2.
                    int remainingValue = liteVersionLimit - noteList.size();
                    String remainingText = getString(R.string.messages_remaining) + " <b>" + remainingValue + "</b>";
                    textViewMessagesRemaining.setText(HtmlCompat.fromHtml(remainingText, HtmlCompat.FROM_HTML_MODE_LEGACY));
                }
            });

            textViewDaldeNorProLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the app-store listing for the pro package through a market: URI.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=com.daldenor.daldenor.pro"));

                    startActivity(intent);
                }
            });


        } else {
            // Pro version
            textViewMessagesBalance.setText("");
            textViewMessagesRemaining.setText("");
            textViewAlternativeApp.setVisibility(View.INVISIBLE);
            textViewDaldeNorProLink.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Reads the settings object stored as JSON under settingsSharedPrefObject. When the key is
     * absent, getString returns the given default, so json is empty and the field keeps its
     * default instance.
     */
    public void loadSettings() {
        SharedPreferences sharedPreferences = getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
        String json = sharedPreferences.getString("settingsSharedPrefObject", "");
        if (json.isEmpty()) {
            // Setting is empty. Need to use default SettingsSubliminal constructor.
            return;
        } else {
            settingsSubliminal = new Gson().fromJson(json, SettingsSubliminal.class);
        }
    }

    /**
     * Checks the title first. In edit mode it updates the note and finishes. In add mode, subject
     * to the lite limit, it inserts a new note and clears the form for the next entry. Both paths
     * queue synthesis of the title under the note's id.
     */
    private void saveNote() {
        String title = editTextTitle.getText().toString();
        boolean isVisible = switchIsVisible.isChecked();
        boolean isAudiable = switchIsAudiable.isChecked();

        // A title made only of spaces counts as empty, and nothing is saved.
        if (title.trim().isEmpty()) {
            Toast.makeText(this, R.string.please_fill_all_fields, Toast.LENGTH_SHORT).show();
            return;
        }
        if (editMode) {
            Note note = new Note(title, isVisible, isAudiable);
            // The id comes from the launching intent, so the update overwrites that note. speak
            // runs before finish, so the synthesis is already queued and pendingUtteranceId set by
            // the time onDestroy checks it.
            long item_id = getIntent().getLongExtra(EXTRA_ID, -1);
            note.setId(item_id);
            latest_item_id = item_id;
            addEditNoteViewModel.update(note);
            speak(title, item_id);
            finish();
        } else {
            if (isLiteVersion) {
                // Uses the list last delivered to the observer; with 10 stored notes
                // remainingValue is 0 and the insert is refused.
                List<Note> allMessages = addEditNoteViewModel.getAllNotes().getValue();
                int remainingValue = liteVersionLimit - allMessages.size();
                if (remainingValue <= 0) {
                    Toast.makeText(this, R.string.you_reached_free_limit, Toast.LENGTH_SHORT).show();
                    textViewBalanceNotification.setText(getString(R.string.you_reached_free_limit));
                    mHandler.postDelayed(mBalanceNotificationClearRunnable, 2000);
                    return;
                }
            }
            Note note = new Note(title, isVisible, isAudiable);
            // insert returns the new note's id, which names its audio file and becomes the preview
            // target.
            long item_id = addEditNoteViewModel.insert(note);
            latest_item_id = item_id;
            speak(title, item_id);

            // The form goes back to an empty title with both switches on, and the screen stays
            // open for another note.
            editTextTitle.setText("");
            switchIsVisible.setChecked(true);
            switchIsAudiable.setChecked(true);

            textViewBalanceNotification.setText(R.string.message_added);
            mHandler.postDelayed(mBalanceNotificationClearRunnable, 2000);

            Toast.makeText(this, R.string.message_added, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Maps a note id to <external files dir>/audiomessages/<id>.mp3 and creates the folder if
     * needed; id 42 gives 42.mp3. speak and AudioSubliminalsService build the same path.
     */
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
     * Queues the title for synthesis into the note's file at pitch 1 and rate 1, using the note id
     * as text for the utterance id. It marks the preview as ready at once, before the file is
     * written.
     */
    private void speak(String sourceText, long index) {
        mTTS.setPitch(1);
        mTTS.setSpeechRate(1);

        File storageDir = getExternalFilesDir(null);
        File destination = new File(storageDir.getAbsolutePath() + "/" + "audiomessages");
        if (!destination.exists()) {
            destination.mkdir();
        }
        String index_string = Long.toString(index); // index is the id of the note.
        File audiofile = new File(destination, index_string + ".mp3");

        // Set before queuing so that a completion reported before synthesizeToFile returns still
        // matches. It is cleared again if queuing fails, because no callback will come and
        // onDestroy must then shut the engine down itself.
        pendingUtteranceId = index_string;
        int queued;
        // Below Lollipop the utterance id goes in the params map and the path is passed as a
        // string; later versions take a File and the id directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            //noinspection deprecation
            HashMap<String, String> hashMap = new HashMap<String, String>();
            hashMap.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, index_string);
            queued = mTTS.synthesizeToFile(sourceText, hashMap, audiofile.getPath());
        } else {
            queued = mTTS.synthesizeToFile(sourceText, null, audiofile, index_string);
        }
        if (queued != TextToSpeech.SUCCESS) {
            pendingUtteranceId = null;
        }

        buttonPlayAudioPreview.setBackgroundColor(ContextCompat.getColor(this, R.color.colorControlActivated));
        buttonPlayAudioPreview.setClickable(true);
        textViewAudioGenerated.setText(editMode ? R.string.new_audio_generated : R.string.previous_audio_generated);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_note_menu, menu);
        // Replaces the up arrow in the action bar with a close icon.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The save menu item does the same as the add button.
        switch (item.getItemId()) {
            case R.id.save_note:
                saveNote();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /** Runs when the engine has written a file; shuts it down if the screen is already gone. */
    private synchronized void synthesisFinished(String utteranceId) {
        // Only the most recently queued utterance counts; an older one finishing leaves
        // pendingUtteranceId set. This method and onDestroy both lock the activity. Either
        // onDestroy sees the pending id and leaves the shutdown to this method, or this method
        // clears the id first and onDestroy shuts the engine down.
        if (utteranceId.equals(pendingUtteranceId)) {
            pendingUtteranceId = null;
            if (isDestroyed()) {
                mTTS.shutdown();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Shut down TTS unless a file is still being written (synthesisFinished does it then), drop
        // the pending clear callback, then release SoundPool. Nulling soundPool makes a second
        // release impossible.
        synchronized (this) {
            if (mTTS != null && pendingUtteranceId == null) {
                mTTS.stop();
                mTTS.shutdown();
            }
        }
        if (mHandler != null) {
            mHandler.removeCallbacks(mBalanceNotificationClearRunnable);
        }
        if (soundPool != null) {
            soundPool.release();
            soundPool=null;
        }
        super.onDestroy();
    }
    /**
     * Clears the save or limit message; it is posted 2000 ms after each save attempt and removed
     * in onDestroy.
     */
    private Runnable mBalanceNotificationClearRunnable = new Runnable() {
        @Override
        public void run() {
            textViewBalanceNotification.setText("");
        }
    };

}
