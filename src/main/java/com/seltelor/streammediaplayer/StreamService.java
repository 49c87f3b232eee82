/*
 * Runs stream playback as a foreground service driven by broadcasts on one action, whose integer
 * "mode" extra selects play, stop, toggle or close. initStream starts the service with the
 * stream's details, and onStartCommand builds the StreamItem, fetches its icon and broadcasts
 * play, which the receiver registered in onCreate turns into play(). play creates a fresh
 * StreamMediaPlayer and prepares it asynchronously; onPrepared takes audio focus and starts it,
 * while stop releases it and drops focus. Each state change refreshes the notification and calls
 * the optional listener that a bound client sets through the binder.
 */
package com.seltelor.streammediaplayer;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.seltelor.iptw.ActivityMain;
import com.seltelor.iptw.R;
import com.seltelor.iptw.Utils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

@SuppressLint("NewApi")
public class StreamService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener 
{
	public static final String STREAMSERVICE_PACKAGE = "com.seltelor.streammediaplayer"; 
	public final static int EXTRA_PLAY = 1;
    public final static int EXTRA_STOP = 2;
    public final static int EXTRA_SWITCH = 3;
    public static final int EXTRA_CLOSE = 4;
    /**
     * Sent by changeModeStream on play, on prepared and on stop. The receiver in this class has no
     * case for it, so only other receivers of the same action react to it.
     */
    public final static int EXTRA_CHANGE_MODE = 7;
    
    private StreamMediaPlayerBinder mStreamMediaPlayerBinder = new StreamMediaPlayerBinder();
	private IMediaPlayerListener mMediaPlayerListener;
	
	private StreamMediaPlayer mMediaPlayer;
	
	private BroadcastReceiver mStreamServiceReciever;
    
    private StreamItem mStreamItem;
    private String prevNotificationMessage;
    private boolean prevNotificationState;
    private Bitmap mLogoIcon;
    private Long mIdPlaylist;
    private int mSourcePlaylistItem;
    public static final String BROADCAST_STREAMSERVICE = STREAMSERVICE_PACKAGE + ".broadcast";

    AudioManager audioManager;
    AFListener afListener;
    

    public static void playStream(Context context)
    {
    	context.sendBroadcast(new Intent(BROADCAST_STREAMSERVICE).putExtra("mode", EXTRA_PLAY));
    }
    
    public static void stopStream(Context context)
    {
    	context.sendBroadcast(new Intent(BROADCAST_STREAMSERVICE).putExtra("mode", EXTRA_STOP));
    }
    
    public static void switchStream(Context context)
    {
    	context.sendBroadcast(new Intent(BROADCAST_STREAMSERVICE).putExtra("mode", EXTRA_SWITCH));
    }
    
    private static void changeModeStream(Context context)
    {
    	context.sendBroadcast(new Intent(BROADCAST_STREAMSERVICE).putExtra("mode", EXTRA_CHANGE_MODE));
    }
    
    public static void closeStream(Context context)
    {
    	context.sendBroadcast(new Intent(BROADCAST_STREAMSERVICE).putExtra("mode", EXTRA_CLOSE));
    }
    
    /**
     * Starts the service only when Utils reports a connection. All five extras are put here
     * because onStartCommand does nothing unless each one is present.
     */
    public static void initStream(Context context, int sourcePlaylistItem, Long idPlayList, String streamName, String streamUrl, String streamIconUrl)
    {
    	if (Utils.hasInternetConnection(context))
    		context.startService(new Intent(context, StreamService.class)
    				.putExtra("name", streamName)
    				.putExtra("url", streamUrl)
    				.putExtra("icon", streamIconUrl)
    				.putExtra("source", sourcePlaylistItem)
    				.putExtra("id_playlist", idPlayList));
		else
			Utils.ShowToast(R.string.error_connection, context);
    }
    
    /**
     * Matches this class's name against every running service that the system reports.
     */
    public static boolean isRunning(Context context) 
    {
    	ActivityManager manager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
    	for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) 
    	{ 
    		if (StreamService.class.getName().equals(service.service.getClassName())) 
    	    { 
    	    	return true; 
    	    } 
    	} 
    	
    	return false; 
    }
    
    /**
     * Delegates to the player's own state, so this is true from the moment prepareAsync is issued,
     * not only once audio starts. With no player it is false.
     */
    public boolean isPlaying()
    {
    	return mMediaPlayer != null ? mMediaPlayer.isPlaying() : false;
    }
    
	@Override
	public IBinder onBind(Intent intent)
	{
		return mStreamMediaPlayerBinder;
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
		 
		 mMediaPlayerListener = null;
		 mMediaPlayer = null;
		 mStreamItem = null;
		
		 IntentFilter intentFilter = new IntentFilter();
		 intentFilter.addAction(BROADCAST_STREAMSERVICE);
		 
		 // Receives mode broadcasts from the static helpers, the notification buttons and this
		 // service's own playStream call. An unknown or missing mode (default -1) matches no case
		 // and is ignored.
		 mStreamServiceReciever = new BroadcastReceiver() 
		 {
	            @Override
	            public void onReceive(Context context, Intent intent) 
	            {
	                int mode = intent.getIntExtra("mode", -1);
	                switch (mode)
	                {
	                    case EXTRA_PLAY:
	                    	play();
	                        break;
	                        
	                    case EXTRA_STOP:
	                    	stop();
	                        break;
	                        
	                    case EXTRA_SWITCH:
	                    	// During buffering isPlaying is already true, so a toggle at that
	                    	// point stops the pending stream.
	                    	if (isPlaying())
	                    		stop();
	                    	else
	                    		play();
	                        
	                    	break;
	                        
	                    case EXTRA_CLOSE:
	                    	stopSelf();
	                        break;
	                }
	            }
	        };
	        
	        registerReceiver(mStreamServiceReciever, intentFilter);
	        
	        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
	        afListener = new AFListener();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// Stopping first shows a stopped notification through startForeground; the
		// stopForeground(true) call after it removes that notification.
		stop();
		
		stopForeground(true);
		unregisterReceiver(mStreamServiceReciever);
		
		if (mMediaPlayerListener != null)
			mMediaPlayerListener.onClose();
		
		// With the listener cleared, any later stop skips abandonAudioFocus.
		afListener = null;
	}
	
	class AFListener implements AudioManager.OnAudioFocusChangeListener 
	{
		public void onAudioFocusChange(int focusChange) 
        {
			switch (focusChange) 
			{
				// Every kind of focus loss, even a short or duckable one, stops and releases the
				// player, and nothing here restarts it when focus returns.
				case AudioManager.AUDIOFOCUS_LOSS:
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
					stop();
			}
		}
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		stop();
		
		if (mMediaPlayerListener != null)
			mMediaPlayerListener.onError();
		
		showNotification(getResources().getString(R.string.streaming_playbackerror), false);
		// Returning true marks the error as handled, so the platform does not follow it with a
		// completion callback; stop has already released the failed player.
		return true;
	}

	@Override
	public void onPrepared(MediaPlayer mp) 
	{
		if (mMediaPlayerListener != null)
			mMediaPlayerListener.onPlay();
		
		changeModeStream(this);
		
		// Focus is requested only after preparation succeeds and just before start, so a stream
		// that is still buffering holds no focus.
		audioManager.requestAudioFocus(afListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		mMediaPlayer.start();
		
		showNotification(getResources().getString(R.string.streaming_plays), true);
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
		mLogoIcon = null;
    	// The message and state are reset so that an icon arriving before any notification is
    	// shown redraws it as buffering and not playing.
    	prevNotificationMessage = getResources().getString(R.string.streaming_bufering);
    	prevNotificationState = false;
    	
    	// A null intent, or one lacking any of the extras, starts nothing and leaves the previous
    	// item in place.
    	if (intent != null &&
    			intent.hasExtra("name") &&
    			intent.hasExtra("url") &&
    			intent.hasExtra("icon") && 
    			intent.hasExtra("source") &&
    			intent.hasExtra("id_playlist"))
    	{
    		mSourcePlaylistItem = intent.getIntExtra("source", -1);
    		mIdPlaylist = intent.getLongExtra("id_playlist", -1);
    		
	    	String streamIconUrl = intent.getStringExtra("icon");
			mStreamItem = new StreamItem(intent.getStringExtra("name"), 
												intent.getStringExtra("url"), 
												(streamIconUrl == null ? "" : streamIconUrl));
			
			if (!mStreamItem.getStreamIconUrl().equals(""))
			{
				Picasso
					.with(getApplicationContext())
					.load(streamIconUrl)
					.resizeDimen(R.dimen.thumbSize, R.dimen.thumbSize)
					.centerInside()
					.into(new Target()
					{
						@Override
						public void onBitmapFailed(Drawable paramDrawable) 
						{
						}

						@Override
						public void onBitmapLoaded(Bitmap result, Picasso.LoadedFrom arg1) 
						{
							// The bitmap arrives asynchronously, possibly after the first
							// notification, so the notification is rebuilt with its last message
							// and state to show it.
							mLogoIcon = result;
							
							updateNotification();
						}

						@Override
						public void onPrepareLoad(Drawable paramDrawable) 
						{
						}
					});
			}
			
    		// Playback is requested through the broadcast rather than a direct call, so it runs
    		// when the receiver handles it.
    		playStream(this);
    	}

	    // The system does not recreate the service with a null intent after killing it.
	    return START_NOT_STICKY;
    }
	
	public void play()
	{
		// Any previous player is stopped and released first, which also shows a stopped
		// notification and calls onStop before the new stream begins.
		if (mMediaPlayer != null)
		{
			stop();
		}
		
		if (mStreamItem != null)
		{
			mMediaPlayer = new StreamMediaPlayer(this, mStreamItem);
			mMediaPlayer.setOnPreparedListener(this);
			mMediaPlayer.setOnErrorListener(this);
			// A stream whose data source could not be set is never prepared.
			if (mMediaPlayer.getState() == StreamMediaPlayer.MPStates.ERROR)
			{
				// onError stops and releases this unusable player and shows the playback error
				// notification.
				onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
				return;
			}
			
			changeModeStream(this);
			// The state becomes PREPARED at once; onPrepared is called later, when the stream is
			// ready.
			mMediaPlayer.prepareAsync();
			if (mMediaPlayerListener != null)
				mMediaPlayerListener.onBuffering();
			
			// Passing true here puts the stop button on the notification while the stream buffers.
			showNotification(getResources().getString(R.string.streaming_bufering), true);
		}
		else if (mMediaPlayerListener != null)
			mMediaPlayerListener.onError();
	}
	
	public void setListener(IMediaPlayerListener mediaPlayerListener)
	{
		mMediaPlayerListener = mediaPlayerListener;
	}
	
	@SuppressWarnings("deprecation")
	public void showNotification(String textMessage, boolean isPlaying)
    {
		// Remembers the content so that updateNotification can redraw it, for example when the
		// icon loads.
		prevNotificationMessage = textMessage;
		prevNotificationState = isPlaying;
		
    	Intent intentPlay = new Intent(BROADCAST_STREAMSERVICE).putExtra("mode", EXTRA_PLAY);
    	// Distinct request codes 1, 2 and 3 keep the three broadcast PendingIntents apart, since
    	// they share the action and differ only in extras, which PendingIntent matching ignores.
    	PendingIntent pendIntentPlay = PendingIntent.getBroadcast(getApplicationContext(), 1, intentPlay, PendingIntent.FLAG_UPDATE_CURRENT);
    	
    	Intent intentStop = new Intent(BROADCAST_STREAMSERVICE).putExtra("mode", EXTRA_STOP);
    	PendingIntent pendIntentStop = PendingIntent.getBroadcast(getApplicationContext(), 2, intentStop, PendingIntent.FLAG_UPDATE_CURRENT);
    	
    	Intent intentClose = new Intent(BROADCAST_STREAMSERVICE).putExtra("mode", EXTRA_CLOSE);
    	PendingIntent pendIntentClose = PendingIntent.getBroadcast(getApplicationContext(), 3, intentClose, PendingIntent.FLAG_CANCEL_CURRENT);
    	
    	Intent intentNotificationActivity = new Intent(getApplicationContext(), ActivityMain.class);
    	intentNotificationActivity.putExtra("id", mIdPlaylist);
    	intentNotificationActivity.putExtra("source", mSourcePlaylistItem);
    	PendingIntent pendIntentNotificationActivity = PendingIntent.getActivity(getApplicationContext(), 0, intentNotificationActivity, PendingIntent.FLAG_CANCEL_CURRENT);
    	
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				        .setContentTitle(mStreamItem.getStreamName()) 
				        .setContentText(textMessage) 
				        .setSmallIcon(R.drawable.ic_launcher)
				        .setTicker("LazyIPTV")
				        .setWhen(System.currentTimeMillis());
        
        // Before Jelly Bean, tapping the notification closes the service, since those releases do
        // not show action buttons; later releases open the main activity.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
        	builder.setContentIntent(pendIntentClose);
        else
        	builder.setContentIntent(pendIntentNotificationActivity);
        
        if (mLogoIcon != null)
        	builder.setLargeIcon(mLogoIcon);
        
        // The button offered is the opposite of the current state: stop while buffering or
        // playing, play otherwise.
        if (isPlaying)
        {
        	builder.addAction(R.drawable.icon_notification_stop, getResources().getString(R.string.streaming_stop), pendIntentStop);
        }
        else
        {
        	builder.addAction(R.drawable.icon_notification_play, getResources().getString(R.string.streaming_play), pendIntentPlay);
        }
        
        builder.addAction(R.drawable.icon_notification_exit, getResources().getString(R.string.streaming_close), pendIntentClose);
        
        Notification notification = builder.build();
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // The fixed id 1 makes each call replace the same foreground notification instead of
        // adding another.
        startForeground(1, notification);
    }
	
	public void stop()
	{
		// With no player this does nothing, so a repeated stop, such as the one in onDestroy after
		// an earlier stop, sends no callbacks.
		if (mMediaPlayer != null)
		{
			mMediaPlayer.stop();
			mMediaPlayer.release();
			// Clearing the field tells play and isPlaying that no stream is active, so the next
			// play builds a new player.
			mMediaPlayer = null;
			
			changeModeStream(this);
			if (mMediaPlayerListener != null)
				mMediaPlayerListener.onStop();
			
			showNotification(getResources().getString(R.string.streaming_stopped), false);
			
			if (afListener != null)
				audioManager.abandonAudioFocus(afListener);
		}
	}
	
	public void updateNotification()
	{
		showNotification(prevNotificationMessage, prevNotificationState);
	}
	
	public class StreamMediaPlayerBinder extends Binder 
    {
		/**
		 * Bound clients get the service itself, through which they call setListener, play and
		 * stop.
		 */
		public StreamService getService() 
		{
            return StreamService.this;
        }
    }
	
	/**
	 * onBuffering comes from play, onPlay from onPrepared and onStop from stop. onError comes from
	 * onError or from a play without an item, and onClose from onDestroy.
	 */
	public interface IMediaPlayerListener 
	{
		void onBuffering();
		void onStop();
		void onPlay();
		void onClose();
        void onError();
    } 
}
