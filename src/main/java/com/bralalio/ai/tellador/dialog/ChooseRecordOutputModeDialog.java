/*
 * Shows a single-choice list of record output modes from a string-array resource. It reports the
 * chosen index to the caller only when OK is pressed and the choice differs from the index passed
 * in. Tapping a row only moves areaClickedIdx and redraws the list through the inner adapter,
 * which checks the row whose position equals that index. currClickedIdx keeps the starting index
 * so OK can tell whether anything changed, and Cancel closes without a callback.
 */
package com.bralalio.ai.tellador.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;

import com.bralalio.ai.tellador.R;

import java.util.ArrayList;
import java.util.List;

public class ChooseRecordOutputModeDialog extends AppCompatDialog {

    private Context context;
    private List<String> list = new ArrayList<>();
    private ListView listView;
    private LanguageAreaAdapter adapter;
    /**
     * Pending selection shown with the check mark; -1 means nothing is picked yet, which the OK
     * button rejects with a toast asking the user to choose a mode.
     */
    private int areaClickedIdx = -1;
    /**
     * Starting index from the constructor, never changed afterwards, so OK can compare the pending
     * choice against it.
     */
    private int currClickedIdx = -1;
    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onRecordModeClick(int index);
    }

    /**
     * clickedIdx seeds both the pending and the starting selection, so pressing OK without tapping
     * a row fires no callback; passing -1 opens the list with no row checked.
     */
    public ChooseRecordOutputModeDialog(Context context, int clickedIdx, OnItemClickListener onItemClickListener) {
        super(context, R.style.custom_dialog);
        this.context = context;
        this.areaClickedIdx = clickedIdx;
        this.onItemClickListener = onItemClickListener;
        this.currClickedIdx = clickedIdx;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_choose_record_output_mode);

        listView = findViewById(R.id.list_view);
        // The rows are copied into list before the adapter is attached, because getCount reads
        // list.size() and would report zero rows otherwise.
        String listArrayItems[] = context.getResources().getStringArray(R.array.record_output_mode);
        if (listArrayItems != null && listArrayItems.length > 0) {
            for (String itemStr : listArrayItems) {
                list.add(itemStr);
            }
        }

        adapter = new LanguageAreaAdapter(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Only the pending index changes here; notifyDataSetChanged makes getView redraw
                // the visible rows so the check mark moves, e.g. tapping row 2 while row 0 is
                // checked unchecks 0 and checks 2.
                areaClickedIdx = position;
                adapter.notifyDataSetChanged();
            }
        });

        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (areaClickedIdx < 0) {
                    Toast.makeText(getContext(),"请选模式", Toast.LENGTH_SHORT).show();
                    return;
                }
                // 比较两次的结果是否一致, 如果不一样，则启动修改
                if (currClickedIdx != areaClickedIdx) {
                    onItemClickListener.onRecordModeClick(areaClickedIdx);
                }
                dismiss();
            }
        });

        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    private class LanguageAreaAdapter extends BaseAdapter {
        private Context context = null;
        public LanguageAreaAdapter(Context c) {
            context = c;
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
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            // Row views are recycled, so the text and the check image are both set below for every
            // position, which keeps a reused row from showing another row's state.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_dialog_choose_language_area_view, null);
            }

            TextView nameText = convertView.findViewById(R.id.tv_item_name);
            ImageView itemCheck = convertView.findViewById(R.id.tv_item_check);

            nameText.setText(list.get(position));
            if (areaClickedIdx == position) {
                itemCheck.setImageResource(R.mipmap.pay_choose_checked);
            } else {
                itemCheck.setImageResource(R.mipmap.pay_choose_unchecked);
            }
            nameText.setTextColor(context.getResources().getColor(R.color.pay_price_unclicked_333));

            return convertView;
        }
    }
}
