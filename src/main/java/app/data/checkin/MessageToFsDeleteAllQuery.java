/*
 * Reusable Room statement that empties the MessageToFS table, built from createQuery when it is
 * first acquired.
 */
package app.data.checkin;

import androidx.room.SharedSQLiteStatement;

import ssd.android.system.FSDriverDatabase;

public final class MessageToFsDeleteAllQuery extends SharedSQLiteStatement {
    public MessageToFsDeleteAllQuery(FSDriverDatabase database) {
        super(database);
    }

    @Override
    public String createQuery() {
        return ("DELETE FROM MessageToFS");
    }
}
