package app.data.checkin;

import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * The bind calls of the adapters, under the short names they use, passed on to the statement.
 * o takes the text first and the index second.
 */
public final class StatementBinder {
    public final SupportSQLiteStatement statement;

    public StatementBinder(SupportSQLiteStatement statement) {
        this.statement = statement;
    }

    public void g(int index, long value) {
        statement.bindLong(index, value);
    }

    public void n(int index) {
        statement.bindNull(index);
    }

    public void p(int index, double value) {
        statement.bindDouble(index, value);
    }

    public void o(String text, int index) {
        statement.bindString(index, text);
    }
}
