/*
 * Shows a two-page feedback screen: page 0 lists common questions grouped by type, with groups
 * that expand, and page 1 lists the user's own feedback with reply status and an optional
 * screenshot thumbnail. init inflates both pages, wires the tabs and swipe-to-refresh, and fires
 * authenticated GET requests. Their callbacks, on this activity through the three response
 * interfaces, copy results into the shared lists and post handler messages. The handler alone
 * refreshes the adapters, the shared empty-state layout and the red dot, keyed by message codes 1,
 * 2, 5, 11 and 12. needRefreshRed links opening an unread reply to a red-dot re-fetch in onResume.
 */
package com.bralalio.ai.tellador.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bralalio.ai.tellador.App;
import com.bralalio.ai.tellador.BaseActivity;
import com.bralalio.ai.tellador.R;
import com.bralalio.ai.tellador.response.CommonFeedbackData;
import com.bralalio.ai.tellador.response.CommonFeedbackGroup;
import com.bralalio.ai.tellador.response.MyFeedbackData;
import com.bralalio.ai.tellador.response.MyFeedbackGroup;
import com.bralalio.ai.tellador.responseImpl.CommonFeedBackListImpl;
import com.bralalio.ai.tellador.responseImpl.FeedBackRedImpl;
import com.bralalio.ai.tellador.responseImpl.MyFeedBackListImpl;
import com.bralalio.ai.tellador.util.HttpConstants;
import com.bralalio.ai.tellador.util.HttpUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户反馈列表页面
 *
 * */
public class UserSuggestionsListActivity extends BaseActivity implements CommonFeedBackListImpl, MyFeedBackListImpl, FeedBackRedImpl {
    /**
     * Pager holding the two page views from mViewList; its current item (0 or 1) is what the
     * handler checks before touching the empty-state layout.
     */
    private ViewPager viewPager;
    /**
     * Page views in pager order: index 0 is the common-question page and index 1 is the
     * my-feedback page; onPageSelected and the handler both assume this order.
     */
    private List<View> mViewList = new ArrayList<>();
    private TextView tabTitleText1;
    private TextView tabTitleText2;
    /**
     * One empty-state layout shared by both pages, so its visibility must be recomputed whenever
     * the page or the shown page's data changes.
     */
    private View noMsgLayout;

    private CommonQuestionAdapter commonQuestionAdapter;
    private MySuggestionAdapter mySuggestionAdapter;

    /**
     * Backing list of CommonQuestionAdapter; results are copied in with clear and addAll so the
     * adapter keeps reading this same list object.
     */
    private List<CommonFeedbackGroup> commonFeedbackList = new ArrayList<>();
    /**
     * Backing list of MySuggestionAdapter, filled the same way as commonFeedbackList.
     */
    List<MyFeedbackData> myFeedbackList = new ArrayList<>();

    /**
     * Set when the user opens an item whose reply status is "1"; onResume consumes it once to
     * re-fetch the red-dot state.
     */
    private boolean needRefreshRed = false;

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared before the request so later resumes do not fetch again unless another unread
        // reply is opened.
        if (needRefreshRed) {
            needRefreshRed = false;
            // The answer comes back in onFeedBackRedSuccess, which caches it in
            // App.suggestionIsShowRedPoint and posts message 5.
            HttpUtils.doGetAuth(getApplicationContext(), HttpConstants.URL_FEED_BACK_RED, UserSuggestionsListActivity.this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_suggestions_list);
        init();
    }

    private void init() {
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        noMsgLayout = findViewById(R.id.layout_no_message);

        viewPager = findViewById(R.id.view_pager);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Besides recoloring the tab titles and moving the underline, each branch posts 11
                // or 12 so the shared empty-state layout reflects the page now shown.
                if (position == 0) {
                    tabTitleText1.setTextColor(getResources().getColor(R.color.common_orange));
                    tabTitleText2.setTextColor(getResources().getColor(R.color.pay_price_unclicked_333));
                    findViewById(R.id.view_tab_status_1).setVisibility(View.VISIBLE);
                    findViewById(R.id.view_tab_status_2).setVisibility(View.INVISIBLE);
                    handler.sendEmptyMessage(11);
                } else {
                    tabTitleText2.setTextColor(getResources().getColor(R.color.common_orange));
                    tabTitleText1.setTextColor(getResources().getColor(R.color.pay_price_unclicked_333));
                    findViewById(R.id.view_tab_status_1).setVisibility(View.INVISIBLE);
                    findViewById(R.id.view_tab_status_2).setVisibility(View.VISIBLE);

                    Log.i("wangl", "==============myFeedbackList.size()========" + myFeedbackList.size());
                    handler.sendEmptyMessage(12);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        tabTitleText1 = findViewById(R.id.view_tab_title_1);
        tabTitleText1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(0, true);
            }
        });

        tabTitleText2 = findViewById(R.id.view_tab_title_2);
        tabTitleText2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(1, true);
            }
        });

        findViewById(R.id.btn_commit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), NewSuggestionsActivity.class));
            }
        });


        // Pages are inflated without a parent; AdapterViewpager attaches them to the pager
        // container when it instantiates each page.
        LayoutInflater inflater = getLayoutInflater();
        View view1 = inflater.inflate(R.layout.view_user_suggestions_list_1, null);
        View view2 = inflater.inflate(R.layout.view_user_suggestions_list_2, null);

        // The order of these two adds fixes the page indices: view1 becomes page 0 and view2 page
        // 1.
        mViewList.add(initSubView1(view1));
        mViewList.add(initSubView2(view2));

        AdapterViewpager adapterViewpager = new AdapterViewpager();
        viewPager.setAdapter(adapterViewpager);

        // Both list requests run independently and their callbacks may arrive in either order;
        // each callback updates only its own list.
        HttpUtils.doGetAuth(getApplicationContext(), HttpConstants.URL_COMMON_FEED_BACK_LIST, this);
        HttpUtils.doGetAuth(getApplicationContext(), HttpConstants.URL_GET_MY_FEED_BACK, this);
        // Shows or hides the red dot at once from the cached App flag, before any fresh red-dot
        // result arrives.
        handler.sendEmptyMessage(5);
    }

    private View initSubView1(View view) {
        ListView listView = view.findViewById(R.id.list_view);
        commonQuestionAdapter = new CommonQuestionAdapter();
        listView.setAdapter(commonQuestionAdapter);

        final SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is stopped immediately rather than when data returns; the list
                // redraws later through the success callback.
                swipeRefreshLayout.setRefreshing(false);
                HttpUtils.doGetAuth(getApplicationContext(), HttpConstants.URL_COMMON_FEED_BACK_LIST, UserSuggestionsListActivity.this);
            }
        });
        return view;
    }

    private View initSubView2(View view) {
        ListView listView = view.findViewById(R.id.list_view);
        mySuggestionAdapter = new MySuggestionAdapter();
        listView.setAdapter(mySuggestionAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(new Intent(getApplicationContext(), MySuggestionDetailActivity.class));
            }
        });

        final SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshLayout.setRefreshing(false);
                // Refreshing page 1 also re-fetches the red-dot state, since reply statuses on the
                // server may have changed along with the list.
                HttpUtils.doGetAuth(getApplicationContext(), HttpConstants.URL_FEED_BACK_RED, UserSuggestionsListActivity.this);
                HttpUtils.doGetAuth(getApplicationContext(), HttpConstants.URL_GET_MY_FEED_BACK, UserSuggestionsListActivity.this);
            }
        });

        return view;
    }



    /**
     * Serves the pre-inflated page views; each page's key object is the View itself, which is why
     * isViewFromObject compares by identity.
     */
    public class AdapterViewpager extends PagerAdapter {
        @Override
        public int getCount() {
            return mViewList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(mViewList.get(position));
            return mViewList.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Detaching the view lets instantiateItem add the same instance again later; a view
            // can have only one parent at a time.
            container.removeView(mViewList.get(position));
        }

    }


    /**
     * Message codes: 1 redraws the common-question list, 2 redraws the my-feedback list, 5 applies
     * the cached red-dot flag, and 11 and 12 set the empty state for page 0 and page 1. Created on
     * the main thread at field init, so every branch runs on the UI thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                commonQuestionAdapter.notifyDataSetChanged();
            } else if (msg.what == 2) {
                mySuggestionAdapter.notifyDataSetChanged();
            } else if (msg.what == 5) {
                if (App.suggestionIsShowRedPoint) {
                    findViewById(R.id.iv_red_point).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.iv_red_point).setVisibility(View.GONE);
                }
            } else if (msg.what == 11) {
                // Skipped when page 1 is shown, so a late response for the hidden page cannot
                // toggle the shared empty layout.
                if (viewPager.getCurrentItem() == 0) {
                    if (commonFeedbackList.size() > 0) {
                        noMsgLayout.setVisibility(View.GONE);
                    } else {
                        noMsgLayout.setVisibility(View.VISIBLE);
                    }
                }
            } else if (msg.what == 12) {
                // Mirror of message 11 for page 1: for example, 3 entries hide the empty layout
                // and 0 entries show it, but only while page 1 is current.
                if (viewPager.getCurrentItem() == 1) {
                    if (myFeedbackList.size() > 0) {
                        noMsgLayout.setVisibility(View.GONE);
                    } else {
                        noMsgLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    };

    @Override
    public void onCommonFeedBackListSuccess(List<CommonFeedbackGroup> commonFeedbackGroupList) {
        Log.i("wangl", "onCommonFeedBackListSuccess:" + commonFeedbackGroupList);

        // A null or empty result leaves the previous list untouched and posts nothing, so the
        // empty layout and the rows stay as they were.
        if (commonFeedbackGroupList != null && commonFeedbackGroupList.size() > 0) {
            commonFeedbackList.clear();
            commonFeedbackList.addAll(commonFeedbackGroupList);

            // The empty-state check runs at once; the adapter redraw (message 1) is queued 50 ms
            // later.
            handler.sendEmptyMessage(11);
            handler.sendEmptyMessageDelayed(1, 50);
        }
    }

    @Override
    public void onCommonFeedBackListFailure(String msg) {
        Log.i("wangl", "onCommonFeedBackListFailure:" + msg);
    }

    @Override
    public void onMyFeedBackListSuccess(MyFeedbackGroup myFeedbackGroup) {
        Log.i("wangl", "onMyFeedBackListSuccess:" + myFeedbackGroup);
        // Unlike the common list, any non-null group replaces the list, even when its data result
        // is empty, which then shows the empty layout on page 1.
        if (myFeedbackGroup != null) {
            myFeedbackList.clear();
            myFeedbackList.addAll(myFeedbackGroup.getDataResult());
            handler.sendEmptyMessage(12);
            handler.sendEmptyMessageDelayed(2, 50);
        }
    }

    @Override
    public void onMyFeedBackListFailure(String msg) {
        Log.i("wangl", "onMyFeedBackListFailure:" + msg);
    }

    @Override
    public void onFeedBackRedSuccess(boolean isRed) {
        Log.i("wangl", "onFeedBackRedSuccess:" + isRed);
        // Stored in the static App field that message 5 reads, and that onCreate also applies
        // before any fresh result.
        App.suggestionIsShowRedPoint = isRed;
        handler.sendEmptyMessage(5);
    }

    @Override
    public void onFeedBackRedFailure(String msg) {
        Log.i("wangl", "onFeedBackRedFailure:" + msg);
    }


    /**
     * Adapter for the expandable groups: each row has a header (main_group_view) and a container
     * whose sub rows are built only while the group is open. The open state lives in
     * CommonFeedbackGroup.isPageOpened, not in the row view, so it survives row recycling.
     */
    private class CommonQuestionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return commonFeedbackList.size();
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
                convertView = getLayoutInflater().inflate(R.layout.item_common_question_view, null);
            }
            final ImageView upDownStatusImage = convertView.findViewById(R.id.iv_main_up_down_status);
            final LinearLayout subGroupView = convertView.findViewById(R.id.layout_sub_view_group);
            final TextView typeNameText = convertView.findViewById(R.id.tv_type_name);

            typeNameText.setText(commonFeedbackList.get(position).getTypeName());
            View groupView = convertView.findViewById(R.id.main_group_view);
            // Position is stored as the header's tag and read back with parseInt in the listener,
            // for example tag 3 gives "3" and then index 3.
            groupView.setTag(position);
            final View.OnClickListener groupClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    int idx = Integer.parseInt(v.getTag().toString());
                    // Toggle: closing clears the sub rows and shows the down arrow; opening
                    // inflates one sub row per CommonFeedbackData, in list order.
                    if (commonFeedbackList.get(idx).isPageOpened) {
                        commonFeedbackList.get(idx).isPageOpened = false;
                        upDownStatusImage.setImageResource(R.mipmap.icon_arrow_down);
                        subGroupView.removeAllViews();
                    } else {
                        commonFeedbackList.get(idx).isPageOpened = true;
                        upDownStatusImage.setImageResource(R.mipmap.icon_arrow_up);

                        final CommonFeedbackGroup commonFeedbackGroup = commonFeedbackList.get(idx);
                        List<CommonFeedbackData> commonFeedbackDataList = commonFeedbackGroup.getCommonFeedback();
                        for (int i = 0; i < commonFeedbackDataList.size(); i++) {

                            final CommonFeedbackData feedbackData = commonFeedbackDataList.get(i);
                            View subChildView = getLayoutInflater().inflate(R.layout.item_common_question_sub_child_view, null);
                            // Each sub row opens CommonQuestionDetailActivity with its own data
                            // item as the "commonFeedbackData" extra.
                            subChildView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    startActivity(new Intent(getApplicationContext(), CommonQuestionDetailActivity.class)
                                            .putExtra("commonFeedbackData", feedbackData));
                                }
                            });

                            TextView subChildTitleText = subChildView.findViewById(R.id.tv_sub_child_title);
                            subChildTitleText.setText(feedbackData.getTitle());
                            subGroupView.addView(subChildView);
                        }
                    }
                }
            };
            groupView.setOnClickListener(groupClickListener);
            // A recycled row is cleared and rebuilt from the group's stored open state.
            subGroupView.removeAllViews();
            upDownStatusImage.setImageResource(R.mipmap.icon_arrow_down);
            // To restore an open group, the flag is first set to false so the listener flips it
            // back to true and rebuilds the sub rows; without the reset the call would close the
            // group. Example: group 2 open, row rebound, children cleared, arrow down, flag false,
            // onClick sets true, arrow up, sub rows added.
            if (commonFeedbackList.get(position).isPageOpened) {
                commonFeedbackList.get(position).isPageOpened = false;
                groupClickListener.onClick(groupView);
            }

            return convertView;
        }
    }


    /**
     * Adapter for the user's own feedback; each row shows content, creation time, reply label,
     * per-row red dot and the first attachment as a thumbnail.
     */
    private class MySuggestionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return myFeedbackList.size();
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
                convertView = getLayoutInflater().inflate(R.layout.item_my_suggestion_view, null);
            }
            TextView contentText = convertView.findViewById(R.id.tv_my_suggestion_content);
            TextView dateText = convertView.findViewById(R.id.tv_my_suggestion_date);
            TextView replyStatusText = convertView.findViewById(R.id.tv_my_suggestion_reply_status);
            ImageView screenShotImage = convertView.findViewById(R.id.iv_screen_shot);

            contentText.setText(myFeedbackList.get(position).getContent());
            dateText.setText(myFeedbackList.get(position).getCreatedTime());


            // Only "0" shows the pending label; any other status, including "1", "2" or null,
            // shows the replied label.
            if ("0".equals(myFeedbackList.get(position).getReplyStatus())) {
                replyStatusText.setText("[待回复]");
            } else {
                replyStatusText.setText("[已回复]");
            }

            //状态为 "1" 时显示红点
            if ("1".equals(myFeedbackList.get(position).getReplyStatus())) {
                convertView.findViewById(R.id.iv_red_point).setVisibility(View.VISIBLE);
            } else {
                convertView.findViewById(R.id.iv_red_point).setVisibility(View.INVISIBLE);
            }

            // Only the first attachment's path is loaded; if loading fails, Glide draws the given
            // color resource in the image view.
            if (myFeedbackList.get(position).getAttachment() != null && myFeedbackList.get(position).getAttachment().size() > 0) {
                screenShotImage.setVisibility(View.VISIBLE);
                Glide.with(UserSuggestionsListActivity.this)
                        .load(myFeedbackList.get(position).getAttachment().get(0).getPath())
                        .error(R.color.pay_price_unclicked_eee)
                        .into(screenShotImage);
            } else {
                screenShotImage.setVisibility(View.GONE);
            }


            // Position is stored as the row tag so the shared click listener finds the right item
            // on a recycled row.
            convertView.setTag(position);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int idx = Integer.parseInt(v.getTag().toString());
                    startActivity(new Intent(getApplicationContext(), MySuggestionDetailActivity.class)
                            .putExtra("myFeedbackData", myFeedbackList.get(idx)));

                    //查看后将状态置为 "2", 并在返回时刷新红点
                    if ("1".equals(myFeedbackList.get(idx).getReplyStatus())) {
                        // After the detail screen is started, the item is marked "2" locally and
                        // message 2 redraws the list so the row's dot disappears; needRefreshRed
                        // makes onResume ask the server for the overall red-dot state.
                        needRefreshRed = true;
                        myFeedbackList.get(idx).setReplyStatus("2");
                        handler.sendEmptyMessage(2);
                    }

                }
            });
            return convertView;
        }
    }

}
