/*
 * Acts as the app's shared client for its shop backend: it holds the context, the skin,
 * order-parse and auto-push data fetched from the server, and the device identifiers, and posts
 * requests through HttpClient. Every request URL is apiURL() plus an action string resource, and
 * every POST carries the shop key. Device tracking needs both the advertising ID from
 * instantiateAdId and the push token from startGCMService; each path calls trackDevice when it
 * finishes, and the guard there sends nothing until both are set. Fetch methods store parsed
 * replies in fields that the getters return, and getSkinInfo alone reports back through
 * InfoBaseCallback.
 */
package com.dranenix.dreamapp_android.infobase;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.iid.InstanceIDListenerService;
import com.dranenix.dreamapp_android.BuildConfig;
import com.dranenix.dreamapp_android.MainActivity;
import com.dranenix.dreamapp_android.R;
import com.dranenix.dreamapp_android.httpclient.HttpClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoBase {


    /**
     * Builds the redirect URL for a push: an event starting with "V2" swaps in the v2 redirect
     * action, and the push id is joined with "&", so key_idn 42 ends the URL with
     * "&p_push_idn=42". A null event throws NullPointerException at startsWith.
     */
    public String createRedirectURL(int key_idn, String event){
        String action = _context.getResources().getString(R.string.pushRedirect);
        if (event.startsWith("V2"))
        {
            action = _context.getResources().getString(R.string.v2_pushRedirect);
        }
        return  apiURL() + action + "&p_push_idn="+key_idn;
    }
    private static final String LOG_TAG = "InfoBase";
    /**
     * Created on the first sharedInstance call; later calls return this object whatever context
     * they pass.
     */
    private static InfoBase sharedInfoBase ;
    public static String KEY_DID_SEE_PUSH = "DID_SEE_PUSH_ID";
        /**
         * Static, so each constructor call replaces the context used by every instance, the shared
         * one included.
         */
        private static Context _context ;
    /**
     * Caches the phone number once and builds a listener that points back at this instance; the
     * listener field is static, so the InfoBase constructed last owns it.
     */
    public InfoBase (Context context)
    {
        _context = context;
        phoneNumber = getPhoneNumber();
        instanceIDListenerService = new MyInstanceIDListenerService();
        instanceIDListenerService.parentInfoBase = this;
    }

    /**
     * Used only as the host of the Play Services error dialog in checkPlayServices.
     */
    private MainActivity _mainActivity = null;
    public void setMainActivity(MainActivity ac)
    {
        _mainActivity = ac;
    }

    /**
     * Holds the "response" object of the skin reply, so readers go through getJSONObject("data")
     * for theme_color, shop_url and app_build_version_and.
     */
    protected JSONObject _skinInfo  = null;
    public JSONObject skinInfo()
    {
        return _skinInfo ;
    }

    /**
     * Set from "data" when the reply's success flag is true and cleared on false; a reply that
     * fails to parse leaves the previous value.
     */
    protected JSONObject _orderParseMap = null;
    public JSONObject orderParseMap() {
        return _orderParseMap;
    }


    /**
     * Same rules as _orderParseMap, but the data is an array.
     */
    protected JSONArray _autoPushUrlMap = null;
    public JSONArray autoPushUrlMap() {
        return _autoPushUrlMap;
    }

    /**
     * Created in startGCMService, or lazily in registerInBackground if that runs first.
     */
    private static GoogleCloudMessaging gcm = null;
    private static MyInstanceIDListenerService instanceIDListenerService = null;
    public static  String DEFAULT_THEME_COLOR = "#ffff6975";
    /**
     * Forces an opaque ARGB string: "#336699" loses its "#" and becomes "#ff336699". No skin yet,
     * a missing data object or theme_color key, or an empty value all give DEFAULT_THEME_COLOR.
     */
    public  String themeColor()
    {
        String theme_color = DEFAULT_THEME_COLOR;
        if(_skinInfo != null){
            try {
                theme_color = _skinInfo.getJSONObject("data").getString("theme_color");
            } catch (JSONException e) {
                e.printStackTrace();
                // The default already carries its alpha byte.
                return InfoBase.DEFAULT_THEME_COLOR;
            }
            if (theme_color != null && theme_color.length() > 0) {
                theme_color = theme_color.replace("#", "");
                return "#ff" + theme_color;
            }
        }
        return InfoBase.DEFAULT_THEME_COLOR;
    }

    public Boolean rotationAllowed = false;
    String SENDER_ID = "YOUR_GCM_SENDER_ID";
    protected String shopURL = null ;
    public String shopURL() { return shopURL ;  }

    /**
     * Enum.valueOf needs the resource string to match a constant name exactly, case included, or
     * it throws IllegalArgumentException.
     */
    public AllowLandscapeBehavior getAllowLandscapeBehavior() {
        return  AllowLandscapeBehavior.valueOf(_context.getString(R.string.allowLandscape));
    }

    /**
     * Same lookup as getAllowLandscapeBehavior, with the same exact-name rule.
     */
    public BackButtonBrowsingBehavior getBackButtonBrowsingBehavior() {
        return BackButtonBrowsingBehavior.valueOf(_context.getString(R.string.backButtonBrowsingBehavior));
    }
    public String shopKey() {
        return _context.getString(R.string.shopKey);
    }
    /**
     * Two-step lookup: the Vendor string names another string resource that holds the base URL, so
     * a Vendor value of "foo" reads R.string.foo. A Vendor value with no matching resource makes
     * getIdentifier return 0, and getString then throws Resources.NotFoundException.
     */
    public String apiURL() {
        String vend = vendor();
        return _context.getResources().getString(_context.getResources().getIdentifier(vend, "string", _context.getPackageName()));
    }
    public String vendor() {
        return  _context.getResources().getString(R.string.Vendor);
    }
    public String appName() {
        return  _context.getResources().getString(R.string.app_name);
    }
    protected ArrayList<SideMenuItem> _sideMenuItems = null;
    public ArrayList<SideMenuItem> sideMenuItems() { return  _sideMenuItems; }
    /**
     * Only the first call's context is kept for the shared instance; the argument is ignored once
     * it exists.
     */
    public   static InfoBase sharedInstance(Context context)
    {

        if ( sharedInfoBase == null ){
            sharedInfoBase = new InfoBase(context);
        }
        return  sharedInfoBase;
    }

    /**
     * adID and regid both start null, and trackDevice, sendVisited, logEntryEnding and
     * logAppActivity send nothing until both are set.
     */
    public String adID = null;
    public String regid = null;
    public String phoneNumber = null;
    public boolean deviceIsAdmin = false;
    String appName = "DA_Core";
    /**
     * Runs on an AsyncTask because getAdvertisingIdInfo blocks and cannot be called on the main
     * thread.
     */
    public void instantiateAdId()
    {
        AdIdGetter getter = new AdIdGetter();
        getter.execute();
    }
    private class AdIdGetter extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {


            // Without usable Play Services the task ends with adID still null, so none of the
            // guarded requests ever go out.
            if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(_context) == ConnectionResult.SUCCESS) {

                try {
                    AdvertisingIdClient.Info adInfo;

                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(_context);

                    adID = adInfo.getId();

                    // This sends tracking only if regid is already set; otherwise the GCM path
                    // sends it once its token arrives.
                    trackDevice();
                } catch (IOException e) {
                    // Unrecoverable error connecting to Google Play services (e.g.,
                    // the old version of the service doesn't support getting AdvertisingId).

                    e.printStackTrace();

                } catch (GooglePlayServicesNotAvailableException e) {
                    // Google Play services is not available entirely.

                    e.printStackTrace();

                } catch (GooglePlayServicesRepairableException e) {
                    // Encountered a recoverable error connecting to Google Play services.
                    e.printStackTrace();
                }
            }
            return null;
        }
    }
    /**
     * Generates a random install code once and keeps it in the "InfoBase" preferences file; later
     * calls return the stored value, so the id lasts until the app's data is cleared.
     */
    public String UUID() {
        SharedPreferences sharedPref = _context.getSharedPreferences("InfoBase", Context.MODE_PRIVATE );
        String retId = sharedPref.getString("UUID", null);
        if ( retId == null)
        {
            retId = java.util.UUID.randomUUID().toString();
            SharedPreferences.Editor editor = sharedPref.edit();
            // clear() wipes every other key in the "InfoBase" file before the UUID is written; the
            // GCM token lives in a separate file and is untouched.
            editor.clear();
            editor.putString("UUID", retId);
            editor.apply();
        }

        return  retId;
    }

    public int buildVersion() {

            return BuildConfig.VERSION_CODE ;

    }
    /**
     * True when the server's app_build_version_and is above this build's versionCode, so build 12
     * against store 15 gives true. Without skin info, or on a JSON error, the store value stays 0
     * and the result is false.
     */
    public boolean checkBuildVersion() {
        int appBuildVersion = buildVersion();
        int storeBuildVersion = 0;
        if ( _skinInfo != null) {
            try {
                storeBuildVersion = _skinInfo.getJSONObject("data").getInt("app_build_version_and");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return  ( appBuildVersion < storeBuildVersion );
    }



    /**
     * Reads the line number from TelephonyManager on every call; a null or empty value returns the
     * fixed default string instead, so callers never get null or "".
     */
    public String getPhoneNumber()
    {
        String mPhoneNumber = "";

        TelephonyManager tMgr = (TelephonyManager)_context.getSystemService(Context.TELEPHONY_SERVICE);
        mPhoneNumber = tMgr.getLine1Number();

        if ( mPhoneNumber == null )
        {
            return "010-0000-0001";
        }else if ( mPhoneNumber.length() <= 0 )
        {
            return "010-0000-0001";
        }

        return  mPhoneNumber;
    }


    /**
     * Receives the name of the finished method and its outcome; only getSkinInfo reports through
     * it here.
     */
    public interface InfoBaseCallback
        {
            public void onFunctionDone(String functionName, boolean success);
        }


    /**
     * Posts the shop key and install code, then refreshes _skinInfo, shopURL and the side menu
     * from the reply. The callback gets true only after every field has parsed; a JSONException
     * reports false.
     */
    public void getSkinInfo(final InfoBaseCallback infobaseCallback)
    {
        final HttpClient client = new HttpClient(_context);

        HttpClient.HttpClientCallback httpCallback =   new HttpClient.HttpClientCallback() {

            Boolean didSuccess = false;

            @Override
            public void onHttpClientFinished(String result) {
                Log.d(LOG_TAG, "getSkinInfo : " + result);

                if(result != null)
                {

                    try {

                        // _skinInfo is assigned before the rest is read, so a later JSONException
                        // leaves it holding the new reply while shopURL or the menu may still hold
                        // older values.
                        _skinInfo = client.parseJSONObject(result);

                        _skinInfo = _skinInfo.getJSONObject("response");


                        JSONObject data =  _skinInfo.getJSONObject("data");
                        String shop_url = data.getString("shop_url");
                        // An empty shop_url sets shopURL to null, so shopURL() reads an empty
                        // value back as null.
                        if ( shop_url != null && shop_url.length() > 0 )
                        {
                            shopURL = shop_url;
                        }else {
                            shopURL = null;
                        }

                        JSONArray sidemenu_items = data.getJSONArray("sidebar_components");
                        if ( sidemenu_items != null )
                        {
                            // The same list object is cleared and refilled, so a reference already
                            // taken from sideMenuItems() sees the new items.
                            if ( _sideMenuItems == null )
                                _sideMenuItems = new ArrayList<>();

                            _sideMenuItems.clear();
                            for ( int i = 0;i<sidemenu_items.length(); i++)
                            {
                                JSONObject jsonItem = sidemenu_items.getJSONObject(i);
                                if ( jsonItem != null ){
                                    // getString throws for a missing type, title or content, which
                                    // fails the whole skin parse rather than just skipping this
                                    // item.
                                    String type = jsonItem.getString("type");
                                    String title = jsonItem.getString("title");
                                    String content = jsonItem.getString("content");

                                    // Items of type iphone_appstore or inbox, in any letter case,
                                    // are left out of the menu.
                                    if (type.equalsIgnoreCase("iphone_appstore") || type.equalsIgnoreCase("inbox"))
                                        continue;

                                    SideMenuItem item = new SideMenuItem(type, title,content,jsonItem);
                                    _sideMenuItems.add(item);
                                }
                            }
                        }


                    }catch (JSONException e)
                    {
                        e.printStackTrace();
                        didSuccess = false;
                        infobaseCallback.onFunctionDone("getSkinInfo", didSuccess);
                        return;
                    }

                    didSuccess = true;
                    infobaseCallback.onFunctionDone("getSkinInfo", didSuccess);
                }

            }

            @Override
            public void onHttpClientFailed(String reason) {
                Log.e(LOG_TAG, "getSkinInfo Failed : "+ reason + "\n\n RETRYING.... after 3 secs " );
                didSuccess = false;

                // The retry sleeps 3 seconds on the callback's thread and then starts a fresh
                // request, yet this attempt still reports false afterwards, so a caller can
                // receive false once per failed try before a later true.
                try {
                    Thread.sleep(3000);
                    getSkinInfo(infobaseCallback);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }


                infobaseCallback.onFunctionDone("getSkinInfo", didSuccess);
            }
        };


        Map<String, String> nameValuePair = new HashMap<String, String>();
        nameValuePair.put("shop_key", shopKey());
        // Calling UUID() here creates the install code on first run if nothing else has.
        nameValuePair.put("install_code", UUID());
        String action = _context.getResources().getString(R.string.getSkinInfo);
        String url = apiURL() + action;


        client.postHttpData(url, httpCallback, nameValuePair);


    }



    /**
     * Posts the shop key; a reply whose success flag is true stores its data object, false stores
     * null. The outcome goes only into the field, and no callback is told.
     */
    public void getOrderParseMap()
    {
        final HttpClient client = new HttpClient(_context);
        HttpClient.HttpClientCallback httpCallback =   new HttpClient.HttpClientCallback() {
            Boolean didSuccess = false;
            @Override
            public void onHttpClientFinished(String result) {
                Log.d(LOG_TAG, "getOrderParseMap : " + result);
                if(result != null) {
                    didSuccess = true;

                    try {
                        JSONObject resp = new JSONObject(result);
                        resp = resp.getJSONObject("response");
                        boolean success = resp.getBoolean("success");
                        if ( success )
                        {
                            _orderParseMap = resp.getJSONObject("data");
                        }else
                        {
                            _orderParseMap = null;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }
            }

            @Override
            public void onHttpClientFailed(String reason) {
                // Each failure sleeps 5 seconds and then calls getOrderParseMap again, with no
                // retry limit, so it keeps trying until some response arrives.
                Log.e(LOG_TAG, "getOrderParseMap : " + reason);
                try {
                    Thread.sleep(5000);

                    Log.e(LOG_TAG, "getOrderParseMap : " + reason + " \n RETRYING..... ");
                    getOrderParseMap();

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };

        Map<String, String> nameValuePair = new HashMap<String, String>();
        nameValuePair.put("shop_key", shopKey());

        String action = _context.getResources().getString(R.string.getOrderParseMap);
        String url = apiURL() + action;


        client.postHttpData(url, httpCallback, nameValuePair);
    }

    /**
     * Same request and retry flow as getOrderParseMap, but the stored data is a JSON array.
     */
    public void getAutoPushUrlMap()
    {
        final HttpClient client = new HttpClient(_context);
        HttpClient.HttpClientCallback httpCallback =   new HttpClient.HttpClientCallback() {
            Boolean didSuccess = false;
            @Override
            public void onHttpClientFinished(String result) {
                Log.d(LOG_TAG, "getAutoPushUrlMap : " + result);
                if(result != null) {
                    didSuccess = true;

                    try {
                        JSONObject resp = new JSONObject(result);
                        resp = resp.getJSONObject("response");
                        boolean success = resp.getBoolean("success");
                        if ( success )
                        {
                            _autoPushUrlMap = resp.getJSONArray("data");
                        }else
                        {
                            _autoPushUrlMap = null;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }
            }

            @Override
            public void onHttpClientFailed(String reason) {
                // Retries every 5 seconds without a limit, like getOrderParseMap.
                Log.e(LOG_TAG, "getAutoPushUrlMap : " + reason);
                try {
                    Thread.sleep(5000);

                    Log.e(LOG_TAG, "getAutoPushUrlMap : " + reason + " \n RETRYING..... ");
                    getAutoPushUrlMap();

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };

        Map<String, String> nameValuePair = new HashMap<String, String>();
        nameValuePair.put("shop_key", shopKey());

        String action = _context.getResources().getString(R.string.getAutoPushUrlMap);
        String url = apiURL() + action;


        client.postHttpData(url, httpCallback, nameValuePair);
    }




    /**
     * sendVisited goes first and has the same guard, so both requests are sent together or not at
     * all. With adID or regid still null nothing is sent; whichever of the ad-ID and GCM paths
     * finishes second is the one whose call gets through.
     */
    public void trackDevice()
    {
        sendVisited();
        if (adID == null || regid == null ){
            return;
        }

        final HttpClient client = new HttpClient(_context);
        HttpClient.HttpClientCallback httpCallback =   new HttpClient.HttpClientCallback() {
            Boolean didSuccess = false;

            @Override
            public void onHttpClientFinished(String result) {
                Log.d(LOG_TAG, "trackDevice : " + result);
                if(result != null) {
                    didSuccess = true;


                }
            }

            @Override
            public void onHttpClientFailed(String reason) {
                Log.e(LOG_TAG, "trackDevice : " );
            }
        };

        // This default is sent only when the package lookup fails.
        String app_ver = "0.0.0.1";
        try {
            app_ver = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e1) {
            Log.v(LOG_TAG, e1.getMessage());
        }

        Map<String, String> nameValuePair = new HashMap<String, String>();
        nameValuePair.put("shop_key", shopKey());
        nameValuePair.put("device_code", adID);
        nameValuePair.put("install_code", UUID());
        nameValuePair.put("platform", "GCM");
        nameValuePair.put("push_token", regid);
        nameValuePair.put("app_version", app_ver);
        // Reads the number afresh here instead of using the phoneNumber field cached by the
        // constructor.
        nameValuePair.put("phone_no", getPhoneNumber() );

        String action = _context.getResources().getString(R.string.trackDevice);
        String url = apiURL() + action;


        client.postHttpData(url, httpCallback, nameValuePair);
    }

    /**
     * Posts shop key, advertising ID and platform; trackDevice calls it first, so every tracking
     * request also logs a visit.
     */
    public void sendVisited()
    {
        if (adID == null || regid == null ){
            return;
        }
        final HttpClient client = new HttpClient(_context);
        HttpClient.HttpClientCallback httpCallback =   new HttpClient.HttpClientCallback() {
            Boolean didSuccess = false;
            @Override
            public void onHttpClientFinished(String result) {
                Log.d(LOG_TAG, "sendVisited : " + result);
                if(result != null) {
                    didSuccess = true;
                }
            }

            @Override
            public void onHttpClientFailed(String reason) {
                Log.d(LOG_TAG, "sendVisited : "+reason);
            }
        };

        Map<String, String> nameValuePair = new HashMap<String, String>();
        nameValuePair.put("shop_key", shopKey());
        nameValuePair.put("device_code", adID);
        nameValuePair.put("platform", "GCM");

        String action = _context.getResources().getString(R.string.sendVisited);
        String url = apiURL() + action;


        client.postHttpData(url, httpCallback, nameValuePair);
    }

    /**
     * Has no adID guard, so device_code may be null if the advertising ID has not loaded yet.
     */
    public void pushContent(String push_idn, String event)
    {
        final HttpClient client = new HttpClient(_context);
        HttpClient.HttpClientCallback httpCallback =   new HttpClient.HttpClientCallback() {
            Boolean didSuccess = false;
            @Override
            public void onHttpClientFinished(String result) {
                Log.d(LOG_TAG, "pushContent : " + result);
                if(result != null) {
                    didSuccess = true;
                }
            }

            @Override
            public void onHttpClientFailed(String reason) {
                Log.d(LOG_TAG, "pushContent : " + reason);
            }
        };

        Map<String, String> nameValuePair = new HashMap<String, String>();
        nameValuePair.put("p_push_idn", push_idn);
        nameValuePair.put("device_code", adID);
        nameValuePair.put("platform", "GCM");
        nameValuePair.put("shop_key", shopKey()) ;

        // The "V2" prefix picks the v2 endpoint, the same rule createRedirectURL uses.
        String s = event.startsWith("V2") ? _context.getResources().getString(R.string.v2_pushContent) : _context.getResources().getString(R.string.pushContent);
        String url = apiURL()+ s;


        client.postHttpData(url, httpCallback, nameValuePair);
    }

    /**
     * Sends the shop key and advertising ID with the order's oid, amt, items and pg_source.
     */
    public void registerOrderInfo(JSONObject orderInfo)
    {
        final HttpClient client = new HttpClient(_context);
        HttpClient.HttpClientCallback httpCallback =   new HttpClient.HttpClientCallback() {
            Boolean didSuccess = false;
            @Override
            public void onHttpClientFinished(String result) {
                Log.d(LOG_TAG, "registerOrderInfo : " + result);
                if(result != null) {
                    didSuccess = true;
                }
            }

            @Override
            public void onHttpClientFailed(String reason) {
                Log.d(LOG_TAG, "registerOrderInfo : " + reason);
            }
        };

        Map<String, String> nameValuePair = new HashMap<String, String>();
        nameValuePair.put("shop_key", shopKey());
        nameValuePair.put("device_code", adID) ;

        // getString throws at the first missing key, the keys after it are skipped, and the
        // request is still sent with what was added so far.
        try {
            nameValuePair.put("order_num", orderInfo.getString("oid"));
            nameValuePair.put("order_prices", orderInfo.getString("amt"));
            nameValuePair.put("order_items", orderInfo.getString("items"));
            nameValuePair.put("pg_source", orderInfo.getString("pg_source"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String action = _context.getResources().getString(R.string.registerOrderInfo);
        String url = apiURL() + action;


        client.postHttpData(url, httpCallback, nameValuePair);
    }


    /**
     * Reports a push id for an auto-push URL; sent whether or not adID is set.
     */
    public void sendAutoPushUrlEvent(String push_idn)
    {
        final HttpClient client = new HttpClient(_context);
        HttpClient.HttpClientCallback httpCallback =   new HttpClient.HttpClientCallback() {
            Boolean didSuccess = false;
            @Override
            public void onHttpClientFinished(String result) {
                Log.d(LOG_TAG, "sendAutoPushUrlEvent : " + result);
                if(result != null) {
                    didSuccess = true;
                }
            }

            @Override
            public void onHttpClientFailed(String reason) {
                Log.d(LOG_TAG, "sendAutoPushUrlEvent : " + reason);
            }
        };

        Map<String, String> nameValuePair = new HashMap<String, String>();
        nameValuePair.put("shop_key", shopKey());
        nameValuePair.put("device_code", adID) ;

        nameValuePair.put("p_push_idn", push_idn);
        String action = _context.getResources().getString(R.string.sendAutoPushUrlEvent);
        String url = apiURL() + action;


        client.postHttpData(url, httpCallback, nameValuePair);
    }

    /**
     * Sends the given dump as html_dump with the shop key and device code; there is no adID guard.
     */
    public void registerParseFail(String dump)
    {
        final HttpClient client = new HttpClient(_context);
        HttpClient.HttpClientCallback httpCallback =   new HttpClient.HttpClientCallback() {
            Boolean didSuccess = false;
            @Override
            public void onHttpClientFinished(String result) {
                Log.d(LOG_TAG, "registerParseFail : " + result);
                if(result != null) {
                    didSuccess = true;
                }
            }

            @Override
            public void onHttpClientFailed(String reason) {
                Log.d(LOG_TAG, "registerParseFail : " + reason);
            }
        };

        Map<String, String> nameValuePair = new HashMap<String, String>();
        nameValuePair.put("shop_key", shopKey());
        nameValuePair.put("device_code", adID) ;

        nameValuePair.put("html_dump", dump);

        String action = _context.getResources().getString(R.string.registerParseFail);
        String url = apiURL() + action;


        client.postHttpData(url, httpCallback, nameValuePair);
    }

    /**
     * Guarded like trackDevice; a call made before both IDs are known is dropped, not queued.
     */
    public void logEntryEnding()
    {
        if (adID == null || regid == null ){
            return;
        }

        final HttpClient client = new HttpClient(_context);
        HttpClient.HttpClientCallback httpCallback =   new HttpClient.HttpClientCallback() {
            Boolean didSuccess = false;
            @Override
            public void onHttpClientFinished(String result) {
                Log.d(LOG_TAG, "logEntryEnding : " + result);
                if(result != null) {
                    didSuccess = true;
                }
            }

            @Override
            public void onHttpClientFailed(String reason) {
                Log.d(LOG_TAG, "logEntryEnding : "+reason);
            }
        };

        Map<String, String> nameValuePair = new HashMap<String, String>();
        nameValuePair.put("shop_key", shopKey());
        nameValuePair.put("device_code", adID);
        nameValuePair.put("platform", "GCM");

        String action = _context.getResources().getString(R.string.logEntryEnding);
        String url = apiURL() + action;


        client.postHttpData(url, httpCallback, nameValuePair);

    }

    /**
     * Same guard as logEntryEnding; tag and message go as log_tag and log_message.
     */
    public void logAppActivity(String tag, String message )
    {
        if (adID == null || regid == null ){
            return;
        }

        final HttpClient client = new HttpClient(_context);
        HttpClient.HttpClientCallback httpCallback =   new HttpClient.HttpClientCallback() {
            Boolean didSuccess = false;
            @Override
            public void onHttpClientFinished(String result) {
                Log.d(LOG_TAG, "logAppActivity : " + result);
                if(result != null) {
                    didSuccess = true;
                }
            }

            @Override
            public void onHttpClientFailed(String reason) {
                Log.d(LOG_TAG, "logAppActivity : " + reason);
            }
        };

        Map<String, String> nameValuePair = new HashMap<String, String>();
        nameValuePair.put("shop_key", shopKey());
        nameValuePair.put("device_code", adID) ;
        nameValuePair.put("platform", "GCM");

        nameValuePair.put("log_tag", tag);
        nameValuePair.put("log_message", message);
        String action = _context.getResources().getString(R.string.logAppActivity);
        String url = apiURL() + action;


        client.postHttpData(url, httpCallback, nameValuePair);
    }



    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * A stored token that matches this versionCode is reused and tracking is sent at once; an
     * empty one starts background registration, which sends tracking when the token arrives.
     * Without usable Play Services regid stays null.
     */
    public void startGCMService()
    {

        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(_context);
            regid = getRegistrationId(_context);

            // getRegistrationId returns "" rather than null when no token is usable.
            if (regid.isEmpty()) {
                registerInBackground();
            }else {
                sendRegistrationIdToBackend();
            }
        } else {
            Log.i(LOG_TAG, "No valid Google Play Services APK found.");
        }


    }

    /**
     * Returns true only for SUCCESS. A user-recoverable error shows the Play Services dialog with
     * request code 9000 on _mainActivity; every other result just logs, and both failure cases
     * return false.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(_context);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, _mainActivity,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(LOG_TAG, "This device is not supported.");

            }
            return false;
        }
        return true;
    }
    public static final String PROPERTY_REG_ID = "registration_id_01";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Saves the token together with the current versionCode so getRegistrationId can spot an
     * upgrade.
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGcmPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i(LOG_TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.apply();
    }

    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGcmPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(LOG_TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        // MIN_VALUE as the default means a token saved without a version never matches a real
        // versionCode; a token saved at version 7 and read at version 8 also gives "", so the app
        // registers again.
        if (registeredVersion != currentVersion) {
            Log.i(LOG_TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }
    /**
     * Registration blocks, so it runs on an AsyncTask, and onPostExecute ignores the message.
     */
    private void registerInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance( _context);
                    }
                    regid = gcm.register(SENDER_ID);

                     InstanceID instanceID = InstanceID.getInstance(_context);
                    // This token overwrites the one from gcm.register, so the InstanceID token is
                    // what gets sent and stored.
                    regid = instanceID.getToken(SENDER_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

                    msg = "Device registered, registration ID=" + regid;

                    // regid is already set here, so trackDevice's guard passes as soon as adID is
                    // also known; the token is persisted only after the tracking request has
                    // started.
                    sendRegistrationIdToBackend();

                    // Persist the regID - no need to register again.
                    storeRegistrationId(_context, regid);
                } catch (IOException ex) {
                    // On IOException nothing is stored, so the next startGCMService finds no token
                    // and registers again.
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
            }
        }.execute(null, null, null);
    }
    /**
     * Returns the installed package's versionCode; a missing package surfaces as a
     * RuntimeException.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);

            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private SharedPreferences getGcmPreferences(Context context) {
        // The preferences file is named after the MainActivity class, so a token refresh without
        // a running activity finds it too; checkPlayServices uses _mainActivity to show its
        // dialog, so setMainActivity must be called before startGCMService.
        return context.getSharedPreferences(MainActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    private void sendRegistrationIdToBackend() {
        trackDevice();
    }


    /**
     * On a token refresh it runs registerInBackground on its InfoBase, which fetches a new token,
     * resends tracking and stores it.
     */
    public static class MyInstanceIDListenerService extends InstanceIDListenerService {

        private static final String TAG = "MyInstanceIDLS";
        /**
         * Set only on the listener that the InfoBase constructor builds with new.
         */
        public InfoBase parentInfoBase = null;
        @Override
        public void onTokenRefresh() {
            // Fetch updated Instance ID token and notify our app's server.

            // Started by Play services through the manifest, it has no owner: the app's shared
            // InfoBase registers again.
            if(parentInfoBase == null) {
                parentInfoBase = InfoBase.sharedInstance(getApplicationContext());
            }
            if(parentInfoBase != null) {
                // regid is overwritten with the new token before it is sent and saved.
                parentInfoBase.registerInBackground();
            }
        }
    }
}
