/*
 * Lets the user pick one entry from the record_area_choose string array in a single-choice list.
 * On OK, the picked row is mapped to a number stored through AliConstans.setAppKey, and the row's
 * text and index are reported to the listener. The tap handler, getView and the OK handler all
 * share areaClickedIdx: a tap updates it and redraws, and getView draws each check mark from it.
 * Cancel closes without touching AliConstans.
 */
package com.bralalio.ai.tellador.dialog;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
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
import com.bralalio.ai.tellador.ali.AliConstans;

import java.util.ArrayList;
import java.util.List;

public class ChooseAreaDialog extends AppCompatDialog {

    /**
     * Backing data for the adapter, filled once in onCreate from the string array; getCount and
     * getView read it directly.
     */
    private List<String> list = new ArrayList<>();
    private Context context;
    private ListView listView;
    private LanguageAreaAdapter adapter;
    private OnItemClickListener onItemClickListener;
    /**
     * The selected row. It starts at 0, so the first row is checked when the dialog opens, and
     * taps only ever set it to a valid position.
     */
    private int areaClickedIdx = 0;

    public ChooseAreaDialog(Context context, OnItemClickListener onItemClickListener) {
        super(context, R.style.custom_dialog);
        this.context = context;
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_choose_area);
        listView = (ListView) findViewById(R.id.list_view);
        // This local array is captured by the OK handler, which reads the chosen name from it by
        // index rather than from list.
        String[] listArrayItems = context.getResources().getStringArray(R.array.record_area_choose);
        if (listArrayItems != null && listArrayItems.length > 0) {
            for (String itemStr : listArrayItems) {
                list.add(itemStr);
            }
        }
        adapter = new LanguageAreaAdapter(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                areaClickedIdx = i;
                // A full redraw is needed because both the previously checked row and the new one
                // change their image.
                adapter.notifyDataSetChanged();
            }
        });
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (areaClickedIdx < 0) {
                    Toast.makeText(getContext(), "请选场景", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Logs the key as it stands before this choice changes it. The row index is not
                // passed on as is: rows 0 to 2 map to 0 to 2, row 3 to 8, row 4 to 7, row 5 to 4
                // and row 6 to 9, and a higher index leaves the key unchanged.
                Log.i("hanlu", "========aliKey:" + AliConstans.getAppKey());
                /** 区域key*/
                if (areaClickedIdx == 0) {
                    AliConstans.setAppKey(0);
                } else if (areaClickedIdx == 1) {
                    AliConstans.setAppKey(1);
                } else if (areaClickedIdx == 2) {
                    AliConstans.setAppKey(2);
                } else if (areaClickedIdx == 3) {
                    AliConstans.setAppKey(8);
                } else if (areaClickedIdx == 4) {
                    AliConstans.setAppKey(7);
                } else if (areaClickedIdx == 5) {
                    AliConstans.setAppKey(4);
                } else if (areaClickedIdx == 6) {
                    AliConstans.setAppKey(9);
                }
                // The listener runs before dismiss and gets the array entry and the raw row index,
                // not the mapped value; picking row 3 reports 3 while setAppKey received 8.
                onItemClickListener.onLanguageAndAreaClick(listArrayItems[areaClickedIdx], areaClickedIdx);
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

    /**
     * Draws each entry of list with a checked or unchecked image, depending on whether its
     * position equals areaClickedIdx; the text colour is the same for every row.
     */
    private class LanguageAreaAdapter extends BaseAdapter {

        private Context context = null;

        public LanguageAreaAdapter(Context context) {
            this.context = context;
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
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Recycled row views are reused, so both the text and the image are set on every call
            // to avoid showing a stale check mark.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.item_dialog_choose_language_area_view, null);
            }

            TextView nameText = (TextView) view.findViewById(R.id.tv_item_name);
            ImageView itemCheck = (ImageView) view.findViewById(R.id.tv_item_check);
            nameText.setText(list.get(i));
            if (areaClickedIdx == i) {
                itemCheck.setImageResource(R.mipmap.pay_choose_checked);
            } else {
                itemCheck.setImageResource(R.mipmap.pay_choose_unchecked);
            }

            nameText.setTextColor(context.getResources().getColor(R.color.pay_price_unclicked_333));
            return view;
        }
    }

    public interface OnItemClickListener {
        void onLanguageAndAreaClick(String name, int value);
    }
}
