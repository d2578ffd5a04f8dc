/*
 * Shows the signed-in user's name, avatar and remaining transcription time, read from App's user
 * info and the shared App.userDurationBean. Remaining time is free time plus paid duration,
 * formatted by TimeFormatUtils into a string whose hour and minute parts are split on "-". Two
 * progress bars show free and paid time as percentages of their totals. The pay button opens the
 * pay screen for a result. When that screen returns the expected code, the hour and minute figures
 * are rebuilt from the bean and the same code is passed on to this screen's caller.
 */
package com.bralalio.ai.tellador.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.bralalio.ai.tellador.App;
import com.bralalio.ai.tellador.BaseActivity;
import com.bralalio.ai.tellador.R;
import com.bralalio.ai.tellador.util.TimeFormatUtils;

public class MyAccountTaocanDetailActivity extends BaseActivity {

    private ImageView userLogoImage;
    private TextView usernameText;

    private TextView userHourDurationText;
    private TextView userMinutesDurationText;

    private TextView userDurationEndText;
    private ProgressBar freetimeProgress;
    private ProgressBar durationProgress;
    /**
     * Request code 1 is the one the pay button uses. For result 31 only the combined hour and
     * minute figures are redrawn, not the progress bars or minute labels, and 31 is set as this
     * activity's own result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==1 && resultCode==31){
            if(null!=App.userDurationBean){
                String formatTimeStr= TimeFormatUtils.formatTimeDurationToMinute(App.userDurationBean.getFreeTimes()+App.userDurationBean.getDuration());
                Log.i("TellaDor","formatTimeStr:"+formatTimeStr);
                String[] formatTimeArrays=formatTimeStr.split("-");
                // If splitting on "-" yields fewer than two parts, the display falls back to 0
                // hours and 0 minutes.
                if(formatTimeArrays.length>=2){
                    userHourDurationText.setText(formatTimeArrays[0]);
                    userMinutesDurationText.setText(formatTimeArrays[1]);
                }else{
                    userHourDurationText.setText("0");
                    userMinutesDurationText.setText("0");
                }
            }
            setResult(31);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_account_taocan_detail);
        init();
    }
    private void init(){
        userLogoImage=findViewById(R.id.iv_user_logo);
        usernameText=findViewById(R.id.tv_username);
        userHourDurationText=findViewById(R.id.tv_user_duration_hour_values);
        userMinutesDurationText=findViewById(R.id.tv_user_duration_minute_values);
        userDurationEndText=findViewById(R.id.tv_user_duration_end_times);
        freetimeProgress=findViewById(R.id.progress_bar_free_times);
        durationProgress=findViewById(R.id.progress_bar_duration_times);

        // One asset font is loaded here and reused for every numeric label below.
        Typeface typeface = Typeface. createFromAsset(getAssets(), "DINCond-Bold.otf" );
        userHourDurationText.setTypeface(typeface);
        userMinutesDurationText.setTypeface(typeface);
        userDurationEndText.setTypeface(typeface);

        usernameText.setText(App.getUserInfoData(getApplicationContext()).getNickName());
        // Glide loads the avatar cropped to a circle and falls back to the default image on error.
        // An empty URL uses the default image directly.
        if(!TextUtils.isEmpty(App.getUserInfoData(getApplicationContext()).getAvatarUrl())){
            Glide.with(MyAccountTaocanDetailActivity.this)
                    .load(App.getUserInfoData(getApplicationContext()).getAvatarUrl())
                    .error(R.mipmap.user_logo_default)
                    .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                    .into(userLogoImage);
        }else{
            userLogoImage.setImageResource(R.mipmap.user_logo_default);
        }
        // With no duration bean loaded, every figure and progress bar keeps its layout default.
        if(null!=App.userDurationBean){
            String formatTimeStr= TimeFormatUtils.formatTimeDurationToMinute(App.userDurationBean.getFreeTimes()+App.userDurationBean.getDuration());
            Log.i("TellaDor","formatTimeStr:"+formatTimeStr);
            String[] formatTimeArrays=formatTimeStr.split("-");
            if(formatTimeArrays.length>=2){
                userHourDurationText.setText(formatTimeArrays[0]);
                userMinutesDurationText.setText(formatTimeArrays[1]);
            }else{
                userHourDurationText.setText("0");
                userMinutesDurationText.setText("0");
            }


            // The free-time panel appears only when the month counter and the free total are both
            // positive. This also keeps the percentage below from dividing by zero. Otherwise the
            // panel is hidden.
            if(App.userDurationBean.getDy()>0 && App.userDurationBean.getAllFreeTimes()>0){
                // Shows free time as a percent of the free total, with 100L making the product a
                // long; 30 out of 120 gives 3000 / 120 = 25.
                freetimeProgress.setProgress((int)(App.userDurationBean.getFreeTimes()*100L/App.userDurationBean.getAllFreeTimes()));
                ((TextView)findViewById(R.id.tv_current_free_times_month)).setText("当前是第"+App.userDurationBean.getDy()+"个月");
                TextView freeTimesText=findViewById(R.id.tv_free_times);
                freeTimesText.setTypeface(typeface);
                freeTimesText.setText(TimeFormatUtils.formatTimeToMinute(App.userDurationBean.getFreeTimes())+"分钟");

                TextView allFreeTimesText=findViewById(R.id.tv_all_free_times);
                allFreeTimesText.setTypeface(typeface);
                allFreeTimesText.setText(TimeFormatUtils.formatTimeToMinute(App.userDurationBean.getAllFreeTimes())+"分钟");

                if(!TextUtils.isEmpty(App.userDurationBean.getFreeEndMonth())){
                    userDurationEndText.setText("免费时长将于"+App.userDurationBean.getFreeEndMonth()+"到期");
                }
            }else{
                findViewById(R.id.layout_free_time_status).setVisibility(View.GONE);
            }

            // Paid progress is set only for a positive total; a duration of 45 out of 180 gives
            // 25. Otherwise the bar keeps its default.
            if(App.userDurationBean.getTotalDuration()>0){
                durationProgress.setProgress((int)(App.userDurationBean.getDuration()*100L/App.userDurationBean.getTotalDuration()));
            }
            TextView durationTimesText=findViewById(R.id.tv_duration_times);
            durationTimesText.setTypeface(typeface);
            durationTimesText.setText(TimeFormatUtils.formatTimeToMinute(App.userDurationBean.getDuration())+"分钟");

            TextView durationAllTimesText=findViewById(R.id.tv_duration_all_times);
            durationAllTimesText.setTypeface(typeface);
            durationAllTimesText.setText(TimeFormatUtils.formatTimeToMinute(App.userDurationBean.getTotalDuration())+"分钟");

        }
        findViewById(R.id.view_pay_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started with request code 1 so that onActivityResult can recognise the return.
                Intent payIntent=new Intent(getApplicationContext(),MyPayAccountDetailActivity.class);
                startActivityForResult(payIntent,1);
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
