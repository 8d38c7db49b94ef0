/*
 * Builds one Bible book from a row map, then creates one chapter model for each chapter, numbered
 * from 1.
 */
package com.selriro.sfchurchapp_0874140506816e41.models;

import com.cyreza.base.AiSTr;

import java.util.HashMap;

public class SFBookModel {

	//Member Variables
	public String mAbbreviation;
	public String mFullname;
	public int mBookId;
	public int mNumChapters;
	public int mPriority;
	
	public SFChapterModel[] mChapters;
	
	
	public SFBookModel(HashMap<String, String> bookData){
		this.updateMembers(bookData);
		
		// updateMembers must run first, because last_chapter sizes this array. For example,
		// last_chapter 3 gives chapters 1, 2 and 3 at indices 0 to 2. A later updateMembers call
		// does not resize the array.
		mChapters = new SFChapterModel[mNumChapters];
		for(int i = 0; i < mNumChapters; i++){
			mChapters[i] = new SFChapterModel(i + 1);
		}
	}
	
	public void updateMembers(HashMap<String, String> bookData){
		mAbbreviation = bookData.get("abbreviation");
		mFullname = bookData.get("full_name");
		mBookId = AiSTr.denullifyInt(bookData.get("book_id"));
		mNumChapters = AiSTr.denullifyInt(bookData.get("last_chapter"));
		mPriority = AiSTr.denullifyInt(bookData.get("book_order"));
	}
}
