/*
 * Shows one feedback entry passed in as a serialized extra under "myFeedbackData": its question
 * text and date, then either a waiting notice or the stored reply, and the first screenshot
 * attachment if there is one. init() runs once from onCreate after the layout is set, since every
 * view lookup depends on that layout. After filling the views from the extra, it requests the
 * entry's detail by id with an authenticated GET and passes this activity as the callback target.
 */
package com.bralalio.ai.tellador.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bralalio.ai.tellador.BaseActivity;
import com.bralalio.ai.tellador.R;
import com.bralalio.ai.tellador.response.MyFeedbackData;
import com.bralalio.ai.tellador.util.HttpConstants;
import com.bralalio.ai.tellador.util.HttpUtils;

public class MySuggestionDetailActivity extends BaseActivity{
    /**
     * Set only from the intent extra; it stays null when no bundle or extra arrives, and the
     * screen then keeps its layout defaults and sends no request.
     */
    private MyFeedbackData myFeedbackData;
    private ImageView screenShotImage;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_suggestion_detail);
        init();
    }

    private void init(){
        screenShotImage=findViewById(R.id.iv_screen_shot);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Bundle bundle=getIntent().getExtras();
        if(bundle!=null){
            myFeedbackData=(MyFeedbackData)bundle.getSerializable("myFeedbackData");
            if(myFeedbackData!=null) {
                ((TextView) findViewById(R.id.tv_question_content)).setText(myFeedbackData.getContent());
                ((TextView) findViewById(R.id.tv_question_date)).setText(myFeedbackData.getCreatedTime());
                // A reply status of "0" counts as unanswered: the status badge shows, and the
                // answer area holds a fixed waiting notice dated with the question's creation
                // time. Any other value, null included, shows the stored reply and its time.
                if ("0".equals(myFeedbackData.getReplyStatus())) {
                    ((TextView) findViewById(R.id.tv_question_reply_status)).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.tv_answer_content)).setText("亲爱的用户，您的反馈已收到，我们会尽快回复， 请耐心等待。");
                    ((TextView) findViewById(R.id.tv_answer_date)).setText(myFeedbackData.getCreatedTime());
                } else {
                    ((TextView) findViewById(R.id.tv_question_reply_status)).setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.tv_answer_content)).setText(myFeedbackData.getReplyContent());
                    ((TextView) findViewById(R.id.tv_answer_date)).setText(myFeedbackData.getReplyTime());
                }

                if(myFeedbackData.getAttachment()!=null&&myFeedbackData.getAttachment().size()>0){
                    screenShotImage.setVisibility(View.VISIBLE);
                    // Only the first attachment is shown. A failed load shows a plain colour.
                    Glide.with(MySuggestionDetailActivity.this).load(myFeedbackData.getAttachment().get(0).getPath()).error(R.color.pay_price_unclicked_eee).into(screenShotImage);
                }else{
                    screenShotImage.setVisibility(View.GONE);
                }

                // The id is joined onto the query string, so id 42 gives URL_MY_FEED_BACK_DETAIL +
                // "?id=42".
                HttpUtils.doGetAuth(getApplicationContext(),HttpConstants.URL_MY_FEED_BACK_DETAIL + "?id="+myFeedbackData.getId(),this);
            }
        }
    }
}
