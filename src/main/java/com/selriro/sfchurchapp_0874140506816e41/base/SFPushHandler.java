package com.selriro.sfchurchapp_0874140506816e41.base;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.cyreza.base.AiDb;
import com.cyreza.base.AiSTr;
import com.selriro.sfchurchapp_0874140506816e41.R;

/*
 * This class allows users on a mobile device to participate in push notifications.
 *
 * It slightly abstracts different payload interpretations
 *
 * This class saves the most recent push message for consumption within the app
 */
public class SFPushHandler
{
	/**
	 * Both fields start as "no push stored" values; getPush only overwrites them when the matching
	 * row exists, so -1 and "" are what callers see after clearPush.
	 */
	private SFApplication mApplication = SFApplication.getInstance();
	public int mChannel = -1;
	public String mPayload = "";
	private AiDb mDb = null;

	public SFPushHandler( Context context )
	{
		mDb = mApplication.getDb();
	}

	//	Returns the most recently received push message
	public SFPushHandler getPush()
	{
		//	Compose and run the query
		String finalSql =
				"SELECT\t\tlookup_key, lookup_value " +
				"FROM\t\tconfig_lookup " +
				"WHERE\t\tlookup_key = 'pushchannel' OR " +
				"\t\t\tlookup_key = 'pushpayload'";
		String[ ][ ] results = mDb.query( finalSql );

		//	Go through results and load them into lookup slots
		for ( int i = 0; i < results.length; i++ )
		{
			String lookupKey = AiSTr.denullifyString( results[ i ][ 0 ] );
			String lookupValue = AiSTr.denullifyString( results[ i ][ 1 ] );

			if ( lookupKey.equals( "pushchannel" ) )
			{
				// Throws NumberFormatException if the stored channel is empty or non-numeric;
				// savePush only ever writes String.valueOf of an int here.
				mChannel = Integer.valueOf( lookupValue );
			}
			else if ( lookupKey.equals( "pushpayload" ) )
			{
				mPayload = lookupValue;
			}
		}

		// Returns this so a caller can chain new SFPushHandler( ctx ).getPush().mChannel.
		return this;
	}

	//	Stores a new incoming push
	public void prepareIncoming( Bundle bundle )
	{
		String channel = bundle.getString( "channel", "" );
		Integer channelInt;

		try
		{
			// A missing "channel" key yields "", which throws here and lands in the catch below,
			// so nothing is stored.
			channelInt = Integer.valueOf( channel );

			//	If it's the simple channel, it's a basic push message with
			//	the payload consisting of other meta data
			if ( channelInt == mApplication.getResources().getInteger( R.integer.push_channel_simple ) )
			{
				consumeSimplePush( bundle );
			}
			//	Otherwise, the push points at a specific resource
			else
			{
				consumeDeepPush( bundle );
			}
		}
		catch ( Exception ex )
		{
			// Any failure, including a bad channel in consumeDeepPush, is swallowed; the
			// previously stored push is left untouched unless savePush already ran clearPush.
			Log.e( "mTag", "ERROR: Could not handle push" );
		}
	}

	public void consumeSimplePush( Bundle bundle )
	{
		String url = bundle.getString( "url", "" );

		savePush(
				mApplication.getResources().getInteger( R.integer.push_channel_simple ),
				( url.length() > 0 ) ? url : ""
		);
	}

	public void consumeDeepPush( Bundle bundle )
	{
		String externalId = bundle.getString( "id", "" );
		// Parsed again from the bundle rather than passed in; "0" as default only matters if the
		// key vanished, and 0 falls outside the range check unless the sermon channel is 0 or
		// lower.
		Integer channelInt = Integer.valueOf( bundle.getString( "channel", "0" ) );

		//	Verify that we're within the correct bounds
		if ( channelInt >= mApplication.getResources().getInteger( R.integer.push_channel_sermon ) &&
				channelInt <= mApplication.getResources().getInteger( R.integer.push_channel_post ) )
		{
			//	If there's no external Id, there was a problem
			if ( externalId.length() < 1 )
			{
				// Stored as "0" so the payload is always numeric text for deep pushes.
				externalId = "0";
			}

			// Channels outside sermon..post are dropped silently, leaving any earlier push in
			// place.
			savePush( channelInt, externalId );
		}
	}

	//	clearPush is used internally, but it can be useful if you want to clear
	//	a queued push after it's been consumed
	public void clearPush()
	{
		// Lazily fetched because savePush can run before the constructor has stored the database.
		if ( mDb == null )
		{
			mDb = mApplication.getDb();
		}

		//	Build clear SQL
		String finalSql =
				"DELETE FROM\tconfig_lookup " +
				"WHERE\t\t\tlookup_key = 'pushchannel' OR " +
				"\t\t\t\tlookup_key = 'pushpayload'";

		mDb.noReturnQuery( finalSql );
	}

	//	Store the most recently received push data
	public void savePush( int channel, String payload )
	{
		//	Clear pre-existing data
		clearPush();

		//	Write channel
		String finalSql =
				"INSERT INTO\tconfig_lookup " +
				"\t\t\t\t( lookup_key, lookup_value ) VALUES" +
				"\t\t\t( 'pushchannel', '" + String.valueOf( channel ) + "' )";
		// Only the payload goes through dbEscape; the channel is an int so it cannot break the
		// quoting.
		mDb.noReturnQuery( finalSql );

		//	Write payload
		finalSql =
				"INSERT INTO\tconfig_lookup " +
				"\t\t\t\t( lookup_key, lookup_value ) VALUES" +
				"\t\t\t( 'pushpayload', '" + AiSTr.dbEscape( payload ) + "' )";
		mDb.noReturnQuery( finalSql );
	}
}
