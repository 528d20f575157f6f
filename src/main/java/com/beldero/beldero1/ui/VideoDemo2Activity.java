/*
 * Plays a demo video full screen inside a WebView. onCreate reads the "ir" extra and the stored
 * urlVideoDemo, then raises the wait and patch layouts. startWaitVideo builds an HTML page whose
 * iframe points at that URL with autoplay, loop and hidden controls, and adds a new WebView with
 * that page to the main content frame. MyWebChromeClient swaps the WebView for the player's
 * full-screen view and back again. Back leaves the screen only when "ir" is "home" or "login",
 * clearing the video first; any other value keeps the user here.
 */
package com.beldero.beldero1.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.beldero.beldero1.R;
import com.beldero.beldero1.kiosk.ui.KioskModeBaseActivity;
import com.galviren.controls.HTML5WebView;

public class VideoDemo2Activity extends KioskModeBaseActivity {
	
	
	/**
	 * Destination for the back button. It stays empty when no extra is given, and back then does
	 * nothing.
	 */
	private String returnTo = "";
	public static final String MY_PREFERENCES = "preferencesMedipunto";
	/**
	 * Tracks whether the wait layouts were last set VISIBLE; it is updated only when both layouts
	 * exist.
	 */
	public Boolean layoutVideoWaitVariable = false;
	public static final String YOUTUBE_KEY="YOUR_YOUTUBE_API_KEY";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_player);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
		   returnTo = extras.getString("ir", "");
		}
		
		layoutVideoWait=(RelativeLayout) findViewById(R.id.layoutVideoWait);
		layoutVideoPatch=(RelativeLayout) findViewById(R.id.layoutVideoPatch);
		
		SharedPreferences sharedPref =this.getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
		// Empty when nothing is stored; the iframe src then begins with the query string alone.
		urlVideoDemo= sharedPref.getString("urlVideoDemo","");
		
		// Must follow the findViewById calls, because the helper does nothing while either layout
		// is null.
		this.setVisibilityLayoutVideoWait(View.VISIBLE, true);
		
		startWaitVideo();
		
	}
	
	@Override
	public void onBackPressed() {
		// A String switch needs returnTo to be non-null. The field initialiser and the "" default
		// of getString keep it non-null.
		switch (returnTo) {
		case "home":
			closeVideoWait();
			Intent mainIntent = new Intent(getApplicationContext(),HomeActivity.class);
			startActivity(mainIntent);
			finish();
			break;
		case "login":
			closeVideoWait();
			Intent mainIntent2 = new Intent(getApplicationContext(),LoginPacienteActivity.class);
			startActivity(mainIntent2);
			finish();
		// The "login" case continues into default, which only breaks.
		default:
			break;
		}
	}
		
	
	
	
	private FrameLayout mContentView;
    private FrameLayout mCustomViewContainer;
    private MyWebChromeClient mWebChromeClient;
	private View mCustomView;
    private WebView videoWebView;
    private HTML5WebView mWebView;
    private FrameLayout mBrowserFrameLayout;
    private FrameLayout mLayout;
    private String urlVideoDemo;
	private RelativeLayout layoutVideoWait;
	private RelativeLayout layoutVideoPatch;
	private WebChromeClient.CustomViewCallback mCustomViewCallback;
    
    /**
     * Builds the page with urlVideoDemo placed in the iframe src. The inline script plays the
     * first video element once the page fires load.
     */
    private void startWaitVideo(){
    	
    	DisplayMetrics displaymetrics = new DisplayMetrics();
       	this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

    	int height = displaymetrics.heightPixels;
    	int width = displaymetrics.widthPixels;
  
    	String videoPage = "<html style=\"margin:0;padding:0;width:100%;height:100%\"><head>    <meta charset=\"utf-8\">    <meta http-equiv=\"X-UA-Compatible”" +
    			" content=“IE=edge\">    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">" +
    			"<script type=\"text/javascript\">function callback () { document.querySelector('video').play(); }" +
    			"window.addEventListener(\"load\", callback, false);   </script>" +
    			"</head>    <body style=\"margin:0;padding:0;width:100%;height:100%\" >        <div style=\"height: 100%;width: 100%;\">            " +
    			"                <div style=\"margin: 0 auto\">                    <iframe  id=\"video\" " +
    			"style=\"width: 100%;height: 100%;\" src=\"" + urlVideoDemo + "?autoplay=1&amp;fs=1&amp;controls=0&amp;showinfo=0&amp;rel=0&amp;loop=1&&amp;"+
    			"feature=oembed&amp;modestbranding=1\" frameborder=\"0\" allowfullscreen=\"\"></iframe>                </div>                    </div>    </body></html>";


		// Hardware acceleration is enabled on the window before the WebView is created and added.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
				  WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    	
 
               LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.MATCH_PARENT);
             layoutParams.setMargins(0, 0, 0, 0);
              layoutParams.height=height;
              layoutParams.width=width;
                             
               videoWebView = new WebView(this);
             
               mContentView = (FrameLayout) findViewById(R.id.main_content);
               mCustomViewContainer = (FrameLayout) findViewById(R.id.fullscreen_custom_content);

             
               // The later setBuiltInZoomControls(false) overrides this true, so zoom ends up
               // fully off.
               WebSettings s = videoWebView.getSettings();
               s.setBuiltInZoomControls(true);
               s.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
               s.setUseWideViewPort(false);
               s.setLoadWithOverviewMode(true);
               s.setBuiltInZoomControls(false);
               s.setDisplayZoomControls(false);
               s.setSupportZoom(false);
               s.setSaveFormData(true);
               // JavaScript is needed for the load callback that starts playback. DOM storage is
               // enabled further down, before the page loads.
               s.setJavaScriptEnabled(true);
             
               mWebChromeClient = new MyWebChromeClient();
               videoWebView.setWebChromeClient(mWebChromeClient);
               // A plain WebViewClient keeps navigation inside this WebView instead of passing it
               // to another app.
               videoWebView.setWebViewClient(new WebViewClient());
             
               videoWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
               s.setDomStorageEnabled(true);
               videoWebView.loadData(videoPage, "text/html", "utf-8");
               // Only main_content receives the WebView; the full-screen container is filled by
               // MyWebChromeClient.
               mContentView.addView(videoWebView);  
       
                   
    }

		
	/**
	 * Handles the player's full-screen requests: the page WebView is hidden and the supplied view
	 * goes into fullscreen_custom_content. Only one custom view is held, and a second request is
	 * refused by calling its callback at once.
	 */
	private class MyWebChromeClient extends WebChromeClient {
        private Bitmap mDefaultVideoPoster;
        private View mVideoProgressView;

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback)
        {
        	videoWebView.setVisibility(View.GONE);

            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }

            mCustomViewContainer.addView(view);
            mCustomView = view;
            mCustomViewCallback = callback;
            mCustomViewContainer.setVisibility(View.VISIBLE);
        }

        @Override
        public void onHideCustomView()
        {
        	System.out.println("customview hideeeeeeeeeeeeeeeeeeeeeeeeeee");
            // Nothing to undo when no custom view is showing.
            if (mCustomView == null)
                return;

            mCustomView.setVisibility(View.GONE);
            mCustomViewContainer.removeView(mCustomView);
            mCustomView = null;
            mCustomViewContainer.setVisibility(View.GONE);
            // Tells the WebView that the full-screen view is gone, then restores the page and
            // steps back in its history.
            mCustomViewCallback.onCustomViewHidden();
            videoWebView.setVisibility(View.VISIBLE);
            videoWebView.goBack();
        }

        @Override
        public View getVideoLoadingProgressView()
        {
            // Inflated once and reused on later calls.
            if (mVideoProgressView == null) {
                LayoutInflater inflater = LayoutInflater.from(VideoDemo2Activity.this);
                if(null != inflater) {
                     mVideoProgressView = inflater.inflate(R.layout.video_loading_progress, null);
                }
         
            }
            return mVideoProgressView;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
        	VideoDemo2Activity.this.setTitle(title);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Window progress runs from 0 to 10000, so the 0 to 100 percentage is scaled by 100;
            // for example, 50 becomes 5000.
            VideoDemo2Activity.this.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, newProgress*100);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Grants geolocation to every requesting origin; the false means the grant is not
            // remembered.
            callback.invoke(origin, true, false);
        }
    }
	
	/**
	 * Hides the wait layouts without reordering them, and loads an empty URL so the video page is
	 * replaced before the screen is left.
	 */
	public void closeVideoWait(){
		this.setVisibilityLayoutVideoWait(View.INVISIBLE, false);
		videoWebView.loadUrl("");
	}
	
	/**
	 * Applies the same visibility to both layouts and can raise them above their siblings. It does
	 * nothing when either lookup returned null.
	 */
	private void setVisibilityLayoutVideoWait(int visibility, boolean bringToFront){
		if(layoutVideoWait != null && layoutVideoPatch != null){
			layoutVideoWait.setVisibility(visibility);
			layoutVideoPatch.setVisibility(visibility);
			
			if(bringToFront){
				layoutVideoWait.bringToFront();
				layoutVideoPatch.bringToFront();
			}
			
			if(visibility == View.VISIBLE){
				layoutVideoWaitVariable=true;
			}else{
				layoutVideoWaitVariable=false;
			}
			
		}
	}
	}
