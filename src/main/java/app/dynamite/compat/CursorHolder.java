/*
 * Mutable box for a single Cursor; both constructors leave it null, and the int argument is
 * ignored.
 */
package app.dynamite.compat;

import android.database.Cursor;

public final class CursorHolder {
    public Cursor cursor;

    public CursorHolder() {
    }

    public CursorHolder(int ignored) {
    }
}
