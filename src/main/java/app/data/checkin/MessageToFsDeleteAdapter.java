/*
 * Deletes one MessageToFS row by its uid, the only entity field it reads; DeleteMessageCallable
 * binds and runs it.
 */
package app.data.checkin;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.sqlite.db.SupportSQLiteStatement;

import ssd.android.system.FSDriverDatabase;

public final class MessageToFsDeleteAdapter extends EntityDeletionOrUpdateAdapter<MessageToFs> {
    @Override
    public String createQuery() {
        return ("DELETE FROM `MessageToFS` WHERE `uid` = ?");
    }

    public MessageToFsDeleteAdapter(FSDriverDatabase database, int flags) {
        super(database);
    }

    @Override
    public void bind(SupportSQLiteStatement statement, MessageToFs entity) {
        bindUid(statement, entity);
    }

    public void bindUid(SupportSQLiteStatement statement, Object entity) {
        // Fills the single placeholder with uid, so the entity should come from observeAll to
        // carry its stored key.
        statement.bindLong(1, ((MessageToFs) entity).uid);
    }
}
