/*
 * Lists the records returned by DBManager.queryRecordDataList(true) and lets the user restore one
 * record or clear them all. The adapter's list is the in-memory copy of those records. init fills
 * it once, newloadData clears and refills it from the database after a pull-to-refresh or a
 * restore, and clear-all deletes its rows from the database and empties it. hasChanged records
 * whether any record was restored. onDestroy posts the remaining item count on EventBus, plus a
 * RefreshRecordListBean only when hasChanged is set.
 */
package com.bralalio.ai.tellador.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.reflect.TypeToken;
import com.bralalio.ai.tellador.App;
import com.bralalio.ai.tellador.BaseActivity;
import com.bralalio.ai.tellador.R;
import com.bralalio.ai.tellador.db.DBManager;
import com.bralalio.ai.tellador.db.RecoedDataEntity;
import com.bralalio.ai.tellador.db.RecordTransDataBean;
import com.bralalio.ai.tellador.dialog.CommonAlertDialog;
import com.bralalio.ai.tellador.eventbean.RefreshRecordListBean;
import com.bralalio.ai.tellador.eventbean.RefreshRecycleStationItemCountBean;
import com.bralalio.ai.tellador.util.FileUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class RecycleStationActivity extends BaseActivity {

    private View noMsgLayout;
    private SwipeRefreshLayout swipeRefreshLayout;

    private ListView listView;
    private RecycleStationListAdapter adapter;

    /**
     * Holds the row position taken from the tapped restore icon's tag. The confirm action of the
     * restore dialog reads it later to pick the record.
     */
    private int itemClickIdx;

    /**
     * Only a restore sets this; clearing all does not, so a clear alone posts no
     * RefreshRecordListBean.
     */
    private boolean hasChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recycle_station);
        init();
    }

    private void init() {
        noMsgLayout = findViewById(R.id.layout_no_message);
        listView = findViewById(R.id.list_view);
        adapter = new RecycleStationListAdapter(getApplicationContext());
        listView.setAdapter(adapter);

        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is stopped at once because newloadData queries and rebinds
                // synchronously on this thread.
                swipeRefreshLayout.setRefreshing(false);
                newloadData();
            }
        });

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.tv_clear_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonAlertDialog commonAlertDialog = new CommonAlertDialog(RecycleStationActivity.this,
                        "", "确定要清空回收站吗?", new CommonAlertDialog.OnOKClickListener() {
                    @Override
                    public void onClick() {
                        // This deletes exactly the rows held by the adapter, not a fresh query, so
                        // records added to the database after the last load are left untouched.
                        DBManager.getInstance(getApplicationContext()).deleteRecordDataList(adapter.getList());
                        adapter.getList().clear();
                        adapter.notifyDataSetChanged();
                        // The list is now empty, so the empty-state layout is shown without a
                        // reload.
                        noMsgLayout.setVisibility(View.VISIBLE);
                    }
                });
                commonAlertDialog.show();
            }
        });

        // Initial fill; it matches newloadData except that the list starts empty here, so no clear
        // is needed.
        List<RecoedDataEntity> recoedDataEntityList = getStoredRecordDataList();
        if (recoedDataEntityList != null && recoedDataEntityList.size() > 0) {
            adapter.getList().addAll(recoedDataEntityList);
            adapter.notifyDataSetChanged();
            noMsgLayout.setVisibility(View.GONE);
        } else {
            noMsgLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears first so that a reload never duplicates rows. An empty or null query result still
     * rebinds and shows the empty-state layout.
     */
    private void newloadData() {
        adapter.getList().clear();
        List<RecoedDataEntity> recoedDataEntityList = getStoredRecordDataList();
        if (recoedDataEntityList != null && recoedDataEntityList.size() > 0) {
            adapter.getList().addAll(recoedDataEntityList);
        }
        adapter.notifyDataSetChanged();
        if (adapter.getList() != null && adapter.getList().size() > 0) {
            noMsgLayout.setVisibility(View.GONE);
        } else {
            noMsgLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both init and newloadData use this single query with the true argument, so both views of the
     * data stay consistent.
     */
    private List<RecoedDataEntity> getStoredRecordDataList() {
        return DBManager.getInstance(getApplicationContext()).queryRecordDataList(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The count is taken at destruction time, so after a clear-all it posts 0.
        RefreshRecycleStationItemCountBean refreshRecycleStationItemCountBean =
                new RefreshRecycleStationItemCountBean(adapter.getCount());
        EventBus.getDefault().post(refreshRecycleStationItemCountBean);
        if (hasChanged)
            EventBus.getDefault().post(new RefreshRecordListBean());
    }

    /**
     * Rows are read straight from getList; getItem returns null, so callers must not rely on it.
     */
    private class RecycleStationListAdapter extends BaseAdapter {
        private Context context = null;
        private List<RecoedDataEntity> list = new ArrayList<>();
        /**
         * Formats as month/day hour:minute with no year, for the first part of the date-size line.
         */
        private SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm");

        public RecycleStationListAdapter(Context mContext) {
            context = mContext;
        }

        public List<RecoedDataEntity> getList() {
            return list;
        }

        @Override
        public int getCount() {
            return list.size();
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
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, so every view below, including the address visibility, is
            // reset on each call to avoid stale data from an earlier row.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_recycle_station_list_view, null);
            }
            TextView titleText = convertView.findViewById(R.id.tv_item_name);
            TextView contentText = convertView.findViewById(R.id.tv_item_content);
            TextView dateSizeText = convertView.findViewById(R.id.tv_item_date_size);
            ImageView addrImage = convertView.findViewById(R.id.iv_address);
            TextView addrText = convertView.findViewById(R.id.et_address);
            if (TextUtils.isEmpty(list.get(position).getRecAoiName())) {
                // INVISIBLE rather than GONE keeps the row layout the same height whether or not
                // an address exists.
                addrImage.setVisibility(View.INVISIBLE);
                addrText.setVisibility(View.INVISIBLE);
            } else {
                addrImage.setVisibility(View.VISIBLE);
                addrText.setVisibility(View.VISIBLE);
                addrText.setText(list.get(position).getRecAoiName());
            }
            titleText.setText(list.get(position).getName());
            String transStr = list.get(position).getTransContent();
            if (!TextUtils.isEmpty(transStr)) {
                // Content is either plain text or a JSON array of RecordTransDataBean. For an
                // array, the non-empty contents are joined with no separator. For example, "Hello"
                // and " world" give "Hello world", and an array with no content gives "".
                if (transStr.startsWith("[") && transStr.endsWith("]")) {
                    List<RecordTransDataBean> recordTransDataList = (List<RecordTransDataBean>) App.getGson().fromJson(transStr, new TypeToken<List<RecordTransDataBean>>() {
                    }.getType());
                    StringBuffer sb = new StringBuffer();
                    for (RecordTransDataBean dataBean : recordTransDataList) {
                        if (!TextUtils.isEmpty(dataBean.getContent())) {
                            sb.append(dataBean.getContent());
                        }
                    }
                    if (sb.length() > 0) {
                        transStr = sb.toString();
                    } else {
                        transStr = "";
                    }
                }
                // Keeps at most the first 50 UTF-16 characters; a 120-character text shows its
                // first 50.
                if (transStr.length() > 50) transStr = transStr.substring(0, 50);
                contentText.setText(transStr);
            } else {
                contentText.setText("");
            }
            // createTime holds epoch milliseconds as a string, and Long.parseLong throws on
            // non-numeric text. The line joins date, duration and size with single spaces.
            dateSizeText.setText(sdf.format(new Date(Long.parseLong(list.get(position).getCreateTime()))) + " "
                    + FileUtils.longTimeToString(list.get(position).getRecordLength()) + " "
                    + FileUtils.formetFileSize(list.get(position).getDataSize()));

            ImageView restoreImage = convertView.findViewById(R.id.iv_recycle_cancel);
            // The position is stored on the view because rows are recycled; each getView
            // overwrites it, so a tap reads the row currently bound.
            restoreImage.setTag(position);
            restoreImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClickIdx = Integer.parseInt(v.getTag().toString());
                    CommonAlertDialog commonAlertDialog = new CommonAlertDialog(RecycleStationActivity.this,
                            "", "确定需要恢复吗?", new CommonAlertDialog.OnOKClickListener() {
                        @Override
                        public void onClick() {
                            // Marks the record as out of the recycle station, stamps editTime with
                            // the current milliseconds as a string, and saves it. The list is then
                            // reloaded from the database rather than editing the row locally.
                            RecoedDataEntity recoedDataEntity = adapter.getList().get(itemClickIdx);
                            recoedDataEntity.setIsInRecycleStation(false);
                            recoedDataEntity.setEditTime(System.currentTimeMillis() + "");
                            DBManager.getInstance(getApplicationContext()).updateRecordData(recoedDataEntity);
                            hasChanged = true;
                            newloadData();
                        }
                    });
                    commonAlertDialog.show();
                }
            });
            return convertView;
        }
    }
}
