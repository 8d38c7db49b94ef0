/*
 * Maps one post between memory and the database with the same two-table layout as the newsletter
 * model: title and section in section_content, and the rest as key/value rows in
 * section_content_meta. Posts add a tag-free excerpt, cats and wpid fields, and an mIncludedIn
 * list of section external ids that saveMembers turns into post_to_section links. The constructor
 * loads through refreshMembers. saveMembers inserts when mId is 0, writes the meta values, can
 * re-download the thumbnail, and rebuilds the links. Static helpers list top-level posts, find one
 * by external id, and reorder posts by post date.
 */
package com.selriro.sfchurchapp_0874140506816e41.models;

import com.cyreza.base.AiDb;
import com.cyreza.base.AiSTr;
import com.selriro.sfchurchapp_0874140506816e41.base.SFAppData;
import com.selriro.sfchurchapp_0874140506816e41.base.SFApplication;
import com.selriro.sfchurchapp_0874140506816e41.base.SFConfig;
import com.selriro.sfchurchapp_0874140506816e41.base.SFCustomDownload;
import com.selriro.sfchurchapp_0874140506816e41.base.SFUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SFPostModel {
    /**
     * Row id in section_content; 0 marks a post not yet stored and makes saveMembers insert it.
     */
    public int mId;
    private AiDb mDb;
    /**
     * Matched against ondevice_sections.sf_tag to select the posts section in the listing and
     * lookup queries.
     */
    public String mSfTag;
    public String mTitle;
    public String mContent;
    /**
     * Holds up to 100 characters of mContent with HTML stripped. It is derived on load and never
     * written to the database.
     */
    public String mExcerpt;
    public String mThumbnail;
    /**
     * Seconds value from meta key postdate. saveMembers also writes it into position_index.
     */
    public int mPostDate;
    public String mShowDate;
    public int mExternalId;
    /**
     * Download source passed to SFCustomDownload when saveMembers is asked to replace the
     * thumbnail.
     */
    public String mThumbnailOrigin;
    /**
     * Text listing section external ids. saveMembers parses it with parseIncludedIn and links the
     * post to each listed section, and it also feeds the hash.
     */
    public String mIncludedIn;
    public String mCats;
    /**
     * Integer kept under meta key wpid, read with denullifyInt and written back as a decimal
     * string.
     */
    public int mWpId;

    public SFPostModel( int id ) {
        // Negative ids become 0, so such a post is treated as new and unsaved.
        mId = id < 0 ? 0 : id;
        mSfTag = "posts";

        mDb = SFApplication.getInstance().getDb();
        refreshMembers();
    }
    public SFPostModel() {
        this( 0 );
    }

    public void refreshMembers() {
        // Fields are reset first, so a post with no matching rows, or missing meta keys, ends up
        // with these defaults.
        mTitle = "";
        mContent = "";
        mExcerpt = "";
        mThumbnail = "";
        mPostDate = 0;
        mShowDate = "";
        mExternalId = 0;
        mThumbnailOrigin = "";
        mIncludedIn = "";
        mCats = "";
        mWpId = 0;

        if( mDb == null ) {
            mDb = SFApplication.getInstance().getDb();
        }
        String sql =
            "SELECT " +
            "    COALESCE( content, '' ) as content " +
            "FROM " +
            "      section_content " +
            "WHERE " +
            "     id = " + mId;
        // The title is read from the content column of section_content. With no row it stays
        // empty, and with several the last one wins.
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
        // Each meta row sets at most one field, unknown keys are skipped, and a later duplicate
        // key overwrites an earlier one.
        for( int i = 0; i < result.length; i++ ) {
            String key = AiSTr.denullifyString( result[i][0] );
            String value = AiSTr.denullifyString( result[i][1] );

            if( key.equals( "thumbnail" ) ) {
                SFConfig config = new SFConfig();
                if( value.length() > 0 ) {
                    mThumbnail = value;
                }
                else{
                    mThumbnail = "";
                }
            }
            else if( key.equals( "postdate" ) ) {
                // The 1000L below keeps the multiplication in long. For example, 1,000,000,000
                // seconds times 1000 would not fit in an int.
                mPostDate = AiSTr.denullifyInt( value );

                // postdate is stored in seconds
                Date convertDate = new Date(mPostDate*1000L);
                // Month name and day, then a line break and the year, formatted in the default
                // locale and time zone.
                SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM d\nyyyy");
                mShowDate = dateFormat.format(convertDate);
            }
            else if( key.equals( "externalid" ) ) {
                // The external id goes through denullifyInt here, the same helper used for
                // postdate and wpid.
                mExternalId = AiSTr.denullifyInt( value );
            }
            else if( key.equals( "thumbnailorigin" ) ) {
                mThumbnailOrigin = value;
            }
            else if( key.equals( "content" ) ) {
                mContent = value;
                // For example, a body whose stripped text is 150 characters gets its first 100 as
                // the excerpt, while one of 80 is kept whole. The cut counts characters, so it can
                // fall mid-word.
                if( SFUtil.stripHtml( value ).length() > 100 ) {
                    mExcerpt = SFUtil.stripHtml( value ).toString().substring( 0, 100);
                }
                else {
                    mExcerpt = (SFUtil.stripHtml( value )).toString();
                }
            }
            else if( key.equals( "includedIn" ) ) {
                mIncludedIn = value;
            }
            else if( key.equals( "cats" )) {
                mCats = value;
            }
            else if( key.equals( "wpid" )) {
                mWpId = AiSTr.denullifyInt( value );
            }
        }
    }

    public static SFPostModel[] getAll() {
        // One model per id in descending position_index order; each construction runs two queries.
        Integer[] idArray = getAllIds();
        SFPostModel[] items = new SFPostModel[idArray.length];
        for( int i = 0; i < idArray.length; i++ ) {
            items[i] = new SFPostModel( idArray[i] );
        }
        return items;
    }

    public static Integer[] getAllIds() {
        AiDb db = SFApplication.getInstance().getDb();
        // Blank model made only to read mSfTag.
        SFPostModel baseModel = new SFPostModel();
        String sql =
                "SELECT " +
                "    id " +
                "FROM " +
                "      section_content " +
                "WHERE " +
                "     ondevice_section_id = " +
                "			(SELECT id FROM ondevice_sections WHERE sf_tag = '" + baseModel.mSfTag + "') AND " +
                "			parent_id = 0 ORDER BY	position_index DESC";
        // Only top-level rows (parent_id = 0) of the posts section are returned, highest
        // position_index first.
        String[][] result = db.query( sql );
        Integer[] returnValue = new Integer[result.length];
        for( int i = 0; i < result.length; i++ ) {
            returnValue[i] = AiSTr.denullifyInt( result[i][0] );
        }
        return returnValue;
    }

    public static SFPostModel objectFromExternalId( int externalId ) {
        // Default result: a blank post with id 0, returned when no meta row matches the external
        // id.
        SFPostModel model = new SFPostModel();
        AiDb db = SFApplication.getInstance().getDb();
        String sql =
                "SELECT " +
                        "    section_content.id AS id " +
                        "FROM " +
                        "      section_content, section_content_meta " +
                        "WHERE " +
                        "     section_content.ondevice_section_id = " +
                        "				(SELECT id FROM ondevice_sections WHERE sf_tag = '" + model.mSfTag + "') AND " +
                        "			section_content.parent_id = 0 AND " +
                        "			section_content_meta.section_content_id = section_content.id AND " +
                        "			section_content_meta.meta_key = 'externalid' AND " +
                        "			section_content_meta.meta_value = " + externalId;
        // If several posts share the external id, the last row returned decides which one is
        // loaded.
        String[][] result = db.query( sql );
        for( int i = 0; i < result.length; i++ ) {
            int id = AiSTr.denullifyInt( result[i][0] );
            model = new SFPostModel( id );
        }
        return model;
    }

    /**
     * Unlike the newsletter save, this writes position_index from mPostDate directly. After the
     * meta updates, it also replaces the post's post_to_section links with ones built from
     * mIncludedIn.
     */
    public void saveMembers(boolean replaceThumbnail) {
        boolean isNew = false;
        if( mId == 0 ) {
            isNew = true;
            // The new id from insertBlank becomes mId, so saving the same object again updates
            // rather than inserts.
            mId = mDb.insertBlank( "section_content", "id" );
        }

        // The title goes into the content column and position_index takes the post date, matching
        // what setOrder would compute.
        String sql =
                "UPDATE" +
                        "		section_content SET" +
                        "		content = '" + AiSTr.dbEscape( mTitle ) + "', " +
                        "	position_index = " + mPostDate + ", " +
                        "			ondevice_section_id = " +
                        "				( SELECT id FROM ondevice_sections WHERE sf_tag = 'posts' ) " +
                        "WHERE" +
                        "		id = " + mId;

        mDb.noReturnQuery( sql );

        String[] keys = {
                "postdate", "content", "thumbnail", "thumbnailorigin", "externalid", "includedIn", "cats", "wpid"
        };
        // Blank meta rows are made only for a new post. An existing post missing one of these keys
        // gets no row, because the UPDATEs below match nothing.
        if( isNew ) {

            for( int i = 0; i < keys.length; i++ ) {
                String prepSql =
                        "INSERT INTO" +
                                "	section_content_meta " +
                                "				( section_content_id, meta_key, meta_value ) VALUES" +
                                "			( " + mId + ", '" + keys[i] + "', '' )";
                mDb.noReturnQuery( prepSql );
            }
        }

        // includedIn, cats and wpid are written alongside the keys the newsletter model also
        // stores.
        HashMap<String, String> input = new HashMap<String,String>();
        input.put( "postdate", String.valueOf( mPostDate ) );
        input.put( "content", mContent );
        input.put( "thumbnail", mThumbnail );
        input.put( "thumbnailorigin", mThumbnailOrigin );
        input.put( "externalid", String.valueOf( mExternalId ) );
        input.put( "includedIn", mIncludedIn );

        input.put( "cats", mCats );
        input.put( "wpid", Integer.toString(mWpId) );

        Map.Entry pairs;

        Iterator it = input.entrySet().iterator();
        while( it.hasNext()) {
            pairs = (Map.Entry) it.next();
            // Each value passes through denullifyString and then dbEscape before it is placed in
            // quotes, and each key is updated by its own statement.
            sql =
                    "UPDATE" +
                            "		section_content_meta SET" +
                            "		meta_value = '" + AiSTr.dbEscape( AiSTr.denullifyString((String) pairs.getValue())) + "'" +
                            " WHERE" +
                            "		section_content_id = " + mId +
                            " AND " +
                            "			meta_key = '" + ((String) pairs.getKey()) + "' ";
            mDb.noReturnQuery( sql );
        }

        // A failed download is swallowed, leaving filename as "". The thumbnail meta and
        // mThumbnail in memory are then cleared.
        if(  replaceThumbnail ) {
            SFCustomDownload download = new SFCustomDownload();
            String filename = "";
            try {
                filename = download.downloadFile( mThumbnailOrigin );
            }
            catch( Exception e ) {

            }
            // The filename from the download replaces both mThumbnail and the thumbnail meta value
            // just written by the loop.
            mThumbnail = filename;
            sql =
                    "UPDATE" +
                            "		section_content_meta SET" +
                            "		meta_value = '" + filename + "'" +
                            " WHERE" +
                            "		section_content_id = " + mId +
                            " AND " +
                            "			meta_key = 'thumbnail' ";
            mDb.noReturnQuery( sql );
        }

        // Every existing link is removed first, so a section dropped from mIncludedIn since an
        // earlier save loses its link.
        sql =
                " DELETE FROM post_to_section " +
                        " WHERE post_section_content_id = " + mId;
        mDb.noReturnQuery( sql );

        // Each parsed value is an ondevice_sections external_id, which the subquery maps to that
        // section's row id. If no section matches, the scalar subquery yields NULL for
        // ondevice_section_id.
        Integer[] includedIn = SFApplication.getInstance().parseIncludedIn( mIncludedIn );
        for( int i = 0; i < includedIn.length; i++ ) {
            sql =
                    " INSERT INTO post_to_section " +
                            " ( post_section_content_id, ondevice_section_id ) " +
                            " VALUES ( " + mId + ", (SELECT id FROM ondevice_sections WHERE external_id = " + includedIn[i] + ") )";
            mDb.noReturnQuery( sql );
        }
    }

    /**
     * Rewrites position_index for every top-level post from its stored postdate meta row, giving 0
     * where that row is absent. Because getAllIds sorts on this column descending, the latest
     * posts list first afterwards.
     */
    public static void setOrder() {
        AiDb db = SFApplication.getInstance().getDb();

        SFPostModel[] models = getAll();
        for( int i = 0; i < models.length; i++ ) {
            SFPostModel model = models[i];
            int postDate = 0;

            String sql =
                    "SELECT " +
                            "    meta_value " +
                            "FROM " +
                            "      section_content_meta " +
                            "WHERE " +
                            "     section_content_id = " + model.mId +
                            " AND " +
                            "			meta_key = 'postdate'";
            String[][] result = db.query( sql );
            // With no postdate row the loop never runs and postDate stays 0.
            for( int j = 0; j < result.length; j++ ) {
                postDate = AiSTr.denullifyInt( result[j][0] );
            }
            sql =
                    "UPDATE" +
                            "		section_content SET" +
                            "		position_index = " + postDate +
                            " WHERE" +
                            "		id = " + model.mId;
            db.noReturnQuery( sql );
        }
    }

    /**
     * Removes the thumbnail file if one is named, then the meta rows, the content row and the
     * post's section links. The object itself keeps its old mId and field values.
     */
    public void remove() {
        SFConfig config = new SFConfig();
        if( mThumbnail.length() > 0 ) {
            String thumbnailPath = config.mCustomAssetPath + mThumbnail;
            File file = new File( thumbnailPath );
            file.delete();
        }

        String sql =
                "DELETE FROM" +
                        "	section_content_meta " +
                        "WHERE" +
                        "			section_content_id = " + mId;
        mDb.noReturnQuery( sql );

        sql =
                "DELETE FROM" +
                        "	section_content " +
                        "WHERE" +
                        "			id = " + mId;
        mDb.noReturnQuery( sql );

        sql =
                "DELETE FROM" +
                        "	post_to_section " +
                        "WHERE" +
                        "			post_section_content_id = " + mId;
        mDb.noReturnQuery( sql );
    }

    /**
     * Deleting before inserting leaves one sync_objects row per external id, stored with type
     * post; the id is then passed to SFAppData.hashImage, and the hash is not returned.
     */
    public void saveHashValue() {
        SFAppData appData = new SFAppData();

        String hash = calculateHashValue();
        String sql =
                "DELETE FROM sync_objects WHERE sync_object_id = " + mExternalId;
        mDb.noReturnQuery( sql );
        sql =
                "INSERT INTO sync_objects ( sync_object_id, hash_value, object_type ) VALUES ( " +
                        mExternalId + ", '" + hash + "', 'post' )";
        mDb.noReturnQuery( sql );

        appData.hashImage( mExternalId );
    }

    public String calculateHashValue() {
        // mIncludedIn is part of the input, so changing which sections a post belongs to changes
        // its hash, while mExcerpt, mCats and mWpId are not included. For example, title "T",
        // content "x", postdate 7, origin "o" and includedIn "3" hash the string "Tx7o3".
        String hashContent = mContent.trim();
        String stringToHash = mTitle + hashContent + mPostDate + mThumbnailOrigin + mIncludedIn;

        return SFUtil.md5( stringToHash );
    }
}
