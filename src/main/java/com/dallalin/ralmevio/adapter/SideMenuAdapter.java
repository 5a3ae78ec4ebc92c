/*
 * Feeds a side menu list from two string arrays: items gives each row's text, and tags names the
 * texts that are section headers. Header rows are disabled and use a text-only layout; other rows
 * get a title plus an icon taken from icons at the same position. Views are reused per view type
 * through holders kept in each view's tag.
 */
package com.dallalin.ralmevio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmevio.live2d.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SideMenuAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<String> tags = new ArrayList<>();
    private List<String> items = new ArrayList<>();
    /**
     * getView indexes this by row position for non-header rows, so it needs an entry at each such
     * position of side_menu_items.
     */
    private Integer[] icons = {
            R.drawable.mypet,
            R.drawable.shop,
            0,
            R.drawable.wp_set,
            R.drawable.adjust,
            R.drawable.adjust_drag,
            0,
            R.drawable.config,
            R.drawable.about,
            0,
            R.drawable.login
    };

    Context context;

    public SideMenuAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        // Arrays.asList gives a fixed-size list. set works, which setTitle relies on, but add or
        // remove would throw UnsupportedOperationException.
        tags = Arrays.asList(context.getResources().getStringArray(R.array.side_menu_tags));
        items = Arrays.asList(context.getResources().getStringArray(R.array.side_menu_items));
    }

    @Override
    public boolean isEnabled(int position) {
        // Headers are found by matching text, so any item whose text equals a tag is treated as a
        // header.
        if(tags.contains(getItem(position))) {
            return false;
        }
        return super.isEnabled(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Header rows and icon rows hold different holders, so each kind is recycled only as
        // itself.
        return tags.contains(getItem(position)) ? 1 : 0;
    }

    /**
     * Changes a row's title. The list may not have laid that row out, so the title is kept here
     * and shown whenever the row is bound.
     */
    public void setTitle(int position, String title) {
        // Because headers are found by text, a new title that equals a tag turns the row into a
        // header.
        items.set(position, title);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (tags.contains(getItem(position))) {
            TagHolder tagHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.side_menu_list_tag, null);
                tagHolder = new TagHolder();
                tagHolder.titleView = (TextView) convertView.findViewById(R.id.side_menu_tag);
                convertView.setTag(tagHolder);
            } else {
                tagHolder = (TagHolder) convertView.getTag();
            }
            tagHolder.titleView.setText(items.get(position));
        } else {
            ItemHolder itemHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.side_menu_list_item, null);
                itemHolder = new ItemHolder();
                itemHolder.iconView = (ImageView) convertView.findViewById(R.id.side_menu_icon);
                itemHolder.titleView = (TextView) convertView.findViewById(R.id.side_menu_title);
                convertView.setTag(itemHolder);
            } else {
                itemHolder = (ItemHolder) convertView.getTag();
            }
            itemHolder.titleView.setText(items.get(position));
            itemHolder.iconView.setImageResource(icons[position]);
        }

        return convertView;
    }

    public final class ItemHolder {
        public ImageView iconView;
        public TextView titleView;
    }

    public final class TagHolder {
        public TextView titleView;
    }
}
