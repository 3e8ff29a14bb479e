package com.daldenor.daldenor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import androidx.lifecycle.ViewModelProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Helpers shared by the tests. */
final class TestSupport {
    private TestSupport() {
    }

    /**
     * A process keeps one database and one view-model factory, which holds the first test's
     * Application: each test drops both.
     */
    static void resetProcessState() throws Exception {
        Field database = NoteDatabase.class.getDeclaredField("instance");
        database.setAccessible(true);
        if (database.get(null) != null) {
            ((NoteDatabase) database.get(null)).close();
        }
        database.set(null, null);
        Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        factory.setAccessible(true);
        factory.set(null, null);
    }

    /** Room's LiveData fills in on a background thread: run the main looper until it arrives. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Stands in for the file that text-to-speech writes for a note; returns its path. */
    static String writeAudio(long id) throws IOException {
        File audio = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null),
                "audiomessages/" + id + ".mp3");
        audio.getParentFile().mkdirs();
        new FileOutputStream(audio).close();
        return audio.getAbsolutePath();
    }

    /** Stores settings as SettingsActivity saves them. */
    static void storeSettings(String json) {
        RuntimeEnvironment.getApplication().getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE)
                .edit().putString("settingsSharedPrefObject", json).commit();
    }

    static long saveNote(String title, boolean isVisible, boolean isAudiable) {
        Application application = RuntimeEnvironment.getApplication();
        return new AddEditNoteViewModel(application).insert(new Note(title, isVisible, isAudiable));
    }
}
