/*
 * Shows one server-hosted page in a WebView and sets the title bar to match; the page is chosen by
 * the "type" extra of the launching Intent. onCreate first stores a LOGINKEY cookie for the app
 * server. It then turns on JavaScript and DOM storage, turns off caching, and attaches PageClient
 * and ChromeClient before loading the page. PageClient handles every link the user follows:
 * app-server HTTPS links go through HttpClient.serverUrl with a LOGINKEY header, and other links
 * load as given. The header back button and the hardware back key both step back through WebView
 * history, and close the screen only when there is no history left.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.util.AppUtils;

import java.util.HashMap;
import java.util.Map;

public class UIWebShow extends Activity implements View.OnClickListener{
    private WebView webView;

    /**
     * Set from the "help_center_url" extra in onCreate; it is loaded as given, without
     * HttpClient.serverUrl and without a LOGINKEY header.
     */
    private String helpCenterUrl="";	// 帮助中心的url

    /**
     * Reads the LOGINKEY value back out of the cookie string that CookieManager holds for url. It
     * returns an empty string when there is no cookie, no LOGINKEY entry, or any exception.
     * onCreate only logs whether the result is empty.
     */
    public String getLoginKey(String url){
        String lk = "";
        try {
            String cookie = CookieManager.getInstance().getCookie(url);
            AppLogger.info("getLoginKey,cookie found:"+(cookie != null));
            if (cookie != null){
                if(cookie.indexOf("LOGINKEY")!=-1){
                // The 9 skipped characters are the eight letters of LOGINKEY plus the following
                // '='. For "a=1; LOGINKEY=" followed by 32 characters, kIdx points at the first of
                // those characters. If fewer than 32 characters follow, substring throws and the
                // catch leaves lk empty.
                int kIdx = cookie.indexOf("LOGINKEY")+9;
                lk = cookie.substring(kIdx,kIdx+32);
                }
            }
        }catch (Exception e){
            AppLogger.error("get loginkey error,",e);
        }
        return lk;

    }

    private class ChromeClient extends WebChromeClient
    {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);

        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Confirming at once closes the JavaScript alert without showing a dialog, so page
            // scripts never wait on the user; the message only reaches the log.
            result.confirm();
            AppLogger.info("onJsAlert--"+url+"---"+message);
            return true;

        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return super.onJsConfirm(view, url, message, result);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {

            return super.onJsConfirm(view, url, message, result);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {

            ConsoleMessage.MessageLevel level = consoleMessage.messageLevel();
            // Only ERROR-level console messages are logged, with their source line number; every
            // level still goes on to the default handling.
            if(ConsoleMessage.MessageLevel.ERROR.compareTo(level) ==0) {
                AppLogger.error("js error:lineNumber:" + consoleMessage.lineNumber()+consoleMessage.message());//打印出js错误
            }
            return super.onConsoleMessage(consoleMessage);
        }
    }

    @Override
    public void onClick(View v) {

        switch ((v.getId())){
            case R.id.main_head_back:
                // Mirrors the BACK key handling in onKeyDown, so the on-screen back button and the
                // hardware key behave the same.
                if(webView.canGoBack()){
                    webView.goBack();
                }else{
                    finish();
                }
                break;
            default:
                break;
        }
    }

    private class PageClient extends WebViewClient
    {
        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs after every page load, including pages reached by links. It calls the page's
            // idAddType function with the client id and the platform name "android".
            view.loadUrl("javascript:idAddType('"+ AppContext.getClientId()+"','android')");
            super.onPageFinished(view, url);
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Only app-server links get the LOGINKEY header and pass through HttpClient.serverUrl;
            // a link to any other host or scheme is loaded plainly, without the header.
            if (isAppServerUrl(url)) {
                Map<String, String> extraHeaders = new HashMap<String, String>();
                extraHeaders.put("LOGINKEY", AppContext.getLoginKey());
                view.loadUrl(HttpClient.serverUrl(url), extraHeaders);
            } else {
                view.loadUrl(url);
            }
            // 返回值是true的时候控制去WebView打开，为false调用系统浏览器或第三方浏览器
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            AppUtils.showToast(UIWebShow.this, getString(R.string.no_net_conn));
        }

    }

    /**
     * True only for an https URL whose host is the app server, with scheme and host compared
     * case-insensitively; a null URL is false.
     */
    private static boolean isAppServerUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        return "https".equalsIgnoreCase(uri.getScheme())
                && "app.paygateway.example".equalsIgnoreCase(uri.getHost());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_show);

        // CookieSyncManager must exist before sync() below can be called. The cookie is stored
        // against the bulletin URL, and sync() pushes it to storage before the first page loads.
        CookieSyncManager.createInstance(this);
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        String property = "LOGINKEY="+AppContext.getLoginKey();
        String path = HttpClient.serverUrl("https://app.paygateway.example/customerapp/notice/getbulletininfo");
        cm.setCookie(path, property);
        CookieSyncManager.getInstance().sync();

        String lk = getLoginKey(path);
        AppLogger.info("LOGINKEY loaded:"+!TextUtils.isEmpty(lk));

        webView = (WebView) findViewById(R.id.ui_wv_001);

        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.setWebViewClient(new PageClient());
        webView.setWebChromeClient(new ChromeClient());

        webSettings.setDefaultTextEncodingName("UTF-8");

        Intent intent = getIntent();
        String type=intent.getStringExtra("type");

        helpCenterUrl=intent.getStringExtra("help_center_url");

        // Each known type sets its own title and URL. The checks are separate ifs on distinct
        // values, so at most one of them matches. A non-empty type that none of them matches loads
        // nothing, and the title stays unchanged.
        if("notice_detail".equals(type)){
            ((TextView)findViewById(R.id.main_head_title)).setText(R.string.mg_notice_detail_title);

            // Only the notice-detail page is requested with a LOGINKEY header; the other fixed
            // pages rely on the cookie set above. A missing notice_id extra is appended as the
            // text "null".
            Map<String, String> extraHeaders = new HashMap<String, String>();
            extraHeaders.put("LOGINKEY", AppContext.getLoginKey());

            webView.loadUrl(HttpClient.serverUrl("https://app.paygateway.example/customerapp/notice/getbulletininfo?bulletinId="+intent.getStringExtra("notice_id")),extraHeaders);
        }

        if("question".equals(type)){
            ((TextView)findViewById(R.id.main_head_title)).setText(R.string.faq);
            webView.loadUrl(HttpClient.serverUrl("https://app.paygateway.example/app/jsp/zyt/question.html"));
        }

        if("Me11Knows".equals(type)){
            ((TextView)findViewById(R.id.main_head_title)).setText(R.string.me11_know_title);

            webView.loadUrl(HttpClient.serverUrl("https://app.paygateway.example/app/assets/adaptation.html"));
        }

        if("zztx_konws".equals(type)){
            ((TextView)findViewById(R.id.main_head_title)).setText(R.string.zztx_sm1);

            webView.loadUrl(HttpClient.serverUrl("https://app.paygateway.example/mes/t0Speak.html"));
        }



        if ("help_center".equals(type)){
            ((TextView)findViewById(R.id.main_head_title)).setText("帮助中心");

            webView.loadUrl(helpCenterUrl);
        }

        // A null or empty type opens the message page as an entry screen, so the header back
        // button is hidden; the BACK key still works through onKeyDown.
        if(TextUtils.isEmpty(type)){
            findViewById(R.id.main_head_back).setVisibility(View.GONE);

            ((TextView)findViewById(R.id.main_head_title)).setText("消息");
            webView.loadUrl(HttpClient.serverUrl("https://app.paygateway.example/mes/msg/getMessageHtml"));
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        // Volume keys are consumed without doing anything, because ret stays true; keys other than
        // volume and BACK go to the default handling.
        if(KeyEvent.KEYCODE_VOLUME_DOWN == keyCode || KeyEvent.KEYCODE_VOLUME_UP==keyCode){

        }else if(KeyEvent.KEYCODE_BACK ==keyCode){
            if(webView.canGoBack()){
                webView.goBack();
            }else{
                this.finish();
            }
        }else{
            ret = super.onKeyDown(keyCode,event);
        }
        return ret;
    }

}
