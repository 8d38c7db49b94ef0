/*
 * Keeps one SQLite database file under the app's files directory, at files dir + mDbPath +
 * mDbName, and runs raw SQL against it through the handle in mDatabase. Construction computes that
 * path and opens the file read-write. For the default database only, it first copies the bundled
 * asset of the same name there when no openable file exists. query and noReturnQuery reopen the
 * handle whenever it is closed; query returns every row as a String grid and leaves the row count
 * and column names in shared fields. doUpgrade compares the highest version in schema_versions
 * with the highest numbered .sql script in the updates folder, then runs each newer script in
 * ascending order and records each version it passes.
 */
package com.cyreza.base;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.selriro.sfchurchapp_0874140506816e41.base.SFAppData;
import com.selriro.sfchurchapp_0874140506816e41.base.SFApplication;
import com.selriro.sfchurchapp_0874140506816e41.base.SFConfig;
import com.selriro.sfchurchapp_0874140506816e41.base.SFUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;

public class AiDb extends SQLiteOpenHelper
{
	/**
	 * Joined to getFilesDir() by plain string concatenation, so it carries both a leading and a
	 * trailing '/'.
	 */
	public static String DB_PATH = "/databases/";
	public static String DB_NAME = "com.selriro.churchapp.sqlite";
	
	private String mTag = "Class_AiDb";
	private SQLiteDatabase mDatabase;
	
	public String mDeviceDbPath; 			// the full path: the files dir + db path + db name
	public Context mContext;
	
	public int mDataVersion;
	public int mQueryCount;
	/**
	 * Column names of the most recent query whose rawQuery succeeded; starts as an empty array.
	 */
	public String mFieldNames[];
	/**
	 * Set true only by copyDatabase, after the bundled asset has been written over the device
	 * file; only setupMembers resets it.
	 */
	public boolean neededSetup;
	protected String mDbName;
	protected String mDbPath;
	/**
	 * True for the three-argument constructor; createDatabase then never copies the asset, so a
	 * missing file stays missing.
	 */
	private boolean mUsingSecondaryDatabase;
	
	private SFApplication mApplication = SFApplication.getInstance(); // flagged while the db is upgrading
	private boolean mShouldUpdate;
	private boolean mUpgradeInProgress;
	
	public AiDb( Context context )
	{
		// The helper's version 1 and its empty onCreate and onUpgrade concern only the file the
		// helper itself opens; all SQL in this class runs on mDatabase, opened at mDeviceDbPath.
		super( context, DB_NAME, null, 1 );
		mContext = context;
		mUsingSecondaryDatabase = false;
		// setupMembers must run before openDatabase, which builds mDeviceDbPath from mDbPath and
		// mDbName; here both are still null and take DB_PATH and DB_NAME.
		setupMembers();
		
		// copyDatabase writes with a FileOutputStream, which cannot create a missing folder, so
		// the folder is made first; mkdir makes one level under the files directory.
		File db_folder = new File(mContext.getFilesDir() + DB_PATH );
		if ( !db_folder.exists() )
		{
			db_folder.mkdir();
		}
		
		// Create the database if it doesn't already exist
		openDatabase();
	}
	
	public AiDb( Context context, String dbPath, String dbName )
	{
		// opens a database other than the bundled one; it is never copied from the assets
	    super(context, dbName, null, 1);
	    mContext = context;
	    // dbPath is concatenated between getFilesDir() and dbName, so it needs its own leading and
	    // trailing '/'; this constructor does not create that folder.
	    mDbPath = dbPath;
		mDbName = dbName;
		mUsingSecondaryDatabase = true;
		setupMembers();
		
		openDatabase();
	}
	
	private void setupMembers()
	{
		// setup defaults for members
		mDataVersion = 0;
		mQueryCount = 0;
		mFieldNames = new String[0];
		neededSetup = mUpgradeInProgress = false;
		if ( mDataVersion < 0 ) { }
		// The null checks keep a path and name that were set before this call, as the
		// three-argument constructor does.
		mDbName = mDbName == null ? DB_NAME : mDbName;
		mDbPath = mDbPath == null ? DB_PATH : mDbPath;
	}
	
	/**
	 * Acts only when the device file is missing or cannot be opened and this is the default
	 * database. A copy failure becomes an unchecked Error, which also passes through the catch
	 * (Exception) in openDatabase up to the constructor's caller.
	 */
	public void createDatabase() throws IOException
	{
		boolean dbExist = checkDatabase();
		if( dbExist == false && !mUsingSecondaryDatabase )
		{	
			Log.d( mTag, "Db does not exist" );
			try
			{
				// this should create an empty database set to version 1
				this.getReadableDatabase();
			}
			catch( Exception e )
			{
				Log.d( mTag, "EXCEPTION D4: " + e.toString() );
			}
			
			try
			{
				// overwrite the empty database created and copy the pre-built one
				copyDatabase();
			}
			catch (IOException e)
			{
				throw new Error("Error copying database: " + e.toString());
			}
		}
	}
	
	/**
	 * A probe: true only when the file exists and SQLite opens it read-only; a file SQLite rejects
	 * is caught and reported as absent. The handle is closed before returning, so nothing stays
	 * open.
	 */
	private boolean checkDatabase()
	{
		SQLiteDatabase checkDB = null;
		try
		{
			File file = new File( mDeviceDbPath );
			if ( file.exists() )
			{
				checkDB = SQLiteDatabase.openDatabase(mDeviceDbPath, null, SQLiteDatabase.OPEN_READONLY);
			}
		}
		catch( Exception e ) {}
		if ( checkDB != null ){ checkDB.close(); }
		return checkDB == null ? false : true;
	}
	
	/**
	 * Always reads the asset named DB_NAME, whatever mDbName holds, and replaces any file already
	 * at mDeviceDbPath.
	 */
	private void copyDatabase() throws IOException
	{
		InputStream myInput = null;
		try { myInput = mContext.getAssets().open(DB_NAME); }
		catch( Exception e ) { Log.d( mTag, "Exception DA1: " + e.toString() ); }
			 
		OutputStream myOutput = new FileOutputStream(mDeviceDbPath);
		
		byte[] buffer = new byte[1024];
		int length;
		try
		{
			// read returns -1 at end of stream, which ends the loop; each pass writes only the
			// bytes read, so a final partial buffer of 300 bytes writes 300.
			while((length = myInput.read(buffer))>0)
			{
				myOutput.write(buffer, 0, length);
			}
		}
		catch( Exception e ) { Log.d( mTag, "Exception DA2: " + e.toString() ); }

		myOutput.flush();
		myOutput.close();
		myInput.close();
		
		this.neededSetup = true;
	}
	 
	public void openDatabase() throws SQLiteException
	{
		// Rebuilt on every call, so the path always follows the current mDbPath and mDbName.
		mDeviceDbPath = mContext.getFilesDir() + mDbPath + mDbName;
		
		// An open handle is reused as is; only a null or closed one leads to the existence check
		// and a new open.
		if( mDatabase == null || !mDatabase.isOpen() )
		{
			if( !checkDatabase() ) 
			{
				// createDatabase turns copy failures into an Error, which this catch does not see;
				// only other exceptions land here.
				try
				{
					createDatabase();
				}
				catch( Exception e )
				{
					throw new Error( "Cannot create the database" );
				}
			}
			
			// and open the database
			try
			{
				// A failed open is only logged, leaving mDatabase null or closed; the next query
				// or noReturnQuery tries openDatabase again.
				mDatabase = SQLiteDatabase.openDatabase( mDeviceDbPath, null, SQLiteDatabase.OPEN_READWRITE );
			} 
			catch( Exception e ) { Log.d( mTag, "EXCEPTION: " + e.getMessage() ); }
		}
		
	}
	
	@Override
	public synchronized void close()
	{
		// Does nothing when the handle is already null or closed; after a close, query and
		// noReturnQuery reopen through openDatabase.
		if (mDatabase != null && mDatabase.isOpen())
		{
			mDatabase.close();
			super.close();
		}
	}
 
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// keep empty
	}
 
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// keep empty
	}
	
	public int insertBlank( String tableName, String idField, String constraintFields[], int constraintValues[] )
	{
		int returnValue = 0;
		
		// TO BE CODED
		
		return returnValue;
	}
	
	public int insertBlank( String tableName, String idField )
	{
		// for tables with a single pk
		int returnValue = 0;
		// Passing NULL to the id column lets SQLite assign the next rowid when that column is an
		// INTEGER PRIMARY KEY.
		String sql = "INSERT INTO " + tableName + " ( " + idField + " ) VALUES ( NULL )";
		noReturnQuery( sql );
		
		// last_insert_rowid() belongs to the connection, so selecting it FROM the table yields one
		// identical row per table row and the loop keeps the last. With three rows after inserting
		// id 4, the result is three rows of "4" and 4 is returned.
		sql = "SELECT last_insert_rowid() FROM " + tableName;
		String result[][] = query( sql );
		for ( int i = 0; i < result.length; i++ )
		{
			returnValue = Integer.valueOf( result[i][0] );
		}
		return returnValue;
	}
	
	/**
	 * SQL errors are logged and swallowed, so callers get no signal that the statement failed.
	 */
	public void noReturnQuery( String sql )
	{
		if ( mDatabase == null || !mDatabase.isOpen() ) { openDatabase(); }
		
		try
		{
			mDatabase.execSQL( sql );
		}
		catch ( SQLiteException sqlite )
		{
			Log.d( mTag, "Exception D1: " + sqlite.getMessage() );
		}
	}
	
	/**
	 * Returns a rows × columns grid of strings: INTEGER cells go through getInt, REAL through
	 * getDouble and all others through getString, which yields null for NULL. For SELECT id,
	 * price, name with a row (7, 1.5, NULL), that row becomes {"7", "1.5", null}. Any
	 * SQLiteException gives a 0×0 array instead of partial rows.
	 */
	public String[][] query( String sql )
	{
		// setup variables
		String result[][] = {};
		Cursor cursor = null;
		
		// open if closed
		if ( mDatabase == null || !mDatabase.isOpen() ) { Log.d( mTag, "Had to open the database" ); openDatabase(); };
		
		try 
		{
			int dim[] = new int[2];
			cursor = mDatabase.rawQuery( sql, null );
			// If rawQuery throws, these lines are never reached, so mQueryCount and mFieldNames
			// keep the previous query's values.
			mQueryCount = cursor.getCount();
			dim[0] = cursor.getCount();
			int numCols = cursor.getColumnCount();
			dim[1] = numCols;
			mFieldNames = null;
			mFieldNames = cursor.getColumnNames();
			// With dim {rows, cols} this allocates String[rows][cols], so every row has exactly
			// numCols cells.
			result = (String[][]) Array.newInstance( String.class, dim );
			int row = 0;
			// populate return array
			while ( cursor.moveToNext() )	
			{
				for ( int i = 0; i < numCols; i++ )
				{
					// setup result value
					if ( cursor.getType( i ) == Cursor.FIELD_TYPE_INTEGER )
					{ result[row][i] = String.valueOf( cursor.getInt( i ) ); }
					else if ( cursor.getType( i ) == Cursor.FIELD_TYPE_FLOAT )
					{ result[row][i] = String.valueOf( cursor.getDouble( i ) ); }
					else { result[row][i] = cursor.getString( i ); }
					
				}
				row++;
			}
		}
		catch ( SQLiteException sqlite ) 
		{ 
			Log.d( mTag, "Exception RmDb.query(): " + sqlite.getMessage() );
			int dim[] = { 0, 0 };
			result = (String[][]) Array.newInstance( String.class , dim );
		}
		finally
		{
			if( cursor != null ) 
			{
				cursor.close();
				cursor = null;
			}
		}
		
		// return array object
			return result;
	}
	
	/**
	 * Attaches the file at dbPath under the schema name attachedDb, so each statement in queries
	 * can refer to attachedDb.table alongside the main tables. All statements share one try, so
	 * the first SQLiteException skips the rest; the detach is still attempted afterwards, even if
	 * the attach itself failed.
	 */
	public void queriesFromAttached( String[] queries, String dbPath )
	{
		// open if closed
		if ( mDatabase == null || !mDatabase.isOpen() ) { openDatabase(); };
		try
		{
			// attach the database
			String sql = "ATTACH DATABASE '" + dbPath + "' AS attachedDb";
			mDatabase.execSQL( sql );
			
			// loop through queries
			for ( int i = 0; i < queries.length; i++ )
			{
				mDatabase.execSQL( queries[i] );
			}
		}
		catch ( SQLiteException sqlite )
		{
			Log.d( mTag, "Exception D1: " + sqlite.getMessage() );
		}
		
		// detach the copied file; the master database stays open for the other threads using it
		try { mDatabase.execSQL( "DETACH DATABASE attachedDb" ); }
		catch ( SQLiteException sqlite ) { Log.d( mTag, "Exception D1: " + sqlite.getMessage() ); }
	}
	
	public int getQueryCount()
	{
		return mQueryCount;
	}
	
	/**
	 * Unlike copyDatabase, this copies whichever asset is named and does not set neededSetup.
	 */
	public void copyTestDatabase( String dbName ) throws IOException
	{
		InputStream myInput = null;
		try { myInput = mContext.getAssets().open( dbName ); }
		catch( Exception e ) { Log.d( mTag, "Exception DA1: " + e.toString() ); }
			 
		// Overwrites the database file at mDeviceDbPath with the named asset; the open database is
		// closed first, and the next query opens the copy.
		close();
		OutputStream myOutput = new FileOutputStream( mDeviceDbPath );
		
		byte[] buffer = new byte[1024];
		int length;
		try
		{
			while((length = myInput.read(buffer))>0)
			{
				myOutput.write(buffer, 0, length);
			}
		}
		catch( Exception e ) { Log.d( mTag, "Exception DA2: " + e.toString() ); }

		myOutput.flush();
		myOutput.close();
		myInput.close();
	}
	
	/**
	 * mUpgradeInProgress makes a call that arrives while an upgrade runs on this object return at
	 * once instead of running the scripts twice. The finally block clears both flags even when an
	 * exception escapes. Example: schema_versions holding 1 to 3 and files 1.sql to 5.sql give
	 * upgradeToMaxVersion(3, 5), which applies 4 and 5.
	 */
	public void doUpgrade()
	{
		if( !mUpgradeInProgress ) 
		{
			mUpgradeInProgress = true;
			mApplication.isUpdatingDB = true;
			
			try
			{
				// Get the current version and then loop through building up the data needed
				SFConfig.databaseFileSync();
				int currentVersion = getCurrentVersion();
				int maxVersion = getMaxUpdateVersion();
				
				if ( maxVersion > currentVersion ) { upgradeToMaxVersion( currentVersion, maxVersion ); }
			}
			finally
			{
				mUpgradeInProgress = false;
				mApplication.isUpdatingDB = false;
			}
		}
		
	}
	
	/**
	 * fieldHasValue returns true when the field has a non-blank value, so any one table passing
	 * marks the update as applied.
	 */
	public boolean checkForV2Update()
	{
		/*Checks whether any of the v.2 database updates were applied: true when
		any of the checked fields holds a non-blank value.*/
		boolean isUpdated = false;
		if( fieldHasValue( "playlist_section_content_id", "playlist_to_section" ) )
		{
			isUpdated = true;
		}
		if( fieldHasValue( "post_section_content_id", "post_to_section" ) )
		{
			isUpdated = true;
		}
		if( fieldHasValue( "id", "bible_versions" ) )
		{
			isUpdated = true;
		}
		return isUpdated;
	}
	
	/**
	 * MAX over schema_versions gives a single row, holding NULL when the table is empty, and that
	 * value goes through AiSTr.denullifyInt. If the table is missing, query logs the error and
	 * returns no rows, so the result stays 0 and every script from 1 up is considered.
	 */
	private int getCurrentVersion()
	{
		int returnValue = 0;
		String sql = "SELECT "
					+ "    MAX( version_number ) as version "
					+ "FROM "
					+ "      schema_versions ";
		String result[][] = query( sql );
		for ( int i = 0; i < result.length; i++ )
		{
			returnValue = AiSTr.denullifyInt( result[i][0] );
		}
		return returnValue;
	}
	
	/**
	 * Only the highest positive number among names of the form <number>.sql counts; a missing
	 * folder makes listFiles return null and the result 0. For 1.sql, 4.sql and notes.txt it
	 * returns 4. A .sql name that is not a whole number makes parseInt throw
	 * NumberFormatException, which this method does not catch.
	 */
	private int getMaxUpdateVersion()
	{
		int returnValue = 0;

		// loop through the files in the update folder, determining the max id
		SFConfig config = new SFConfig();
		File dir = new File( mContext.getFilesDir() + config.mDbUpdatesPath );
		File[] directoryListing = dir.listFiles();

		if ( directoryListing != null )
		{
			for (File child : directoryListing)
			{
				int versionNumber = 0;
				String path = child.getPath();
				String fileName = path.substring( path.lastIndexOf( '/' ) + 1 );
				
				// only .sql files are named by their version number
				if ( fileName.endsWith( ".sql" ) )
				{
					StringBuffer newChild = new StringBuffer( fileName );
					String withoutExt = newChild.toString().replace( ".sql", "" );
					versionNumber = Integer.parseInt( withoutExt );
					
					if ( versionNumber > 0 ) 
					{
						if ( versionNumber > returnValue )
						{
							returnValue = versionNumber;
						}
					}
				}
			}
		}
		
		return returnValue;
	}
	
	/**
	 * Walks every version after currentVersion up to maxVersion; a number with no file is skipped
	 * and not recorded. Versions 2, 3 and 5 are checked first, and their script is not run when
	 * its change is already present, but the version is still recorded so it is not tried again.
	 */
	private void upgradeToMaxVersion( int currentVersion, int maxVersion )
	{
		SFConfig config = new SFConfig();
		for ( int i = currentVersion + 1; i <= maxVersion; i++ )
		{
			File file = new File( mContext.getFilesDir() + config.mDbUpdatesPath + i + ".sql" );
			if ( file.exists() )
			{
				String output = "";
				mShouldUpdate = true;
				
				if( i == 2 )
				{
					if( !shouldUpdateTwo() ) { mShouldUpdate = false; }
				}
				else if( i == 3 )
				{
					if( !shouldUpdateThree() ) { mShouldUpdate = false; }
				}
				else if( i == 5 )
				{
					if( !shouldUpdateFive() ) { mShouldUpdate = false; }
				}
				
				if( mShouldUpdate ) {
					// add the file to a string
					try
					{
						FileReader fileReader = new FileReader( file );
						BufferedReader bufferedReader = new BufferedReader( fileReader );
						String line;
						while ( (line = bufferedReader.readLine() ) != null )
						{
							// readLine drops the line ending and each line gets "\n" back, so
							// files saved with \r\n split the same way.
							output += line + "\n";
						}
						bufferedReader.close();
					}
					catch ( Exception e ) { Log.e( mTag, "Exception reading file: " + e.getLocalizedMessage() ); }
					
					// run each statement of the file
					String queries[] = output.split( ";\n" );
					for ( int j = 0; j < queries.length; j++ )
					{
						if ( queries[j].length() > 0 )
						{
							query( queries[j] );
						}
					}
				}
				
				// write to log
				recordSchemaVersion( i );
				
			}
		}
		
	}
	
	/**
	 * Each of these three checks returns false, meaning skip the script, when the schema already
	 * shows that version's change: an external_id column in ondevice_sections for 2, the
	 * bible_access_history table for 3 and the post_to_section table for 5.
	 */
	private boolean shouldUpdateTwo()
	{
		if( fieldExistsInTable("external_id", "ondevice_sections") ) { return false; }
		return true;
	}
	
	private boolean shouldUpdateThree()
	{
		if( tableExists("bible_access_history") ) { return false; }
		return true;
	}
	
	private boolean shouldUpdateFive()
	{
		if( tableExists("post_to_section") ){ return false; }
		return true;
	}
	
	/**
	 * True means at least one row has a non-blank value in the field. Rows with
	 * NULL do not count, since NULL != '' is not true.
	 */
	private boolean fieldHasValue( String fieldName, String tableName )
	{
		// TODO: we should add a "where id > 0", just in case these ids do ever get set to 0
		boolean returnValue = false;
		// COUNT(*) gives a single row; a missing table gives no rows through query's error path,
		// and the result is false.
		String sql = "SELECT COUNT(*) "
						+ " FROM " + tableName
						+ "  WHERE " + fieldName + " != '' ";
		String result[][] = query( sql );
		for ( int i = 0; i < result.length; i++ )
		{
			int res = AiSTr.denullifyInt( result[0][0] );
			if( res != 0 )
			{
				returnValue = true;
				break;
			}
		}
		return returnValue;
	}
	
	private boolean fieldExistsInTable( String fieldName, String tableName )
	{
		boolean returnValue = false;
		String sql = "PRAGMA table_info( '" + tableName + "' )";
		String result[][] = query( sql );
		for ( int i = 0; i < result.length; i++ )
		{
			String row[] = result[i];
			for( int j = 0; j < row.length; j++ )
			{
				if( row[j] != null )
				{
					if( row[j].equals( fieldName ) )
					{
						returnValue = true;
						
						break;
					}
				}
			}
		}
		return returnValue;
	}
	
	private boolean tableExists( String tableName )
	{
		boolean returnValue = false;
		// sqlite_master lists every schema object; filtering on type 'table' keeps an index or
		// view of the same name from counting.
		String sql = "SELECT COUNT(*) as count FROM sqlite_master WHERE type='table' AND name='" + tableName + "'";
		String result[][] = query( sql );
		for ( int i = 0; i < result.length; i++ )
		{
			int res = AiSTr.denullifyInt( result[i][0] );
			if ( res > 0 )
			{
				returnValue = true;
				break;
			}
		}
		return returnValue;
	}
	
	private void recordSchemaVersion( int schemaVersion )
	{
		// check whether this entry exists
		int versionCount = 0;
		// An existing version only gets its update_time refreshed, so this method never adds a
		// second row for a version.
		String sql = "SELECT COUNT(*) AS count FROM schema_versions WHERE version_number = " + schemaVersion;
		String result[][] = query( sql );
		for ( int i = 0; i < result.length; i++ )
		{
			versionCount = AiSTr.denullifyInt( result[i][0] );
		}
		
		if ( versionCount > 0 )
		{
			sql = "UPDATE schema_versions SET update_time = " + SFUtil.currentTimestamp() + " WHERE version_number = " + schemaVersion;
		}
		else
		{
			sql = "INSERT INTO schema_versions ( version_number, update_time ) values( " + schemaVersion + ", " + SFUtil.currentTimestamp() + " )"; 
		}
		noReturnQuery( sql );
	}
	
	public static boolean fixBoolean( int input )
	{
        // Any non-zero value maps to true, not only 1, so 2 or -1 also read as true.
        return input == 0 ? false : true;
	}
	
	public static int fixDbBoolean( boolean input )
	{
        // Writes true as 1 and false as 0, the values fixBoolean reads back.
        return input == false ? 0 : 1;
	}
	
	public void checkDatabaseForV2()
	{
		// checkForV2Update also returns false when none of the three tables exist, since each
		// failing query yields no rows, so that case clears the data too.
		boolean updated = checkForV2Update();
		if( !updated )
		{
			// we will clear the ondevice database and reset the config lastsync date
			SFAppData data = new SFAppData();
			SFConfig config = new SFConfig();
			data.deleteAllDatabaseData();
			config.mLastSync = 0;
		}
	}
	
	public Integer getLastIdFromTable( String tableName )
	{
		Integer returnValue = 0;
		// Descending ROWID order with LIMIT 1 yields at most one row; an empty or missing table
		// returns 0.
		String sql = "SELECT ROWID FROM " + tableName + " ORDER BY ROWID DESC LIMIT 1";
		String result[][] = query( sql );
		for ( int i = 0; i < result.length; i++ )
		{
			returnValue = AiSTr.denullifyInt(result[i][0]);
		}
		return returnValue;
	}

}
