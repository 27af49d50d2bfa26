/*
 * Writes one MessageToFs row through the DAO's insert adapter inside a transaction, for
 * MessageToFsDaoImpl.insert to run when its Completable is subscribed. If binding or insertion
 * throws, setTransactionSuccessful is skipped and endTransaction rolls the insert back.
 */
package app.data.checkin;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.concurrent.Callable;

public final class InsertMessageCallable implements Callable<Object> {
    public final MessageToFsDaoImpl dao;
    public final MessageToFs entity;

    public InsertMessageCallable(MessageToFsDaoImpl dao, MessageToFs entity) {
        this.dao = dao;
        this.entity = entity;
    }

    @Override
    public Object call() throws Exception {
        RoomDatabase db = dao.database;
        // Non-exclusive transaction when write-ahead logging is enabled.
        db.beginTransaction();
        try {
            MessageToFsInsertAdapter adapter = dao.insertAdapter;
            SupportSQLiteStatement statement = adapter.acquire();
            // The statement is released to the adapter even when binding or execution
            // throws.
            try {
                adapter.bind(statement, entity);
                // The new row id returned here is discarded.
                statement.executeInsert();
            } finally {
                adapter.release(statement);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Completable.fromCallable ignores the returned value, so null is enough.
        return null;
    }
}
