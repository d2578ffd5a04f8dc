/*
 * Shows the stored recordings as a multi-select list and moves the chosen ones into the recycle
 * station. Selection is kept on the record entities inside the adapter's list. Every change to it
 * ends in resetBtnStatus, which derives the delete button's look, hasChooseFile and isChooseAll
 * from that list. Pressing delete opens a confirm dialog whose callback does the work. It marks
 * the selected entities and can ask the pen over Bluetooth to delete each file by session id. It
 * then saves them in one batch, reloads the list and posts refresh events for other screens.
 */
package com.bralalio.ai.tellador.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.bralalio.ai.tellador.App;
import com.bralalio.ai.tellador.BaseActivity;
import com.bralalio.ai.tellador.R;
import com.bralalio.ai.tellador.db.DBManager;
import com.bralalio.ai.tellador.db.RecoedDataEntity;
import com.bralalio.ai.tellador.db.RecordTransDataBean;
import com.bralalio.ai.tellador.dialog.DeleteRecordDataDialog;
import com.bralalio.ai.tellador.eventbean.RefreshRecordListBean;
import com.bralalio.ai.tellador.eventbean.RefreshRecycleStationItemCountBean;
import com.bralalio.ai.tellador.util.FileUtils;
import com.torsatec.penblesdk.entity.AgentCallback;
import com.torsatec.penblesdk.entity.bean.blepkg.response.SyncRecFileDelRsp;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class MainDeleteRecordFileLsitActivity extends BaseActivity {
    private View noMsgLayout;
    private ListView listView;
    private MainDeleteRecordFileLsitAdapter adapter;
    private RelativeLayout bottomBtnLayout;
    private TextView chooseAllText;
    /**
     * Tracks whether every row is selected. resetBtnStatus recomputes it, so the select-all toggle
     * flips from the real state rather than from the last tap.
     */
    private boolean isChooseAll=false;
    /**
     * True when at least one row is selected. The delete button ignores taps while it is false.
     */
    private boolean hasChooseFile=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_delete_record_file_list);
        init();
    }

    /**
     * Finds views and wires listeners before loading data, because resetBtnStatus runs during the
     * initial load and uses bottomBtnLayout and chooseAllText, which must already be set.
     */
    private void init(){
        noMsgLayout=findViewById(R.id.layout_no_message);
        listView=findViewById(R.id.list_view);
        adapter=new MainDeleteRecordFileLsitAdapter(getApplicationContext());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Selection lives on the entity itself, so flipping it and redrawing is all the
                // row needs. resetBtnStatus then re-derives the button state from the whole list.
                if(adapter.getList().get(position).isSelected()){
                    adapter.getList().get(position).setSelected(false);
                }else{
                    adapter.getList().get(position).setSelected(true);
                }
                adapter.notifyDataSetChanged();
                resetBtnStatus();
            }
        });
        findViewById(R.id.tv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        bottomBtnLayout=findViewById(R.id.layout_bottom_delete_btn);
        bottomBtnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing selected or an empty list the tap does nothing, so the dialog only
                // opens when there is something to delete.
                if(!hasChooseFile || adapter.getCount()<=0){
                    return;
                }
                // The dialog starts from the last pen-deletion choice. The callback stores the new
                // choice back into App.needDeletePenFile so it is remembered next time.
                DeleteRecordDataDialog deleteRecordDataDialog=new DeleteRecordDataDialog(MainDeleteRecordFileLsitActivity.this, App.needDeletePenFile, new DeleteRecordDataDialog.OnDeleteClickListener() {
                    @Override
                    public void onClick(boolean isDelete) {
                        App.needDeletePenFile=isDelete;
                        // Move the selected records to the recycle station, optionally deleting them on the pen too
                        List<RecoedDataEntity> deleteList=new ArrayList<>();
                        for(RecoedDataEntity dataEntity:adapter.getList()){
                            if(dataEntity.isSelected()){
                                // Moving to the recycle station means setting a flag and an edit
                                // time, stored as a string of epoch milliseconds. The row is
                                // updated, not removed from the database.
                                dataEntity.setIsInRecycleStation(true);
                                dataEntity.setEditTime(""+System.currentTimeMillis());
                                deleteList.add(dataEntity);
                                // Pen-side deletion is requested per record by session id. The
                                // response is only logged, so the local move goes ahead whatever
                                // the pen answers.
                                if(isDelete){
                                    App.getBleAgent().syncFileDel(dataEntity.getSessionId(), new AgentCallback.OnRequest() {
                                        @Override
                                        public void onCallback(boolean isSent) {

                                        }
                                    }, new AgentCallback.OnResponse<SyncRecFileDelRsp>() {
                                        @Override
                                        public void onCallback(SyncRecFileDelRsp syncRecFileDelRsp) {
                                            Log.i("TellaDor","syncFileDel:"+syncRecFileDelRsp.toString());
                                        }
                                    });
                                }
                            }
                        }
                        // Runs only when something was marked. It writes the batch, rebuilds the
                        // list from the database, then posts the recycle count and a list refresh
                        // for other subscribers.
                        if(deleteList.size()>0){
                            DBManager.getInstance(getApplicationContext()).updateRecordDataList(deleteList);
                            newLoadRecordList();
                            // The count is queried after the update, so it already includes the
                            // records just moved.
                            RefreshRecycleStationItemCountBean refreshRecycleStationItemCountBean=new RefreshRecycleStationItemCountBean(DBManager.getInstance(getApplicationContext()).getRecycleDataCount());
                            EventBus.getDefault().post(refreshRecycleStationItemCountBean);
                            EventBus.getDefault().post(new RefreshRecordListBean());
                        }
                        Toast.makeText(MainDeleteRecordFileLsitActivity.this,"删除成功",Toast.LENGTH_SHORT).show();
                    }
                });
                deleteRecordDataDialog.show();
            }
        });

        chooseAllText=findViewById(R.id.tv_choose_all);
        chooseAllText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(adapter.getCount()<=0){
                    return;
                }
                // Flips the intended state first, then applies it to every row. For example, with
                // 2 of 3 rows selected isChooseAll is false, so a tap selects all 3, and
                // resetBtnStatus then switches the label.
                if(isChooseAll){
                    isChooseAll=false;
                }else{
                    isChooseAll=true;
                }
                for(int i=0;i<adapter.getList().size();i++){
                    adapter.getList().get(i).setSelected(isChooseAll);
                }
                adapter.notifyDataSetChanged();
                resetBtnStatus();
            }
        });

        // A null or empty result shows the no-message layout and leaves the button at its layout
        // default.
        List<RecoedDataEntity> recoedDataEntityList=getStoredRecordDataList();
        if(recoedDataEntityList!=null && recoedDataEntityList.size()>0){
            adapter.getList().addAll(recoedDataEntityList);
            adapter.notifyDataSetChanged();
            resetBtnStatus();
            noMsgLayout.setVisibility(View.GONE);
        }else{
            noMsgLayout.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Clears and refills the adapter from the same query used at startup. It shows or hides the
     * empty layout and ends with resetBtnStatus, so the button state matches the refilled list.
     */
    public void newLoadRecordList(){
        adapter.getList().clear();
        List<RecoedDataEntity> recoedDataEntityList=getStoredRecordDataList();
        if(recoedDataEntityList!=null && recoedDataEntityList.size()>0){
            adapter.getList().addAll(recoedDataEntityList);
            noMsgLayout.setVisibility(View.GONE);
        }else{
            noMsgLayout.setVisibility(View.VISIBLE);
        }
        adapter.notifyDataSetChanged();
        resetBtnStatus();
    }
    private List<RecoedDataEntity> getStoredRecordDataList(){
        return DBManager.getInstance(getApplicationContext()).queryRecordDataList(false);
    }

    /**
     * Counts the selected rows in one pass. With none selected, including an empty list, the
     * button is gray and hasChooseFile is false. With all selected (3 of 3) the button is active,
     * isChooseAll is true and the label shows the deselect text. With some selected (2 of 3) the
     * button is active and the label shows the select-all text.
     */
    private void resetBtnStatus(){
        boolean hasFound=false;
        int choosedItemCnt=0;
        for(RecoedDataEntity dataEntity:adapter.getList()){
            if(dataEntity.isSelected()){
                hasFound=true;
                choosedItemCnt++;
            }
        }
        if(hasFound){
            hasChooseFile=true;
            bottomBtnLayout.setBackgroundResource(R.drawable.btn_corner_bg);
            if(choosedItemCnt==adapter.getList().size()){
                isChooseAll=true;
                chooseAllText.setText("全不选");
            }else{
                isChooseAll=false;
                chooseAllText.setText("全选");
            }
        }else{
            hasChooseFile=false;
            bottomBtnLayout.setBackgroundResource(R.drawable.btn_corner_gray_bg);
            isChooseAll=false;
            chooseAllText.setText("全选");
        }
    }
    /**
     * Exposes its backing list through getList, and the activity edits that list directly. Every
     * change must be followed by notifyDataSetChanged.
     */
    private class MainDeleteRecordFileLsitAdapter extends BaseAdapter{
        private Context context;
        private List<RecoedDataEntity> list;
        /**
         * Month/day hour:minute with no year, used for each row's creation time.
         */
        private SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm");
        public MainDeleteRecordFileLsitAdapter(Context context){
            this.context=context;
            list=new ArrayList<>();
        }
        public List<RecoedDataEntity> getList(){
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled row views are reused. Every visible field below is set on each call, so
            // nothing shows through from a previous row.
            if(convertView==null){
                convertView=getLayoutInflater().inflate(R.layout.item_main_delete_record_file_list_view,null);
            }
            ImageView checkImage=convertView.findViewById(R.id.iv_check);
            if(list.get(position).isSelected()){
                checkImage.setImageResource(R.drawable.delete_file_checked);
            }else{
                checkImage.setImageResource(R.drawable.delete_file_unchecked);
            }
            TextView titleText=convertView.findViewById(R.id.tv_item_name);
            TextView contentText=convertView.findViewById(R.id.tv_item_content);
            TextView dateSizeText=convertView.findViewById(R.id.tv_item_date_size);
            ImageView addrImage=convertView.findViewById(R.id.iv_address);
            TextView addrText=convertView.findViewById(R.id.et_address);
            // The address icon and text become INVISIBLE rather than GONE, so the row keeps its
            // layout when there is no area name.
            if(TextUtils.isEmpty(list.get(position).getRecAoiName())){
                addrImage.setVisibility(View.INVISIBLE);
                addrText.setVisibility(View.INVISIBLE);
            }else{
                addrImage.setVisibility(View.VISIBLE);
                addrText.setVisibility(View.VISIBLE);
                addrText.setText(list.get(position).getRecAoiName());
            }
            titleText.setText(list.get(position).getName());
            String transStr=list.get(position).getTransContent();
            if(!TextUtils.isEmpty(transStr)){
                // Transcription stored as a JSON array of segments: join their contents
                if(transStr.startsWith("[") && transStr.endsWith("]")){
                    Type type=new TypeToken<List<RecordTransDataBean>>(){}.getType();
                    List<RecordTransDataBean> recordTransDataList=App.getGson().fromJson(transStr,type);
                    StringBuffer sb=new StringBuffer();
                    for(RecordTransDataBean dataBean:recordTransDataList){
                        if(!TextUtils.isEmpty(dataBean.getContent())){
                            sb.append(dataBean.getContent());
                        }
                    }
                    if(sb.length()>0){
                        transStr=sb.toString();
                    }else{
                        transStr="";
                    }
                }
                // Caps the preview at 50 characters; an 80-character transcription shows only
                // characters 0 to 49.
                if(transStr.length()>50){
                    transStr=transStr.substring(0,50);
                }
                contentText.setText(transStr);
            }else{
                contentText.setText("");
            }
            // createTime must be epoch milliseconds as a decimal string for Long.parseLong. The
            // text joins the formatted time, recording length and data size with spaces.
            dateSizeText.setText(sdf.format(new Date(Long.parseLong(list.get(position).getCreateTime())))+" "+FileUtils.longTimeToString(list.get(position).getRecordLength())+" "+ FileUtils.formetFileSize(list.get(position).getDataSize()));
            return convertView;
        }
    }
}
