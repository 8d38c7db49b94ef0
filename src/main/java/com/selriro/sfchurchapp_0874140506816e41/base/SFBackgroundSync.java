/*
 * Keeps the app's local database in step with content held on a server. On the first run it
 * measures and downloads an image archive and a prebuilt database, copies that database's tables
 * in, fetches thumbnails, and then rebuilds the local hash table. On later runs it downloads a
 * server hash database, compares each of its rows with the sync_objects table, removes deleted
 * objects at once, and gathers the ids and kinds that need fetching. Fetching runs as a chain of
 * DownloadTask steps (objects, inbox, bibles, calendars), each reading one response in the
 * background and starting the next step on a new thread. Every step reads and writes the flags and
 * id lists of the enclosing sync object, and the chain ends in finishSync unless a pending push
 * sends the user to the inbox.
 */
package com.selriro.sfchurchapp_0874140506816e41.base;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.cyreza.base.AiDb;
import com.cyreza.base.AiSTr;
import com.selriro.sfchurchapp_0874140506816e41.R;
import com.selriro.sfchurchapp_0874140506816e41.models.SFNewsletterModel;
import com.selriro.sfchurchapp_0874140506816e41.models.SFPostModel;
import com.selriro.sfchurchapp_0874140506816e41.models.SFSermonModel;
import com.selriro.sfchurchapp_0874140506816e41.models.SFSermonSeriesModel;
import com.selriro.sfchurchapp_0874140506816e41.ui.SFSharedUIMethods;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance carries the state of one sync run, so a fresh instance starts with nothing marked
 * as changed. The DownloadTask chain started from an instance writes back into that same instance.
 */
public class SFBackgroundSync {
	/**
	 * Set when downloading the hashes file fails, and set on a fresh instance when a chain step
	 * fails. Nothing in this class reads it back later to change the flow.
	 */
	public boolean mHadError = false;
	public AiDb mDb;
	/**
	 * Byte counts for the first-run download. The total comes from the size probe, and the
	 * received count grows through updateProgress.
	 */
	public int mTotalSize;
	public int mReceivedSize;
	public boolean mIsInitialSync;
	/**
	 * Set when processed objects change what the screen shows (sections, links, locations, theme)
	 * and by checkForRefresh after lists are reordered.
	 */
	public boolean mMustRefresh;
	public boolean mHaveNewsletters;
	public boolean mHaveSermons;
	public boolean mHavePosts;
	public boolean mFullSync;
	public SFApplication mCaller;
	/**
	 * Each flag marks a kind of list whose objects were saved or removed during this run.
	 * finishSync and checkForRefresh call that model's setOrder for each flag that is set, and
	 * playlists and sermons share SFSermonModel.setOrder.
	 */
	boolean reorderNewsletters = false;
	boolean reorderPlaylists = false;
	boolean reorderSermons = false;
	boolean reorderPosts = false;
	/**
	 * Filled by compareHash with the ids of bible and calendar objects that are new or changed,
	 * then sent as the oid list by getBible and getCalendars.
	 */
	ArrayList<Integer> bibleIds = new ArrayList<Integer>();
	ArrayList<Integer> mCalendarIds = new ArrayList<Integer>();
	/**
	 * Set by compareHash when the server hash differs from the local one. getObjects then asks for
	 * "theme" or "sections", processObjects saves the sections first, and finishSync restarts the
	 * app if either flag is set.
	 */
	boolean themeChanged;
	boolean sectionsChanged;
	/**
	 * These decide whether each later chain step fetches data or passes straight on to the next
	 * step.
	 */
	boolean mInboxChanged;
	boolean mBibleChanged;
	boolean mCalendarChanged;
	int mCurrentBibleWPId;
	private boolean isDemo;


	/**
	 * The database handle is taken from the caller once, and every flag and size starts at false
	 * or zero.
	 */
	public SFBackgroundSync(SFApplication caller){
		this.mCaller = caller;
		this.mDb = mCaller.getDb();
		this.mTotalSize = 0;
		this.mReceivedSize = 0;
		this.mIsInitialSync = false;
		this.mMustRefresh = false;
		this.mHaveNewsletters = false;
		this.mHaveSermons = false;
		this.mHavePosts = false;
		this.mFullSync = false;
		this.themeChanged = false;
		this.sectionsChanged = false;
		this.mInboxChanged = false;
		this.mBibleChanged = false;
		this.isDemo = false;
	}
	
	
	/**
	 * This only marks the run as initial and starts the size probe. The downloads themselves begin
	 * in continueInitialSync on the probe's thread.
	 */
	public void doInitialSync(){
		this.mIsInitialSync = true;
		this.getInitialDownloadSize();
	}
	
	
	/**
	 * Called on the probe's background thread, so doSync and every download it starts run off the
	 * UI thread.
	 */
	public void continueInitialSync(int downloadSize){
		this.mTotalSize = downloadSize;
		this.doSync();
	}
	
	/**
	 * Counts are added only once a positive total is known. The ratio is scaled to 0–1000 and
	 * rounded up: after 1 of 3 bytes, 1/3 × 1000 = 333.3, which gives 334.
	 */
	public void updateProgress(int bytes){
		if(this.mTotalSize > 0 && bytes > 0){
			this.mReceivedSize += bytes;
			int progress = (int) (Math.ceil(((double)this.mReceivedSize / (double)this.mTotalSize)*1000));
		}
	}
	
	
	/**
	 * Builds the same two file addresses that getAppImages and syncInitialAppData later download
	 * from. The first four characters of the app id form the group folder and the rest forms the
	 * app folder, and demo mode adds a "demo/" prefix.
	 */
	public void getInitialDownloadSize(){
		new SFConfig();

		final SFBackgroundSync sync = this;
		final String appId = "YOUR_APP_ID"; 
		String groupPath = appId.substring(0,4);
		String appPath  = appId.substring(4);
		if(this.isDemo){
			groupPath = "demo/" + groupPath;
		}
		String baseAddress = this.mCaller.getString(R.string.userfiles_url) + groupPath + "/" + appPath + "/";
		final String imagesAddress = baseAddress + "images/inapp.zip";
		final String dbAddress = baseAddress + "data/com.example.churchapp.prebaked.sqlite";
		// Opens a connection to each file only to read its Content-Length and adds the two values.
		// Any exception resets the sum to 0, which updateProgress treats as an unknown total.
		// continueInitialSync is called in every case, so the sync proceeds even when the probe
		// fails.
		Thread t = new Thread(new Runnable(){
			int totalSize = 0;
			public void run(){
				try{
					URL myURL = new URL(imagesAddress);
					URLConnection ucon = myURL.openConnection();
					ucon.connect();
					totalSize += ucon.getContentLength();
					myURL = new URL(dbAddress);
					ucon = myURL.openConnection();
					ucon.connect();
					totalSize += ucon.getContentLength();
				} catch (Exception e){
					totalSize = 0;
				}
				sync.continueInitialSync(totalSize);
			}
		});
		t.start();
			
	}
	
	public void addToTotalSize(int size){
		this.mTotalSize += size;
	}
	
	/**
	 * A last-sync count below 1 means the app has never synced, so the full data is downloaded;
	 * otherwise only the hashes are fetched and compared.
	 */
	public void doSync(){
		SFConfig mSFConfig = new SFConfig();
		if(mSFConfig.mLastSync < 1){
			// Because of the short-circuit, the database is downloaded only when the images
			// succeeded. If either step returns false, nothing else happens in this run and no
			// sync time is saved.
			if(this.getAppImages() && this.syncInitialAppData()){
				this.connectAppImages();
				this.connectMoreImages();
				SFAppData.saveSyncTime();
				mSFConfig.mLastSync++;

				// A new instance begins with clean flags. firstTimeLoadAddHashes rebuilds the hash
				// table and then calls doSync again, which takes the comparison branch once
				// SFConfig reports a last sync of at least 1.
				Thread t = new Thread(new Runnable(){
					public void run(){
						SFBackgroundSync nextSync = new SFBackgroundSync(SFApplication.getInstance());
						nextSync.firstTimeLoadAddHashes();
					}
				});
				t.start();
				// View changes have to run on the UI thread. This one shows the first section at
				// position 0 once the freshly copied data is in place.
				Activity currentActivity = SFApplication.getInstance().getCurrentActivity();
				currentActivity.runOnUiThread(new Runnable(){
					public void run(){
						//this is just for the initial cache load
						SFApplication mSFApplication = SFApplication.getInstance();
						SFAppData mSFAppData = new SFAppData();
						String sectionTag = mSFAppData.getFirstSectionTag();
						mSFApplication.currentSectionPosition = 0;
						SFSharedUIMethods.swapToViewWithTag(sectionTag, 0);
					}
				});
			}
		}
		else{
			// downloadHashes writes the server hash database to a file, and compareHashes reads
			// that file. On failure downloadHashes returns without throwing, and compareHashes
			// then does any work only if the file exists.
			this.downloadHashes();
			this.compareHashes();
		}
	}


	/**
	 * Enters the chain at the inbox step with the inbox flag already set. The bible and calendar
	 * steps follow according to their flags, and the chain ends in finishSync.
	 */
	public void updateInbox(){
		this.mInboxChanged = true;
		DownloadTask itemTask = new DownloadTask(mCaller, true);
		itemTask.getInbox();
		
	}
	
	/**
	 * Fetches a single object by its external id. The chain then goes on through the inbox, bible
	 * and calendar steps exactly as it does after a hash comparison.
	 */
	public void processNotification(int externalID){
		ArrayList<Integer> arrIds = new ArrayList<Integer>();
		arrIds.add(externalID);

		DownloadTask itemTask = new DownloadTask(mCaller, this.mFullSync);
		itemTask.getObjects(arrIds);
		
	}


	/**
	 * Callers run on background threads, so the view call is posted to the current activity's UI
	 * thread.
	 */
	private void stopRefreshAnimation(){
		//do this in the UI thread
		SFApplication mCaller = SFApplication.getInstance();
		Activity currentActivity = mCaller.getCurrentActivity();
		currentActivity.runOnUiThread(new Runnable(){
			public void run(){
				SFSharedUIMethods.stopAnimateRefresh();
			}
		});
	}
	
	
	/**
	 * Works in two requests: the getHashes action answers with the address of a hash database as
	 * plain text, and that file is then downloaded to local storage.
	 */
	public void downloadHashes(){
		final String appId = "YOUR_APP_ID";
		String downloadUrl = SFApplication.getInstance().getResources().getString(R.string.appserve_url);
		String postVars = "?action=getHashes&i="+appId;
		downloadUrl = downloadUrl.concat(postVars);
		HttpURLConnection mGETconnection = null;
		int count;
		FileOutputStream output = null;
		InputStream input = null;
		BufferedReader in = null;
		String filepath;
		SFConfig mSFConfig = new SFConfig();
		try{

			URL hashesURL = new URL(downloadUrl);
			in = new BufferedReader(new InputStreamReader(hashesURL.openStream()));
			String inputLine;
			String results = "";
			// The response lines are joined without line breaks. A "bye" line is logged but still
			// added to the address text.
			while ((inputLine = in.readLine()) != null){
				if(inputLine.equalsIgnoreCase("bye")){
					Log.e("SOCKET ERROR","Socket said goodbye");
				}
				results = results + inputLine;
			}
			in.close();			
			// the response is the address of the hashes db
			URL url = new URL(results);
			mGETconnection = (HttpURLConnection) url.openConnection();
			mGETconnection.connect();
			// Any status other than 200 marks the error and returns, and the finally block still
			// closes whatever was opened.
			if (mGETconnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				this.mHadError = true;
				return;
			}

			int fileLength = mGETconnection.getContentLength();

			// download the file
			input = mGETconnection.getInputStream();
			// compareHashes looks for this file at a fixed path, "/appfiles/dbupdates/" under the
			// files directory, so mDbUpdatesPath has to name that same folder for the comparison
			// to run.
			filepath = this.mCaller.getApplicationContext().getFilesDir() + mSFConfig.mDbUpdatesPath + "external_db.sqlite";
			output = new FileOutputStream(filepath);

			byte data[] = new byte[1024];
			long total = 0;


			// Copies the body in chunks of at most 1024 bytes until read returns -1, writing only
			// the count actually read each time.
			while ((count = input.read(data)) != -1) {
				total += count;
				output.write(data, 0, count);
			}

		} catch(Exception e) {
			this.mHadError = true;
			String toastMsg = this.mCaller.getString(R.string.sync_error);
			toastMsg = toastMsg+e.getLocalizedMessage();
			SFApplication.makeToast(toastMsg);
		} finally {
			// The streams are closed separately from the connection, and close errors are ignored
			// so that disconnect still runs.
			try {
				if (output != null) {
					output.close();
				}
				if (input != null) {
					input.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (IOException ignored) {
			}
			if (mGETconnection != null) {
				mGETconnection.disconnect();
			}
		}
		
	}
	
	/**
	 * Used only after the first download: the hashes have to exist before doSync compares them
	 * with the server's.
	 */
	public void firstTimeLoadAddHashes(){
		this.refreshAllLocalHashes();
		this.doSync();
	}
	
	/**
	 * Empties sync_objects and rebuilds it from what the local tables hold. isHashTableEmpty stays
	 * true for the whole rebuild.
	 */
	public void refreshAllLocalHashes(){
		String sql = "DELETE FROM sync_objects";
		this.mDb.noReturnQuery(sql);
		this.mCaller.isHashTableEmpty = true;
		//add theme and sections
		this.addHash(0,"theme");
		this.addHash(0,"section");
		
		//add sermons
		sql = "SELECT id FROM ondevice_sections  WHERE sf_tag = 'sermons'";
		String[][] result = this.mDb.query(sql);
		int i; //counter
		int j;
		int k;
		for(i=0; i<result.length; i++){
			// The id comes from denullifyInt, so the value joined into the SQL is always an
			// integer.
			sql = " SELECT playlist_section_content_id FROM playlist_to_section  WHERE ondevice_section_id = "+AiSTr.denullifyInt(result[i][0]);
			String[][] playlistResult = this.mDb.query(sql);
			for(j=0; j<playlistResult.length; j++){
				SFSermonSeriesModel mSFSermonSeriesModel = new SFSermonSeriesModel(AiSTr.denullifyInt(playlistResult[j][0]));
				mSFSermonSeriesModel.saveHashValue();
				sql = " SELECT sermon_section_content_id FROM sermon_to_playlist  WHERE playlist_section_content_id = "+AiSTr.denullifyInt(playlistResult[j][0]);
				String [][] sermonResult = this.mDb.query(sql);
				for(k=0; k<sermonResult.length; k++){
					SFSermonModel  mSFSermonModel = new SFSermonModel(AiSTr.denullifyInt(sermonResult[k][0]));
					mSFSermonModel.saveHashValue();
				}
			}
		}
		
		//add posts & newsletters
		sql = "SELECT id FROM ondevice_sections  WHERE sf_tag = 'posts' OR sf_tag = 'newsletter'";
		result = this.mDb.query(sql);
		for(i=0; i<result.length; i++){
			sql = " SELECT post_section_content_id FROM post_to_section  WHERE ondevice_section_id = "+AiSTr.denullifyInt(result[i][0]);
			String[][] postResult = this.mDb.query(sql);
			for(j=0; j<postResult.length; j++){
				SFPostModel mSFPostModel = new SFPostModel(AiSTr.denullifyInt(postResult[j][0]));
				mSFPostModel.saveHashValue();
			}
		}
		this.mCaller.isHashTableEmpty = false;
	}
	
	/**
	 * Hashes the string that SFAppData builds for this id and type, and stores it with the same id
	 * and type. Image entries are never hashed here.
	 */
	public void addHash(int externalId, String type){
		SFAppData mSFAppData = new SFAppData();
		SFUtil mSFUtil = new SFUtil();
		if(!type.equals("image")){
			String hash = mSFUtil.md5(mSFAppData.getStringToHash(externalId, type));
			mSFAppData.addHashData(externalId, hash, type);
		}
	}
	
	
	/**
	 * The string that gets hashed comes from the primary id, but the hash is stored under the
	 * external id. processObjects passes primaryId for links and includedIn for locations and
	 * streams.
	 */
	public void hashLink(int externalId, int primaryid, String type){
		SFAppData mSFAppData = new SFAppData();
		SFUtil mSFUtil = new SFUtil();
		String hash = mSFUtil.md5(mSFAppData.getLinkStringToHash(primaryid));
		mSFAppData.addHashData(externalId, hash, type);
	}
	
	public void hashConnect(int externalId, int primaryid, String type){
		SFAppData mSFAppData = new SFAppData();
		SFUtil mSFUtil = new SFUtil();
		String hash = mSFUtil.md5(mSFAppData.getConnectStringToHash(primaryid));
		mSFAppData.addHashData(externalId, hash, type);
	}
	
	public void hashLocation(int externalId, int primaryid, String type){
		SFAppData mSFAppData = new SFAppData();
		SFUtil mSFUtil = new SFUtil();
		String hash = mSFUtil.md5(mSFAppData.getLocationStringToHash(primaryid));
		mSFAppData.addHashData(externalId, hash, type);
	}
	
	public void hashStream(int externalId, int primaryid, String type){
		SFAppData mSFAppData = new SFAppData();
		SFUtil mSFUtil = new SFUtil();
		String hash = mSFUtil.md5(mSFAppData.getStreamStringToHash(primaryid));
		mSFAppData.addHashData(externalId, hash, type);
	}
	
	
	/**
	 * Only ends the sync when no downloaded hashes file exists. The file is deleted only after a
	 * non-empty comparison; an empty result closes the database, leaves the file in place and
	 * ends the sync.
	 */
	public void compareHashes(){
		// This path is fixed, not built from SFConfig like the path in downloadHashes.
		String filepath =  this.mCaller.getFilesDir() + "/appfiles/dbupdates/" + "external_db.sqlite";
		File file = new File(filepath);
		if(file.exists()){
			SFConfig mSFConfig = new SFConfig();
			//do the compare thing.. may have updates
			ArrayList<Integer> arrIds = new ArrayList<Integer>();
			int count;
			boolean hasUpdate = false;
			boolean objectRemoved = false;
			
			//rebuild the local hashes if they are missing
			String sql = "SELECT COUNT(*) AS count FROM sync_objects";
			String[][] result = this.mDb.query(sql);
			count = AiSTr.denullifyInt(result[0][0]);
			if(count < 1){
				this.refreshAllLocalHashes();
			}
			
			
			// The AiDb is opened on the downloaded file in the updates folder, and its SyncObjects
			// table is read in full.
			AiDb newDb = new AiDb(this.mCaller,mSFConfig.mDbUpdatesPath,"external_db.sqlite");
			sql = "SELECT syncObjectId, isActive, v2HashValue, objectType FROM SyncObjects";
			result = newDb.query(sql);
			if(result.length == 0){
				newDb.close();
				this.finishSync();
			}
			else{
				int i; //counter
				// A positive result is an id to fetch. -2 means a local copy was removed, -3 means
				// a flag or id list on this object was set, and -1 or -4 need no further action.
				for(i=0;i<result.length;i++){
					int results = this.compareHash(result[i]);
					if(results > 0){
						hasUpdate = true;
						arrIds.add(results);
					}
					else if(results == -2){ //object removed
						objectRemoved = true;
					}
					else if(results == -3){ //theme, sections, inbox, bible or calendar changed
						hasUpdate = true;
					}
				}
				// arrIds can be empty when only -3 results occurred. getObjects still adds theme
				// and sections if those flags are set, and the chain it starts ends in finishSync.
				if(hasUpdate){//pull them, otherwise we're done
					DownloadTask itemTask = new DownloadTask(mCaller, true);
					itemTask.getObjects(arrIds);
				}
				else if(objectRemoved){
					this.checkForRefresh();
					this.finishSync();
				}
				else{
					//no updates
					this.finishSync();
				}
				// The task started above reads nothing from this file, so the database is closed
				// and the file deleted as soon as the loop ends.
				newDb.close();
				// we're done with the file, remove it
				file.delete();
			}
		}
		else{
			this.finishSync();
		}
		
	}
	
	
	/**
	 * Expects a row of id, isActive, hash and type as strings, and Integer.valueOf throws on a
	 * non-numeric id or flag. Example: for row {"12","1","abd","post"} with local hash "abc", it
	 * returns 12; with local hash "abd" it returns -1; with isActive "0" the post is removed and
	 * it returns -2.
	 */
	public int compareHash(String[] object){
		SFAppData mSFAppData = new SFAppData();
		AiDb oldDb = this.mDb;
		int objectId = Integer.valueOf(object[0]);
		int isActive = Integer.valueOf(object[1]); //0 when the object was removed
		String hashValue = object[2];
		String objectType = object[3];
			
		//-1: no update, -2: object removed, -3: theme, sections, inbox, bible or calendar changed, -4: nothing to fetch
		int returnValue = -1;
		//objects 56, 57 and 58 are not hashed
		if(objectId == 56 || objectId == 57 || objectId == 58){
			return returnValue;
		}
		
		
		//get local hash object for this item
		
		String[][] result;
		// The theme and sections hashes are stored locally under id 0, so these kinds are looked
		// up by type without an id.
		if(objectType.equals("theme") || objectType.equals("sections") || objectType.equals("inbox")){
			String sql = "SELECT "+
				"sync_object_id, hash_value, object_type "+
				"FROM "+
				"sync_objects "+
				"WHERE "+
				"object_type = '"+objectType.replace("'", "''")+"'";
				result = oldDb.query(sql);
				
		}
		else{
			String sql = "SELECT "+
					"sync_object_id, hash_value, object_type "+
					"FROM "+
					"sync_objects "+
					"WHERE "+
					"sync_object_id = "+objectId+" "+
					"AND "+
					"object_type = '"+objectType.replace("'", "''")+"'";
			result = oldDb.query(sql);
		}
		
		int numRows = result.length;
		String [][] oldHashResult = null;
		int i = 0; //counter
		// Leaves oldHashResult as the whole result whenever there is at least one row, and only
		// its first row is read below.
		for(i=0; i<result.length; i++){
			oldHashResult = result; //set it to last return..
		}
		// A row with no local hash and isActive 1 is new. Bibles and calendars are queued on their
		// own lists; any other kind, theme, sections and inbox included, returns its id to be
		// fetched. A missing row that is inactive returns -1.
		if(numRows < 1){//doesn't exist on device, go get it
			if(isActive == 1){//not deleted, we want to show it
				if(objectType.equals("bible")){
					this.bibleIds.add(objectId);
					this.mBibleChanged = true;
					returnValue = -3;
				}
				else if(objectType.equals("calendar")){
					this.mCalendarIds.add(objectId);
					this.mCalendarChanged = true;
					returnValue = -3;
				}
				else{
					returnValue = objectId;
				}
			}
		}
		else{
			// The server hash is compared with the first local row. A match returns -1, and a
			// mismatch sets the flag for that kind.
			if(oldHashResult != null){
				int oldObjectId = Integer.valueOf(oldHashResult[0][0]);
				String oldHashValue = oldHashResult[0][1];
				String oldObjectType = oldHashResult[0][2];
	
				if(objectType.equals("theme")){
					if(hashValue.equals(oldHashValue)){
						returnValue = -1;
					}
					else{
						this.themeChanged = true;
						returnValue = -3;
					}
				}
				else if(objectType.equals("sections")){
					if(hashValue.equals(oldHashValue)){
						returnValue = -1;
					}
					else{
						this.sectionsChanged = true;
						returnValue = -3;
					}
				}
				else if(objectType.equals("inbox")){
					if(hashValue.equals(oldHashValue)){
						returnValue = -1;
					}
					else{
						this.mInboxChanged = true;
						returnValue = -3;
					}
				}
				else if(objectType.equals("bible")){
					if(hashValue.equals(oldHashValue)){
						returnValue = -1;
					}
					else{
						this.bibleIds.add(objectId);
						this.mBibleChanged = true;
						returnValue = -3;
					}
				}
				else if(objectType.equals("calendar")){
					if(hashValue.equals(oldHashValue)){
						returnValue = -1;
					}
					else{
						this.mCalendarIds.add(objectId);
						this.mCalendarChanged = true;
						returnValue = -3;
					}
				}
				else{ //got one, check if we need to continue
					if(isActive != 0){
						if( hashValue.equals(oldHashValue) ){
							returnValue = -1;
						}
						else{
							returnValue = objectId;
						}
					}
					else{ //it's not active (removed).. deal with it
						if(objectType.equals("newsletter")){
							SFNewsletterModel mSFNewsletterModel = SFNewsletterModel.objectFromExternalId(objectId);
							this.reorderNewsletters = true;
							mSFAppData.removeHashData(objectId);
							mSFNewsletterModel.remove();
							returnValue = -2;
						}
						else if(objectType.equals("post")){
							SFPostModel mSFPostModel = SFPostModel.objectFromExternalId(objectId);
							this.reorderPosts = true;
							mSFAppData.removeHashData(objectId);
							mSFPostModel.remove();
							returnValue = -2;
						}
						else if(objectType.equals("playlist")){
							SFSermonSeriesModel mSFSermonSeriesModel = SFSermonSeriesModel.objectFromExternalId(objectId);
							this.reorderPlaylists = true;
							mSFAppData.removeHashData(objectId);
							mSFSermonSeriesModel.remove();
							returnValue = -2;
						}
						else if(objectType.equals("sermon")){
							// Sermons are removed through a static call, and the playlist flag is
							// set because sermons and playlists are reordered together.
							mSFAppData.removeHashData(objectId);
							SFSermonModel.removeSermonFromExternalID(objectId);
							this.reorderPlaylists = true;
							returnValue = -2;
						}
						else if(objectType.equals("bible") || objectType.equals("calendar") || objectType.equals("donate") || objectType.equals("stream")){
							mSFAppData.removeHashData(objectId);
							returnValue = -4;
						}
						else{
							returnValue = -4;
						}
					}
				}
			}
		}
		return returnValue;
	}
	
	
		
	
	
	/**
	 * Downloads the image archive and unpacks it into the custom asset folder. The result reports
	 * whether unpacking succeeded, and a download exception returns false before anything is
	 * unpacked.
	 */
	public boolean getAppImages(){
		boolean returnValue = false;
		SFConfig mSFConfig = new SFConfig();
		final String appId = "YOUR_APP_ID";
		String groupPath = appId.substring(0,4);
		String appPath  = appId.substring(4);
		if(this.isDemo){
			groupPath = "demo/" + groupPath;
		}
		String imagesZipFile = this.mCaller.getString(R.string.userfiles_url) + groupPath + "/" + appPath + "/images/inapp.zip";
		SFCustomDownload mSFCustomDownload = new SFCustomDownload(this);
		String zipFile = "";
		try{
			zipFile = mSFCustomDownload.downloadFile(imagesZipFile);
		} catch(Exception e){
			return returnValue;
		}
		returnValue = SFUtil.unpackZip(mSFConfig.mCustomAssetPath, zipFile);
		//now delete the zip also
		String filepath = mSFConfig.mCustomAssetPath + zipFile;
		File file = new File(filepath);
		file.delete();
		return returnValue;
	}
	
	
	/**
	 * Downloads the prebuilt database, unpacks it into the asset folder, and replaces the local
	 * copies of the listed tables with its rows.
	 */
	public boolean syncInitialAppData(){
		SFConfig mSFConfig = new SFConfig();
		final String appId = "YOUR_APP_ID"; 
		String groupPath = appId.substring(0,4);
		String appPath  = appId.substring(4);
		if(this.isDemo){
			groupPath = "demo/" + groupPath;
		}
		String baseAddress = this.mCaller.getString(R.string.userfiles_url) + groupPath + "/" + appPath + "/";
		String dbZipFile = baseAddress + "data/com.example.churchapp.prebaked.sqlite";

		SFCustomDownload mSFCustomDownload = new SFCustomDownload(this);
		boolean returnValue = false;
		String zipFile = "";
		try{
			zipFile = mSFCustomDownload.downloadFile(dbZipFile);
		} catch(Exception e){
			return returnValue;
		}
		returnValue = SFUtil.unpackZip(mSFConfig.mCustomAssetPath, zipFile);
		String dbFilepath = mSFConfig.mCustomAssetPath + zipFile;
		
		// tables and fields are parallel arrays: fields[i] is the column list copied for
		// tables[i], so an entry added to one needs a matching entry at the same index in the
		// other.
		String[] tables = {
			"config_lookup",
			"ondevice_sections",
			"section_content",
			"section_content_meta",
			"bible_access_history",
			"bible_books",
			"bible_version_to_book",
			"bible_versions",
			"playlist_to_section",
			"post_to_section",
			"sermon_to_playlist",
			"ondevice_section_meta",
		};
		String[] fields = {
			"lookup_key, lookup_value",
			"id, sf_tag, display_label, ui_location, position_index, last_update, external_id, titles_enabled, layout, parent_id",
			"id, ondevice_section_id, parent_id, position_index, content, last_update",
			"section_content_id, meta_key, meta_value",
			"id, path, access_time",
			"id, abbreviation, full_name",
			"version_id, book_id, last_chapter, book_order",
			"id, abbreviation, full_name, copyright, sync_version, language, api_provider, api_key, path, is_downloaded, access_time",
			"playlist_section_content_id, ondevice_section_id",
			"post_section_content_id, ondevice_section_id",
			"sermon_section_content_id, playlist_section_content_id",
			"ondevice_section_data_id, meta_key, meta_value",
		};
		// Holds a delete and an insert for each table, in that order. Example for index 0: "DELETE
		// FROM config_lookup", then "INSERT INTO config_lookup ( lookup_key, lookup_value ) SELECT
		// lookup_key, lookup_value FROM attachedDb.config_lookup".
		String[] queries = new String[tables.length*2]; //one delete one insert
		int queryIndex = 0;
		for(int i = 0; i < tables.length; i++){
			String table = tables[i];
			String field = fields[i];
			//delete
			queries[queryIndex] = "DELETE FROM "+table;
			queryIndex++;
			//insert
			queries[queryIndex] = "INSERT INTO "+table+" ( "+field+" ) SELECT "+field+" FROM attachedDb."+table;
			queryIndex++;
		}
		
		//copy the tables over from the downloaded db
		this.mDb.queriesFromAttached(queries, dbFilepath);
		
		//now delete the downloaded file
		File file = new File(dbFilepath);
		file.delete();
		
		// The result reflects only the unpack step, not the table copy.
		return returnValue;
	}
	
	
	/**
	 * Finds the top-level content (parent_id 0) of posts, newsletter and sermons sections. For
	 * each non-empty thumbnailorigin address it downloads the image and writes the saved file name
	 * into that content's thumbnail meta.
	 */
	public void connectAppImages(){
		//to connect the images for posts, newsletter, sermon_series
		//get sections
		String sql = "SELECT"+
				"		id "+
				"FROM"+
				"		section_content "+
				"WHERE"+
				"		ondevice_section_id IN ("+
				"										SELECT "+
				"										id "+
				"										FROM "+
				"										ondevice_sections "+
				"										WHERE "+
				"										sf_tag IN ( 'posts', 'newsletter', 'sermons' ) "+
				"									) "+
				"		AND "+
				"		parent_id = 0";
				
		String[][] result = this.mDb.query(sql);
		Integer[] contentIds = new Integer[ result.length ];
		int i;
		for(i=0; i< result.length ; i++){
			contentIds[i] = AiSTr.denullifyInt(result[i][0]);
		}
		for(i=0; i< contentIds.length ; i++){
			Integer id = contentIds[i];
			sql = "SELECT"+
					"		meta_value "+
					"FROM"+
					"		section_content_meta "+
					"WHERE"+
					"		section_content_id = "+id+" "+
					"AND "+
					" 		meta_key = 'thumbnailorigin' AND "+ 
					"		meta_value != ''";
			String[][] contentResult = this.mDb.query(sql);
			int j;
			for(j=0; j< contentResult.length ; j++){
				// If the download throws, savedFile stays empty and the thumbnail meta is set to
				// an empty string. With several origin rows, the last one written wins.
				String url = AiSTr.denullifyString(contentResult[j][0]);
				SFCustomDownload mSFCustomDownload = new SFCustomDownload();
				String savedFile = "";
				try{
					savedFile = mSFCustomDownload.downloadFile(url);
				} catch (Exception e){ //not loading this image
					Log.e("PROBLEM","Something happened trying to get this: "+url);
				}
				// Single quotes in the file name are doubled so the name stays inside the SQL
				// string literal.
				sql = "UPDATE"+
						"		section_content_meta "+
						"SET"+
						"		meta_value = '"+String.valueOf(savedFile).replace("'", "''")+"' "+
						"WHERE"+
						"		section_content_id = "+id+" "+
						"AND "+
						" 		meta_key = 'thumbnail'" ;
				this.mDb.noReturnQuery(sql);
			}
		}
	}
	
	
	
	/**
	 * Does the same as connectAppImages, but for the child sections of each "more" section,
	 * reading and writing ondevice_section_meta instead of section_content_meta.
	 */
	public void connectMoreImages(){
		//images in abouts... first get the sub ids
		String sql = "SELECT external_id  FROM ondevice_sections  WHERE sf_tag = 'more'";
		String[][] result = this.mDb.query(sql);
		int i;
		int j;
		int k;
		Integer id;
		String[][] contentResult;
		for(k=0;k<result.length;k++){
			// A "more" section's external_id is matched against the parent_id of its child
			// sections.
			int moreId = AiSTr.denullifyInt(result[k][0]);

			sql = "SELECT"+
					"		id "+
					" FROM"+
					"		ondevice_sections "+
					" WHERE"+
					"		parent_id = "+moreId;
			String[][] subResult = this.mDb.query(sql);
			Integer[] contentIds = new Integer[ subResult.length ];
			for(i=0; i< subResult.length ; i++){
				contentIds[i] = AiSTr.denullifyInt(subResult[i][0]);
			}
			for(i=0; i< contentIds.length ; i++){
				id = contentIds[i];
				sql = "SELECT"+
						"		meta_value "+
						"FROM"+
						"		ondevice_section_meta "+
						"WHERE"+
						"		ondevice_section_data_id = "+id+" "+
						"AND "+
						" 		meta_key = 'thumbnailorigin' AND "+ 
						"		meta_value != ''";
				contentResult = this.mDb.query(sql);
				for(j=0; j< contentResult.length ; j++){
					String url = AiSTr.denullifyString(contentResult[j][0]);
					SFCustomDownload mSFCustomDownload = new SFCustomDownload();
					String savedFile = "";
					try{
						savedFile = mSFCustomDownload.downloadFile(url);					
					} catch (Exception e){ //not loading this image
						Log.e("PROBLEM","Something happened trying to get this: "+url);
					}
					sql = "UPDATE"+
							"		ondevice_section_meta "+
							"SET"+
							"		meta_value = '"+String.valueOf(savedFile).replace("'", "''")+"' "+
							"WHERE"+
							"		ondevice_section_data_id = "+id+" "+
							"AND "+
							" 		meta_key = 'thumbnail'" ; 
					this.mDb.noReturnQuery(sql);
				}
			}
		}
	}
	
	/**
	 * Does nothing while the app is in the background. Otherwise it inflates the popup layout and
	 * fills its text view, if present, with the must-refresh message.
	 */
	public void showMustRefresh(){
		
		if(this.mCaller.isInForeground){
			SFConfig mSFConfig = new SFConfig();
			LayoutInflater inflater = (LayoutInflater) this.mCaller
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View layout = inflater.inflate(R.layout.just_updated_popup,
					null);
	
			TextView showTextView = (TextView) layout
					.findViewById(R.id.mustRefreshTextView);
			if(showTextView != null){
				showTextView.setText(this.mCaller.getString(R.string.must_refresh));
			}
		}
		
		
	}
	
	/**
	 * Ends what the sync shows: the full-sync overlay goes, and with reloadInterface the current
	 * screen is built again from the database.
	 */
	public void closeDialog(boolean reloadInterface){
		if(this.mCaller.isDoingFullSync){
			SFSharedUIMethods.dismissSyncingOverlay();
		}
		final Activity currentActivity = this.mCaller.getCurrentActivity();
		// With no current activity there is nothing to rebuild, so only the overlay is handled.
		// recreate has to run on the UI thread.
		if(reloadInterface && currentActivity != null){
			currentActivity.runOnUiThread(new Runnable(){
				public void run(){
					currentActivity.recreate();
				}
			});
		}
	}
	
	

	/**
	 * Saves a batch of flattened server objects in three passes: sections, then every other kind
	 * except sermons, then sermons. Each kind goes to its model or to SFAppData, and its hash is
	 * stored again so the next comparison matches.
	 */
	public void processObjects(ArrayList<HashMap<String, String>> syncData){
		int i; //counter
		SFAppData mSFAppData = new SFAppData();
		SFUtil mSFUtil = new SFUtil();
		SFConfig config = new SFConfig();
		// Sections are saved before anything else, and only when compareHash flagged a sections
		// change. The playlists are then checked against the new sections and the sections hash is
		// stored again under id 0.
		if(this.sectionsChanged){
			int itemCount = syncData.size();
			for(i=0;i<itemCount;i++){
				HashMap<String, String> object = syncData.get(i);
				String type = object.get("type");
				if(type.equals("section")){
					this.mMustRefresh = true;
					mSFAppData.saveSectionsFromHashMap(object);
					mSFAppData.checkPlaylists();
					this.addHash(0, type);
				}
			}
		}
		// Each object is wrapped in its own try, so one object with a missing or bad field is
		// logged and skipped without stopping the rest. Section and sermon objects match no branch
		// in this pass.
		for(i=0;i<syncData.size();i++){
			try{
				HashMap<String, String> object = syncData.get(i);
				String type = object.get("type");
				int objectId = Integer.valueOf(object.get("id"));
				int activeStatus = Integer.valueOf(object.get("active"));
				// In demo mode, until the ids are rearranged, certain objects picked by their
				// secondaryId or primaryId have their local external id set to a fixed value taken
				// from the server id.
				if(this.isDemo && config.demoIdsRearranged != true){
					if(object.get("secondaryId").equals("Hebrews")){
						SFAppData.changeExternalId("128",object.get("id"));
					}
					else if(object.get("secondaryId").equals("Psalms")){
						SFAppData.changeExternalId("129",object.get("id"));
					}
					else if(object.get("primaryId").equals("2778")){
						SFAppData.changeExternalId("130",object.get("id"));
					}
					else if(object.get("primaryId").equals("2775")){
						SFAppData.changeExternalId("131",object.get("id"));
					}
					else if(object.get("primaryId").equals("2777")){
						SFAppData.changeExternalId("132",object.get("id"));
					}
					else if(object.get("primaryId").equals("2774")){
						SFAppData.changeExternalId("133",object.get("id"));
					}
					else if(object.get("primaryId").equals("2773")){
						SFAppData.changeExternalId("134",object.get("id"));
					}
					else if(object.get("primaryId").equals("2771")){
						SFAppData.changeExternalId("135",object.get("id"));
					}
					else if(object.get("primaryId").equals("2770")){
						SFAppData.changeExternalId("136",object.get("id"));
					}
					else if(object.get("primaryId").equals("2769")){
						SFAppData.changeExternalId("137",object.get("id"));
					}
					else if(object.get("primaryId").equals("2766")){
						SFAppData.changeExternalId("138",object.get("id"));
					}
					else if(object.get("primaryId").equals("2762")){
						SFAppData.changeExternalId("139",object.get("id"));
					}
					else if(object.get("primaryId").equals("2760")){
						SFAppData.changeExternalId("140",object.get("id"));
					}
				}
				Log.e("BACKGROUND SYNC", "WILL SYNC ID: "+objectId + " type = "+type);
				// A newsletter is kept in the post table. Any newsletter record with the same
				// external id is removed, and both lists are marked for reordering.
				if(type.equals("post") || type.equals("newsletter")){ //newsletter object should be saved to post table too
					this.mHavePosts = true;
					SFPostModel mSFPostModel = SFPostModel.objectFromExternalId(objectId);
					this.reorderPosts = true;
					SFNewsletterModel wasNewsletter = SFNewsletterModel.objectFromExternalId(objectId);
					if(wasNewsletter.mId > 0){
						wasNewsletter.remove();
						this.reorderNewsletters = true;
					}
					String thumbnail = object.get("thumbnail");
					// The title is unescaped from HTML before it is URL-decoded. The other fields
					// are only URL-decoded.
					String title = Html.fromHtml(object.get("title")).toString();
					String content = object.get("content");
					String cats = "";
					int postdate = AiSTr.denullifyInt(object.get("date"));
					String includedin = object.get("includedIn");
					cats = object.get("cats");
					int wpId = AiSTr.denullifyInt(object.get("primaryId"));
					try{
						thumbnail = URLDecoder.decode(thumbnail, "UTF-8");
						title = URLDecoder.decode(title, "UTF-8");
						content = URLDecoder.decode(content, "UTF-8");
						includedin = URLDecoder.decode(includedin, "UTF-8");
						cats = URLDecoder.decode(cats, "UTF-8");
					} catch(Exception e){
						// If any field fails to decode, the continue moves to the next object, so
						// this post is neither saved nor hashed.
						continue;
					}
					mSFPostModel.mTitle = title;	
					mSFPostModel.mContent = content;
					mSFPostModel.mPostDate = postdate;
					mSFPostModel.mExternalId = objectId;
					mSFPostModel.mThumbnailOrigin = thumbnail;
					mSFPostModel.mIncludedIn = includedin;
					mSFPostModel.mCats = cats;
					mSFPostModel.mWpId = wpId;
					// Members are saved only when an includedIn value is present, but the image
					// and post hashes are stored either way.
					if(mSFPostModel.mIncludedIn != null){
						mSFPostModel.saveMembers(true);
					}
					mSFAppData.hashImage(objectId);
					mSFPostModel.saveHashValue();
				}
				else if (type.equals("playlist")){
					this.mHaveSermons = true;
					SFSermonSeriesModel mSFSermonSeriesModel = SFSermonSeriesModel.objectFromExternalId(objectId);
					this.reorderPlaylists = true;
					String thumbnail = object.get("image");
					String preacher = object.get("primaryId");
					String series = object.get("secondaryId");
					String includedin = object.get("includedIn");
					// If decoding fails, the remaining fields keep their raw server values and the
					// playlist is still saved.
					try{
						thumbnail = URLDecoder.decode(thumbnail, "UTF-8");
						preacher = URLDecoder.decode(preacher, "UTF-8");
						preacher = Html.fromHtml(preacher).toString();
						series = URLDecoder.decode(series, "UTF-8");
						series = Html.fromHtml(series).toString();
					} catch(Exception e){
					}
					mSFSermonSeriesModel.mTitle = series;
					mSFSermonSeriesModel.mPreacher = preacher;
					mSFSermonSeriesModel.mExternalId = objectId;
					mSFSermonSeriesModel.mThumbnailOrigin = thumbnail;
					mSFSermonSeriesModel.mSermonsIncludedIn = includedin;
					mSFSermonSeriesModel.saveMembers(true);
					mSFAppData.hashImage(objectId);
					mSFSermonSeriesModel.saveHashValue();
				}
				else if(type.equals("link") || type.equals("donate")){
					this.mMustRefresh = true;
					String donateurl = "";
					try{
						donateurl = URLDecoder.decode(object.get("donateurl"), "UTF-8");
					} catch(Exception e){
					}
					HashMap<String, String> linkData = new HashMap<String, String>();
					linkData.put("donateurl", donateurl.trim());
					linkData.put("externalid", object.get("id"));
					linkData.put("primaryId", object.get("primaryId"));
					mSFAppData.saveLinkData(linkData);
					this.hashLink(AiSTr.denullifyInt(object.get("id")), AiSTr.denullifyInt(object.get("primaryId")), type);
				}
				else if(type.equals("connect")){	
					String email = "";
					String phone = "";
					String facebook = "";
					String twitter = "";
					String content = "";
					try {
						email = URLDecoder.decode(object.get("email"), "UTF-8");
						phone = URLDecoder.decode(object.get("phone"), "UTF-8");
						facebook = URLDecoder.decode(object.get("facebook"), "UTF-8");
						twitter = URLDecoder.decode(object.get("twitter"), "UTF-8");
						content = URLDecoder.decode(object.get("connectcontent"), "UTF-8");
					} catch(Exception e) {
						e.printStackTrace();
					}
					HashMap<String, String> connectData = new HashMap<String, String>();
					connectData.put("email", email.trim());
					connectData.put("phone", phone.trim());
					connectData.put("facebook", facebook.trim());
					connectData.put("twitter", twitter.trim());
					connectData.put("content", content.trim());
					connectData.put("includedin", object.get("includedIn"));
					connectData.put("externalid", object.get("id"));
					connectData.put("primaryId", object.get("primaryId"));
					String[] connectKeys = {
							"email",
							"phone",
							"facebook",
							"twitter",
							"content"
					};
					mSFAppData.saveMetaData(connectData,connectKeys);
					this.hashConnect(AiSTr.denullifyInt(object.get("id")), AiSTr.denullifyInt(object.get("primaryId")), type);
				}
				else if(type.equals("location")){
					this.mMustRefresh = true;
					String address = "";
					String state = "";
					String city = "";
					String zip = "";
					try {
						address = URLDecoder.decode(object.get("address"), "UTF-8");
						state = URLDecoder.decode(object.get("state"), "UTF-8");
						city = URLDecoder.decode(object.get("city"), "UTF-8");
						zip = URLDecoder.decode(object.get("zip"), "UTF-8");
					} catch(Exception e) {
						e.printStackTrace();
					}
					HashMap<String, String> locationData = new HashMap<String, String>();
					locationData.put("address", address.trim());
					locationData.put("state", state.trim());
					locationData.put("city", city.trim());
					locationData.put("zip", zip.trim());
					locationData.put("includedin", object.get("includedIn"));
					locationData.put("externalid", object.get("id"));
					locationData.put("primaryId", object.get("primaryId"));
					String[] locationKeys = {
							"address",
							"city",
							"state",
							"zip",
							"externalid"
					};
					mSFAppData.saveMetaData(locationData,locationKeys);
					// Locations are hashed from includedIn rather than primaryId.
					this.hashLocation(AiSTr.denullifyInt(object.get("id")), AiSTr.denullifyInt(object.get("includedIn")), type);
				}
				else if(type.equals("stream")){
					String streamId = "";
					String source = "";
					String content = "";
					String url = "";
					try {
						streamId = URLDecoder.decode(object.get("streamid"), "UTF-8");
						source = URLDecoder.decode(object.get("source"), "UTF-8");
						content = URLDecoder.decode(object.get("content"), "UTF-8");
						url = URLDecoder.decode(object.get("url"), "UTF-8");
					} catch(Exception e) {
						e.printStackTrace();
					}
					HashMap<String, String> streamData = new HashMap<String, String>();
					streamData.put("streamid", streamId.trim());
					streamData.put("url", url.trim());
					streamData.put("content", content.trim());
					streamData.put("source", source.trim());
					streamData.put("includedin", object.get("includedIn"));
					streamData.put("externalid", object.get("id"));
					streamData.put("memberid", object.get("memberId"));
					String[] streamKeys = {
							"streamid",
							"url",
							"content",
							"source",
							"memberid",
							"externalid"
					};
					mSFAppData.saveMetaData(streamData,streamKeys);
					this.hashStream(AiSTr.denullifyInt(object.get("id")), AiSTr.denullifyInt(object.get("includedIn")), type);
				}
				else if(type.equals("theme")){
					this.mMustRefresh = true;
					String theme = "";
					String navcolor = "";
					try {
						theme = URLDecoder.decode(object.get("theme"), "UTF-8");
						navcolor = URLDecoder.decode(object.get("navcolor"), "UTF-8");
					}
					catch(Exception e) {}

					HashMap<String, String> themeData = new HashMap<String, String>();
					themeData.put("theme", theme.trim());
					themeData.put("navcolor", navcolor.trim());
					mSFAppData.saveThemeFromHashMap(themeData);
					this.addHash(0,type);
				}
			} catch(Exception e){
				e.printStackTrace();
			}
		}
		//handle sermons last
		for(i=0;i<syncData.size();i++){
			HashMap<String, String> object = syncData.get(i);
			String type = object.get("type");
			int objectId = Integer.valueOf(object.get("id"));
			if (type.equals("sermon")){
				Log.e("BACKGROUND SYNC", "WILL SYNC SERMON ID: "+objectId);
				// The flags are set only when the model reports 1, meaning the sermon was saved.
				int sermonSaved = SFSermonModel.saveSermonFromSyncObject(object);
				if(sermonSaved == 1){
					this.mHaveSermons = true;
					this.reorderSermons = true;
				}
			}	
		}
	}
	

	
	/**
	 * Runs at the end of every path, a failed download's too. It reorders the touched lists,
	 * stops the refresh animation, and clears the syncing flags. A sections or theme change restarts the app.
	 */
	public void finishSync(){
		if(this.reorderNewsletters){
			SFNewsletterModel.setOrder();
		}
		// Playlists and sermons share one ordering routine, so it runs once even when both flags
		// are set.
		if(this.reorderPlaylists || this.reorderSermons){
			SFSermonModel.setOrder();
		}
		if(this.reorderPosts){
			SFPostModel.setOrder();
		}
		//no matter what we want to turn this off
		this.stopRefreshAnimation();
		if(this.mCaller.isDoingFullSync){
			SFSharedUIMethods.dismissSyncingOverlay();
		}
		
		//only restart if sections or theme changed
		if(this.sectionsChanged || this.themeChanged){
			SFSharedUIMethods.restartApp();
		}
		
		this.mCaller.isSyncing = false;
		this.mCaller.isDoingFullSync = false;
	}
	
	/**
	 * Reorders each touched list and marks the screen for refresh, then rebuilds the current
	 * activity through closeDialog.
	 */
	public void checkForRefresh(){
		if(this.reorderNewsletters){
			SFNewsletterModel.setOrder();
			this.mMustRefresh = true;
		}
		if(this.reorderPlaylists || this.reorderSermons){
			SFSermonModel.setOrder();
			this.mMustRefresh = true;
		}
		if(this.reorderPosts){
			SFPostModel.setOrder();
			this.mMustRefresh = true;
		}
		
		this.closeDialog(true);
		
	}
	
	
	/**
	 * Flattens a JSON object into the given map. A nested object's fields are merged in under
	 * their own names, and the nested object's key is dropped. Any other value is stored with
	 * getString, so an array is kept as its JSON text. Example: {"id":5,"meta":{"title":"A"}}
	 * gives id "5" and title "A". A later key with the same name overwrites an earlier one.
	 */
	public static HashMap<String, String> parseJson(JSONObject object, HashMap<String, String> input) throws JSONException{
		
		Iterator<?> keys = object.keys();
	    while( keys.hasNext() ){
	        String key = (String)keys.next();
	        String stringVal = null;
	        try {
	        	JSONObject o = object.getJSONObject(key);
	        	parseJson(o, input);
	        } catch (Exception e) {
	        	stringVal = object.getString(key);
	        }
	        if(stringVal != null){
	        	input.put(key, stringVal);
	        }
	    }
		return input;
	
	}

	/**
	 * Builds one flattened map per element. Every element must be a JSONObject, or the cast
	 * throws.
	 */
	public static ArrayList<HashMap<String, String>> parseJsonArray(JSONArray array) throws JSONException{
		ArrayList<HashMap<String, String>> returnValue = new ArrayList<HashMap<String, String>>();
		for(int i = 0; i < array.length(); i++){
			HashMap<String,String> hashMap = new HashMap<String,String>();
			hashMap = parseJson((JSONObject) array.get(i),hashMap);
			returnValue.add(hashMap);
		}
		return returnValue;

	}
	
	
	/**
	 * Background task that downloads a sync response
	 */
	private class DownloadTask extends AsyncTask<URL, Integer, Long> {
		/**
		 * Set when reading the response fails. runNextAction then ends the chain instead of
		 * dispatching the next step.
		 */
		public boolean mHadError = false;
		public SFApplication mCaller;
		public DownloadTask mSelfCaller;
		/**
		 * The whole response body, with its lines joined and no line breaks.
		 */
		public String mResult;
		/**
		 * Set by the get method that starts this task, and read by runNextAction to choose what to
		 * do with the response.
		 */
		public String mNextAction;
		public int objectCount;
		public ArrayList<HashMap<String, String>> mSyncData;
		public boolean mFullSync;
		/**
		 * Each chain step builds a new task, because an AsyncTask instance can be executed only
		 * once. As an inner class, every task reads and writes the flags and id lists of the sync
		 * object that created it.
		 */
		public DownloadTask(SFApplication caller, boolean fullSync){
			this.mCaller = caller;
			this.mResult = "";
			this.mNextAction = "";
			this.objectCount = 0;
			this.mSyncData = new ArrayList<HashMap<String,String>>();
			this.mFullSync = fullSync;
		}
		
		/**
		 * Reads the response in a background thread
		 */
		@Override
		protected Long doInBackground(URL... url) {
			BufferedReader in = null;
			try {
				in = new BufferedReader(new InputStreamReader(url[0].openStream()));
				String inputLine;
				// Every line is added to mResult, a "bye" line included.
				while ((inputLine = in.readLine()) != null){
					if(inputLine.equalsIgnoreCase("bye")){
						Log.e("SOCKET ERROR","Socket said goodbye");
					}
					this.mResult = this.mResult + inputLine;
				}
				in.close();			
					
			} catch(Exception e) {
				// The toast carries the localized sync error followed by the exception message,
				// and runNextAction sees the flag afterwards.
				this.mHadError = true;
				String toastMsg = SFApplication.getInstance().getString(R.string.sync_error);
				toastMsg = toastMsg+e.getLocalizedMessage();
				SFApplication.makeToast(toastMsg);
			} finally {
				try {
					if (in != null) {
						in.close();
					}
				} catch (IOException ignored) {
				}
			}
			int totalSize = url.length;
			int count;
			
			// Only one URL is ever passed, so this publishes 0 once, and onProgressUpdate ignores
			// it.
			for (count = 0; count < totalSize; count++) {
				long progress = (long) ( ((float)count / totalSize)*100);
				publishProgress((int) progress);
				if(isCancelled()){
					break;
				}
			}
			return (long) 0;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		/**
		 * Runs the next step on a separate thread
		 * **/
		@Override
		protected void onPostExecute(final Long thisIsNotUsed) {
			// onPostExecute runs on the UI thread, so the next step, with its database writes and
			// network calls, is moved to a new thread.
			DownloadTask task = this;
			Thread t = new Thread(new Runnable() {
			     public void run() {
					   task.runNextAction();
				}
			 });
			t.start();
		}
		
		
		/**
		 * Dispatches on mNextAction. An empty value matches no branch, so nothing further happens.
		 */
		public void runNextAction(){
			// On error the chain stops here: the sync is finished, which clears isSyncing, and the
			// screen is reloaded.
			if(this.mHadError){
				// A fresh instance is created for the reload, while finishSync runs on the sync
				// that started this chain, so that sync's reorder and restart flags are the ones
				// applied.
				SFBackgroundSync mSFBackgroundSync = new SFBackgroundSync(this.mCaller);
				mSFBackgroundSync.mFullSync = this.mFullSync;
				mSFBackgroundSync.mHadError = true;
				SFBackgroundSync.this.finishSync();
				mSFBackgroundSync.closeDialog(true);
			} 
			else if(this.mNextAction.equals("addObjects")){
				this.addObjects();
			}
			else if(this.mNextAction.equals("addInboxItems")){
				this.addInboxItems();
			}
			else if(this.mNextAction.equals("addBibles")){
				this.addBibles();
			}
			else if(this.mNextAction.equals("addCalendars")){
				this.addCalendars();
			}
		}
		
		public void getObjects(ArrayList<Integer> arrIds){
			// The ids become a JSON array, with the names of changed shared objects added.
			// Example: ids 12 and 40 with the theme changed give oid=[12,40,"theme"].
			JSONArray oidArr = new JSONArray(arrIds);
			
			if(SFBackgroundSync.this.themeChanged){
				oidArr.put("theme");
			}
			if(SFBackgroundSync.this.sectionsChanged){
				oidArr.put("sections");
			}
			
			try{
				final String appId = "YOUR_APP_ID";
				String downloadUrl = SFApplication.getInstance().getResources().getString(R.string.appserve_url);
				String postVars = "?action=getObjectGroup&i="+appId+ "&oid="+oidArr;
				downloadUrl = downloadUrl.concat(postVars);
				this.mNextAction = "addObjects";
				URL url = new URL(downloadUrl);
				// execute returns at once, and the response is handled later in addObjects through
				// runNextAction.
				this.execute(url);
			} catch (Exception e){}
		}
		
		/**
		 * An empty response skips processing, but the chain always goes on to the inbox step.
		 */
		private void addObjects(){
			if(this.mResult.length() > 0){
				try{
					JSONArray arr = new JSONArray(this.mResult);
					ArrayList<HashMap<String,String>> hashArr = new ArrayList<HashMap<String,String>>();
					JSONObject jsonObj = new JSONObject();
					for(int i = 0; i < arr.length(); i++){
						HashMap<String,String> hashMapObject = new HashMap<String,String>();
						hashMapObject = parseJson((JSONObject) arr.get(i),hashMapObject);
						jsonObj = (JSONObject) arr.get(i);
						hashArr.add(parseJson(jsonObj,hashMapObject));
					}
					SFBackgroundSync.this.processObjects(hashArr);
				} catch(JSONException e){
					e.printStackTrace();
				}
			}
			
			// The inbox step gets a new task, since this one has already run.
			DownloadTask itemTask = new DownloadTask(mCaller, true);  
			itemTask.getInbox();
		}
		
		/**
		 * Fetches the inbox only when it was flagged. Otherwise this same task, which has not been
		 * executed yet, moves on to the bible step.
		 */
		public void getInbox(){
			if(SFBackgroundSync.this.mInboxChanged){
				try{
					final String appId = "YOUR_APP_ID";
					String downloadUrl = SFApplication.getInstance().getResources().getString(R.string.appserve_url);
					String postVars = "?action=getObjectGroup&i="+appId+ "&oid=[\"inbox\"]";
					downloadUrl = downloadUrl.concat(postVars);
					this.mNextAction = "addInboxItems";
					URL url = new URL(downloadUrl);
					this.execute(url);
				} catch (Exception e){}
				
			}
			else{
				this.getBible();
			}
		}
		
		/**
		 * The response is an array whose first element holds a "response" value. That value is the
		 * JSON text of the inbox items, because parseJson stores arrays as text. The items are
		 * flattened and handed to processInbox.
		 */
		private void addInboxItems(){
				try{
					JSONArray arr = new JSONArray(this.mResult);
					ArrayList<HashMap<String,String>> hashArr = new ArrayList<HashMap<String,String>>();
					JSONObject jsonObj = new JSONObject();
					for(int i = 0; i < arr.length(); i++){
						HashMap<String,String> hashMapObject = new HashMap<String,String>();
						hashMapObject = parseJson((JSONObject) arr.get(i),hashMapObject);
						jsonObj = (JSONObject) arr.get(i);
						hashArr.add(parseJson(jsonObj,hashMapObject));
					}
					// An empty top-level array makes get(0) throw IndexOutOfBoundsException, which
					// the JSONException catch does not handle.
					HashMap<String,String> mHashmap = hashArr.get(0);
					JSONArray responseArray = new JSONArray(mHashmap.get("response"));
					ArrayList<HashMap<String,String>> hashArr1 = new ArrayList<HashMap<String,String>>();
					JSONObject jsonObj1 = new JSONObject();
					for(int i = 0; i < responseArray.length(); i++){
						HashMap<String,String> hashMapObject1 = new HashMap<String,String>();
						hashMapObject1 = parseJson((JSONObject) responseArray.get(i),hashMapObject1);
						jsonObj1 = (JSONObject) responseArray.get(i);
						hashArr1.add(parseJson(jsonObj1,hashMapObject1));
					}
					SFAppData mSFAppData = new SFAppData();
					mSFAppData.processInbox(hashArr1);	
			
					
					
				} catch(JSONException e){
					e.printStackTrace();
				}
				
				// A pending push opens the inbox, on the UI thread, and ends the chain here, so
				// bibles, calendars and finishSync are skipped for this run.
				if(SFApplication.getInstance().mHavePush){

					//if its a push go to inbox
					SFApplication.getInstance().mHavePush = false;
					// Position -1 marks that the inbox is not one of the numbered sections.
					SFApplication.getInstance().currentSectionPosition = -1;
					SFApplication.getInstance().getCurrentActivity().runOnUiThread(new Runnable(){
						public void run(){
							SFSharedUIMethods.swapToViewWithTag("inbox",-1);
						}
					});
				}else {

					// Without a push, the bible step runs on a new task, because this one has
					// already executed.
					DownloadTask bibleTask = new DownloadTask(mCaller, true);  
					bibleTask.getBible();
				}
			
			
		}
		
		/**
		 * Sends the bible ids that compareHash collected. Without a bible change, this same task
		 * moves on to the calendar step.
		 */
		public void getBible(){
			if(SFBackgroundSync.this.mBibleChanged){
				try{
					JSONArray oidArr = new JSONArray(bibleIds);
					final String appId = "YOUR_APP_ID";
					String downloadUrl = SFApplication.getInstance().getResources().getString(R.string.appserve_url);
					String postVars = "?action=getObjectGroup&i="+appId+ "&oid="+oidArr;
					downloadUrl = downloadUrl.concat(postVars);
					this.mNextAction = "addBibles";
					URL url = new URL(downloadUrl);
					this.execute(url);
				} catch (Exception e){}
			}
			else{
				this.getCalendars();
			}
			
		}
		
		/**
		 * Brings the device's bible versions in line with the server's list. Example: server
		 * versions A and B with device versions B and C add A and remove C. Only the first object
		 * in the response is used.
		 */
		private void addBibles(){
			SFAppData mSFAppData = new SFAppData();
			try{
				JSONArray biblesJSON = new JSONArray(this.mResult);
				if(biblesJSON.length() > 0){//verify on device for each
					JSONObject bible = biblesJSON.getJSONObject(0);
					JSONArray versions = (JSONArray) bible.get("version");
					// primaryId must arrive as a JSON string and id as a JSON number, or the casts
					// throw ClassCastException, which the catch does not handle.
					Object primaryId = bible.get("primaryId");
					int theWpId = AiSTr.denullifyInt((String) primaryId);
					Object id = bible.get("id");
					int objectId = (Integer) id;
					String [] versionsOnServer = new String[versions.length()];
					boolean onDevice = false;
					String [] versionsOnDevice = mSFAppData.getBibleVersionsOnDevice();
					int j; 
					int k;
					for(j=0;j<versions.length();j++){
						onDevice = false;
						versionsOnServer[j] = (String) versions.get(j);
						for(k=0;k<versionsOnDevice.length;k++){
							if(versionsOnServer[j].equals(versionsOnDevice[k])){
								onDevice = true;
								break;
							}
						}
						// Each missing version is added from the object stored under that
						// version's name in the bible object.
						if(!onDevice){ //add
							JSONObject version = (JSONObject) bible.get(versionsOnServer[j]);
							mSFAppData.addBibleVersion(version,versionsOnServer[j]);
						}
					}
					boolean toBeDeleted = true;
					for(j=0;j<versionsOnDevice.length;j++){
						toBeDeleted = true;
						for(k=0;k<versionsOnServer.length;k++){
							if(versionsOnDevice[j].equals(versionsOnServer[k])){
								toBeDeleted = false;
								break;
							}
						}
						if(toBeDeleted){
							mSFAppData.removeBibleVersion(versionsOnDevice[j]);
						}
					}
					// Stores the new bible hash so the next comparison matches.
					mSFAppData.holyHash(theWpId, objectId);
				}
				
			} catch(JSONException e){
				e.printStackTrace();
			}
			// Calendars come next, again on a new task.
			DownloadTask calendarTask = new DownloadTask(mCaller, true);
			calendarTask.getCalendars();
		}
		
		/**
		 * The last fetch step. Without a calendar change the chain ends here in finishSync.
		 */
		public void getCalendars(){
			if(SFBackgroundSync.this.mCalendarChanged){
				try{
					JSONArray oidArr = new JSONArray(mCalendarIds);
					final String appId = "YOUR_APP_ID";
					String downloadUrl = SFApplication.getInstance().getResources().getString(R.string.appserve_url);
					String postVars = "?action=getObjectGroup&i="+appId+ "&oid="+oidArr;
					downloadUrl = downloadUrl.concat(postVars);
					this.mNextAction = "addCalendars";
					URL url = new URL(downloadUrl);
					this.execute(url);
				} catch (Exception e){}
			}
			else{
				SFBackgroundSync.this.finishSync();
			}
			
		}
		
		/**
		 * Saves each calendar in the response with its content, then stores its hash under the
		 * calendar's id and includedIn.
		 */
		private void addCalendars(){
			SFAppData mSFAppData = new SFAppData();
			try{
				JSONArray cal = new JSONArray(this.mResult);
				for(int i = 0; i<cal.length();i++){
					JSONObject singleCalendar = cal.getJSONObject(i);
					// The fields are cast to their expected JSON types. A number sent where a
					// string is expected, or the reverse, throws ClassCastException, which the
					// catch does not handle.
					String parsedContent = (String) singleCalendar.get("parsedcontent");
					String content = (String) singleCalendar.get("content");
					int id = (Integer) singleCalendar.get("id");
					String includedIn = (String) singleCalendar.get("includedIn");
					String calId = (String) singleCalendar.get("calendarid");
					mSFAppData.addCalendar(calId, includedIn, parsedContent, content);
					mSFAppData.hashCalendar(id,includedIn);
				}
				
			} catch(JSONException e){
				e.printStackTrace();
			}
			// The chain always ends here after calendars, even if parsing failed.
			SFBackgroundSync.this.finishSync();
		}
		
		
	}



}
