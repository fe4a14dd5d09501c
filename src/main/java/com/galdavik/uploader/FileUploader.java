/*
 * Sends a multipart POST on a background thread. The body holds a key field, a status and a
 * description, coordinates when both are nonzero, and a file when a path is given. upload starts a
 * new UploadThread and returns at once. The thread signs the request with the OAuth consumer and
 * copies that signature into the verification headers. The result comes back only as a Message on
 * the caller's Handler, whose Bundle holds "message" and "response". On success "response" is the
 * int HTTP status; on failure it is the exception's message as a String.
 */
package com.galdavik.uploader;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MIME;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;

public class FileUploader {
	/**
	 * Status and description are sent as UTF-8 text so non-ASCII characters survive; the other
	 * text parts use the builder's default type.
	 */
	private ContentType textutf8 = ContentType.create("text/plain", MIME.UTF8_CHARSET);
	
	private static final String TAG = "FileUploader";
	
	/**
	 * Each call starts its own thread with no limit on how many run at once. The result never
	 * returns to the caller: it goes to `progress`, or, when that is null, only to the log.
	 */
	public void upload(String url, String filePath, String status, String message, double geo_latitude, double geo_longitude, Handler progress, CommonsHttpOAuthConsumer consumer) {
		UploadThread uploadThread = new UploadThread(url, filePath, status, message, geo_latitude, geo_longitude, progress, consumer);
		uploadThread.start();
		return;
	}
	
	/**
	 * An inner class, so it can use the outer textutf8 field.
	 */
	private class UploadThread extends Thread {
		
		String url = "";
		String media = "";
		String status = "";
		String message = "";
		double geo_latitude = 0d;
		double geo_longitude = 0d;
		Handler progress = null;
		CommonsHttpOAuthConsumer consumer;
		
	    public UploadThread(String iUrl, String iMedia, String iStatus, String iMessage, double iGeo_latitude, double iGeo_longitude, Handler iProgress, CommonsHttpOAuthConsumer iConsumer) {
	    	url = iUrl;
	    	media = iMedia;
	    	status = iStatus;
	    	message = iMessage;
	    	progress = iProgress;
	    	geo_latitude = iGeo_latitude;
	    	geo_longitude = iGeo_longitude;
	    	consumer = iConsumer;
	    }
	    
		public void run() {
			Log.d(TAG, "'" + url + "' '" + media + "' '" + status + "' '" + message + "' '" + geo_latitude + "' '" + geo_longitude + "'");
			HttpClient httpclient = new DefaultHttpClient();
			try {
				httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
				HttpPost httppost = new HttpPost(url);
			    
			    MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
			    // BROWSER_COMPATIBLE mode writes browser-style headers for each part.
			    multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			    
				multipartEntityBuilder.addTextBody("key", "YOUR_API_KEY");
				multipartEntityBuilder.addTextBody("message", status, textutf8);
				multipartEntityBuilder.addTextBody("description", message, textutf8);
				// Both coordinates must be nonzero. For example, latitude 0.0 with longitude 12.5
				// sends no location fields at all.
				if (geo_latitude != 0d && geo_longitude != 0d) {
					multipartEntityBuilder.addTextBody("geo_latitude", String.valueOf(geo_latitude));
					multipartEntityBuilder.addTextBody("geo_longitude", String.valueOf(geo_longitude));
				}
				// A null or empty path sends a text-only post. The file is not checked here; if it
				// can't be read, the IOException surfaces during execute and is reported as
				// "failed".
				if (media != null && !media.equals("")) {
			    	multipartEntityBuilder.addBinaryBody("media", new File(media));
				}
			    // The entity is set before signing, so the signed request is the one that gets
			    // sent.
			    httppost.setEntity(multipartEntityBuilder.build());
		        
		        // sign adds the Authorization header. If it were missing, getFirstHeader would
		        // return null and the NullPointerException would land in the catch-all below.
		        consumer.sign(httppost);
		        String oAuthHeaders = httppost.getFirstHeader("Authorization").getValue();
		        oAuthHeaders = oAuthHeaders.replaceFirst("OAuth ", "OAuth realm=\"https://api.twitter.com/\", ");
				// The signed header is copied for the receiving server to verify against the
				// provider URL named in the next header; the original Authorization header is also
				// still sent.
				httppost.setHeader("X-Verify-Credentials-Authorization", oAuthHeaders);
				httppost.setHeader("X-OAuth-Service-Provider", "https://api.twitter.com/1/account/verify_credentials.json");        
		    
			    HttpResponse httpResponse = httpclient.execute(httppost);
			   
				// Every HTTP status, errors included, is reported as "done", so the handler must
				// read the "response" code. The response body is never read.
				if (progress != null) {
					Message msg = progress.obtainMessage();
					Bundle b = new Bundle();
					b.putString("message", "done");
					b.putInt("response", httpResponse.getStatusLine().getStatusCode());
					msg.setData(b);
					Log.i(TAG, "Result: done, " + httpResponse.getStatusLine().getStatusCode());
					progress.sendMessage(msg);
				}
				
			} catch (MalformedURLException ex) {
				setStatus("failed", ex);
		    } catch (IOException ex) {
				setStatus("failed", ex);
		    } catch (OAuthMessageSignerException ex) {
				setStatus("failed", ex);
			} catch (OAuthExpectationFailedException ex) {
				setStatus("failed", ex);
			} catch (OAuthCommunicationException ex) {
				setStatus("failed", ex);
			} catch (Exception ex) {
				setStatus("failed", ex);
			} finally {
				// Runs on success and on failure alike and releases the client's connections.
				httpclient.getConnectionManager().shutdown();
			}
			
			return;            
		}

		/**
		 * The "response" here is a String and may be null when the exception has no message, while
		 * on success it is an int. A handler must check "message" before reading "response".
		 */
		private void setStatus(String message, Exception ex) {
			Log.i(TAG, "setStatus: " + message, ex);
			if (progress != null) {
				Message msg = progress.obtainMessage();
				Bundle b = new Bundle();
				b.putString("message", message);
				b.putString("response", ex.getMessage());
				msg.setData(b);
				progress.sendMessage(msg);
			}
		}
	}

}
