/*
 * Builds one intro-slider page that shows an image and, optionally, the login and register
 * buttons. newInstance resolves the image name to a drawable id and stores it, along with the
 * visibility flag and the message, in the arguments; onCreateView reads them back from there. Both
 * buttons forward their clicks to the single listener given to newInstance, which can tell them
 * apart by the view it receives.
 */
package com.beldero.beldero1.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.beldero.beldero1.R;

import materialdesign.views.ButtonRectangle;

public class SliderIntroButtonFragment extends Fragment {

    /**
     * Set only by newInstance and not kept in the arguments; both click handlers skip the call
     * when it is null.
     */
    protected View.OnClickListener mainClickListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.sliderintrobuttonfragment, container, false);

        ImageView imageView = (ImageView) v.findViewById(R.id.imageIntro);
        /* Carga de imagen */
        imageView.setBackgroundResource(getArguments().getInt("imageId"));

        LinearLayout linearLayout = (LinearLayout) v.findViewById(R.id.botones);
        if(getArguments().getBoolean("buttonVisible")){
            ButtonRectangle btnLogin = (ButtonRectangle) v.findViewById(R.id.loginSlider);
            btnLogin.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mainClickListener != null && v != null)
                        mainClickListener.onClick(v);
                }
            });

            ButtonRectangle btnRegistro = (ButtonRectangle) v.findViewById(R.id.registroSlider);
            btnRegistro.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mainClickListener != null && v != null)
                        mainClickListener.onClick(v);
                }
            });
            linearLayout.setVisibility(View.VISIBLE);
        } else {
            /**
             * Si los botones son invisibles, Ajuste el tamaño a cero para ocultar la posicion que ocupa y no permitir conflictos con el slider. */
            ViewGroup.LayoutParams params = linearLayout.getLayoutParams();
            // A height of 0 collapses the button row while it stays in the layout.
            params.height = 0;
            linearLayout.setLayoutParams(params);
        }



        return v;
    }

    /**
     * Factory method for this fragment class.
     */
    public static SliderIntroButtonFragment newInstance(Context context, String imageName, String textMessage, Boolean buttonVisible, View.OnClickListener onClickListener) {

        SliderIntroButtonFragment f = new SliderIntroButtonFragment();
        f.mainClickListener = onClickListener;
        int introImage;
        // getIdentifier returns 0 when no drawable has that name, and that 0 is what onCreateView
        // passes to setBackgroundResource.
        introImage = context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());
        Bundle b = new Bundle();
        b.putString("textMessage", textMessage);
        b.putInt("imageId",introImage);
        // buttonVisible is unboxed here, so a null Boolean throws NullPointerException.
        b.putBoolean("buttonVisible",buttonVisible);
        f.setArguments(b);

        return f;
    }
}
