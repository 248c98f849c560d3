/*
 * Builds request URLs for the app's web service and hands calls to Common's HTTP helpers. Request
 * holds a call's name-value pairs. RequestConstants and ResponseConstants hold the parameter and
 * reply key names for each method in Methods. Request, KeyValuePair and the constant holders are
 * inner classes, so creating a Request needs an enclosing WebService instance.
 */
package com.britetia.smartclassesstudent.in.util;

import android.content.Context;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class WebService {

	public static final int CallMethod = 2;
	/**
	 * The system property smartclasses.webservice.url points the app at another address, such as
	 * the stand-in service on this machine.
	 */
	public static final String SOAP_URL = System.getProperty("smartclasses.webservice.url", "https://smartclasses.example/MobileAppServices_V1.asmx");
	/**
	 * Together with the slash getReqestURL adds, the base and the method name end up joined by two
	 * slashes.
	 */
	public static final String WEBSERVICE_URL = SOAP_URL + "/";
	public static final String SOAP_NAMESPACE = "http://tempuri.org/";

	public WebService(){}
	
	/**
	 * Posts to the method URL only; the request's pairs go to Common.doHttpPost and are not put
	 * into a query string.
	 */
	public static String callWebService(String sMethodName, Request oRequest, final Context context, int nCallMethod, final String sToken){
		return Common.doHttpPost(getReqestURL(sMethodName), oRequest, context, nCallMethod, sToken);
	}

	/**
	 * Passes the fixed string SmartClassesStudent along with the file details to
	 * Common.doHttpForDownload.
	 */
	public static String callDownloadWebService(String sMethodName, Request oRequest, final Context context, int nCallMethod, String sFileName, String sFileParam, String subjectName) {
		return Common.doHttpForDownload(getReqestURL(sMethodName), oRequest, context, nCallMethod, "SmartClassesStudent", sFileName, sFileParam, subjectName);
	}

	public static String getReqestURL(String sMethodName){
		return WEBSERVICE_URL + "/" + sMethodName;
	}

	/**
	 * Appends each pair as written, without encoding, as ?name=value and then &name=value. For
	 * LOGIN with pairs a=1 and b=2, the URL ends in Login?a=1&b=2, and a null Request gives the
	 * bare method URL.
	 */
	public static String getReqestURL(String sMethodName, Request oRequest){
		String sRequestURL = getReqestURL(sMethodName);

		if(oRequest != null) {
			for(int i = 0; i < oRequest.getKeyValuePairs().size(); i++) {
				NameValuePair oNameValuePair = oRequest.getKeyValuePairs().get(i);
				sRequestURL += (i == 0 ? "?" : "&") + oNameValuePair.getName() + "=" + oNameValuePair.getValue();
			}
		}
		// Parameter values may hold credentials, so only the method URL is logged.
		android.util.Log.i("Login", getReqestURL(sMethodName));
		return sRequestURL;
	}
	
	/**
	 * Method names that getReqestURL appends to the base URL.
	 */
	public static class Methods {

		public static final String LOGIN = "Login";
		public static final String UPDATE_NOTFICATION_TOKEN = "UpdateNotificationToken_V1";
	}

	/**
	 * Each nested class names the parameter keys for one service method.
	 */
	public class RequestConstants {

		public class Login {
			public static final String USER_NAME = "_strUserName";
			public static final String PASSWORD = "_strPassword";
			public static final String DEVICE_ID = "_strDeviceID";
			public static final String DEVICE_TOKEN = "_strNotificationToken";
			public static final String DEVICE_TYPE = "_intDeviceType";
		}

		public class UpdateNotificationToken {
			public final static String ENTITY_ID = "_intEntityId";
			public final static String APP_TYPE = "_intAppType";
			public final static String DEVICE_TYPE = "_intDeviceType";
			public final static String DEVICE_ID = "_strDeviceID";
			public final static String DEVICE_TOKEN = "_strNotificationToken";
		}
	}

	/**
	 * Key names to read from each method's reply.
	 */
	public class ResponseConstants {

		public class Login {
			public static final String ENTITY_ID = "EntityId";
			public static final String ENTITY_TYPE = "EntityType";
			public static final String AUTHENTICATION_TOKEN = "AuthenticationToken";
			public static final String LIVECLASS_DOMAINNAME = "LiveClassDomainName";
			public static final String SUCCESS = "IsSuccess";
			public static final String MESSAGE = "Message";
		}

		public class UpdateNotificationToken {
			public static final String SUCCESS = "IsSuccess";
			public static final String MESSAGE = "Message";
		}
	}
	
	public class Request{
		
		/**
		 * Public and replaceable through setKeyValuePairs; getKeyValuePairs returns this same
		 * list, so changes to it reach the request.
		 */
		public ArrayList<NameValuePair> KeyValuePairs = new ArrayList<NameValuePair>();
		
		/**
		 * @return the KeyValuePairs
		 */
		public ArrayList<NameValuePair> getKeyValuePairs() {
			return KeyValuePairs;
		}

		/**
		 * @param keyValuePairs the KeyValuePairs to set
		 */
		public void setKeyValuePairs(ArrayList<NameValuePair> keyValuePairs) {
			KeyValuePairs = keyValuePairs;
		}
		
		public Request(){}
		
		public void addKeyValuePair(NameValuePair key_value_pair){
			KeyValuePairs.add(key_value_pair);
		}
	}
	
	public class KeyValuePair{
		private String Key;
		private String Value;
		
		public KeyValuePair(String key, String value)
		{
			Key = key;
			Value = value;
		}
		
		/**
		 * @return the key
		 */
		public String getKey() {
			return Key;
		}
		/**
		 * @param key the key to set
		 */
		public void setKey(String key) {
			Key = key;
		}
		/**
		 * @return the value
		 */
		public String getValue() {
			return Value;
		}
		/**
		 * @param value the value to set
		 */
		public void setValue(String value) {
			Value = value;
		}
	}
}
