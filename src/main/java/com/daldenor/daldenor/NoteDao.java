/*
 * Room access to note rows: insert returns the generated id, update matches by primary key, and
 * the list query emits rows ordered by id.
 */
package com.daldenor.daldenor;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface NoteDao {
    @Insert
    long insert(Note note);

    @Update
    void update(Note note);

    @Query("SELECT * FROM note_table ORDER BY id")
    LiveData<List<Note>> getAllNotes();
}
