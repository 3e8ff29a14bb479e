/*
 * Gives the note screens one DAO from the process-wide Room database. The all-notes LiveData is
 * built once per ViewModel, so every observer shares a single query stream. Inserts and updates
 * run synchronously on the calling thread, which the database's main-thread setting permits.
 */
package com.daldenor.daldenor;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import java.util.List;

public class AddEditNoteViewModel extends AndroidViewModel {
    private final NoteDao noteDao;
    private final LiveData<List<Note>> allNotes;

    public AddEditNoteViewModel(@NonNull Application application) {
        super(application);
        noteDao = NoteDatabase.getInstance(application).noteDao();
        allNotes = noteDao.getAllNotes();
    }

    /**
     * Returns the new row's id.
     */
    public long insert(Note note) {
        return noteDao.insert(note);
    }

    public void update(Note note) {
        noteDao.update(note);
    }

    public LiveData<List<Note>> getAllNotes() {
        return allNotes;
    }
}
