/*
 * Wraps the platform media player and mirrors each lifecycle call in an MPStates value. Each
 * override sets the state only after the parent call returns, so a parent call that throws leaves
 * the state as it was.
 */
package com.seltelor.streammediaplayer;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

public class StreamMediaPlayer extends MediaPlayer
{
	public enum MPStates
	{
		EMPTY, CREATED, PREPARED, STARTED, PAUSED, STOPPED, ERROR
	}
	
	private MPStates mState;
	
	private StreamItem mStreamItem;
	
	public StreamMediaPlayer()
	{
		super();
		
		setState(MPStates.CREATED);
	}
	
	public StreamMediaPlayer(Context context, StreamItem streamItem)
	{
		super();
		
		setAudioStreamType(AudioManager.STREAM_MUSIC);
		setStream(context, streamItem);
	}
	
	public MPStates getState()
	{
		return mState;
	}
	
	public StreamItem getStreamItem()
	{
		return mStreamItem;
	}
	
	/**
	 * PREPARED counts as playing, and prepareAsync sets PREPARED as soon as the request is issued,
	 * so this is already true while the stream is still buffering.
	 */
	public boolean isPlaying()
	{
		return mState == MPStates.STARTED || mState == MPStates.PREPARED;
	}
	
	public void pause()
	{
		super.pause();
		
		setState(MPStates.PAUSED);
	}
	
	public void prepare() throws IOException, IllegalStateException
    {
        super.prepare();
        
        setState(MPStates.PREPARED);
    }
	
    public void prepareAsync() throws IllegalStateException
    {
        super.prepareAsync();
        
        setState(MPStates.PREPARED);
    }
	
	public void release()
	{
		super.release();
		
		setState(MPStates.EMPTY);
	}
	
	public void reset()
	{
		super.reset();
		
		mState = MPStates.EMPTY;
	}
	
	public void setState(MPStates state)
	{
		mState = state;
	}
	
	/**
	 * Any exception while setting the source, including one from a null item, is caught and sets
	 * the state to ERROR instead of propagating. Callers must check getState before preparing.
	 */
	public void setStream(Context context, StreamItem streamItem)
	{
		mStreamItem = streamItem;
		
		try
		{
			setDataSource(mStreamItem.getStreamUrl());
			setState(MPStates.CREATED);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			setState(MPStates.ERROR);
		}
	}
	
	public void start()
	{
		super.start();
		
		setState(MPStates.STARTED);
	}
	
	public void stop()
	{
		super.stop();
		
		setState(MPStates.STOPPED);
	}
}
