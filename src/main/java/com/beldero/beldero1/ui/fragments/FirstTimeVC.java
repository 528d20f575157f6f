/*
 * Shows a full-screen, non-cancelable dialog that walks through two pages in a ViewPager with a
 * circle indicator. PageAdapterVC builds each page from the sliderfirsttimevideo layout and fills
 * in the header, texts and icon for its position. Only the second page shows its button. A tap on
 * it reaches the dialog's own onClick, which forwards the view to the static FirstTimeVCListener
 * and dismisses the dialog.
 */
package com.beldero.beldero1.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.beldero.beldero1.R;
import com.viewpagerindicator.CirclePageIndicator;

import materialdesign.views.ButtonRectangle;

public class FirstTimeVC extends Dialog implements android.view.View.OnClickListener {

	public Activity act;

	/**
	 * Static, so all instances share it. onClick calls it directly, so it must be set before the
	 * button can be tapped.
	 */
	static FirstTimeVCListener listenerVC;

	public FirstTimeVC(Activity a){
		super(a, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		act = a;

		// The gravity and the null title are applied to the activity's window, not to this
		// dialog's.
		WindowManager.LayoutParams wlmp = act.getWindow().getAttributes();
		wlmp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;

		act.getWindow().setAttributes(wlmp);
		act.setTitle(null);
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
		View perfil = getLayoutInflater().inflate(R.layout.firsttimevc, null);

		layout.addView(perfil,params);

		addContentView(layout, params);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.firsttimevc);


		ViewPager pager = (ViewPager) findViewById(R.id.pager_video);
		// With two pages and a limit of 1, both pages stay created while either one is shown.
		pager.setOffscreenPageLimit(1);

		// The activity is the adapter's context and this dialog its click listener, so the page
		// button ends up in onClick below.
		PageAdapterVC pagerAdapter = new PageAdapterVC(act, this);
		pager.setAdapter(pagerAdapter);

		CirclePageIndicator circlePageIndicator = (CirclePageIndicator) findViewById(R.id.indicator_video);
		circlePageIndicator.setViewPager(pager);
	}

	@Override
	public void onClick(View v) {
		listenerVC.setFirstTimeVCListener(v);
		dismiss();
	}

	public void setFirstTimeVCListener(FirstTimeVCListener listen) {
		listenerVC = listen;
	}

	public interface FirstTimeVCListener {
		public void setFirstTimeVCListener(View v);
	}

	private class PageAdapterVC extends PagerAdapter {
		protected View.OnClickListener mainClickListener;
		/**
		 * These view fields are overwritten by each instantiateItem call, so setView must run
		 * right after they are found and before another page is created.
		 */
		ImageView icon;
		TextView textHeader;
		TextView text1;
		TextView text2;
		TextView text3;
		LinearLayout textContent3;
		ButtonRectangle btnOk;


		Context context;
		LayoutInflater inflater;

		public PageAdapterVC(Context contexto, View.OnClickListener listener) {
			context = contexto;
			mainClickListener = listener;

			inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// Fixed page count; instantiateItem fills positions 0 and 1.
			return 2;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The root of sliderfirsttimevideo must be a ScrollView, since both this cast and the
			// one in destroyItem depend on it.
			return view == ((ScrollView) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {


			View v = inflater.inflate(R.layout.sliderfirsttimevideo, container, false);

			icon = (ImageView) v.findViewById(R.id.icon_vc);
			textHeader = (TextView) v.findViewById(R.id.texto_vc_header);
			text1 =  (TextView) v.findViewById(R.id.text_content_vc1);
			text2 = (TextView) v.findViewById(R.id.text_content_vc2);
			text3 = (TextView) v.findViewById(R.id.text_content_vc3);
			textContent3 = (LinearLayout) v.findViewById(R.id.texto_vc_3);
			btnOk = (ButtonRectangle) v.findViewById(R.id.entendido_btn_vc);

			btnOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mainClickListener.onClick(v);
				}
			});



			// Hidden by default; setView makes it visible only when hideText3 is true, which is
			// page 1.
			btnOk.setVisibility(View.INVISIBLE);

			switch(position)
			{
				case 0 :

					setView(act.getResources().getString(R.string.texto_video_header), act.getResources().getString(R.string.texto_content_video1), act.getResources().getString(R.string.texto_content_video2),
							act.getResources().getString(R.string.texto_content_video3), "concepto_videoconsulta", false);

					break;

				case 1 :
					// Last page: it has no third text, and hideText3 swaps the third block for the
					// button.
					setView(act.getResources().getString(R.string.texto_video_header2),act.getResources().getString(R.string.texto_content_video4),act.getResources().getString(R.string.texto_content_video5),"", "nuestros_medicos", true);
					break;
			}

			container.addView(v);

			return v;
		}

		private void setView(String header, String texto1, String texto2, String texto3, String image, Boolean hideText3){
			textHeader.setText(header);
			text1.setText(texto1);
			text2.setText(texto2);
			text3.setText(texto3);

			// The icon is looked up by drawable name in this package, for example
			// "nuestros_medicos" for page 1. getIdentifier returns 0 when no such drawable exists.
			int image_icon = context.getResources().getIdentifier(image, "drawable", context.getPackageName());
			icon.setImageResource(image_icon);

			if (hideText3)
			{
				// INVISIBLE keeps the block's space in the layout, unlike GONE.
				textContent3.setVisibility(View.INVISIBLE);
				btnOk.setVisibility(View.VISIBLE);
			}

		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the page view that instantiateItem added and returned.
			container.removeView((ScrollView) object);
		}
	}
}
