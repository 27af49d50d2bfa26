/*
 * Returns from a stop's detail view to the stop list. The click is posted to the main looper, the
 * web view and route list are hidden, and LsvOrdrer is shown with the activity's current
 * stopAdapter. BtnList is then rewired to ListButtonClickListener, so its next press leads to the
 * route list.
 */
package ssd.android.preview;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import ssd.android.R;

public final class BackToListClickListener implements View.OnClickListener {
    public final PreviewActivity activity;

    public BackToListClickListener(PreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public final void run() {
                BackToListClickListener.this.activity.findViewById(R.id.Browser).setVisibility(View.GONE);
                BackToListClickListener.this.activity.findViewById(R.id.LsvRuter).setVisibility(View.GONE);
                // BtnList is hidden here and shown again below in the same run, so it ends up
                // visible with the new listener.
                BackToListClickListener.this.activity.findViewById(R.id.BtnList).setVisibility(View.GONE);
                ListView listView = BackToListClickListener.this.activity.findViewById(R.id.LsvOrdrer);
                listView.setVisibility(View.VISIBLE);
                listView.setAdapter(BackToListClickListener.this.activity.stopAdapter);
                Button button = BackToListClickListener.this.activity.findViewById(R.id.BtnList);
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(new ListButtonClickListener(BackToListClickListener.this.activity));
            }
        });
    }
}
