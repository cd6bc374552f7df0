/*
 * Posts an image with a message in the background from a queued intent, using tokens read from
 * default shared preferences, and reports progress in a single status-bar notification.
 * onHandleIntent runs the flow: it reads the tokens, shows START, checks the image file, uploads
 * through UpdateStatusWithMedia, maps the returned HTTP status to a State, then deletes the image.
 * notifyOnStateChange reuses the notification fields and always posts under id 0, so each new
 * state replaces the one shown before.
 */
package jp.co.velbemex.android.scrapbook;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.io.File;

import jp.co.velbemex.android.scrapbook.twitter.UpdateStatusWithMedia;
import jp.co.alnevo.debug.Dbg;

public class ImageUploadService extends IntentService implements Constants {

	private Notification notification;
	private NotificationManager notifyManager;
	private PendingIntent contentIntent;
    private String appName;
	private String tweetMessage;
	private File imageFile;
	private String accessToken;
	private String accessTokenSecret;
    
	private enum State {
		START,
		FINISH,
		ERROR,
		EXCEED_LIMIT,
		NOT_AUTHORIZED
	}
	
	
	public ImageUploadService(String name) throws Exception {
		super(name);
	}
	
	public ImageUploadService() {
		super("ImageUploadService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
    
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		accessToken = pref.getString("PrefKey_TwitterToken", "");
    	accessTokenSecret = pref.getString("PrefKey_TwitterTokenSecret", "");
    	// Returning here shows no notification at all, because START is only posted once both
    	// tokens are found.
    	if (accessToken.equals("") || accessTokenSecret.equals("")) {
    		Dbg.trace("can't find tokens");
    		return;
    	}

	  	appName = getString(R.string.sAboutAppName);
		// START is posted before the image check, so a missing file turns the ongoing notification
		// into an error one.
		notifyOnStateChange(State.START);

		Bundle bundle = intent.getExtras();
		// The intent must carry extras holding a File under "image_filepath"; a missing entry or a
		// file that no longer exists ends the run with ERROR.
		imageFile = (File) bundle.getSerializable("image_filepath");

		if (imageFile == null || !imageFile.exists()) {
	  		notifyOnStateChange(State.ERROR);
	  		Dbg.trace("can't find imageFile");
	  		return;
		}

		// A missing message is sent as an empty status text.
		tweetMessage = bundle.getString("tweetmessage");
		if (tweetMessage == null)
			tweetMessage = "";
		
		imageFile.deleteOnExit();

		UpdateStatusWithMedia twitterSocket = UpdateStatusWithMedia.getInstance();
		int resCode = twitterSocket.tweetWithMedia(imageFile, tweetMessage, accessToken, accessTokenSecret);
		// Mapping: 403 gives EXCEED_LIMIT, 401 gives NOT_AUTHORIZED and 200 gives FINISH. Any
		// other value is logged and shown as ERROR, including the -1 that the uploader returns
		// when an exception is thrown or no response comes back.
		if (resCode == 403)
			notifyOnStateChange(State.EXCEED_LIMIT);
		else if (resCode == 401)
			notifyOnStateChange(State.NOT_AUTHORIZED);
		else if (resCode == 200)
			notifyOnStateChange(State.FINISH);
		else {
			Dbg.trace("responseCode = " + String.valueOf(resCode));
			notifyOnStateChange(State.ERROR);
		}

		// The image is deleted after every upload attempt, whatever the outcome.
		imageFile.delete();
	}

	/**
	 * Builds and posts the notification for one state, replacing whatever was shown under id 0;
	 * each state sets its own icon, ticker and content text.
	 */
	private void notifyOnStateChange(State state) {
		notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, StartupActivity.class), 0);

		// notification is non-null once any state has been posted by this instance, so the earlier
		// id-0 notification is cancelled first.
		if (notification != null) {
			notifyManager.cancel(0);
		}

		int iconId = 0;
		String tickerText = null;
		String contentText = null;
		switch (state) {
		case START:
			iconId = android.R.drawable.stat_sys_upload;
			tickerText = getString(R.string.sStartTickerText);
			contentText = getString(R.string.sStartContentText);
			break;

		case FINISH:
			iconId = android.R.drawable.stat_sys_upload_done;
			tickerText = getString(R.string.sFinishTickerText);
			contentText = "this will be not displayed";
			break;

		case ERROR:
			iconId = android.R.drawable.stat_notify_error;
			tickerText = getString(R.string.sErrorTickerText);
			contentText = getString(R.string.sErrorContentText);
			break;

		case EXCEED_LIMIT:
			iconId = android.R.drawable.stat_sys_warning;
			tickerText = getString(R.string.sExceedLimitTickerText);
			contentText = getString(R.string.sExceedLimitContentText);
			break;

		case NOT_AUTHORIZED:
			iconId = android.R.drawable.stat_sys_warning;
			tickerText = getString(R.string.sNotAuthorizedTickerText);
			contentText = getString(R.string.sNotAuthorizedContentText);
			break;
		}

		notification = new Notification(iconId, tickerText, System.currentTimeMillis());
		notification.setLatestEventInfo(getApplicationContext(),
				appName, contentText, contentIntent);
		// START is ongoing so the user cannot dismiss it during the upload; the other states are
		// removed when tapped.
		if (state == State.START)
			notification.flags = Notification.FLAG_ONGOING_EVENT;
		else
			notification.flags = Notification.FLAG_AUTO_CANCEL;
		notifyManager.notify(0, notification);

		// FINISH is posted so its ticker text appears, then cancelled at once, which is why its
		// content text is never seen.
		if (state == State.FINISH)
			notifyManager.cancel(0);
	}
}
