// Stand-in for Apache Cordova 2.x's org.apache.cordova.CordovaWebView (only the members this app calls):
// a WebView whose pages call the plug-ins named in res/xml/config.xml with
// cordova.exec(success, fail, service, action, args); results come back through
// cordova.callbackFromNative. The page's cordova object is put in when the page has loaded; when a page
// starts loading (navigation, reload) the plug-ins are reset (onReset).
package org.apache.cordova;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.LOG;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CordovaWebView extends WebView {
	private static final String CORDOVA_JS = "javascript:if(!window.cordova||!cordova.exec){var c=window.cordova={cb:{},n:0,"
			+ "exec:function(s,f,svc,act,args){var id=svc+(c.n++);c.cb[id]={s:s,f:f};_cordovaNative.exec(svc,act,id,JSON.stringify(args||[]));},"
			+ "callbackFromNative:function(id,ok,st,args,keep){var k=c.cb[id];if(!k)return;var fn=ok?k.s:k.f;if(fn&&st!=0)fn.apply(null,args);if(!keep)delete c.cb[id];}};"
			+ "var e=document.createEvent('Events');e.initEvent('deviceready',false,false);document.dispatchEvent(e);}";

	private final CordovaInterface cordova;
	private final Map<String, String> services = new HashMap<String, String>();// 服务名 -> 类名
	private final Map<String, CordovaPlugin> plugins = new HashMap<String, CordovaPlugin>();

	public CordovaWebView(Context context) {
		super(context);
		cordova = (CordovaInterface) context;
		getSettings().setJavaScriptEnabled(true);
		addJavascriptInterface(this, "_cordovaNative");
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				handleReset();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				view.loadUrl(CORDOVA_JS);
			}
		});
		XmlResourceParser xml = context.getResources().getXml(
				context.getResources().getIdentifier("config", "xml", context.getPackageName()));
		try {
			for (int e = xml.getEventType(); e != XmlResourceParser.END_DOCUMENT; e = xml.next()) {
				if (e == XmlResourceParser.START_TAG && "plugin".equals(xml.getName())) {
					services.put(xml.getAttributeValue(null, "name"), xml.getAttributeValue(null, "value"));
				}
			}
		} catch (Exception e) {
			LOG.e("CordovaWebView", "config.xml: " + e);
		}
	}

	/** 按服务名取插件，第一次用时创建 */
	public synchronized CordovaPlugin getPlugin(String service) {
		CordovaPlugin plugin = plugins.get(service);
		if (plugin == null && services.containsKey(service)) {
			try {
				plugin = (CordovaPlugin) Class.forName(services.get(service)).newInstance();
			} catch (Exception e) {
				LOG.e("CordovaWebView", "plugin " + service + ": " + e);
				return null;
			}
			plugin.initialize(cordova, this);
			plugins.put(service, plugin);
		}
		return plugin;
	}

	@JavascriptInterface
	public void exec(String service, String action, String callbackId, String args) {
		CallbackContext callbackContext = new CallbackContext(callbackId, this);
		try {
			CordovaPlugin plugin = getPlugin(service);
			if (plugin == null || !plugin.execute(action, new JSONArray(args), callbackContext)) {
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
			}
		} catch (JSONException e) {
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
		}
	}

	public void sendPluginResult(PluginResult result, String callbackId) {
		PluginResult.Status status = result.getStatus();
		if (status == PluginResult.Status.NO_RESULT && result.getKeepCallback()) {
			return;
		}
		boolean ok = status == PluginResult.Status.OK || status == PluginResult.Status.NO_RESULT;
		final String js = "javascript:cordova.callbackFromNative(" + JSONObject.quote(callbackId) + "," + ok + ","
				+ status.ordinal() + ",[" + result.getMessage() + "]," + result.getKeepCallback() + ");";
		cordova.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loadUrl(js);
			}
		});
	}

	/** 页面开始加载(跳转、重新加载)时通知插件，如 Cordova 2.x 的 onReset */
	public synchronized void handleReset() {
		for (CordovaPlugin plugin : plugins.values()) {
			plugin.onReset();
		}
	}

	public synchronized void handleDestroy() {
		for (CordovaPlugin plugin : plugins.values()) {
			plugin.onDestroy();
		}
	}
}
