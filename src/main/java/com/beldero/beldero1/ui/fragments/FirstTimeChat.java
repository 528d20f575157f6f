/*
 * Shows a full-screen, translucent, non-cancelable dialog with the firstimechat layout and one
 * button. Tapping the button notifies the registered FirstTimeChatListener, if any, and closes the
 * dialog. The listener is held in a static field, so every instance shares it and it outlives
 * dismissal.
 */
package com.beldero.beldero1.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.beldero.beldero1.R;

import materialdesign.views.ButtonRectangle;

public class FirstTimeChat extends Dialog {

     /**
      * Static, so the latest setFirstTimeChatListener call on any instance replaces the listener
      * for all of them.
      */
     static FirstTimeChatListener firstTimeChatListener;

    public FirstTimeChat(final Activity a){
        super(a, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

        WindowManager.LayoutParams wlmp = getWindow().getAttributes();
        wlmp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;

        getWindow().setAttributes(wlmp);
        setTitle(null);
        // Back presses cannot close the dialog; only the button does.
        setCancelable(false);
        setOnCancelListener(null);
        LinearLayout layout = new LinearLayout(a);
        layout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );

        // The layout is wrapped in a vertical LinearLayout filling the window and added as content
        // before onCreate runs.
        View perfil = getLayoutInflater().inflate(R.layout.firstimechat, null);

        layout.addView(perfil,params);
        addContentView(layout, params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The button handler is attached to the view findViewById returns once this content view
        // is set.
        setContentView(R.layout.firstimechat);
        ButtonRectangle entendido = (ButtonRectangle) findViewById(R.id.entendido_btn);
        entendido.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A missing listener is allowed; the dialog still closes.
                if( firstTimeChatListener!= null){
                    firstTimeChatListener.setFirstTimeOnClickListener(v);
                }
                FirstTimeChat.this.dismiss();
            }
        });
    }

    public void setFirstTimeChatListener(FirstTimeChatListener listener){
        firstTimeChatListener = listener;
    }

    public interface FirstTimeChatListener {
        public void setFirstTimeOnClickListener(View v);
    }
}
