/*
 * Fetches a picture verification code of a given type and hands the decoded image bytes to
 * SDKAPIListener.onImageCode. The public overloads fill in the default width, height and size when
 * none are given, call the worker, and report any early rejection with an empty message and no
 * image. The worker checks the type, adds the picture settings and a must flag, signs the
 * parameters and sends an HTTP GET whose callback decodes the Base64 data. For a login-type code,
 * a result of 0 goes to LoginModel.recoveryLogin instead of the listener.
 */
package com.brinofen.msdk.model;

import android.util.Base64;

import com.brinofen.msdk.SDK;
import com.brinofen.msdk.SDKAPIListener;
import com.brinofen.msdk.SDKCode;
import com.brinofen.msdk.SDKValidateType;
import com.brinofen.msdk.utils.HttpUtils;
import com.brinofen.msdk.utils.StringUtils;

import java.util.Map;

import org.json.JSONObject;

public class ImageCodeModel {
	// 默认图片属性
	protected static final int default_width = 344;
	protected static final int default_height = 152;
	protected static final int default_size = 140;

	public static void getImageCode(final String codeType) {
		int ret = _getImageCode(codeType, false);
		if (ret != 1) {
			SDKAPIListener.onImageCode(codeType, ret, "", null);
		}
	}

	public static void getImageCode(final String codeType, boolean must) {
		int ret = _getImageCode(codeType, must);
		if (ret != 1) {
			SDKAPIListener.onImageCode(codeType, ret, "", null);
		}
	}

	public static void getImageCode(final String codeType, Integer width, Integer height, Integer size, boolean must) {
		int ret = _getImageCode(codeType, width, height, size, must);
		if (ret != 1) {
			SDKAPIListener.onImageCode(codeType, ret, "", null);
		}
	}
	
	/**
	 * Unlike the other overloads, this one does not call the listener on failure; the caller
	 * receives the code and must handle it.
	 */
	public static int _getImageCode(final String codeType, boolean must) {
		return _getImageCode(codeType, default_width, default_height, default_size, must);
	}

	/**********************
	 * private apis
	 * 
	 * 以下 api 中，仅当 返回值 == 1 时，才会收到
	 * 服务器返回的回调信息。
	 */

	private static int _getImageCode(final String codeType, Integer width, Integer height, Integer size, boolean must) {
		int ret = 1;
		// An unknown code type gives Param_Error before any request is built.
		if (StringUtils.isBlank(codeType)
				|| SDKValidateType.getValidateCodeType(codeType) == null) {
			ret = SDKCode.Param_Error;
		} else {
			Map<String, String> mapUrlParams = SDK.getUrlCommonParams(false);
			if (mapUrlParams == null) {
				ret = SDKCode.Param_Error;
			} else {
				mapUrlParams.put("type", codeType);
				// A null width, height or size is sent as the text "null", since String.valueOf
				// turns a null object into that string.
				mapUrlParams.put("width", String.valueOf(width));
				mapUrlParams.put("height", String.valueOf(height));
				mapUrlParams.put("size", String.valueOf(size));
				// must goes out as 1 when true and 0 when false.
				mapUrlParams.put("must", String.valueOf(must ? 1 : 0));
				SDK.signUrlParams(mapUrlParams);
				HttpUtils.httpGet(SDK.getUrl("User", "Image_Code"), mapUrlParams,
						new HttpUtils.Callback() {
							@Override
							public void onResponse(int code, String data) {
								onGetImageCode(code, data, codeType);
							}
						});
			}
		}
		return ret;
	}

	private static void onGetImageCode(int code, String data, final String codeType) {
		int retCode = SDKCode.SystemError;
		String retMsg = null;
		byte[] retImage = null;
		try {
			JSONObject obj = null;
			if (StringUtils.isBlank(data)) {
				obj = null;
			} else {
				obj = new JSONObject(data);
			}
			if (obj != null) {
				if (obj.has("retCode")) {
					retCode = obj.getInt("retCode");
					if (obj.has("retMsg")) {
						retMsg = obj.getString("retMsg");
					} else {
						retMsg = null;
					}
					if (retCode == 1) {
						String retData = obj.getString("data");
						// Decoding invalid Base64 throws, which is caught below and reported as -1
						// with no image.
						retImage = Base64.decode(retData, Base64.DEFAULT);
					}
				}
			}
		} catch (Exception e) {
			retCode = -1;
			e.printStackTrace();
		}
		// With retCode 0 on a login-type code, recoveryLogin is called with null and this request
		// produces no onImageCode call.
		if (retCode == 0 
				&& SDKValidateType.isLogin(codeType)) {
			LoginModel.recoveryLogin(null);
		} else {
			SDKAPIListener.onImageCode(codeType, retCode, retMsg, retImage);
		}
	}

}
