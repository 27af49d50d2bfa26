package app.data.checkin;

import ssd.android.system.FSDriverDatabase;

/**
 * Removes every row of MessageToFS and takes no arguments.
 */
public final class MessageToFsDeleteAllQuery extends W.v_2 {
    public MessageToFsDeleteAllQuery(FSDriverDatabase database) {
        super(database);
    }

    @Override
    public String c() {
        return ("DELETE FROM MessageToFS");
    }
}
