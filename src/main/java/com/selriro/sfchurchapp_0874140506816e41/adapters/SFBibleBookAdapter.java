/*
 * Lists Bible books as rows, and tapping a title expands a chapter grid beneath it. lastClicked
 * remembers the open grid so the next tap can empty and hide it. The application's
 * positionOfOpenBook records which row owns that grid, so recycled rows for other positions start
 * collapsed. Tapping the open book again only collapses it. Tapping another book builds numbered
 * chapter models, caches them in the application, hands them to SFBibleChapterAdapter and sizes
 * the grid to fit. Every tap ends with notifyDataSetChanged so that the list redraws.
 */
package com.selriro.sfchurchapp_0874140506816e41.adapters;

import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.selriro.sfchurchapp_0874140506816e41.R;
import com.selriro.sfchurchapp_0874140506816e41.base.SFApplication;
import com.selriro.sfchurchapp_0874140506816e41.base.SFConfig;
import com.selriro.sfchurchapp_0874140506816e41.models.SFBookModel;
import com.selriro.sfchurchapp_0874140506816e41.models.SFChapterModel;

public class SFBibleBookAdapter extends BaseAdapter {

    private SFApplication mApplication;
    private SFConfig mConfig;
    private SFBookModel[] mItems;
    /**
     * True while a grid is shown. Together with lastClicked and positionOfOpenBook, it makes a
     * repeat tap close the grid instead of reopening it.
     */
    private boolean isChapterPickerOpen;
    private GridView lastClicked;

    public SFBibleBookAdapter(SFBookModel[] items) {
           mApplication = SFApplication.getInstance();

           mItems = items;
           mConfig = new SFConfig();
    }
    
    static class ViewHolder {

        TextView mBookLong;
        GridView mChapterList;
    	
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
       
    	   ViewHolder holder = new ViewHolder();

           if (convertView == null) {
               convertView = LayoutInflater.from(mApplication).inflate(R.layout.sf_bible_book_frame, null);

               holder.mBookLong = (TextView) convertView.findViewById(R.id.book_textView);
               holder.mChapterList = (GridView) convertView.findViewById(R.id.chapter_gridView);
               // A newly inflated row starts with its grid hidden.
               holder.mChapterList.setVisibility(View.GONE);

               convertView.setTag(holder);
           } else {
        	   holder = (ViewHolder) convertView.getTag();
        	   // A recycled view may still show the open book's grid, so the grid is hidden unless
        	   // this position is that book.
        	   if(position != mApplication.positionOfOpenBook) {
                   holder.mChapterList.setVisibility(View.GONE);
        	   }
           }

           final SFBookModel currentObject = mItems[position];

           // A null entry gets no title and no click listener.
           if (currentObject != null) {
               if (holder.mBookLong != null) {
                   holder.mBookLong.setText(currentObject.mFullname.toUpperCase());
               }

               final ViewHolder finalHolder = holder;

        	   // A new listener is attached on every bind so that it captures this call's position
        	   // and holder.
        	   holder.mBookLong.setOnClickListener(new View.OnClickListener() {

                   @Override
                   public void onClick(View v) {

                       // collapse the previously opened chapter list
                       if (lastClicked != null) {
                           lastClicked.setAdapter(null);
                           lastClicked.setVisibility(View.GONE);
                       }

                       // if we are clicking the open book's chapter list
                       if (finalHolder.mChapterList == lastClicked && position == mApplication.positionOfOpenBook && isChapterPickerOpen) {

                           // The grid was already emptied and hidden above, so only the flag
                           // changes.
                           isChapterPickerOpen = false;

                       } else {

                           // The grid emptied above is refilled here, so tapping a closed or
                           // different book always shows its chapters.
                           isChapterPickerOpen = true;
                           // remember for view caching
                           mApplication.positionOfOpenBook = position;

                           // so when opening a new book, the last book's chapter grid gets closed
                           lastClicked = finalHolder.mChapterList;

                           // setup chapter list
                           SFChapterModel[] chapters = new SFChapterModel[mItems[position].mNumChapters];
                           // Chapters are numbered from 1, so a book with 3 chapters gets models
                           // 1, 2 and 3 in slots 0 to 2.
                           for (int j = 0; j < mItems[position].mNumChapters; j++) {
                               chapters[j] = new SFChapterModel(j + 1);
                           }

                           // cache our chapters
                           mApplication.setChapters(chapters);

                           // load them into the list
                           SFBibleChapterAdapter chapterAdapter = new SFBibleChapterAdapter(chapters, position);
                           finalHolder.mChapterList.setAdapter(chapterAdapter);

                           // fix the height of the list so that it is not expandable
                           ViewGroup.LayoutParams layoutParams = finalHolder.mChapterList.getLayoutParams();
                           // The dp height from getGridHeight passes through getDP before it is
                           // used, because layout heights are in pixels.
                           layoutParams.height = mApplication.getDP(getGridHeight(mItems[position].mNumChapters));
                           finalHolder.mChapterList.setLayoutParams(layoutParams);

                           // make it visible
                           finalHolder.mChapterList.setVisibility(View.VISIBLE);

                       }
                       // Forces visible rows to rerun getView, where rows for other positions hide
                       // their grids.
                       notifyDataSetChanged();
                   }
               });



           }
        
        return convertView;
    }

    @Override
    public int getCount() {
          return mItems.length;
    }

    @Override
    public Object getItem(int position) {
          // getItem returns null and getItemId returns 0 for every position.
          return null;
    }

    @Override
    public long getItemId(int id) {
          return 0;
    }

    // do some math to figure out the expected grid height
    private int getGridHeight(int numChapters) {
        Configuration config = mApplication.getResources().getConfiguration();
        // integer math works well here
        int numChaptersWide = config.screenWidthDp / 80;
        int numChaptersHigh = numChapters / numChaptersWide;
        if (numChapters % numChaptersWide != 0) {
            numChaptersHigh++;
        }
        return (numChaptersHigh * 80);
    }

}
