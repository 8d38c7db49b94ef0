package com.selriro.sfchurchapp_0874140506816e41.models;

import android.text.Html;

import com.cyreza.base.AiDb;
import com.cyreza.base.AiSTr;
import com.selriro.sfchurchapp_0874140506816e41.base.SFAppData;
import com.selriro.sfchurchapp_0874140506816e41.base.SFApplication;
import com.selriro.sfchurchapp_0874140506816e41.base.SFConfig;
import com.selriro.sfchurchapp_0874140506816e41.base.SFUtil;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A sermon row lives in section_content, with the title held in its content column, its sermon
 * date in position_index and its series' id in parent_id, plus section_content_meta rows. It has a
 * link in sermon_to_playlist to each series listed in includedIn. Besides the keys the server
 * sends, the meta rows hold what only this device knows: the downloaded audio and notes file names
 * (audiolocation, noteslocation), the play position in seconds (audioprogress), the audio download
 * progress (audiodownloadprogress, 100 once the file is here) and the last time it was played
 * (lastplayed). An id of 0 means it is not yet stored.
 */
public class SFSermonModel {
    public int mId;
    private AiDb mDb;
    private int mExternalId;
    private int mPlaylistId;
    private String mPreacher;
    public String mTitle;
    public String mDescription;
    public int mSermonDate;
    public String mSeriesTitle;
    public String mAudioUrl;
    public String mNotesUrl;
    public String mVideoUrl;
    public boolean mIsDownloadable;
    public String mAudioLocation;
    public String mNotesLocation;
    public int mCurrentAudioProgress;
    public int mAudioDownloadProgress;
    public SFSermonSeriesModel mSeries;

    public SFSermonModel( int id, int playlistId ) {
        // Negative ids are clamped to 0, so they are treated like a new, unsaved model.
        mId = id < 0 ? 0 : id;
        // The series id is clamped the same way. With 0, saveMembers leaves parent_id unchanged.
        mPlaylistId = playlistId < 0 ? 0 : playlistId;

        mDb = SFApplication.getInstance().getDb();
        // A list of sermons is built for the series being shown, so that model is shared rather
        // than read again for every row.
        SFSermonSeriesModel currentPlaylist = SFApplication.getInstance().getSfCurrentPlaylist();
        // The mPlaylistId > 0 test keeps a series that is not yet stored (id 0) from being shared.
        if( currentPlaylist != null && currentPlaylist.mId == mPlaylistId && mPlaylistId > 0 ) {
            mSeries = currentPlaylist;
        }
        else {
            mSeries = new SFSermonSeriesModel( mPlaylistId );
        }
        refreshMembers();
    }

    /**
     * The series is the first one linked in sermon_to_playlist, or else the row's parent_id.
     */
    public SFSermonModel( int id ) {
        this( id, playlistIdForSermon( id ) );
    }

    private static int playlistIdForSermon( int id ) {
        AiDb db = SFApplication.getInstance().getDb();
        // A sermon linked to series 12 whose parent_id is 5 gives 12. With no link and a NULL
        // parent_id it gives 0.
        String sql =
                "SELECT " +
                "    COALESCE( ( SELECT playlist_section_content_id FROM sermon_to_playlist " +
                "				WHERE sermon_section_content_id = section_content.id LIMIT 1 ), parent_id, 0 ) " +
                "FROM " +
                "      section_content " +
                "WHERE " +
                "     id = " + id;
        String[][] result = db.query( sql );
        // An id with no row returns 0.
        int playlistId = 0;
        for( int i = 0; i < result.length; i++ ) {
            playlistId = AiSTr.denullifyInt( result[i][0] );
        }
        return playlistId;
    }

    /**
     * Resets every field first, so keys missing from the meta table leave "", 0 or false. An id
     * with no rows yields an empty model.
     */
    public void refreshMembers() {
        mExternalId = 0;
        mPreacher = "";
        mTitle = "";
        mDescription = "";
        mSermonDate = 0;
        mSeriesTitle = "";
        mAudioUrl = "";
        mNotesUrl = "";
        mVideoUrl = "";
        mIsDownloadable = false;
        mAudioLocation = "";
        mNotesLocation = "";
        mCurrentAudioProgress = 0;
        mAudioDownloadProgress = 0;

        String sql =
                "SELECT " +
                "    COALESCE( content, '' ) as content " +
                "FROM " +
                "      section_content " +
                "WHERE " +
                "     id = " + mId;
        String[][] result = mDb.query( sql );
        for( int i = 0; i < result.length; i++ ) {
            mTitle = AiSTr.denullifyString( result[i][0] );
        }

        sql =
                "SELECT " +
                "    meta_key, meta_value " +
                "FROM " +
                "      section_content_meta " +
                "WHERE " +
                "     section_content_id = " + mId;
        result = mDb.query( sql );
        for( int i = 0; i < result.length; i++ ) {
            String key = AiSTr.denullifyString( result[i][0] );
            String value = AiSTr.denullifyString( result[i][1] );

            // Keys not listed here, such as lastplayed, are skipped.
            if( key.equals( "description" ) ) {
                mDescription = value;
            }
            else if( key.equals( "sermondate" ) ) {
                mSermonDate = AiSTr.denullifyInt( value );
            }
            else if( key.equals( "seriestitle" ) ) {
                mSeriesTitle = value;
            }
            else if( key.equals( "preacher" ) ) {
                mPreacher = value;
            }
            else if( key.equals( "audiourl" ) ) {
                mAudioUrl = value;
            }
            else if( key.equals( "notesurl" ) ) {
                mNotesUrl = value;
            }
            else if( key.equals( "videourl" ) ) {
                mVideoUrl = value;
            }
            else if( key.equals( "isdownloadable" ) ) {
                mIsDownloadable = isTrue( value );
            }
            else if( key.equals( "externalid" ) ) {
                mExternalId = AiSTr.denullifyInt( value );
            }
            else if( key.equals( "audiolocation" ) ) {
                mAudioLocation = value;
            }
            else if( key.equals( "noteslocation" ) ) {
                mNotesLocation = value;
            }
            else if( key.equals( "audioprogress" ) ) {
                mCurrentAudioProgress = AiSTr.denullifyInt( value );
            }
            else if( key.equals( "audiodownloadprogress" ) ) {
                mAudioDownloadProgress = AiSTr.denullifyInt( value );
            }
        }
    }

    private static boolean isTrue( String value ) {
        // True for "1" or "true" in any case, with surrounding spaces allowed. Anything else, ""
        // included, is false.
        return value.trim().equals( "1" ) || value.trim().equalsIgnoreCase( "true" );
    }

    /**
     * Writes the server's fields and the play position. The downloaded file names and the
     * download progress are written only where the files are saved or deleted (SFProgressDownload,
     * removeDownload), so an older copy of this sermon cannot undo a download.
     */
    public void saveMembers() {
        // A new model first gets a row, so the UPDATE below has one to change. mId then holds the
        // new id.
        if( mId == 0 ) {
            mId = mDb.insertBlank( "section_content", "id" );
        }

        String sql =
                "UPDATE" +
                "		section_content SET" +
                "		content = '" + AiSTr.dbEscape( mTitle ) + "', " +
                "		position_index = " + mSermonDate;
        if( mPlaylistId > 0 ) {
            // A sermon sits in its series' section, under the series.
            sql +=
                ", " +
                "		parent_id = " + mPlaylistId + ", " +
                "		ondevice_section_id = ( SELECT ondevice_section_id FROM section_content WHERE id = " + mPlaylistId + " ) ";
        }
        sql +=
                " WHERE" +
                "		id = " + mId;
        mDb.noReturnQuery( sql );

        HashMap<String, String> input = new HashMap<String, String>();
        input.put( "description", AiSTr.denullifyString( mDescription ) );
        input.put( "sermondate", String.valueOf( mSermonDate ) );
        input.put( "seriestitle", AiSTr.denullifyString( mSeriesTitle ) );
        input.put( "preacher", AiSTr.denullifyString( mPreacher ) );
        input.put( "audiourl", AiSTr.denullifyString( mAudioUrl ) );
        input.put( "notesurl", AiSTr.denullifyString( mNotesUrl ) );
        input.put( "videourl", AiSTr.denullifyString( mVideoUrl ) );
        input.put( "isdownloadable", mIsDownloadable ? "1" : "0" );
        input.put( "externalid", String.valueOf( mExternalId ) );
        input.put( "audioprogress", String.valueOf( mCurrentAudioProgress ) );
        new SFAppData().saveOrUpdateSectionContentMeta( input, mId );
    }

    /**
     * Runs about twice a second during playback, so only the one meta row is written.
     */
    public void saveAudioPlayProgress( int seconds ) {
        mCurrentAudioProgress = seconds;

        HashMap<String, String> input = new HashMap<String, String>();
        input.put( "audioprogress", String.valueOf( seconds ) );
        new SFAppData().saveOrUpdateSectionContentMeta( input, mId );
    }

    /**
     * Records the time this sermon started playing; the Listen screen lists the most recently
     * played downloads first.
     */
    public void setNowPlaying() {
        HashMap<String, String> input = new HashMap<String, String>();
        // getDownloadedSermons casts this value to an integer and sorts on it.
        input.put( "lastplayed", String.valueOf( SFUtil.currentTimestamp() ) );
        new SFAppData().saveOrUpdateSectionContentMeta( input, mId );
    }

    /**
     * Deletes the downloaded audio file, so the sermon drops out of getDownloadedSermons. The
     * notes file stays.
     */
    public void removeDownload() {
        // The file is deleted only when a name is stored. The fields and meta rows are cleared
        // either way.
        if( mAudioLocation.length() > 0 ) {
            File file = new File( new SFConfig().mMediaAssetPath + mAudioLocation );
            file.delete();
        }
        mAudioLocation = "";
        mAudioDownloadProgress = 0;

        HashMap<String, String> input = new HashMap<String, String>();
        input.put( "audiolocation", "" );
        input.put( "audiodownloadprogress", "0" );
        new SFAppData().saveOrUpdateSectionContentMeta( input, mId );
    }

    /**
     * The hash is SFAppData.getStringToHash( externalId, "sermon" ): the stored title,
     * description, sermondate, seriestitle, preacher, audiourl, notesurl, videourl and
     * isdownloadable, each trimmed. Only this sermon's 'sermon' row is replaced.
     */
    public void saveHashValue() {
        SFAppData appData = new SFAppData();

        String hash = SFUtil.md5( appData.getStringToHash( mExternalId, "sermon" ) );
        String sql =
                "DELETE FROM sync_objects WHERE sync_object_id = " + mExternalId + " AND object_type = 'sermon'";
        mDb.noReturnQuery( sql );
        sql =
                "INSERT INTO sync_objects ( sync_object_id, hash_value, object_type ) VALUES ( " +
                mExternalId + ", '" + hash + "', 'sermon' )";
        mDb.noReturnQuery( sql );
    }

    /**
     * Sermons whose audio file is on the device, most recently played first, then newest. With
     * nowPlayingFirst the application's now-playing sermon (the same object, even when it is only
     * streamed) comes first and its other copy is left out. Never null.
     */
    public static SFSermonModel[] getDownloadedSermons( boolean nowPlayingFirst ) {
        AiDb db = SFApplication.getInstance().getDb();
        // Only non-empty audiolocation values count, so a download cleared by removeDownload is
        // left out. A sermon never played sorts as 0, after the played ones. Ties fall back to
        // position_index, which holds the sermon date.
        String sql =
                "SELECT " +
                "    section_content.id, " +
                "    COALESCE( ( SELECT playlist_section_content_id FROM sermon_to_playlist " +
                "				WHERE sermon_section_content_id = section_content.id LIMIT 1 ), parent_id, 0 ) " +
                "FROM " +
                "      section_content " +
                "WHERE " +
                "     section_content.id IN " +
                "			( SELECT section_content_id FROM section_content_meta " +
                "				WHERE meta_key = 'audiolocation' AND meta_value != '' ) " +
                "ORDER BY " +
                "     COALESCE( ( SELECT CAST( meta_value AS INTEGER ) FROM section_content_meta " +
                "				WHERE section_content_id = section_content.id AND meta_key = 'lastplayed' LIMIT 1 ), 0 ) DESC, " +
                "     section_content.position_index DESC";
        String[][] result = db.query( sql );

        SFSermonModel nowPlaying = SFApplication.getInstance().getNowPlayingSermon();
        ArrayList<SFSermonModel> sermons = new ArrayList<SFSermonModel>();
        if( nowPlayingFirst && nowPlaying != null ) {
            // Added even when its audio is only streamed.
            sermons.add( nowPlaying );
        }
        for( int i = 0; i < result.length; i++ ) {
            int id = AiSTr.denullifyInt( result[i][0] );
            // Compared by id, so the row for the now-playing sermon is skipped and the shared
            // object stays first.
            if( nowPlayingFirst && nowPlaying != null && nowPlaying.mId == id ) {
                continue;
            }
            sermons.add( new SFSermonModel( id, AiSTr.denullifyInt( result[i][1] ) ) );
        }
        return sermons.toArray( new SFSermonModel[sermons.size()] );
    }

    /**
     * Sermon rows are those under a series (parent_id) or linked to one.
     */
    private static Integer[] idsFromExternalId( int externalId ) {
        AiDb db = SFApplication.getInstance().getDb();
        // A row with parent_id 0 and no sermon_to_playlist link is not taken as a sermon, even
        // when its externalid matches. The id is compared as text.
        String sql =
                "SELECT " +
                "    section_content.id AS id " +
                "FROM " +
                "      section_content, section_content_meta " +
                "WHERE " +
                "     ( section_content.parent_id != 0 OR section_content.id IN " +
                "				( SELECT sermon_section_content_id FROM sermon_to_playlist ) ) AND " +
                "			section_content_meta.section_content_id = section_content.id AND " +
                "			section_content_meta.meta_key = 'externalid' AND " +
                "			section_content_meta.meta_value = '" + externalId + "'";
        String[][] result = db.query( sql );
        Integer[] ids = new Integer[result.length];
        for( int i = 0; i < result.length; i++ ) {
            ids[i] = AiSTr.denullifyInt( result[i][0] );
        }
        return ids;
    }

    /**
     * Deletes the sermon's downloaded audio and notes files, its rows and its series links.
     */
    public static void removeSermonFromExternalID( int externalId ) {
        AiDb db = SFApplication.getInstance().getDb();
        SFConfig config = new SFConfig();
        Integer[] ids = idsFromExternalId( externalId );
        for( int i = 0; i < ids.length; i++ ) {
            // The model is loaded to read the stored file names before the rows holding them are
            // deleted.
            SFSermonModel sermon = new SFSermonModel( ids[i] );
            if( sermon.mAudioLocation.length() > 0 ) {
                new File( config.mMediaAssetPath + sermon.mAudioLocation ).delete();
            }
            if( sermon.mNotesLocation.length() > 0 ) {
                new File( config.mCustomAssetPath + sermon.mNotesLocation ).delete();
            }

            // The files are deleted first, because their names come from the meta rows deleted
            // here.
            db.noReturnQuery( "DELETE FROM section_content_meta WHERE section_content_id = " + ids[i] );
            db.noReturnQuery( "DELETE FROM section_content WHERE id = " + ids[i] );
            db.noReturnQuery( "DELETE FROM sermon_to_playlist WHERE sermon_section_content_id = " + ids[i] );
        }
    }

    /**
     * Saves one sermon object of the sync (the keys of SFBackgroundSync.parseJson, values
     * URL-encoded) and returns 1, or 0 when it was not saved: no series on the device matches
     * includedIn, or something failed. It never throws, because the caller's sermon loop has no
     * try. What only this device knows (downloads, play position) is kept.
     */
    public static int saveSermonFromSyncObject( HashMap<String, String> object ) {
        try {
            // A missing or non-numeric id gives 0.
            int externalId = AiSTr.denullifyInt( object.get( "id" ) );

            // includedIn lists the external ids of the series the sermon belongs to.
            ArrayList<Integer> playlistIds = new ArrayList<Integer>();
            Integer[] includedIn = SFApplication.getInstance().parseIncludedIn( decode( object.get( "includedIn" ) ) );
            for( int i = 0; i < includedIn.length; i++ ) {
                SFSermonSeriesModel series = SFSermonSeriesModel.objectFromExternalId( includedIn[i] );
                // A series not on the device (id 0) or already listed is skipped. The first series
                // found becomes the sermon's parent.
                if( series.mId > 0 && !playlistIds.contains( series.mId ) ) {
                    playlistIds.add( series.mId );
                }
            }
            if( playlistIds.size() == 0 ) {
                return 0;
            }

            // An existing sermon is updated in place; if several carry the id, the last row wins.
            Integer[] ids = idsFromExternalId( externalId );
            int id = ids.length > 0 ? ids[ids.length - 1] : 0;
            // The model starts from the stored row. saveMembers writes back the play position it
            // loaded and never writes the download names, so both survive the sync.
            SFSermonModel sermon = new SFSermonModel( id, playlistIds.get( 0 ) );
            sermon.mExternalId = externalId;
            // Title, series title and preacher may hold HTML entities and are stored as plain
            // text. The description is stored as sent.
            sermon.mTitle = Html.fromHtml( decode( object.get( "title" ) ) ).toString();
            sermon.mDescription = decode( object.get( "description" ) );
            sermon.mSermonDate = AiSTr.denullifyInt( decode( object.get( "sermondate" ) ) );
            sermon.mSeriesTitle = Html.fromHtml( decode( object.get( "seriestitle" ) ) ).toString();
            sermon.mPreacher = Html.fromHtml( decode( object.get( "preacher" ) ) ).toString();
            sermon.mAudioUrl = decode( object.get( "audiourl" ) ).trim();
            sermon.mNotesUrl = decode( object.get( "notesurl" ) ).trim();
            sermon.mVideoUrl = decode( object.get( "videourl" ) ).trim();
            sermon.mIsDownloadable = isTrue( decode( object.get( "isdownloadable" ) ) );
            sermon.saveMembers();

            // The series links are rebuilt from scratch on every save.
            AiDb db = SFApplication.getInstance().getDb();
            db.noReturnQuery( "DELETE FROM sermon_to_playlist WHERE sermon_section_content_id = " + sermon.mId );
            for( int i = 0; i < playlistIds.size(); i++ ) {
                db.noReturnQuery(
                        "INSERT INTO sermon_to_playlist ( sermon_section_content_id, playlist_section_content_id ) " +
                        " VALUES ( " + sermon.mId + ", " + playlistIds.get( i ) + " )" );
            }

            // Taken after saveMembers, so the hash covers the values just stored.
            sermon.saveHashValue();
            return 1;
        }
        catch( Exception e ) {
            // Anything already written stays written. The caller sees only the 0.
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * A missing value gives ""; a value that is not valid URL encoding is kept as it came.
     */
    private static String decode( String value ) {
        if( value == null ) {
            return "";
        }
        try {
            // URLDecoder turns '+' into a space and reads %xx sequences as UTF-8.
            return URLDecoder.decode( value, "UTF-8" );
        }
        catch( Exception e ) {
            return value;
        }
    }

    /**
     * Sermons take their sermon date as position, which the series lists sort on. A series takes
     * the position of its newest sermon; a series with no sermons keeps its own.
     */
    public static void setOrder() {
        AiDb db = SFApplication.getInstance().getDb();

        // Only sermons with a series link are updated. A missing sermondate gives 0, and so does a
        // non-numeric one through CAST.
        String sql =
                "UPDATE" +
                "		section_content SET" +
                "		position_index = COALESCE( ( SELECT CAST( meta_value AS INTEGER ) FROM section_content_meta " +
                "				WHERE section_content_id = section_content.id AND meta_key = 'sermondate' LIMIT 1 ), 0 ) " +
                " WHERE" +
                "		id IN ( SELECT sermon_section_content_id FROM sermon_to_playlist )";
        db.noReturnQuery( sql );

        // This runs after the sermon step, so the series take the positions just set.
        sql =
                "UPDATE" +
                "		section_content SET" +
                "		position_index = COALESCE( ( SELECT MAX( sermon.position_index ) FROM section_content sermon, sermon_to_playlist link " +
                "				WHERE link.playlist_section_content_id = section_content.id AND sermon.id = link.sermon_section_content_id ), position_index ) " +
                " WHERE" +
                "		id IN ( SELECT playlist_section_content_id FROM playlist_to_section )";
        db.noReturnQuery( sql );
    }
}
