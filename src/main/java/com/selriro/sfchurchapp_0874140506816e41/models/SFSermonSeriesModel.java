package com.selriro.sfchurchapp_0874140506816e41.models;

import com.cyreza.base.AiDb;
import com.cyreza.base.AiSTr;
import com.selriro.sfchurchapp_0874140506816e41.base.SFAppData;
import com.selriro.sfchurchapp_0874140506816e41.base.SFApplication;
import com.selriro.sfchurchapp_0874140506816e41.base.SFConfig;
import com.selriro.sfchurchapp_0874140506816e41.base.SFCustomDownload;
import com.selriro.sfchurchapp_0874140506816e41.base.SFUtil;

import java.io.File;
import java.net.URLDecoder;
import java.util.HashMap;

/**
 * A sermon series ("playlist") row lives in section_content, with the title held in its content
 * column, plus section_content_meta rows. It belongs to a section whose sf_tag is "sermons", has
 * parent_id 0, and has links in playlist_to_section to each section listed in includedIn. Its
 * sermons point at it through sermon_to_playlist. An id of 0 means it is not yet stored.
 */
public class SFSermonSeriesModel {
    public int mId;
    private AiDb mDb;
    public int mExternalId;
    public String mTitle;
    public String mShowSeriesTitle;
    public String mDescription;
    public String mPreacher;
    public String mThumbnail;
    public String mThumbnailOrigin;
    public String mSermonsIncludedIn;

    public SFSermonSeriesModel( int id ) {
        // Negative ids are clamped to 0, so they are treated like a new, unsaved model.
        mId = id < 0 ? 0 : id;

        mDb = SFApplication.getInstance().getDb();
        refreshMembers();
    }

    /**
     * Resets every field first, so keys missing from the meta table leave "" or 0. An id with no
     * rows yields an empty model.
     */
    private void refreshMembers() {
        mExternalId = 0;
        mTitle = "";
        mShowSeriesTitle = "";
        mDescription = "";
        mPreacher = "";
        mThumbnail = "";
        mThumbnailOrigin = "";
        mSermonsIncludedIn = "";

        String sql =
                "SELECT " +
                "    COALESCE( content, '' ) as content " +
                "FROM " +
                "      section_content " +
                "WHERE " +
                "     id = " + mId;
        String[][] result = mDb.query( sql );
        // Only the last row's content is kept; an id with no row leaves mTitle as "".
        for( int i = 0; i < result.length; i++ ) {
            mTitle = AiSTr.denullifyString( result[i][0] );
        }
        // The series title is shown as stored.
        mShowSeriesTitle = mTitle;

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

            // Keys match exactly and case matters: includedIn is camel-cased, the others are lower
            // case. Unknown keys are ignored.
            if( key.equals( "thumbnail" ) ) {
                mThumbnail = value;
            }
            else if( key.equals( "thumbnailorigin" ) ) {
                mThumbnailOrigin = value;
            }
            else if( key.equals( "preacher" ) ) {
                mPreacher = value;
            }
            else if( key.equals( "externalid" ) ) {
                mExternalId = AiSTr.denullifyInt( value );
            }
            else if( key.equals( "includedIn" ) ) {
                mSermonsIncludedIn = value;
            }
            else if( key.equals( "description" ) ) {
                mDescription = value;
            }
        }
    }

    /**
     * Returns an empty model with id 0 when no series of a sermons section carries this external
     * id. If several match, the last row wins.
     */
    public static SFSermonSeriesModel objectFromExternalId( int externalId ) {
        // This starts as the empty model, so when nothing matches the result has id 0 and every
        // field reset.
        SFSermonSeriesModel model = new SFSermonSeriesModel( 0 );
        AiDb db = SFApplication.getInstance().getDb();
        String sql =
                "SELECT " +
                "    section_content.id AS id " +
                "FROM " +
                "      section_content, section_content_meta " +
                "WHERE " +
                "     section_content.ondevice_section_id IN " +
                "				(SELECT id FROM ondevice_sections WHERE sf_tag = 'sermons') AND " +
                "			section_content.parent_id = 0 AND " +
                "			section_content_meta.section_content_id = section_content.id AND " +
                "			section_content_meta.meta_key = 'externalid' AND " +
                "			section_content_meta.meta_value = '" + externalId + "'";
        String[][] result = db.query( sql );
        for( int i = 0; i < result.length; i++ ) {
            model = new SFSermonSeriesModel( AiSTr.denullifyInt( result[i][0] ) );
        }
        return model;
    }

    /**
     * Meta keys are inserted when missing and updated otherwise, so rows copied from the prebaked
     * database that lack a key still get it. With replaceThumbnail the image at mThumbnailOrigin is
     * downloaded; a failed download leaves the thumbnail "".
     */
    public void saveMembers( boolean replaceThumbnail ) {
        if( mId == 0 ) {
            // A blank row is created first so the UPDATE below has a row to change; mId then holds
            // its new id.
            mId = mDb.insertBlank( "section_content", "id" );
        }

        // includedIn arrives from the sync URL-encoded ("12%2C15"); it is stored decoded, the
        // way posts store theirs.
        try {
            mSermonsIncludedIn = URLDecoder.decode( AiSTr.denullifyString( mSermonsIncludedIn ), "UTF-8" );
        }
        catch( Exception e ) {
            // URLDecoder rejects a '%' not followed by two hex digits; the value is then kept
            // undecoded.
            mSermonsIncludedIn = AiSTr.denullifyString( mSermonsIncludedIn );
        }

        String sql =
                "UPDATE" +
                "		section_content SET" +
                "		content = '" + AiSTr.dbEscape( mTitle ) + "', " +
                "		parent_id = 0, " +
                "			ondevice_section_id = " +
                "				( SELECT id FROM ondevice_sections WHERE sf_tag = 'sermons' ) " +
                "WHERE" +
                "		id = " + mId;
        mDb.noReturnQuery( sql );

        if( replaceThumbnail ) {
            String filename = "";
            if( AiSTr.denullifyString( mThumbnailOrigin ).length() > 0 ) {
                try {
                    filename = new SFCustomDownload().downloadFile( mThumbnailOrigin );
                }
                catch( Exception e ) {

                }
            }
            // This is set before the meta rows are written, so the new file name, or "", is what
            // gets stored.
            mThumbnail = filename;
        }

        HashMap<String, String> input = new HashMap<String, String>();
        input.put( "thumbnail", AiSTr.denullifyString( mThumbnail ) );
        input.put( "thumbnailorigin", AiSTr.denullifyString( mThumbnailOrigin ) );
        input.put( "preacher", AiSTr.denullifyString( mPreacher ) );
        // The id is written as decimal text, the form objectFromExternalId compares against.
        input.put( "externalid", String.valueOf( mExternalId ) );
        input.put( "includedIn", mSermonsIncludedIn );
        new SFAppData().saveOrUpdateSectionContentMeta( input, mId );

        // The section links are rebuilt from scratch on every save. Each includedIn entry is an
        // external section id; an id with no section adds no row.
        sql =
                " DELETE FROM playlist_to_section " +
                " WHERE playlist_section_content_id = " + mId;
        // Removing first drops the links to sections no longer listed in includedIn.
        mDb.noReturnQuery( sql );

        Integer[] includedIn = SFApplication.getInstance().parseIncludedIn( mSermonsIncludedIn );
        for( int i = 0; i < includedIn.length; i++ ) {
            sql =
                    " INSERT INTO playlist_to_section " +
                    " ( playlist_section_content_id, ondevice_section_id ) " +
                    " SELECT " + mId + ", id FROM ondevice_sections WHERE external_id = " + includedIn[i];
            mDb.noReturnQuery( sql );
        }
    }

    /**
     * The thumbnail file is deleted while mThumbnail still names it. The series' own rows, its
     * section links and its sermon links go; the sermon rows themselves stay.
     */
    public void remove() {
        SFConfig config = new SFConfig();
        if( mThumbnail.length() > 0 ) {
            File file = new File( config.mCustomAssetPath + mThumbnail );
            // File.delete returns false rather than throwing when the file is already gone, so the
            // rows below are removed anyway.
            file.delete();
        }

        String sql =
                "DELETE FROM" +
                "	section_content_meta " +
                "WHERE" +
                "		section_content_id = " + mId;
        mDb.noReturnQuery( sql );

        sql =
                "DELETE FROM" +
                "	section_content " +
                "WHERE" +
                "		id = " + mId;
        mDb.noReturnQuery( sql );

        sql =
                "DELETE FROM" +
                "	playlist_to_section " +
                "WHERE" +
                "		playlist_section_content_id = " + mId;
        mDb.noReturnQuery( sql );

        sql =
                "DELETE FROM" +
                "	sermon_to_playlist " +
                "WHERE" +
                "		playlist_section_content_id = " + mId;
        // The sermons keep their rows but no longer point at this series.
        mDb.noReturnQuery( sql );
    }

    /**
     * The hash is SFAppData.getStringToHash( externalId, "playlist" ): the stored title, preacher,
     * thumbnailorigin and includedIn, the same value SFBackgroundSync.addHash computes. Only this
     * series' 'playlist' row is replaced; the image hash is then refreshed.
     */
    public void saveHashValue() {
        SFAppData appData = new SFAppData();

        // The hash is built from what is stored, so saveMembers must run first for it to reflect
        // the current values.
        String hash = SFUtil.md5( appData.getStringToHash( mExternalId, "playlist" ) );
        String sql =
                "DELETE FROM sync_objects WHERE sync_object_id = " + mExternalId + " AND object_type = 'playlist'";
        mDb.noReturnQuery( sql );
        sql =
                "INSERT INTO sync_objects ( sync_object_id, hash_value, object_type ) VALUES ( " +
                mExternalId + ", '" + hash + "', 'playlist' )";
        mDb.noReturnQuery( sql );

        appData.hashImage( mExternalId );
    }
}
