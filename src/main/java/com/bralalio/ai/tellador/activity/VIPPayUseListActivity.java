/*
 * Shows a user's purchase history in two tabs, duration-package payments and VIP activations,
 * which share one ListView by swapping between two adapters. Each tab keeps its own next page
 * number and end-of-list flag. loadPage sends a page request at startup, on pull-to-refresh and
 * when an adapter binds its last row, while a tab click requests a first page directly if that
 * tab's list is empty. Network callbacks only wrap their result in a Message with a code. The
 * handler applies it on the UI thread: it clears the in-flight flag, appends the page to the
 * matching adapter and switches between the list and the empty-state layout.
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
import com.bralalio.ai.tellador.response.VipOrderPageBean;
import com.bralalio.ai.tellador.response.VipOrderPageGroupBean;
import com.bralalio.ai.tellador.responseImpl.GetPayOrderListImpl;
import com.bralalio.ai.tellador.responseImpl.GetVipOrderPageImpl;
import com.bralalio.ai.tellador.util.HttpConstants;
import com.bralalio.ai.tellador.util.HttpUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Passes itself as the callback to each HttpUtils request and implements both result interfaces;
 * every callback only forwards its result to the handler.
 */
public class VIPPayUseListActivity extends BaseActivity implements GetVipOrderPageImpl, GetPayOrderListImpl {

    private ListView listView;
    private UserPayHistoryListAdapter adapter1;
    private VipOrderPageListAdapter adapter2;
    private View noMsgLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView tabItemText1;
    private TextView tabItemText2;
    private View tabStatusView1;
    private View tabStatusView2;
    /**
     * Next page to request for each tab, starting at 1; advanced only by the handler after a
     * non-empty page and reset to 1 by refresh.
     */
    private int pageNo1 = 1;
    private int pageNo2 = 1;
    /**
     * Sent as the page size and compared with each page's length, so a page with fewer than 20
     * rows marks that tab's end.
     */
    private int pageSize = 20;
    /**
     * One flag per tab, set by that tab's last page. Each is cleared only by pull-to-refresh on its
     * tab, not by switching tabs.
     */
    private boolean hasNoMore1 = false;
    private boolean hasNoMore2 = false;
    /**
     * Set while a page request is in flight, so only one page request is outstanding at a time.
     */
    private boolean loading = false;
    /**
     * Set when a refresh happens while a page request is in flight. That response is dropped and
     * page 1 of the current tab is requested when it arrives.
     */
    private boolean refreshPending = false;
    /**
     * Selected tab: 0 for payment records, 1 for VIP records. Set only in changeItemChooseStatus,
     * and read by loadPage and the refresh listener to choose the URL and the state to reset.
     */
    private int pageIdx = 0;
    /**
     * Formats amounts with two decimals, so 5 shows as 5.00 and 0.5 as 0.50.
     */
    private DecimalFormat df;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_pay_use_list);
        init();
    }

    private void init() {
        df = new DecimalFormat("0.00");
        noMsgLayout = findViewById(R.id.layout_no_message);
        tabItemText1 = findViewById(R.id.tab_item_1);
        tabItemText2 = findViewById(R.id.tab_item_2);
        tabStatusView1 = findViewById(R.id.tab_status_1);
        tabStatusView2 = findViewById(R.id.tab_status_2);
        tabItemText1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicking the tab that is already selected does nothing, so it never re-sends a
                // request or rebinds the list.
                if (pageIdx == 0) {
                    return;
                }
                changeItemChooseStatus(0);
                // Only a tab with rows forces the list visible; an empty tab keeps the current
                // visibility until its response chooses between the list and the empty layout.
                if (adapter1.getList().size() > 0) {
                    listView.setVisibility(View.VISIBLE);
                    noMsgLayout.setVisibility(View.GONE);
                }
                listView.setAdapter(adapter1);
                // An empty list fetches page pageNo1 here, for a tab not yet loaded or cleared by
                // refresh; a tab with rows keeps its pages and goes on paging by scrolling.
                if (adapter1.getList().size() == 0) {
                    HttpUtils.doGetAuth(getApplicationContext(), HttpConstants.URL_GET_USER_PAY_ORDER_LIST + "?pageSize=" + pageSize + "&pageNo=" + pageNo1, VIPPayUseListActivity.this);
                }
            }
        });
        tabItemText2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pageIdx == 1) {
                    return;
                }
                changeItemChooseStatus(1);
                if (adapter2.getList().size() > 0) {
                    listView.setVisibility(View.VISIBLE);
                    noMsgLayout.setVisibility(View.GONE);
                }
                listView.setAdapter(adapter2);
                // Same rule as the first tab, using pageNo2 and the VIP order URL.
                if (adapter2.getList().size() == 0) {
                    String url = HttpConstants.URL_VIP_ORDER_VIP_PAGE + "?pageNo=" + pageNo2 + "&pageSize=" + pageSize;
                    HttpUtils.doGetAuth(getApplicationContext(), url, VIPPayUseListActivity.this);
                }
            }
        });
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VIPPayUseListActivity.this.finish();
            }
        });
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is hidden at once, so no progress indicator shows while the page
                // reloads.
                swipeRefreshLayout.setRefreshing(false);
                // Only the visible tab is reset: its page number returns to 1, its end flag is
                // cleared and its rows are removed, while the other tab keeps its rows and state.
                if (pageIdx == 0) {
                    pageNo1 = 1;
                    hasNoMore1 = false;
                    adapter1.getList().clear();
                    adapter1.notifyDataSetChanged();
                } else {
                    pageNo2 = 1;
                    hasNoMore2 = false;
                    adapter2.getList().clear();
                    adapter2.notifyDataSetChanged();
                }
                // The in-flight request is left to finish rather than cancelled, and the pending
                // flag makes the handler send the refreshed request; calling loadPage here instead
                // would put two requests in flight.
                if (loading) {
                    refreshPending = true;
                } else {
                    loadPage();
                }
            }
        });
        listView = findViewById(R.id.list_view);
        adapter1 = new UserPayHistoryListAdapter(getApplicationContext());
        adapter2 = new VipOrderPageListAdapter(getApplicationContext());
        // Starts on the payment tab, pageIdx 0. The first request is sent last, after the list
        // view and both adapters exist, because the handler writes to them when the response
        // arrives.
        listView.setAdapter(adapter1);
        loadPage();
    }

    private void loadPage() {
        // Set before sending and cleared only in the handler, so every path that ends a request
        // must post a message before paging can resume.
        loading = true;
        // The tab chosen by pageIdx at call time decides the URL and page number; the handler
        // matches the response back by message code.
        String url = pageIdx == 0
                ? HttpConstants.URL_GET_USER_PAY_ORDER_LIST + "?pageSize=" + pageSize + "&pageNo=" + pageNo1
                : HttpConstants.URL_VIP_ORDER_VIP_PAGE + "?pageNo=" + pageNo2 + "&pageSize=" + pageSize;
        HttpUtils.doGetAuth(getApplicationContext(), url, VIPPayUseListActivity.this);
    }

    /**
     * Stores the tab index and recolours the two tab labels and their underline views; an index
     * other than 0 or 1 changes only pageIdx.
     */
    private void changeItemChooseStatus(int idx) {
        pageIdx = idx;
        if (idx == 0) {
            tabItemText1.setTextColor(getResources().getColor(R.color.common_orange));
            tabItemText2.setTextColor(getResources().getColor(R.color.pay_price_unclicked_333));
            tabStatusView1.setVisibility(View.VISIBLE);
            tabStatusView2.setVisibility(View.INVISIBLE);
        } else if (idx == 1) {
            tabItemText1.setTextColor(getResources().getColor(R.color.pay_price_unclicked_333));
            tabItemText2.setTextColor(getResources().getColor(R.color.common_orange));
            tabStatusView1.setVisibility(View.INVISIBLE);
            tabStatusView2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 显示用户时长套餐购买记录
     */
    private class UserPayHistoryListAdapter extends BaseAdapter {
        private Context context = null;
        private List<PayOrderListBean> list = new ArrayList<>();
        private SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm");

        public UserPayHistoryListAdapter(Context ctx) {
            context = ctx;
        }

        /**
         * Returns the live list, which the tab, refresh and handler code change directly before
         * calling notifyDataSetChanged.
         */
        public List<PayOrderListBean> getList() {
            return list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Both adapters inflate the same row layout and reuse recycled rows, so each field
            // shown must be set on every bind, as the coupon line is below.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.item_vip_pay_use_list_view, null);
            }
            TextView titleText = view.findViewById(R.id.tv_pay_title);
            // Integer division by 60,000 truncates, so a duration of 1,800,000 shows 30 and 90,000
            // shows 1.
            titleText.setText((list.get(i).getDuration() / (1000l * 60)) + "分钟套餐");
            TextView payValueText = view.findViewById(R.id.tv_pay_time_value);
            payValueText.setText("实付 ¥" + df.format(list.get(i).getPaidAmount()));
            TextView itemText1 = view.findViewById(R.id.tv_pay_item_1);
            itemText1.setText(list.get(i).getCreatedTime());
            TextView itemText2 = view.findViewById(R.id.tv_pay_item_2);
            // The coupon line is blanked when there is no discount, so a recycled row does not
            // keep another record's coupon text.
            if (list.get(i).getCouponAmount() > 0) {
                itemText2.setText("优惠码立减 -¥" + df.format(list.get(i).getCouponAmount()));
            } else {
                itemText2.setText("");
            }
            // Reaching the last row fetches the next page with the current pageNo1, so scrolling
            // drives pagination. Requests stop while one is in flight and once hasNoMore1 is set by
            // a short or empty page.
            if (i >= list.size() - 1 && !hasNoMore1 && !loading) {
                loadPage();
            }
            return view;
        }
    }

    /**
     * 显示用户VIP开通记录
     */
    private class VipOrderPageListAdapter extends BaseAdapter {
        private Context context = null;
        private List<VipOrderPageBean> list = new ArrayList<>();

        public VipOrderPageListAdapter(Context ctx) {
            context = ctx;
        }

        public List<VipOrderPageBean> getList() {
            return list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.item_vip_pay_use_list_view, null);
            }
            TextView payValueText = view.findViewById(R.id.tv_pay_time_value);
            Log.i("VipPayList", "======list.get(position).getCouponAmount()======" + list.get(i).getCouponAmount());
            payValueText.setText("实付 ¥" + df.format(list.get(i).getPaidAmount()));
            TextView itemText1 = view.findViewById(R.id.tv_pay_item_1);
            itemText1.setText("开通日期：" + list.get(i).getCreatedTime());
            TextView itemText2 = view.findViewById(R.id.tv_pay_item_2);
            itemText2.setText("有效期至：" + list.get(i).getExpiryDate());
            // Binding the last row requests the next VIP page with pageNo2; this stops once a
            // short or empty page sets hasNoMore2, and waits while a request is in flight.
            if (i >= list.size() - 1 && !hasNoMore2 && !loading) {
                loadPage();
            }
            return view;
        }
    }

    /**
     * 回调方法，显示订单列表
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // Every response, errors and code 0 included, clears the in-flight flag first, so
            // scrolling or refresh can request again.
            loading = false;
            // The check comes before the code switch, so even an error or code 0 response is
            // discarded in favour of the refreshed request; loading was just cleared and loadPage
            // sets it again.
            if (refreshPending) {
                refreshPending = false;
                loadPage();
                return;
            }
            // The message code, not pageIdx, picks the list, so a response arriving after a tab
            // switch is still added to the tab that asked for it.
            if (message.what == 1) {
                List<PayOrderListBean> payOrderListBeanList = (List<PayOrderListBean>) message.obj;
                if (payOrderListBeanList.size() > 0) {
                    /**
                     * 请求到了数据，展示列表
                     */
                    listView.setVisibility(View.VISIBLE);
                    noMsgLayout.setVisibility(View.GONE);
                    // A page shorter than pageSize is the last one. With 45 records, pages 1 and 2
                    // return 20 each and page 3 returns 5, which sets hasNoMore1 and leaves pageNo1
                    // at 4.
                    if (payOrderListBeanList.size() < pageSize) {
                        hasNoMore1 = true;
                    }
                    pageNo1++;
                    adapter1.getList().addAll(payOrderListBeanList);
                    adapter1.notifyDataSetChanged();
                } else {
                    // An empty page ends paging; the empty layout shows only if the tab has no
                    // earlier rows, so an empty page after full pages keeps the list.
                    hasNoMore1 = true;
                    if (adapter1.getList().size() == 0) {
                        listView.setVisibility(View.GONE);
                        noMsgLayout.setVisibility(View.VISIBLE);
                    }
                }
            } else if (message.what == 100) {
                // Errors from either tab only show a toast; the page number and end flag are
                // unchanged, so a later bind of the last row can ask for the same page again.
                Toast.makeText(getApplicationContext(), message.obj.toString(), Toast.LENGTH_SHORT).show();
            } else if (message.what == 101) {
                VipOrderPageGroupBean vipOrderPageGroupBean = (VipOrderPageGroupBean) message.obj;
                // A null bean, null data and an empty page are treated alike: paging ends for this
                // tab and the empty layout shows if it has no rows.
                if (vipOrderPageGroupBean != null && vipOrderPageGroupBean.getDataResult() != null && vipOrderPageGroupBean.getDataResult().size() > 0) {
                    /**
                     * 请求到了数据，展示列表
                     */
                    listView.setVisibility(View.VISIBLE);
                    noMsgLayout.setVisibility(View.GONE);
                    // Same last-page rule as the payment tab: fewer than pageSize rows sets
                    // hasNoMore2.
                    if (vipOrderPageGroupBean.getDataResult().size() < pageSize) {
                        hasNoMore2 = true;
                    }
                    pageNo2++;
                    adapter2.getList().addAll(vipOrderPageGroupBean.getDataResult());
                    adapter2.notifyDataSetChanged();
                } else {
                    hasNoMore2 = true;
                    if (adapter2.list.size() == 0) {
                        listView.setVisibility(View.GONE);
                        noMsgLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    };

    @Override
    public void onGetPayOrderListSuccess(List<PayOrderListBean> payOrderListBeanList) {
        Log.i("VipPayList", "onGetPayOrderListSuccess:" + payOrderListBeanList);
        // A null list posts only the end of the request, so hasNoMore1, pageNo1 and the
        // empty-state view stay unchanged.
        if (payOrderListBeanList == null) {
            handler.sendEmptyMessage(0);
            return;
        }
        Message message = new Message();
        message.what = 1;
        message.obj = payOrderListBeanList;
        handler.sendMessage(message);
    }

    @Override
    public void onNetworkError() {
        // Posts code 0 after the base handling, so the in-flight flag is cleared and a pending
        // refresh still runs.
        super.onNetworkError();
        handler.sendEmptyMessage(0);
    }

    @Override
    public void onGetPayOrderListFailure(String errMsg) {
        Log.i("VipPayList", "onGetPayOrderListFailure:" + errMsg);
        Log.i("VipPayList", "onGetPayOrderListFailure:" + errMsg);
        // Shares code 100 with the VIP failure, so the handler shows the same error toast for both
        // tabs.
        Message message = new Message();
        message.what = 100;
        message.obj = errMsg;
        handler.sendMessage(message);
    }

    @Override
    public void onGetVipOrderPageSuccess(VipOrderPageGroupBean vipOrderPageGroupBean) {
        // The bean is passed on without a check; the handler's 101 branch handles a null bean.
        Message msg = new Message();
        msg.what = 101;
        msg.obj = vipOrderPageGroupBean;
        handler.sendMessage(msg);
    }

    @Override
    public void onGetVipOrderPageFailure(String errMsg) {
        Message msg = new Message();
        msg.what = 100;
        msg.obj = errMsg;
        handler.sendMessage(msg);
    }
}
