/*
 * Relays HTTP work requested by the connected BLE master device and sends the results back to it
 * as unencrypted answer messages. init starts a private looper thread whose handler receives
 * request beans through requestHttp, keyed by each bean's data type. Plain calls and downloads go
 * to HttpUtil, while script-handled types run through a hidden WebView and the bean it returns is
 * queued again. HttpUtil reports back to the same handler with the reply message codes, which turn
 * results into BLE replies. reInitJs must run after init and before any script-handled request,
 * since those are dropped while reqWeb is null.
 */
package com.pellanex.sdk.core.device.bt.http;

import com.pellanex.sdk.core.device.bt.BleDataTool;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.pellanex.sdk.common.utils.ByteTools;
import com.pellanex.sdk.core.device.bt.BleMsgManager;
import com.pellanex.sdk.core.device.bt.ConnectedDeviceManager;
import com.pellanex.sdk.utils.LogUtils;

/**
 * HttpClient管理。
 * 
 */
public class HttpClientManage {

	private static String TAG = "HttpClientManage";

	private Context mContext;

	private static HttpClientManage sInstance = null;

	/**
	 * Created on the looper thread once it runs, so it stays null for a short time after init;
	 * requestHttp and reInitJs silently drop work until then.
	 */
	private Handler mHttpHandle;

	private HttpLooperThread mHttpLooperThread;
	/**
	 * Reply codes used by HttpUtil and the timeout; their values lie outside every request data
	 * type the handler switches on (0x00–0x06, 0x40, 0x41, 0x80–0x86), so replies and requests
	 * share one handler without clashing.
	 */
	private static final int MSG_HTTPRESPONES = 0x03E9;

	private static final int MSG_HTTP_DOWNLOAD = 0x03EA;
	private static final int MSG_HTTP_INITJS = 0x03EB;
	public static final int MSG_HTTP_JS_DOWNLOAD = 0x03EC;

	private static final int MSG_DOWNLOAD_JSFILE = 0x03ED;
	public static final int MSG_HTTP_DOWNLOAD_TIMEOUT = 0x03EE;

	/**
	 * Hidden WebView built by InitJsAsyncTask; it is null until reInitJs has run, and
	 * script-handled requests are dropped while it is.
	 */
	private WebView reqWeb;

	/**
	 * Set once the helper script has been injected into the current page, so later 100% progress
	 * events do not inject it again.
	 */
	private boolean isAddJs = false;

	/**
	 * Passed from the handler thread to the next ReqJsAsyncTask, which copies it when constructed.
	 */
	private byte[] httpJsData;

	private String js_local_path = "/android_asset/ble_analyze.js";

	/**
	 * Path of the script injected into the page, read from the deviceAuthInfo preferences when the
	 * looper thread starts.
	 */
	public String HttpJsPath;

	public static HttpClientManage getInstance() {
		if (sInstance == null) {
			synchronized (HttpClientManage.class) {
				if (sInstance == null) {
					sInstance = new HttpClientManage();
				}
			}
		}

		return sInstance;
	}

	public class HttpLooperThread extends Thread {
		private HttpLooperThread() {
		}

		@Override
		public void run() {
			// 新建一个looper 来执行任务
			Looper.prepare();
			mHttpHandle = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					HttpRequestBean httpBean = null;
					// Reply messages carry a String or nothing in obj, so the cast fails with
					// ClassCastException or yields null and httpBean stays null; the reply
					// branches read msg.obj themselves.
					try {
						httpBean = (HttpRequestBean) msg.obj;
					} catch (Exception e) {
					}

					switch (msg.what) {
					case 0x00:
					case 0x01:
					case 0x02:
					case 0x03:
					case 0x04:
					case 0x05:
					case 0x06:
						if (httpBean == null) {
							return;
						}
						// HttpUtil answers on this same handler with MSG_HTTPRESPONES, which
						// becomes the BLE reply below.
						HttpUtil.CallHttp(MSG_HTTPRESPONES, httpBean,
								mHttpHandle);

						break;

					case 0x40:
						if (httpBean == null) {
							return;
						}
						LogUtils.debug(TAG, "0x40--" + httpBean.toString());
						HttpUtil.DoDownLoad(MSG_HTTP_DOWNLOAD, httpBean,
								mHttpHandle);
						// Each progress update pushes the 60-second timeout back, so it fires only
						// after a minute without progress; the completion branch cancels it.
						HttpUtil.setOnDownloadProgress(new HttpUtil.OnDownloadProgress() {

							@Override
							public void onProgressChange(int persent) {
								mHttpHandle
										.removeMessages(MSG_HTTP_DOWNLOAD_TIMEOUT);
								mHttpHandle
										.sendEmptyMessageDelayed(
												MSG_HTTP_DOWNLOAD_TIMEOUT,
												60 * 1000);
							}
						});
						// The device is told a download has started right away; the result follows
						// later as MSG_HTTP_DOWNLOAD.
						sendStartDownLoad(httpBean);

						break;

					case 0x41:
						if (httpBean == null) {
							return;
						}
						LogUtils.debug(TAG, "0x41--" + httpBean.toString());
						// Same flow as 0x40, except completion arrives as MSG_HTTP_JS_DOWNLOAD.
						HttpUtil.DoDownLoad(MSG_HTTP_JS_DOWNLOAD, httpBean,
								mHttpHandle);
						HttpUtil.setOnDownloadProgress(new HttpUtil.OnDownloadProgress() {

							@Override
							public void onProgressChange(int persent) {
								mHttpHandle
										.removeMessages(MSG_HTTP_DOWNLOAD_TIMEOUT);
								mHttpHandle
										.sendEmptyMessageDelayed(
												MSG_HTTP_DOWNLOAD_TIMEOUT,
												60 * 1000);
							}
						});
						sendStartDownLoad(httpBean);

						break;

					case MSG_HTTP_DOWNLOAD_TIMEOUT:
						// Only logs; nothing else here reacts to the timeout.
						LogUtils.debug(TAG,
								"-----MSG_HTTP_DOWNLOAD_TIMEOUT---------");
						break;
					case 0x80:
					case 0x81:
					case 0x82:
					case 0x83:
					case 0x84:
					case 0x85:
					case 0x86:

						if (httpBean == null || reqWeb == null) {
							return;
						}
						// Handed to ReqJsAsyncTask through shared fields that its constructor
						// copies, so the next message can overwrite them without affecting this
						// task.
						httpJsData = httpBean.getDatas();
						finalHttpRequestBean = httpBean;
						// The task does no background work; it is used so that onPostExecute
						// drives the WebView on the UI thread.
						new ReqJsAsyncTask().execute();

						break;
					case MSG_HTTP_INITJS:

						new InitJsAsyncTask().execute();
						break;
					case MSG_HTTPRESPONES:
						// arg1 is the request id to answer, arg2 the status and obj the body as
						// hex text.
						int msg_id = msg.arg1;

						int ack = msg.arg2;

						String ackBody = (String) msg.obj;

						// The status becomes one byte whose hex goes before the body, e.g. status
						// 5 with body "1234" gives "051234", which is then turned back into bytes
						// for the reply.
						StringBuffer cmdAck = new StringBuffer()
								.append(ByteTools.byteArrToHex(ByteTools
										.little_intToByte(ack, 1)))

								.append(ackBody);
						BleMsgManager
								.getInstance()
								.sendAnswerMsgNoEncryption(
										ConnectedDeviceManager.getInstance()
												.getMasterDevice(),
										67,
										msg_id, ByteTools.hexToByteArr(cmdAck
												.toString()));
						break;
					case MSG_DOWNLOAD_JSFILE:

						break;

					case MSG_HTTP_DOWNLOAD:
					case MSG_HTTP_JS_DOWNLOAD:

						// Completion cancels the pending inactivity timeout.
						mHttpHandle.removeMessages(MSG_HTTP_DOWNLOAD_TIMEOUT);

						// A status of 3001 ends here without a reply.
						if (msg.arg2 == 3001) {
							String resultPath = (String) msg.obj;

							return;
						}

						Bundle bundle = msg.getData();

						// Otherwise the reply comes pre-built as hex under reqAck and is sent for
						// request id arg1.
						String reqAck = bundle.getString("reqAck");

						BleMsgManager
								.getInstance()
								.sendAnswerMsgNoEncryption(
										ConnectedDeviceManager.getInstance()
												.getMasterDevice(),
										67,
										msg.arg1, ByteTools.hexToByteArr(reqAck));

						break;
					default:
						break;
					}
				}
			};

			// Needs mContext, which init sets before starting this thread.
			SharedPreferences deviceAuthInfo = mContext
					.getSharedPreferences("deviceAuthInfo",
							Activity.MODE_PRIVATE);
			HttpJsPath = deviceAuthInfo.getString("HttpJsPath", null);
			LogUtils.debug(TAG, "HttpJsPath==> " + HttpJsPath);

			Looper.loop();
		}
	}

	public void init(Context context) {

		this.mContext = context;
		// Only the first call starts the thread; later calls just replace the context.
		if (mHttpLooperThread == null) {
			mHttpLooperThread = new HttpLooperThread();

			mHttpLooperThread.start();

		}
	}

	/**
	 * Rebuilds the WebView through the handler's queue; a call made before the looper thread is
	 * ready is lost.
	 */
	public void reInitJs() {

		if (mHttpHandle == null)
			return;
		mHttpHandle.sendEmptyMessage(MSG_HTTP_INITJS);

	}

	public class ReqJsAsyncTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Captured at construction on the handler thread, so each task keeps the request that
		 * created it.
		 */
		private final byte[] jsData = httpJsData;
		private final HttpRequestBean reqBean = finalHttpRequestBean;

		private ReqJsAsyncTask() {
		}

		@Override
		public Void doInBackground(Void... arg0) {

			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);

			// The request bytes go to the page's doJsHttp as one hex string.
			reqWeb.evaluateJavascript("javascript:doJsHttp('"
					+ ByteTools.byteArrToHex(jsData) + "')",
					new ValueCallback<String>() {
						@Override
						public void onReceiveValue(String value) {

							LogUtils.debug(TAG, "onReceiveValue--value--"
									+ value);

							if (TextUtils.isEmpty(value)) {
								return;
							}

							// The script result comes back JSON-encoded; quotes, brackets and
							// spaces are stripped, so "\"0140AB12CD\"" becomes "0140AB12CD".
							String data = value
									.replaceAll("[\"\\[ \\]]", "");
							LogUtils.debug(TAG, "onReceiveValue--data--" + data);

							// Results under 10 characters are ignored; then the first two
							// characters are dropped ("40AB12CD" in the example) and the rest is
							// parsed as hex into a new request.
							if (TextUtils.isEmpty(data) || data.equals("null")
									|| data.length() < 10)
								return;

							byte[] resultBytes = ByteTools
									.hexToByteArr(data.substring(2,
											data.length()));
							HttpRequestBean resultBean = BleDataTool
									.parseHttpRequest(resultBytes);
							// The new bean keeps the original request's id, so its replies go out
							// under that id.
							resultBean.setId(reqBean.getId());

							LogUtils.debug(TAG, "js result--" + resultBean.toString());

							// Queued back into the handler and dispatched by whatever data type
							// the script produced.
							requestHttp(resultBean);
						}
					});
		}
	}

	public class InitJsAsyncTask extends AsyncTask<Void, Void, Void> {
		private InitJsAsyncTask() {
		}

		@Override
		public Void doInBackground(Void... arg0) {

			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);

			try {
				LogUtils.debug(TAG, "init reqWeb");
				// A throwaway WebView is created and destroyed first; any failure is logged and
				// setup continues.
				new WebView(mContext).destroy();
			} catch (Exception e) {
				LogUtils.debug(TAG, "init reqWeb error==> " + e.getMessage());
				e.printStackTrace();
			}

			// Reset before the new page loads so the script is injected into that page.
			isAddJs = false;
			reqWeb = new WebView(mContext);
			reqWeb.loadUrl("file:///android_asset/httpbyjs.html");
			WebSettings settings = reqWeb.getSettings();
			settings.setJavaScriptEnabled(true);

			reqWeb.setWebChromeClient(new WebChromeClient() {

				@Override
				public void onConsoleMessage(String message, int lineNumber,
						String sourceID) {

					LogUtils.debugUnredacted(TAG, "httpJS---" + message);

				}

				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					super.onProgressChanged(view, newProgress);
					if (newProgress == 100) {
						// 网页加载完毕的事件

						if (isAddJs == false) {

							LogUtils.debug(TAG, "reqWeb--addScript--");
							isAddJs = true;
							// Passes the stored script path to the page's addScript; the returned
							// value is ignored.
							reqWeb.evaluateJavascript(
									"javascript:addScript(" + "'file://"
											+ HttpJsPath + "')",
									new ValueCallback<String>() {
										@Override
										public void onReceiveValue(String value) {

										}
									});

						}
					}
				}
			});
		}
	}

	private HttpRequestBean finalHttpRequestBean;
	private int downloadId = 0x00;

	private void sendStartDownLoad(HttpRequestBean httpRequestBean) {

		// Payload is one byte of data type, the value 3000 in 4 bytes, a 2-byte length of the
		// decimal download counter, then its ASCII digits.
		byte[] cmd = ByteTools.int2Bytes(httpRequestBean.getDataType(), 1);
		byte[] itApplication = ByteTools.little_intToByte(
				3000, 4);
		// Counts every download start; the ninth gives "9" (length 1, 8-byte payload) and the
		// tenth "10" (length 2, 9-byte payload).
		downloadId++ ;
		String msgId = downloadId + "";

		byte[] msgIdLenBytes = ByteTools.little_intToByte(msgId.length(), 2);
		byte[] msgIdBody = msgId.getBytes();

		byte[] resultBytes = ByteTools.addBytes(ByteTools.addBytes(cmd,
				itApplication), ByteTools.addBytes(msgIdLenBytes, msgIdBody));

		BleMsgManager.getInstance().sendAnswerMsgNoEncryption(
				ConnectedDeviceManager.getInstance().getMasterDevice(),
				67, httpRequestBean.getId(),
				resultBytes);

	}

	/**
	 * Callable from any thread; the bean's data type becomes the message code that picks the
	 * handler branch, and beans sent before the handler exists are dropped.
	 */
	public synchronized void requestHttp(HttpRequestBean httpBean) {

		if (mHttpHandle == null)
			return;
		Message msg = new Message();
		msg.what = httpBean.getDataType();
		msg.obj = httpBean;
		mHttpHandle.sendMessage(msg);

	}

}
