package com.calranor.crosspromolibtool;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.VideoView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton bridge between native code and Android views. The native methods below are implemented
 * outside Java and called from the Java side; the public Java methods are called from native code
 * or from the page's JavaScript handler.
 */
public class CrossPromoNative
{
	public static final boolean DEBUG_CROSSPROMO				= false;
	public static final boolean DEBUG_CROSSPROMO_PARTIAL		= false;
	
	/* Error type used */
	public static final int	CPErrorType_MOREGAMES_NA				= 1;	// No content available Popup
	/**
	 * The three "not available" codes are picked by content type in
	 * removeWebViewAndTriggerNAError; all of them, like NET_NA, reach native code only through
	 * displayError → showErrorCallback.
	 */
	public static final int	CPErrorType_INTERSTITIAL_NA				= 2;	// No content available Popup
	public static final int	CPErrorType_BANNER_NA					= 3;	// No content available Popup
	/**
	 * Sent when a link that needs a network (http, https, purchase, external) is tapped while
	 * hasNetworkConnection reports no active connection; the popup stays open in that case.
	 */
	public static final int	CPErrorType_NET_NA						= 4;	// No Network Connection Popup

	/* Content Types */
	public static final int	CPContentTypes_MOREGAMES				= 1;	// m_contentType = 1
	/**
	 * These are the values of m_contentType. Every dispatch switch here (tracking, opened,
	 * continued and closed callbacks, file path) maps 1, 2 and 3 to more games, interstitial and
	 * banner, and treats anything else, including the initial 0, as no type.
	 */
	public static final int	CPContentTypes_INTERSTITIAL				= 2;	// m_contentType = 2
	public static final int	CPContentTypes_BANNER					= 3;	// m_contentType = 3

	/**
	 * Preference key for the page's "cpedata" string. SetWebViewParams and displayJSCallFinished
	 * store it, and injectHTMLParameter puts it back into __CPEDATA__, so the page sees its own
	 * saved data on the next display and after a restart.
	 */
	private static final String	CPEDataKey 				= "crosspromotion.CPEData";

	/**
	 * Receives one of the CPErrorType_ values, always passed through displayError.
	 */
	public native void 	showErrorCallback(int type_of_popup);
	public native void 	trackCrossPromoActionCallBack(String from_the_html_url, String ctype, String cid);
	public native boolean	checkShowRequest(int type);
	public native void 	setShowRequest(int type, boolean value);

	/**
	 * Called by fetchDataFromServer only when the throttle interval has passed; when the timer
	 * triggers it, it runs on the Timer thread, not the UI thread.
	 */
	public native void 	fetchDataOnIntervalPassedNative();

	/**
	 * Called only from the failure path of callJavaScriptFunctionAndGetResultBack, with the string
	 * "NULL" and the current type.
	 */
	public native void 	setContentAvailable(String value, int ctype);

	public native void 	connectivityIssueCallback(String download_url);
    public native void 	inGameLocationTriggeredCallback(String inGameLocation);

	/**
	 * Each opened, continued and closed triple is chosen by m_contentType. The IDs passed are the
	 * ones SetWebViewParams stored last, or "1" if it never stored one.
	 */
	public native void 	moreGamesOpenedCallback(String moregamesID);
	public native void 	moreGamesContinuedToURLCallback(String url_from_the_link);
	public native void 	moreGamesClosedCallback(String moregamesID);

	public native void 	interstitialOpenedCallback(String interstitialID);
	public native void 	interstitialContinuedToURLCallback(String url_from_the_link);
	public native void 	interstitialClosedCallback(String interstitialID);

	public native void 	bannerOpenedCallback(String bannerID);
	public native void 	bannerContinuedToURLCallback(String url_from_the_link);
	public native void 	bannerClosedCallback(String bannerID);



	private String URL_ACTION_HTTP = "http://";
	private String URL_ACTION_HTTPS = "https://";
	private String URL_ACTION_EXTERNAL = "external://";
	private String URL_ACTION_EXTERNALS = "externals://";
	private String URL_ACTION_PURCHASE = "purchase://";
	private String URL_ACTION_BACK = "back://";
    private String URL_ACTION_EXIT = "exit://";
    private String URL_ACTION_INGAME_LOCATION = "ingamelocation://";

    /**
     * Game parameters injected as __GAME_PARAMS__. setGameParamNative replaces this only when
     * given valid, non-empty JSON, so a bad or empty string keeps the previous value.
     */
    private JSONObject m_gameParam = null;
	private static final String TAG = "CrossPromoNative";

	/**
	 * A new Timer is created by every SetUpdateTimeIntervalNative call.
	 */
	private Timer m_timer;
	/**
	 * Static current content type. showWebview sets it before any UI work, so later callbacks,
	 * including those fired later on the UI thread, pick their type-specific IDs and native
	 * callbacks from it.
	 */
	private static int m_contentType = 0; // MOREGAMES = 1, INTERSTITIAL = 2, BANNER = 3
	private String m_videoName;

	/**
	 * Locale, app and device values captured in SetActivity and substituted into the page;
	 * m_width, m_height and m_orientation are refreshed again whenever a popup is shown.
	 */
	private static String m_language;
	private static String m_country;
	private static String m_appName;
	private static String m_appVersion;
	private static int m_dpi;
	private static int m_width;
	private static int m_height;
	private static int m_orientation;
	private static String m_device;
	private static String m_osVersion;
	/**
	 * Application context, not the Activity. It is used to create WebViews and layouts and to read
	 * preferences, assets and system services.
	 */
	private static Context m_context;
	private static CrossPromoNative m_instance = null;
	private static String m_filePath;
	private static String m_datafilePath;
	private static String m_moreGamesfilePath;
	private static String m_interstitialfilePath;
	private static String m_bannerfilePath;
	/**
	 * Main promo WebView. fetchWebviewParams creates it, showWebviewRunnable puts it in m_popUp,
	 * and removeWebview or removeMAinWebview stop it and drop the reference.
	 */
	private WebView m_webView;

	/**
	 * Public static current Activity. Every runOnUiThread, hasNetworkConnection and startActivity
	 * goes through it, so SetActivity must run before any of them.
	 */
	public static Activity m_currentActivity ;

	/**
	 * An empty transparent layout added to the Activity's content only to give showAtLocation an
	 * anchor view for both popups.
	 */
	private LinearLayout m_mainLayout;
	private LinearLayout m_transperantLayout;
	private PopupWindow m_popUp;

	private WebView m_externalView;
	private LinearLayout m_externalLinearLayout;
	private PopupWindow m_popUpExternal;

	/**
	 * Values the page returns to SetWebViewParams. Width and height are percentage strings of the
	 * decor view, and position is a decimal bit mask of the flags below. The defaults 100, 100 and
	 * 18 (HCENTER 16 + VCENTER 2) give a full-size, centred popup.
	 */
	private static String m_strFromHtml;
	private static String m_strTransparencyFromHtml;
	private static String m_strWidthFromHtml = "100";
	private static String m_strHeightFromHtml = "100";
	private static String m_strPositionFromHtml = "18";
	
	// static in class -> remember ID before close -> that needs static to be persistent
	private static String m_interstitialID	= "1";
	/**
	 * The IDs change only in SetWebViewParams, and only for the current type when the page reports
	 * content. Tracking, opened and closed callbacks send whatever value is stored at that moment.
	 */
	private static String m_moreGamesID 	= "1";
	private static String m_bannerID 		= "1";
	
	private static String m_cpedata;

	/**
	 * Single preference file for everything persisted here: CPEDataKey, package + ".datetime",
	 * package + ".lastURL" and the "crosspromotion.cache." entries read by injectHTMLParameter.
	 */
	private static final String PREFS_NAME	= "CROSS_PROMO_2";

	private static String m_store			= "GOOGLE";
	private String m_packageName;
	private static String m_userAgent 		= "";

	/**
	 * Position bit flags tested in showWebviewRunnable. TOP and LEFT are never tested: a mask
	 * without VCENTER or BOTTOM gives y = 0, and one without HCENTER or RIGHT gives x = 0.
	 */
	private int TOP				= 1;
	private int VCENTER			= 2;
	private int BOTTOM			= 4;
	private int LEFT			= 8;
	private int HCENTER			= 16;
	private int RIGHT			= 32;

	/**
	 * Time in milliseconds of the last fetch fetchDataFromServer let through; 0 means none yet, so
	 * the first call always passes.
	 */
	private long m_lastUpdate = 0;
	/**
	 * In milliseconds after SetUpdateTimeIntervalNative. Until then, the 600 here is compared
	 * against millisecond differences, so calls closer together than 600 ms are dropped.
	 */
	private long m_updateInterval = 600;

	private VideoView m_videoView = null;

	/**
	 * One-shot switch. fetchWebviewParams sets it before loading, and the first onPageFinished of
	 * that load clears it after asking for the content check, so later loads in the same view do
	 * not ask again.
	 */
	private boolean	m_isJavaCalled 			= false;
	/**
	 * Busy guard for one display attempt. It is set when showWebview starts and cleared on every
	 * end path; while it is true, showWebview and removeWebview do nothing.
	 */
	private boolean	m_isComputingDispaly	= false;
	
	private String alertMessage;

	/**
	 * Private so that getInstance is the only way to obtain the object.
	 */
	private CrossPromoNative()
	{
		  printCrossPromoLogs(TAG, "----CrossPromotionWrapper called..");

	}

	/**
	 * Creates the single instance on first call and returns it afterwards; the JavaScript handler
	 * objects are given this same instance.
	 */
	public static CrossPromoNative getInstance()
	{
		printCrossPromoLogs(TAG, "----CrossPromotion getInstance() called..");
		if (m_instance == null)
		{
			m_instance = new CrossPromoNative();
		}
		return m_instance;
	}

	/**
	 * Resumes both WebViews and dismisses the main popup without destroying m_webView, so the
	 * promo is not shown again after the Activity comes back. WebView pauseTimers and resumeTimers
	 * act on all WebViews in the process, not only these two.
	 */
	public void mOnActivityResume(int type)
	{
		logAsNiceContenteType("mOnActivityResume");

		if (m_webView != null)
		{
			m_webView.onResume();
			m_webView.resumeTimers();
		}

		if (m_externalView != null)
		{
			m_externalView.onResume();
			m_externalView.resumeTimers();
		}
		
		if(m_popUp != null) 
		{ 
			m_popUp.dismiss (); 
			m_popUp = null; 
		} 
	}

	/**
	 * Pauses page activity and the process-wide WebView timers while the Activity is paused;
	 * mOnActivityResume undoes this.
	 */
	public void mOnActivityPause(int type)
	{
		logAsNiceContenteType("mOnActivityPause");

		if (m_webView != null)
		{
			m_webView.onPause();
			m_webView.pauseTimers();
		}

		if (m_externalView != null)
		{
			m_externalView.onPause();
			m_externalView.pauseTimers();
		}
	}

	/**
	 * Maps m_contentType to the HTML path set by getFilePath. It returns null for type 0, for
	 * unknown types, or before getFilePath has run.
	 */
	public String getCurrentFilePath()
	{
		String retvalue = null;

		switch (m_contentType) {
			case CrossPromoNative.CPContentTypes_MOREGAMES : // MOREGAMES = 1
				retvalue = m_moreGamesfilePath;
				break;

			case CrossPromoNative.CPContentTypes_INTERSTITIAL : // INTERSTITIAL = 2
				retvalue = m_interstitialfilePath;
				break;

			case CrossPromoNative.CPContentTypes_BANNER : // BANNER = 3
				retvalue = m_bannerfilePath;
				break;
		}

		return retvalue;
	}

	/**
	 * Full teardown of both popups and WebViews. It is skipped entirely while a display attempt is
	 * in progress, which is why every error path clears the busy flag before it calls the NA or
	 * closed helpers.
	 */
	public void removeWebview(int type)
	{
		if(!isComputingDisplay("removeWebview"))
		{
			printCrossPromoLogs(TAG, "-----removeWebview start with type: " + type);

			// Posted to the UI thread, so the removal runs after this method returns. In
			// showWebview this runnable is queued before fetchWebviewParams queues its own, so the
			// old view is gone before the new one is built.
			m_currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					printCrossPromoLogs(TAG, "-----removeWebview run");

					if (m_popUp != null && m_popUp.isShowing())
					{
						m_popUp.dismiss ();
						m_popUp = null;
						printCrossPromoLogs(TAG, "-----removeWebview m_popUp removed");
					}

					if (m_mainLayout != null)
					{
						m_mainLayout.removeAllViewsInLayout();
						m_mainLayout = null;
						printCrossPromoLogs(TAG, "-----removeWebview m_mainLayout removed");
					}

					// The external WebView, its layout and its popup are created together in the
					// external-link branch, so they are released together here.
					if (m_externalView != null)
					{
						m_externalLinearLayout.removeAllViewsInLayout();
						m_externalLinearLayout = null;

						m_popUpExternal.dismiss ();
						m_popUpExternal = null;

						m_externalView.onPause();
						m_externalView.stopLoading ();
						// Loading an empty page and removing both clients before dropping the
						// reference stops the old page's scripts and keeps its pending events from
						// reaching the anonymous clients of this class.
						m_externalView.loadData("", "text/html", "utf-8");
						m_externalView.setWebChromeClient (null);
						m_externalView.setWebViewClient (null);
						m_externalView = null;
						printCrossPromoLogs(TAG, "-----removeWebview m_externalView removed");
					}

					if (m_webView != null)
					{
						m_webView.onPause();
						m_webView.stopLoading ();
						m_webView.loadData("", "text/html", "utf-8");
						m_webView.setWebChromeClient (null);
						m_webView.setWebViewClient (null);
						m_webView = null;
						printCrossPromoLogs(TAG, "-----removeWebview m_webView removed");
					}

					printCrossPromoLogs(TAG, "-----removeWebview end");
				}
			});
		}
	}

	/**
	 * Removes only the main promo view and leaves the external view and its popup up; it is used
	 * when an external page replaces the promo. Unlike removeWebview it ignores the busy flag, and
	 * it dismisses m_popUp without clearing the field.
	 */
	public void removeMAinWebview(int type)
	{
		printCrossPromoLogs(TAG, "-----removeWebview start with type: " + type);

		m_currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				printCrossPromoLogs(TAG, "-----removeWebview run");

				if (m_popUp != null)
				{
					m_popUp.dismiss ();
				}

				if (m_mainLayout != null)
				{
					m_mainLayout.removeAllViewsInLayout();
					m_mainLayout = null;
				}

				if (m_webView != null)
				{
					m_webView.stopLoading ();
					m_webView.loadData("", "text/html", "utf-8");
					m_webView.setWebChromeClient (null);
					m_webView.setWebViewClient (null);
					m_webView = null;
				}
			}
		});
	}

	/**
	 * Tears down only the external page: its layout, its popup and its WebView. The main promo
	 * view is left as it is.
	 */
	public void removeExternalWebview()
	{
		printCrossPromoLogs(TAG, "-----removeExternalWebview start -");

		m_currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				printCrossPromoLogs(TAG, "-----removeExternalWebview run");
				
				if (m_externalLinearLayout != null)
				{
					m_externalLinearLayout.removeAllViewsInLayout();
					m_externalLinearLayout = null;
				}

				if (m_popUpExternal != null)
				{
					m_popUpExternal.dismiss ();
					m_popUpExternal = null;
				}
				
				if (m_externalView != null)
				{
					m_externalView.stopLoading ();
					m_externalView.loadData("", "text/html", "utf-8");
					m_externalView.reload();

					m_externalView.setWebChromeClient (null);
					m_externalView.setWebViewClient (null);
					m_externalView = null;
				}
			}
		});
	}

	/**
	 * Clearing an already clear flag only logs, so callers on several end paths can call this more
	 * than once.
	 */
	private void setComputingDisplayToFalse(String fromWhere)
	{
		if(m_isComputingDispaly)
		{
			m_isComputingDispaly = false;
			printCrossPromoLogs(TAG, "-----" + fromWhere + " m_isComputingDispaly is "  + m_isComputingDispaly + " -> SOMETHING WAS COMPUTING -> m_isComputingDispaly should be true: " + m_isComputingDispaly);
		}
		else
		{
			printCrossPromoLogs(TAG, "-----" + fromWhere + " m_isComputingDispaly is NOT COMPUTING -> SHOULD IGNORE THIS REQUEST");
		}
	}

	/**
	 * Sets the flag only if it is clear; it does not report whether it did, so callers check
	 * isComputingDisplay first.
	 */
	private void setComputingDisplayToTrue(String fromWhere)
	{
		if(m_isComputingDispaly)
		{
			printCrossPromoLogs(TAG, "-----" + fromWhere + " m_isComputingDispaly is "  + m_isComputingDispaly + " -> SOMETHING COMPUTING -> IGNORE THIS REQUEST");
		}
		else
		{
			m_isComputingDispaly = true;
			printCrossPromoLogs(TAG, "-----" + fromWhere + " m_isComputingDispaly is NOT COMPUTING -> SHOULD PROCESS THIS REQUEST and m_isComputingDispaly should be true: " + m_isComputingDispaly);
		}
	}

	private boolean isComputingDisplay(String fromWhere)
	{
		if(m_isComputingDispaly)
			printCrossPromoLogs(TAG, "-----" + fromWhere + " m_isComputingDispaly is SOMETHING COMPUTING -> SHOULD IGNORE THIS REQUEST");
		else
			printCrossPromoLogs(TAG, "-----" + fromWhere + " m_isComputingDispaly is NOT COMPUTING -> SHOULD PROCESS THIS REQUEST");

		return m_isComputingDispaly;
	}

	/**
	 * Entry point for a display request. It does nothing while another attempt is in progress;
	 * otherwise it clears old views, marks the attempt busy and checks for the type's HTML file.
	 * The rest continues asynchronously in fetchWebviewParams and the page callbacks.
	 */
	public void showWebview(int type, String params)
	{
		if(!isComputingDisplay("showWebview"))
		{
			// remove the webview before show again the popup
			removeWebview(m_contentType);

			// The busy flag is raised after removeWebview because removeWebview itself does
			// nothing while the flag is set.
			setComputingDisplayToTrue("showWebview");

			// From here on m_contentType holds the new type, so the fetch, the page callbacks and
			// the ID chosen for tracking all refer to this request.
			m_contentType = type;

			printCrossPromoLogs(TAG, "-----showWebview start");

			logAsNiceContenteType("showWebview");

			// CheckHtmlContent both tests that the file exists and starts fetchWebviewParams. When
			// the file is missing, the flag is cleared before the NA path so that its
			// removeWebview is not ignored.
			if (CheckHtmlContent(m_contentType))
			{
			 	printCrossPromoLogs(TAG, "-----showWebview CheckHtmlContent(m_contentType) -> return TRUE");
			}
			else
			{
			 	printCrossPromoLogs(TAG, "-----showWebview FILE NOT EXISTS AT PATH: " + getCurrentFilePath());
			 	printCrossPromoLogs(TAG, "-----showWebview !CheckHtmlContent(m_contentType)");
			 	setComputingDisplayToFalse("showWebview");

			 	removeWebViewAndTriggerNAError();
			}
		}
	}

	/**
	 * Runs after SetWebViewParams has accepted the page's parameters. On the UI thread it sizes
	 * and places the existing m_webView in a popup, installs the touch, key and link handlers, and
	 * then asks the page to display. m_webView must already exist from fetchWebviewParams.
	 */
	public void showWebviewRunnable()
	{
		printCrossPromoLogs(TAG, "-----showWebviewRunnable()");

		m_currentActivity.runOnUiThread(new Runnable() {
			@SuppressLint("JavascriptInterface")
			public void run() {
                printCrossPromoLogs(TAG, "-----showWebview START run");

				WindowManager wm = (WindowManager)m_context.getSystemService(Context.WINDOW_SERVICE);
				Display d = wm.getDefaultDisplay();
				// Rotation and decor size are read again here, so a rotation since SetActivity is
				// reflected in the popup's size.
				m_orientation = d.getRotation();

				m_width = m_currentActivity.getWindow().getDecorView().getWidth();
				m_height = m_currentActivity.getWindow().getDecorView().getHeight();
                
				// The key checks only decide which log line is written; layout does not depend on
				// them.
				boolean hasMenuKey	= KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
				boolean hasBackKey	= KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
				printCrossPromoLogs(TAG, "-----showWebview before if (!hasMenuKey && !hasBackKey)");


				if (!hasMenuKey && !hasBackKey)
				{
					printCrossPromoLogs(TAG, "-----showWebview in if (!hasMenuKey && !hasBackKey)");
				}

				printCrossPromoLogs(TAG, "-----showWebview after if (!hasMenuKey && !hasBackKey)");

				// Example: for a 1080x1920 decor view with width "80" and height "50", width =
				// floor(1080*80/100) = 864 and height = floor(1920*50/100) = 960.
				int width = (int) Math.floor( (m_width * Float.parseFloat(m_strWidthFromHtml)) / 100);
				int height = (int) Math.floor( (m_height * Float.parseFloat(m_strHeightFromHtml)) / 100);
				int x = 0;
				int y = 0;



				int pos = Integer.parseInt(m_strPositionFromHtml);

				printCrossPromoLogs(TAG, "-----showWebview m_width = " + m_width + " && m_height = " + m_height);
				printCrossPromoLogs(TAG, "-----showWebview m_strWidthFromHtml = " + m_strWidthFromHtml + " &&  m_strHeightFromHtml = " + m_strHeightFromHtml + " && m_strPositionFromHtml = " + m_strPositionFromHtml);
				printCrossPromoLogs(TAG, "-----showWebview width = " + width + " && height = " + height);

				// VCENTER takes precedence over BOTTOM, and HCENTER over RIGHT. Continuing the
				// example with position 18: y = (1920-960)/2 = 480 and x = (1080-864)/2 = 108,
				// giving the rectangle 108,480 to 972,1440.
				if ((pos & VCENTER) == VCENTER)//VerticalCenter
				{
					printCrossPromoLogs(TAG, "-----showWebview VCENTER");
					y = (m_height - height) / 2;
				}
				else if ((pos & BOTTOM) == BOTTOM) //Bottom
				{
					printCrossPromoLogs(TAG, "-----showWebview BOTTOM");
					y = m_height - height;
				}


				if ((pos & HCENTER) == HCENTER) //Horizontal Center
				{
					printCrossPromoLogs(TAG, "-----showWebview HCENTER");
					x = (m_width - width ) / 2;
				}
				else if ((pos & RIGHT) == RIGHT)
				{ //Right
					printCrossPromoLogs(TAG, "-----showWebview RIGHT");
					x = m_width - width;
				}

				printCrossPromoLogs(TAG, "----showWebview x:" + x + " y:" + y + " width:" + width + " height:" + height) ;


				// The Rect only carries width and height into the WebView's layout parameters; x
				// and y go to showAtLocation and update below.
				Rect rect = new Rect(x, y, x + width, height+y);
				ViewGroup.LayoutParams webViewLayoutParam = new ViewGroup.LayoutParams(rect.width(), rect.height());
				m_webView.setLayoutParams(webViewLayoutParam);
				m_webView.setBackgroundColor(Color.TRANSPARENT);

				ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				params.setMargins(0, 0, 0, 0);
				if (m_mainLayout == null)
				{
					m_mainLayout = new LinearLayout(m_context );

					m_mainLayout.setLayoutParams(params);

					m_mainLayout.setPadding(0, 0, 0, 0);
					m_mainLayout.setBackgroundColor (Color.TRANSPARENT);
				}

				m_mainLayout.setFocusable (false);
				m_mainLayout.setGravity(0);
				// The anchor layout is added to the Activity so that showAtLocation has a view
				// attached to a window.
				m_currentActivity.addContentView(m_mainLayout, params);

				// The popup's content is the WebView itself. The MATCH_PARENT size is only
				// initial; update below sets the computed size.
				m_popUp = new PopupWindow(m_webView, android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);

				m_popUp.setClippingEnabled(false);

				m_popUp.setBackgroundDrawable(null);

				// More-games popups take touches but ignore touches outside their bounds; the
				// other types keep the PopupWindow touch defaults.
				if (m_contentType == CPContentTypes_MOREGAMES)
				{
					m_popUp.setOutsideTouchable(false);
					m_popUp.setTouchable(true);
				}
				
				m_popUp.setFocusable (false);

                CrossPromoNative.m_currentActivity.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
				m_mainLayout.setGravity(0);

				printCrossPromoLogs(TAG, "----x value "+x+" y value "+y);


				// More games is placed with FILL and the other types with NO_GRAVITY, both at the
				// computed offset.
				if (m_contentType == CPContentTypes_MOREGAMES)
				{
					m_popUp.showAtLocation(m_mainLayout, Gravity.FILL, x, y);
				}
				else
				{
					m_popUp.showAtLocation(m_mainLayout, Gravity.NO_GRAVITY, x, y);
				}
				
				// The final update(…, true) forces the computed position and size on the shown
				// popup, whatever gravity placed it.
				m_popUp.update(x, y, width, height, true);

				try {
					printCrossPromoLogs(TAG, "----Try 1 start");
					// Setting this here only makes the display-path onPageFinished write a log
					// line; it does not start another content check.
					m_isJavaCalled = true;

					WebSettings m_settings = m_webView.getSettings();

					m_settings.setJavaScriptEnabled(true);
					m_settings.setDomStorageEnabled(true);

					m_settings.setUseWideViewPort(false);
					m_settings.setLightTouchEnabled(false);
					m_settings.setRenderPriority(RenderPriority.HIGH);

					// Hide Scrollbars from WebView
					m_webView.setVerticalScrollBarEnabled(false);
					m_webView.setHorizontalScrollBarEnabled(false);

					String baseStr;
					// The data folder URL from getFilePath is preferred. Without it, the same
					// folder is built from external storage and the package name, but baseStr is
					// only logged here.
					if (m_datafilePath != "" && m_datafilePath != null)
					{
						baseStr = m_datafilePath;
					}
					else
					{
						baseStr = "file://" + Environment.getExternalStorageDirectory().toString() + "/Android/data/" + m_packageName + "/files/data/";
					}

					printCrossPromoLogs(TAG, "---- baseStr = " + baseStr);

					// From API 17 (JELLY_BEAN_MR1), WebView exposes to JavaScript only the methods
					// annotated @JavascriptInterface, so a separate handler class is chosen by API
					// level. Both are registered under the name "MyHandler" that the page's script
					// calls.
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
					{
						m_webView.addJavascriptInterface(new JavaScriptHandler(CrossPromoNative.getInstance()), "MyHandler");			    		
					}
					else
					{
						m_webView.addJavascriptInterface(new JavaScriptHandlerNew(CrossPromoNative.getInstance()), "MyHandler");			    		        
					}

					// Down and up touches give the WebView focus so that it receives key events,
					// including Back for the key listener below. Returning false leaves the touch
					// to the WebView's normal handling.
					m_webView.setOnTouchListener(new OnTouchListener() {
						@SuppressLint("ClickableViewAccessibility")
						@Override
						public boolean onTouch(View v, MotionEvent event)
						{
							switch (event.getAction()) 
							{									
								case MotionEvent.ACTION_DOWN:
								case MotionEvent.ACTION_UP:
								// If the view doesn't have focus, request it
								if (!v.hasFocus())
								{
									v.requestFocus();
									printCrossPromoLogs(TAG, "----m_webView->setOnTouchListener: requestFocus on v");
								}
								break;
							}

							return false;
						}
					});

					// Back is handled on key-down only and is always consumed. If an external page
					// is open, Back walks its history and closes everything at the first page;
					// otherwise it closes the promo.
					m_webView.setOnKeyListener (new OnKeyListener() {
						public boolean onKey(View v, int keyCode, KeyEvent event) {
							if ((keyCode ==KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN))
							{
								if (m_externalView != null)
								{
									if (m_externalView.canGoBack())
									{
										printCrossPromoLogs(TAG, "----m_webView->m_externalView: BACK url do");
										m_externalView.goBack();
										printCrossPromoLogs(TAG, "----m_webView->m_externalView: getUrl = " + m_externalView.getUrl());
										printCrossPromoLogs(TAG, "----m_webView->m_externalView: getOriginalUrl = " + m_externalView.getOriginalUrl());
									}
									else
									{
										printCrossPromoLogs(TAG, "----m_webView->m_externalView: BACK url last level exit");
										removeWebViewAndTriggerClosedCallBack();
									}
								}
								else
								{
									printCrossPromoLogs(TAG, "----m_webView->Exit url from onKey");
									
									removeWebViewAndTriggerClosedCallBack();
								}

								return true;
							}
							return false;
						}
					});

					m_webView.setWebChromeClient(new WebChromeClient() 
					{
						public void onProgressChanged(WebView view, int progress) 
						{
							m_currentActivity.setProgress(progress * 1000);
						}
					});

					m_webView.setWebViewClient(new WebViewClient() 
					{
						public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
						{
							printCrossPromoLogs(TAG, "----m_webView: onReceivedError type:" + description + " " + failingUrl);
						}

						public void onPageFinished(WebView view, String url) 
						{
							printCrossPromoLogs(TAG, "----m_webView: onPageFinished url:" + url);

							boolean requestOnLocalData;
							// Test if the request comes from the local data
							if (m_datafilePath == null)
							{
								String baseStr = "file://" + Environment.getExternalStorageDirectory().toString() + "/Android/data/" + m_packageName + "/files/data/";
								requestOnLocalData = url.equals(baseStr);
							}
							else
							{
								requestOnLocalData = url.equals(m_datafilePath);
							}

							if (!requestOnLocalData)
							{
								if (url.startsWith(URL_ACTION_HTTP) || url.startsWith(URL_ACTION_EXTERNAL) || url.startsWith(URL_ACTION_EXTERNALS) || url.startsWith(URL_ACTION_BACK))
								{
									callTrackingCallBack(url);

									if (hasNetworkConnection())
									{
										countinuedToURLCallBack(url); //CONTINUE ONLY IF HAS connection
									}
								}
								else if (url.equalsIgnoreCase(URL_ACTION_EXIT))
								{
									callTrackingCallBack(url);
								}
								else
								{
									callTrackingCallBack(url);
								}
							}
							
							if (m_isJavaCalled)
							{
								printCrossPromoLogs(TAG, "---- m_webView.setWebViewClient onPageFinished call callJavaScriptFunctionAndGetResultBack for type:" + m_contentType);
							}
						}

						// Every URL is tracked before it is handled. Returning true stops the
						// WebView from loading the URL itself, and false lets it load.
						public boolean shouldOverrideUrlLoading(WebView view, String url)
						{
							// track every url loaded before processing
							callTrackingCallBack(url);

							printCrossPromoLogs(TAG, "----shouldOverrideUrlLoading url is:"+url);
							boolean iShouldReturn = true;

							if (url.startsWith(URL_ACTION_EXIT) || (url.equalsIgnoreCase(m_datafilePath)))
							{
								printCrossPromoLogs(TAG, "----Exit url");
								removeWebViewAndTriggerClosedCallBack();
							}
							else if (url.startsWith(URL_ACTION_BACK))
							{
								if (m_webView.canGoBack())
								{
									m_webView.goBack();
									iShouldReturn = false;
								}
								else
								{
									iShouldReturn = true;
								}
							}
							else if (url.startsWith(URL_ACTION_INGAME_LOCATION))
							{
								printCrossPromoLogs(TAG, "----InGameLocation url");
								removeWebViewAndTriggerClosedCallBack();

								String inGameLocation = url.substring(URL_ACTION_INGAME_LOCATION.length());

								inGameLocationTriggeredCallback(inGameLocation);
							}
							else if (url.startsWith(URL_ACTION_HTTP) || url.startsWith(URL_ACTION_HTTPS) || url.startsWith(URL_ACTION_PURCHASE))
							{
								printCrossPromoLogs(TAG, "----URL_ACTION: " + url);

								// With no network, only the error popup is raised and the promo
								// stays open.
								if  (!hasNetworkConnection())
								{
									displayError(CPErrorType_NET_NA);
								}
								else if (url.startsWith(URL_ACTION_PURCHASE))
								{
									printCrossPromoLogs(TAG, "----Purchase View opened");
									String url_new;
									if (m_store.equals("GOOGLE"))
									{
										printCrossPromoLogs(TAG, "----Purchase View opened: Store is GOOGLE");

										String productId = url.substring(URL_ACTION_PURCHASE.length());
										printCrossPromoLogs(TAG, "----Purchase View opened: Google productId = " + productId);
										int indX = productId.indexOf("&");
										if (indX > -1)
										{
											printCrossPromoLogs(TAG, "----Purchase View opened: Google indX = " + indX);

											productId = productId.substring(0, productId.indexOf("&"));
											url_new = "market://details?id="+productId;

											Intent launchIntent = null;
											ComponentName comp = null;
											printCrossPromoLogs(TAG, "----Purchase View opened 2");

											printCrossPromoLogs(TAG, "----Purchase View opened 4");

											// Builds the Play Store launch intent for the product
											// URI, aimed at the Play Store's URL handler activity.
											launchIntent = m_currentActivity.getPackageManager().getLaunchIntentForPackage("com.android.vending");
											comp = new ComponentName("com.android.vending", "com.google.android.finsky.activities.LaunchUrlHandlerActivity");
											// The flags are distinct single bits, so adding them
											// gives the same value as OR-ing them.
											launchIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_SINGLE_TOP + Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
											launchIntent.setComponent (comp);
											launchIntent.setData(Uri.parse(url_new));
											m_currentActivity.startActivity(launchIntent);
										}
										else
										{
											printCrossPromoLogs(TAG, "----Purchase View NOT opened: Google indX = " + indX + " productID = " + productId);
									
											removeWebViewAndTriggerClosedCallBack();

											return true;
										}
									}
									else if  (m_store.equalsIgnoreCase("amazon"))
									{
										String productId = url.substring(URL_ACTION_PURCHASE.length());
										url_new = "http://www.amazon.com/gp/mas/dl/android?"+productId;

										printCrossPromoLogs(TAG, "----Purchase View opened 3");

										printCrossPromoLogs(TAG, "----Purchase View opened 4");

										Uri uri = Uri.parse(url_new);

										Intent intent = new Intent(Intent.ACTION_VIEW);
										intent.setData(uri);
										intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_SINGLE_TOP + Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
										m_currentActivity.startActivity(intent);
									}
									else
									{
										printCrossPromoLogs(TAG, "----Invalid store ???????? Defined STORE = " + m_store);
									}

									// After a store link the popup closes; this check runs again,
									// so the popup stays open if the network dropped after the
									// first check.
									if (hasNetworkConnection()) { // OPEN PURCHASE only if has connection
										printCrossPromoLogs(TAG, "----Closing View After Purchase");
										removeWebViewAndTriggerClosedCallBack();
									}
								}
								else if (!url.startsWith(URL_ACTION_HTTP) && !url.startsWith(URL_ACTION_HTTPS))
								{
									printCrossPromoLogs(TAG, "----Reeturning false url:" + url);
									iShouldReturn = false;
								}
								else
								{
									// A plain http or https link closes the promo, reports the
									// continued URL, and opens the link outside the app with
									// ACTION_VIEW.
									printCrossPromoLogs(TAG, "----HTTP View opened url:" + url);
									removeWebViewAndTriggerClosedCallBack();
									// continous the link
									countinuedToURLCallBack(url);

									Uri uri = Uri.parse(url);
									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setData(uri);
									intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_SINGLE_TOP + Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
									m_currentActivity.startActivity(intent);
								}
							}
							else if (url.startsWith(URL_ACTION_EXTERNAL) || url.startsWith(URL_ACTION_EXTERNALS))
							{
								printCrossPromoLogs(TAG, "----URL_ACTION_EXTERNAL:" + url);

								if (!hasNetworkConnection())
								{
									displayError(CPErrorType_NET_NA);
								}
								else
								{
									printCrossPromoLogs(TAG, "----URL_ACTION_EXTERNAL after hasNetworkConnection() :" + url);
									String urlchanged;
									if (url.startsWith(URL_ACTION_EXTERNAL))
									{
										urlchanged = url.replaceFirst(URL_ACTION_EXTERNAL, URL_ACTION_HTTP);
									}
									else
									{
										urlchanged = url.replaceFirst(URL_ACTION_EXTERNALS, URL_ACTION_HTTPS);
									}
							
									if (!urlchanged.isEmpty() && !urlchanged.equalsIgnoreCase(URL_ACTION_HTTP) && !urlchanged.equalsIgnoreCase(URL_ACTION_HTTPS))
									{
										printCrossPromoLogs(TAG, "----URL_ACTION_EXTERNAL changed:" + urlchanged);

										ViewGroup.LayoutParams webViewLayoutParam = new ViewGroup.LayoutParams(m_width, m_height);

										// The external WebView covers the whole decor size
										// measured when the promo was shown, and gets the same
										// JavaScript handler object as the main view.
										m_externalView = new WebView (m_context);
										m_externalView.setLayoutParams(webViewLayoutParam);
										
										m_externalView.setBackgroundColor(Color.TRANSPARENT);
										
										WebSettings settings = m_externalView.getSettings();
										settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
										settings.setJavaScriptEnabled(true);
										settings.setDomStorageEnabled(true);
										// ZOOM
										settings.setBuiltInZoomControls(false);

										settings.setDisplayZoomControls(false);
										
										settings.setUseWideViewPort(false);
										settings.setLightTouchEnabled(false);

										m_externalView.setVerticalScrollBarEnabled(false);
										m_externalView.setHorizontalScrollBarEnabled(false);
										m_externalView.addJavascriptInterface(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 ? new JavaScriptHandler(CrossPromoNative.getInstance()) : new JavaScriptHandlerNew(CrossPromoNative.getInstance()), "MyHandler");

										m_webView.setVisibility(View.VISIBLE);

										
										// CREATE and add layout here ...
										ViewGroup.LayoutParams layoutParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
									
										// The external layout is reused if one is still set,
										// otherwise created; the new WebView is then added to it.
										if (m_externalLinearLayout == null)
										{
											m_externalLinearLayout = new LinearLayout(m_context );
											m_externalLinearLayout.setPadding(0, 0, 0, 0);
											m_externalLinearLayout.setLayoutParams(layoutParam);
										}

										m_externalLinearLayout.addView(m_externalView);


										// The external popup holds the layout and is anchored on
										// the same m_mainLayout as the promo, with FILL at 0,0.
										m_popUpExternal = new PopupWindow(m_currentActivity);

										m_popUpExternal.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
										m_popUpExternal.setClippingEnabled (false);
										// To remove gray background
                                        m_popUpExternal.setBackgroundDrawable(null);


										m_popUpExternal.setFocusable (false);
                                        m_currentActivity.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

										if (m_externalLinearLayout != null)
										{
											m_popUpExternal.setContentView(m_externalLinearLayout);
										}

										m_popUpExternal.showAtLocation(m_mainLayout, Gravity.FILL, 0, 0);
										m_popUpExternal.update ();

										m_externalView.setOnKeyListener (new OnKeyListener() {
											public boolean onKey(View v, int keyCode, KeyEvent event) 
											{
												if ((keyCode ==KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN))
												{
													if (m_externalView != null)
													{
														if (m_externalView.canGoBack())
														{
															callTrackingCallBack(URL_ACTION_BACK); //track back
															printCrossPromoLogs(TAG, "----m_webView->m_externalView: BACK url do");
															m_externalView.goBack();
															printCrossPromoLogs(TAG, "----m_webView->m_externalView: getUrl = " + m_externalView.getUrl());
															printCrossPromoLogs(TAG, "----m_webView->m_externalView: getOriginalUrl = " + m_externalView.getOriginalUrl());
														}
														else
														{
															callTrackingCallBack(URL_ACTION_EXIT); //track exit
															printCrossPromoLogs(TAG, "----m_webView->m_externalView: BACK url last level exit");
															removeWebViewAndTriggerClosedCallBack();
														}
													}
													else
													{
														callTrackingCallBack(URL_ACTION_EXIT); //track exit
														printCrossPromoLogs(TAG, "----m_webView->Exit url from onKey");
													
														removeWebViewAndTriggerClosedCallBack();
													}

													return true;
												}
												return false;
											}
										});

										m_externalView.setWebChromeClient(new WebChromeClient()
										{
											public void onProgressChanged(WebView view, int progress) 
											{
												m_currentActivity.setProgress(progress * 1000);
											}
										});

										m_externalView.setWebViewClient(new WebViewClient()
										{
											public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
											{
												// Host lookup, missing file, bad URL and connect
												// errors close everything; other load errors are
												// only logged.
												if (errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_FILE_NOT_FOUND || errorCode == ERROR_BAD_URL || errorCode == ERROR_CONNECT)
													removeWebViewAndTriggerClosedCallBack();

												printCrossPromoLogs(TAG, "---- fetchWebviewParams m_webViewTemp.setWebViewClient onReceivedError errorCode:" + errorCode + " description: " + description + " failingUrl: " + failingUrl + " ");
											}

											public void onPageFinished(WebView view, String url) 
											{
												// Create the necessary HTML elements for the Exit and 
												// Back buttons and load them into the WebView.
												
                                        		if (m_externalView != null)
                                        		{
													view.loadUrl("javascript:(function(){ var div = document.createElement('div');div.setAttribute('style', 'background-color:white;border:1px solid white; width:100%; min-height:35px; height:35px; position:fixed; top:0; left:0; z-index:99999;');div.innerHTML = \"<a href='back://'><img src='//crosspromotion.example/cp2/back-button.png' style='width:auto; height:35px; position:relative; left:0; top:0;' /></a>\";div.innerHTML += \"<a href='exit://'><img src='//crosspromotion.example/cp2/Exit-Sign-Button-PSD.jpg' style='width:auto; height:35px; position:absolute; right:0; top:0;' /></a>\";document.body.appendChild(div);})()");
                                        		}
                                        		
												view.requestFocus(View.FOCUS_DOWN);
											}

											public boolean shouldOverrideUrlLoading(WebView view, String url)
											{
												printCrossPromoLogs(TAG, "----m_externalView: shouldOverrideUrlLoading url is:"+url);

												if (url.startsWith(URL_ACTION_EXIT)) 
												{
													callTrackingCallBack(url);
													
													printCrossPromoLogs(TAG, "----m_externalView: Exit url");
													
													removeWebViewAndTriggerClosedCallBack();
													return true;
												}
												else if (url.startsWith(URL_ACTION_BACK))
												{
													if (view.canGoBack())
													{
														callTrackingCallBack(URL_ACTION_BACK); //track back
														printCrossPromoLogs(TAG, "----m_externalView: BACK url do");
														view.goBack();
														printCrossPromoLogs(TAG, "----m_externalView: getUrl = " + view.getUrl());
														printCrossPromoLogs(TAG, "----m_externalView: getOriginalUrl = " + view.getOriginalUrl());
													}
													else
													{
														callTrackingCallBack(URL_ACTION_EXIT); //track exit
														printCrossPromoLogs(TAG, "----m_externalView: BACK url last level exit");
														removeWebViewAndTriggerClosedCallBack();
													}
												}
												else
												{
													// set the new url only -> if it`s not exit or back
													view.loadUrl(url);
													printCrossPromoLogs(TAG, "----m_externalView: shouldOverrideUrlLoading end");
													return false;
												}
												
												return true;
											}
										});

										// The continued callback fires while m_contentType still
										// names the promo. removeMAinWebview then removes the
										// promo view but leaves the external popup that was just
										// shown.
										countinuedToURLCallBack(urlchanged);
										removeMAinWebview(m_contentType);

										printCrossPromoLogs(TAG, "----m_externalView: External View open normal URL");
										m_externalView.loadUrl(urlchanged);
										printCrossPromoLogs(TAG, "----m_externalView: External View opened");
									}
									else
									{
										printCrossPromoLogs(TAG, "----URL_ACTION_EXTERNAL after urlchanged IS EMPTY!!!!!!!!!");

										removeWebViewAndTriggerClosedCallBack();
									}
								}
							}
							else
							{
								printCrossPromoLogs(TAG, "----Coming to this else");
								removeWebViewAndTriggerClosedCallBack();
							}

							return iShouldReturn;
						}
					});

					// Runs only after all listeners are installed; it asks the page to run
					// display() and pass the result to MyHandler.updateParamsOnDisplay.
					callJavaScriptFunctionAndGetResultBack("display");
				}

				catch (Exception e)
				{
					// Any exception during setup is only logged here; no callback is fired and the
					// busy flag is not changed.
					printCrossPromoLogs(TAG, "---- Catch 2 :" + e.getMessage());
				}
			
                            
			}
		});

	}


	

	private void callTrackingCallBack(String url)
     {
		printCrossPromoLogs(TAG, "----callTrackingCallBack called with url = " + url);

		switch (m_contentType)
		{
			case CPContentTypes_MOREGAMES:
				printCrossPromoLogs(TAG, "----callTrackingCallBack called for MOREGAMES");
				trackCrossPromoActionCallBack(url, String.valueOf(m_contentType), m_moreGamesID);
				break;
			case CPContentTypes_INTERSTITIAL:
				printCrossPromoLogs(TAG, "----callTrackingCallBack called for INTERSTITIAL");
				trackCrossPromoActionCallBack(url, String.valueOf(m_contentType), m_interstitialID);
				break;
			case CPContentTypes_BANNER:
				printCrossPromoLogs(TAG, "----callTrackingCallBack called for BANNER");
				trackCrossPromoActionCallBack(url, String.valueOf(m_contentType), m_bannerID);
				break;
			default:
				printCrossPromoLogs(TAG, "----callTrackingCallBack called for ERRORR???????");
				trackCrossPromoActionCallBack(url, "Error", "Error");
				break;
		}
	}
	
	/**
	 * Forwards a URL the user continued to, to the native callback for the current type; with no
	 * valid type nothing is sent.
	 */
	private void countinuedToURLCallBack(String url)
	{
		printCrossPromoLogs(TAG, "----countinuedToURLCallBack called with url = " + url);
		
		switch (m_contentType) 
		{
			case CPContentTypes_MOREGAMES:
				moreGamesContinuedToURLCallback(url);
				break;
			case CPContentTypes_INTERSTITIAL:
				interstitialContinuedToURLCallback(url);
				break;
			case CPContentTypes_BANNER:
				bannerContinuedToURLCallback(url);
				break;
			default:
				break;
		}
	}

	/**
	 * Remove WEbView and display a pop up of the type --- CPErrorType__NA ;
	 * no content is available for that type .
	 */
	private void removeWebViewAndTriggerNAError()
	{
		// Callers clear the busy flag before calling this so that its removeWebview runs. The
		// error is raised first and the removal is queued after it, and any type other than
		// interstitial or banner, including 0, reports MOREGAMES_NA.
		if (m_contentType == CPContentTypes_INTERSTITIAL)
		{
			displayError(CPErrorType_INTERSTITIAL_NA);
			
			printCrossPromoLogs(TAG, "-----removeWebViewAndTriggerNAError -> GO AND DISPLAY POPUP for INTERSTIAL");
		}
		else if (m_contentType == CPContentTypes_BANNER)
		{
			displayError(CPErrorType_BANNER_NA);
			
			printCrossPromoLogs(TAG, "-----removeWebViewAndTriggerNAError -> GO AND DISPLAY POPUP for BANNER");
		}
		else
		{
			displayError(CPErrorType_MOREGAMES_NA);
			
			printCrossPromoLogs(TAG, "-----removeWebViewAndTriggerNAError -> GO AND DISPLAY POPUP for MOREGAMES");
		}

		removeWebview(m_contentType);
	}

	/**
	 * Remove WebView and trigger the closed callback ; media has been closed
	 * called from javascript/java side .
	 */
	private void removeWebViewAndTriggerClosedCallBack()
	{
		// The closed callback fires even when removeWebview ignores the request because a display
		// attempt is still in progress.
		logAsNiceContenteType("removeWebViewAndTriggerClosedCallBack");

		removeWebview(m_contentType);
		triggerClosedCallBack();
	}

	/**
	 * Same as removeWebViewAndTriggerClosedCallBack except that it remove the
	 * external webview and not the webview .
	 */
	private void removeExternalWebViewAndTriggerClosedCallBack()
	{
		removeExternalWebview();
		triggerClosedCallBack();
	}

	/**
	 * Switch between content types, according to the {@code m_contentType}
	 */
	private void triggerClosedCallBack()
	{
		// Sends the stored ID of the current type to its closed callback; with no valid type
		// nothing is sent.
		switch (m_contentType)
		{
			case CPContentTypes_MOREGAMES :
				moreGamesClosedCallback(m_moreGamesID);
				break;

			case CPContentTypes_INTERSTITIAL :
				interstitialClosedCallback(m_interstitialID);
				break;

			case CPContentTypes_BANNER :
				bannerClosedCallback(m_bannerID);
				break;

			default :
				break;
		}
	}

	public static String reverseNL(String s)
	{

		// Reverses the string with one recursive call per character: "abc" → reverseNL("bc") + 'a'
		// → reverseNL("c") + 'b' + 'a' = "cba". Strings of length 0 or 1 are returned unchanged.
		return (s.length() > 1) ? reverseNL(s.substring(1, s.length())) + s.charAt(0) : s;
	}

	/**
	 * Fills the page's __NAME__ placeholders with device, app, storage, cache, game, network and
	 * time values before the page is loaded. The rect argument is used only in the log line.
	 */
	public String injectHTMLParameter(String content, Rect rect) 
	{
		logAsNiceContenteType("injectHTMLParameter start");
		printCrossPromoLogs(TAG, "----injectHTMLParameter ViewWidth: " + rect.width() + " ViewHeight: " + rect.height() + " for m_contentType = " + m_contentType);

		String s= content;
		// replace inserts values literally, while replaceAll treats the placeholder as a regular
		// expression and gives '$' and '\' in the inserted value a special meaning.
		s = s.replace("__STORE__", m_store);
		s = s.replace("__DEVICE__", m_device);
		s = s.replaceAll("__OS__", "android");
		s = s.replaceAll("__OSVERSION__", m_osVersion);
		s = s.replaceAll("__LANG__", m_language);
		s = s.replaceAll("__COUNTRY__", m_country);
		s = s.replace("__APPNAME__", m_appName);
		s = s.replace("__APPVERSION__", m_appVersion);
		s = s.replaceAll("__SCREENDPI__", String.valueOf(m_dpi));
		s = s.replaceAll("__SCREENWIDTH__", String.valueOf(m_width));
		s = s.replaceAll("__SCREENHEIGHT__", String.valueOf(m_height));

		WindowManager wm = (WindowManager)m_context.getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		m_orientation = d.getRotation();
		// getRotation returns 0 to 3 quarter turns, so __SCREENORIENTATION__ becomes 0, 90, 180 or
		// 270; for example, ROTATION_90 (1) is injected as "90".
		s = s.replaceAll("__SCREENORIENTATION__", String.valueOf(m_orientation*90));

		String baseStr = "";
		if (m_datafilePath != "" && m_datafilePath != null)
		{
			s = s.replace("__PATH_HACK__", m_datafilePath);
		}
		else
		{
			baseStr = "file://" + Environment.getExternalStorageDirectory().toString() + "/Android/data/" + m_currentActivity.getPackageName() + "/files/data/";
			s = s.replace("__PATH_HACK__", baseStr);
		}
		
		printCrossPromoLogs(TAG, "----injectHTMLParameter: __PATH_HACK__\t\t\t:" + (baseStr == "" ? m_datafilePath : baseStr));
		printCrossPromoLogs(TAG, "----injectHTMLParameter: __SCREENWIDTH__ \t\t\t:" + m_width);
		printCrossPromoLogs(TAG, "----injectHTMLParameter: __SCREENHEIGHT__ \t\t:" + m_height);
		printCrossPromoLogs(TAG, "----injectHTMLParameter: __SCREENDPI__ \t\t\t:" + m_dpi);
		printCrossPromoLogs(TAG, "----injectHTMLParameter: __SCREENORIENTATION__ \t:" + m_orientation + " => injected =  " + String.valueOf(m_orientation*90));
		printCrossPromoLogs(TAG, "----injectHTMLParameter: __APPNAME__ \t\t\t\t:" + m_appName);
		printCrossPromoLogs(TAG, "----injectHTMLParameter: __APPVERSION__ \t\t\t:" + m_appVersion);
		printCrossPromoLogs(TAG, "----injectHTMLParameter: __LANG__\t\t\t\t\t:" + m_language);
		printCrossPromoLogs(TAG, "----injectHTMLParameter: __COUNTRY__\t\t\t\t:" + m_country);
		printCrossPromoLogs(TAG, "----injectHTMLParameter: __OSVERSION__\t\t\t:" + m_osVersion);
		printCrossPromoLogs(TAG, "----injectHTMLParameter: __DEVICE__\t\t\t\t:" + m_device);

		s = s.replace("__PRINT_LOG__", "false");
		printCrossPromoLogs(TAG, "----injectHTMLParameter: __PRINT_LOG__\t\t: false");

		// The cache key always uses the interstitial ID, whatever the current type: with
		// m_interstitialID "7" it reads "crosspromotion.cache.7". A missing entry injects an empty
		// string.
		String itemId = m_interstitialID;
		String cacheKey = String.format("crosspromotion.cache.%s",itemId);

		SharedPreferences settings = m_currentActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		s = s.replace("__GAMECACHE__", settings.getString(cacheKey, ""));

		if (m_gameParam != null)
		{
			// When no game parameters were ever set, __GAME_PARAMS__ stays in the page unreplaced.
			s = s.replace("__GAME_PARAMS__", String.valueOf(m_gameParam.toString()));
			printCrossPromoLogs(TAG, "----injectHTMLParameter: __GAME_PARAMS__\t:" + m_gameParam.toString());
		}
		else
		{
			printCrossPromoLogs(TAG, "----injectHTMLParameter: __GAME_PARAMS__\t: NULL!!!!!!!");
		}

		// "{}" is the default when nothing has been stored yet, so the page always receives a JSON
		// object text.
		m_cpedata = settings.getString(CPEDataKey, "{}");
        
		if (m_cpedata != null)
		{
			s = s.replace("__CPEDATA__", m_cpedata);
			printCrossPromoLogs(TAG, "----injectHTMLParameter: __CPEDATA__\t:" + m_cpedata);
		}
		else
		{
			s = s.replaceAll("__CPEDATA__", "{}");
			printCrossPromoLogs(TAG, "----injectHTMLParameter: __CPEDATA__\t: NULL!!!!!!!");
		}

		// __IS_CONNECTED__ is the literal text true or false, taken from the active network at
		// load time.
		if (hasNetworkConnection())
		{
			s = s.replaceAll("__IS_CONNECTED__", "true");
			printCrossPromoLogs(TAG, "----injectHTMLParameter: __IS_CONNECTED__:true");
		}
		else
		{
			s = s.replaceAll("__IS_CONNECTED__", "false");
			printCrossPromoLogs(TAG, "----injectHTMLParameter: __IS_CONNECTED__:false");
		}

		long currentTimemiliSeconds = System.currentTimeMillis();
		// Milliseconds since the epoch at injection time.
		s = s.replaceAll("__TIMESTAMP__", String.valueOf(currentTimemiliSeconds));
		printCrossPromoLogs(TAG, "----injectHTMLParameter: __TIMESTAMP__:" + String.valueOf(currentTimemiliSeconds));


		return s;
	}
	
	/**
	 * Builds a fresh m_webView on the UI thread, loads the current type's HTML with parameters
	 * injected, and after the first page finish asks the script whether there is content. The
	 * answer comes back through the MyHandler object registered here. Any setup failure ends the
	 * attempt with the NA error.
	 */
	public void fetchWebviewParams(int value)
	{
		printCrossPromoLogs(TAG, "-----fetchWebviewParams start for m_contentType = " + m_contentType);

		logAsNiceContenteType("fetchWebviewParams");
		
		m_currentActivity.runOnUiThread(new Runnable() 
		{
			@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
			public void run() 
			{	
				printCrossPromoLogs(TAG, "-----fetchWebviewParams run");

				// Armed before the load so that exactly one onPageFinished triggers the content
				// check.
				m_isJavaCalled = true;
				
				m_webView = new WebView(m_context );
				m_webView.setBackgroundColor(Color.TRANSPARENT);
				
                try 
                {
	                WebSettings m_webViewTemp_settings = m_webView.getSettings();

					m_webViewTemp_settings.setJavaScriptEnabled(true);
					m_webViewTemp_settings.setRenderPriority(RenderPriority.HIGH);

					// File and content access let the page load its images and scripts from the
					// local data folder.
					m_webViewTemp_settings.setAllowContentAccess(true);
	                m_webViewTemp_settings.setAllowFileAccess(true);

	                m_webViewTemp_settings.setDomStorageEnabled(true);
	                CookieManager cookieManager = CookieManager.getInstance();
	                cookieManager.setAcceptCookie(true);
	                cookieManager.acceptCookie();

					printCrossPromoLogs(TAG, "---- fetchWebviewParams in Try 1");

					printCrossPromoLogs(TAG, "---- fetchWebviewParams - getCurrrntFilePath() = " + getCurrentFilePath() );
					printCrossPromoLogs(TAG, "---- fetchWebviewParams - getFilePath() \t\t= " + getFilePath() );

					// A missing or unreadable file yields an empty page here, because
					// getCurrentHtmlContent logs the IOException and returns what it has read.
					String content = getCurrentHtmlContent();

					content = injectHTMLParameter(content, new Rect(0,1, 1, 0));

					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
					{
						m_webView.addJavascriptInterface(new JavaScriptHandler(CrossPromoNative.getInstance()), "MyHandler");			    		
					}
					else
					{
						m_webView.addJavascriptInterface(new JavaScriptHandlerNew(CrossPromoNative.getInstance()), "MyHandler");			    		        
					}

	                m_webView.setWebChromeClient(new WebChromeClient() 
	                {
	                    public void onProgressChanged(WebView view, int progress) 
	                    {
	                    }
	                });

	                m_webView.setWebViewClient(new WebViewClient()
	                {
	                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
	                    {
	                        printCrossPromoLogs(TAG, "---- fetchWebviewParams m_webView.setWebViewClient onReceivedError type:" + description + " " + failingUrl);
	                    }

	                    public void onPageFinished(WebView view, String url)
	                    {
	                        printCrossPromoLogs(TAG, "---- fetchWebviewParams m_webView.setWebViewClient onPageFinished type:" + m_contentType);

	                        // The flag is cleared right after the request, so redirects or later
	                        // loads in this view do not ask again.
	                        if (m_isJavaCalled)
	                        {
	                            printCrossPromoLogs(TAG, "---- fetchWebviewParams should go to callJavaScriptFunctionAndGetResultBack for type:" + m_contentType);

	                            callJavaScriptFunctionAndGetResultBack("fetchParams"); //in that case it does the fetch params
	                            m_isJavaCalled = false;
	                        }
	                    }
	                });

					printCrossPromoLogs(TAG, "---- fetchWebviewParams m_filePath before load = " + m_filePath  + " \n " );
					printCrossPromoLogs(TAG, "---- fetchWebviewParams getFilePath() return before load = " + getFilePath()  + " \n " );

	                // The base URL is the storage directory, so relative paths in the page resolve
	                // against local files. "about:blank" is the history URL.
	                m_webView.loadDataWithBaseURL("file://" + m_filePath, content, "text/html", "UTF-8", "about:blank");
                } 
                catch (Exception e) 
                {	
                	// On failure the flag is cleared before the NA path, so its removeWebview is
                	// not ignored.
                	printCrossPromoLogs(TAG, "----fetchWebviewParams Catch 2 from Try 1:" + e.getMessage());
                	printCrossPromoLogs(TAG, "----fetchWebviewParams Catch 2 from Try 1:" + e.getStackTrace());
                	m_isJavaCalled =  false;
                	setComputingDisplayToFalse("fetchWebviewParams exception");
                	removeWebViewAndTriggerNAError();
                }
			}
		});
	}
	
	/**
	 * "display" (any letter case) runs the page's display() and passes its result to
	 * updateParamsOnDisplay; any other value runs isThereContentToDisplay() and passes its result
	 * to setResult. Both rely on m_webView, so this must run on the UI thread after the page has
	 * loaded.
	 */
	public void callJavaScriptFunctionAndGetResultBack(final String forWhat)
	{
		printCrossPromoLogs(TAG, "----callJavaScriptFunctionAndGetResultBack is called for:" + forWhat);

		try 
		{
			if (forWhat.equalsIgnoreCase("display"))
			{
				printCrossPromoLogs(TAG, "----callJavaScriptFunctionAndGetResultBack try to load: javascript:window.MyHandler.updateParamsOnDisplay(display());");
				m_webView.loadUrl("javascript:window.MyHandler.updateParamsOnDisplay(display());");
			}
			else
			{
				printCrossPromoLogs(TAG, "----callJavaScriptFunctionAndGetResultBack try to load: javascript:window.MyHandler.setResult(isThereContentToDisplay());");
				m_webView.loadUrl("javascript:window.MyHandler.setResult(isThereContentToDisplay());");
			}
		} 
		catch (NullPointerException e) 
		{
			// Reached when m_webView is already null. Native code is told there is no content by
			// passing "NULL" for the current type, and the busy flag is not changed here.
			printCrossPromoLogs(TAG, "--callJavaScriptFunctionAndGetResultBack Catch");      
			printCrossPromoLogs(TAG, "--callJavaScriptFunctionAndGetResultBack Message:" + e.getMessage() );      	
			printCrossPromoLogs(TAG, "--callJavaScriptFunctionAndGetResultBack Catch StackTrace:" +  e.getStackTrace());
			m_strFromHtml = "NULL";
			m_webView = null;

			setContentAvailable(m_strFromHtml, m_contentType); 
		}
	}
	
	/**
	 * Takes the page's answer to the content check. Accepted parameters lead to showing the popup;
	 * a "false" or unparsable answer clears the busy flag and ends with the NA error.
	 */
	public void javascriptCallFinished(String val)
	{
		printCrossPromoLogs(TAG, "----MyActivity.javascriptCallFinished is called : " + val);

		logAsNiceContenteType("javascriptCallFinished");

		m_strFromHtml = val;
		printCrossPromoLogs(TAG, "-----javascriptCallFinished: got val before SetWebViewParams: for m_contentType = " + m_contentType + " =>>>> " + val );

		if (SetWebViewParams(m_strFromHtml))
		{
			printCrossPromoLogs(TAG, "-----javascriptCallFinished: SetWebViewParams return TRUE for m_contentType = " + m_contentType + " =>>>> MEANS is something to display => go and display it" + val );

			showWebviewRunnable();
		}
		else
		{
			printCrossPromoLogs(TAG, "-----javascriptCallFinished: SetWebViewParams return FALSE for m_contentType = " + m_contentType + " =>>>> MEANS is something to display => go and display it" + val );

			setComputingDisplayToFalse("javascriptCallFinished");

			removeWebViewAndTriggerNAError();
		}
	}
	
	public void displayJSCallFinished(String val)
	{
		printCrossPromoLogs(TAG, "----MyActivity.displayJSCallFinished is called : " + val);
		logAsNiceContenteType("displayJSCallFinished");
		
		JSONObject jObj = null;
		
		if (val.equalsIgnoreCase("false") || val.isEmpty())
		{
			printCrossPromoLogs(TAG, "----displayJSCallFinished received FALSE or an EMPTY STRING");
			printCrossPromoLogs(TAG, "----displayJSCallFinished nothing to DISPLAY => GO an remove webView via removeWebview(contentType) function");

			setComputingDisplayToFalse("displayJSCallFinished  exception 4");
			removeWebViewAndTriggerNAError();
		}
		else
		{
			printCrossPromoLogs(TAG, "----displayJSCallFinished receive not FALSE and NOT EMPTY");

			try
			{
				printCrossPromoLogs(TAG, "---- displayJSCallFinished: try to parse from string: " + val);
				jObj = new JSONObject(val);
			}
			catch(JSONException e) 
			{
				printCrossPromoLogs(TAG, "---- displayJSCallFinished: error try to parse from string: " + e.getMessage());
				printCrossPromoLogs(TAG, "---- displayJSCallFinished: error try to parse from string: " + e.getStackTrace());
				
				printCrossPromoLogs(TAG, "----displayJSCallFinished nothing to DISPLAY => GO an remove webView via removeWebview(contentType) function");

				setComputingDisplayToFalse("displayJSCallFinished exception 1");
				removeWebViewAndTriggerNAError();
			}
			
			if (jObj != null)
			{
	    		printCrossPromoLogs(TAG, "----displayJSCallFinished we get an JSON object");

	    		try 
	    		{
	    			printCrossPromoLogs(TAG, "---- displayJSCallFinished: try to set values from JSon: for m_contentType =  " + m_contentType + " =====>>> " + jObj.toString());

                    // "cpedata" is read and saved before "displaying" is checked, so the page's
                    // data is kept even when it decides not to display.
                    m_cpedata = jObj.getString("cpedata");

					// The Shared Preferences for this app
					SharedPreferences settings = m_context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
					// We need an Editor object to make preference changes.
					SharedPreferences.Editor editor = settings.edit();
                    editor.putString(CPEDataKey, m_cpedata);
		
					// Commit the edits!
					editor.commit();

	    			boolean displaying = jObj.getBoolean("displaying");
	    			
	    			printCrossPromoLogs(TAG, "---- displayJSCallFinished: FROM Json Parsed displaying = " + displaying);
	    			printCrossPromoLogs(TAG, "---- displayJSCallFinished: FROM Json Parsed m_cpedata  = " + m_cpedata);
	    			
					if (!displaying)
					{
						printCrossPromoLogs(TAG, "----displayJSCallFinished displaying = FALSE");
						printCrossPromoLogs(TAG, "----displayJSCallFinished nothing to DISPLAY => GO an remove webView via removeWebview(contentType) function");

						setComputingDisplayToFalse("displayJSCallFinished  displaying = FALSE");
						removeWebViewAndTriggerNAError();
					}
					else
					{
						printCrossPromoLogs(TAG, "----displayJSCallFinished displaying = TRUE");
						
						// on every valid screen open callback
						callTrackingCallBack("open://");
						
						// dispatch the opened callback
						
						switch (m_contentType)
						{
							case CPContentTypes_MOREGAMES :
								moreGamesOpenedCallback(m_moreGamesID);
								break;
								
							case CPContentTypes_INTERSTITIAL :
								interstitialOpenedCallback(m_interstitialID);
								break;
								
							case CPContentTypes_BANNER :
								bannerOpenedCallback(m_bannerID);
								break;
								
							default :
								break;
						}
					}
	    		} 
	    		catch (JSONException e) 
	    		{
	    			printCrossPromoLogs(TAG, "---- displayJSCallFinished: error try: " + e.getMessage());
	    			printCrossPromoLogs(TAG, "---- displayJSCallFinished: error try: " + e.getStackTrace());

	    			printCrossPromoLogs(TAG, "----displayJSCallFinished nothing to DISPLAY => GO an remove webView via removeWebview(contentType) function");

					setComputingDisplayToFalse("displayJSCallFinished  exception 2");
					removeWebViewAndTriggerNAError();
	    		}
			}
			else
			{
				printCrossPromoLogs(TAG, "----displayJSCallFinished we DON`T HAVE a JSON Object parsed");

				printCrossPromoLogs(TAG, "----displayJSCallFinished nothing to DISPLAY => GO an remove webView via removeWebview(contentType) function");
				
				setComputingDisplayToFalse("displayJSCallFinished exception 3");
				removeWebViewAndTriggerNAError();
			}
		}
		
		// everything was finished with either exc or normal display
		setComputingDisplayToFalse("displayJSCallFinished Finished -> something displayed");
	} 
	/**
	 * Asks the external page to run goBackToPreviousVideo() and pass its result to
	 * MyHandler.getNavigationHistory. The call is posted to the external view's queue, and a
	 * NullPointerException from a missing external view is only logged.
	 */
	public void getPlayerHistoryFromJS()
	{
		printCrossPromoLogs(TAG, "----MyActivity.getPlayerHistoryFromJS is called");
		
		try  
    	{
			m_externalView.post(new Runnable() 
            {
                @Override
                public void run()
                {
                	m_externalView.loadUrl("javascript:window.MyHandler.getNavigationHistory(goBackToPreviousVideo());");
                }
			});
        }
    	catch (NullPointerException e)
        {
    		printCrossPromoLogs(TAG, "----MyActivity.callJavascriptFunction Catch");      
    		printCrossPromoLogs(TAG, "----MyActivity.callJavascriptFunction Catch Message:" + e.getMessage() );      	
    		printCrossPromoLogs(TAG, "----MyActivity.callJavascriptFunction Catch StackTrace:" +  e.getStackTrace());
    	}
	} 
	
	public void getPlayerHistoryFromJSFinished(String val)
	{
		printCrossPromoLogs(TAG, "----getPlayerHistoryFromJSFinished MyActivity.javascriptCallFinished is called : " + val);
		
		logAsNiceContenteType("javascriptCallFinished");
		
		// Only the answer "false" with an external view open leads to action: the external view
		// steps back in its history or, at its first page, closes everything.
		if (m_externalView != null && val.equals("false"))
		{
			if (m_externalView.canGoBack())
			{
				printCrossPromoLogs(TAG, "----getPlayerHistoryFromJSFinished m_externalView: BACK url do");
				printCrossPromoLogs(TAG, "----getPlayerHistoryFromJSFinished m_externalView: getUrl = " + m_externalView.getUrl());
				printCrossPromoLogs(TAG, "----getPlayerHistoryFromJSFinished m_externalView: getOriginalUrl = " + m_externalView.getOriginalUrl());

				m_externalView.goBack();
			} 
			else 
			{
				printCrossPromoLogs(TAG, "----getPlayerHistoryFromJSFinished m_externalView: BACK url last level exit");
				removeWebViewAndTriggerClosedCallBack();
			}
		}
	} 	
	
	/**
	 * Parses the content-check answer. Example for type 2:
	 * {"cpedata":"{}","isThereContentToDisplay":true,"transparent":"1","width":"80","height":"50","position":"18","InterstitialID":"7"}
	 * stores cpedata, sets 80%, 50% and position 18, sets the interstitial ID to "7" and returns
	 * true.
	 */
	private boolean SetWebViewParams(String response)
	{
		JSONObject jObj = null;
		boolean isThereContentToDisplay = false;
		
		logAsNiceContenteType("SetWebViewParams");

		// The literal "false" means no content and is not parsed or stored.
		if (response.equalsIgnoreCase("false"))
		{
			logAsNiceContenteType("SetWebViewParams receive FALSE");
			return false;
		}
		
		try 
		{
            printCrossPromoLogs(TAG, "---- SetWebViewParams: try to parse from string: " + response);

			jObj = new JSONObject(response);
        } 
		catch (JSONException e) 
        {
			e.printStackTrace();

            printCrossPromoLogs(TAG, "---- SetWebViewParams: error try to parse from string: " + e.getMessage());
			printCrossPromoLogs(TAG, "---- SetWebViewParams: error try to parse from string: " + e.getStackTrace());

        }
		
		if (jObj != null)
		{
    		try 
    		{
    			printCrossPromoLogs(TAG, "---- SetWebViewParams: try to set values from JSon: for m_contentType =  " + m_contentType + " =====>>> " + jObj.toString());

                m_cpedata = jObj.getString("cpedata");

				// The Shared Preferences for this app
				SharedPreferences settings = m_context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

				// We need an Editor object to make preference changes.
				SharedPreferences.Editor editor = settings.edit();
                editor.putString(CPEDataKey, m_cpedata);

				// Commit the edits!
				editor.commit();
                
    			// Keys are read in order and fields are assigned as they are read. A missing key
    			// throws JSONException and returns the flag read so far, so a missing "position"
    			// still returns true with width and height already changed.
    			isThereContentToDisplay = jObj.getBoolean("isThereContentToDisplay");
    			
    			if (isThereContentToDisplay)
    			{
    				m_strTransparencyFromHtml 	= jObj.getString("transparent");
    				m_strWidthFromHtml 			= jObj.getString("width");
    				m_strHeightFromHtml 		= jObj.getString("height");
    				m_strPositionFromHtml 		= jObj.getString("position");


	    			// Only the current type's ID key is required and updated; the other two IDs
	    			// keep their earlier values.
	    			if (m_contentType == CPContentTypes_MOREGAMES)
	    			{
	    				m_moreGamesID = jObj.getString("MoreGamesID");
						printCrossPromoLogs(TAG, "---- SetWebViewParams: CPContentTypes_MOREGAMES");
	    			}
	    			else if (m_contentType == CPContentTypes_INTERSTITIAL)
	    			{
	    				m_interstitialID = jObj.getString("InterstitialID");
						printCrossPromoLogs(TAG, "---- SetWebViewParams: CPContentTypes_INTERSTITIAL");
	    			}
	    			else if (m_contentType == CPContentTypes_BANNER)
	    			{
	    				m_bannerID = jObj.getString("BannerID");
						printCrossPromoLogs(TAG, "---- SetWebViewParams: CPContentTypes_BANNER");
	    			}
					
					printCrossPromoLogs(TAG, "---- SetWebViewParams: Json Parsed is :" + m_strTransparencyFromHtml + ":" + 
							m_strWidthFromHtml + ":" + m_strHeightFromHtml + ":" + m_strPositionFromHtml);
					printCrossPromoLogs(TAG, "---- SetWebViewParams: Json Parsed is :" + m_moreGamesID + ":" + 
							m_interstitialID + ":" + m_bannerID);
					printCrossPromoLogs(TAG, "---- SetWebViewParams: Json Parsed is : m_cpedata = " + m_cpedata);
    			}
    			
    			return isThereContentToDisplay;
    		} 
    		catch (JSONException e) 
    		{
    			printCrossPromoLogs(TAG, "---- SetWebViewParams: error try: " + e.getMessage());
    			printCrossPromoLogs(TAG, "---- SetWebViewParams: error try: " + e.getStackTrace());

    			return isThereContentToDisplay;
    		}
		}
		else
		{
			logAsNiceContenteType("SetWebViewParams couldn`t PARSE THE JSON RECEIVED: =>>> " + response);
			return isThereContentToDisplay;
		}
	}
	
	/**
	 * Returns whether the current type's HTML file exists and, when it does, starts the
	 * asynchronous fetch before returning. An unknown type returns false without starting
	 * anything.
	 */
	public boolean CheckHtmlContent(int value)
	{
		boolean retValue = false;

		printCrossPromoLogs(TAG, "----JNI CheckHtmlContent value_ = :" + value);

		logAsNiceContenteType("JAVA -> CheckHtmlContent");

		switch (value) 
		{
			case CrossPromoNative.CPContentTypes_MOREGAMES : // MOREGAMES
		    	printCrossPromoLogs(TAG, "----JNI CheckHtmlContent file for CPContentTypes_MOREGAMES:" + m_moreGamesfilePath);
		    	retValue = isFileExists(m_moreGamesfilePath);
		    	if (retValue)
		    		fetchWebviewParams(CrossPromoNative.CPContentTypes_MOREGAMES);
				break;

			case CrossPromoNative.CPContentTypes_INTERSTITIAL : // INTERSTITIAL
		    	printCrossPromoLogs(TAG, "----JNI CheckHtmlContent file for CPContentTypes_INTERSTITIAL:" + m_interstitialfilePath);
		    	retValue = isFileExists(m_interstitialfilePath);
		    	if (retValue)
		    		fetchWebviewParams(CrossPromoNative.CPContentTypes_INTERSTITIAL);
				break;

			case CrossPromoNative.CPContentTypes_BANNER : // BANNER
		    	printCrossPromoLogs(TAG, "----JNI CheckHtmlContent file for CPContentTypes_BANNER:" + m_bannerfilePath);
		    	retValue = isFileExists(m_bannerfilePath);
		    	if (retValue)
		    		fetchWebviewParams(CrossPromoNative.CPContentTypes_BANNER);
				
				break;
		}
		
	    return retValue;
	}

	private static Date ConvertToDate(String dateString)
	{
	    SimpleDateFormat dt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);

	    dt.setTimeZone(TimeZone.getTimeZone("GMT"));

	    printCrossPromoLogs(TAG, "---- DateTimeCheck ConvertToDate from String - dateString: " + dateString);
	    printCrossPromoLogs(TAG, "---- DateTimeCheck ConvertToDate from String - TimeZone: " + dt.getTimeZone());


	    Date convertedDate = new Date();
	    printCrossPromoLogs(TAG, "---- DateTimeCheck ConvertToDate Date convertedDate = : " + convertedDate);

		try 
	    {
			printCrossPromoLogs(TAG, "---- DateTimeCheck ConvertToDate TRY parse dateString [" + dateString + "] with format [EEE, dd MMM yyyy HH:mm:ss zzz] ");

			convertedDate = dt.parse(dateString);
			printCrossPromoLogs(TAG, "---- DateTimeCheck ConvertToDate: converted - " + convertedDate);
			printCrossPromoLogs(TAG, "---- DateTimeCheck ConvertToDate: converted & parsed " + dt.format(convertedDate));
	    }
		catch (ParseException e) 
	    {
			printCrossPromoLogs(TAG, "---- DateTimeCheck ConvertToDate: error try parse dateString [" + dateString + "] with format [EEE, dd MMM yyyy HH:mm:ss zzz]: " + e.getMessage());


			SimpleDateFormat dt1 = new SimpleDateFormat("dd MMM yyyy HH:mm:ss zzz", Locale.US);
			dt1.setTimeZone(TimeZone.getTimeZone("GMT"));

			try
			{
				printCrossPromoLogs(TAG, "---- DateTimeCheck ConvertToDate: TRY parse dateString [" + dateString + "] with format [dd MMM yyyy HH:mm:ss zzz]");

				convertedDate = dt1.parse(dateString);

			} 
			catch (ParseException e2) 
			{
				printCrossPromoLogs(TAG, "---- DateTimeCheck ConvertToDate from String: error try parse dateString withFormat [dd MMM yyyy HH:mm:ss zzz]: " + e2.getMessage());
			}
	    }

		printCrossPromoLogs(TAG, "---- DateTimeCheck ConvertToDate RETURN from String: " + convertedDate);

		return convertedDate;
	}

	/**
	 * Stores the server date string unparsed under package + ".datetime"; IsNewDataAvailable reads
	 * it back and compares it with the next server date.
	 */
	public void SetFileModificationTime(String strServerDate)
	{
		printCrossPromoLogs(TAG, "----JNI DateTimeCheck SetFileModificationTime strServerDate = " + strServerDate );


		String dateTimeKey = m_packageName + ".datetime";

		// The preferences for this app
		SharedPreferences settings = m_context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);


		// We need an Editor object to make preference changes.
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(dateTimeKey, strServerDate);

		// Commit the edits!
		editor.commit();

		printCrossPromoLogs(TAG, "----JNI DateTimeCheck Setting Preferences to dateTimeKey: " + dateTimeKey + " == " + strServerDate);
	}


	/**
	 * Joins the lines without their line terminators, so "a\nb" becomes "ab". On a read error it
	 * returns what was read so far.
	 */
	public String convertStreamToString(java.io.InputStream is)
	{

		printCrossPromoLogs(TAG, "----JNI convertStreamToString");
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			printCrossPromoLogs(TAG, "----JNI convertStreamToString try{}");
			while ((line = reader.readLine()) != null) 
			{
				printCrossPromoLogs(TAG, "----JNI convertStreamToString readLine = " + line);
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();

			printCrossPromoLogs(TAG, "----JNI convertStreamToString try{} -> catch");

			return sb.toString();
		}

		try {
			reader.close();
		} catch (IOException e) {

			printCrossPromoLogs(TAG, "----JNI convertStreamToString try{close reader} -> catch");

			e.printStackTrace();
		}

		return sb.toString();
	}
	public String getStringFromFile(String filePath)
	{
		File fl = new File(filePath);

		printCrossPromoLogs(TAG, "----JNI getStringFromFile readLine = " + filePath);


		// A missing or empty file returns null instead of an empty string; callers must check for
		// null.
		if(!fl.exists() || fl.length() < 1)
		{
			printCrossPromoLogs(TAG, "----JNI getStringFromFile file at " + filePath + " don`t exists or length is < 1");

			return null;
		}

		String ret = null;
		try {
			printCrossPromoLogs(TAG, "----JNI getStringFromFile try");

			FileInputStream fin = new FileInputStream(fl);
			ret = convertStreamToString(fin);
			//Make sure you close all streams.
			fin.close();
		} catch (FileNotFoundException e) {
			printCrossPromoLogs(TAG, "----JNI getStringFromFile NOT FOUND = " + filePath);
        }
		catch (Exception e)
		{
            printCrossPromoLogs(TAG, "----JNI getStringFromFile can`t do fin.close() ");
        }

		return ret;
	}

	/**
	 * Returns the "filesize" integer from the server-info JSON file. A missing file, unreadable
	 * JSON, an empty object or a missing key all return 0.
	 */
	public Integer getZipSizeOnServer(String filePath)
	{
		printCrossPromoLogs(TAG, "----JNI getZipSizeOnServer");

		JSONObject tempContent = readCurrentPromotionInfosFromJSONFile(filePath);
		boolean isConvertedToValidJson = true;

		// missing or unreadable file
		if (tempContent == null)
		{
			return 0;
		}

		if (tempContent.length() <= 0)
		{
			isConvertedToValidJson = false;
			printCrossPromoLogs(TAG, "----JNI getZipSizeOnServer tempContent.lenght() <= 0");

		}

		Integer size = 0;

		if (isConvertedToValidJson)
		{
			printCrossPromoLogs(TAG, "----JNI getZipSizeOnServer isConvertedToJson:" + tempContent.toString());

			try
			{
				size = tempContent.getInt("filesize");
				printCrossPromoLogs(TAG, "----JNI getZipSizeOnServer isConvertedToJson try to get the filesize");

			}
			catch(JSONException e)
			{
				printCrossPromoLogs(TAG, "----JNI getZipSizeOnServer KEY filename NOT FOUND!!! ");

			}
		}
		else
		{
			printCrossPromoLogs(TAG, "----JNI getZipSizeOnServer not ConvertedToJSON :" + tempContent.toString());
		}

		return size;
	}

	/**
	 * Returns the "filename" value from the server-info JSON file. Any missing file, bad JSON,
	 * empty object or missing key gives "".
	 */
	public String getZipDownloadURL(String filePath)
	{
		printCrossPromoLogs(TAG, "----JNI getZipDownloadURL");

		JSONObject tempContent = readCurrentPromotionInfosFromJSONFile(filePath);

		boolean isConvertedToValidJson = true;
        String url = "";

        if (tempContent != null)
        {
            if (tempContent.length() <= 0)
            {
                isConvertedToValidJson = false;
                printCrossPromoLogs(TAG, "----JNI getZipDownloadURL tempContent.lenght() <= 0");
            }

            if (isConvertedToValidJson) {
                printCrossPromoLogs(TAG, "----JNI getZipDownloadURL isConvertedToJson:" + tempContent.toString());

                try {
                    url = tempContent.getString("filename");
                    printCrossPromoLogs(TAG, "----JNI getZipDownloadURL isConvertedToJson try to get the filename");

                } catch (JSONException e) {
                    printCrossPromoLogs(TAG, "----JNI getZipDownloadURL KEY filename NOT FOUND!!! ");
                }
            } else {
                printCrossPromoLogs(TAG, "----JNI getZipDownloadURL not ConvertedToJSON :" + tempContent.toString());
            }
        }

		return url;
	}

    /**
     * Saves the URL of the downloaded package under package + ".lastURL" so that shouldDownload
     * can compare with it; an empty URL is not saved.
     */
    public void updateZipDownloadURL(String url)
    {
        printCrossPromoLogs(TAG, "----JNI updateZipDownloadURL with URL = " + url);

        if (!url.isEmpty())
        {
            printCrossPromoLogs(TAG, "----JNI updateZipDownloadURL: URL not EMPTY -> go and save it");


            SharedPreferences prefs = m_context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            String lastURLKey = m_packageName + ".lastURL";
            editor.putString(lastURLKey, url);
            editor.commit();
        }
        else
        {
            printCrossPromoLogs(TAG, "----JNI updateZipDownloadURL: URL IS EMPTY");
        }

    }


	/**
	 * Reads a file and parses it as a JSON object. It returns null for a missing or empty file and
	 * for text that is not a JSON object; callers treat null as missing.
	 */
	private JSONObject readCurrentPromotionInfosFromJSONFile(String filePath)
	{
		printCrossPromoLogs(TAG, "----JNI readCurrentPromotionInfosFromJSONFile with filePath = " + filePath);

		File file = new File(filePath);

		JSONObject jsonObject = null;

		if(file.exists() && file.length() >= 1)
		{
			printCrossPromoLogs(TAG, "----JNI readCurrentPromotionInfosFromJSONFile file.exists() with length = " + file.length());


            String serverResponse = "";

            try {
                serverResponse = getStringFromFile(filePath);
                printCrossPromoLogs(TAG, "----JNI readCurrentPromotionInfosFromJSONFile RAW File content: " + serverResponse);

            } catch (Exception e) {
                printCrossPromoLogs(TAG, "----JNI readCurrentPromotionInfosFromJSONFile ERROR on try { read serverResponse }");

                e.printStackTrace();
                return jsonObject; // return NULL
            }

            try {
                jsonObject = new JSONObject(serverResponse);

                if (jsonObject.length() <= 0) {

                    printCrossPromoLogs(TAG, "----JNI readCurrentPromotionInfosFromJSONFile tempContent.lenght() <= 0");
                } else {
                    printCrossPromoLogs(TAG, "----JNI readCurrentPromotionInfosFromJSONFile TRY parse serverResponse TO JSON: " + jsonObject.toString());
                }

                printCrossPromoLogs(TAG, "----JNI readCurrentPromotionInfosFromJSONFile return jsonObject on TRY ");
            } catch (JSONException e) {
                e.printStackTrace();
                printCrossPromoLogs(TAG, "----JNI readCurrentPromotionInfosFromJSONFile catch (JSONException e) Invalid Value for serverResponse: " + serverResponse);

            }

        }
		else
		{
			printCrossPromoLogs(TAG, "----JNI readCurrentPromotionInfosFromJSONFile !file.exists() || file.length() [ " + file.length() + " < 1");
		}

		return jsonObject;
	}

    /**
     * Download only when the server file names a URL that differs from the last saved one.
     * Example: with saved "a.zip", a server value of "b.zip" gives true, "a.zip" gives false, and
     * "" gives false.
     */
    public boolean shouldDownload(String filePath)
    {
        printCrossPromoLogs(TAG, "----JNI shouldDownload with filePath = " + filePath);


        String url = getZipDownloadURL(filePath);

        SharedPreferences prefs = m_context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String lastURLKey = this.m_packageName + ".lastURL";
        String lastURLinfo = prefs.getString(lastURLKey, "");

        printCrossPromoLogs(TAG, "----JNI shouldDownload serverURL.isEmpty() compare url [ " + url + " ] WITH lastURLinfo [ " + lastURLinfo + " ]");

        return !url.isEmpty() && !url.equals(lastURLinfo);
    }

	/**
	 * With no saved date, it always reports new data. Otherwise it is true only when the saved
	 * date is strictly earlier than the server date; an unparsable server string counts as the
	 * current time.
	 */
	public boolean IsNewDataAvailable(String strServerDate)
	{
		Date serverFileDate = ConvertToDate(strServerDate);

		printCrossPromoLogs(TAG, "----JNI DateTimeCheck IsNewDataAvailable strServerDate = " + strServerDate );
		printCrossPromoLogs(TAG, "----JNI DateTimeCheck IsNewDataAvailable ConvertToDate(strServerDate) = " + serverFileDate );

		SharedPreferences prefs = m_context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String dateTimeKey = this.m_packageName + ".datetime";

		String lastModifiedInfo = prefs.getString(dateTimeKey, "");


		boolean isNewer;

		printCrossPromoLogs(TAG, "----JNI DateTimeCheck IsNewDataAvailable lastModifiedInfo:" + lastModifiedInfo);

        if(lastModifiedInfo.isEmpty())
		{
			printCrossPromoLogs(TAG, "----JNI DateTimeCheck IsNewDataAvailable lastModifiedInfo is EMPTY =>>>> RETURN TRUE");
			isNewer = true;
		}
		else
		{
			Date lastModifiedDate = ConvertToDate(lastModifiedInfo);
			printCrossPromoLogs(TAG, "----JNI DateTimeCheck IsNewDataAvailable lastModifiedInfo is NOT EMPTY => go and compare");
			printCrossPromoLogs(TAG, "----JNI DateTimeCheck IsNewDataAvailable lastModifiedInfo ConvertToDate(lastModifiedInfo) = " + lastModifiedDate);

			isNewer = lastModifiedDate.before(serverFileDate);
		}

        return isNewer;
	}
	
	public boolean isFileExists(String filePath)
	{
	    File file = new File(filePath);
	    return file.exists();
	}

	public String getFilePath() 
	{
        File filePath = m_context.getExternalFilesDir(null);

        printCrossPromoLogs(TAG, "----JNI getFilePath filePath:" + filePath);

		if (!filePath.exists()) 
		{
			filePath.mkdirs();
		}
        
        m_filePath  		 	= filePath.toString();
        m_datafilePath			= "file://" + m_filePath + "/data/";
        m_moreGamesfilePath 	= m_filePath + "/data/moregames.html";
    	m_interstitialfilePath  = m_filePath + "/data/interstitial.html";
    	m_bannerfilePath 		= m_filePath + "/data/banner.html";
	    	
		return m_filePath;
	}


	/**
	 * Called only through resumeDownload, which catches UnsatisfiedLinkError.
	 */
	public native static void resumeDownloadNative();

	/**
	 * Builds the request URL from the fixed base, the URL-encoded game code and the raw language
	 * and country. Example: "my game" with "en" and "US" gives the base +
	 * "my+game&language=en&country=US", since URLEncoder writes a space as '+'.
	 */
	public String nativeGetURLParams(String gameCode)
	{
		printCrossPromoLogs(TAG, "----nativeGetURLParams");
		printCrossPromoLogs(TAG, "----nativeGetURLParams will RETURN: --- &language=" + m_language + "&country=" + m_country + "&product=" + gameCode + " --- ");

		String globalURL = "https://cp-mob.example/?product=";

		String gameCodeEncoded = "";

		try {
			printCrossPromoLogs(TAG, "----nativeGetURLParams try to URLEncode gameCode");

			gameCodeEncoded = URLEncoder.encode(gameCode, "utf-8");

		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			printCrossPromoLogs(TAG, "----nativeGetURLParams ERROR on try to URLEncode gameCode -> go and use the passed one");

			// if catched the OK will be the passed param
			gameCodeEncoded = gameCode;
		}

		globalURL += gameCodeEncoded;

		String returnedURLParams = "";

		returnedURLParams += "&language=" ;
		returnedURLParams += m_language;
		returnedURLParams += "&country=";
		returnedURLParams += m_country;

		globalURL += returnedURLParams;

		return globalURL;
	}

	/**
	 * Must run before any display or storage call. It stores the Activity and application context,
	 * picks the store, reads OS, locale, device, density, screen size and rotation, and sets the
	 * game parameters.
	 */
	public void SetActivity(final Activity currentActivity, String store, String appName, String appVersion, String gameParam)
	{
		printCrossPromoLogs(TAG, "----SetActivity JAVA");

		m_currentActivity = currentActivity;

		m_context = m_currentActivity.getApplicationContext();

        m_packageName   = m_currentActivity.getPackageName();

		// On a device whose manufacturer is amazon, the store is forced to "AMAZON" whatever store
		// name was passed; elsewhere the passed name is used as given.
		if (android.os.Build.MANUFACTURER.equalsIgnoreCase("amazon") && !(store.equalsIgnoreCase("amazon")))
		{
			m_store = "AMAZON";
		}
		else
		{
			m_store = store;
		}

		printCrossPromoLogs(TAG, "----SetActivity: m_store :" + m_store);

		m_osVersion = android.os.Build.VERSION.RELEASE;
		
		StringTokenizer st = new StringTokenizer(m_osVersion, ".");
		// Keeps only the major and minor version: "4.4.2" becomes "4.4" and "10" stays "10".
		m_osVersion = st.nextToken() + (st.hasMoreTokens() ? "." + st.nextToken() : "");

		printCrossPromoLogs(TAG, "----SetActivity: m_osVersion :" + m_osVersion);

		m_language = m_context.getResources().getConfiguration().locale.getLanguage();

		printCrossPromoLogs(TAG, "----SetActivity: m_language :" + m_language);

		m_country = m_context.getResources().getConfiguration().locale.getCountry();

		printCrossPromoLogs(TAG, "----SetActivity: m_country :" + m_country);

		m_appName = appName;
		m_appVersion = appVersion;

		m_device = android.os.Build.MODEL;

		printCrossPromoLogs(TAG, "----SetActivity: m_device :" + m_device);

		DisplayMetrics metrics = new DisplayMetrics();

		WindowManager wm = (WindowManager)m_context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);


		if (metrics != null)
		{
			m_dpi = metrics.densityDpi;

			printCrossPromoLogs(TAG, "----SetActivity: m_dpi :" + m_dpi);

		}

		m_width = m_currentActivity.getWindow().getDecorView().getWidth();

		printCrossPromoLogs(TAG, "----SetActivity: m_width :" + m_width);

		m_height = m_currentActivity.getWindow().getDecorView().getHeight();

		printCrossPromoLogs(TAG, "----SetActivity: m_height :" + m_height);

		// The decor view measures 0 before its first layout, so the visible display frame is used
		// as the size in that case.
		if (m_width == 0 || m_height == 0)
        {
            Rect m_windowSize = new Rect();
            m_currentActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(m_windowSize);

            printCrossPromoLogs(TAG, "----SetActivity: m_width & m_height from m_windowSize = " + m_windowSize.toString());

            m_width = Math.abs(m_windowSize.width());
            m_height = Math.abs(m_windowSize.height());

        }

		Display d = wm.getDefaultDisplay();
		m_orientation = d.getRotation();

		printCrossPromoLogs(TAG, "----SetActivity: Before setGameParam:" + gameParam);


        setGameParamNative(gameParam);


		printCrossPromoLogs(TAG, "----SetActivity: m_orientation :" + m_orientation);

	}

    /**
     * Parses gameParam as a JSON object and keeps it only if it has at least one key. "{}" and
     * invalid text leave the previous value, which may still be null.
     */
    public void setGameParamNative(String gameParam)
    {
        if (m_gameParam != null)
        {
            printCrossPromoLogs(TAG, "----Inside setGameParamNative :" + m_gameParam.toString());
        }
        else
        {
            printCrossPromoLogs(TAG, "----Inside setGameParamNative : NULL -> on enter");
        }

        JSONObject gameParamTemp = null;
        boolean isConvertedToJson = true;

        try
        {
            gameParamTemp = new JSONObject(gameParam);


            if (gameParamTemp.length() <= 0)
            {
                isConvertedToJson = false;

                printCrossPromoLogs(TAG, "----setGameParamNative->m_gameParam : m_videoLength is zero");
            }
        }
        catch(JSONException e)
        {
            isConvertedToJson = false;
            e.printStackTrace();

            printCrossPromoLogs(TAG, "----setGameParamNative->m_gameParam : Invalid Value");
        }

        if (isConvertedToJson)
        {
            m_gameParam = gameParamTemp;

            printCrossPromoLogs(TAG, "----setGameParamNative->m_gameParam :" + m_gameParam.toString());
        }

    }

	/**
	 * Removes the whole data folder, including the folder itself; getFilePath must have set
	 * m_filePath first.
	 */
	public void deleteOldData()
	{
		String filePath = m_filePath + "/data/";
		File fileDir = new File(filePath);

		printCrossPromoLogs(TAG, "----Inside deleteOldData path:" + filePath);
		
		deleteDirectory(fileDir);
	}

    public void deleteOldTmpData()
    {
        String filePath = m_filePath + "/tmp/";
        File fileDir = new File(filePath);

        printCrossPromoLogs(TAG, "----Inside deleteOldTmpData path:" + filePath);

        deleteDirectory(fileDir);
    }

	
	// Recursively deletes all the files and directories from the given
	// directory.
	public boolean deleteDirectory(File path)
	{
		// Recurses into subfolders before the folder is deleted, because a folder can be deleted
		// only once it is empty.
		if (path.exists())
		{
			File[] files = path.listFiles();
			// listFiles returns null when the path is not a readable folder; that case returns
			// true without deleting the path itself.
			if (files == null)
			{
				return true;
			}
			for (int i = 0; i < files.length; i++)
			{
				if (files[i].isDirectory())
				{
					deleteDirectory(files[i]);
				}
				else
				{
					files[i].delete();
				}
			}
		}
		// Returns whether the path itself was deleted, so a path that did not exist returns false.
		return (path.delete());
	}
	
	
	/**
	 * Deletes a single file. It returns false when the file does not exist or cannot be deleted.
	 */
	public boolean deleteZipfile(String filePath)
    {
        boolean isDeleted = false;
        File file = new File(filePath);

        printCrossPromoLogs(TAG, "----deleteZipfile with filePath = " + filePath);

        if(file.exists())
        {
            printCrossPromoLogs(TAG, "----deleteZipfile if(file.exists()) ");

            isDeleted = file.delete();
        }
        else
        {
            printCrossPromoLogs(TAG, "----deleteZipfile !if(file.exists()) ");

            isDeleted = false;
        }

        printCrossPromoLogs(TAG, "----deleteZipfile result:" + isDeleted);

        return isDeleted;
    }
	
    /**
     * Copies the bundled asset "data.zip" to destPath in 1 KB chunks. It returns true only if the
     * whole copy finished; any exception, such as a missing asset, returns false.
     */
    public boolean copyDefaultZip(String destPath)
    {
        boolean ret = false;

        printCrossPromoLogs(TAG, "----inside copyDefaultZip destPath:" + destPath);

        AssetManager assets = m_context.getResources().getAssets();
        try
        {

            InputStream in = assets.open("data.zip");

            if (in != null) {
                printCrossPromoLogs(TAG, "----copyDefaultZip found");
            }


            FileOutputStream out = new FileOutputStream(destPath);

            // copy in chunks
            byte [] buffer = new byte[1024];

            int read = 0;

            // read returns -1 at end of stream; only the bytes actually read are written, so the
            // last partial chunk is not padded.
            while((read = in.read(buffer))!= -1 )
            {
                out.write(buffer,0, read);
            }
            in.close();
            out.flush();
            out.close();

            ret = true;
        }
        catch (Exception e) {
            //Exception while writing file

            printCrossPromoLogs(TAG, "----copyDefaultZip failure:" + e.getLocalizedMessage());
            printCrossPromoLogs(TAG, "----copyDefaultZip failure e.stackMessage:" + e.getStackTrace());
        }

        return ret;
    }

	/**
	 * Converts seconds to milliseconds and starts a timer that calls fetchDataFromServer every
	 * interval, first after one full interval. Example: 600 seconds gives 600000 ms. Zero or
	 * negative seconds make scheduleAtFixedRate throw IllegalArgumentException.
	 */
	void SetUpdateTimeIntervalNative(int intervalInSecs)
	{
        printCrossPromoLogs(TAG, "----SetUpdateTimeIntervalNative :" + intervalInSecs);


        m_updateInterval = intervalInSecs*1000;
            

		TimerTask myTimerTask = new TimerTask() 
		{
			@Override
			public void run() 
			{
				printCrossPromoLogs(TAG, "----Timer Task");

				fetchDataFromServer();
			}
		};


		m_timer= new Timer();
		m_timer.scheduleAtFixedRate(myTimerTask, m_updateInterval, m_updateInterval);
	}

	/**
	 * Throttled fetch shared by the timer and fetchDataManuallyNative. Example: with a 600000 ms
	 * interval and the last fetch at T, a call at T+300000 is dropped, while a call at T+600000
	 * goes through and sets m_lastUpdate to now.
	 */
	public void fetchDataFromServer()
	{
		printCrossPromoLogs(TAG, "----Inside fetchDataFromServer -");

        long now = System.currentTimeMillis();
        if(m_lastUpdate != 0 && (now - m_lastUpdate) < m_updateInterval)
        {
            printCrossPromoLogs(TAG, "----Not long enough time passed since last update, delaying...");
            return;
        }
        
        fetchDataOnIntervalPassedNative();
        
        m_lastUpdate = now;
	}

	/**
	 * Manual requests pass through the same throttle, so one made too soon after the last fetch
	 * does nothing.
	 */
	public void fetchDataManuallyNative()
	{
		printCrossPromoLogs(TAG, "----Inside fetchDataManuallyNative -");

		fetchDataFromServer();
	}

	/**
	 * Calls the native resume and swallows UnsatisfiedLinkError, which is thrown when no native
	 * implementation is linked.
	 */
	public static void resumeDownload()
	{
		printCrossPromoLogs(TAG, "----Inside resumeDownload");

		try 
		{
			printCrossPromoLogs(TAG, "----On try call resumeDownloadNative()");

			resumeDownloadNative();
		}
		catch(UnsatisfiedLinkError e)
		{
			printCrossPromoLogs(TAG, "----Inside resumeDownload - catch UnsatisfiedLinkError ");
		}
	}


	@SuppressWarnings("deprecation")
	public long sd_card_free() 
	{
	    File path = Environment.getExternalStorageDirectory();
	    StatFs stat = new StatFs(path.getPath());
	    int availBlocks = stat.getAvailableBlocks();
	    int blockSize = stat.getBlockSize();
	    // Free bytes on external storage. The cast to long comes before the multiplication:
	    // 2,000,000 blocks of 4096 bytes give 8,192,000,000, which would overflow an int.
	    long free_memory = (long)availBlocks * blockSize;
		return free_memory;
    }

	/**
	 * True only when an active network exists and is connected. It reads the service through
	 * m_currentActivity, so SetActivity must run first.
	 */
	public static boolean hasNetworkConnection()
	{
		ConnectivityManager cm = (ConnectivityManager) CrossPromoNative.m_currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnected();
	}
	
	/**
	 * Every error type goes to the native popup callback; NET_NA only adds a log line.
	 */
	public void displayError(final int type)
	{
		printCrossPromoLogs(TAG, "----Inside displayError with " + String.valueOf(type));

		if (type == CPErrorType_NET_NA) 
		{
			printCrossPromoLogs(TAG, "----displayError: call connectivityIssueCallback" + String.valueOf(type));
		}
		
		// DISPLAY ON POPUP INSTEAD
		showErrorCallback(type);
	}

	/**
	 * Requires free space of at least twice the zip size plus 1 MiB. Example: a 10,000,000-byte
	 * zip needs 21,048,576 free bytes. A non-numeric size counts as 0, which requires only 1 MiB.
	 */
	public boolean checkSpaceAvailable(String str){
		printCrossPromoLogs(TAG, "----checkSpaceAvailable str:" + str + " end");

		long zipSize = 0;
		boolean retValue = false;
		try{
			zipSize = Long.parseLong(str);
			printCrossPromoLogs(TAG, "----checkSpaceAvailable zipSize:" + zipSize);

		}
		catch(NumberFormatException e)
		{
			printCrossPromoLogs(TAG, "----checkSpaceAvailable Exception:");

			e.printStackTrace();
		}
		
		
		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		int availBlocks = stat.getAvailableBlocks();
		int blockSize = stat.getBlockSize();
		long freeSpace = (long)availBlocks * blockSize;
		
		printCrossPromoLogs(TAG, "----checkSpaceAvailable space:" + freeSpace);

		
		if (freeSpace >= (2*zipSize)+(1024*1024))
		{
			retValue = true;
		}
		
		printCrossPromoLogs(TAG, "----checkSpaceAvailable Returning:" + retValue);

		return retValue;
	}

	/**
	 * Writes the current content type by name to the log; an unknown value is written as " ??? "
	 * followed by the number.
	 */
	public static void logAsNiceContenteType(String where)
	{
		String tmpName;

		if (m_contentType == CPContentTypes_MOREGAMES)
		{
			tmpName = "CPContentTypes_MOREGAMES";
		}
		else if (m_contentType == CPContentTypes_INTERSTITIAL)
		{
			tmpName = "CPContentTypes_INTERSTITIAL";
		}
		else if (m_contentType == CPContentTypes_BANNER)
		{
			tmpName = "CPContentTypes_BANNER";
		}
		else
		{
			tmpName = " ??? " + m_contentType;
		}

		printCrossPromoLogs(TAG, "----logAsNiceContenteType in " + where + " for " + m_contentType + " => CPContentTypes = " + tmpName );

	}

	/**
	 * The body is empty, so all log calls in this class discard their text and have only the cost
	 * of building the string.
	 */
	public static void printCrossPromoLogs(String TAG, String retStr)
	{
	}


	private void printCrossPromoLogs_LongMsg(String LongMsg) 
	{
	}
	
	/**
	 * Reads a raw resource as text with line terminators removed, as in convertStreamToString. It
	 * returns null on a read error after trying to close each reader.
	 */
	public static String readRawTextFile(Context ctx, int resId)
	{
		InputStream inputStream = ctx.getResources().openRawResource(resId);
		
		InputStreamReader inputreader = new InputStreamReader(inputStream);
		BufferedReader buffreader = new BufferedReader(inputreader);
		
		StringBuilder text = new StringBuilder();
		
		try {
		String line;
		
		while (( line = buffreader.readLine()) != null)
		{
			text.append(line);
		}
		
		buffreader.close();
		buffreader = null;
		inputreader.close();
		inputreader = null;
	    inputStream.close();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			
			try 
			{
				buffreader.close();
			} 
			catch (IOException e1) 
			{
				e1.printStackTrace();
			}
			
			try 
			{
				inputreader.close();
			} 
			catch (IOException e1) 
			{
				e1.printStackTrace();
			}
			
			try 
			{
			    inputStream.close(); 
			} 
			catch (IOException e1) 
			{
				e1.printStackTrace();
			}
			
			return null;
		}
	
		return text.toString();	
	}
	
	/**
	 * Reads the current type's HTML file with each line ending in "\n", unlike getStringFromFile,
	 * which drops line ends. On any IOException, including a missing file, it returns whatever was
	 * read, possibly "".
	 */
	private String getCurrentHtmlContent()
	{
		logAsNiceContenteType("getCurrentHtmlContent");

		printCrossPromoLogs(TAG, "----getCurrentHtmlContent Start");

		final StringBuilder contentBuilder = new StringBuilder();

		try 
		{	
			printCrossPromoLogs(TAG, "----getCurrentHtmlContent in Try - try to read the html from file: " + getCurrentFilePath());

			BufferedReader in = new BufferedReader(new FileReader(getCurrentFilePath()));
			
	        String str;
	        while ( (str = in.readLine()) != null ) 
	        {
	            contentBuilder.append(str + "\n");
	        }

	        in.close();
	    } 
		catch (IOException e) 
		{
	    	printCrossPromoLogs(TAG, "----getCurrentHtmlContent Catch from Try:" + e.getMessage());
	    	printCrossPromoLogs(TAG, "----getCurrentHtmlContent Catch from Try:" + e.getStackTrace());
	    }

		printCrossPromoLogs(TAG, "----getCurrentHtmlContent END");
		return contentBuilder.toString();
	}
}
