/*
 * Shows calendar events as rows of title and description, reusing recycled rows through a view
 * holder. Tapping a row hands that event to the current SFCalendarActivity and hides its event
 * list.
 */
package com.selriro.sfchurchapp_0874140506816e41.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selriro.sfchurchapp_0874140506816e41.R;
import com.selriro.sfchurchapp_0874140506816e41.base.SFApplication;
import com.selriro.sfchurchapp_0874140506816e41.models.SFCalendarEventModel;
import com.selriro.sfchurchapp_0874140506816e41.ui.SFCalendarActivity;

public class SFEventAdapter extends BaseAdapter {
    private SFApplication mApplication;
    private SFCalendarEventModel[] mEventModels;

    public SFEventAdapter(SFCalendarEventModel[] events) {
        mApplication = SFApplication.getInstance();
        mEventModels = events;
    }


    @Override
    public int getCount() {
        return mEventModels.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int id) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new holder is kept only for a freshly inflated row; a recycled row brings its own
        // through the tag.
        ViewHolder holder = new ViewHolder();

        if (convertView == null) {
            LayoutInflater vi = LayoutInflater.from(mApplication);
            // Inflating against the parent with attachToRoot false applies the list's layout
            // params without adding the row; the adapter view adds it itself.
            convertView = vi.inflate(R.layout.sf_event_item, parent, false);

            holder.mTitle = (TextView) convertView.findViewById(R.id.textView_title);
            holder.mDescription = (TextView) convertView.findViewById(R.id.textView_description);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (holder.mTitle != null) {
            holder.mTitle.setText(mEventModels[position].mTitle);
        }

        if (holder.mDescription != null) {
            holder.mDescription.setText(mEventModels[position].mDescription);
        }

        // The listener is set on every bind, so a recycled row opens the event now at its
        // position; the current activity must be an SFCalendarActivity or the cast throws
        // ClassCastException.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SFCalendarActivity activity = (SFCalendarActivity) mApplication.getCurrentActivity();
                activity.populateEventDetails(mEventModels[position]);
                activity.mEventListContainer.setVisibility(View.INVISIBLE);
            }
        });

        return convertView;
    }

    static class ViewHolder {
        TextView mTitle;
        TextView mDescription;
    }
}
