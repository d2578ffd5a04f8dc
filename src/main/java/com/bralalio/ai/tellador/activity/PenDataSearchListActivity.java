/*
 * Lets the user search stored recordings by keyword and open one from the results. Tapping the
 * search box swaps the result list for a panel of saved past keywords, three per row. Submitting
 * from the keyboard, or tapping a saved keyword, runs doSearchAction, which hides the keyboard,
 * queries DBManager, saves non-blank keywords and brings the list back. The adapter's backing list
 * is the one shared result set: each search clears and refills it, and item clicks read from it by
 * position. Records flagged as needing a password go through SetRecordDataPwdDialog before
 * RecordingDataDetail2Activity starts, and the chosen record is handed over through that
 * activity's static recoedDataEntity field.
 */
package com.bralalio.ai.tellador.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.bralalio.ai.tellador.App;
import com.bralalio.ai.tellador.BaseActivity;
import com.bralalio.ai.tellador.R;
import com.bralalio.ai.tellador.db.DBManager;
import com.bralalio.ai.tellador.db.RecoedDataEntity;
import com.bralalio.ai.tellador.db.RecordTransDataBean;
import com.bralalio.ai.tellador.dialog.EditRecordDataPwdDialog;
import com.bralalio.ai.tellador.dialog.SetRecordDataPwdDialog;
import com.bralalio.ai.tellador.util.FileUtils;
import com.bralalio.ai.tellador.util.SharedPreferenceUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PenDataSearchListActivity extends BaseActivity {
    private ListView listView;
    /**
     * Outer panel of saved keywords; tapping the search box shows it and hides listView, and a
     * search does the reverse.
     */
    private View hotKeysGroupLayout;
    /**
     * Receives one inflated row per three saved keywords; refreshSearchHotKeysLayout rebuilds it.
     */
    private LinearLayout hotKeysItemsLayout;
    private View noMsgLayout;
    private EditText searchEdit;
    private MainRecordListAdapter adapter;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == 1) {
            EditRecordDataPwdDialog dialog = new EditRecordDataPwdDialog(PenDataSearchListActivity.this,
                    new EditRecordDataPwdDialog.OnForgetPwdClickListener() {
                        @Override
                        public void onForgetPwdClick() {
                            startActivityForResult(new Intent(getApplicationContext(), VerifyCodeCheckActivity.class).putExtra("type", 5), 1);
                        }
                    });
            dialog.show();
            dialog.hideShowForgetPwd();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pen_data_search_list);
        init();
    }

    private void init() {
        listView = findViewById(R.id.list_view);
        hotKeysGroupLayout = findViewById(R.id.layout_search_hot_keys);
        hotKeysItemsLayout = findViewById(R.id.layout_hot_keys_group);
        noMsgLayout = findViewById(R.id.layout_no_message);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // The adapter is built once, and later searches only change its list, so the ListView
        // keeps the same adapter for the activity's lifetime.
        adapter = new MainRecordListAdapter(getApplicationContext());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes adapter.getList(), the same list getView draws rows from.
                if (adapter.getList().get(position).getNeedEnterPwd()) {
                    SetRecordDataPwdDialog dialog = new SetRecordDataPwdDialog(PenDataSearchListActivity.this,
                            new SetRecordDataPwdDialog.OnPwdOkListener() {
                                @Override
                                public void onPass() {
                                    // The record is passed through a static field rather than an
                                    // Intent extra, so it must be assigned before startActivity.
                                    // The list is read again when the password check passes, not
                                    // when the row was tapped.
                                    RecordingDataDetail2Activity.recoedDataEntity = adapter.getList().get(position);
                                    startActivity(new Intent(getApplicationContext(), RecordingDataDetail2Activity.class));
                                }

                                @Override
                                public void onForgetPwdClick() {
                                    // Request code 1 routes the verification result back to
                                    // onActivityResult, which then offers the password edit
                                    // dialog.
                                    startActivityForResult(new Intent(getApplicationContext(), VerifyCodeCheckActivity.class).putExtra("type", 5), 1);
                                }
                            });
                    dialog.show();
                } else {
                    RecordingDataDetail2Activity.recoedDataEntity = adapter.getList().get(position);
                    startActivity(new Intent(getApplicationContext(), RecordingDataDetail2Activity.class));
                }
            }
        });
        searchEdit = findViewById(R.id.et_search);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action triggers a search and is consumed by returning
                // true; other actions fall through to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    doSearchAction(searchEdit.getText().toString());
                    return true;
                }
                return false;
            }
        });
        searchEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the box, not mere focus, switches to the keyword panel and reloads it,
                // so keywords saved by earlier searches appear.
                hotKeysGroupLayout.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                refreshSearchHotKeysLayout();
            }
        });
        findViewById(R.id.iv_clean_hot_keys_history).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Rebuilding right after clearing removes the old rows at once.
                SharedPreferenceUtils.clearSearchHotKeys(getApplicationContext());
                refreshSearchHotKeysLayout();
            }
        });
        // Built once at start so saved keywords are visible before any tap.
        refreshSearchHotKeysLayout();
        // 执行软件启动就弹出软键盘的操作
        getWindow().getDecorView().postDelayed(new Runnable() {
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (inputManager != null) {
                    searchEdit.requestFocus();
                    inputManager.showSoftInput(searchEdit, 0);
                }
            }
        }, 100);
    }

    private void doSearchAction(String keyStr){
        // An empty box only shows a toast and leaves the views unchanged. Whitespace-only text is
        // not empty here, so it passes on and ends up listing every record.
        if (TextUtils.isEmpty(keyStr)) {
            Toast.makeText(getApplicationContext(), "搜索内容不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        // 隐藏软键盘
        View view = getWindow().peekDecorView();
        if (view != null) {
            InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        searchRecordDataAndRefreshList(keyStr);
        // The panel and the list are swapped only after the list has been refilled.
        hotKeysGroupLayout.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
    }

    private void refreshSearchHotKeysLayout(){
        // Rows are rebuilt from scratch on every call, so the old ones must be removed first.
        hotKeysItemsLayout.removeAllViews();
        final List<String> hotkeysList = SharedPreferenceUtils.getSearchHotKeys(getApplicationContext());
        if (hotkeysList.size()>0) {
            // Rows needed is size divided by 3, rounded up: 7 keywords give 7/3 = 2 with remainder
            // 1, so 3 rows.
            int viewNum = hotkeysList.size()/3;
            if (hotkeysList.size()%3>0) {
                viewNum+=1;
            }
            for (int i=0; i<viewNum; i++) {
                View subView = getLayoutInflater().inflate(R.layout.item_search_hot_keys_item_view, null);
                TextView itemText1 = subView.findViewById(R.id.tv_search_item_1);
                TextView itemText2 = subView.findViewById(R.id.tv_search_item_2);
                TextView itemText3 = subView.findViewById(R.id.tv_search_item_3);
                // Each listener reads its TextView's text at click time, copies it into the box
                // with the caret at the end, then searches with it.
                itemText1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        searchEdit.setText(itemText1.getText().toString());
                        searchEdit.setSelection(itemText1.getText().toString().length());
                        doSearchAction(itemText1.getText().toString());
                    }
                });
                itemText2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        searchEdit.setText(itemText2.getText().toString());
                        searchEdit.setSelection(itemText2.getText().toString().length());
                        doSearchAction(itemText2.getText().toString());
                    }
                });
                itemText3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        searchEdit.setText(itemText3.getText().toString());
                        searchEdit.setSelection(itemText3.getText().toString().length());
                        doSearchAction(itemText3.getText().toString());
                    }
                });
                // Row i holds keywords 3i, 3i+1 and 3i+2, and the first always exists because i <
                // viewNum. Missing trailing slots become INVISIBLE rather than GONE, so they keep
                // their space and take no clicks. With 7 keywords, row 2 shows only index 6.
                itemText1.setText(hotkeysList.get(i*3));
                if (i*3+1<hotkeysList.size()) {
                    itemText2.setText(hotkeysList.get(i*3+1));
                    itemText2.setVisibility(View.VISIBLE);
                } else {
                    itemText2.setVisibility(View.INVISIBLE);
                }
                if (i*3+2<hotkeysList.size()) {
                    itemText3.setText(hotkeysList.get(i*3+2));
                    itemText3.setVisibility(View.VISIBLE);
                } else {
                    itemText3.setVisibility(View.INVISIBLE);
                }
                hotKeysItemsLayout.addView(subView);
            }
        }
    }

    private void searchRecordDataAndRefreshList(String keyStr){
        List<RecoedDataEntity> searchList;
        // Trimmed blank text loads every record through queryRecordDataList(false). Any other text
        // is trimmed, saved as a keyword and searched.
        if (TextUtils.isEmpty(keyStr.trim())) {
            searchList = getAllRecordDataList();
        } else {
            searchList = getRecordDataListByKey(keyStr.trim());
        }
        // The list is cleared even when the new result is empty, so old results never linger. A
        // null or empty result shows the no-message layout instead.
        adapter.getList().clear();
        if (searchList!=null && searchList.size() > 0) {
            adapter.getList().addAll(searchList);
            noMsgLayout.setVisibility(View.GONE);
        } else {
            noMsgLayout.setVisibility(View.VISIBLE);
        }
        adapter.notifyDataSetChanged();
    }

    private List<RecoedDataEntity> getAllRecordDataList(){
        return DBManager.getInstance(getApplicationContext()).queryRecordDataList(false);
    }

    private List<RecoedDataEntity> getRecordDataListByKey(String key){
        // The keyword is saved before querying, so it is kept even when nothing matches.
        SharedPreferenceUtils.saveSearchHotKeys(getApplicationContext(), key);
        return DBManager.getInstance(getApplicationContext()).searchRecordDataByKey(key);
    }

    /**
     * Exposes its mutable list through getList for the activity to clear and refill. Whoever
     * changes it must call notifyDataSetChanged afterwards.
     */
    private class MainRecordListAdapter extends BaseAdapter {
        private Context context = null;
        private List<RecoedDataEntity> list = new ArrayList<>();
        /**
         * Creation times are shown as month/day hour:minute, without a year.
         */
        private SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm");
        public MainRecordListAdapter(Context context) {
            this.context = context;
        }

        public List<RecoedDataEntity> getList() {
            return list;
        }

        @Override
        public int getCount() {
            return this.list.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Inflates only when no recycled row is offered. Every visibility below is set in both
            // branches because a recycled row keeps the previous record's state.
            if (convertView==null) {
                convertView = getLayoutInflater().inflate(R.layout.item_pen_data_search_list_view, null);
            }
            TextView titleText = convertView.findViewById(R.id.tv_item_name);
            TextView contentText = convertView.findViewById(R.id.tv_item_content);
            TextView dateSizeText = convertView.findViewById(R.id.tv_item_date_size);
            ImageView lockImage = convertView.findViewById(R.id.iv_lock);
            ImageView addrImage = convertView.findViewById(R.id.iv_address);
            TextView addrText = convertView.findViewById(R.id.et_address);
            // An empty place name hides both the icon and the text, using INVISIBLE so the row
            // layout does not shift.
            if (TextUtils.isEmpty(list.get(position).getRecAoiName())) {
                addrImage.setVisibility(View.INVISIBLE);
                addrText.setVisibility(View.INVISIBLE);
            } else {
                addrImage.setVisibility(View.VISIBLE);
                addrText.setVisibility(View.VISIBLE);
                addrText.setText(list.get(position).getRecAoiName());
            }

            if (list.get(position).getNeedEnterPwd()) {
                lockImage.setVisibility(View.VISIBLE);
            } else {
                lockImage.setVisibility(View.INVISIBLE);
            }
            titleText.setText(list.get(position).getName());
            String transStr = list.get(position).getTransContent();
            if (!TextUtils.isEmpty(transStr)) {
                // Text wrapped in square brackets is parsed as a JSON array of RecordTransDataBean
                // and flattened by joining each non-empty content in order. For example, entries
                // with contents "ab", empty and "cd" give "abcd". Any other text is shown as it
                // is.
                if (transStr.startsWith("[")&&transStr.endsWith("]")) {
                    List<RecordTransDataBean> recordTransDataList = App.getGson().fromJson(transStr, new TypeToken<List<RecordTransDataBean>>(){}.getType());
                    StringBuffer sb = new StringBuffer();
                    for (RecordTransDataBean dataBean: recordTransDataList) {
                        if (!TextUtils.isEmpty(dataBean.getContent())) {
                            sb.append(dataBean.getContent());
                        }
                    }
                    // If no entry had content, the row shows an empty string rather than the raw
                    // JSON.
                    if (sb.length()>0)
                        transStr = sb.toString();
                    else
                        transStr = "";
                }
                // Whatever its source, the preview is cut to its first 50 chars, so an 80-char
                // text shows only chars 0 to 49.
                if (transStr.length() > 50)
                    transStr = transStr.substring(0, 50);
                contentText.setText(transStr);
            } else {
                contentText.setText("");
            }
            // createTime is a string of epoch milliseconds parsed to a long. It is followed by the
            // length and size, formatted by FileUtils and joined with single spaces.
            dateSizeText.setText(sdf.format(new Date(Long.parseLong(list.get(position).getCreateTime())))+" "+ FileUtils.longTimeToString(list.get(position).getRecordLength())+" "+FileUtils.formetFileSize(list.get(position).getDataSize()));
            return convertView;
        }

    }
}
