/*
 * Builds one row view per InfoItem, choosing a layout from the item's kind and filling a title,
 * subtitle, detail and icon view found by fixed ids in that layout. For the "Profile" and "DAinfo"
 * kinds, a larger layout is used only for Chinese locales on tall enough screens. Text sizes are
 * divided by a scale factor read from the ServiceClient singleton. Some kinds also parse their
 * text as HTML.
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
import java.util.Locale;

public class InfoListAdapter extends BaseAdapter {

    static class ViewHolder {
        ImageView iconView;
        TextView titleView;
        TextView subtitleView;
        TextView detailView;
        TextView extraView;
    };


    private LayoutInflater inflater;
    /**
     * Untyped list whose elements must be InfoItem, because getView casts each one.
     */
    private ArrayList items;


    public InfoListAdapter(Context context, ArrayList items) {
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
        // The row position doubles as the id, so ids shift when the list changes.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        View listItemView = convertView;
        InfoItem curItem = (InfoItem) items.get(i);
        String itemKind = curItem.getKind();

        // Screen height multiplied by base text size. For example, 640 times 1.0 gives 640, which
        // is at most 720, so the small "_s" layouts are chosen below.
        float publishScreenHeight = ServiceClient.getInstance().getScreenHeight() * ServiceClient.getInstance().getBaseTextSize();

        if (itemKind.equals("Profile")) {
            String curLanguage = Locale.getDefault().getLanguage();
            // Both conditions are needed for the full layout: a zh-prefixed language and a product
            // above 720. An English device always gets the small layout.
            if (curLanguage.startsWith("zh") && !(publishScreenHeight <= 720)) {
                listItemView = this.inflater.inflate(R.layout.infolist_item_profile,null);
            }
            else {
                listItemView = this.inflater.inflate(R.layout.infolist_item_profile_s,null);
            }
        }
        else if(itemKind.equals("DAinfo")) {
            String curLanguage = Locale.getDefault().getLanguage();
            if (curLanguage.startsWith("zh") && !(publishScreenHeight <= 720)) {
                listItemView = this.inflater.inflate(R.layout.infolist_item_dainfo,null);
            }
            else {
                listItemView = this.inflater.inflate(R.layout.infolist_item_dainfo_s,null);
            }
        }
        else if(itemKind.equals("BigTitle")) {
            // "BigTitle" and "pushinfo" use one layout regardless of language or screen size.
            listItemView = this.inflater.inflate(R.layout.infolist_item_bigtitle,null);
        }
        else if(itemKind.equals("pushinfo")) {
            listItemView = this.inflater.inflate(R.layout.infolist_item_pushinfo,null);
        }

        // Each layout must provide info_item_title, info_item_subtitle, info_item_detail and
        // info_item_icon, since the views are set without null checks.
        ViewHolder holder = new ViewHolder();
        holder.titleView = (TextView)listItemView.findViewById(R.id.info_item_title);
        holder.subtitleView = (TextView)listItemView.findViewById(R.id.info_item_subtitle);
        holder.detailView = (TextView)listItemView.findViewById(R.id.info_item_detail);
        holder.iconView = (ImageView)listItemView.findViewById(R.id.info_item_icon);

        holder.titleView.setText(curItem.getTitle());
        holder.subtitleView.setText(curItem.getSubtitle());
        holder.detailView.setText(curItem.getValue());
        holder.iconView.setImageResource(curItem.getIcon());

        // Sizes are divided by this factor. With 1.25, the title becomes 17 / 1.25 = 13.6 and the
        // subtitle and detail 12.0.
        float personalScaleFactor = ServiceClient.getInstance().getScaleFactor();
        holder.titleView.setTextSize(17.0f/personalScaleFactor);
        holder.subtitleView.setTextSize(15.0f/personalScaleFactor);
        holder.detailView.setTextSize(15.0f/personalScaleFactor);

        if (itemKind.equals("Profile")) {
            holder.subtitleView.setTextSize(15.0f/personalScaleFactor);
            // Round-trips the text just set through Html.fromHtml, so Profile titles and subtitles
            // may carry markup.
            holder.titleView.setText(Html.fromHtml(holder.titleView.getText().toString()));
            holder.subtitleView.setText(Html.fromHtml(holder.subtitleView.getText().toString()));
        }
        else if(itemKind.equals("DAinfo")) {
            holder.detailView.setTextSize(12.0f/personalScaleFactor);
            // Replaces the literal placeholder "QuotaColor" with a fixed hex string before HTML
            // parsing, so item text can reference it inside markup.
            holder.titleView.setText(Html.fromHtml(holder.titleView.getText().toString().replace("QuotaColor", "8BB701")));
            holder.subtitleView.setText(Html.fromHtml(holder.subtitleView.getText().toString().replace("QuotaColor", "8BB701")));
            // An empty detail is hidden with GONE rather than parsed, removing its space from the
            // row.
            if (holder.detailView.getText().length()>0) {
                holder.detailView.setText(Html.fromHtml(holder.detailView.getText().toString().replace("QuotaColor", "8BB701")));
            }
            else
                holder.detailView.setVisibility(View.GONE);
        }
        else if(itemKind.equals("BigTitle")) {
            holder.titleView.setTextSize(17.0f/personalScaleFactor);
        }
        else if(itemKind.equals("pushinfo")) {
            // Push rows shrink the title to 14 and the detail to 10 before scaling. Only the title
            // is HTML-parsed.
            holder.titleView.setTextSize(14.0f/personalScaleFactor);
            holder.detailView.setTextSize(10.0f/personalScaleFactor);
            holder.titleView.setText(Html.fromHtml(holder.titleView.getText().toString()));
            // The extra view is looked up only for this kind, so only the pushinfo layout needs
            // info_item_extra.
            holder.extraView = (TextView)listItemView.findViewById(R.id.info_item_extra);
            holder.extraView.setText(curItem.getExtra());
            holder.extraView.setTextSize(13.0f/personalScaleFactor);
        }

        return listItemView;
    }
}
