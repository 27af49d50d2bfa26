/*
 * Switches the preview screen to the route list by hiding the web view, the stop list and BtnList
 * and showing LsvRuter, with the change posted to the main looper after the click returns;
 * PreviewActivity, RouteItemClickListener and BackToListClickListener all attach it.
 */
package ssd.android.preview;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import ssd.android.R;

public final class ListButtonClickListener implements View.OnClickListener {
    public final PreviewActivity activity;

    public ListButtonClickListener(PreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public final void run() {
                ListButtonClickListener.this.activity.findViewById(R.id.Browser).setVisibility(View.GONE);
                ListButtonClickListener.this.activity.findViewById(R.id.LsvOrdrer).setVisibility(View.GONE);
                ListButtonClickListener.this.activity.findViewById(R.id.BtnList).setVisibility(View.GONE);
                ListButtonClickListener.this.activity.findViewById(R.id.LsvRuter).setVisibility(View.VISIBLE);
            }
        });
    }
}
