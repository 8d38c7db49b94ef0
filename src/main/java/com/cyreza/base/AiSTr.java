package com.cyreza.base;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Null-tolerant string helpers for database values and request parameters.
 */
public class AiSTr
{
	/**
	 * Escapes a value for a single-quoted SQL literal; null becomes an empty string.
	 */
	public static String dbEscape( String input )
	{
		// Doubling each single quote keeps the value inside one SQL string literal, so "it's" is
		// stored as 'it''s'.
		return input == null ? "" : input.replace( "'", "''" );
	}
	
	public static boolean dbToBool( int input )
	{
		return input != 0;
	}
	
	/**
	 * Null, blank or non-numeric text gives 0.
	 */
	public static int denullifyInt( String input )
	{
		return stringToInt( input );
	}
	
	public static String denullifyString( String input )
	{
		return input == null ? "" : input;
	}
	
	public static int stringToInt( String input )
	{
		int returnValue = 0;
		// Null makes trim() throw inside the try. So null, blank, non-numeric text and numbers
		// outside the int range all give 0.
		try { returnValue = Integer.parseInt( input.trim() ); }
		catch ( Exception e ) {}
		return returnValue;
	}
	
	/**
	 * Builds key=value pairs joined by "&", both URL-encoded; a null value is sent empty.
	 */
	public static String getEncodedData( Map<String, String> data )
	{
		StringBuilder returnValue = new StringBuilder();
		try
		{
			for ( Map.Entry<String, String> entry : data.entrySet() )
			{
				// The "&" goes only between pairs, so an empty map gives an empty string.
				if ( returnValue.length() > 0 ) { returnValue.append( "&" ); }
				returnValue.append( URLEncoder.encode( entry.getKey(), "UTF-8" ) ).append( "=" )
						.append( URLEncoder.encode( denullifyString( entry.getValue() ), "UTF-8" ) );
			}
		}
		catch ( UnsupportedEncodingException e ) {}
		return returnValue.toString();
	}
}
