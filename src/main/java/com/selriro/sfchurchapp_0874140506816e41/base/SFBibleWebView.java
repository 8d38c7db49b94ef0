/*
 * Extends WebView to show or hide the Bible screen's menus from the scroll direction, and records
 * in SFApplication whether the reader has reached the end of the chapter.
 */
package com.selriro.sfchurchapp_0874140506816e41.base;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.selriro.sfchurchapp_0874140506816e41.ui.SFBibleActivity;

public class SFBibleWebView extends WebView {
	public SFBibleWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SFBibleWebView(Context context) {
		super(context);
	}

	public SFBibleWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
	    SFApplication application = SFApplication.getInstance();

	    // getContentHeight is in CSS pixels, so it is scaled by the screen density. For example,
	    // 1000 at density 2 gives 2000, and a 260 px view scrolled to 1700 ends at 1960, which is
	    // within the 50 px margin, so it counts as the bottom.
	    int webHeight = (int)(getContentHeight() * getResources().getDisplayMetrics().density);
	    int screenTop = getScrollY();
	    int screenBottom = screenTop + getHeight();
	    int fudge = 50;
	    
	    if (screenBottom >= webHeight - fudge) {
	    	application.isAtBottomOfChapter = true;
	    	SFBibleActivity.showMenus();
	    }
	    else if(t > oldt) {
	    	SFBibleActivity.hideMenus();
	    }
	    else if(t < oldt) {
	    	application.isAtBottomOfChapter = false;
	    	SFBibleActivity.showMenus();
	    }    
	
	    super.onScrollChanged(l, t, oldl, oldt);
	}
}
