/*
 * Lists Bible versions from an array of SFBibleModel, showing each version's upper-cased
 * abbreviation, its full name and an icon that is a checkmark for downloaded versions and a
 * download symbol otherwise. Tapping the icon of a version not yet downloaded starts its download,
 * tapping a row selects that version, and long-pressing a downloaded row asks the activity to
 * offer deleting its file. The icon tap and the row tap set the application-wide bibleIndex and
 * then ask the current SFBibleActivity to toggle version, update its version text and refresh, so
 * they assume that activity is in front.
 */
package com.selriro.sfchurchapp_0874140506816e41.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selriro.sfchurchapp_0874140506816e41.R;
import com.selriro.sfchurchapp_0874140506816e41.base.SFAppData;
import com.selriro.sfchurchapp_0874140506816e41.base.SFApplication;
import com.selriro.sfchurchapp_0874140506816e41.base.SFBibleDownloader;
import com.selriro.sfchurchapp_0874140506816e41.base.SFConfig;
import com.selriro.sfchurchapp_0874140506816e41.models.SFBibleModel;
import com.selriro.sfchurchapp_0874140506816e41.ui.SFBibleActivity;

import java.io.File;

public class SFBibleVersionAdapter extends BaseAdapter {
    private SFApplication mApplication;
    private SFBibleModel[] mItems;
    private SFConfig mConfig;
    private SFAppData appData;

    public SFBibleVersionAdapter(SFBibleModel[] items) {
        mApplication = SFApplication.getInstance();
        mItems = items;
        mConfig = new SFConfig();
        appData = new SFAppData();

    }

    @Override
    public int getCount() {
        return mItems.length;
    }

    @Override
    public Object getItem(int position) {
        // Rows are identified only by position; no item object or stable id is exposed, so callers
        // index mItems themselves.
        return null;
    }

    @Override
    public long getItemId(int id) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A fresh holder is kept only when a new row is inflated; a recycled row replaces it with
        // the holder stored in its tag.
        ViewHolder holder = new ViewHolder();

        if (convertView == null) {
            LayoutInflater vi = LayoutInflater.from(mApplication);
            convertView = vi.inflate(R.layout.sf_bible_version_frame, null);
            holder.versionAbbreviation = (TextView) convertView.findViewById(R.id.version_abreviation_textView);
            holder.versionLong = (TextView) convertView.findViewById(R.id.version_textView);
            holder.downloadImage = (ImageView) convertView.findViewById(R.id.download_imageView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        //Get the current SFBibleModel
        final SFBibleModel currentObject = mItems[position];

        if (currentObject != null) {

            //Set the text on the TextView
            if (holder.versionAbbreviation != null) {
                holder.versionAbbreviation.setText(currentObject.mAbbreviation.toUpperCase());
            }
            if (holder.versionLong != null) {
                holder.versionLong.setText(currentObject.mFullName);
            }

            if (currentObject.mIsDownloaded) {
                holder.downloadImage.setImageResource(R.drawable.sf_circle_checkmark);
            } else {
                holder.downloadImage.setImageResource(R.drawable.sf_circle_download);
            }

            // The listener is attached again on every bind, so a recycled row acts on its current
            // position and not on the one it was first inflated for.
            holder.downloadImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (currentObject.mIsDownloaded == false) {
                        // Only one Bible download may run at a time across the app, tracked by
                        // this application-wide flag.
                        if (mApplication.isDownloadingBible) {
                            mApplication.makeToast(mApplication.getString(R.string.alert_wait_for_download));
                        } else {
                            // The model is marked downloaded before the download starts, so
                            // notifyDataSetChanged below redraws this icon as a checkmark at once
                            // and a second tap on it does nothing.
                            mItems[position].mIsDownloaded = true;
                            appData.setDataForVersionDownload(mItems[position].mAbbreviation);
                            mApplication.isDownloadingBible = true;
                            // bibleIndex is set before the activity calls, the same order
                            // handleTap uses, so the refresh runs with the new selection.
                            mApplication.bibleIndex = position;
                            SFBibleDownloader downloader = new SFBibleDownloader();
                            // The address is the sf_appbible_url string resource, then a fixed
                            // path ending in /download/, then the version abbreviation.
                            String bibleUrl = mApplication.getString(R.string.sf_appbible_url) + "0874140506816e41/download/" + mItems[position].mAbbreviation;
                            downloader.downloadBible(bibleUrl);
                            mApplication.logEvent("bible_download", "download", mItems[position].mAbbreviation);
                            // The current activity must be an SFBibleActivity here; any other
                            // activity makes this cast throw ClassCastException.
                            SFBibleActivity activity = (SFBibleActivity) mApplication.getCurrentActivity();
                            activity.toggleBibleVersion();
                            activity.setVersionText();
                            activity.refreshView();
                            notifyDataSetChanged();
                        }
                    }

                }
            });

        }

        return convertView;
    }

    static class ViewHolder {
        TextView versionAbbreviation;
        TextView versionLong;
        ImageView downloadImage;
    }

    /**
     * Returns a row tap listener that makes the tapped position the selected version and has the
     * given activity refresh; it does not check whether that version is downloaded.
     */
    public AdapterView.OnItemClickListener handleTap(SFBibleActivity context) {
        final SFApplication application = SFApplication.getInstance();
        final SFBibleActivity activity = context;
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                application.bibleIndex = position;
                activity.toggleBibleVersion();
                activity.setVersionText();
                activity.refreshView();

            }
        };
    }


    /**
     * Returns a long-press listener that refuses while any download runs and otherwise offers
     * deletion only for versions already downloaded.
     */
    public AdapterView.OnItemLongClickListener handleLongPress(SFBibleActivity context) {
        final SFBibleActivity activity = context;
        return new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (mApplication.isDownloadingBible) {
                    mApplication.makeToast("Please wait for download to finish");
                } else {
                    if (mItems[position].mIsDownloaded) {
                        // The path is the app's files directory, then the sf_bibles_path resource,
                        // then the abbreviation, e.g. abbreviation abc gives <files dir>/<bibles
                        // path>/abc.
                        File bibleFile = new File(mApplication.getFilesDir() + "/" +
                                mApplication.getString(R.string.sf_bibles_path) + "/" +
                                mItems[position].mAbbreviation);
                        activity.deleteBibleOverlay(bibleFile, position);
                    }
                }
                // Returning true consumes the long press, so the row's normal tap listener is not
                // fired as well.
                return true;
            }
        };
    }

}
