/*
 * Turns a list of MenuItem2 objects into menu row views, inflating one of six layouts by the
 * item's type string. Each layout must contain menu_iv_icon, menu_tv_title and menu_tv_subtitle.
 * Title and detail are set, then re-parsed as HTML, and text sizes come from each item.
 */
package app.common;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class MenuAdapter extends BaseAdapter {

    static class ViewHolder {
        ImageView iconView;
        TextView titleView;
        TextView subtitleView;
    };


    private LayoutInflater inflater;
    /**
     * Elements must be MenuItem2, as getView casts them.
     */
    private ArrayList items;


    public MenuAdapter(Context context, ArrayList items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Position serves as the row id.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        View listItemView = convertView;
        MenuItem2 curItem = (MenuItem2) items.get(i);
        String itemKind = curItem.getType();

        // A matching type inflates a new row layout on every call. Type strings must match
        // exactly, since equals is case-sensitive.
        if (itemKind.equals("item"))
            listItemView = this.inflater.inflate(R.layout.menu_item,null);
        else if (itemKind.equals("title"))
            listItemView = this.inflater.inflate(R.layout.menu_itemtitle,null);
        else if (itemKind.equals("account"))
            listItemView = this.inflater.inflate(R.layout.menu_account,null);
        else if (itemKind.equals("quotaitem"))
            listItemView = this.inflater.inflate(R.layout.menu_quotaitem,null);
        else if (itemKind.equals("titlevalue"))
            listItemView = this.inflater.inflate(R.layout.menu_itemtitlevalue,null);
        else if (itemKind.equals("refresh"))
            listItemView = this.inflater.inflate(R.layout.menu_refresh,null);


        ViewHolder holder = new ViewHolder();
        holder.iconView = (ImageView)listItemView.findViewById(R.id.menu_iv_icon);
        holder.titleView = (TextView)listItemView.findViewById(R.id.menu_tv_title);
        holder.subtitleView = (TextView)listItemView.findViewById(R.id.menu_tv_subtitle);

        holder.titleView.setText(curItem.getTitle());
        holder.subtitleView.setText(curItem.getDetail());
        holder.iconView.setImageResource(curItem.getIconRes());

        // Text is first set from the item, then read back and parsed as HTML, so titles and
        // details may contain markup. A null detail reads back as empty text.
        holder.titleView.setText(Html.fromHtml(holder.titleView.getText().toString()));
        holder.subtitleView.setText(Html.fromHtml(holder.subtitleView.getText().toString()));
        // Account rows get a title 2 units larger than the item's size, for example 14 becoming
        // 16. Their subtitle keeps the size from the layout. Other rows use the item's size for
        // both views.
        if (itemKind.equals("account")) {
            holder.titleView.setTextSize(curItem.getTextSize()+2);
        }
        else {
            holder.titleView.setTextSize(curItem.getTextSize());
            holder.subtitleView.setTextSize(curItem.getTextSize());
        }
        return listItemView;
    }
}
