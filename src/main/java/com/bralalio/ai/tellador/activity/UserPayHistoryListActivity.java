/*
 * Shows the user's payment orders as a paged list, fetched 20 at a time by an authenticated GET
 * whose callbacks this activity implements. A page is requested on start, when the adapter binds
 * the last row, and after a pull-to-refresh. Each callback posts a message to a handler, which
 * appends rows, advances the page counter, toggles the empty-state layout or shows an error. The
 * loading and refreshPending flags keep one request outstanding and rerun page 1 after a refresh
 * that came mid-request.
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bralalio.ai.tellador.BaseActivity;
import com.bralalio.ai.tellador.R;
import com.bralalio.ai.tellador.response.PayOrderListBean;
import com.bralalio.ai.tellador.responseImpl.GetPayOrderListImpl;
import com.bralalio.ai.tellador.util.HttpConstants;
import com.bralalio.ai.tellador.util.HttpUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class UserPayHistoryListActivity extends BaseActivity implements GetPayOrderListImpl {

    private ListView listView;
    private UserPayHistoryListAdapter adapter;
    private View noMsgLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Next page to request. It starts at 1 and advances only when a non-empty page arrives.
     */
    private int pageNo = 1;

    /**
     * Set once a page returns fewer than 20 rows or none. It stops last-row loading until a
     * refresh clears it.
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
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_pay_history_list);
        init();
    }

    private void init() {
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserPayHistoryListActivity.this.finish();
            }
        });

        noMsgLayout = findViewById(R.id.layout_no_message);
        listView = (ListView) findViewById(R.id.list_view);
        adapter = new UserPayHistoryListAdapter(getApplicationContext());
        listView.setAdapter(adapter);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is stopped at once, so no progress indicator stays visible while
                // page 1 reloads.
                swipeRefreshLayout.setRefreshing(false);
                // Resetting the counter, flag and rows before requesting makes the next reply fill
                // an empty list from page 1.
                pageNo = 1;
                hasNoMore = false ;
                list.clear();
                adapter.notifyDataSetChanged();

                if (loading) {
                    refreshPending = true;
                } else {
                    loadPage();
                }

            }
        });

        // First load, for page 1.
        loadPage();

    }

    private void loadPage() {
        loading = true;
        // The fixed pageSize of 20 must match the 20 the handler compares against to detect the
        // last page.
        HttpUtils.doGetAuth(getApplicationContext(), HttpConstants.URL_GET_USER_PAY_ORDER_LIST + "?pageSize=20&pageNo=" + pageNo, UserPayHistoryListActivity.this);
    }

    /**
     * Rows shared by the adapter and the handler. Only the handler appends to it, and only a
     * refresh clears it.
     */
    List<PayOrderListBean> list = new ArrayList<>();

    @Override
    public void onGetPayOrderListSuccess(List<PayOrderListBean> orderList) {
        Log.i("devlog", "onGetPayOrderListSuccess:" + orderList);
        // A null result posts only the end of the request, without touching pageNo or hasNoMore.
        if (orderList == null) {
            // Message 0 reaches handleMessage, which then only clears loading or runs a pending
            // refresh.
            handler.sendEmptyMessage(0);
            return;
        }

        Message message = new Message();
        message.what = 1;
        message.obj = orderList;
        handler.sendMessage(message);

    }

    @Override
    public void onNetworkError() {
        super.onNetworkError();
        // Without this message, loading would stay set after a failed request and block every
        // later page load.
        handler.sendEmptyMessage(0);
    }

    @Override
    public void onGetPayOrderListFailure(String error) {
        Log.i("devlog", "onGetPayOrderListFailure:" + error);

        Message message = new Message();
        message.what = 100;
        message.obj = error;
        handler.sendMessage(message);
    }

    /**
     * Results go through this handler so that list, pageNo and the views change on the main
     * thread, whose looper it binds to when the activity is constructed. What 1 carries a page of
     * orders, what 100 carries an error text and what 0 ends a request with nothing to show.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every message clears loading first, so any reply, including an error, frees the next
            // request.
            loading = false;
            if (refreshPending) {
                refreshPending = false;
                // The reply belonged to the list before the refresh, so its rows are dropped
                // rather than mixed into the new page 1.
                loadPage();
                return;
            }
            if (msg.what == 1) {
                List<PayOrderListBean> listTemp = (List<PayOrderListBean>) msg.obj;
                if (listTemp.size() > 0) {
                    listView.setVisibility(View.VISIBLE);
                    noMsgLayout.setVisibility(View.GONE);

                    // For example, 15 rows on page 1 set hasNoMore and move pageNo to 2. A later
                    // load then waits for a refresh.
                    if (listTemp.size() < 20) {
                        hasNoMore = true;
                    }
                    // An error leaves pageNo as it is, so the next last-row bind asks for the same
                    // page again.
                    pageNo += 1;
                    list.addAll(listTemp);
                    adapter.notifyDataSetChanged();
                } else {
                    hasNoMore = true;
                    // An empty later page keeps the rows already shown. Only an empty first result
                    // shows the no-message layout.
                    if (list.size() == 0) {
                        listView.setVisibility(View.GONE);
                        noMsgLayout.setVisibility(View.VISIBLE);
                    }
                }
            } else if (msg.what == 100) {
                // hasNoMore is untouched here, so binding the last row again retries the failed
                // page.
                Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_LONG).show();
            }
        }
    };

    private class UserPayHistoryListAdapter extends BaseAdapter {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm");

        public UserPayHistoryListAdapter(Context applicationContext) {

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
            if (convertView == null) {
                // A recycled row view is reused, and its texts are overwritten below for the new
                // position.
                convertView = getLayoutInflater().inflate(R.layout.item_user_pay_history_list_view, null);
            }
            TextView tvContent = (TextView) convertView.findViewById(R.id.tv_pay_content);
            TextView tvDate= (TextView) convertView.findViewById(R.id.tv_pay_date);
            TextView tvTime = (TextView) convertView.findViewById(R.id.tv_pay_time_value);
            TextView tvPayNo = (TextView) convertView.findViewById(R.id.tv_pay_no);
            tvPayNo.setText("订单号:" + list.get(position).getOrderNo());
            tvContent.setText("充值话费" + list.get(position).getTotalAmount()+"元");
            // The created time is shown as the bean returns it, with no formatting here.
            tvDate.setText(list.get(position).getCreatedTime());
            // Dividing by 60000 turns, for example, a duration of 180000 into 3 minutes.
            tvTime.setText(list.get(position).getDuration() / 60000L+"分钟");

            // Reaching the last row requests the next page
            if (position >= (list.size() - 1)) {
                // This check runs each time the last row is bound; hasNoMore and a request in
                // flight stop further requests.
                if (!hasNoMore && !loading) {
                    loadPage();
                }
            }

            return convertView;
        }
    }

}
