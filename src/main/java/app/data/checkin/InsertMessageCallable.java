package app.data.checkin;

import W.RoomDatabase;

import java.util.concurrent.Callable;

/**
 * Inserts one entity inside a transaction and returns null.
 */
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
        db.a();
        db.a();
        b0.b_2 writableDb = db.e().s();
        db.d.f(writableDb);
        // Non-exclusive transaction when write-ahead logging is enabled.
        if (writableDb.e()) {
            writableDb.l();
        } else {
            writableDb.b();
        }
        try {
            MessageToFsInsertAdapter adapter = dao.insertAdapter;
            b0.f_2 statement = adapter.a();
            // The statement goes back to the adapter through d() even when binding or execution
            // throws.
            try {
                adapter.e(statement, entity);
                statement.t();
            } finally {
                adapter.d(statement);
            }
            db.e().s().h();
        } finally {
            // Runs on every path, including when the insert throws.
            db.h();
        }
        return null;
    }
}
