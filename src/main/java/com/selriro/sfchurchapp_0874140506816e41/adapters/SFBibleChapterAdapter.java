/*
 * Fills one book's chapter grid with numbered cells. Tapping a cell stores the book and chapter
 * indexes in the application, has the current SFBibleActivity load its web view and close the book
 * picker, stops any playing audio and resets the play button. The book index is fixed per adapter.
 * The chapter index is the zero-based grid position.
 */
package com.selriro.sfchurchapp_0874140506816e41.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selriro.sfchurchapp_0874140506816e41.R;
import com.selriro.sfchurchapp_0874140506816e41.base.SFApplication;
import com.selriro.sfchurchapp_0874140506816e41.base.SFConfig;
import com.selriro.sfchurchapp_0874140506816e41.models.SFChapterModel;
import com.selriro.sfchurchapp_0874140506816e41.ui.SFBibleActivity;

public class SFBibleChapterAdapter extends BaseAdapter {

    private SFApplication mApplication;
    private SFConfig mConfig;
    private SFChapterModel[] mChapters;
    /**
     * The index of the book row that opened this grid, copied into the application on each chapter
     * tap.
     */
    private int mBookIndex;

    public SFBibleChapterAdapter(SFChapterModel[] chapters, int bookIndex) {
           mApplication = SFApplication.getInstance();

           mChapters = chapters;
           mBookIndex = bookIndex;
           mConfig = new SFConfig();
    }
    
    static class ViewHolder {

        TextView mChapter;
    	
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
       
    	   ViewHolder holder = new ViewHolder();
          
           if (convertView == null) {
               convertView = LayoutInflater.from(mApplication).inflate(R.layout.sf_bible_chapter_frame, null);
               
               holder.mChapter = (TextView) convertView.findViewById(R.id.chapter_textView);

               convertView.setTag(holder);
           } else {
        	   holder = (ViewHolder) convertView.getTag();
           }

           if (holder.mChapter != null) {
               // Shows the model's chapter number. For grids built by the book adapter, this is
               // one more than position.
               holder.mChapter.setText(Integer.toString(mChapters[position].mChapter));
           }
           
	       // The listener is reset on every bind so that a recycled cell captures its current
	       // position.
	       convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// we don't change view, we load the bible
					SFBibleActivity activity = (SFBibleActivity) mApplication.getCurrentActivity();

					// cache this so it's available later
					mApplication.bookIndex = mBookIndex;
					// Both indexes are set before loadWebView is called. Tapping the cell labelled
					// 1 stores 0.
					mApplication.chapterIndex = position;
                    activity.loadWebView();
                    activity.toggleBookSelect();

					// we have chosen a new chapter so stop current audio
					mApplication.releaseMediaPlayer();

					// reset the play button
					activity.mPlayButton.setImageResource(R.drawable.audio_play);
					// fix up the padding, because each icon has a slightly different width, and they are centered
					activity.mPlayButton.setPadding(mApplication.getDP(20),
							mApplication.getDP(18),
							mApplication.getDP(16),
							mApplication.getDP(18));
				}
	        });

           
        return convertView;
    }

    @Override
    public int getCount() {
          return mChapters.length;
    }

    @Override
    public Object getItem(int position) {
          return null;
    }

    @Override
    public long getItemId(int id) {
          return 0;
    }

}
