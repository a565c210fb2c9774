/*
 * Renders navigation-drawer rows from DrawerItem entries, each typed as iconed, iconed with
 * counter, plain text or section title, and highlights the row at the current position. getView
 * reuses rows through a cached Holder and passes them to setupItem, which sets every child view
 * for the item's type and then applies the highlight. setCurentItem and updateCounters only change
 * state, and the drawer shows the change after the next redraw.
 */
package com.zalnotec.iceberg.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnotec.iceberg.R;

import java.util.List;

public class DrawerAdapter extends BaseAdapter {
    private Context context;
    private List<DrawerItem> items;
    LayoutInflater inflater;
    /**
     * Position of the highlighted row, with -1 meaning none is highlighted.
     */
    private int currentItem = -1;

    public DrawerAdapter(Context context, List<DrawerItem> items) {
        this.context = context;
        this.items = items;

        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public DrawerItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // The Holder is stored as the row's tag so that a recycled row skips the findViewById
        // lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.drawer_item, parent, false);
            holder = new Holder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        setupItem(position, holder);

        return convertView;
    }

    /**
     * Each branch sets the visibility of every child view, because a recycled row may last have
     * shown a different item type.
     */
    private void setupItem(int position, Holder holder) {
        DrawerItem item = items.get(position);
        if (item.getType() == DrawerItemType.ICONED || item.getType() == DrawerItemType.ICONED_COUNTER) {
            holder.icon.setVisibility(View.VISIBLE);
            holder.icon.setImageResource(item.getIcon());
            holder.description.setVisibility(View.VISIBLE);
            holder.description.setText(item.getTitle());
            holder.descriptionHighlighted.setText(item.getTitle());
            holder.descriptionHighlighted.setVisibility(View.GONE);
            holder.descriptionHighlighted.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.drawer_text_size));
            holder.descriptionHighlighted.setGravity(Gravity.CENTER_VERTICAL);
            holder.descriptionHighlighted.setTextColor(context.getResources().getColor(R.color.drawer_item_text_highlighted));
            holder.indicator.setVisibility(View.GONE);
            // The highlighted row swaps in the item's highlighted icon.
            if (currentItem == position) {
                holder.icon.setImageResource(item.getIconHighlighted());
            }

            // The badge appears only for counter items whose count is above zero.
            if (item.getType() == DrawerItemType.ICONED_COUNTER && item.getCounter() > 0) {
                holder.notificationCount.setVisibility(View.VISIBLE);
                String countStr = String.valueOf(item.getCounter());
                holder.notificationCount.setText(countStr);
            } else {
                holder.notificationCount.setVisibility(View.GONE);
            }

        } else if (item.getType() == DrawerItemType.NO_ICON) {
            holder.icon.setVisibility(View.GONE);
            holder.description.setVisibility(View.VISIBLE);
            holder.description.setText(item.getTitle());
            holder.descriptionHighlighted.setText(item.getTitle());
            holder.descriptionHighlighted.setVisibility(View.GONE);
            holder.descriptionHighlighted.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.drawer_text_size));
            holder.descriptionHighlighted.setGravity(Gravity.CENTER_VERTICAL);
            holder.descriptionHighlighted.setTextColor(context.getResources().getColor(R.color.drawer_item_text_highlighted));
            holder.indicator.setVisibility(View.GONE);
            holder.notificationCount.setVisibility(View.GONE);
        } else {
            // Section titles show only the highlighted text view, with the small text size, bottom
            // gravity and the normal rather than highlighted colour.
            holder.icon.setVisibility(View.GONE);
            holder.description.setVisibility(View.GONE);
            holder.description.setText(item.getTitle());
            holder.descriptionHighlighted.setText(item.getTitle());
            holder.descriptionHighlighted.setVisibility(View.VISIBLE);
            holder.descriptionHighlighted.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.drawer_text_size_small));
            holder.descriptionHighlighted.setGravity(Gravity.BOTTOM);
            holder.descriptionHighlighted.setTextColor(context.getResources().getColor(R.color.drawer_item_text));
            holder.indicator.setVisibility(View.GONE);
            holder.notificationCount.setVisibility(View.GONE);
        }

        // The highlight is applied after the type branches: it shows the highlighted text and the
        // indicator and hides the plain text, for any type.
        if (currentItem == position) {
            holder.descriptionHighlighted.setVisibility(View.VISIBLE);
            holder.description.setVisibility(View.GONE);
            holder.indicator.setVisibility(View.VISIBLE);
        }
    }

    /**
     * This only stores the position; the row does not change until the adapter is redrawn.
     */
    public void setCurentItem(int currentItem) {
        this.currentItem = currentItem;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Assigns the values in order to the counter items only. Example: with items ICONED,
     * ICONED_COUNTER, TITLE, ICONED_COUNTER and values {3}, the first counter item gets 3 and the
     * second keeps its old count. Extra values are ignored, and there is no redraw here.
     */
    public void updateCounters(int[] newVals) {
        int pos = 0;
        for (DrawerItem item : items) {
            if (item.getType() == DrawerItemType.ICONED_COUNTER) {
                if (pos < newVals.length) {
                    item.setCounter(newVals[pos]);
                    pos++;
                }
            }
        }
    }

    /**
     * Caches a drawer row's child views so that setupItem can reach them without a lookup.
     */
    private static class Holder {
        private final ImageView icon;
        private final TextView description;
        private final TextView descriptionHighlighted;
        private final View indicator;
        private final TextView notificationCount;

        public Holder(View view) {
            icon = (ImageView) view.findViewById(R.id.ivDrawerItemIcon);
            description = (TextView) view.findViewById(R.id.tvDrawerItemDescription);
            descriptionHighlighted = (TextView) view.findViewById(R.id.tvDrawerItemDescriptionHighlighted);
            notificationCount = (TextView) view.findViewById(R.id.tvDrawerItemNotification);
            indicator = view.findViewById(R.id.vDrawerActiveIndicator);
        }
    }

    /**
     * TITLE falls to the final else branch in setupItem; the other three types have their own
     * branches.
     */
    public enum DrawerItemType {
        ICONED, ICONED_COUNTER, NO_ICON, TITLE
    }

    public static class DrawerItem {
        private DrawerItemType type;
        private String title;
        private int icon;
        private int iconHighlighted;
        /**
         * Stored and exposed through getClazz; the adapter itself never reads it.
         */
        private Class clazz;
        /**
         * Starts at 0, so a counter item shows no badge until updateCounters gives it a positive
         * value.
         */
        private int counter;

        public DrawerItem(DrawerItemType type, String title, Class clazz) {
            this.type = type;
            this.title = title;
            this.clazz = clazz;
        }

        public DrawerItemType getType() {
            return type;
        }

        public void setType(DrawerItemType type) {
            this.type = type;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public int getIcon() {
            return icon;
        }

        public void setIcon(int icon) {
            this.icon = icon;
        }

        public int getIconHighlighted() {
            return iconHighlighted;
        }

        public void setIconHighlighted(int iconHighlighted) {
            this.iconHighlighted = iconHighlighted;
        }

        public Class getClazz() {
            return clazz;
        }

        public void setClazz(Class clazz) {
            this.clazz = clazz;
        }

        public int getCounter() {
            return counter;
        }

        public void setCounter(int counter) {
            this.counter = counter;
        }
    }
}
