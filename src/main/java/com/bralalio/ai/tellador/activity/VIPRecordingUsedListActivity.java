/*
 * Shows a paged list of VIP transcription usage records, filtered by three tabs: all records,
 * translateStatus=0 and translateStatus=1. The initial load, tab clicks and pull-to-refresh
 * request page 1 with HttpUtils.doGetAuth, and stopping a scroll at the bottom requests the next
 * pageNo. Replies come back through the GetVipUsedTransImpl callbacks, which post messages to a
 * Handler; the Handler appends rows, advances pageNo and sets hasNoMore. The isLoadingMore flag
 * and pendingUrl hold back a page-1 request while a next-page request is running, and the Handler
 * drops that running request's rows once it answers. The adapter builds each row's title and
 * detail link by looking up its session id in the local database.
 */
package com.bralalio.ai.tellador.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bralalio.ai.tellador.BaseActivity;
import com.bralalio.ai.tellador.R;
import com.bralalio.ai.tellador.db.DBManager;
import com.bralalio.ai.tellador.db.RecoedDataEntity;
import com.bralalio.ai.tellador.dialog.SetRecordDataPwdDialog;
import com.bralalio.ai.tellador.response.VipUsedTransBean;
import com.bralalio.ai.tellador.response.VipUsedTransGroupBean;
import com.bralalio.ai.tellador.responseImpl.GetVipUsedTransImpl;
import com.bralalio.ai.tellador.util.FileUtils;
import com.bralalio.ai.tellador.util.HttpConstants;
import com.bralalio.ai.tellador.util.HttpUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Registered as the callback for every doGetAuth call here, so success, failure and network error
 * all reach the same Handler.
 */
public class VIPRecordingUsedListActivity extends BaseActivity implements GetVipUsedTransImpl {

    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView listView;
    private VipRecordingUsedListAdapter adapter;
    private View noMsgLayout;
    private TextView tabItemText1;
    private TextView tabItemText2;
    private TextView tabItemText3;

    private View tabStatusView1;
    private View tabStatusView2;
    private View tabStatusView3;

    /**
     * The next page to request. It starts at 1, goes back to 1 on each reset, and rises only when
     * a reply brings rows.
     */
    private int pageNo = 1;
    /**
     * Also the end-of-data threshold: a reply with fewer rows than this marks the last page.
     */
    private int pageSize = 20;
    /**
     * Set by a short or empty reply and checked by the scroll loader. Tab changes and refresh
     * clear it.
     */
    private boolean hasNoMore = false;
    /**
     * Set only by the scroll loader. Every Handler message clears it, including the network-error
     * message.
     */
    private boolean isLoadingMore = false;
    /**
     * A first-page request asked for while a next page is loading; it is sent once that reply arrives.
     */
    private String pendingUrl = null;

    private int pageIdx = 0;    //表示当前选中的哪一个tab

    /**
     * Formats fallback titles from session ids that hold epoch seconds. onCreate sets its zone to
     * GMT+0, so those titles show UTC time rather than device-local time.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy年M月d日 HH:mm");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_recording_used_list);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        init();
    }

    private void init(){
        noMsgLayout = findViewById(R.id.layout_no_message);
        tabItemText1 = (TextView) findViewById(R.id.tab_item_1);
        tabItemText2 = (TextView) findViewById(R.id.tab_item_2);
        tabItemText3 = (TextView) findViewById(R.id.tab_item_3);
        tabStatusView1 = findViewById(R.id.tab_status_1);
        tabStatusView2 = findViewById(R.id.tab_status_2);
        tabStatusView3 = findViewById(R.id.tab_status_3);

        tabItemText1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the tab that is already selected does nothing, so the list is not
                // reloaded twice.
                if(pageIdx==0){
                    return;
                }
                // The list is emptied and the paging state reset before the request, so the page-1
                // reply fills an empty list and the following scroll asks for page 2.
                changeItemChooseStatus(0);
                adapter.getList().clear();
                adapter.notifyDataSetChanged();
                pageNo=1;
                hasNoMore = false;
                String url = HttpConstants.URL_VIP_USED_PAGE + "?pageNo=" + pageNo + "&pageSize=" + pageSize;
                // While a next-page request is running, the URL is parked rather than sent. The
                // Handler sends it when that reply arrives and discards the reply. A second click
                // before then overwrites pendingUrl, so only the most recent request goes out.
                if (isLoadingMore) pendingUrl = url; else HttpUtils.doGetAuth(getApplicationContext(),url, VIPRecordingUsedListActivity.this);
            }
        });

        tabItemText2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(pageIdx==1){
                    return;
                }
                changeItemChooseStatus(1);
                adapter.getList().clear();
                adapter.notifyDataSetChanged();
                pageNo=1;
                hasNoMore = false;
                // This tab filters on translateStatus=0, which the adapter labels as still
                // transcribing.
                String url = HttpConstants.URL_VIP_USED_PAGE + "?pageNo=" + pageNo + "&pageSize=" + pageSize+"&translateStatus=0";
                if (isLoadingMore) pendingUrl = url; else HttpUtils.doGetAuth(getApplicationContext(),url, VIPRecordingUsedListActivity.this);
            }
        });

        tabItemText3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(pageIdx==2){
                    return;
                }
                changeItemChooseStatus(2);
                adapter.getList().clear();
                adapter.notifyDataSetChanged();
                pageNo=1;
                hasNoMore = false;
                // This tab filters on translateStatus=1, the completed rows, which are the only
                // ones given a detail link.
                String url = HttpConstants.URL_VIP_USED_PAGE + "?pageNo=" + pageNo + "&pageSize=" + pageSize+"&translateStatus=1";
                if (isLoadingMore) pendingUrl = url; else HttpUtils.doGetAuth(getApplicationContext(),url, VIPRecordingUsedListActivity.this);
            }
        });

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                pageNo = 1;
                hasNoMore = false;
                adapter.getList().clear();
                adapter.notifyDataSetChanged();
                // The spinner stops as soon as the request is queued, not when the reply arrives.
                swipeRefreshLayout.setRefreshing(false);
                String url = HttpConstants.URL_VIP_USED_PAGE + "?pageNo=" + pageNo + "&pageSize=" + pageSize;
                // pageIdx maps to the same filters as the tab clicks: 0 adds none, 1 adds status
                // 0, 2 adds status 1. The scroll loader repeats this mapping, so the two must
                // change together.
                if(pageIdx == 1){
                    url += "&translateStatus=0";
                }else if(pageIdx==2){
                    url += "&translateStatus=1";
                }
                if (isLoadingMore) pendingUrl = url; else HttpUtils.doGetAuth(getApplicationContext(),url, VIPRecordingUsedListActivity.this);
            }
        });
        listView = (ListView) findViewById(R.id.list_view);
        adapter = new VipRecordingUsedListAdapter(getApplicationContext());
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Loads more only when scrolling stops, more pages may exist, no load is running,
                // the list has rows, and the last row is visible. With 20 rows, a last visible
                // position of 19 meets 19 >= 20 - 1.
                if (scrollState == SCROLL_STATE_IDLE && !hasNoMore && !isLoadingMore && adapter.getCount() > 0
                        && view.getLastVisiblePosition() >= adapter.getCount() - 1) {
                    // Set before sending so that further idle events cannot send the same page
                    // again until the Handler answers.
                    isLoadingMore = true;
                    // pageNo already names the next page, because the Handler increments it after
                    // each append.
                    String url = HttpConstants.URL_VIP_USED_PAGE + "?pageNo=" + pageNo + "&pageSize=" + pageSize;
                    if(pageIdx == 1){
                        url += "&translateStatus=0";
                    }else if(pageIdx==2){
                        url += "&translateStatus=1";
                    }
                    HttpUtils.doGetAuth(getApplicationContext(),url, VIPRecordingUsedListActivity.this);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // First load for tab 0 with no filter. It isn't guarded by isLoadingMore because a scroll
        // load needs rows, and none exist yet.
        String url = HttpConstants.URL_VIP_USED_PAGE + "?pageNo=" + pageNo + "&pageSize=" + pageSize;
        HttpUtils.doGetAuth(getApplicationContext(),url, VIPRecordingUsedListActivity.this);
    }

    /**
     * Stores idx as pageIdx. The chosen tab's text turns orange and its indicator becomes visible;
     * the other two turn grey and their indicators go INVISIBLE, so the layout keeps its space. An
     * idx outside 0 to 2 changes pageIdx only.
     */
    private void changeItemChooseStatus(int idx){
        pageIdx = idx;
        if(idx == 0){
            tabItemText1.setTextColor(getResources().getColor(R.color.common_orange));
            tabItemText2.setTextColor(getResources().getColor(R.color.pay_price_unclicked_333));
            tabItemText3.setTextColor(getResources().getColor(R.color.pay_price_unclicked_333));
            tabStatusView1.setVisibility(View.VISIBLE);
            tabStatusView2.setVisibility(View.INVISIBLE);
            tabStatusView3.setVisibility(View.INVISIBLE);
        }else if(idx == 1){
            tabItemText1.setTextColor(getResources().getColor(R.color.pay_price_unclicked_333));
            tabItemText2.setTextColor(getResources().getColor(R.color.common_orange));
            tabItemText3.setTextColor(getResources().getColor(R.color.pay_price_unclicked_333));
            tabStatusView1.setVisibility(View.INVISIBLE);
            tabStatusView2.setVisibility(View.VISIBLE);
            tabStatusView3.setVisibility(View.INVISIBLE);
        }else if(idx == 2){
            tabItemText1.setTextColor(getResources().getColor(R.color.pay_price_unclicked_333));
            tabItemText2.setTextColor(getResources().getColor(R.color.pay_price_unclicked_333));
            tabItemText3.setTextColor(getResources().getColor(R.color.common_orange));
            tabStatusView1.setVisibility(View.INVISIBLE);
            tabStatusView2.setVisibility(View.INVISIBLE);
            tabStatusView3.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rows live in list, which the activity edits directly through getList() and the list field
     * before calling notifyDataSetChanged. Because getItem returns null, rows are read only
     * through list.
     */
    private class VipRecordingUsedListAdapter extends BaseAdapter {

        private Context context = null;
        private List<VipUsedTransBean> list = new ArrayList<>();

        public VipRecordingUsedListAdapter(Context context) {
            this.context = context;
        }

        public List<VipUsedTransBean> getList() {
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
            // A row's id is simply its position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A recycled convertView is reused as it is. Every view below is therefore set on
                // each bind, and both branches of each visibility choice set it, so no value from
                // an earlier row remains.
                convertView = getLayoutInflater().inflate(R.layout.item_vip_recording_used_list_view, null);

            }
            TextView titleText = (TextView) convertView.findViewById(R.id.tv_item_title);
            if(!TextUtils.isEmpty(list.get(position).getFileId())){
                //会话id取自fileId
                String sessionId = list.get(position).getFileId();
                Log.i("devtag","sessionId:"+sessionId);
                // A non-empty fileId serves as a numeric session id. The title is the first
                // matching local record's name. With no match, the id is read as seconds and
                // multiplied by 1000 into milliseconds for sdf; "1600000000" becomes 1600000000000
                // ms.
                List<RecoedDataEntity> recoedDataEntityList = DBManager.getInstance(context).searchRecordDataBySessioinId(Long.parseLong(sessionId));
                if(recoedDataEntityList!=null && recoedDataEntityList.size()>0){
                    RecoedDataEntity recoedDataEntity = recoedDataEntityList.get(0);
                    titleText.setText(recoedDataEntity.getName());
                }else{
                    titleText.setText(sdf.format(new Date(Long.parseLong(sessionId)*1000)));
                }
            }else if(!TextUtils.isEmpty(list.get(position).getOssUri())){
                //会话id取自ossUri中第一个"_"之后的部分
                String sessionId = list.get(position).getOssUri().substring(list.get(position).getOssUri().indexOf("_")+1);
                Log.i("devtag","sessionId:"+sessionId);
                List<RecoedDataEntity> recoedDataEntityList = DBManager.getInstance(context).searchRecordDataBySessioinId(Long.parseLong(sessionId));
                if(recoedDataEntityList!=null && recoedDataEntityList.size()>0){
                    RecoedDataEntity recoedDataEntity = recoedDataEntityList.get(0);
                    titleText.setText(recoedDataEntity.getName());
                }else{
                    titleText.setText(sdf.format(new Date(Long.parseLong(sessionId)*1000)));
                }
            }else{
                // Reached when fileId and ossUri are both empty, and the placeholder title is then
                // set.
                String fieldId = list.get(position).getFileId();
                if(TextUtils.isEmpty(fieldId)){
                    titleText.setText("未知文件");
                }else{
                    titleText.setText(sdf.format(new Date(Long.parseLong(fieldId)*1000)));
                }
            }
            TextView transStatusText = (TextView) convertView.findViewById(R.id.tv_trans_status);
            // Type 1 gets the app real-time label, and any other value gets the non-real-time
            // label.
            if(list.get(position).getType()==1){
                transStatusText.setText("APP端实时");
            }else{
                transStatusText.setText("APP端非实时");
            }


            TextView itemText1 = (TextView) convertView.findViewById(R.id.tv_item_1);
            // used is turned into a String by appending "" because FileUtils.longTimeToString
            // takes a String.
            itemText1.setText("转写时长 " + FileUtils.longTimeToString(list.get(position).getUsed() + ""));

            TextView itemText2 = (TextView) convertView.findViewById(R.id.tv_item_2);
            itemText2.setText(list.get(position).getCreatedTime());

            TextView itemText3 = (TextView) convertView.findViewById(R.id.tv_item_3);
            // Status 0 shows in progress and 1 shows completed. Any other value, including ones
            // the tabs never filter on, shows the error label.
            if (list.get(position).getTranslateStatus() == 0) {
                itemText3.setText("正在转写");
            } else if (list.get(position).getTranslateStatus() == 1) {
                itemText3.setText("已完成");
            } else {
                itemText3.setText("转写异常");
            }

            TextView itemText4 = (TextView) convertView.findViewById(R.id.tv_item_4);
            // Only completed rows get the detail link. The session id goes into the view's tag, so
            // the click handler reads the id from the view that was clicked and not from a
            // captured position.
            if (list.get(position).getTranslateStatus() == 1) {
                itemText4.setVisibility(View.VISIBLE);
                if(!TextUtils.isEmpty(list.get(position).getFileId())){
                    itemText4.setTag(list.get(position).getFileId());   //存放会话id
                }else if(!TextUtils.isEmpty(list.get(position).getOssUri())){
                    String sessionId = list.get(position).getOssUri().substring(list.get(position).getOssUri().indexOf("_")+1);
                    itemText4.setTag(sessionId);
                }else{
                    itemText4.setTag(null);
                }
                // A new listener is set on every bind, replacing the one left on a recycled row.
                itemText4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(v.getTag()!=null){
                            String sessionId = v.getTag().toString();
                            // The record is looked up again at click time. A null tag or no local
                            // match shows the not-on-device toast instead.
                            List<RecoedDataEntity> recoedDataEntityList = DBManager.getInstance(context).searchRecordDataBySessioinId(Long.parseLong(sessionId));
                            if(recoedDataEntityList!=null && recoedDataEntityList.size()>0){
                                //进入详情前验证密码
                                if(recoedDataEntityList.get(0).getNeedEnterPwd()){
                                    // Both paths into the detail screen pass the record through
                                    // the static field
                                    // RecordingDataDetail2Activity.recoedDataEntity, set before
                                    // startActivity, along with the showEnterDetailTips extra.
                                    // Forgetting the password opens VerifyCodeCheckActivity with
                                    // type 5 and request code 1.
                                    SetRecordDataPwdDialog setRecordDataPwdDialog = new SetRecordDataPwdDialog(VIPRecordingUsedListActivity.this, new SetRecordDataPwdDialog.OnPwdOkListener() {
                                        @Override
                                        public void onPass() {
                                            RecordingDataDetail2Activity.recoedDataEntity = recoedDataEntityList.get(0);
                                            startActivity(new Intent(getApplicationContext(), RecordingDataDetail2Activity.class).putExtra("showEnterDetailTips",recoedDataEntityList.get(0).getHasShowEnterDetailTips()));
                                        }

                                        @Override
                                        public void onForgetPwdClick() {
                                            startActivityForResult(new Intent(VIPRecordingUsedListActivity.this, VerifyCodeCheckActivity.class).putExtra("type", 5), 1);
                                        }
                                    });
                                    setRecordDataPwdDialog.show();
                                }else{
                                    RecordingDataDetail2Activity.recoedDataEntity = recoedDataEntityList.get(0);
                                    startActivity(new Intent(VIPRecordingUsedListActivity.this, RecordingDataDetail2Activity.class).putExtra("showEnterDetailTips",recoedDataEntityList.get(0).getHasShowEnterDetailTips()));
                                }
                            }else{
                                Toast.makeText(context,"设备中找不到该文件",Toast.LENGTH_SHORT).show();
                            }
                        }else{
                            Toast.makeText(context,"设备中找不到该文件",Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } else {
                itemText4.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }
    }

    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * builds the activity. Message 100 carries a failure text, 101 carries a result bean, and 0
     * comes from a network error.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every reply clears the flag, errors included, so a later scroll can try again.
            isLoadingMore = false;
            // A queued page-1 request takes priority: this reply belongs to the list that was
            // cleared, so its rows are discarded and the parked request is sent instead.
            if (pendingUrl != null) {
                String url = pendingUrl;
                pendingUrl = null;
                HttpUtils.doGetAuth(getApplicationContext(), url, VIPRecordingUsedListActivity.this);
                return;
            }
            if(msg.what == 100){
                Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
            }else if(msg.what == 101){
                VipUsedTransGroupBean vipUsedTransGroupBean = (VipUsedTransGroupBean) msg.obj;
                if (vipUsedTransGroupBean != null && vipUsedTransGroupBean.getDataResult() != null && vipUsedTransGroupBean.getDataResult().size() > 0) {
                    listView.setVisibility(View.VISIBLE);
                    noMsgLayout.setVisibility(View.GONE);
                    // With a pageSize of 20, a 20-row reply keeps hasNoMore false, while a 7-row
                    // reply sets it and stops further scroll loads.
                    if (vipUsedTransGroupBean.getDataResult().size() < pageSize) {
                        hasNoMore = true;
                    }
                    // Advanced only when rows arrive, so an empty reply leaves pageNo unchanged.
                    pageNo++;
                    adapter.getList().addAll(vipUsedTransGroupBean.getDataResult());
                    adapter.notifyDataSetChanged();
                } else {
                    hasNoMore = true;
                    // The empty-state layout appears only if nothing is loaded at all. An empty
                    // later page keeps the rows already shown.
                    if (adapter.list.size() == 0) {
                        listView.setVisibility(View.GONE);
                        noMsgLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    };

    @Override
    public void onNetworkError() {
        super.onNetworkError();
        // The Handler treats what 0 as neither failure nor success, so it only clears
        // isLoadingMore and sends any parked request.
        handler.sendEmptyMessage(0);
    }

    @Override
    public void onGetVipUsedTransImplSuccess(VipUsedTransGroupBean vipUsedTransGroupBean) {
        Log.i("devtag", "onGetVipUsedTransImplSuccess:" + vipUsedTransGroupBean);
        // The bean is passed through the Handler so that the list and adapter change on the
        // Handler's thread.
        Message msg = new Message();
        msg.what = 101;
        msg.obj = vipUsedTransGroupBean;
        handler.sendMessage(msg);
    }

    @Override
    public void onGetVipUsedTransImplFailure(String msg) {
        Message message = new Message();
        message.what = 100;
        message.obj = msg;
        handler.sendMessage(message);
    }
}
