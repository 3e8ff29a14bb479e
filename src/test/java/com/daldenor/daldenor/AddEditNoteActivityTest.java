/*
 * Robolectric tests of the add/edit screen, opened the way a user reaches it, from the main
 * screen's add button or a tapped list row. They drive the form's button and menu. They check the
 * stored rows through the ViewModel's LiveData, along with toasts and banner text, and
 * text-to-speech writing to audiomessages/<id>.mp3. They also cover the ten-message free limit and
 * SoundPool preview playback.
 */
package com.daldenor.daldenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.switchmaterial.SwitchMaterial;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AddEditNoteActivityTest {

    @After
    public void tearDown() throws Exception {
        // NoteDatabase keeps a static instance for the whole process, so without a reset after
        // each test one test's rows would show up in the next.
        TestSupport.resetProcessState();
    }

    /** Opens the screen as the main screen's add button does, once the stored notes are loaded. */
    private AddEditNoteActivity openAddScreen() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric records started activities but does not launch them, so the intent is taken
        // and built by hand; the screen under test is then exactly the one the real button opens.
        main.findViewById(R.id.button_add_note).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        AddEditNoteActivity activity = Robolectric.buildActivity(AddEditNoteActivity.class, intent).setup().get();
        // Room's LiveData holds null until its first query result arrives, so waiting here lets
        // later size checks start from a loaded list.
        TestSupport.waitFor(() -> activity.addEditNoteViewModel.getAllNotes().getValue() != null);
        return activity;
    }

    private static List<Note> notes(AddEditNoteActivity activity) {
        return activity.addEditNoteViewModel.getAllNotes().getValue();
    }

    private static String text(AddEditNoteActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static File mp3(AddEditNoteActivity activity, long id) {
        // Mirrors where the screen writes spoken audio: the app-specific external files directory,
        // whose root is what the null argument selects.
        return new File(activity.getExternalFilesDir(null), "audiomessages/" + id + ".mp3");
    }

    @Test
    public void addStoresTheMessageSpeaksItAndResetsTheForm() throws Exception {
        AddEditNoteActivity activity = openAddScreen();
        assertEquals("Add message", activity.getTitle().toString());
        EditText title = activity.findViewById(R.id.edit_text_title);
        SwitchMaterial visible = activity.findViewById(R.id.switch_is_visible);

        // Whitespace-only text counts as empty and nothing is stored; the later check that exactly
        // one row exists confirms it.
        title.setText("   ");
        activity.findViewById(R.id.button_add).performClick();
        assertEquals("Please enter a message", ShadowToast.getTextOfLatestToast());

        title.setText("I am calm");
        // Only the visible switch is turned off. The audible switch keeps its default of on, as
        // the assertions on the stored row confirm.
        visible.setChecked(false);
        activity.findViewById(R.id.button_add).performClick();
        TestSupport.waitFor(() -> notes(activity).size() == 1);
        Note note = notes(activity).get(0);
        assertEquals("I am calm", note.getTitle());
        assertFalse(note.isVisible());
        assertTrue(note.isAudiable());
        // The title is spoken to a file named by the generated id, which is why the insert must
        // return the id at once.
        ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals("I am calm", speech.getLastSynthesizeToFileText());
        assertEquals(mp3(activity, note.getId()), speech.getLastSynthesizeToFile());
        // A successful add resets the form: the text is emptied and the visible switch is back on,
        // ready for the next message.
        assertEquals("", title.getText().toString());
        assertTrue(visible.isChecked());
        assertEquals("Message added", ShadowToast.getTextOfLatestToast());
        assertEquals("Message added", text(activity, R.id.text_view_balance_notification));
        // The banner clears itself after a delay, and two seconds of looper time covers it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("", text(activity, R.id.text_view_balance_notification));

        title.setText("I sleep well");
        // The toolbar save item adds just like the button. The second row lands at index 1 because
        // the query orders by id.
        shadowOf(activity).clickMenuItem(R.id.save_note);
        TestSupport.waitFor(() -> notes(activity).size() == 2);
        assertEquals("I sleep well", notes(activity).get(1).getTitle());
    }

    @Test
    public void liteVersionStopsAtTenMessagesAndLinksToPro() throws Exception {
        AddEditNoteActivity activity = openAddScreen();
        // A fresh store shows all ten free slots.
        assertEquals("Messages in the free version: 10", text(activity, R.id.text_view_messages_balance));
        assertEquals("Messages remaining: 10", text(activity, R.id.text_view_messages_remaining));
        for (int i = 1; i <= 10; i++) {
            // Rows are stored directly, bypassing the form, and the remaining count follows the
            // LiveData down to 0.
            TestSupport.saveNote("message " + i, true, true);
        }
        TestSupport.waitFor(() -> notes(activity).size() == 10);
        assertEquals("Messages remaining: 0", text(activity, R.id.text_view_messages_remaining));

        ((EditText) activity.findViewById(R.id.edit_text_title)).setText("one too many");
        // The eleventh add is refused with a toast and the banner. After the banner's delay there
        // are still only 10 rows.
        activity.findViewById(R.id.button_add).performClick();
        assertEquals("You reached the free limit", ShadowToast.getTextOfLatestToast());
        assertEquals("You reached the free limit", text(activity, R.id.text_view_balance_notification));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(10, notes(activity).size());

        // The upgrade link opens a store page through ACTION_VIEW.
        activity.findViewById(R.id.text_view_subliminal_flash_pro_link).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.daldenor.daldenor.pro", store.getDataString());
    }

    @Test
    public void editUpdatesTheTappedMessageAndSpeaksItAgain() throws Exception {
        // Visible is on and audible is off, so the edit screen's switches show that each flag is
        // copied separately.
        long id = TestSupport.saveNote("old words", true, false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.list_view_notes);
        TestSupport.waitFor(() -> list.getCount() == 1);
        // The audio file is written before the screen opens, so the screen reports the audio as
        // ready and makes preview clickable.
        TestSupport.writeAudio(id);
        // The row id is passed as the item id, but the click listener ignores it and looks the
        // note up by position 0.
        list.performItemClick(list.getChildAt(0), 0, id);

        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<AddEditNoteActivity> screen = Robolectric.buildActivity(AddEditNoteActivity.class, intent).setup();
        AddEditNoteActivity activity = screen.get();
        assertEquals("Edit message", activity.getTitle().toString());
        EditText title = activity.findViewById(R.id.edit_text_title);
        assertEquals("old words", title.getText().toString());
        assertTrue(((SwitchMaterial) activity.findViewById(R.id.switch_is_visible)).isChecked());
        assertFalse(((SwitchMaterial) activity.findViewById(R.id.switch_is_audiable)).isChecked());
        assertTrue(activity.findViewById(R.id.fab_play_audio_preview).isClickable());
        assertEquals("Audio is ready", text(activity, R.id.text_view_audio_generated));

        title.setText("new words");
        activity.findViewById(R.id.button_add).performClick();
        // Saving an edit closes the screen, whereas an add resets the form and stays open.
        assertTrue(activity.isFinishing());
        // The null check covers the gap before this screen's LiveData has its first value.
        TestSupport.waitFor(() -> notes(activity) != null && "new words".equals(notes(activity).get(0).getTitle()));
        assertEquals(1, notes(activity).size());
        // The id is unchanged and there is still one row, so the edit updated the row in place
        // rather than inserting.
        assertEquals(id, notes(activity).get(0).getId());
        ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals("new words", speech.getLastSynthesizeToFileText());

        // The screen closes while the engine still writes the file: the engine is shut down only
        // once the file is done.
        screen.pause().stop().destroy();
        assertFalse(speech.isShutdown());
        // The utterance id is the note id as a string, and finishing that utterance is what
        // triggers the deferred shutdown.
        speech.getUtteranceProgressListener().onDone(Long.toString(id));
        assertTrue(speech.isShutdown());
    }

    @Test
    public void previewPlaysTheMessageOnceItsAudioExists() throws Exception {
        AddEditNoteActivity activity = openAddScreen();
        // Before any save there is no file to play, so preview only shows a toast.
        activity.findViewById(R.id.fab_play_audio_preview).performClick();
        assertEquals("Audio is not generated yet", ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.edit_text_title)).setText("I am calm");
        activity.findViewById(R.id.button_add).performClick();
        TestSupport.waitFor(() -> notes(activity).size() == 1);
        String path = mp3(activity, notes(activity).get(0).getId()).getAbsolutePath();
        assertTrue(activity.findViewById(R.id.fab_play_audio_preview).isClickable());
        activity.findViewById(R.id.fab_play_audio_preview).performClick();
        // SoundPool loads files asynchronously and plays only after the load-complete callback,
        // which the shadow fires only when notifyPathLoaded is called.
        SoundPool soundPool = ReflectionHelpers.getField(activity, "soundPool");
        assertFalse(shadowOf(soundPool).wasPathPlayed(path));
        shadowOf(soundPool).notifyPathLoaded(path, true);
        assertTrue(shadowOf(soundPool).wasPathPlayed(path));
    }
}
