/*
 * Turns a list of DrawerModel.DrawerItem into ListView rows and picks a layout by each item's
 * kind: a thin divider view, a styled TextView for headers and banners, or an inflated row with
 * icon and title. setItems replaces the list and refreshes the view, and a null list becomes an
 * empty one.
 */
package l3;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.service.reports.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the drawer entries in a ListView (light on dark, the icons are white): rows with icon and
 * title, headers and dividers.
 */
public class DrawerAdapter extends BaseAdapter {

    public interface ItemLongPressListener {
        boolean onItemLongClick(DrawerModel.DrawerItem item);
    }

    private List<DrawerModel.DrawerItem> items = new ArrayList<>();

    public void setItems(List<DrawerModel.DrawerItem> items) {
        this.items = items == null ? new ArrayList<>() : items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public DrawerModel.DrawerItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getId();
    }

    @Override
    public int getViewTypeCount() {
        // There is one view type per kind, and getItemViewType returns the kind, so ROW, HEADER
        // and DIVIDER must stay 0, 1 and 2; a recycled view then always matches the item's kind.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).kind;
    }

    /** Rows that are enabled, and the banner (tapping it asks for a refresh). */
    @Override
    public boolean isEnabled(int position) {
        DrawerModel.DrawerItem item = items.get(position);
        return item.isSelectable() || item.banner;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the ListView ask isEnabled for each row, so headers and dividers
        // are not clickable.
        return false;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        DrawerModel.DrawerItem item = items.get(position);
        float dp = parent.getResources().getDisplayMetrics().density;
        if (item.kind == DrawerModel.DrawerItem.DIVIDER) {
            // A recycled divider already has its 1 dp height and its colour, so they are set only
            // when the view is created.
            if (view == null) {
                view = new View(parent.getContext());
                view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) dp));
                view.setBackgroundColor(0x33FFFFFF);
            }
            return view;
        }
        if (item.kind == DrawerModel.DrawerItem.HEADER) {
            // Recycled views come only from rows of the same view type, so a header always gets a
            // TextView back.
            TextView header = view == null ? new TextView(parent.getContext()) : (TextView) view;
            int pad = (int) (16 * dp);
            // With pad at 16 dp, a banner gets 48 dp above it and a plain header gets 8 dp; at
            // density 2.0 these are 96 px and 16 px.
            header.setPadding(pad, item.banner ? 3 * pad : pad / 2, pad, pad / 2);
            header.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.banner ? 20 : 14);
            header.setTypeface(Typeface.DEFAULT_BOLD);
            header.setTextColor(0xB3FFFFFF);
            header.setText(item.getTitle());
            return header;
        }
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.com_drawer_row, parent, false);
        }
        ImageView icon = view.findViewById(R.id.imgDrawerIcon);
        // A bitmap takes precedence over a drawable, which takes precedence over the resource id;
        // a title-only row has resource 0, which leaves the icon empty.
        if (item.image != null) {
            icon.setImageBitmap(item.image);
        } else if (item.icon != null) {
            icon.setImageDrawable(item.icon);
        } else {
            icon.setImageResource(item.iconRes);
        }
        TextView title = view.findViewById(R.id.txtDrawerTitle);
        title.setText(item.getTitle());
        // Alpha is set on every bind because a recycled row may come from a disabled item.
        view.setAlpha(item.enabled ? 1f : 0.4f);
        return view;
    }
}
