/*
 * Builds one ActionClickListener from kind and panel at construction and forwards every click to
 * it unchanged, so that one instance serves all clicks.
 */
package app.ui.routedialog;

import android.view.View;

/**
 * The panels' check-in (3) and check-out (4) buttons: opens the dialog that
 * app.delivery.ui.ActionClickListener builds for that kind.
 */
public final class ButtonClickListener implements View.OnClickListener {
    public final app.delivery.ui.ActionClickListener listener;

    public ButtonClickListener(int kind, Object panel) {
        this.listener = new app.delivery.ui.ActionClickListener(kind, panel);
    }

    @Override
    public void onClick(View view) {
        listener.onClick(view);
    }
}
