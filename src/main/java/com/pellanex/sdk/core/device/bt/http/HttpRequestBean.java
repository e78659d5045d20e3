/*
 * Carries one relayed request between the BLE parser, the HTTP handler and the script page;
 * dataType selects how HttpClientManage processes it, and id tags the replies sent for it.
 */
package com.pellanex.sdk.core.device.bt.http;

import java.util.Arrays;

public class HttpRequestBean {
	/**
	 * Method names as plain strings; nothing in this class checks method against them.
	 */
	public static final String METHOD_GET = "GET";
	public static final String METHOD_POST = "POST";
	public static final String METHOD_HEAD = "HEAD";
	public static final String METHOD_PUT = "PUT";
	public static final String METHOD_DELETE = "DELETE";
	public static final String METHOD_PATCH = "PATCH";
	public static final String METHOD_OPTIONS = "OPTIONS";
	public static final String METHOD_DOWNLOAD = "FILEDOWNLOAD";

	/**
	 * JS_ counterparts, one for each plain method above.
	 */
	public static final String METHOD_JS_GET = "JS_GET";
	public static final String METHOD_JS_POST = "JS_POST";
	public static final String METHOD_JS_HEAD = "JS_HEAD";
	public static final String METHOD_JS_PUT = "JS_PUT";
	public static final String METHOD_JS_DELETE = "JS_DELETE";
	public static final String METHOD_JS_PATCH = "JS_PATCH";
	public static final String METHOD_JS_OPTIONS = "JS_OPTIONS";
	public static final String  METHOD_JS_DOWNLOAD = "JS_FILEDOWNLOAD";

	/**
	 * Request type code, used as the handler message code in HttpClientManage.requestHttp.
	 */
	private int dataType;
	private String method;
	private String url;
	private String head;
	private String body;
	private String fileName;

	private String filePath;
	/**
	 * Raw request bytes; for script-handled types they are sent to the page as hex.
	 */
	private byte[] datas;

	private int id;

	public String getBody() {
		return body;
	}

	public int getDataType() {
		return dataType;
	}

	/**
	 * Returns the stored array itself, so a caller's changes show through.
	 */
	public byte[] getDatas() {
		return datas;
	}

	public String getFileName() {
		return fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public String getHead() {
		return head;
	}

	public int getId() {
		return id;
	}

	public String getMethod() {
		return method;
	}

	public String getUrl() {
		return url;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}

	/**
	 * Keeps the caller's array without copying it.
	 */
	public void setDatas(byte[] datas) {
		this.datas = datas;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public void setHead(String head) {
		this.head = head;
	}

	/**
	 * Overwritten with the original request's id when a script turns one request into another.
	 */
	public void setId(int id) {
		this.id = id;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Bytes print as signed decimals via Arrays.toString, or "null" when unset.
	 */
	@Override
	public String toString() {
		return "HttpRequestBean{" +
				"dataType=" + dataType +
				", method='" + method + '\'' +
				", url='" + url + '\'' +
				", head='" + head + '\'' +
				", body='" + body + '\'' +
				", fileName='" + fileName + '\'' +
				", filePath='" + filePath + '\'' +
				", datas=" + Arrays.toString(datas) +
				", id=" + id +
				'}';
	}
}
