package ssd.android.historik;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;

import app.delivery.ui.ActionClickListener;

import app.driver.ui.BaseDriverActivity;

import ssd.android.R;
import ssd.android.delrute.AendringsBesked;

public class HistorikActivity extends BaseDriverActivity {

    public final ActionClickListener clickListener = new ActionClickListener(1, this);

    public HistorikAdapter adapter;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_historik_list);
        // Without a HISTORIK extra the list starts empty, so onNewIntent always has an adapter.
        final ArrayList<AendringsBesked> historikList = getIntent().getParcelableArrayListExtra("HISTORIK");
        if(historikList != null) {
            // The first display is sorted with HistorikOrderComparator, and onNewIntent sorts the
            // same way.
            Collections.sort(historikList, new HistorikOrderComparator());
            final ListView listView = findViewById(R.id.lv_historik);
            adapter = new HistorikAdapter(this, historikList);
            listView.setAdapter(adapter);
        } else {
            adapter = new HistorikAdapter(this, new ArrayList<AendringsBesked>());
            ((ListView) findViewById(R.id.lv_historik)).setAdapter(adapter);
        }
        final Button closeButton = findViewById(R.id.idButtonLukkeHistorik);
        closeButton.setOnClickListener(clickListener);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this new intent instead of the one that
        // started the activity.
        setIntent(intent);
        final ArrayList<AendringsBesked> historikList = getIntent().getParcelableArrayListExtra("HISTORIK");
        if(historikList != null) {
            Collections.sort(historikList, new HistorikOrderComparator());
            // Uses the adapter built in onCreate. The clear followed by addAll replaces the shown
            // list.
            adapter.clear();
            adapter.addAll(historikList);
        }
    }
}
