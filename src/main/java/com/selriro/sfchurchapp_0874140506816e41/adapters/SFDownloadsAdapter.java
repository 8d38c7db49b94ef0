/*
 * Builds the rows of a downloaded-sermon list: each row shows a sermon's title, and only the row
 * whose position equals the application's openDownloadSermon is drawn taller and shows its listen,
 * watch and notes buttons. Row taps ask the current SFDownloadsActivity to change sermon, long
 * presses may ask it to show a delete overlay, and each button gets a SermonButtonClickListener
 * that plays audio, launches the video, or opens or downloads the notes. The parallel arrays of
 * titles and actions fix the button order listen, watch, notes, and the mButtons field is rebuilt
 * on each getView call and then read by setButtonState for that same row.
 */
package com.selriro.sfchurchapp_0874140506816e41.adapters;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selriro.sfchurchapp_0874140506816e41.R;
import com.selriro.sfchurchapp_0874140506816e41.base.SFApplication;
import com.selriro.sfchurchapp_0874140506816e41.base.SFConfig;
import com.selriro.sfchurchapp_0874140506816e41.base.SFProgressDownload;
import com.selriro.sfchurchapp_0874140506816e41.base.SFUtil;
import com.selriro.sfchurchapp_0874140506816e41.models.SFSermonModel;
import com.selriro.sfchurchapp_0874140506816e41.ui.SFDownloadsActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SFDownloadsAdapter extends BaseAdapter {
    public SFSermonModel[] mItems;
    public SFConfig mConfig;
    public SFApplication mApplication;
    public Context mContext;
    /**
     * Holds the three buttons of the row most recently built by getView; every getView call
     * overwrites it.
     */
    public Button[] mButtons;
    public String[] mButtonTitles;
    public String[] mButtonActions;

    public SFDownloadsAdapter(Context context, SFSermonModel[] sermons) {
        mItems = sermons;
        mContext = context;
        mApplication = SFApplication.getInstance();
        mConfig = new SFConfig();
        // Indexes 0, 1 and 2 of these two arrays line up with the listen, watch and notes buttons
        // looked up in getView, so their order must stay the same.
        mButtonTitles = new String[3];
        mButtonTitles[0] = mApplication.getString(R.string.button_listen);
        mButtonTitles[1] = mApplication.getString(R.string.button_watch);
        mButtonTitles[2] = mApplication.getString(R.string.button_notes);
        mButtonActions = new String[3];
        mButtonActions[0] = "listen";
        mButtonActions[1] = "watch";
        mButtonActions[2] = "notes";
    }

    /**
     * Carries one button's action and the sermon it acts on; onClick dispatches on the action
     * string, and finish resets the button after a download ends.
     */
    public class SermonButtonClickListener implements View.OnClickListener {
        String mAction; /* listen, watch, notes */
        SFSermonModel mSermon;
        Button mButton;
        ProgressBar mProgressBar;
        SFDownloadsAdapter mDownloadsAdapter;
        SFProgressDownload mDownload;
        SFConfig mConfig;

        public SermonButtonClickListener(String whichAction, SFSermonModel whichSermon, Button whichButton, ProgressBar whichProgressBar) {
            mAction = whichAction;
            mSermon = whichSermon;
            mButton = whichButton;
            mConfig = new SFConfig();
            mProgressBar = whichProgressBar;
        }

        /**
         * Same as the four-argument form but also records the adapter; getView uses the
         * four-argument form, so mDownloadsAdapter stays null for those listeners.
         */
        public SermonButtonClickListener(String whichAction, SFSermonModel whichSermon, Button whichButton, ProgressBar whichProgressBar, SFDownloadsAdapter downloadsAdapter) {
            this(whichAction, whichSermon, whichButton, whichProgressBar);
            mDownloadsAdapter = downloadsAdapter;
        }

        public SermonButtonClickListener() {
            super();
        }

        @Override
        public void onClick(View v) {
            if (mAction.equals("listen")) {
                mApplication.logEvent("playlist_action", "play");
                SFUtil.logSiteEvent("listen audio");
                // The comparison is by reference, so tapping listen on the sermon that is already
                // current does nothing; otherwise the current sermon changes, the activity is
                // told, and then playback starts.
                if (mSermon != mApplication.getSfCurrentSermon()) {
                    mApplication.setSfCurrentSermon(mSermon);
                    // Requires the current activity to be an SFDownloadsActivity; any other
                    // activity makes this cast throw ClassCastException.
                    SFDownloadsActivity downloadsActivity = (SFDownloadsActivity) mApplication.getCurrentActivity();
                    downloadsActivity.notifySermonChange();
                    downloadsActivity.playOnListen(mSermon);
                }
            } else if (mAction.equals("watch")) {
                mApplication.logEvent("playlist_action", "watch");
                SFUtil.logSiteEvent("Watch sermon");
                mApplication.logScreen("watch");
                mApplication.launchVideo(mSermon.mVideoUrl);
            } else if (mAction.equals("notes")) {
                SFUtil.logSiteEvent("Sermon notes");
                mApplication.logEvent("playlist_action", "notes");
                mApplication.logScreen("notes");
                // An empty mNotesLocation means there is no local copy yet, so the notes are
                // fetched from mNotesUrl; otherwise the local file under mCustomAssetPath is
                // opened.
                if (mSermon.mNotesLocation.length() < 1) {
                    mDownload = new SFProgressDownload();
                    mDownload.mDownloadType = "sermonnotes";
                    mDownload.mSermon = mSermon;
                    try {
                        mDownload.downloadFile(mSermon.mNotesUrl);
                    } catch (Exception dlExcept) {
                        mDownload.mHadError = true;
                        String errorMessage = mApplication.getString(R.string.network_error) + dlExcept.getLocalizedMessage();
                        mApplication.makeToast(errorMessage);
                    }
                } else {
                    String notesLocation = mConfig.mCustomAssetPath + mSermon.mNotesLocation;
                    // This calls the application's showNotesFile, not the method of this listener
                    // below.
                    mApplication.showNotesFile(notesLocation);
                }
            }
        }

        /**
         * Opens a local notes file in another app: it picks a MIME type, wraps the file in a
         * content Uri from the app's FileProvider authority, grants read access and starts an
         * ACTION_VIEW intent from the current activity.
         */
        public void showNotesFile(String savedNotesLocation) {

            try {
                String mimeType = mApplication.getMimeType(savedNotesLocation);
                // A null type becomes an empty string, so setDataAndType always receives a
                // non-null value.
                if (mimeType == null) {
                    mimeType = "";
                }

                PackageManager pm = mApplication.getPackageManager();


                IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
                filter.addCategory(Intent.CATEGORY_LAUNCHER);


                List<IntentFilter> filters = new ArrayList<IntentFilter>();

                filters.add(filter);


                List<ComponentName> activities = new ArrayList<ComponentName>();

                pm.getPreferredActivities(filters, activities, null);

                File incomingFile = new File(savedNotesLocation);

                // getUriForFile maps the file to a content Uri under this authority, so the file
                // must lie in a path that provider serves.
                Uri pathUri = FileProvider.getUriForFile(
                        mApplication,
                        "com.selriro.sfchurchapp_0874140506816e41.fileprovider",
                        incomingFile);

                // Read access is granted to every app that can view this file, since which one
                // the user picks is not known beforehand; the intent carries the grant as well.
                Intent intentUrl = new Intent(Intent.ACTION_VIEW);
                intentUrl.setDataAndType(pathUri, mimeType);
                intentUrl.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                List<ResolveInfo> resInfoList = pm.queryIntentActivities(intentUrl, 0);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    mApplication.grantUriPermission(packageName, pathUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }

                mApplication.getCurrentActivity().startActivity(intentUrl);

            } catch (ActivityNotFoundException e) {

                // No installed app handles the type, so the toast names the file extension in
                // upper case between the no_viewer_preamble and no_viewer_postamble strings, e.g.
                // notes.pdf gives PDF.
                String failExtension = MimeTypeMap.getFileExtensionFromUrl(savedNotesLocation);
                String noAppMessage = mApplication.getString(R.string.no_viewer_preamble) + " " + failExtension.toUpperCase() + " " + mApplication.getString(R.string.no_viewer_postamble);
                mApplication.makeToast(noAppMessage);
            }
        }

        /**
         * Called after a download ends to reset the button; it acts only for the download and
         * notes actions, and both branches use mProgressBar, so they expect a listener built with
         * a non-null progress bar.
         */
        public void finish() {
            //refresh button to reflect downloading
            if (mAction.equals("download")) {
                mProgressBar.setVisibility(View.INVISIBLE);
                String buttonText = mApplication.getString(R.string.button_download).toUpperCase();
                mButton.setText(buttonText);
                mButton.setVisibility(View.INVISIBLE);
                mSermon.refreshMembers();
            }
            if (mAction.equals("notes")) {
                mProgressBar.setVisibility(View.INVISIBLE);
                String notesText = mApplication.getString(R.string.button_notes).toUpperCase();
                mButton.setText(notesText);
                mButton.setVisibility(View.VISIBLE);
                mButton.setAlpha(1f);
                // After the sermon refreshes its fields, the button gets a new notes listener with
                // no progress bar, whose onClick opens the local file directly once mNotesLocation
                // is non-empty, and the file is then shown right away.
                mSermon.refreshMembers();
                mButton.setOnClickListener(new SermonButtonClickListener("notes", mSermon, mButton, null));
                String notesLocation = mConfig.mCustomAssetPath + mSermon.mNotesLocation;
                showNotesFile(notesLocation);
            }
        }
    }

    /**
     * Shows buttons only in the open row: every other row has all buttons GONE, while in the open
     * row listen is always shown, watch needs a video URL and notes need a local location or a
     * notes URL. It works on mButtons, so it must run right after getView fills that array for the
     * same row.
     */
    public void setButtonState(SFSermonModel currentSermon, int whichElementNumber, ProgressBar[] progressBars) {
        if (whichElementNumber != mApplication.openDownloadSermon) {
            for (int whichButton = 0; whichButton < mButtons.length; whichButton++) {
                mButtons[whichButton].setVisibility(View.GONE);
            }
        } else {
            for (int whichButton = 0; whichButton < mButtons.length; whichButton++) {
                if (whichButton == 0) {
                    mButtons[whichButton].setVisibility(View.VISIBLE);
                    mButtons[whichButton].setAlpha(1f);
                } else if (whichButton == 1) {
                    if (currentSermon.mVideoUrl.length() > 0) {
                        mButtons[whichButton].setVisibility(View.VISIBLE);
                        mButtons[whichButton].setAlpha(1f);
                    } else {
                        // INVISIBLE rather than GONE keeps the missing button's space, so the
                        // remaining buttons stay in their positions.
                        mButtons[whichButton].setVisibility(View.INVISIBLE);
                    }
                } else if (whichButton == 2) {
                    if (currentSermon.mNotesLocation.length() > 0 || currentSermon.mNotesUrl.length() > 0) {
                        mButtons[whichButton].setVisibility(View.VISIBLE);
                        mButtons[whichButton].setAlpha(1f);
                    } else {
                        mButtons[whichButton].setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    @Override
    public int getCount() {
        return mItems.length;
    }

    @Override
    public Object getItem(int whichItem) {
        return null;
    }

    @Override
    public long getItemId(int whichItemId) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater vi = LayoutInflater.from(mContext);
        // A new row is inflated on every call and convertView is not reused, so each row gets its
        // own listeners and its own buttons.
        View v = vi.inflate(R.layout.sf_downloads_item, null);

        v.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // && binds tighter than ||, so the delete overlay opens when nothing is playing at
                // all, or when the row's title differs from the playing sermon's and the row is
                // not the first; e.g. with nothing playing, even position 0 can be deleted.
                if (mApplication.getNowPlayingSermon() == null || mItems[position].mTitle.equals(mApplication.getNowPlayingSermon().mTitle) == false && position != 0) {
                    SFDownloadsActivity downloadsActivity = (SFDownloadsActivity) mApplication.getCurrentActivity();
                    downloadsActivity.deleteSermonOverlay(position);
                }
                return true;
            }
        });

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SFDownloadsActivity downloadsActivity = (SFDownloadsActivity) mApplication.getCurrentActivity();
                // A plain tap only hands the row position to the activity's changeSermon.
                downloadsActivity.changeSermon(position);

            }
        });

        SFSermonModel sermonInst = mItems[position];

        if (sermonInst != null) {
            TextView titleView = (TextView) v.findViewById(R.id.downloadedItemTextView);

            // HTML markup is stripped from the title before it is shown.
            final String showTitle = SFUtil.stripHtml(sermonInst.mTitle).toString();

            if (titleView != null) {
                //Make adjustments to the size of the cell
                int parentViewHeight = mApplication.getResources().getInteger(R.integer.sf_download_listitem_height_default);
                if (position == mApplication.openDownloadSermon) {
                    parentViewHeight = mApplication.getResources().getInteger(R.integer.sf_download_listitem_height_open);
                }

                //Set layout params for the parent view; this is the cell
                android.widget.AbsListView.LayoutParams lps = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) SFUtil.dp2px(parentViewHeight));
                v.setLayoutParams(lps);

                //Adjust layout parameters for textView
                int textViewTopMargin = 10;
                int textViewBottomMargin = 10;
                RelativeLayout.LayoutParams textLps = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) SFUtil.dp2px(26));
                textLps.addRule(RelativeLayout.RIGHT_OF, R.id.sermonPlayDate);
                if (position == mApplication.openDownloadSermon) {
                    textViewTopMargin = 10;
                    textViewBottomMargin = 50;
                }
                textLps.setMargins((int) SFUtil.dp2px(15), (int) SFUtil.dp2px(textViewTopMargin), (int) SFUtil.dp2px(15), (int) SFUtil.dp2px(textViewBottomMargin));
                titleView.setLayoutParams(textLps);
                titleView.setText(showTitle);
            }

            ProgressBar[] progressBars;
            // The array is replaced for this row so that setButtonState at the end acts on these
            // three buttons.
            mButtons = new Button[3];
            mButtons[0] = (Button) v.findViewById(R.id.downloadsListenButton);
            mButtons[1] = (Button) v.findViewById(R.id.downloadsWatchButton);
            mButtons[2] = (Button) v.findViewById(R.id.downloadsNotesButton);
            progressBars = new ProgressBar[3];

            for (int i = 0; i < mButtons.length; i++) {
                // parseColor accepts #RRGGBB or #AARRGGBB, so customFontColorForNavColor must
                // return six or eight hex digits.
                mButtons[i].setTextColor(Color.parseColor("#" + mConfig.customFontColorForNavColor()));
                mButtons[i].setText(mButtonTitles[i].toUpperCase());
                //set button color
                int color = Color.parseColor("#ff" + mConfig.mNavColor);
                Drawable colorDrawable = mApplication.getResources().getDrawable(R.drawable.borderbox_rounded_holo);
                // MULTIPLY tints the rounded border drawable with the nav color.
                colorDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                // setBackground exists only from API 16, so older devices keep the layout's own
                // background.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    mButtons[i].setBackground(colorDrawable);
                }
                // Only the notes button, whose action can start a download, gets a progress bar;
                // the other entries stay null.
                if (i == 2) {
                    progressBars[i] = (ProgressBar) v.findViewById(R.id.notesDownloadProgressBar);
                    Resources res = mApplication.getResources();
                    // The bounds of the layout's progress drawable are saved and applied to the
                    // replacement so it draws in the same area.
                    Rect origBounds = progressBars[i].getProgressDrawable().getBounds();
                    progressBars[i].setProgressDrawable(res.getDrawable(R.drawable.download_progress_drawable));
                    progressBars[i].getProgressDrawable().setBounds(origBounds);

                    // The cast requires download_progress_drawable to be a layer list; SRC_IN
                    // keeps its shapes and recolors them with the button text color.
                    LayerDrawable dl = (LayerDrawable) progressBars[i].getProgressDrawable();
                    if (dl != null)
                        dl.setColorFilter(Color.parseColor("#" + mConfig.customFontColorForNavColor()), PorterDuff.Mode.SRC_IN);


                } else {
                    progressBars[i] = null;
                }
                /*Listeners ensure that the button goes to the correct action*/
                mButtons[i].setOnClickListener(new SermonButtonClickListener(mButtonActions[i], sermonInst, mButtons[i], progressBars[i]));
            }
            setButtonState(sermonInst, position, progressBars);
        }
        return v;
    }
}
