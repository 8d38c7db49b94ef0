/*
 * Holds one chapter number; SFBookModel numbers its chapters from 1.
 */
package com.selriro.sfchurchapp_0874140506816e41.models;

public class SFChapterModel {

	//Member Variables
	public int mChapter;

	public SFChapterModel(int chapter){
		mChapter = chapter;
	}
}
