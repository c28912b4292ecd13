package dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import com.miterio.idexpert_h.Room.Log.Entity.Log;

@Dao
public interface LogDao {

    @Insert
    void insert(Log log);

    // Past max rows, deletes all but the newest keep rows.
    @Query("DELETE FROM Log WHERE (SELECT COUNT(*) FROM Log) > :max AND id <= (SELECT id FROM Log ORDER BY id DESC LIMIT 1 OFFSET :keep)")
    void trim(int max, int keep);
}
