package app.data.checkin;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.concurrent.Callable;

/**
 * Deletes the row whose uid equals entity.uid inside a transaction and returns the statement's
 * result.
 */
public final class DeleteMessageCallable implements Callable<Integer> {
    public final MessageToFsDaoImpl dao;
    public final MessageToFs entity;

    public DeleteMessageCallable(MessageToFsDaoImpl dao, MessageToFs entity) {
        this.dao = dao;
        this.entity = entity;
    }

    @Override
    public Integer call() throws Exception {
        RoomDatabase db = dao.database;
        // Non-exclusive transaction when write-ahead logging is enabled.
        db.beginTransaction();
        try {
            MessageToFsDeleteAdapter adapter = dao.deleteAdapter;
            SupportSQLiteStatement statement = adapter.acquire();
            final int _result;
            // The statement is released to the adapter even when binding or execution
            // throws.
            try {
                adapter.bind(statement, entity);
                _result = statement.executeUpdateDelete();
            } finally {
                adapter.release(statement);
            }
            db.setTransactionSuccessful();
            // Returned from inside the try block, so db.endTransaction() still runs afterwards.
            return _result;
        } finally {
            db.endTransaction();
        }
    }
}
