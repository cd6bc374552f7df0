/*
 * Sends one OAuth-signed multipart POST with a status text and an image to a media status-update
 * endpoint, and returns the HTTP status code. A single shared instance is reached through
 * getInstance. tweetWithMedia builds a new consumer and client on each call, so the instance keeps
 * no state between calls.
 */
package jp.co.velbemex.android.scrapbook.twitter;

import android.util.Log;

import java.io.File;
import java.nio.charset.Charset;

import jp.co.velbemex.android.scrapbook.Constants;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class UpdateStatusWithMedia implements Constants {

	private static final String UPDATE_WITH_MEDIA_URL =
		"https://upload.twitter.com/1/statuses/update_with_media.json";
	
	private static final UpdateStatusWithMedia twitterSocket = new UpdateStatusWithMedia();
	
	private UpdateStatusWithMedia() {}
	
	public static UpdateStatusWithMedia getInstance() {
		return twitterSocket;
	}
	
	public int tweetWithMedia(
			File media, String tweetMessage, String token, String tokenSecret) {
		// -1 is the result whenever no HTTP status is obtained, either because an exception was
		// caught or because the response was null.
		int res = -1;
    	CommonsHttpOAuthConsumer consumer =
    		new CommonsHttpOAuthConsumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET");
   		consumer.setTokenWithSecret(token, tokenSecret);
   		HttpResponse resPost;
   		try {
   			// When the system property "scrapbook.uploadUrl" is set, its value replaces the
   			// default endpoint.
   			HttpPost mediaPost = new HttpPost(System.getProperty("scrapbook.uploadUrl", UPDATE_WITH_MEDIA_URL));
   			// Signing happens before the entity is attached, so only the URL and OAuth parameters
   			// enter the signature; the multipart parts do not.
   			consumer.sign(mediaPost);
   			
   			// The null boundary lets the library generate one; UTF-8 is used for the text in part
   			// headers.
   			MultipartEntity multipartEntity =
   				new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE,
   									null,
   									Charset.forName("UTF-8"));
   			StringBody messagePart = new StringBody(tweetMessage,
   													Charset.forName("UTF-8"));
   			multipartEntity.addPart("status", messagePart);
   			// The file is sent under the field name media[] with the content type image/png.
   			FileBody imagePart = new FileBody(media, "image/png");
   			multipartEntity.addPart("media[]", imagePart);
   			mediaPost.setEntity(multipartEntity);
 
   			DefaultHttpClient client = new DefaultHttpClient(getParams());
    		resPost = client.execute(mediaPost);
    	} catch (Exception e) {
    		Log.e("UpdateStatusWithMedia:ERROR", e.toString());
    		return res;
    	}
    	if (resPost == null) {
    		Log.e("UpdateStatusWithMedia:ERROR", "response == null");
    	} else {
    		// Every status code is returned unchanged, so the caller decides which ones count as
    		// success.
    		res = resPost.getStatusLine().getStatusCode();
    	}
    	return res;
	}
	
	private HttpParams getParams() {
        HttpParams params = new BasicHttpParams();
        // With Expect: 100-continue turned off, the client sends the body straight after the
        // headers instead of first waiting for an interim 100 response.
        HttpProtocolParams.setUseExpectContinue(params, false);
        return params;
	}
}
