/*
 * Validates form input; each check returns true when the input passes and false when it fails. The
 * duplicate checks count matching rows through AiDb.query, using the database held by the
 * application instance, which is fetched when this object is created.
 */
package com.cyreza.base;

import com.selriro.sfchurchapp_0874140506816e41.base.SFApplication;

public class AiICs
{
	// Ai Input Checks
	AiDb mDb = SFApplication.getInstance().getDb();
	
	/**
	 * True means not blank: null and "" fail, but whitespace such as " " passes.
	 */
	public boolean checkBlank( String input )
	{
		boolean returnValue = true;
		if ( input == null || "".equals( input.toString() ) )
		{
			returnValue = false;
		}
		return returnValue;
	}
	
	public boolean checkEmail( String input )
	{
		boolean returnValue = true;
		if ( input == null || input.length() < 6 || !input.matches( ".*[@].*" ) || !input.matches( ".*[.].*" ) )
		{
			returnValue = false;
		}
		return returnValue;
	}
	
	/**
	 * True when the two are equal; leftInput must not be null, since equals is called on it.
	 */
	public boolean checkMismatch( String leftInput, String rightInput )
	{
		boolean returnValue = true;
		if ( !leftInput.equals( rightInput ) )
		{
			returnValue = false;
		}
		return returnValue;
	}
	
	public boolean checkPassStrength( String input )
	{
		boolean returnValue = true;
		return returnValue;
	}
	
	/**
	 * True means no row already holds the value. If the query fails, query returns no rows and the
	 * result stays true.
	 */
	public boolean checkDuplicates( String input, String tableName, String fieldName )
	{
		boolean returnValue = true;
		
		String sql = "SELECT COUNT(*) "
						+ "FROM " + tableName + " "
						+ "WHERE " + fieldName + " = '" + AiSTr.dbEscape( input ) + "'";
		String result[][] = mDb.query( sql );
		if ( result.length > 0 )
		{
			Integer count = Integer.valueOf( new String( result[0][0] ) );
			if ( count > 0 )
			{
				returnValue = false;
			}
		}
		return returnValue;
	}
	
	public boolean checkDuplicates( int input, String tableName, String fieldName )
	{
		boolean returnValue = true;
		
		String sql = "SELECT COUNT(*) "
						+ "FROM " + tableName + " "
						+ "WHERE " + fieldName + " = " + input;
		String result[][] = mDb.query( sql );
		if ( result.length > 0 )
		{
			Integer count = Integer.valueOf( new String( result[0][0] ) );
			if ( count > 0 )
			{
				returnValue = false;
			}
		}
		return returnValue;
	}
	
	/**
	 * Rows whose idField equals idValue are left out, so the row with that id does not count as a
	 * duplicate of itself.
	 */
	public boolean checkDuplicates( String input, String tableName, String fieldName, String idField, int idValue )
	{
		boolean returnValue = true;
		
		String sql = "SELECT COUNT(*) "
						+ "FROM " + tableName + " "
						+ "WHERE " + fieldName + " = '" + AiSTr.dbEscape( input )
							+ "' AND " + idField + " != " + idValue;
		String result[][] = mDb.query( sql );
		if ( result.length > 0 )
		{
			Integer count = Integer.valueOf( new String( result[0][0] ) );
			if ( count > 0 )
			{
				returnValue = false;
			}
		}
		return returnValue;
	}
	
	public boolean checkDuplicates( int input, String tableName, String fieldName, String idField, int idValue )
	{
		boolean returnValue = true;
		
		String sql = "SELECT COUNT(*) "
						+ "FROM " + tableName + " "
						+ "WHERE " + fieldName + " = " + input
							+ " AND " + idField + " != " + idValue;
		String result[][] = mDb.query( sql );
		if ( result.length > 0 )
		{
			Integer count = Integer.valueOf( new String( result[0][0] ) );
			if ( count > 0 )
			{
				returnValue = false;
			}
		}
		return returnValue;
	}
}
