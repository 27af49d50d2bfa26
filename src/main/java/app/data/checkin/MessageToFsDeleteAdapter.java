package app.data.checkin;

import ssd.android.system.FSDriverDatabase;

/**
 * Deletes one row by uid; no other field of the entity is used.
 */
public final class MessageToFsDeleteAdapter extends W.d_2 {
    @Override
    public String c() {
        return ("DELETE FROM `MessageToFS` WHERE `uid` = ?");
    }

    public MessageToFsDeleteAdapter(FSDriverDatabase database, int flags) {
        super(database, flags);
    }

    public void e(b0.f_2 statement, Object entity) {
        statement.g(1, ((MessageToFs) entity).uid);
    }
}
