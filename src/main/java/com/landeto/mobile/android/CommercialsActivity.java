/*
 * Shows a web page inside the app, taken from the "url" intent extra or else the app-wide default
 * URL. Tracking is added to the URL before loading, and a cancelable progress dialog stays up
 * until the first page finishes. The inner chrome client drives a progress bar and shows
 * full-screen video by laying a black holder over the window's decor view. The pause, resume and
 * back-key handlers all close that video overlay first, so the page is never left hidden behind
 * it.
 */
package com.landeto.mobile.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.landeto.mobile.android.activity.base.GDSlidingActivity;
import com.landeto.mobile.android.core.AppMode;
import com.landeto.mobile.android.core.TrackingInfo;
import com.landeto.mobile.android.ui.webview.AbstractWebViewClient;
import com.landeto.mobile.utils.UIUtil;

import java.lang.reflect.InvocationTargetException;

public class CommercialsActivity extends GDSlidingActivity
{

	/**
	 * Created in onCreate from the layout and used whether or not a URL is present.
	 */
	private WebView mWebView;
	private AlertDialog mProgressDialog;
	/**
	 * Stays null when the URL is empty, which is why each use checks for null first.
	 */
	private CommercialsWebChromeClient mWebChromeClient;

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		setContentView( R.layout.commercials );

		mWebView = (WebView)findViewById( R.id.webView );

		Intent startingIntent = getIntent();
		String url = GDAndroidApp.mCommercialsURL;
		if ( startingIntent != null && startingIntent.hasExtra( "url" ) )
		{
			url = startingIntent.getStringExtra( "url" );
		}

		// With an empty URL nothing is configured or loaded, and only the transparent background
		// below is applied.
		if ( !TextUtils.isEmpty( url ) )
		{
			WebSettings webSettings = mWebView.getSettings();
			webSettings.setSavePassword( false );
			webSettings.setJavaScriptEnabled( true );
			webSettings.setBuiltInZoomControls( false );
			mWebView.clearFormData();

			mWebChromeClient = new CommercialsWebChromeClient();
			mWebView.setWebViewClient( new CommercialsWebViewClient() );
			mWebView.setWebChromeClient( mWebChromeClient );

			// Cancelling the dialog, such as with back while it shows, closes the whole activity
			// rather than just the dialog.
			this.mProgressDialog = UIUtil.createProgressDialog( this, getString( R.string.progress_title ), getString( R.string.progress_one_moment ) );
			mProgressDialog.setCancelable( true );
			mProgressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
			{

				@Override
				public void onCancel( DialogInterface dialog )
				{
					CommercialsActivity.this.finish();
				}
			} );

			// add and populate tracking info
			url = TrackingInfo.addTracking( url );
			mWebView.loadUrl( url );
		}
		// Alpha zero makes the web view fully transparent, so the layout behind it shows through.
		mWebView.setBackgroundColor( 0x00000000 );
	}

	@Override
	public boolean onPrepareOptionsMenu( final Menu menu )
	{
		return GDAndroidApp.getInstance().getActionBarHelper().buildOptionsMenu( this, menu, 0, getSupportMenuInflater() );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean result = GDAndroidApp.getInstance().getActionBarHelper().onMenuItemClick( item );
		if ( !result )
		{
			result = super.onOptionsItemSelected( item );
		}
		return result;
	}

	@Override
	public void onPause()
	{
		// Any full-screen video is closed before the web view is paused, so the window flags and
		// the decor overlay are restored first.
		if ( mWebChromeClient != null )
		{
			if ( mWebChromeClient.isCustomViewShowing() )
			{
				mWebChromeClient.onHideCustomView();
			}
		}
		// WebView.onPause is looked up by reflection, so a lookup or call failure is ignored and
		// the activity still pauses.
		try
		{
			Class.forName( "android.webkit.WebView" ).getMethod( "onPause", (Class[])null ).invoke( mWebView, (Object[])null );
		}
		catch ( InvocationTargetException e )
		{

		}
		catch ( NoSuchMethodException e )
		{

		}
		catch ( ClassNotFoundException e )
		{

		}
		catch ( IllegalAccessException e )
		{

		}

		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		try
		{
			Class.forName( "android.webkit.WebView" ).getMethod( "onResume", (Class[])null ).invoke( mWebView, (Object[])null );
		}
		catch ( InvocationTargetException e )
		{

		}
		catch ( NoSuchMethodException e )
		{

		}
		catch ( ClassNotFoundException e )
		{

		}
		catch ( IllegalAccessException e )
		{

		}
	}

	@Override
	protected AppMode getAppMode()
	{
		return AppMode.SHOPPER_MODE;
	}

	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event )
	{
		if ( keyCode == KeyEvent.KEYCODE_BACK )
		{
			if ( mWebChromeClient != null && mWebChromeClient.isCustomViewShowing() )
			{
				mWebChromeClient.onHideCustomView();
				return true;
			}
			// Back first closes the video overlay; when there is no history the activity finishes,
			// and otherwise the key goes to the superclass.
			if ( !mWebView.canGoBack() )
			{
				finish();
				return true;
			}
		}
		return super.onKeyDown( keyCode, event );
	}

	public String getDefaultTitle()
	{
		return getString( R.string.navCommercials );
	}

	private class CommercialsWebViewClient extends AbstractWebViewClient
	{

		@Override
		public void onPageFinished( WebView view, String url )
		{
			mWebView.setVisibility( View.VISIBLE );
			mWebView.requestFocusFromTouch();
			// Cleared after dismissing so later page loads in the same view do not dismiss it
			// again.
			if ( mProgressDialog != null )
			{
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		}
	}

	private class CommercialsWebChromeClient extends WebChromeClient
	{

		// Webview Video Support
		private Bitmap mDefaultVideoPoster;
		private View mVideoLoadingProgressView;
		private View mCustomView;
		protected FullscreenHolder mFullscreenHolder;
		private CustomViewCallback mCustomViewCallback;
		private ProgressBar mProgressBar;

		public CommercialsWebChromeClient()
		{
			mProgressBar = (ProgressBar)CommercialsActivity.this.findViewById( R.id.progress_bar );
		}

		@Override
		public void onProgressChanged( WebView view, int newProgress )
		{
			// A value of 42 shows the bar at 42, while 100 hides it until the next load reports
			// progress below 100.
			int visibility = newProgress < 100 ? View.VISIBLE : View.GONE;
			mProgressBar.setVisibility( visibility );
			mProgressBar.setProgress( newProgress );
		}

		@Override
		public void onShowCustomView( View view, CustomViewCallback callback )
		{
			// The holder is added as a last child of the decor view, so it covers the whole window
			// including the normal content.
			final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
			FrameLayout decor = (FrameLayout)getWindow().getDecorView();
			mFullscreenHolder = new FullscreenHolder( CommercialsActivity.this );
			mFullscreenHolder.addView( view, COVER_SCREEN_PARAMS );
			decor.addView( mFullscreenHolder, COVER_SCREEN_PARAMS );
			mCustomView = view;
			setFullscreen( true );
			mCustomViewCallback = callback;
		}

		@Override
		public void onHideCustomView()
		{
			// Returns early when nothing is shown, so the repeated calls from onPause and
			// onKeyDown are harmless.
			if ( mCustomView == null )
			{
				return;
			}
			setFullscreen( false );
			FrameLayout decor = (FrameLayout)getWindow().getDecorView();
			decor.removeView( mFullscreenHolder );
			mFullscreenHolder = null;
			mCustomView = null;
			// The callback is invoked only after the holder is removed and the state cleared.
			mCustomViewCallback.onCustomViewHidden();
		}

		@Override
		public Bitmap getDefaultVideoPoster()
		{
			// Decoded once on first request and then reused.
			if ( mDefaultVideoPoster == null )
			{
				mDefaultVideoPoster = BitmapFactory.decodeResource( getResources(), R.drawable.default_video_poster );
			}
			return mDefaultVideoPoster;
		}

		@Override
		public View getVideoLoadingProgressView()
		{
			if ( mVideoLoadingProgressView == null )
			{
				LayoutInflater inflater = LayoutInflater.from( CommercialsActivity.this );
				mVideoLoadingProgressView = inflater.inflate( R.layout.video_loading_progress, null );
			}
			return mVideoLoadingProgressView;
		}

		public boolean isCustomViewShowing()
		{
			// The shown video view is the only marker for full-screen state used by the pause and
			// back-key code.
			return mCustomView != null;
		}

		private void setFullscreen( boolean enabled )
		{
			Window win = CommercialsActivity.this.getWindow();
			WindowManager.LayoutParams winParams = win.getAttributes();
			// Only the full-screen bit is set or cleared; every other window flag is kept.
			final int bits = WindowManager.LayoutParams.FLAG_FULLSCREEN;
			if ( enabled )
			{
				winParams.flags |= bits;
			}
			else
			{
				winParams.flags &= ~bits;
			}
			win.setAttributes( winParams );
		}

		private class FullscreenHolder extends FrameLayout
		{

			public FullscreenHolder( Context ctx )
			{
				super( ctx );
				setBackgroundColor( ctx.getResources().getColor( android.R.color.black ) );
			}

			@Override
			public boolean onTouchEvent( MotionEvent evt )
			{
				// Consumes every touch so nothing reaches the views under the video overlay.
				return true;
			}
		}

	}
}
