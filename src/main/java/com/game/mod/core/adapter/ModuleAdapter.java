/*
 * A list adapter that shows one module per row. It must be given an inflater and a click listener
 * before any row is drawn, and setItems replaces the list and redraws. Each bind reattaches two
 * click handlers that both report through the one ItemClickListener, with a tap on the row and a
 * tap on the preview told apart by the position passed.
 */
package com.game.mod.core.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.cache.model.ModuleInfo;

import com.dtpkgjfgdt.dtpkdtnp.R;
import com.game.mod.core.listener.ItemClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * One row a module: its name, and a preview button. A tap on the row reports the row's position,
 * a tap on the preview button reports -2.
 */
public class ModuleAdapter extends BaseAdapter {
    /**
     * Must be set before the first getView, which inflates through it.
     */
    private LayoutInflater inflater;
    private ItemClickListener<ModuleInfo> itemClickListener;
    /**
     * Starts empty, so getCount is 0 until setItems is called.
     */
    private List<ModuleInfo> items = new ArrayList<>();

    public void setInflater(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    public void setItemClickListener(ItemClickListener<ModuleInfo> itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setItems(List<ModuleInfo> items) {
        // The list is kept as given, with no copy, so later changes to it show only after another
        // notifyDataSetChanged; a null list would make getCount throw.
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ModuleInfo getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row's position serves as its id.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Recycled views are reused; only a new view is inflated.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.dtpk_module_item, parent, false);
        }
        final ModuleInfo item = getItem(position);
        ((TextView) convertView.findViewById(R.id.dtpk_module_item_name)).setText(item.name);
        // The handlers are replaced on every bind, so a recycled row reports its current position
        // and item, not those of the row it last showed.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Throws NullPointerException on a tap if no listener was set.
                itemClickListener.onItemClick(v, position, item);
            }
        });
        convertView.findViewById(R.id.dtpk_module_item_preview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Row positions are never negative, so -2 cannot be confused with a row tap; the
                // item still tells which module's preview was asked for.
                itemClickListener.onItemClick(v, -2, item);
            }
        });
        return convertView;
    }
}
