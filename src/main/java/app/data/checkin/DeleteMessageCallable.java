package app.data.checkin;

import W.RoomDatabase;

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
            MessageToFsDeleteAdapter adapter = dao.deleteAdapter;
            b0.f_2 statement = adapter.a();
            final int _result;
            // The statement goes back to the adapter through d() even when binding or execution
            // throws.
            try {
                adapter.e(statement, entity);
                _result = statement.j();
            } finally {
                adapter.d(statement);
            }
            db.e().s().h();
            // Returned from inside the try block, so db.h() still runs afterwards.
            return _result;
        } finally {
            db.h();
        }
    }
}
