/*
 * Reports one played deal to a statistics server and reads back aggregate numbers for it. send
 * copies its arguments into string fields and hashes a device identifier. It then starts a worker
 * thread that runs encodeAndConnect, which posts those fields as a URL-encoded form and parses the
 * JSON reply into minMoves, solved, attempts and solution. A failure leaves those at "0" and puts
 * a message in connectionError. Either way the registered OnReadyListener is then called on that
 * worker thread, so setOnReadyListener has to come before send.
 */
package com.pelmeria.android.solitaire.klondike;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import net.iharder.Base64;

public class SendStat {

	String _deviceIDString="";
	String _prefix="";
	String _stage="";
	String _vegas="";
	String _dealBy="";
	String _moves="";
	String _preset="";
	String _store="";
	ByteBuffer _solution;
	String _ua="";
	String _protocolVersion="4";
	/**
	 * Written by encodeAndConnect on the worker thread; read them after onReady, when they hold
	 * the reply or the "0" defaults.
	 */
	public String minMoves="";	
	public String solved="";
	public String attempts="";
	
	private JSONObject jObject;
	Context context;
	public boolean inProgress;

	public String solution="";
	/**
	 * Reset to empty at the start of each request; holds the text of the exception or error if the
	 * exchange stops.
	 */
	public String connectionError="";
	
	public interface OnReadyListener {
        /**
         * Runs on the worker thread started by send, not on the thread that called send.
         */
        void onReady();
    }
    
    protected OnReadyListener mOnReadyListener;
    
	/**
	 * Both null and an empty string give "", so callers can call equals and getBytes without a
	 * null check.
	 */
	public String ensureString(String input){
		if(input==null || input.length()==0){
			return "";
		}
		return input;
	}

	/**
	 * Adding 0x100 forces three hex digits, and substring(1) keeps the last two, so each byte
	 * gives exactly two characters: 0x0A gives "10a" and then "0a", and -1 masks to 255, giving
	 * "1ff" and then "ff".
	 */
	public String toHexString(byte[] data){
		StringBuffer retString = new StringBuffer();
	    for (int i = 0; i < data.length; ++i){
	    	String newStr = Integer.toHexString(0x100 + (data[i] & 0x00FF)).substring(1);
	    	retString.append(newStr);
	    }
	    return retString.toString();
	}

	
	public void send(
			Context ctx, 
			String ua,
			String prefix, 
			long preset, 
			String stage, 
			boolean vegas,
			int dealBy, 
			int moves, 
			boolean store, 
			ByteBuffer solution){
		inProgress=true;
		context=ctx;
		_deviceIDString=null;
		try {
			_deviceIDString = getDeviceId(ctx);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// getDeviceId returns null when hashing fails, so "-" stands in for a null or empty id in
		// the form.
		if(_deviceIDString==null || _deviceIDString.equals("")){
			_deviceIDString="-";
		}
		_prefix = prefix;
		_stage = stage;
		_dealBy= ""+dealBy;
		if(vegas){
			_vegas="1";
		}else{
			_vegas="0";
		}
		_moves= ""+moves;
		_solution=solution;
		_preset=""+preset;
		_ua = ua;
		if(store){
			_store="1";
		}else{
			_store="0";
		}
				
		// The network exchange runs off the calling thread, so send returns at once; inProgress
		// stays true until the worker finishes.
		Thread thread = new Thread(){
    		@Override
        	public void run() {
    			encodeAndConnect();
    		}
    	};
    	thread.start();
	}
	
	private void encodeAndConnect(){
		inProgress=true;
		// Copies the fields into locals so the form is built from one snapshot even if send is
		// called again meanwhile.
		String versionString, game, dealBy, vegas, id, moves, preset, stage, store;
		versionString=_protocolVersion;
		game=_prefix;
		stage=_stage;
		dealBy=_dealBy;
		vegas=_vegas;
		id=_deviceIDString;
		moves=_moves;
		preset =_preset;
		store=_store;
		String solutionString=null;
		// The defaults are reset before the request, so a failed exchange reports zeros rather
		// than the previous deal's numbers.
		solution="0";
		attempts="0";
		solved="0";
		minMoves="0";

		try {
			if(_solution!=null){
				// Encodes the ByteBuffer's whole backing array, gzip-compressed and then URL-safe
				// Base64; with no solution, solutionString stays null.
				solutionString = Base64.encodeBytes(_solution.array(), Base64.GZIP | Base64.URL_SAFE);
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			 
        nameValuePairs.add(new BasicNameValuePair("solution", solutionString));
        nameValuePairs.add(new BasicNameValuePair("game", game));
        nameValuePairs.add(new BasicNameValuePair("stage", stage));
        nameValuePairs.add(new BasicNameValuePair("version", versionString));
        nameValuePairs.add(new BasicNameValuePair("id", id));
        nameValuePairs.add(new BasicNameValuePair("vegas", vegas));
        nameValuePairs.add(new BasicNameValuePair("moves", moves));
        nameValuePairs.add(new BasicNameValuePair("dealby", dealBy));
        nameValuePairs.add(new BasicNameValuePair("preset", preset));
 
        nameValuePairs.add(new BasicNameValuePair("store", store));
    
        String result ="";
    	HttpClient httpclient = new DefaultHttpClient();
        try{
            connectionError="";
            HttpPost httppost = new HttpPost(D.STAT_URL);
            httppost.setHeader("User-Agent", _ua); 
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            InputStream is = entity.getContent();
            result = convertStreamToString(is);
			// The reply must be a JSON object with the keys min-moves, solved, attempted and
			// solution. A missing key throws into the catch below, and any fields already read
			// keep their new values.
			jObject = new JSONObject(result);
			minMoves = jObject.getString("min-moves");
			solved = jObject.getString("solved");
			attempts = jObject.getString("attempted");
			solution = jObject.getString("solution");			
	    }catch(Exception e){
	    	connectionError = "Error in http connection "+e.toString();
	    } catch (OutOfMemoryError e) {
			connectionError = "Error in http connection "+e.toString();
		} finally {
			// closes the connection, also when the answer breaks off
			httpclient.getConnectionManager().shutdown();
		}
		// Called after the connection manager is shut down, on both success and failure.
		mOnReadyListener.onReady();
		inProgress=false;
    }
	
	/**
	 * Lines are joined with their terminators dropped, using the platform's default charset, and
	 * the stream is closed afterwards.
	 */
	private String convertStreamToString(InputStream is) throws Exception {
		
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = reader.readLine()) != null) {
			sb.append(line);
		}
		    is.close();
		return sb.toString();
	}		


	
	/**
	 * Hashes with MD5 the ANDROID_ID bytes, then the telephony device id bytes, then one zero
	 * byte. The 16-byte digest becomes 32 hex characters, of which the first 12 are returned in
	 * upper case. Either id can be missing and then adds no bytes.
	 */
	public String getDeviceId(Context ctx) throws IOException {

		String IMEI = ensureString(null);
		String GoogleID = ensureString(null);
		byte[] md5=null;
		String md5Str=null;
			
			// get device unique id
		try{
			TelephonyManager telephonyManager = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
			if(telephonyManager!=null){
				IMEI = ensureString(telephonyManager.getDeviceId());
			}
			// A device id of fifteen zeros is dropped as if none were reported.
			if(IMEI.equals("000000000000000")){
				IMEI = ensureString(null);
			}
		}catch (Exception e){
		}
			// get Google id
		try{
			GoogleID = ensureString(Settings.Secure.getString(ctx.getContentResolver(),Settings.Secure.ANDROID_ID));	
		}catch (Exception e){
		}
		try {
			MessageDigest hash = MessageDigest.getInstance("MD5"); 
	        hash.update((GoogleID).getBytes());
	        hash.update((IMEI).getBytes());
	        hash.update((byte)0);
	        md5 = hash.digest(); 
		}catch (Exception e){
		}

        if(md5!=null){
			try{
		        md5Str = toHexString(md5).substring(0,12).toUpperCase();
			}catch (Exception e){
			}
		}
		// Null only when the digest or the hex step failed.
		return md5Str;
	}

	public void setOnReadyListener(OnReadyListener listener) {
    	mOnReadyListener = listener;
    }

}
