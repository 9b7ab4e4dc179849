/*
 * Shows the location records for one address as a two-sided list, filtered by the types passed in
 * the Intent and scrolled to the last entry. Records of types 6, 8 and 10 use the right-hand row
 * layout, which the class comment calls one's own, and all others use the left-hand layout.
 * Tapping a row returns that one location with result code 0. The marking button returns the whole
 * list with result code 1. A long press asks before deleting a record from both the list and the
 * store.
 */
package com.ctc.csmsv2bluetooth;

import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ctc.apps.data.MessageStore;
import com.ctc.apps.view.DialogBuilder;
import com.ctc.csmsv2bluetooth.dd.R;

import java.util.ArrayList;
import java.util.Locale;

public class LocationDetailActivity extends BaseActivity
        implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private Button markButton;

    private ArrayList<MessageStore.Location> locations;

    private ListView listView;

    private MessageStore locationStore;

    private LocationAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        locationStore = new MessageStore(this);
        Intent intent = getIntent();
        // "types" limits which record types the store returns for the address given in the
        // "address" extra, which also becomes the title.
        int[] types = intent.getIntArrayExtra("types");
        String address = intent.getStringExtra("address");
        setTitle(address);
        locations = locationStore.getLocationsByAddress(address, types);
        listView = (ListView) findViewById(R.id.listview);
        adapter = new LocationAdapter();
        listView.setAdapter(adapter);
        // Selects the last index so the list opens at its newest end, given that the store returns
        // records in display order.
        listView.setSelection(locations.size() - 1);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        markButton = (Button) findViewById(R.id.btn_marking);
        markButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();

        // Sends back every record now in the list, so rows removed by a long press are left out.
        intent.putExtra("locations", locations);
        setResult(1, intent);
        finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MessageStore.Location location = locations.get(position);

        Intent intent = new Intent();

        intent.putExtra("location", location);
        setResult(0, intent);

        finish();
    }
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        new DialogBuilder(this).setMessage("是否删除？")
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    MessageStore.Location record = locations.remove(position);
                    locationStore.deleteLocation(record.id);
                    adapter.notifyDataSetChanged();
                })
                .setNegativeButton(R.string.no, null)
                .show();
        return true;
    }

    private class LocationAdapter extends BaseAdapter {

        @Override
        public Object getItem(int i) {
            return getLocation(i);
        }

        @Override
        public int getCount() {
            return locations.size();
        }

        public MessageStore.Location getLocation(int i) {
            return locations.get(i);
        }

        @Override
        public long getItemId(int position) {
            return locations.get(position).id;
        }

        /**
         * locations R.layout.location_detail_item_left 代表是别人的, R.layout.location_detail_item_right
         * 代表自己的
         */
        @Override
        public int getViewTypeCount() {
            // Two view types let the ListView recycle left rows only into left rows and right rows
            // only into right rows.
            return 2;
        }
        @Override
        public int getItemViewType(int position) {

            MessageStore.Location record = getLocation(position);
            int type = 1;

            if (record.type == 6 || record.type == 8 || record.type == 10) {
                type = 0;
            }
            return type;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are inflated and their child views looked up only when there is no recycled
            // view; a recycled view already holds its ViewHolder in its tag.
            ViewHolder holder = null;
            if (convertView == null) {
                int type = getItemViewType(position);

                if (type == 0) {
                    convertView = View.inflate(getBaseContext(), R.layout.location_detail_item_right, null);
                } else {
                    convertView = View.inflate(getBaseContext(), R.layout.location_detail_item_left, null);
                }
                holder = new ViewHolder();
                holder.typeView = (TextView) convertView.findViewById(R.id.tv_type);
                holder.contentView = (TextView) convertView.findViewById(R.id.tv_content);
                holder.lngView = (TextView) convertView.findViewById(R.id.tv_lng);
                holder.latView = (TextView) convertView.findViewById(R.id.tv_lat);
                holder.datetimeView = (TextView) convertView.findViewById(R.id.tv_datetime);
                holder.receivedTimeView = (TextView) convertView.findViewById(R.id.tv_received_time);
                holder.backgroundLayout = (ConstraintLayout) convertView.findViewById(R.id.layout_background);
                holder.containerLayout = (ConstraintLayout) convertView.findViewById(R.id.layout_container);
                holder.iconView = (ImageView) convertView.findViewById(R.id.iv_destination_type);

                convertView.setTag(holder);
            }

            holder = (ViewHolder) convertView.getTag();

            MessageStore.Location location = locations.get(position);
            // For example, a longitude of 116.4 becomes "经度：116.400000".
            holder.lngView.setText(formatCoordinate("经度：", location.lng));
            holder.latView.setText(formatCoordinate("纬度：", location.lat));
            // The send time is written for every row. The switch then hides it for types 1, 6, 8
            // and 10 and shows it for types 2, 4 and 5.
            holder.datetimeView.setText(String.format("发送时间：%s", location.date));
            holder.receivedTimeView.setText(location.receiveDate);

            // The switch also sets each view's visibility, because a recycled row may carry the
            // settings of a row drawn earlier.
            switch (location.type) {
                case 1://发出的GPS
                    holder.typeView.setText(R.string.bd_positioning);
                    holder.typeView.setTextColor(getResources().getColor(R.color.background_location_bd));
                    holder.contentView.setVisibility(View.GONE);
                    holder.datetimeView.setVisibility(View.GONE);
                    break;
                case 2://报位信息
                    holder.typeView.setText(R.string.location_report);
                    holder.typeView.setTextColor(getResources().getColor(R.color.background_location_report));
                    holder.contentView.setVisibility(View.GONE);
                    holder.datetimeView.setVisibility(View.VISIBLE);
                    break;
                case 4://GPS短信
                    holder.typeView.setText(R.string.sos);
                    holder.typeView.setTextColor(getResources().getColor(R.color.background_location_sos));
                    holder.contentView.setText(location.content);
                    holder.contentView.setVisibility(View.VISIBLE);
                    holder.datetimeView.setVisibility(View.VISIBLE);
                    break;
                case 5://一键平安短信
                    holder.typeView.setText(R.string.safe_report);
                    holder.typeView.setTextColor(getResources().getColor(R.color.background_location_safe));
                    holder.contentView.setText(location.content);
                    holder.contentView.setVisibility(View.VISIBLE);
                    holder.datetimeView.setVisibility(View.VISIBLE);
                    break;
                case 6://手动报位信息-自己
                    holder.typeView.setText(R.string.location_report);
                    holder.typeView.setTextColor(getResources().getColor(R.color.background_location_report));
                    holder.contentView.setVisibility(View.GONE);
                    holder.datetimeView.setVisibility(View.GONE);
                    // Records sent over Beidou show no icon. The WeChat, mobile and website
                    // channels each show their own icon, matched against the content text.
                    if (getString(R.string.beidou).equals(location.content)) {
                        holder.iconView.setVisibility(View.GONE);
                    } else {
                        holder.iconView.setVisibility(View.VISIBLE);
                        if (getString(R.string.wechat).equals(location.content)) {
                            holder.iconView.setImageResource(R.drawable.icon_wechat);
                        } else if (getString(R.string.mobile).equals(location.content)) {
                            holder.iconView.setImageResource(R.drawable.icon_mobile);
                        } else if (getString(R.string.website).equals(location.content)) {
                            holder.iconView.setImageResource(R.drawable.icon_web);
                        }
                    }
                    break;
                case 8://GPS短信-自己
                    holder.typeView.setText(R.string.sos);
                    holder.typeView.setTextColor(getResources().getColor(R.color.background_location_sos));
                    holder.contentView.setText(location.content);
                    holder.contentView.setVisibility(View.VISIBLE);
                    holder.datetimeView.setVisibility(View.GONE);
                    holder.iconView.setVisibility(View.GONE);
                    break;
                case 10://一键平安短信－自己
                    holder.typeView.setText(R.string.safe_report);
                    holder.typeView.setTextColor(getResources().getColor(R.color.background_location_safe));
                    holder.contentView.setText(location.content);
                    holder.contentView.setVisibility(View.VISIBLE);
                    holder.datetimeView.setVisibility(View.GONE);
                    holder.iconView.setVisibility(View.GONE);
                    break;
            }

            return convertView;
        }

        private String formatCoordinate(String header, double coordinate) {
            // Locale.getDefault sets the decimal separator, and the value always has six decimal
            // places after the header text.
            return String.format(Locale.getDefault(), "%s%.6f", header, coordinate);
        }

        class ViewHolder {
            TextView typeView, contentView, lngView, latView, datetimeView, receivedTimeView;
            ImageView iconView;
            ConstraintLayout backgroundLayout;
            ConstraintLayout containerLayout;
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.locatoin_detail;
    }
}
