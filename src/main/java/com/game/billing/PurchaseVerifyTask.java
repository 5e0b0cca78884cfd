/*
 * Posts a purchase's signature and signed JSON, together with the package name, as a JSON body to
 * a verification URL, working off the UI thread. It maps the reply to an ErrorType that is
 * delivered back on the UI thread through VerifyListener. doInBackground builds the body with
 * genContent, sends it through excutePost, which follows redirects, then reads the response and
 * parses its errorCode. onPostExecute hands the result to the listener.
 */
package com.game.billing;

import android.os.AsyncTask;

import com.android.billingclient.api.Purchase;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 将购买产生的字符串传到服务器，进行验证。
 */
public class PurchaseVerifyTask extends AsyncTask<Void, Void, ErrorType> {
	public interface VerifyListener { //验证回调函数
		public abstract void onVerifyFinished(ErrorType error);
	}
	
	/**
	 * Used for both the connect and read timeouts of every request, redirects included.
	 */
	private static final int HTTP_TIMEOUT = 10 * 1000; //10 seconds
	private VerifyListener _listener; //回调函数
	private Purchase _purchase; //购买信息
	private String _url; //本次购买产生的验证服务器
	
	public PurchaseVerifyTask(Purchase purchase, String url, VerifyListener listener) {
		_purchase = purchase;
		_url = url;
		_listener = listener;
	}

	/**
	 * 发送请求数据
	 * @throws Exception
	 */
	private HttpURLConnection excutePost(URLConnection connection, String content) throws Exception {
		HttpURLConnection httpPost = (HttpURLConnection) connection;
		httpPost.setRequestMethod("POST");
		httpPost.setDoInput(true);
		httpPost.setDoOutput(true);
		httpPost.setConnectTimeout(HTTP_TIMEOUT);
		httpPost.setReadTimeout(HTTP_TIMEOUT);

		DataOutputStream out = new DataOutputStream(httpPost.getOutputStream());
		out.writeBytes(content); //写内容
		out.flush();
		out.close();

		httpPost.connect(); //连接
		
		int code = httpPost.getResponseCode();
		// On a 301 or 302, the same body is posted again to the URL in the Location header,
		// recursively, and the final connection is returned.
		if(code == HttpURLConnection.HTTP_MOVED_TEMP ||
				code == HttpURLConnection.HTTP_MOVED_PERM) {
			//需要定向, 则重新post
			String location = httpPost.getHeaderField("location");
			URL url = new URL(location);
			return excutePost(url.openConnection(), content);
		}
		
		return httpPost;
	}

	/**
	 * 发送http请求，并获取返回的结果
	 */
	@Override
	protected ErrorType doInBackground(Void... arg) {
		// Stays UNKNOWN for a non-200 reply or for a failure that is not I/O, such as a reply that
		// is not valid JSON.
		ErrorType error = ErrorType.UNKNOWN;
		
		HttpURLConnection httpPost = null;
		try {
			/* 发送http post请求 */
			URL url = new URL(_url);
			httpPost = excutePost(url.openConnection(), genContent());

			int responseCode = httpPost.getResponseCode();
			if(responseCode == HttpURLConnection.HTTP_OK) {
				/* 读取返回内容 */
				byte[] bytes = new byte[1024];
				InputStream is = httpPost.getInputStream();
				ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				int length;
				while ((length = is.read(bytes, 0, 1024)) > 0) {
					outStream.write(bytes, 0, length);
				}
				
				/* 解析返回值 */
				int errorCode = new JSONObject(outStream.toString()).getInt("errorCode");
				// Any errorCode above zero means the server rejected the purchase; zero or a
				// negative value counts as verified, so 0 gives NONE and 2 gives
				// SERVER_VERIFY_ERROR.
				error = errorCode>0? ErrorType.SERVER_VERIFY_ERROR : ErrorType.NONE;
				return error;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// SocketTimeoutException is itself an IOException, so every I/O failure, including an
			// unknown host or a bad URL, maps to TIMEOUT.
			if (e instanceof SocketTimeoutException || e instanceof IOException) {
				error = ErrorType.TIMEOUT;
			}
		} finally {
			if (httpPost != null) {
				httpPost.disconnect();
			}
		}
		return error;
	}

	/**
	 * 发送的内容
	 * @throws JSONException
	 */
	private String genContent() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("packageName",  Cocos2dxHelper.getCocos2dxPackageName());
		jsonObject.put("signature", _purchase.getSignature());
		jsonObject.put("signedData", _purchase.getOriginalJson());
	
		return jsonObject.toString();
	}
	
	/**
	 * 返回结果回调
	 */
	@Override
	protected void onPostExecute(ErrorType error) {
		// Runs on the UI thread, so the listener may work with views and dialogs directly.
		_listener.onVerifyFinished(error);
	}
	
	/**
	 * 按指定编码读取输入流
	 */
	private String readInputStream(InputStream inStream, String charset) {
		// Reads until end of stream and decodes the bytes with the given charset; a null stream or
		// a read failure yields an empty string.
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] bytes = new byte[1024];
		int length = 0;
		if (inStream != null) {
			try {
				while ((length = inStream.read(bytes)) != -1) {
					outStream.write(bytes, 0, length);
				}
				String retString = new String(outStream.toByteArray(), charset);
				return retString;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return "";
	}
}
