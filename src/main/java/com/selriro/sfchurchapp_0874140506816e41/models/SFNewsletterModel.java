/*
 * Maps one newsletter item between memory and the on-device database. The section_content row
 * holds the title and the section link, and the other fields live as key/value rows in
 * section_content_meta. The constructor loads both tables through refreshMembers. An id of 0 marks
 * an item not yet stored, and saveMembers inserts such an item before updating it. Static helpers
 * list every top-level item of the newsletter section, find one by its external id, and rewrite
 * position_index from each stored post date. saveHashValue stores an MD5 of the main fields in
 * sync_objects under the external id.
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

public class SFNewsletterModel {
    /**
     * Row id in section_content; 0 means the item has no row yet, and saveMembers uses that to
     * decide whether to insert.
     */
    public int mId;
    private AiDb mDb;
    /**
     * Matched against ondevice_sections.sf_tag to find the section id in the listing and lookup
     * queries.
     */
    public String mSfTag;
    /**
     * Stored in the content column of section_content, while the body text in mContent is a meta
     * row under key content.
     */
    public String mTitle;
    public String mContent;
    public String mThumbnail;
    /**
     * Post time in seconds, as stored under meta key postdate; setOrder copies the stored value
     * into position_index.
     */
    public int mPostDate;
    /**
     * Display form of mPostDate, set only when a postdate meta row is read.
     */
    public String mShowDate;
    public int mExternalId;
    /**
     * Download source for the thumbnail; saveMembers(true) fetches it and stores the resulting
     * filename in mThumbnail.
     */
    public String mThumbnailOrigin;

    public SFNewsletterModel( int id ) {
        // Negative ids are clamped to 0, so they are treated as a new, unsaved item.
        mId = id < 0 ? 0 : id;
        mSfTag = "newsletter";

        mDb = SFApplication.getInstance().getDb();
        // Loading here means every constructed model costs two queries, including the blank ones
        // built only to read mSfTag.
        refreshMembers();
    }
    public SFNewsletterModel() {
        this( 0 );
    }

    public void refreshMembers() {
        // Fields are reset first, so any field whose meta row is missing falls back to these
        // defaults instead of keeping values from an earlier load.
        mTitle = "";
        mContent = "";
        mThumbnail = "";
        mPostDate = 0;
        mShowDate = "";
        mExternalId = 0;
        mThumbnailOrigin = "";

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
        // Rows come back as String arrays indexed by column. If several rows matched, the last
        // would win, and with none the title stays empty.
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
        // Keys other than the five handled below are ignored, and for a repeated key the later row
        // overwrites the earlier one.
        for( int i = 0; i < result.length; i++ ) {
            String key = AiSTr.denullifyString( result[i][0] );
            String value = AiSTr.denullifyString( result[i][1] );

            if( key.equals( "thumbnail" ) ) {
                if( value.length() > 0 ) {

                    mThumbnail = value;
                }
                else{
                    mThumbnail = "";
                }
            }
            else if( key.equals( "postdate" ) ) {
                // Multiplying by 1000L on the next line widens the product to long. In int
                // arithmetic, any value over 2,147,483 seconds would overflow, since 3,000,000 ×
                // 1000 already exceeds 2,147,483,647.
                mPostDate = AiSTr.denullifyInt( value );

                // postdate is stored in seconds
                Date convertDate = new Date(mPostDate*1000L);
                // The pattern gives the full month name and day, a line break, then the year,
                // using the default locale and time zone.
                SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM d\nyyyy");
                mShowDate = dateFormat.format(convertDate);
            }
            else if( key.equals( "externalid" ) ) {
                // Integer.valueOf throws NumberFormatException for a non-numeric value.
                // saveMembers always writes this key as a decimal int, so values it stored parse.
                mExternalId = Integer.valueOf( value );
            }
            else if( key.equals( "thumbnailorigin" ) ) {
                mThumbnailOrigin = value;
            }
            else if( key.equals( "content" ) ) {
                mContent = value;
            }
        }
    }

    public static SFNewsletterModel[] getAll() {
        // The ids arrive in descending position_index order, and each model is loaded with its own
        // two queries.
        Integer[] idArray = getAllIds();
        SFNewsletterModel[] items = new SFNewsletterModel[idArray.length];
        for( int i = 0; i < idArray.length; i++ ) {
            items[i] = new SFNewsletterModel( idArray[i] );
        }
        return items;
    }

    public static Integer[] getAllIds() {
        AiDb db = SFApplication.getInstance().getDb();
        // Blank model built only to read mSfTag.
        SFNewsletterModel baseModel = new SFNewsletterModel();
        String sql =
                "SELECT " +
                "    id " +
                "FROM " +
                "      section_content " +
                "WHERE " +
                "     ondevice_section_id = " +
                "			(SELECT id FROM ondevice_sections WHERE sf_tag = '" + baseModel.mSfTag + "') AND " +
                "			parent_id = 0 ORDER BY	position_index DESC";
        // Only top-level rows (parent_id = 0) of the newsletter section are returned, highest
        // position_index first; setOrder fills that column from post dates.
        String[][] result = db.query( sql );
        Integer[] returnValue = new Integer[result.length];
        for( int i = 0; i < result.length; i++ ) {
            returnValue[i] = AiSTr.denullifyInt( result[i][0] );
        }
        return returnValue;
    }

    public static SFNewsletterModel objectFromExternalId( int externalId ) {
        // Returned when nothing matches: a blank model with id 0, which saveMembers would insert
        // as new.
        SFNewsletterModel model = new SFNewsletterModel();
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
        // externalId is compared unquoted against meta_value. If several items share it, the last
        // row returned decides the model.
        String[][] result = db.query( sql );
        for( int i = 0; i < result.length; i++ ) {
            int id = AiSTr.denullifyInt( result[i][0] );
            model = new SFNewsletterModel( id );
        }
        return model;
    }

    public void saveMembers(boolean replaceThumbnail) {
        boolean isNew = false;
        if( mId == 0 ) {
            isNew = true;
            // The id returned by insertBlank becomes mId, so later saves of this object take the
            // update path.
            mId = mDb.insertBlank( "section_content", "id" );
        }

        String sql =
                "UPDATE" +
                "		section_content SET" +
                "		content = '" + AiSTr.dbEscape( mTitle ) + "', " +
                "			ondevice_section_id = " +
                "				( SELECT id FROM ondevice_sections WHERE sf_tag = 'newsletter' ) " +
                "WHERE" +
                "		id = " + mId;
        mDb.noReturnQuery( sql );

        String[] keys = {
                "postdate", "content", "thumbnail", "thumbnailorigin", "externalid"
        };
        // Meta rows are created blank only for a new item. For an existing item, the UPDATEs below
        // change only rows already present, so a missing key stays missing.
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

        // Each entry is written by its own statement, so HashMap's unspecified iteration order
        // does not matter.
        HashMap<String, String> input = new HashMap<String,String>();
        input.put( "postdate", String.valueOf( mPostDate ) );
        input.put( "content", mContent );
        input.put( "thumbnail", mThumbnail );
        input.put( "thumbnailorigin", mThumbnailOrigin );
        input.put( "externalid", String.valueOf( mExternalId ) );

        Map.Entry pairs;

        Iterator it = input.entrySet().iterator();
        while( it.hasNext()) {
            pairs = (Map.Entry) it.next();
            sql =
                "UPDATE" +
                "		section_content_meta SET" +
                "		meta_value = '" + AiSTr.dbEscape(((String) pairs.getValue())) + "'" +
                " WHERE" +
                "		section_content_id = " + mId +
                " AND " +
                "			meta_key = '" + ((String) pairs.getKey()) + "' ";
            mDb.noReturnQuery( sql );
        }

        // A failed download is swallowed, leaving filename as "". The thumbnail meta and
        // mThumbnail in memory are then cleared rather than left at their old value.
        if(  replaceThumbnail ) {
            SFCustomDownload download = new SFCustomDownload();
            String filename = "";
            try {
                filename = download.downloadFile( mThumbnailOrigin );
            }
            catch( Exception e ) {

            }
            // This replaces the thumbnail value that the loop above has just written.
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
    }

    /**
     * Deletes the thumbnail file under the custom asset path, then the meta rows, the content row
     * and any post_to_section links for this id. The result of File.delete is not checked, and mId
     * and the fields in memory are left unchanged.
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
                "	post_to_section " +
                "WHERE" +
                "			post_section_content_id = " + mId;
        mDb.noReturnQuery( sql );
    }

    /**
     * Sets each newsletter's position_index to its postdate, read fresh from section_content_meta;
     * an item without a postdate row gets 0. For example, items with postdates 200 and 500 get
     * position_index 200 and 500, and getAllIds then lists the 500 item first.
     */
    public static void setOrder() {
        AiDb db = SFApplication.getInstance().getDb();

        SFNewsletterModel[] models = getAll();
        for( int i = 0; i < models.length; i++ ) {
            SFNewsletterModel model = models[i];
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
     * Replaces any sync_objects row for mExternalId by deleting before inserting, storing the
     * current hash with type newsletter. It then passes the id to SFAppData.hashImage and returns
     * the hash.
     */
    public String saveHashValue() {
        SFAppData appData = new SFAppData();

        String returnvalue = calculateHashValue();
        String sql =
                "DELETE FROM sync_objects WHERE sync_object_id = " + mExternalId;
        mDb.noReturnQuery( sql );
        sql =
                "INSERT INTO sync_objects ( sync_object_id, hash_value, object_type ) VALUES ( " +
                mExternalId + ", '" + returnvalue + "', 'newsletter' )";
        mDb.noReturnQuery( sql );

        appData.hashImage( mExternalId );
        return returnvalue;
    }
    public String calculateHashValue() {
        // Because the content is trimmed, whitespace added or removed at either end leaves the
        // hash unchanged, and mThumbnail and mExternalId take no part. For example, title "A",
        // content " b ", postdate 5 and origin "u" give the input "Ab5u".
        String hashContent = mContent.trim();
        String stringToHash = mTitle + hashContent + mPostDate + mThumbnailOrigin;

        return SFUtil.md5( stringToHash );
    }
}
