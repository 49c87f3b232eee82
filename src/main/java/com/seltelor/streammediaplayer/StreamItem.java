/*
 * Holds a stream's display name, playback URL and icon URL as a mutable value. Only the name and
 * URL decide equality, so two items that differ only in icon compare equal.
 */
package com.seltelor.streammediaplayer;

public class StreamItem 
{
	private String mStreamName;
	private String mStreamUrl;
	private String mStreamIconUrl;
	
	public StreamItem(String streamName, String streamUrl, String streamIconUrl)
	{
		mStreamName = streamName;
		mStreamUrl = streamUrl;
		mStreamIconUrl = streamIconUrl;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		
		if (obj == null)
			return false;
		
		// Comparing exact classes means an instance of a subclass never equals a plain StreamItem,
		// even with the same name and URL.
		if (getClass() != obj.getClass())
			return false;
		
		StreamItem other = (StreamItem) obj;
		if (mStreamName == null) 
		{
			if (other.mStreamName != null)
				return false;
			
		} 
		else if (!mStreamName.equals(other.mStreamName))
			return false;
		
		if (mStreamUrl == null) 
		{
			if (other.mStreamUrl != null)
				return false;
			
		} 
		else if (!mStreamUrl.equals(other.mStreamUrl))
			return false;
		
		return true;
	}
	
	public String getStreamIconUrl() 
	{
		return mStreamIconUrl;
	}
	
	public String getStreamName() 
	{
		return mStreamName;
	}
	
	public String getStreamUrl() 
	{
		return mStreamUrl;
	}
	
	@Override
	public int hashCode() 
	{
		final int prime = 77;
		// Like equals, only name and URL count. With both null the result is (0 + 77) * 77 = 5929.
		int result = ((mStreamName == null) ? 0 : mStreamName.hashCode()) + prime;
		result = result * prime + ((mStreamUrl == null) ? 0 : mStreamUrl.hashCode());
		
		return result;
	}
	
	public void setStreamIconUrl(String streamIconUrl) 
	{
		mStreamIconUrl = streamIconUrl;
	}
	
	/**
	 * Name and URL feed hashCode, so changing either on an item already stored in a hash-based
	 * collection leaves it filed under its old hash.
	 */
	public void setStreamName(String streamName) 
	{
		mStreamName = streamName;
	}
	
	public void setStreamUrl(String streamUrl) 
	{
		mStreamUrl = streamUrl;
	}
}
