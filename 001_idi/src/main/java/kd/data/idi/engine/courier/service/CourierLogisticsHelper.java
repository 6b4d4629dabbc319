/*
 * Talks to a courier-tracking HTTP API using credentials read from the enabled idi_api_config
 * record numbered KDGJ. getUrlParam builds the parameter map that every other entry point takes.
 * getOriginToken returns a cached access token or fetches one through getToken, and queryKuaidi
 * uses that token to post a route query. Both requests are built the same way: parameters go into
 * a TreeMap, buildSign hashes them in key order with the secret, the sign is added, processParam
 * form-encodes the map, and sendHttpRequest posts it. The state kept between calls is the token
 * held in CacheManager under region "token" and key TOKEN_KEY.
 */
package kd.data.idi.engine.courier.service;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.engine.CacheManager;
import kd.data.idi.engine.ParamFactory;
import kd.data.idi.engine.SchemaExecutorLogger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.SystemDefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Every helper here is static except getSysParamTemplate, which needs an instance.
 */
@Deprecated
public class CourierLogisticsHelper {
    /**
     * Upper-case lookup table, so encode yields upper-case hex.
     */
    private static char[] hexDigits = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
    private static final String TOKENSERVICE = "/open/oauth/token";
    private static final String QUERYSERVICE = "/v7/open/api/routeQuery";
    private static final String TOKEN_KEY = "kuaidi";
    private static final String COMPANYNUM_SF = "shunfeng";
    private static final String CHARSET = "UTF-8";
	
    /**
     * 获取快递100的接口配置参数
     * @return
     */
    public static Map<String,String> getUrlParam(){
    	Map<String, String> map = new HashMap<String, String>();
    	// Selecting the paramentryentity fields can give several rows for one config, which is why
    	// the loop merges all rows into one map.
    	try(DataSet dataSet = QueryServiceHelper.queryDataSet("CourierLogisticsHelper.getUrlParam",
    			"idi_api_config",
    			"number,url,clientid,clientsecret,httpmethod,paramentryentity.paramname,paramentryentity.paramtype",
    			new QFilter[] {new QFilter("number","=","KDGJ"),new QFilter("enable","=","1")},
    			null);){
    		if(dataSet != null){
    			for(Row row:dataSet){
    				String url = row.getString("url");
    				String app_key = row.getString("clientid");
    				String secret = row.getString("clientsecret");
    				String method = row.getString("httpmethod");
    				String mobileName = row.getString("paramentryentity.paramname");
    				String mobile = row.getString("paramentryentity.paramtype");
    				// These four keys get the same value on every row, so the last row wins. Each
    				// parameter entry is stored under its own name, so an entry named mobile is
    				// what getToken later reads as urlParam.get("mobile").
    				map.put("url", url);
    				map.put("app_key", app_key);
    				map.put("secret", secret);
    				map.put("httpmethod", method);
    				map.put(mobileName, mobile);
    			}
    		}
    		
    	}
    	
    	// With no matching config the map is empty, and later get calls return null.
    	return map;
	}
	
	/**
	 * 封装系统参数
	 * 
	 * @return
	 */
	public Map<String, Object> getSysParamTemplate(Map<String,String> urlParam) {
		Map<String, Object> sysMap = new HashMap<String, Object>();
		sysMap.put("app_key", urlParam.get("app_key"));
		// Unlike the request maps below, the timestamp here stays a Long rather than a String.
		sysMap.put("timestamp", System.currentTimeMillis());
		return sysMap;
	}
	
	
	/**
	 * 获取token
	 * @param urlParam
	 * @return
	 * @throws Exception
	 */
	public static String getToken(Map<String,String> urlParam) throws Exception {
		// A TreeMap keeps keys sorted, so buildSign uses it without copying and processParam emits
		// the same order.
		Map<String, Object> requestParam = new TreeMap<String, Object>();
		requestParam.put("client_id", urlParam.get("app_key"));
		requestParam.put("client_secret", urlParam.get("secret"));
		requestParam.put("timestamp", String.valueOf(System.currentTimeMillis()));
		requestParam.put("grant_type", "client_credentials");
		requestParam.put("mobile", urlParam.get("mobile"));
		// The sign is computed before it is put in the map, so it covers the five fields above and
		// not itself.
		String sign = buildSign(urlParam.get("secret"), requestParam);
		SchemaExecutorLogger.info("getToken, sign="+sign);
		requestParam.put("sign", sign);
		String paramStr = processParam(requestParam);
		
		String url = urlParam.get("url")+TOKENSERVICE;
		SchemaExecutorLogger.info("getToken, url="+url);
		// An empty string comes back on a non-200 reply, which tokenProcess treats as a failed
		// fetch.
		String content = sendHttpRequest(url, paramStr);
		return content;
	}
	
	/**
	 * token获取逻辑
	 * 
	 * 检查缓存中是否有token
	 * -----------无：使用api重新获取（失败时重试一次），存入缓存并返回token，仍失败则抛出异常
	 * -----------有：使用现有token
	 * 
	 * @return
	 */
	public static String getOriginToken(Map<String,String> urlParam) throws Exception {
		// The cache is checked first, so the network is hit only when no token is cached.
		String tokenStr = CacheManager.get("token", TOKEN_KEY);
		if(StringUtils.isEmpty(tokenStr)) {
			String content = getToken(urlParam);
			String[] token = tokenProcess(content);
			// A null result covers both an empty reply and a reply without access_token. One more
			// getToken call is made before giving up with KDBizException.
			if(token == null) {
				content = getToken(urlParam);
				token = tokenProcess(content);
				if(token == null) {//检查参数，多次请求token失败
					throw new KDBizException(ResManager.loadKDString("获取token失败，检查API参数是否正确", "CourierLogisticsHelper_0", "data-idi-core", new Object[0]));
				}
			}
			int tokenIdnex = 0;
			int expiresIndex = 1;
			tokenStr = token[tokenIdnex];
			// Besides the token, the expires_in text parsed as an int is passed to
			// CacheManager.put; a missing or non-numeric value makes parseInt throw.
			CacheManager.put("token", TOKEN_KEY, token[tokenIdnex], Integer.parseInt(token[expiresIndex]));
		}
		
		return tokenStr;
	}
	

	/**
	 * 返回快递信息合计接口返回信息
	 * @param urlParam
	 * @param company
	 * @param orderId
	 * @param mobile
	 * @param executorNum
	 * @return
	 * @throws Exception
	 */
	public static String queryKuaidi(Map<String,String> urlParam, String company, String orderId, String mobile, int executorNum) throws Exception {
		// executorNum counts retries: a caller passing 0 gets at most one retry after the token is
		// dropped, and passing 1 or more means no retry.
		String token = getOriginToken(urlParam);
		Map<String, Object> requestParam = new TreeMap<String, Object>();
		requestParam.put("app_key", urlParam.get("app_key"));
		requestParam.put("access_token", token);
		requestParam.put("timestamp", String.valueOf(System.currentTimeMillis()));
		
		JSONObject josn = new JSONObject();
		josn.put("kuaidi_com", company);
		josn.put("kuaidi_num", orderId);
		// The mobile field is added to the query data only for the company code in COMPANYNUM_SF.
		if(COMPANYNUM_SF.equals(company)) {
			josn.put("mobile", mobile);
		}
		// The data JSON is signed as one string value, so the field order inside that string
		// affects the sign.
		requestParam.put("data", josn.toJSONString());
		String sign = buildSign(urlParam.get("secret"), requestParam);
		SchemaExecutorLogger.info("queryKuaidi, sign="+sign);
		requestParam.put("sign", sign);
		String paramStr = processParam(requestParam);
		
		String url = urlParam.get("url")+QUERYSERVICE;
		SchemaExecutorLogger.info("queryKuaidi, url="+url);
		String content = sendHttpRequest(url, paramStr);
		SchemaExecutorLogger.info("queryKuaidi, content="+content);
		// Trace with executorNum 0: a reply with status 40018 deletes the cached token, and the
		// recursive call with 1 makes getOriginToken fetch a fresh one. If that reply also has
		// 40018, KDBizException is thrown. Any other reply, including an empty string, is returned
		// unchanged.
		if(StringUtils.isNotEmpty(content) && "40018".equals(JSONObject.parseObject(content).getString("status"))) {
			if(executorNum  < 1){
				CacheManager.del("token", TOKEN_KEY);
				executorNum ++;
				return queryKuaidi(urlParam, company, orderId, mobile, executorNum);
			}else {
				throw new KDBizException(ResManager.loadKDString("参数access_token非法或过期，请重新查询","CourierLogisticsHelper_1", "data-idi-core", new Object[0]));
			}
		}
		
		return content;
	}
	
	/**
	 * 拆分token
	 * @param content
	 * @return
	 */
	private static String[] tokenProcess(String content) {
		// Returns null for null, empty or token-less replies; a non-JSON reply makes parseObject
		// throw instead.
		if(content != null && content.length() > 0) {
			JSONObject contentJson = JSONObject.parseObject(content);
			if(contentJson.containsKey("access_token")) {
				String expiresSecond = contentJson.getString("expires_in");
				// Index 0 is the token and index 1 the expires_in text, matching tokenIdnex and
				// expiresIndex in getOriginToken.
				return new String[] {contentJson.getString("access_token"),expiresSecond};
			}
		}
		return null;
	}
	
	
	/**
	 * https发送
	 * @param url
	 * @param paramStr
	 * @return
	 * @throws Exception
	 */
	public static String sendHttpRequest(String url, String paramStr) throws Exception {
		// Stays empty unless the status is 200 and there is a body, so callers see "" for every
		// HTTP-level failure.
		String data = "";
		int timeOut = ParamFactory.getTimeOut();
		int readOut = ParamFactory.getReadTimeOut();
		HttpClient client = new SystemDefaultHttpClient();
		// Timeouts are set before any https wrapping, and wapperHttps reuses these params, so both
		// clients keep them.
		HttpParams httpParams = client.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, timeOut);
		HttpConnectionParams.setSoTimeout(httpParams, readOut);
		HttpPost post = new HttpPost(url);
		URI uri = post.getURI();
		try {
			// Only https URLs get the TLS client; plain http uses the system default client as
			// created.
			if("https".equals(uri.getScheme())) {
				client = wapperHttps(client);
			}
			// The body is the form-encoded string from processParam, sent as
			// application/x-www-form-urlencoded.
			StringEntity se = new StringEntity(paramStr, ContentType.APPLICATION_FORM_URLENCODED);
			post.setEntity(se);
			HttpResponse response = client.execute(post);
			SchemaExecutorLogger.info("response = " +response);
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity resEntity = response.getEntity();
				if (resEntity != null) {
					data = EntityUtils.toString(resEntity, CHARSET);
				}
			} else {
				String errorMessage = ResManager.loadKDString("发送HTTP POST出错：", "CourierLogisticsHelper_2", "data-idi-core", new Object[0]);
				SchemaExecutorLogger.info(errorMessage+ response);
			}
		} catch(IOException |KeyManagementException|NoSuchAlgorithmException e) {
			SchemaExecutorLogger.error("Http postjson error",e);
			// Network and TLS setup errors are logged and rethrown unchanged; a non-200 status is
			// only logged.
			throw e;
		}finally {
			// Runs on success and failure alike, so the connection is released either way.
			post.releaseConnection();
		}

		return data;
	}

	/**
	 * https发送
	 * 
	 * @param httpClient
	 * @return
	 * @throws KeyManagementException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 */
	public static HttpClient wapperHttps(HttpClient httpClient)
			throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
		try {
			SSLContext ctx = SSLContext.getInstance("TLSv1.2");
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// Passing a null KeyStore makes the factory load the JVM default trust store.
			factory.init((KeyStore)null);
			// Only the first trust manager is used, and no client key managers are set.
			ctx.init(null, new TrustManager[] {factory.getTrustManagers()[0]}, null);
			SSLSocketFactory ssf = new SSLSocketFactory(ctx, SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			SchemeRegistry registry = new SchemeRegistry();
			// Only https on port 443 is registered with the new connection manager.
			registry.register(new Scheme("https", 443, ssf));

			ThreadSafeClientConnManager mgr = new ThreadSafeClientConnManager(registry);

			// A new client is returned; the one passed in is not changed, but its params are
			// shared.
			return new DefaultHttpClient(mgr, httpClient.getParams());

		} catch(NoSuchAlgorithmException e) {
			SchemaExecutorLogger.error("wapperHttps is error",e);
			throw e;
		} catch(KeyManagementException e) {
			SchemaExecutorLogger.error("wapperHttps is error",e);
			throw e;
		} catch(KeyStoreException e) {
			SchemaExecutorLogger.error("wapperHttps is error",e);
			throw e;
		}
	}
	
	public static MessageDigest getMdInst() throws NoSuchAlgorithmException {
		// A digest keeps state between update and digest, so each caller gets its own.
		try {
			return MessageDigest.getInstance("MD5");
		} catch(NoSuchAlgorithmException e) {
			SchemaExecutorLogger.error("getMdInst error",e);
			throw e;
		}
	}
	
	public static String encode(String s) throws Exception {
		String str = null;

		try {
			// Hashing UTF-8 bytes keeps the sign the same for non-ASCII values regardless of
			// platform charset.
			byte[] btInput = s.getBytes(CHARSET);
			MessageDigest digest = getMdInst();
			digest.update(btInput);
			byte[] md = digest.digest();
			// MD5 always gives 16 bytes, so the result is 32 hex characters.
			int j = md.length;
			char[] hexChars = new char[j * 2];
			int k = 0;
			for (int i = 0; i < j; i++) {
				byte byte0 = md[i];
				// Each byte becomes two characters, high nibble first. For byte 0xAB (-85), the
				// shifted value masked with 0xf is 10, giving 'A', and the low nibble 11 gives
				// 'B'. The mask drops the sign bits that >>> leaves on the widened int.
				hexChars[k++] = hexDigits[byte0 >>> 4 & 0xf];
				hexChars[k++] = hexDigits[byte0 & 0xf];
			}

			str = new String(hexChars);

		} catch(Exception e) {
			SchemaExecutorLogger.error("encode error",e);
			throw e;
		}

		return str;
	}
	

	public static String buildSign(String clientSecret, Map<String, Object> requestParam) throws Exception {
		Map<String, Object> paramsMap = null;
		//以map的key值进行升序排序，并进行MD5运算
		if (requestParam instanceof TreeMap) {
			paramsMap = requestParam;
		} else {
			paramsMap = new TreeMap<String, Object>();
			paramsMap.putAll(requestParam);
		}

		// The input is the secret, then each key directly followed by its value, then the secret
		// again. For secret s and {a=1, b=2} it is "sa1b2s", and the sign is the upper-case MD5
		// hex of that string.
		StringBuilder strBuffer = new StringBuilder(clientSecret);
		Set<Map.Entry<String, Object>> entrySet = paramsMap.entrySet();
		for (Map.Entry<String, Object> entry : entrySet) {
			strBuffer.append(entry.getKey()).append(entry.getValue());
		}
		strBuffer.append(clientSecret);

		String paramStr = strBuffer.toString();
		return encode(paramStr);
	}
	
	public static String processParam(Map<String, Object> requestParam) throws UnsupportedEncodingException{
		StringBuilder sb = new StringBuilder();
		try {
			Map.Entry<String, Object> entry;
			String paramName;
			String paramValue;
			// Entries are written in the map's iteration order, so a TreeMap gives sorted keys.
			// Both key and value are URL-encoded as UTF-8, and a null value becomes the text
			// "null".
			for (Map.Entry<String, Object> item : requestParam.entrySet()) {
				entry = item;
				paramName = URLEncoder.encode(entry.getKey(), CHARSET);
				paramValue = URLEncoder.encode(String.valueOf(entry.getValue()), CHARSET);
				sb.append(paramName).append('=').append(paramValue).append('&');
			}
		} catch(UnsupportedEncodingException e) {
			SchemaExecutorLogger.error("processParam error ",e);
			throw e;
		}
		
		// Drops the trailing '&'; for example, {a=1, b="x y"} gives "a=1&b=x+y". The map must hold
		// at least one entry, as both callers here ensure, or the substring end becomes -1.
		return sb.substring(0, sb.length() - 1);

	}

}
