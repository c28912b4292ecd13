package com.miterio.idexpert_h.Room.Log.Entity;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One row of the log database. Every column but id is stored as TEXT.
 */
@Entity(tableName = "Log")
public class Log {

    @PrimaryKey(autoGenerate = true)
    public int id;

    public String time;
    public String timestamp;
    public String thread;
    public String level;
    public String file;
    public String function;
    public String line;
    public String message;
}
