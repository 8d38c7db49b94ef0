/*
 * Downloads either a whole Bible version archive or a single chapter page into app storage on a
 * background AsyncTask. Each public method sets the shared filePath and unzip fields and then
 * starts BibleDownload, which reads those fields when it runs, so they must stay unchanged until
 * it finishes. A version download ends by asking SFBibleActivity to unpack the archive, while a
 * chapter download is recorded in the access history. Both methods return null at once, before the
 * download completes.
 */
package com.selriro.sfchurchapp_0874140506816e41.base;

import android.os.AsyncTask;
import android.util.Log;

import com.selriro.sfchurchapp_0874140506816e41.R;
import com.selriro.sfchurchapp_0874140506816e41.ui.SFBibleActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class SFBibleDownloader {
	SFApplication mApplication;
	
	String filePath;
	/**
	 * True only for whole-version downloads; it decides whether the task unpacks the archive
	 * afterwards or, on failure, marks the version as not downloaded.
	 */
	boolean unzip;
	boolean refresh;
	
	public SFBibleDownloader() {
		mApplication = SFApplication.getInstance();
	}
	
	public String downloadBible(final String address) {
		unzip = true;
		refresh = false;
		
		// For example, a current version abbreviated ABC gives <files dir>/<bibles
		// path>ABC.tar.bz2; on failure, stripping '.tar.bz2' from the file name gives back ABC.
		filePath = mApplication.getFilesDir() + "/" + mApplication.getString(R.string.sf_bibles_path) + mApplication.getSfCurrentBible().mAbbreviation + ".tar.bz2";
		
		BibleDownload bibleDownload = new BibleDownload();
		bibleDownload.execute(address);
		
		SFUtil.logSiteEvent("Download Bible version");
		
		mApplication.logEvent("app_action", "bible_download");
		
		return null;
	}
	
	public String downloadChapter(final String address, int bookID, int chapterNum) {
		unzip = false;
		
		filePath = mApplication.getFilesDir() + "/" + mApplication.getString(R.string.sf_bibles_path) + mApplication.getSfCurrentBible().mAbbreviation 
				+ "/" + mApplication.getBook(bookID).mAbbreviation;
		
		// The book directory is created before the file name is appended, because FileOutputStream
		// cannot create missing parent directories.
		checkPath();
		
		filePath = filePath + "/" + Integer.toString(chapterNum) + ".html";
		
		SFAppData appData = new SFAppData();
		// The history entry is the same path relative to the bibles directory, for example
		// version/book/3.html for chapter 3.
		appData.addPathToBibleAccessHistory(mApplication.getSfCurrentBible().mAbbreviation + "/" 
										+ mApplication.getBook(bookID).mAbbreviation + "/" 
										+ Integer.toString(chapterNum) + ".html");
		
		
		BibleDownload bibleDownload = new BibleDownload();
		bibleDownload.execute(address);
		
		mApplication.logEvent("app_action", "bible_chapter");
		
		return null;
	}
	
	private void checkPath() {
		File file = new File(filePath);
		
		if(!file.exists()) {
			file.mkdirs();
		}
	}
	
	//downloads the given URL into filePath
	private class BibleDownload extends AsyncTask<String, String, String> {
	    @Override
	    protected String doInBackground(String... f_url) {
	    	InputStream input = null;
	    	OutputStream output = null;
	    	try {
	            URL url = new URL(f_url[0]);
	            URLConnection connection = url.openConnection();
	            connection.connect();       
	            
	            input = new BufferedInputStream(url.openStream());

	            output = new FileOutputStream(filePath);

	            byte data[] = new byte[1024];
	            long total = 0;
	            int count;
	            
	            // Copies in 1 KB chunks until read returns -1 at the end of the stream.
	            while ((count = input.read(data)) != -1) {
	                total += count;
	                
	                output.write(data, 0, count);
	            }

	            output.flush();

	            output.close();
	            input.close();
	            
	            new SFAppData();
	            
	        } 
	        catch (Exception e) {
	            // On any failure the partial file is removed, and a whole version is marked as not
	            // downloaded, so onPostExecute finds nothing to unpack.
	            Log.e("Error: ", e.getMessage());
	            try {
	                if (output != null) output.close();
	                if (input != null) input.close();
	            } catch (Exception ignored) {}
	            File file = new File(filePath);
	            file.delete();
	            if (unzip == true) {
	                new SFAppData().setDataForVersionDelete(file.getName().replace(".tar.bz2", ""));
	            }
	        }

	        return null;
	    }
	    
	    @Override
	    protected void onPostExecute(String file_url) {
	    	// Runs on the main thread after the copy, whether or not the copy succeeded.
	    	if(unzip == true) {
	    		SFBibleActivity.unzipBible();
	    	}
	    }
	}
}
