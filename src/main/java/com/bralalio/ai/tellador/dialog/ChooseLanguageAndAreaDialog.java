/*
 * Offers two tabs over one shared ListView: a language tab filled from record_language_choose and
 * a scene tab filled from record_area_choose. The two selections are turned into a single number
 * stored through AliConstans.setAppKey. Tapping a tab header swaps the contents of list, recolours
 * the headers, moves the status view and sets isLanguageView, which both the row-tap handler and
 * getView read to decide which index they use. The scene choice only counts while language row 0
 * is selected; any other language locks the scene tab and sets the key from the language alone. OK
 * stores the key, passes the value read back from AliConstans to the listener and closes, while
 * cancel just closes.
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

public class ChooseLanguageAndAreaDialog extends AppCompatDialog {
    private TextView yuyanText;
    private TextView changjingText;
    private View yuyanStatusView;
    private View changjingStatusView;

    /**
     * Holds whichever array the current tab shows. The two index fields keep their values across
     * tab switches because they index the arrays, not this list.
     */
    private List<String> list = new ArrayList<>();//数据
    private Context context;
    private ListView listView;
    private LanguageAreaAdapter adapter;
    private OnItemClickListener onItemClickListener;
    /**
     * Row in record_language_choose; row 0 is the only language for which the scene selection is
     * used.
     */
    private int languageClickedIdx = 0;
    /**
     * Row in record_area_choose; it can only be changed by a tap while languageClickedIdx is 0.
     */
    private int areaClickedIdx = 0;
    /**
     * True while the language tab is showing, which matches the list filled in onCreate when the
     * dialog opens.
     */
    private boolean isLanguageView = true;

    public ChooseLanguageAndAreaDialog(Context context, OnItemClickListener onItemClickListener) {
        super(context, R.style.custom_dialog);
        this.context = context;
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_choose_language_and_area);
        changjingText = (TextView) findViewById(R.id.tv_changjing_name);
        yuyanText = (TextView) findViewById(R.id.tv_yuyan_name);
        changjingStatusView = findViewById(R.id.view_changjing_status);
        yuyanStatusView = findViewById(R.id.view_yuyan_status);
        listView = (ListView) findViewById(R.id.list_view);
        String[] listArrayItems = context.getResources().getStringArray(R.array.record_language_choose);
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
                // On the scene tab, a tap is ignored while a language other than row 0 is chosen,
                // so the scene index stays at 0, where the tab switch put it.
                if (isLanguageView) {
                    languageClickedIdx = i;
                } else {
                    if (languageClickedIdx > 0) {
                        return;
                    }
                    areaClickedIdx = i;
                }
                adapter.notifyDataSetChanged();
            }
        });

        yuyanText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                yuyanText.setTextColor(context.getResources().getColor(R.color.pay_price_unclicked_333));
                changjingText.setTextColor(context.getResources().getColor(R.color.pay_price_unclicked_ccc));
                yuyanStatusView.setVisibility(View.VISIBLE);
                changjingStatusView.setVisibility(View.INVISIBLE);
                isLanguageView = true;
                // The list is refilled from the resource on every switch, and notifyDataSetChanged
                // must follow so the ListView stops drawing the other tab's rows.
                list.clear();
                String[] listArrayItems = context.getResources().getStringArray(R.array.record_language_choose);
                if (listArrayItems != null && listArrayItems.length > 0) {
                    for (String itemStr : listArrayItems) {
                        list.add(itemStr);
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });
        changjingText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changjingText.setTextColor(context.getResources().getColor(R.color.pay_price_unclicked_333));
                yuyanText.setTextColor(context.getResources().getColor(R.color.pay_price_unclicked_ccc));
                changjingStatusView.setVisibility(View.VISIBLE);
                yuyanStatusView.setVisibility(View.INVISIBLE);
                // With a language other than row 0, the scene selection is forced back to row 0,
                // so the locked tab shows row 0 checked even if another row was picked earlier.
                if (languageClickedIdx > 0) {
                    areaClickedIdx = 0;
                }
                isLanguageView = false;
                list.clear();
                String[] listArrayItems = context.getResources().getStringArray(R.array.record_area_choose);
                if (listArrayItems != null && listArrayItems.length > 0) {
                    for (String itemStr : listArrayItems) {
                        list.add(itemStr);
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (languageClickedIdx < 0) {
                    Toast.makeText(getContext(), "请选择语言和场景", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Logs the previous key. With language row 0, scene rows 0 to 6 map to 0, 1, 2, 8,
                // 7, 4 and 9. Otherwise the scene is ignored: language rows 1 and 2 map to 3 and
                // 5, rows 3 to 16 map to the row plus 7 (row 8 gives 15), and row 17 maps to 6.
                // Any index outside these cases leaves the key as it was.
                Log.i("hanlu", "========aliKey:" + AliConstans.getAppKey());
                /** 区域key*/
                if (languageClickedIdx == 0) {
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
                } else {
                    /** 语言key*/
                    if (languageClickedIdx == 1) {
                        AliConstans.setAppKey(3);
                    } else if (languageClickedIdx == 2) {
                        AliConstans.setAppKey(5);
                    } else if (languageClickedIdx == 3) {
                        AliConstans.setAppKey(10);
                    } else if (languageClickedIdx == 4) {
                        AliConstans.setAppKey(11);
                    } else if (languageClickedIdx == 5) {
                        AliConstans.setAppKey(12);
                    } else if (languageClickedIdx == 6) {
                        AliConstans.setAppKey(13);
                    } else if (languageClickedIdx == 7) {
                        AliConstans.setAppKey(14);
                    } else if (languageClickedIdx == 8) {
                        AliConstans.setAppKey(15);
                    } else if (languageClickedIdx == 9) {
                        AliConstans.setAppKey(16);
                    } else if (languageClickedIdx == 10) {
                        AliConstans.setAppKey(17);
                    } else if (languageClickedIdx == 11) {
                        AliConstans.setAppKey(18);
                    } else if (languageClickedIdx == 12) {
                        AliConstans.setAppKey(19);
                    } else if (languageClickedIdx == 13) {
                        AliConstans.setAppKey(20);
                    } else if (languageClickedIdx == 14) {
                        AliConstans.setAppKey(21);
                    } else if (languageClickedIdx == 15) {
                        AliConstans.setAppKey(22);
                    } else if (languageClickedIdx == 16) {
                        AliConstans.setAppKey(23);
                    } else if (languageClickedIdx == 17) {
                        AliConstans.setAppKey(6);
                    }
                }
                // The listener gets the value read back from AliConstans after the update, not a
                // row's text, and it is called before dismiss.
                onItemClickListener.onLanguageAndAreaClick(AliConstans.getAppKey());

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
     * One adapter serves both tabs: it shares list and both index fields with the dialog and picks
     * which index to compare against through isLanguageView.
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
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.item_dialog_choose_language_area_view, null);
            }
            TextView nameText = (TextView) view.findViewById(R.id.tv_item_name);
            ImageView itemCheck = (ImageView) view.findViewById(R.id.tv_item_check);
            nameText.setText(list.get(i));
            if (isLanguageView) {
                if (languageClickedIdx == i) {
                    itemCheck.setImageResource(R.mipmap.pay_choose_checked);
                } else {
                    itemCheck.setImageResource(R.mipmap.pay_choose_unchecked);
                }

                // Language rows are always drawn in the dark colour, because no language is ever
                // locked.
                nameText.setTextColor(context.getResources().getColor(R.color.pay_price_unclicked_333));
            } else {
                if (areaClickedIdx == i) {
                    itemCheck.setImageResource(R.mipmap.pay_choose_checked);
                } else {
                    itemCheck.setImageResource(R.mipmap.pay_choose_unchecked);
                }

                // Scene rows are greyed whenever a language other than row 0 is chosen, which
                // matches the tap handler ignoring them in that state.
                if (languageClickedIdx == 0) {
                    nameText.setTextColor(context.getResources().getColor(R.color.pay_price_unclicked_333));
                } else {
                    nameText.setTextColor(context.getResources().getColor(R.color.pay_price_unclicked_ccc));
                }
            }
            return view;
        }
    }

    /**
     * The name argument receives the value from AliConstans.getAppKey(), not the text of a row.
     */
    public interface OnItemClickListener {
        void onLanguageAndAreaClick(String name);
    }
}
