/*
 * Lists the recording sessions stored on the connected pen and shows how much of its storage is in
 * use. On creation it asks the BLE agent for the session list and the storage figures; each reply
 * is copied into fields and passed to a Handler, which updates the list, the empty-state view, the
 * progress bar and the space label on the UI thread. Clearing all files is confirmed in a dialog.
 * Once the pen answers, the handler reads storage again and empties the list locally instead of
 * fetching it again. The inner adapter draws each row from the shared storageList.
 */
package com.bralalio.ai.tellador.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bralalio.ai.tellador.App;
import com.bralalio.ai.tellador.BaseActivity;
import com.bralalio.ai.tellador.R;
import com.bralalio.ai.tellador.dialog.CommonAlertDialog;
import com.bralalio.ai.tellador.util.FileUtils;
import com.torsatec.penblesdk.entity.AgentCallback;
import com.torsatec.penblesdk.entity.BleFile;
import com.torsatec.penblesdk.entity.bean.blepkg.response.ClearRecordFileRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.GetRecSessionsRsp;
import com.torsatec.penblesdk.entity.bean.blepkg.response.StorageRsp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class TellaDorStorageActivity extends BaseActivity {

    /**
     * Filled by the session reply, emptied by message 5, and read by the adapter for every row.
     */
    private List<BleFile> storageList = new ArrayList<BleFile>();
    private ListView listView;
    private TellaDorStorageListAdapter adapter;
    private ProgressBar progressBar;
    /**
     * Byte counts from the last storage reply, kept for the label text built in the handler.
     */
    private long free, total;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_pen_storage);
        init();
    }

    private void init() {
        progressBar = (ProgressBar) findViewById(R.id.progreaa_pen_storage_status);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.tv_clean_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonAlertDialog commonAlertDialog = new CommonAlertDialog(TellaDorStorageActivity.this, "", "确定要清空笔端文件吗?", new CommonAlertDialog.OnOKClickListener() {
                    @Override
                    public void onClick() {
                        // The screen changes only after ClearRecordFileRsp arrives; nothing
                        // changes if the pen never replies.
                        App.getBleAgent().clearRecordFile(new AgentCallback.OnRequest() {
                            @Override
                            public void onCallback(boolean b) {
                            }
                        }, new AgentCallback.OnResponse<ClearRecordFileRsp>() {
                            @Override
                            public void onCallback(ClearRecordFileRsp clearRecordFileRsp) {
                                handler.sendEmptyMessage(5);
                            }
                        });
                    }
                });
                commonAlertDialog.show();
            }
        });

        listView = (ListView) findViewById(R.id.list_view);
        adapter = new TellaDorStorageListAdapter(getApplicationContext());
        listView.setAdapter(adapter);
        getPenFileList();
        getPenStorageStatus();
    }

    private void getPenFileList() {
        Log.i("TellaDor", "=getPenFileList====");
        App.getBleAgent().getRecSessions(0L, new AgentCallback.OnRequest() {
            @Override
            public void onCallback(boolean b) {
                Log.i("TellaDor", "=getRecSessions====" + b);
            }
        }, new AgentCallback.OnResponse<GetRecSessionsRsp>() {
            @Override
            public void onCallback(GetRecSessionsRsp getRecSessionsRsp) {
                Log.i("TellaDor", "penRecTotals:" + getRecSessionsRsp.getTotals());
                // The reply's files are appended to what the list already holds, not swapped in,
                // and message 1 then refreshes the view.
                storageList.addAll(getRecSessionsRsp.getFileList());
                handler.sendEmptyMessage(1);
            }
        });
    }

    public void getPenStorageStatus() {
        Log.i("TellaDor", "mine setting onEventBTECollected getPenStorageStatus()");
        App.getBleAgent().getStorage(new AgentCallback.OnRequest() {
            @Override
            public void onCallback(boolean b) {
                Log.i("TellaDor", "getPenStorageStatus:" + b);
            }
        }, new AgentCallback.OnResponse<StorageRsp>() {
            @Override
            public void onCallback(StorageRsp storageRsp) {
                Log.i("TellaDor", "storageRsp.toString():" + storageRsp.toString());
                Log.i("TellaDor", "storageRsp.getFree():" + storageRsp.getFree());
                Log.i("TellaDor", "storageRsp.getTotal():" + storageRsp.getTotal());
                free = storageRsp.getFree();
                total = storageRsp.getTotal();
                // Percentage used; 100L makes the multiplication long before dividing. For
                // example, total 1000 and free 250 give (750 * 100) / 1000 = 75.
                int curr = (int) ((storageRsp.getTotal() - storageRsp.getFree()) * 100L / storageRsp.getTotal());
                Message msg = new Message();
                msg.what = 101;
                // Boxed as an Integer here and read back in the handler through toString and
                // parseInt.
                msg.obj = curr;
                handler.sendMessage(msg);
            }
        });
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Codes are 1 for sessions loaded, 5 for files cleared and 101 for a storage
            // percentage.
            if (msg.what == 1) {
                adapter.notifyDataSetChanged();
                if (storageList.size() > 0) {
                    findViewById(R.id.layout_no_message).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.layout_no_message).setVisibility(View.VISIBLE);
                }
            } else if (msg.what == 5) {
                // After a wipe the storage figures are read from the pen again, while the list is
                // emptied locally without requesting the sessions again.
                getPenStorageStatus();
                storageList.clear();
                adapter.notifyDataSetChanged();
                findViewById(R.id.layout_no_message).setVisibility(View.VISIBLE);
            } else if (msg.what == 101) {
                int progress = Integer.parseInt(msg.obj.toString());
                progressBar.setProgress(progress);
                // The space label is written only when free space is above zero; at zero it keeps
                // its earlier text while the bar still updates.
                if (free > 0) {
                    ((TextView) findViewById(R.id.tv_pen_storage_tips)).setText("剩余存储空间：" + FileUtils.formetFileSize("" + free) + "(剩)/"
                            + FileUtils.formetFileSize("" + total) + "(总)");
                }
            }
        }
    };

    private class TellaDorStorageListAdapter extends BaseAdapter {
        private Context context = null;
        /**
         * Formatted in GMT+0 (set in the constructor), so the shown time is the raw session
         * timestamp with no local offset applied.
         */
        private SimpleDateFormat sdf = new SimpleDateFormat("yyyy年M月d日 HH:mm");

        public TellaDorStorageListAdapter(Context context) {
            this.context = context;
            sdf.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        }

        @Override
        public int getCount() {
            return storageList.size();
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
            // A row is inflated only when no recycled view is passed in; the three TextViews are
            // looked up again on every call.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_record_pen_storage_list_view, null);
            }

            TextView nameText = (TextView) convertView.findViewById(R.id.tv_item_name);
            TextView dateText = (TextView) convertView.findViewById(R.id.tv_item_date);
            TextView timeText = (TextView) convertView.findViewById(R.id.tv_item_time);

            // The session id is read as seconds and scaled to milliseconds; for example, 60
            // becomes 60000 ms and shows as 1970年1月1日 00:01.
            nameText.setText(sdf.format(new Date(storageList.get(position).getSessionId() * 1000L)));
            // The date view shows the file size, and the time view shows the duration that BleFile
            // computes from that size.
            dateText.setText(FileUtils.formetFileSize("" + storageList.get(position).getFileSize()));
            timeText.setText(FileUtils.longTimeToString("" + BleFile.calculateDuration(storageList.get(position).getFileSize(), 1, true, false)));

            return convertView;
        }
    }
}
