/*
 * Builds a horizontal row from an inflated layout, set up once from XML attributes: an optional
 * icon, a title, an optional caption, an arrow area and a custom height. The constructor reads the
 * attributes and hands them to bindView, which inflates the layout and fills in its children.
 * getLinearLayout and setVisible then act on the inflated root, which is child 0.
 */
package com.galvonex.prepaidcard.utils;

import android.app.Service;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvonex.prepaidcard.R;

public class CHTButton extends LinearLayout {

    public CHTButton(Context context, AttributeSet set) {
        super(context, set);
        // The TypedArray is recycled right after the six values are read, so every read must
        // happen before that call.
        final TypedArray ta = context.obtainStyledAttributes(set, R.styleable.CHTButton, 0, 0);

        //attr

        int icon = ta.getResourceId(R.styleable.CHTButton_icon, 2131165278);
        String title = ta.getString(R.styleable.CHTButton_title);
        String caption = ta.getString(R.styleable.CHTButton_caption);
        // The value 70 is a sentinel: bindView keeps the layout's own height unless some other
        // value is given.
        int height = ta.getInt(R.styleable.CHTButton_height, 70);
        boolean visible = ta.getBoolean(R.styleable.CHTButton_visible, true);
        boolean have_arrow = ta.getBoolean(R.styleable.CHTButton_have_arrow, true);

        ta.recycle();

        bindView(context, icon, title, caption, height, visible, have_arrow);
    }

    public void bindView(Context context, int icon, String title, String caption, int height, boolean visible, boolean have_arrow){
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view makes the inflated root its first child, so later code finds it
        // with getChildAt(0). Calling bindView again would add another child, while child 0 would
        // stay the first one.
        inflater.inflate(2131427421, this, true);



        LinearLayout ll_cht_button = (LinearLayout) getChildAt(0);
        if(visible) {
            ll_cht_button.setVisibility(VISIBLE);
        }else{
            ll_cht_button.setVisibility(GONE);
        }
        LinearLayout arrow = (LinearLayout) ll_cht_button.findViewById(R.id.ll_arrow_wrap);
        // INVISIBLE rather than GONE keeps the arrow's width in the row even when the arrow is
        // hidden.
        arrow.setVisibility((have_arrow)?View.VISIBLE:View.INVISIBLE);

        ImageView image = (ImageView) ll_cht_button.findViewById(R.id.iv_image);
        image.setImageResource( icon );
        // the default icon resource means "no icon"
        image.setVisibility( (icon != 2131165278)?View.VISIBLE:View.GONE );

        TextView text = (TextView) ll_cht_button.findViewById(R.id.tv_title);
        text.setText( title );

        // Without a caption attribute, the caption view keeps the visibility the layout gives it.
        if( caption != null ){
            TextView textCaption = (TextView) ll_cht_button.findViewById(R.id.tv_caption);
            textCaption.setText( caption );
            textCaption.setVisibility( View.VISIBLE );
        }

        // The value is a raw pixel height: 120 copies the root's params and sets the height to 120
        // px, while 70 skips this block.
        if( height !=70 ){
            LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(ll_cht_button.getLayoutParams());
            parms.height = height;
            ll_cht_button.setLayoutParams(parms);
        }

    }

    public LinearLayout getLinearLayout(){
        LinearLayout ll_cht_button = (LinearLayout) getChildAt(0);
        return ll_cht_button;
    }

    public void setVisible(boolean visible){

        LinearLayout ll_cht_button = (LinearLayout) getChildAt(0);
        ll_cht_button.setVisibility(visible?VISIBLE:GONE);
    }

}
