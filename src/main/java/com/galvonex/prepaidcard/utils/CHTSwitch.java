/*
 * Builds a labelled on/off switch from an inflated layout and shows its state by swapping between
 * two image resources. The constructor reads the text, initial state, text size and colour from
 * XML and passes them to setUp. setUp inflates the layout, sets the label and puts one toggle
 * listener on both the image and the title. The checked field is the only state: the listener,
 * setChecked and isChecked read or write it, and each write also sets the image.
 */
package com.galvonex.prepaidcard.utils;

import app.common.ServiceClient;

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

public class CHTSwitch extends LinearLayout {
    private boolean checked = false;

    public CHTSwitch(Context context, AttributeSet set) {
        super(context, set);
        final TypedArray ta = context.obtainStyledAttributes(set, R.styleable.CHTSwitch, 0, 0);

        //attr

        String text = ta.getString(R.styleable.CHTSwitch_text);
        boolean isChecked = ta.getBoolean(R.styleable.CHTSwitch_isChecked, false);
        int textSize = ta.getInt(R.styleable.CHTSwitch_textSize, 16);
        // The default 0xFF000000 is opaque black in ARGB.
        int textColor = ta.getColor(R.styleable.CHTSwitch_textColor, 0xFF000000);

        ta.recycle();

        setUp(context, text, isChecked, textSize, textColor);
    }

    public void setUp( Context context, String text, boolean isChecked, int textSize, int textColor  ){
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(2131427422, this, true);

        // The text size is divided by the app-wide scale factor, so a size of 16 with a factor of
        // 2.0 is set as 8 (sp, TextView's default unit).
        float deviceRatio = ServiceClient.getInstance().getScaleFactor();
        LinearLayout ll_cht_switch = (LinearLayout) getChildAt(0);
        final ImageView iv_image = (ImageView) ll_cht_switch.findViewById(2131230885);
        this.checked = isChecked;
        if( this.checked ) {
            iv_image.setImageResource(2131165372);
        }else{
            iv_image.setImageResource(2131165371);

        }
        TextView text_view = (TextView) ll_cht_switch.findViewById(R.id.tv_title);
        text_view.setText( text );
        text_view.setTextColor(textColor);
        text_view.setTextSize(textSize/deviceRatio);

        // One listener serves both the image and the title, so tapping either one flips checked
        // and swaps the image. No outside listener is told of the change.
        View.OnClickListener event = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checked = !checked;
                if (checked) {
                    iv_image.setImageResource(2131165372);
                }else {
                    iv_image.setImageResource(2131165371);
                }

            }
        };

        iv_image.setOnClickListener(event);
        text_view.setOnClickListener(event);
    }

    /**
     * Reflects taps as well as setChecked calls, since both write the same field.
     */
    public boolean isChecked() {
        return checked;
    }

    public LinearLayout getLinearLayout(){
        LinearLayout ll_cht_button = (LinearLayout) getChildAt(0);
        return ll_cht_button;
    }

    /**
     * Sets the state and the image directly, without running the toggle listener.
     */
    public void setChecked(boolean isChecked){
        LinearLayout ll_cht_switch = (LinearLayout) getChildAt(0);
        this.checked = isChecked;
        ImageView iv_image = (ImageView) ll_cht_switch.findViewById(2131230885);
        if( this.checked ) {
            iv_image.setImageResource(2131165372);
        }else{
            iv_image.setImageResource(2131165371);

        }
    }

    /**
     * Listeners are attached to the inflated root, not to this view. The toggle listeners on the
     * image and the title stay in place.
     */
    @Override
    public void setOnClickListener(View.OnClickListener event){
        LinearLayout ll_cht_switch = (LinearLayout) getChildAt(0);
        ll_cht_switch.setOnClickListener(event);
    }
}
