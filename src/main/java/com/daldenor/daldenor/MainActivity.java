/*
 * Main screen: shows stored note titles live from Room and opens the add, edit and settings
 * screens. Start reads the current notes and the saved settings, splits the notes into visible and
 * audible sets, and starts each foreground service only when its set is non-empty. Stop stops both
 * services. The Room observer is the only writer of the notes field and the adapter. It fills both
 * in the same order, which the row click relies on.
 */
package com.daldenor.daldenor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    /**
     * Replaced wholesale by each Room emission and empty until the first one, so Start pressed
     * before then starts nothing.
     */
    private List<Note> notes = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ListView listViewNotes = findViewById(R.id.list_view_notes);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        listViewNotes.setAdapter(adapter);
        listViewNotes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position works as an index only because onChanged adds titles in the same order
                // as notes.
                Note note = notes.get(position);
                Intent intent = new Intent(MainActivity.this, AddEditNoteActivity.class);
                // Unlike the add button below, which starts the same screen with no extras, this
                // carries the row's id and current values.
                intent.putExtra(AddEditNoteActivity.EXTRA_ID, note.getId());
                intent.putExtra(AddEditNoteActivity.EXTRA_TITLE, note.getTitle());
                intent.putExtra(AddEditNoteActivity.EXTRA_IS_VISIBLE, note.isVisible());
                intent.putExtra(AddEditNoteActivity.EXTRA_IS_AUDIABLE, note.isAudiable());
                startActivity(intent);
            }
        });

        // Scoped to this activity, so the ViewModel and its LiveData survive rotation. Observing
        // with this as owner delivers only while started and detaches on destroy.
        AddEditNoteViewModel addEditNoteViewModel = new ViewModelProvider(this).get(AddEditNoteViewModel.class);
        addEditNoteViewModel.getAllNotes().observe(this, new Observer<List<Note>>() {
            @Override
            public void onChanged(List<Note> noteList) {
                notes = noteList;
                // Clearing first and then re-adding keeps rows that were removed or reordered from
                // lingering in the list.
                adapter.clear();
                for (Note note : noteList) {
                    adapter.add(note.getTitle());
                }
            }
        });

        findViewById(R.id.button_add_note).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, AddEditNoteActivity.class));
            }
        });
        findViewById(R.id.button_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            }
        });
        findViewById(R.id.button_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startSubliminals();
            }
        });
        findViewById(R.id.button_stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both are stopped unconditionally; stopping a service that is not running does
                // nothing.
                stopService(new Intent(MainActivity.this, DisplaySubliminalsService.class));
                stopService(new Intent(MainActivity.this, AudioSubliminalsService.class));
            }
        });
    }

    /**
     * Both services take the first note before anything else, so each starts only with at least
     * one note of its kind.
     */
    private void startSubliminals() {
        // Drawing overlays needs this permission from API 23 on. Without it the user is sent to
        // the system screen and must tap Start again, because nothing here resumes the launch on
        // return.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
            return;
        }
        SettingsSubliminal settingsSubliminal = new SettingsSubliminal();
        SharedPreferences sharedPreferences = getSharedPreferences("sharedPreferences", MODE_PRIVATE);
        // An empty string means settings were never saved, so the defaults from the no-argument
        // constructor stay in use.
        String json = sharedPreferences.getString("settingsSharedPrefObject", "");
        if (!json.isEmpty()) {
            settingsSubliminal = new Gson().fromJson(json, SettingsSubliminal.class);
        }

        ArrayList<Note> visibleNotes = new ArrayList<>();
        ArrayList<Note> audiableNotes = new ArrayList<>();
        // A note can land in both lists. Example: first (visible), hidden (neither) and second
        // (visible) give visibleNotes [first, second] and an empty audio list, so only the display
        // service starts.
        for (Note note : notes) {
            if (note.isVisible()) {
                visibleNotes.add(note);
            }
            if (note.isAudiable()) {
                audiableNotes.add(note);
            }
        }
        if (!visibleNotes.isEmpty()) {
            Intent intent = new Intent(this, DisplaySubliminalsService.class);
            // Extras are looked up by key string, so this key and the one the receiving side reads
            // must stay identical.
            intent.putParcelableArrayListExtra("EXTRA_BUNDLE_LIST_OF_SUBLIMINALS_VISUAL_123", visibleNotes);
            intent.putExtra("EXTRA_PARCELABLE_SETTINGS", settingsSubliminal);
            // On API 26 and up, a service started this way has to call startForeground soon after,
            // or the system stops it with an error.
            ContextCompat.startForegroundService(this, intent);
        }
        // The audio flag gates only the audio service; the visual service starts whenever any note
        // is visible.
        if (settingsSubliminal.isAudioEnabled() && !audiableNotes.isEmpty()) {
            Intent intent = new Intent(this, AudioSubliminalsService.class);
            intent.putParcelableArrayListExtra("EXTRA_BUNDLE_LIST_OF_SUBLIMINALS_AUDIO123", audiableNotes);
            intent.putExtra("EXTRA_PARCELABLE_SETTINGS", settingsSubliminal);
            ContextCompat.startForegroundService(this, intent);
        }
    }
}
