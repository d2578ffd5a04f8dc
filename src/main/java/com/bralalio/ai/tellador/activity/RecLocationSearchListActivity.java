/*
 * Place picker backed by an in-memory list. The list starts with the passed-in "aoiAddr" and grows
 * with names the user types. Tapping any entry returns that text together with the coordinates
 * received at launch.
 */
package com.bralalio.ai.tellador.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.bralalio.ai.tellador.BaseActivity;
import com.bralalio.ai.tellador.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 录音地点选择：列出当前地点与用户输入的地点名称，选中后以结果 2 返回
 * "lat"、"lon"、"aoiName"、"address"。
 */
public class RecLocationSearchListActivity extends BaseActivity {

    /**
     * Filled from the extras in onCreate and returned unchanged whichever entry is chosen.
     */
    private double lat;
    private double lon;
    private final List<String> placeList = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rec_location_search_list);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // A missing key gives 0.0, so the caller gets 0,0 back when no coordinates were
            // passed.
            lat = bundle.getDouble("lat");
            lon = bundle.getDouble("lon");
            // An empty or missing aoiAddr adds nothing, and the list can then start empty.
            if (!TextUtils.isEmpty(bundle.getString("aoiAddr"))) {
                placeList.add(bundle.getString("aoiAddr"));
            }
        }
        ListView listView = findViewById(R.id.list_view);
        // The adapter uses placeList itself, so changing the list and calling notifyDataSetChanged
        // updates the rows.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, placeList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle result = new Bundle();
                result.putDouble("lat", lat);
                result.putDouble("lon", lon);
                // The same text fills both aoiName and address, because the list holds only names.
                result.putString("aoiName", placeList.get(position));
                result.putString("address", placeList.get(position));
                setResult(2, new Intent().putExtras(result));
                finish();
            }
        });
        final EditText searchEdit = findViewById(R.id.et_search);
        findViewById(R.id.tv_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = searchEdit.getText().toString().trim();
                // Blank and duplicate names are ignored, and new ones go to the top. For example,
                // with ["Office"], typing " Home " gives ["Home", "Office"].
                if (!TextUtils.isEmpty(name) && !placeList.contains(name)) {
                    placeList.add(0, name);
                    adapter.notifyDataSetChanged();
                }
                // The field is cleared even when the name was rejected.
                searchEdit.getText().clear();
            }
        });
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
