/*
 * Collects a new feedback report (free text, a contact field and an optional cropped screenshot)
 * and uploads it in one authenticated post with the file attached. The screenshot path comes from
 * a two-step flow: a gallery pick (request 1) hands its Uri to the system crop action (request 3).
 * The crop's output path is stored in imageFilePath before the crop starts, so the result handler
 * only has to load it. Upload outcomes arrive through the FeedBackImpl callbacks, which post
 * messages to a Handler built with the activity: code 100 shows an error toast, and code 101
 * switches the screen to its submitted state.
 */
package com.bralalio.ai.tellador.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bralalio.ai.tellador.App;
import com.bralalio.ai.tellador.BaseActivity;
import com.bralalio.ai.tellador.R;
import com.bralalio.ai.tellador.dialog.CommonAlertDialog;
import com.bralalio.ai.tellador.responseImpl.FeedBackImpl;
import com.bralalio.ai.tellador.util.HttpConstants;
import com.bralalio.ai.tellador.util.HttpUtils;
import com.bralalio.ai.tellador.util.PhoneStatusUtils;
import com.bralalio.ai.tellador.util.PhoneUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class NewSuggestionsActivity extends BaseActivity implements FeedBackImpl {
    private ImageView screenShotImage,deleteImage;
    private EditText suggestionsEdit,contractEdit;
    private TextView numText;
    private Button btnCommit;
    /**
     * Absolute path of the cropped image; null or empty means no screenshot. photoClip sets it,
     * the delete confirmation clears it to "", and at submit time the file's existence is checked
     * again.
     */
    private String imageFilePath;

    /**
     * Message codes: 100 carries an error text in obj, and 101 means the report was saved. Any
     * other code is ignored.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==100){
                Toast.makeText(getApplicationContext(),msg.obj.toString(),Toast.LENGTH_SHORT).show();
            }else if(msg.what==101){
                // After success, the text box and counter become INVISIBLE rather than GONE, so
                // they keep their space in the layout while the success tips appear.
                suggestionsEdit.setVisibility(View.INVISIBLE);
                numText.setVisibility(View.INVISIBLE);
                findViewById(R.id.layout_commit_success_tips).setVisibility(View.VISIBLE);
                // The commit button is relabelled and rebound to close the screen, so pressing it
                // again cannot send a second report.
                btnCommit.setText("完成");
                btnCommit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

                // The contact field and both image controls are locked, so nothing can be edited
                // after submission.
                contractEdit.setEnabled(false);
                deleteImage.setOnClickListener(null);
                screenShotImage.setOnClickListener(null);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_suggestions);
        init();
    }

    private void init(){
        suggestionsEdit=findViewById(R.id.et_suggestions);
        contractEdit=findViewById(R.id.et_contract);
        numText=findViewById(R.id.tv_suggetions_words_count);
        btnCommit=(Button)findViewById(R.id.btn_commit);
        screenShotImage=findViewById(R.id.iv_suggestion_screen_shot);
        deleteImage=findViewById(R.id.iv_delete);
        screenShotImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choosePhoto();
            }
        });

        deleteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion goes through a confirmation dialog. Only its OK callback clears the
                // path, hides the delete icon and restores the add-picture placeholder.
                CommonAlertDialog commonAlertDialog=new CommonAlertDialog(NewSuggestionsActivity.this, "", "您确定要删除问题截图吗？", new CommonAlertDialog.OnOKClickListener() {
                    @Override
                    public void onClick() {
                        imageFilePath="";
                        deleteImage.setVisibility(View.GONE);
                        screenShotImage.setImageResource(R.mipmap.icon_add_suggestion_add_pic);
                    }
                });
                commonAlertDialog.show();
            }
        });

        suggestionsEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The counter shows the current length over 200; for example, 37 characters gives
                // "37/200". This listener only displays the 200 and does not cap the input.
                numText.setText(s.length()+"/"+200);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnCommit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty box is rejected. Text made only of whitespace still counts as
                // content, since no trimming is done.
                if(suggestionsEdit.getText().toString().length()>0){
                    Map<String,String> params=new HashMap<>();
                    params.put("content", suggestionsEdit.getText().toString());
                    params.put("type","1");
                    params.put("contact",contractEdit.getText().toString());
                    params.put("phoneModel", PhoneStatusUtils.getSystemModel());
                    params.put("phoneVersion", PhoneStatusUtils.getSystemVersion());
                    params.put("appVersion", PhoneUtils.getVersionName(getApplicationContext()));
                    // otaVersion is sent only when a BLE agent exists and has a connected device;
                    // otherwise the key is left out of params.
                    if(App.getBleAgent()!=null&&App.getBleAgent().getCurrentConnectedDevice()!=null){
                        params.put("otaVersion", App.getBleAgent().getCurrentConnectedDevice().getVersionName());
                    }
                    File upFile=null;
                    Log.i("FeedbackLog","imageFilePath:"+imageFilePath);
                    // A null or empty path, or a path whose file no longer exists, leaves upFile
                    // null, and the post then goes out without an attachment.
                    if(!TextUtils.isEmpty(imageFilePath)){
                        upFile=new File(imageFilePath);
                    }
                    if(upFile!=null){
                        if(!upFile.exists()){
                            upFile=null;
                        }
                    }
                    // Any file goes under the form field "imageUrl". The result comes back to this
                    // activity through onFeedBackSuccess or onFeedBackFailure.
                    HttpUtils.doPostFileAuth(getApplicationContext(),HttpConstants.URL_SAVE_FEED_BACK,
                            upFile,params,"imageUrl",NewSuggestionsActivity.this);
                }else{
                    Toast.makeText(getApplicationContext(),"反馈意见不能为空",Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onFeedBackSuccess() {
        // Results are relayed as messages instead of touching views here, so the view changes run
        // on the Handler's thread.
        Message message=new Message();
        message.what=101;
        handler.sendMessage(message);
    }

    @Override
    public void onFeedBackFailure(String errMsg) {
        Message message=new Message();
        message.what=100;
        message.obj=errMsg;
        handler.sendMessage(message);
    }

    /**
     * 选择图片
     */
    private void choosePhoto() {
        // 激活系统图库，选择一张图片
        Intent intentToPickPic = new Intent(Intent.ACTION_PICK, null);
        // 开启一个带有返回值的Activity，请求码为1
        intentToPickPic.setType("image/*");
        // Request code 1 sends the picked image's Uri on to photoClip in onActivityResult.
        startActivityForResult(intentToPickPic, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only OK results for codes 1 and 3 are handled here; every call still reaches the
        // superclass afterwards.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            photoClip(data.getData());
        }else if (requestCode == 3 && resultCode == RESULT_OK) {
            Log.d("FeedbackLog",imageFilePath);
            if(!TextUtils.isEmpty(imageFilePath)){
                Glide.with(NewSuggestionsActivity.this).load(imageFilePath).into(screenShotImage);
            }
            // The delete icon is shown after any OK crop result, so the screenshot can then be
            // removed through the confirmation dialog.
            deleteImage.setVisibility(View.VISIBLE);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 裁剪图片
     */
    private void photoClip(Uri uri) {
        // 调用系统图裁剪
        Intent intent = new Intent("com.android.camera.action.CROP");
        // The read and write grants let the crop app open the picked Uri.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");

        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);

        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 300);
        // Together with the 1:1 aspect above, this asks the crop app for a square 300 by 300
        // image.
        intent.putExtra("outputY", 300);
        intent.putExtra("return-data", true);
        // Output goes to a timestamped JPEG under the moan_record_pen folder of external storage;
        // a clock value of 123456 gives ".../moan_record_pen/123456.jpg".
        Uri uritempFile = Uri.parse("file:///" + Environment.getExternalStorageDirectory().getPath() + "/moan_record_pen/" + System.currentTimeMillis() + ".jpg");
        // The path is kept before the crop starts, because onActivityResult for request 3 loads it
        // without reading the result Intent.
        imageFilePath=uritempFile.getPath();
        intent.putExtra("output", uritempFile);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        // Request code 3 marks the crop result in onActivityResult.
        startActivityForResult(intent, 3);
    }
}
