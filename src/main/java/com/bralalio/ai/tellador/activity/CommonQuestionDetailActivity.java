/*
 * Shows the title and content of a CommonFeedbackData object passed as the serializable extra
 * "commonFeedbackData". When there are no extras, or that entry is missing, both text views keep
 * their layout text. The back icon only closes the screen.
 */
package com.bralalio.ai.tellador.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bralalio.ai.tellador.BaseActivity;
import com.bralalio.ai.tellador.R;
import com.bralalio.ai.tellador.response.CommonFeedbackData;

public class CommonQuestionDetailActivity extends BaseActivity{

    private CommonFeedbackData commonFeedbackData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_question_detail);
        init();
    }

    private void init(){

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            // A missing key yields null here, which the next check turns into leaving the views
            // untouched.
            commonFeedbackData = (CommonFeedbackData)bundle.getSerializable("commonFeedbackData");
            if(null != commonFeedbackData){
                TextView titleText = findViewById(R.id.tv_question_title);
                titleText.setText(commonFeedbackData.getTitle());

                TextView contentText = findViewById(R.id.tv_answer_title);
                contentText.setText(commonFeedbackData.getContent());
            }
        }


    }
}
