/*
 * Walks the user through four pages of pen tips and then starts the device search. The Next button
 * advances the ViewPager. On the last page it opens PenSearchResultActivity with request 2 when
 * Bluetooth is on, or the system Bluetooth settings with request 1 when it is off, and
 * onActivityResult retries the search once settings close. A help-tips index kept in
 * SharedPreferences makes the first visit start at page 0, while later visits skip to the search
 * if Bluetooth is on. Result code 2, from the search screen or the close icon, is passed back to
 * this activity's caller as it finishes.
 */
package com.bralalio.ai.tellador.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bralalio.ai.tellador.BaseActivity;
import com.bralalio.ai.tellador.R;
import com.bralalio.ai.tellador.util.PhoneStatusUtils;
import com.bralalio.ai.tellador.util.SharedPreferenceUtils;
import com.torsatec.penblesdk.entity.BleDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * 录音笔使用说明页面
 */
public class PenHelpTipsActivity extends BaseActivity {
    /**
     * Message code that myHandler answers by opening the search screen.
     */
    public static final int START_TO_PEN_SEARCH_RESULT = 100;

    private ViewPager viewPager;
    private Button btnNext;
    private ArrayList<View> pageviewList;
    /**
     * Index of the page currently shown, updated by onPageSelected and read by the Next button.
     */
    private int pageIdx = 0;
    private List<BleDevice> searchResultList = new ArrayList<>();


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from Bluetooth settings, the result code is ignored and Bluetooth is checked
        // again, so nothing happens if the user left it off.
        if (requestCode == 1) { // 打开蓝牙设置页面
            if (PhoneStatusUtils.blueIsEnable(getApplicationContext())) {
                // 跳转到搜索设备结果页面去
                startActivityForResult(new Intent(getApplicationContext(), PenSearchResultActivity.class), 2);
            }
        } else if (requestCode == 2) {
            // Only result 2 from the search screen is passed upward; any other result leaves the
            // user on the tips.
            if (resultCode == 2) {
                Log.d("zhouq", "PenHelpTipsActivity requestCode==2 && resultCode==2");
                setResult(2);
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pen_help_tips);
        init();
    }

    private void init() {
        viewPager = findViewById(R.id.viewPager);
        btnNext = findViewById(R.id.btn_next);
        LayoutInflater inflater = getLayoutInflater();
        View view1 = inflater.inflate(R.layout.view_pen_help_tips_1, null);
        View view2 = inflater.inflate(R.layout.view_pen_help_tips_2, null);
        View view3 = inflater.inflate(R.layout.view_pen_help_tips_3, null);
        View view5 = inflater.inflate(R.layout.view_pen_connect, null);
        // Insertion order is page order; the connect page is last, which is the page the Next
        // button treats as final.
        pageviewList = new ArrayList<>();
        pageviewList.add(view1);
        pageviewList.add(view2);
        pageviewList.add(view3);
        pageviewList.add(view5);
        PagerAdapter mPagerAdapter = new PagerAdapter() {

            @Override
            public int getCount() {
                return pageviewList.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's key object is its own view, so identity comparison is enough.
                return (view == object);
            }

            // Pages are inflated once in init and only attached or detached here, so their state
            // survives paging.
            @Override
            public void destroyItem(View container, int position, Object object) {
                ((ViewPager) container).removeView(pageviewList.get(position));
            }

            @Override
            public Object instantiateItem(View container, int position) {
                ((ViewPager) container).addView(pageviewList.get(position));
                return pageviewList.get(position);
            }
        };
        viewPager.setAdapter(mPagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int arg0) {
                pageIdx = arg0;
                // The last page relabels the button, matching its switch from paging to starting
                // the search.
                if (pageIdx == pageviewList.size() - 1) {
                    btnNext.setText("去开启");
                } else {
                    btnNext.setText("下一步");
                }
            }
        });
        btnNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (pageIdx == pageviewList.size() - 1) { // 跳转到搜索设备结果页面去
                    if (PhoneStatusUtils.blueIsEnable(getApplicationContext())) {
                        // 跳转到搜索设备结果页面去
                        startActivityForResult(new Intent(getApplicationContext(), PenSearchResultActivity.class), 2);
                    } else { // 打开蓝牙设置页面
                        startActivityForResult(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS), 1);
                    }
                } else {
                    if (pageIdx < pageviewList.size() - 1) {
                        viewPager.setCurrentItem(pageIdx + 1, true);
                    }
                }
            }
        });
        findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(2);
                finish();
            }
        });
        // 获取之前保存的引导页索引，0表示第一次进入，2表示不是第一次进入
        int savepageIdx = SharedPreferenceUtils.getHelpTipsIdx(getApplicationContext());
        // Value 0 marks a first visit: it is replaced with 2 and the tips start at page 0. With 2
        // and Bluetooth on, the tips are skipped; with Bluetooth off, the pager opens at index 2,
        // the third tips page. Any other value leaves the pager on page 0.
        if (savepageIdx == 0) {
            SharedPreferenceUtils.setHelpTipsIdx(getApplicationContext(), 2);
            viewPager.setCurrentItem(0);
        } else if (savepageIdx == 2) {
            // 跳转到搜索设备结果页面去
            if (PhoneStatusUtils.blueIsEnable(getApplicationContext())) {
                // 跳转到搜索设备结果页面去
                startActivityForResult(new Intent(getApplicationContext(), PenSearchResultActivity.class), 2);
            } else {
                viewPager.setCurrentItem(savepageIdx);
            }
        }
    }

    /**
     * Built on the thread that creates the activity, so handleMessage runs there. A
     * START_TO_PEN_SEARCH_RESULT message opens the search like the Next button does, and every
     * message is then passed to the superclass.
     */
    public Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == START_TO_PEN_SEARCH_RESULT) {
                // 跳转到搜索设备结果页面去
                startActivityForResult(new Intent(getApplicationContext(), PenSearchResultActivity.class), 2);
            }
            super.handleMessage(msg);
        }
    };

}
