/*
 * Shows a paged list of push messages fetched from the server and lets the user clear them all.
 * Each page request goes through requestPage, which sets loading. HttpUtils callbacks post
 * numbered messages to a main-thread handler, which appends pages, toggles the empty view and
 * calls endPageRequest to release loading. Further pages are requested from the adapter's getView
 * when the last row is drawn. A swipe refresh resets to page 1 and defers its request through
 * refreshPending while another request is in flight.
 */
package com.bralalio.ai.tellador.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bralalio.ai.tellador.BaseActivity;
import com.bralalio.ai.tellador.R;
import com.bralalio.ai.tellador.dialog.CommonAlertDialog;
import com.bralalio.ai.tellador.response.PushMsgBean;
import com.bralalio.ai.tellador.response.PushMsgListResponseBean;
import com.bralalio.ai.tellador.responseImpl.CleanMsgListImpl;
import com.bralalio.ai.tellador.responseImpl.PushMsgListImpl;
import com.bralalio.ai.tellador.util.HttpConstants;
import com.bralalio.ai.tellador.util.HttpUtils;

import java.util.ArrayList;
import java.util.List;

public class PushMessageListActivity extends BaseActivity implements PushMsgListImpl, CleanMsgListImpl {

    private PushMsgListAdapter adapter;

    private ListView listView;
    private View noMsgLayout;

    /**
     * Holds the next page to request. It starts at 1, goes up only after a non-empty page arrives
     * and is reset to 1 on refresh.
     */
    private int pageNo = 1;
    private int pageSize = 20;
    /**
     * Becomes true once a page comes back empty or shorter than pageSize; getView then stops
     * asking for more.
     */
    private boolean hasNoMore = false;
    /**
     * Set while a page request is in flight, so only one page request is outstanding at a time.
     */
    private boolean loading = false;
    /**
     * Set when a refresh happens while a page request is in flight. That response is dropped and
     * page 1 is requested when it arrives.
     */
    private boolean refreshPending = false;

    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_message_list);
        init();
    }

    private void init() {
        noMsgLayout = findViewById(R.id.layout_no_message);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.tv_clear_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The clear request runs only after the user confirms. Its result returns through
                // onCleanMsgListSuccess or onCleanMsgListFailure.
                CommonAlertDialog commonAlertDialog = new CommonAlertDialog(PushMessageListActivity.this, "", "确定要清空所有消息吗?", new CommonAlertDialog.OnOKClickListener() {

                    @Override
                    public void onClick() {
                        String url = HttpConstants.URL_CLEAN_ALL_MSG_LIST;
                        HttpUtils.doGetAuth(getApplicationContext(), url, PushMessageListActivity.this);
                    }
                });
                commonAlertDialog.show();
            }
        });
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // State is reset and the rows dropped before any request, so a fresh page 1 is not
                // appended after old rows.
                pageNo = 1;
                hasNoMore = false;
                adapter.getList().clear();
                adapter.notifyDataSetChanged();
                // While a request is in flight, page 1 is fetched only when that reply arrives,
                // keeping a single request outstanding.
                if (loading) {
                    refreshPending = true;
                } else {
                    requestPage();
                }
                // The refresh spinner is hidden at once rather than when the page arrives.
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        listView = (ListView) findViewById(R.id.list_view);
        adapter = new PushMsgListAdapter(getApplicationContext());
        listView.setAdapter(adapter);

        // Loads page 1; later pages are triggered from getView.
        requestPage();
    }

    private void requestPage() {
        loading = true;
        // For example, pageNo 3 with pageSize 20 builds the query "?pageNo=3&pageSize=20".
        String url = HttpConstants.URL_GET_PUSH_MSG_LIST + "?pageNo=" + pageNo + "&pageSize=" + pageSize;
        HttpUtils.doGetAuth(getApplicationContext(), url, this);
    }

    /**
     * Created on the main thread, so the callbacks below touch views there. Message codes: 100
     * shows a toast, 101 is a loaded page, 102 is a failed request, 120 is a cleared list.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 100) {
                Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                // arg1 is 1 only for a failed page request (onGetMsgListFailure). A failed clear
                // leaves arg1 at 0, so loading is not touched.
                if (msg.arg1 == 1) {
                    endPageRequest();
                }
            } else if (msg.what == 101) {
                // Loading is released before the reply is read. If a refresh was waiting, this
                // reply belongs to the old list and is dropped.
                if (endPageRequest()) {
                    return;
                }
                PushMsgListResponseBean pushMsgListResponseBean = (PushMsgListResponseBean) msg.obj;
                // A null data object, a null result list and an empty result list all count as the
                // end of the list.
                if (pushMsgListResponseBean.getData() == null || (pushMsgListResponseBean.getData().getDataResult() == null || pushMsgListResponseBean.getData().getDataResult().size() == 0)) {
                    hasNoMore = true;
                    // The empty view shows only when no rows are loaded at all. An empty later
                    // page leaves the earlier rows visible.
                    if (adapter.list.size() == 0) {
                        listView.setVisibility(View.GONE);
                        noMsgLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    listView.setVisibility(View.VISIBLE);
                    noMsgLayout.setVisibility(View.GONE);
                    // Example: 20 rows requested and 13 returned makes this the last page. Exactly
                    // 20 leaves hasNoMore false, so one more request follows, which may come back
                    // empty.
                    if (pushMsgListResponseBean.getData().getDataResult().size() < pageSize) {
                        hasNoMore = true;
                    }
                    // pageNo goes up only on a non-empty page, so after a failure the next trigger
                    // asks for the same page again.
                    pageNo++;
                    adapter.getList().addAll(pushMsgListResponseBean.getData().getDataResult());
                    adapter.notifyDataSetChanged();
                }
            } else if (msg.what == 102) {
                // A network error only releases loading. Nothing is retried until getView reaches
                // the last row again or the user refreshes.
                endPageRequest();
            } else if (msg.what == 120) {
                // After a successful clear the rows are emptied, but pageNo and hasNoMore keep
                // their values.
                adapter.getList().clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                noMsgLayout.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Ends the page request in flight. Returns true when a refresh was waiting on it and page 1 has
     * now been requested, so the reply in hand is dropped.
     */
    private boolean endPageRequest() {
        loading = false;
        if (refreshPending) {
            refreshPending = false;
            requestPage();
            return true;
        }
        return false;
    }

    /**
     * BaseActivity's handling runs first, then message 102 is posted so that loading is released
     * on the main thread.
     */
    @Override
    public void onNetworkError() {
        super.onNetworkError();
        handler.sendEmptyMessage(102);
    }

    @Override
    public void onGetMsgListSuccess(PushMsgListResponseBean pushMsgListResponseBean) {
        Message msg = new Message();
        msg.what = 101;
        msg.obj = pushMsgListResponseBean;
        handler.sendMessage(msg);
    }

    @Override
    public void onGetMsgListFailure(String msg) {
        Message message = new Message();
        message.arg1 = 1;
        message.what = 100;
        message.obj = msg;
        handler.sendMessage(message);
    }

    @Override
    public void onCleanMsgListSuccess() {
        handler.sendEmptyMessage(120);
    }

    @Override
    public void onCleanMsgListFailure(String msg) {
        Message message = new Message();
        message.what = 100;
        message.obj = msg;
        handler.sendMessage(message);
    }

    /**
     * Keeps rows in a list that the activity edits directly through getList, always followed by
     * notifyDataSetChanged.
     */
    private class PushMsgListAdapter extends BaseAdapter {

        private Context context = null;
        private List<PushMsgBean> list = new ArrayList<>();

        public PushMsgListAdapter(Context context) {
            this.context = context;
        }

        public List<PushMsgBean> getList() {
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
        public View getView(final int position, View convertView, ViewGroup parent) {

            // A recycled view is reused when one is given. New rows are inflated with a null
            // parent, so the layout params of the XML root are not applied.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_push_message_list_view, null);
            }

            TextView titleText = (TextView) convertView.findViewById(R.id.tv_msg_title);
            TextView timeText = (TextView) convertView.findViewById(R.id.tv_msg_time);
            titleText.setText(list.get(position).getContent());
            timeText.setText(list.get(position).getCreatedTime());
            //加载更多
            if (!hasNoMore && !loading && position >= (list.size() - 1)) {
                requestPage();
            }
            return convertView;
        }
    }

}
