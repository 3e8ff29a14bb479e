package com.daldenor.daldenor;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

@Database(entities = Note.class, version = 1, exportSchema = false)
public abstract class NoteDatabase extends RoomDatabase {
    private static NoteDatabase instance;

    public abstract NoteDao noteDao();

    /**
     * One database per process. AddEditNoteActivity inserts on the main thread because the new
     * row's id names the audio file at once, so main-thread queries are allowed.
     */
    public static synchronized NoteDatabase getInstance(Context context) {
        if (instance == null) {
            instance = Room.databaseBuilder(context.getApplicationContext(), NoteDatabase.class, "note_database")
                    .allowMainThreadQueries()
                    .build();
        }
        return instance;
    }
}
