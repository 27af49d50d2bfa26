/*
 * Opens the detail view for a tapped stop. The posted runnable fetches the item from the
 * activity's stopAdapter and renders its HTML into the WebView while both lists are hidden. It
 * then turns BtnList into a back button handled by BackToListClickListener.
 */
package ssd.android.preview;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;

import ssd.android.R;
import ssd.android.befordring.Befordring;

public final class PreviewItemClickListener implements AdapterView.OnItemClickListener {
    public final PreviewActivity activity;

    public PreviewItemClickListener(PreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public final void run() {
                // The item is read by position when the runnable runs, from whatever adapter is
                // current then; a null item leaves the screen unchanged.
                Befordring item = PreviewItemClickListener.this.activity.stopAdapter.getItem(position);
                if (item != null) {
                    PreviewItemClickListener.this.activity.findViewById(R.id.LsvRuter).setVisibility(View.GONE);
                    PreviewItemClickListener.this.activity.findViewById(R.id.LsvOrdrer).setVisibility(View.GONE);
                    WebView webView = PreviewItemClickListener.this.activity.findViewById(R.id.Browser);
                    webView.setVisibility(View.VISIBLE);
                    // The HTML uses the relative details text-size preference and the current
                    // orientation. It is encoded with the platform default charset, which is UTF-8
                    // on Android, to match the charset named in loadData.
                    String encoded = Base64.encodeToString(
                            PreviewItemClickListener.this.activity.stopAdapter.buildDetailHtml(item,
                                    PreviewItemClickListener.this.activity.driverApp.preferences.store.detailsTextSizeRelative.value,
                                    PreviewItemClickListener.this.activity.getResources().getConfiguration().orientation)
                            .getBytes(), Base64.NO_PADDING);
                    webView.loadData(encoded, "text/html; charset=utf-8", "base64");
                    Button button = PreviewItemClickListener.this.activity.findViewById(R.id.BtnList);
                    button.setVisibility(View.VISIBLE);
                    button.setOnClickListener(new BackToListClickListener(PreviewItemClickListener.this.activity));
                }
            }
        });
    }
}
