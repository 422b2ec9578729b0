/*
 * Bound service that plays one audio source at a time through a single MediaPlayer and mirrors its
 * state in a foreground notification. A client binds, reaches the service through LocalBinder, and
 * calls playMusic, which resets the player, prepares it asynchronously and posts the notification;
 * onPrepared then starts playback. Notification buttons send intents back to onStartCommand, which
 * reports to the UI through an updateui broadcast, as the player callbacks also do. The
 * sender_name extra of that broadcast names the event. The notification fields are set only
 * through playMusic, so pausePlayback and startPlayback rely on it having run first.
 */
package tw.com.obderen.watermarign;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.obderen.watermarign.R;

public class MusicService extends Service implements MediaPlayer.OnErrorListener, 
	MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener{

	/**
	 * Created in onCreate and reused for every track until onDestroy releases it.
	 */
	MediaPlayer mediaPlayer;
	RemoteViews smallNotificationView;
	RemoteViews largeNotificationView;
	/**
	 * Rebuilt on each playMusic call; the play and pause methods change its RemoteViews and
	 * re-post it under id 101.
	 */
	Notification notification;
	NotificationManager notificationManager;

	/**
	 * Returned from onBind so a client in the same process can reach this service instance
	 * directly.
	 */
	class LocalBinder extends Binder {
		String getTestData()	{
			   return "Test Data";
		}
		MusicService getService() {
            // Return this instance of MusicService so clients can call public methods
            return MusicService.this;
        }
	}

	/**
	 * Creates fresh RemoteViews and builds the notification with the small view as its content. It
	 * then sets the author text, wires the buttons to service and activity intents, and finally
	 * makes the service foreground.
	 */
	private void startForegroundNotification(String songAuthor, String songTitle)	{
		largeNotificationView = new RemoteViews(getPackageName(), R.layout.notification_large);
		smallNotificationView = new RemoteViews(getPackageName(), R.layout.notification_small);
		Intent serviceIntent = new Intent(this, MusicService.class);

		notificationManager = 
	 			(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			
			// Notification channels exist only from Android O on, and the builder below names
			// channel "10", so the channel must be created before the builder is used there.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				 NotificationChannel notificationChannel =
				         new NotificationChannel("10", "Notification Head",
				                        NotificationManager.IMPORTANCE_LOW);

				 notificationChannel.enableLights(true);
				 notificationChannel.enableVibration(true);

				 notificationManager.createNotificationChannel(
				                        notificationChannel);
			 }

			NotificationCompat.Builder mBuilder = 
					new NotificationCompat.Builder(this, "10")
							.setSmallIcon(R.drawable.ic_status_bar1)
							.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
							.setContent(smallNotificationView)
							.setAutoCancel(false);
							
			notification = mBuilder.build();

			//setting author text of playing music
		updateNotificationInfo(songAuthor, songTitle);

		 //Cancel whole notification action button click listener
		 smallNotificationView.setOnClickPendingIntent(R.id.stop_service, 
				 PendingIntent.getService(getApplicationContext(), 0, 
				 new Intent(serviceIntent).setAction("com.obderen.action.stopservice"), 0));

		 largeNotificationView.setOnClickPendingIntent(R.id.stop_service, 
				 PendingIntent.getService(getApplicationContext(), 0, 
				 new Intent(serviceIntent).setAction("com.shapps.ytube.action.stopplayingweb"), 0));


		 //Open MainActivity when the thumbnail is clicked
		 Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		 // REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking a new
		 // copy.
		 intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		 // FLAG_UPDATE_CURRENT keeps a matching pending intent but replaces its extras with this
		 // intent's.
		 PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),
		                        0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			smallNotificationView.setOnClickPendingIntent(R.id.thumbnail, pendingIntent);

			 //Notification image Button click listener
		 smallNotificationView.setOnClickPendingIntent(R.id.pause_play_video, 
				 PendingIntent.getService(getApplicationContext(), 0, 
				 new Intent(serviceIntent).setAction("com.obderen.action.pauseplay"), 0));
		 largeNotificationView.setOnClickPendingIntent(R.id.pause_play_video, 
				 PendingIntent.getService(getApplicationContext(), 0, 
				 new Intent(serviceIntent).setAction("com.obderen.action.pauseplay"), 0));

			largeNotificationView.setOnClickPendingIntent(R.id.thumbnail, pendingIntent);
			
			 //notification next button click listener
			 smallNotificationView.setOnClickPendingIntent(R.id.next_video, 
					 PendingIntent.getService(getApplicationContext(), 0, 
					 new Intent(serviceIntent).setAction("com.obderen.action.next"), 0));
			 // All service pending intents use request code 0; they stay distinct because each
			 // intent carries a different action.
			 largeNotificationView.setOnClickPendingIntent(R.id.next_video, 
					 PendingIntent.getService(getApplicationContext(), 0, 
					 new Intent(serviceIntent).setAction("com.obderen.action.next"), 0));

			 //notification previous button click listener
			 smallNotificationView.setOnClickPendingIntent(R.id.previous_video, 
					 PendingIntent.getService(getApplicationContext(), 0, 
					 new Intent(serviceIntent).setAction("com.obderen.action.prev"), 0));
			 largeNotificationView.setOnClickPendingIntent(R.id.previous_video, 
					 PendingIntent.getService(getApplicationContext(), 0, 
					 new Intent(serviceIntent).setAction("com.obderen.action.prev"), 0));

		// Runs the service in the foreground and shows the notification under id 101, the same id
		// that every later notify call re-posts with.
		startForeground(101, notification);
	}


	/**
	 * These pass straight through to the MediaPlayer and follow its state rules; for example,
	 * getDuration only gives a real value once onPrepared has fired.
	 */
	public int getCurrentPosition()	{
		return mediaPlayer.getCurrentPosition();
	}

	public int getDuration() {
		return mediaPlayer.getDuration();
	}

	public boolean isPlaying()	{
		return mediaPlayer.isPlaying();
	}

	/**
	 * Pauses, then swaps the button on both views to the play icon and re-posts the notification
	 * so the change becomes visible.
	 */
	public void pausePlayback()	{
		mediaPlayer.pause();
		largeNotificationView.setImageViewResource(R.id.pause_play_video, R.drawable.ic_play);
		smallNotificationView.setImageViewResource(R.id.pause_play_video, R.drawable.ic_play);
		notificationManager.notify(101, notification);
	}

	/**
	 * reset puts the player back to idle so a new source can be set even mid-track. prepareAsync
	 * returns at once, and onPrepared starts playback later. Setup exceptions are only printed,
	 * and the notification is posted either way.
	 */
	public void playMusic(String title, String genre, String source)	{
		 Log.d("MusicService", "PlayMusic:" + genre + " ; " + source);

		 try {
			    mediaPlayer.reset();
			    mediaPlayer.setDataSource(source);
			    mediaPlayer.prepareAsync();
			  } catch (Exception e)	{
				  e.printStackTrace();
			  }
			
		// The genre is passed as the author, so it is the genre that appears in the notification's
		// author slot.
		startForegroundNotification(genre, title);
	}
	
	public void seekTo(int position)	{
		mediaPlayer.seekTo(position);
	}
	
	/**
	 * Sets the author text on both views and re-posts. Any exception, for example from calling
	 * before the notification exists, is caught and printed.
	 */
	public void updateNotificationInfo(String songAuthor, String songTitle)	{
	     Log.d("Setting ", "Image, Title, Author");
	     try {

				largeNotificationView.setTextViewText(R.id.author, songAuthor);
				smallNotificationView.setTextViewText(R.id.author, songAuthor);
				notificationManager.notify(101, notification);
	     } catch (Exception ex) {
	    	 ex.printStackTrace();
	     }
	}
	
	public void setLooping(boolean value)	{
		mediaPlayer.setLooping(value);
	}
	
	/**
	 * Counterpart of pausePlayback: starts the player and shows the pause icon on both views.
	 */
	public void startPlayback()	{
		mediaPlayer.start();
		largeNotificationView.setImageViewResource(R.id.pause_play_video, R.drawable.ic_pause);
		smallNotificationView.setImageViewResource(R.id.pause_play_video, R.drawable.ic_pause);
		notificationManager.notify(101, notification);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		  // A new binder is made for each bind; every one of them returns this same service
		  // instance.
		  LocalBinder binder = new LocalBinder();
		  Log.d("MusicService", "onBind");
		  return binder;
	}

	
	 @Override
	  public void onCompletion(MediaPlayer mediaPlayer) {
		  Log.d("MusicService", "onCompletion():");
		  // Tells the UI the track ended; receivers tell events apart by the sender_name extra.
		  Intent uIntent = new Intent("com.obderen.action.updateui");
		  uIntent.putExtra("sender_name", "onCompletion");
		  sendBroadcast(uIntent);
	  }


	  @Override
	  public void onCreate() {
	    super.onCreate();
	    Log.d("MusicService", "onCreate");
	    // The listeners registered below send this player's prepare, error and completion events
	    // back to this class.
	    mediaPlayer = new MediaPlayer();
	    
	    //客制播放音樂，不需按下播放音樂工作已開始作業
	    mediaPlayer.setOnPreparedListener(this);
	    mediaPlayer.setOnErrorListener(this);
	    mediaPlayer.setOnCompletionListener(this);

	  }

	    @Override
	    public void onDestroy() {
	        super.onDestroy();
	        Log.d("MusicService", "onDestroy");
	        if (mediaPlayer != null) {
	            mediaPlayer.release();
	        }
	    }
	    

	    @Override
	    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
	        Log.d("MusicService", "onError:");
	        // Returning false makes MediaPlayer go on to call onCompletion after the error, so the
	        // UI still gets a completion broadcast.
	        return false;
	    }

	    @Override
	    public void onPrepared(MediaPlayer player) {
	        // Start playback automatically
	        Log.d("MusicService", "onPrepared():");
	        // Starting here rather than in playMusic is needed because start is only valid once
	        // asynchronous preparation has finished.
	        mediaPlayer.start();
	        Intent uIntent = new Intent("com.obderen.action.updateui");
		    uIntent.putExtra("sender_name", "onPrepared");
	        sendBroadcast(uIntent);
	    }

	     
	    @Override
	    public boolean onUnbind(Intent intent) {
	        Log.d("MusicService", "onUnbind");
	        return super.onUnbind(intent);
	    }


 /**
  * Handles notification button intents by action. Pause/play, next and previous only relabel the
  * broadcast's sender_name; for example, the next button sends SkipNext, and this method never
  * touches the player itself. An unrecognised action still broadcasts, with sender_name left as
  * onStartCommand. START_NOT_STICKY means the system will not recreate the service after killing
  * it.
  */
 @Override
 public int onStartCommand(Intent intent, int flags, int startId) {
 	Log.d("MusicService", "onStartCommand : flags ->" + flags +
 						", startID ->" + startId);
 	String senderName;
 	Intent uIntent = new Intent("com.obderen.action.updateui");	
 	uIntent.putExtra("sender_name", "onStartCommand");
 	if (intent.getAction().equals("com.obderen.action.pauseplay"))	{
 		Log.d("MusicService","pause_play_action");
 		senderName = "PlayPause";
 		uIntent.putExtra("sender_name", senderName);
 	} else if (intent.getAction().equals("com.obderen.action.stopservice"))	{
        Log.d("MusicService", "停止服務"+ " : flags ->" + flags +
				", startID ->" + startId);
 		// Removes the notification, stops the service and then kills the app's own process, which
 		// ends before the broadcast below runs.
 		stopForeground(true);
 		stopSelf();
 		stopService(new Intent(this, MusicService.class));
 		android.os.Process.killProcess(android.os.Process.myPid());
 	} else if (intent.getAction().equals("com.obderen.action.next"))	{
 		Log.d("MusicService","next_action");
 		senderName = "SkipNext";
 		uIntent.putExtra("sender_name", senderName);
 	} else if (intent.getAction().equals("com.obderen.action.prev")) {
 		Log.d("MusicService","prev_action");
 		senderName = "SkipPrevious";
 		uIntent.putExtra("sender_name", senderName);
 	} else
 		Log.d("MusicService","another");
 	sendBroadcast(uIntent);
 	return START_NOT_STICKY;
 }

}
