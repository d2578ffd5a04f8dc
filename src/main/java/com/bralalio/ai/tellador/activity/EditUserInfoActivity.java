/*
 * Profile editor for the nickname and avatar. onCreate fills the form from the cached
 * UserInfoData. Tapping the avatar opens the system picker, and onActivityResult copies the chosen
 * image into avatarFile. Save posts the nickname and that file through HttpUtils.doPostFileAuth,
 * which reports back through the EditUserInfoImpl callbacks. On success those callbacks write the
 * merged data to SharedPreferenceUtils and close the screen.
 */
package com.bralalio.ai.tellador.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.bralalio.ai.tellador.App;
import com.bralalio.ai.tellador.BaseActivity;
import com.bralalio.ai.tellador.R;
import com.bralalio.ai.tellador.response.EditUserInfoResponseBean;
import com.bralalio.ai.tellador.response.UserInfoData;
import com.bralalio.ai.tellador.responseImpl.EditUserInfoImpl;
import com.bralalio.ai.tellador.util.HttpConstants;
import com.bralalio.ai.tellador.util.HttpUtils;
import com.bralalio.ai.tellador.util.SharedPreferenceUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 编辑用户资料：昵称与头像，保存到 /api/user/modifyInfo 后以结果 3 返回
 */
public class EditUserInfoActivity extends BaseActivity implements EditUserInfoImpl {

    private ImageView userLogoImage;
    private EditText nickNameEdit;
    /**
     * Stays null until a picture has been copied, so a save without picking uploads no image.
     */
    private File avatarFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_user_info);
        userLogoImage = findViewById(R.id.iv_user_logo);
        nickNameEdit = findViewById(R.id.et_nick_name);
        UserInfoData userInfoData = App.getUserInfoData(getApplicationContext());
        nickNameEdit.setText(userInfoData.getNickName());
        // The stored avatar is loaded only when a URL is present, otherwise the layout's default
        // image stays. If loading fails, the error drawable is shown.
        if (!TextUtils.isEmpty(userInfoData.getAvatarUrl())) {
            Glide.with(this).load(userInfoData.getAvatarUrl())
                    .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                    .error(R.drawable.my_user_logo_corner_bg)
                    .into(userLogoImage);
        }
        userLogoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 激活系统图库，选择一张图片
                Intent intentToPickPic = new Intent(Intent.ACTION_PICK, null);
                intentToPickPic.setType("image/*");
                // Request code 1 is what onActivityResult matches to recognise the picker's reply.
                startActivityForResult(intentToPickPic, 1);
            }
        });
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.tv_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check uses trimmed text, so a nickname of only spaces is rejected.
                if (nickNameEdit.getText().toString().trim().length() < 1) {
                    Toast.makeText(getApplicationContext(), "昵称不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                Map<String, String> params = new HashMap<>();
                params.put("nickName", nickNameEdit.getText().toString().trim());
                // "avatarUrl" is the field name of the picture, sent only when one was picked.
                HttpUtils.doPostFileAuth(getApplicationContext(), HttpConstants.URL_MODIFY_USER_INFO,
                        avatarFile, params, "avatarUrl", EditUserInfoActivity.this);
            }
        });
    }

    /**
     * Request 1 returns the picked picture; it is copied into the cache folder as the file to
     * upload and shown in place of the avatar.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // Every pick writes to the same cache path, overwriting the previous copy.
            File file = new File(getCacheDir(), "userLogo.jpg");
            try (InputStream in = getContentResolver().openInputStream(data.getData());
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int len;
                // The picture is streamed in 8 KB chunks until read returns end of stream.
                while ((len = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
                // avatarFile is set only after the whole copy has finished. A failed copy goes to
                // the catch block and never reaches this line.
                avatarFile = file;
                Glide.with(this).load(file.getPath())
                        .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                        .into(userLogoImage);
            } catch (Exception e) {
                // Any failure, from opening the stream to writing the file, ends in a log entry
                // and a toast, and the preview is not changed.
                Log.e(TAG, "copy picked picture", e);
                Toast.makeText(getApplicationContext(), "图片读取失败", Toast.LENGTH_SHORT).show();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onEditUserInfoSuccess(EditUserInfoResponseBean data) {
        // Server data overrides the cached profile. The avatar URL is replaced only when the reply
        // holds a non-empty one, so the old avatar is kept otherwise.
        UserInfoData userInfoData = App.getUserInfoData(getApplicationContext());
        if (data.getData() != null) {
            userInfoData.setNickName(data.getData().getNickName());
            if (!TextUtils.isEmpty(data.getData().getAvatarUrl())) {
                userInfoData.setAvatarUrl(data.getData().getAvatarUrl());
            }
        } else {
            // With no data in the reply, the locally entered trimmed nickname is stored instead.
            userInfoData.setNickName(nickNameEdit.getText().toString().trim());
        }
        // The merged profile is saved to preferences before App.clearUserInfo is called.
        SharedPreferenceUtils.saveUserInfo(getApplicationContext(), userInfoData);
        App.clearUserInfo();
        // The toast, result and finish go through runOnUi. Result 3 tells the caller the profile
        // changed.
        runOnUi(() -> {
            Toast.makeText(getApplicationContext(), "保存成功", Toast.LENGTH_SHORT).show();
            setResult(3);
            finish();
        });
    }

    @Override
    public void onEditUserInfoFailure(String des) {
        // The failure text from the request is shown as is, and the screen stays open.
        runOnUi(() -> Toast.makeText(getApplicationContext(), des, Toast.LENGTH_SHORT).show());
    }
}
