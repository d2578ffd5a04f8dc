/*
 * Shows the record_xf_language_choose string array as a single-choice list, with the row the
 * caller passes in already checked. On OK, it hands the chosen entry and its index to the listener
 * and then closes. The row-tap handler, the adapter's getView and the OK handler all share
 * languageClickedIdx.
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

public class ChooseLanguageDialog extends AppCompatDialog {

    private List<String> list = new ArrayList<>();
    private Context context;
    private ListView listView;
    private LanguageAreaAdapter adapter;
    private OnItemClickListener onItemClickListener;
    /**
     * Set from the constructor's clickedIdx. A negative value checks no row and makes OK show a
     * toast instead of closing until a row is tapped.
     */
    private int languageClickedIdx = 0;

    public ChooseLanguageDialog(Context context, int clickedIdx, OnItemClickListener onItemClickListener) {
        super(context, R.style.custom_dialog);
        this.context = context;
        languageClickedIdx = clickedIdx;
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_choose_language);
        listView = (ListView) findViewById(R.id.list_view);
        // Captured by the OK handler. A clickedIdx at or beyond this array's length makes the
        // lookup on OK throw ArrayIndexOutOfBoundsException unless a row is tapped first.
        String[] listArrayItems = context.getResources().getStringArray(R.array.record_xf_language_choose);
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
                languageClickedIdx = i;
                // Redraws every row so the old check mark clears and the new one appears.
                adapter.notifyDataSetChanged();
            }
        });
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (languageClickedIdx < 0) {
                    Toast.makeText(getContext(), "请选择语言", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The name comes from the array captured in onCreate, and the listener runs before
                // dismiss.
                onItemClickListener.onLanguageAndAreaClick(listArrayItems[languageClickedIdx], languageClickedIdx);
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
     * Each row compares its position with languageClickedIdx to choose the checked or unchecked
     * image; the text colour is fixed.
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
            // Recycled rows are reused, so the text and the image are both reset on every call.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.item_dialog_choose_language_area_view, null);
            }

            TextView nameText = (TextView) view.findViewById(R.id.tv_item_name);
            ImageView itemCheck = (ImageView) view.findViewById(R.id.tv_item_check);
            nameText.setText(list.get(i));

            if (languageClickedIdx == i) {
                itemCheck.setImageResource(R.mipmap.pay_choose_checked);
            } else {
                itemCheck.setImageResource(R.mipmap.pay_choose_unchecked);
            }
            nameText.setTextColor(context.getResources().getColor(R.color.pay_price_unclicked_333));
            return view;
        }
    }

    /**
     * value is the row index in record_xf_language_choose, the same kind of index the constructor
     * takes as clickedIdx.
     */
    public interface OnItemClickListener {
        void onLanguageAndAreaClick(String name, int value);
    }
}
