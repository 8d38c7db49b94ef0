package com.selriro.sfchurchapp_0874140506816e41.base;

import android.text.Html;
import android.util.Log;

import com.cyreza.base.AiDb;
import com.cyreza.base.AiSTr;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

//    ***************************** SFAppData.java *****************************
//    This class is the central point for methods that query and update the
//    local database.


public class SFAppData {


    // **************************** Object Variables ****************************

    SFApplication mApplication;
    /**
     * Set once in the constructor from the application; the static methods below fetch their own
     * handle each call.
     */
    AiDb mDb;


    // ******************************* Constructor ******************************

    public SFAppData() {

        mApplication = SFApplication.getInstance();
        mDb = mApplication.getDb();
    }


    // ************************* Mobile Nav methods *******************************
    public String getFirstSectionTag()
    {
        // Make sure my forst section exists at index 0
        String theQuery = "SELECT COUNT(*)" +
                " FROM ondevice_sections" +
                " WHERE position_index = 0";
        // Index 0 must exist exactly once. Zero or several rows at 0 trigger a full renumbering
        // before the tag is read.
        String[][] result = mDb.query(theQuery);
        Integer count = AiSTr.denullifyInt(result[0][0]);
        if (count != 1)
            fixNonZeroIndex();

        theQuery = "SELECT sf_tag" +
                " FROM ondevice_sections" +
                " WHERE position_index = 0";
        result = mDb.query(theQuery);
        return AiSTr.denullifyString(result[0][0]);
    }

    /**
     * Renumbers every section 0..n-1 by current position_index. Example: indexes 2, 5, 5, 9 become
     * 0, 1, 2, 3; the two 5s keep whatever order the query returned them in.
     */
    public void fixNonZeroIndex() {
        Integer priority = 0;

        String theQuery = "SELECT id FROM ondevice_sections " +
                " ORDER BY position_index";
        String[][] result = mDb.query(theQuery);

        for (int i=0; i < result.length; i++) {
            Integer theId = AiSTr.denullifyInt(result[i][0]);

            theQuery = "UPDATE ondevice_sections" +
                    " SET position_index = " + priority +
                    " WHERE id = " + theId;
            mDb.noReturnQuery(theQuery);

            priority++;
        }
    }

    public Integer[] getTopLevelSectionIds()
    {
        String theQuery = "SELECT    " +
                " id" +
                " FROM      ondevice_sections" +
                " WHERE     parent_id = 0 " +
                " AND sf_tag IN ( " + getTagsToShow() + " )" +
                " ORDER BY  position_index";
        String[][] result = mDb.query(theQuery);

        Integer[] returnValue = new Integer[result.length];
        for (int i=0; i < result.length; i++)
            returnValue[i] = AiSTr.denullifyInt(result[i][0]);
        return returnValue;
    }


    // This method should always return all of the currently known tags to be used in building the
    // navigation
    public String getTagsToShow()  {
        // The text is spliced into SQL "IN ( ... )", so each tag must stay single-quoted and
        // comma-separated. A tag missing here is hidden from the top level and from the 'more'
        // list.
        return "'posts', 'sermons', 'contact', 'location', 'donate', 'bible', 'more', 'inbox', 'calendar', 'newsletter','link','stream'";
    }

    public ArrayList<HashMap<String, String>> getContentForSectionId(int id, int parentId)
    {
        ArrayList<HashMap<String, String>> returnValue = new ArrayList<>();

        // Build query
        String theQuery = "SELECT    " +
                " id, position_index, content, last_update" +
                " FROM      section_content" +
                " WHERE     ondevice_section_id = " + id +
                "  AND  " +
                "			parent_id = " + parentId +
                " ORDER BY  position_index";

        String[][] result = mDb.query(theQuery);
        for (int i=0; i < result.length; i++)  {
            HashMap<String, String> infoDictionary = new HashMap<>();
            infoDictionary.put("id", Integer.toString(AiSTr.denullifyInt(result[i][0])));
            infoDictionary.put("position_index", Integer.toString(AiSTr.denullifyInt(result[i][1])));
            infoDictionary.put("content", AiSTr.denullifyString(result[i][2]));
            infoDictionary.put("last_update", Integer.toString(AiSTr.denullifyInt(result[i][3])));
            returnValue.add(i, infoDictionary);
        }

        return  returnValue;
    }

    public HashMap<String, String> getMetaForSectionContentId(int id)
    {
        HashMap<String, String> returnValue = new HashMap<>();

        // Build query
        String theQuery = "SELECT    " +
                " meta_key, meta_value" +
                " FROM      section_content_meta" +
                " WHERE     section_content_id = " + id;

        String[][] result = mDb.query(theQuery);
        for (int i=0; i < result.length; i++)  {
            // When a key appears in several rows, the last one returned wins.
            returnValue.put(AiSTr.denullifyString(result[i][0]), AiSTr.denullifyString(result[i][1]));
        }

        return returnValue;
    }

    public HashMap<String, String> getIconsForSectionId(int id)
    {
        HashMap<String, String> returnValue = new HashMap<>();
        // Both keys default to "" so callers always find them, even with no meta rows.
        returnValue.put("icon", "");
        returnValue.put("icon_selected", "");

        String theQuery = "SELECT    " +
                " meta_key, meta_value" +
                " FROM      ondevice_section_meta" +
                " WHERE     meta_key IN ( 'icon', 'icon_selected' ) AND " +
                "			ondevice_section_data_id = " + id;

        String[][] result = mDb.query(theQuery);
        for (int i = 0; i < result.length; i++) {
            returnValue.put(AiSTr.denullifyString(result[i][0]), AiSTr.denullifyString(result[i][1]));

        }
        return returnValue;
    }

    // post-sermons-playlists methods

    public int getSectionIdByPosition(int position)
    {
        // Expects a section at this position; only the first row is used.
        String theQuery = "SELECT id" +
                " FROM ondevice_sections " +
                " WHERE position_index = " + position;
        String[][] results = mDb.query(theQuery);

        return AiSTr.denullifyInt(results[0][0]);
    }

    // TODO: We should do a join to pull back this id
    // Also, the results should be an arraylist of ID's as more than one piece of content is possible
    public int getContentIdBySectionId(int sectionId)

    {
        // When the section has several content rows only the first is returned.
        String theQuery = "SELECT id" +
                " FROM section_content " +
                " WHERE ondevice_section_id = " + sectionId;
        String[][] results = mDb.query(theQuery);

        return AiSTr.denullifyInt(results[0][0]);
    }


    // BIBLE SECTION STUFF

    public String[] getBibleVersions(int sectionContentId)
    {
        // Construct query
        String theQuery = " SELECT meta_value" +
                " FROM section_content_meta " +
                " WHERE section_content_id = " + sectionContentId +
                " AND meta_key = 'version' ";
        String[][] results = mDb.query(theQuery);
        String[] returnValue = new String[results.length];
        for (int i = 0; i < results.length; i++) {
            returnValue[i] = AiSTr.denullifyString(results[i][0]);
        }
        return returnValue;
    }

    public int getBibleVersionId()
    {
        // Construct query
        String theQuery = " SELECT id " +
                " FROM bible_versions " +
                " WHERE abbreviation = '" + mApplication.getSfCurrentBible().mAbbreviation + "'";
        String[][] results = mDb.query(theQuery);

        return AiSTr.denullifyInt(results[0][0]);
    }

    public int getBookIndex(String abrv)  {

        // Get our bible version id
        int theVersionId = getBibleVersionId();

        // Construct query
        String theQuery = " SELECT book_order " +
                " FROM bible_version_to_book " +
                " WHERE version_id = " + theVersionId +
                " AND book_id =  (SELECT id FROM bible_books WHERE abbreviation = '" + abrv + "')";
        String[][] results = mDb.query(theQuery);

        // Example: a book_order of 40 returns index 39.
        return AiSTr.denullifyInt(results[0][0]) - 1; // 'order' value is on a 1-based index
    }

    public HashMap<String, String> getBibleContent(String abbreviation)
    {
        HashMap<String, String> returnValue = new HashMap<>();

        String theQuery = " SELECT  " +
                " id, full_name, copyright, sync_version, language, api_provider, api_key, " +
                " path, is_downloaded, access_time" +
                " FROM bible_versions " +
                " WHERE abbreviation = '" + abbreviation + "'";

        String[][] result = mDb.query(theQuery);

        // An abbreviation matching several rows leaves the last one's values; no match gives an
        // empty map.
        for (int i = 0; i < result.length; i++) {
            returnValue.put("id", AiSTr.denullifyString(result[i][0]));
            returnValue.put("full_name", AiSTr.denullifyString(result[i][1]));
            returnValue.put("copyright", AiSTr.denullifyString(result[i][2]));
            returnValue.put("sync_version", AiSTr.denullifyString(result[i][3]));
            returnValue.put("language", AiSTr.denullifyString(result[i][4]));
            returnValue.put("api_provider", AiSTr.denullifyString(result[i][5]));
            returnValue.put("api_key", AiSTr.denullifyString(result[i][6]));
            returnValue.put("path", AiSTr.denullifyString(result[i][7]));
            returnValue.put("is_downloaded", Integer.toString(AiSTr.denullifyInt(result[i][8])));
            returnValue.put("access_time", Integer.toString(AiSTr.denullifyInt(result[i][9])));
        }

        return returnValue;
    }

    // This method gets the path of where the users current place in the most recent bible
    // entered is
    public String getBiblePosition()
    {
        // Construct query
        String theQuery = " SELECT lookup_value " +
                " FROM config_lookup " +
                " WHERE lookup_key = 'bibleposition' ";
        String[][] results = mDb.query(theQuery);

        return AiSTr.denullifyString(results[0][0]);
    }

    public ArrayList<HashMap<String, String>> getBooksData(int versionId)  {

        // Prepare container for our data
        ArrayList<HashMap<String, String>> returnValue = new ArrayList<>();

        // Construct query
        String query = "SELECT bible_books.abbreviation, bible_books.full_name, " +
                "bible_version_to_book.book_id, " +
                " bible_version_to_book.last_chapter, bible_version_to_book.book_order " +
                " FROM bible_books, bible_version_to_book " +
                " WHERE bible_version_to_book.version_id = " + versionId  +
                " AND bible_version_to_book.book_id = bible_books.id " +
                " ORDER BY bible_version_to_book.book_order ";

        String[][] results = mDb.query(query);
        for (int i = 0; i < results.length; i++)
        {
            HashMap<String, String> map = new HashMap<>();
            map.put("abbreviation", AiSTr.denullifyString(results[i][0]));
            map.put("full_name", AiSTr.denullifyString(results[i][1]));
            map.put("book_id", AiSTr.denullifyString(results[i][2]));
            map.put("last_chapter", Integer.toString(AiSTr.denullifyInt(results[i][3])));
            map.put("book_order", Integer.toString(AiSTr.denullifyInt(results[i][4])));

            returnValue.add(map);
        }

        return returnValue;
    }

    public int getBibleTheme()
    {
        String theQuery = "SELECT lookup_value" +
                " FROM config_lookup" +
                " WHERE lookup_key = 'bibletheme'";
        String[][] result = mDb.query(theQuery);
        return AiSTr.denullifyInt(result[0][0]);
    }

    public void setBibleTheme(int theme)
    {
        String query = "UPDATE" +
                "		config_lookup " +
                "SET" +
                "		lookup_value = '" + theme + "' " +
                "WHERE" +
                "		lookup_key =  'bibletheme'";
        mDb.noReturnQuery(query);
    }

    public int getBibleFont()
    {
        String theQuery = "SELECT lookup_value" +
                " FROM config_lookup" +
                " WHERE lookup_key = 'biblefont'";
        String[][] result = mDb.query(theQuery);
        return AiSTr.denullifyInt(result[0][0]);
    }

    public void setBibleFont(int font)
    {
        String query = "UPDATE" +
                "		config_lookup " +
                "SET" +
                "		lookup_value = '" + font + "' " +
                "WHERE" +
                "		lookup_key =  'biblefont'";
        mDb.noReturnQuery(query);
    }

    public void setBiblePosition()
    {
        // Make sure we tell the app what the most recently accessed book is so we can go right
        // back to where we last left off in the bible section of the app
        String path = mApplication.getSfCurrentBible().mAbbreviation + "/" +
                mApplication.getCurrentBook().mAbbreviation + "/" + (mApplication.chapterIndex + 1) +
                ".html";
        // This and the other config_lookup setters are UPDATEs only. With no 'bibleposition' row
        // nothing is stored.
        String query = "UPDATE" +
                "		config_lookup " +
                "SET" +
                "		lookup_value = '" + path + "' " +
                "WHERE" +
                "		lookup_key =  'bibleposition'";
        mDb.noReturnQuery(query);
    }

    /**
     * ADD PATH TO BIBLE ACCESS HISTORY
     * This function adds a new row in the table bible_access_history with the passed path of a
     * bible chapter and the current time as its access time
     */
    public void addPathToBibleAccessHistory(String path)
    {
        // A new row is added on every call; repeated paths are not merged.
        String theQuery = " INSERT INTO bible_access_history " +
                " (path, access_time) " +
                " Values ('" + path + "', " + SFUtil.currentTimestamp() + ")";
        mDb.noReturnQuery(theQuery);
    }

    // more stuff
    public ArrayList<HashMap<String, String>> getMoreData() {
        ArrayList<HashMap<String, String>> returnValue = new ArrayList<>();

        // Children of the 'more' section point at its external_id through parent_id, unlike
        // top-level sections, which use parent_id 0.
        String query = "SELECT sf_tag, display_label, position_index " +
                " FROM ondevice_sections " +
                " WHERE parent_id = (" +
                " SELECT external_id FROM ondevice_sections WHERE sf_tag = 'more') AND sf_tag IN ( " +
                getTagsToShow() + " )  ORDER BY position_index ASC";
        String[][] results = mDb.query(query);
        for (int i = 0; i < results.length; i++) {
            HashMap<String, String> map = new HashMap<>();
            map.put("sf_tag", AiSTr.denullifyString(results[i][0]));
            map.put("display_label", AiSTr.denullifyString(results[i][1]));
            map.put("position_index", AiSTr.denullifyString(results[i][2]));
            int position = AiSTr.denullifyInt(results[i][2]);
            // add the thumbnail orogin if there is one
            query = "SELECT meta_key, meta_value " +
                    " FROM ondevice_section_meta " +
                    " WHERE ondevice_section_data_id = " +
                    " (SELECT id FROM ondevice_sections WHERE position_index = " + position +
                    ") ";
            String[][] thumbnailDataRaw = mDb.query(query);
            HashMap<String, String> thumbnailDataMap = new HashMap<>();
            for (int j = 0; j < thumbnailDataRaw.length; j++) {
                thumbnailDataMap.put(
                        AiSTr.denullifyString(thumbnailDataRaw[j][0]),
                        AiSTr.denullifyString(thumbnailDataRaw[j][1])
                );
            }

            // get returns null when the section has no such meta row, so both entries may be null
            // in the map.
            map.put("thumbnail", thumbnailDataMap.get("thumbnail"));
            map.put("thumbnailorigin", thumbnailDataMap.get("thumbnailorigin"));
            returnValue.add(map);
        }
        return returnValue;
    }

    // post and detail stuff

    public Integer[] getPostSectionContentIDByPosition(int position)
    {
        // Newest first, by position_index descending.
        String theQuery = "SELECT id " +
                " FROM section_content " +
                " WHERE id " +
                " IN " +
                "	(SELECT post_section_content_id " +
                " 	FROM post_to_section " +
                " 	WHERE ondevice_section_id = " +
                " 		(SELECT id FROM ondevice_sections WHERE position_index = " + position + ")) " +
                "ORDER BY position_index DESC";

        String[][] results = mDb.query(theQuery);
        Integer[] returnValue = new Integer[results.length];
        for (int i = 0; i < results.length; i++)
            returnValue[i] = AiSTr.denullifyInt(results[i][0]);

        return returnValue;
    }


    // sermon stuff
    public Integer[] getPlaylistSectionContentIDByPosition(int position)
    {
        String theQuery = "SELECT id " +
                " FROM section_content " +
                " WHERE id " +
                " IN " +
                "	(SELECT playlist_section_content_id " +
                " 	FROM playlist_to_section " +
                " 	WHERE ondevice_section_id = " +
                " 		(SELECT id FROM ondevice_sections WHERE position_index = " + position + ")) " +
                "ORDER BY position_index DESC";

        String[][] results = mDb.query(theQuery);
        Integer[] returnValue = new Integer[results.length];
        for (int i = 0; i < results.length; i++)
            returnValue[i] = AiSTr.denullifyInt(results[i][0]);

        return returnValue;
    }

    public Integer[] getSermonSectionContentIDByPosition()
    {
        String theQuery = "SELECT id " +
                " FROM section_content " +
                " WHERE id " +
                " IN " +
                "	(SELECT sermon_section_content_id " +
                " 	FROM sermon_to_playlist " +
                " 	WHERE playlist_section_content_id = " + mApplication.getSfCurrentPlaylist().mId + ") " +
                "ORDER BY position_index DESC";

        String[][] results = mDb.query(theQuery);
        Integer[] returnValue = new Integer[results.length];
        for (int i = 0; i < results.length; i++)
            returnValue[i] = AiSTr.denullifyInt(results[i][0]);

        return returnValue;
    }

    public String getLinkURL(int position)
    {
        String queryLink = "SELECT content " +
                " FROM section_content " +
                " WHERE ondevice_section_id = " +
                " (SELECT id FROM ondevice_sections WHERE position_index = " + position + ")";
        String[][] resultsLink = mDb.query(queryLink);
        // null when the section at this position has no content row.
        if (resultsLink.length != 0)
        {
            return AiSTr.denullifyString(resultsLink[0][0]);
        }

        return null;
    }

    // Now with section meta
    public HashMap<String, String> getSectionMetaById(int id)
    {
        // No match gives an empty map; several matches leave the last row's values.
        HashMap<String, String> returnValue = new HashMap<>();
        String theQuery = "SELECT    " +
                " sf_tag, display_label, position_index, last_update, id" +
                " FROM      ondevice_sections" +
                " WHERE     id = " + id;
        String[][] result = mDb.query(theQuery);
        for (int i = 0; i < result.length; i++)  {
            returnValue.put("sf_tag", AiSTr.denullifyString(result[i][0]));
            returnValue.put("display_label", AiSTr.denullifyString(result[i][1]));
            returnValue.put("position_index", Integer.toString(AiSTr.denullifyInt(result[i][2])));
            returnValue.put("last_update", Integer.toString(AiSTr.denullifyInt(result[i][3])));
            returnValue.put("id", Integer.toString(AiSTr.denullifyInt(result[i][4])));
        }

        return returnValue;
    }

    /* saveOrUpdateSectionContentMeta
    This method is used to go save or update data for a given section.  It can be a sermon or maybe
    something else, it doesn't matter.  The method will know if the data exists or not.  If it does
    the value is updated; if not it is inserted.  It only functions on one piece of content at a
    time.  If more are needed then adding this method to a for loop might be easiest.
     */
    public void saveOrUpdateSectionContentMeta(HashMap<String, String> input, int id) {
        // Loop through input and determine if this data exists yet or not
        Iterator theIterator = input.entrySet().iterator();
        while (theIterator.hasNext()) {
            Map.Entry mapElement = (Map.Entry) theIterator.next();

            String theQuery = " SELECT " +
                    "		COUNT(*) as count" +
                    " FROM " +
                    "		section_content_meta" +
                    " WHERE " +
                    "		section_content_id = " + id + " AND " +
                    " 			meta_key = '" + mapElement.getKey() + "' ";
            String[][] result = mDb.query(theQuery);
            int count = 0;
            // COUNT(*) returns one row; count stays 0 when no row comes back.
            for (int i = 0; i < result.length; i++)
                count = AiSTr.denullifyInt(result[i][0]);

            // If the count is > 0 then we know we're just updating existing data
            if (count > 0) {
                theQuery = " UPDATE " +
                        "		section_content_meta " +
                        " SET " +
                        "		meta_value = '" + AiSTr.dbEscape((String) mapElement.getValue()) + "' " +
                        " WHERE " +
                        "		section_content_id = " + id + " AND " +
                        " 			meta_key = '" + mapElement.getKey() + "' ";


            } else {
                theQuery = " INSERT INTO " +
                        "	section_content_meta " +
                        " 			(section_content_id, meta_key, meta_value) " +
                        " VALUES " +
                        "		( " + id + ", '" + mapElement.getKey() + "', '" +
                        AiSTr.dbEscape((String) mapElement.getValue()) + "' )";
            }
            // Now execute the query
            mDb.noReturnQuery(theQuery);
        }
    }

    /* getChaptersToPurge */
    /* This method checks the database for the times that our bible chapters were last accessed
     and returns all of the chapters that were last accessed before the cutoff time
     */
    public String[] getChaptersToPurge() {
        // Example: a timestamp of 1,000,000 gives a cutoff of 400,000. Rows accessed before the
        // cutoff are both returned and removed.
        Long cutoffTime = (SFUtil.currentTimestamp() - 600000L);
        String theQuery = " SELECT path " +
                " FROM bible_access_history " +
                " WHERE access_time < " + cutoffTime;
        String[][] results = mDb.query(theQuery);
        String[] returnValue = new String[results.length];
        for (int i = 0; i < results.length; i++) {
            returnValue[i] = AiSTr.denullifyString(results[i][0]);

        }

        // Now that we got our values we need to delete them
        theQuery = " DELETE " +
                " FROM bible_access_history " +
                " WHERE access_time < " + cutoffTime;
        mDb.query(theQuery);

        // Now return the values
        return returnValue;
    }

    /* setDataForVersionDownload*/
    // This method does all of the additional data entry needed when we download a version
    public void setDataForVersionDownload(String abbreviation)
    {
        // LIKE matches the path prefix "<abbreviation>/". For abbreviation "ABC" a path
        // "ABC/x/1.html" matches but "ABCD/x/1.html" does not; "%" or "_" in an abbreviation act
        // as wildcards.
        String query = " DELETE " +
                " FROM bible_access_history " +
                " WHERE path LIKE '" + abbreviation + "/%'";
        mDb.noReturnQuery(query);

        query = "UPDATE bible_versions " +
                " SET is_downloaded = 1 " +
                " WHERE abbreviation = '" + abbreviation + "'";
        mDb.noReturnQuery(query);
    }

    // settings stuff
    public void setDataForVersionDelete(String abbreviation)
    {
        // Only the downloaded flag is cleared; the version row and its book rows stay.
        String query = "UPDATE bible_versions " +
                " SET is_downloaded = 0 " +
                " WHERE abbreviation = '" + abbreviation + "'";
        mDb.noReturnQuery(query);

    }

    /* Save theme */
    // This is going to take a hash map value, check to see if the theme in it matches one of the
    // local constants, and if if does save the new value.  If not it will ignore the value and not
    // save it.  This means to add more themes you'll have to add them to the return value for
    // the string array containing all the valid themes
    public void saveThemeFromHashMap(HashMap<String, String> input)
    {
        Iterator theIterator = input.entrySet().iterator();
        while(theIterator.hasNext())
        {
            Map.Entry mapElement = (Map.Entry) theIterator.next();

            // A theme is saved only if validThemes lists it. navcolor is saved only if longer than
            // 5 characters, so "#fff" (4) is ignored and "#ffffff" (7) is saved. Other keys are
            // ignored.
            if (mapElement.getKey().equals("theme") && Arrays.asList(validThemes()).contains(
                    mapElement.getValue())) {
                String theQuery = "UPDATE" +
                        "		config_lookup " +
                        "SET" +
                        "		lookup_value = '" + mapElement.getValue() + "' " +
                        "WHERE" +
                        "		lookup_key = 'theme' ";
                mDb.noReturnQuery(theQuery);
            }
            else if (mapElement.getKey().equals("navcolor") && ((String) mapElement.getValue()).length() > 5)
            {
                String theQuery = "UPDATE" +
                        "		config_lookup " +
                        "SET" +
                        "		lookup_value = '" + AiSTr.dbEscape((String) mapElement.getValue()) + "' " +
                        "WHERE" +
                        "		lookup_key = 'navcolor' ";
                mDb.noReturnQuery(theQuery);
            }
        }
    }

    /* getFontSize */
    // Returns the current size the user has on record for their default font size of the app
    // These values are strings such as size_medium
    public String getFontSize()
    {
        String query = " SELECT lookup_value " +
                " FROM config_lookup " +
                " WHERE lookup_key = 'fontsize' ";
        String[][] results = mDb.query(query);
        String returnValue;
        // The first read creates the row with the default, so later setFontSize UPDATEs have a row
        // to change.
        if (results.length < 1)  // If there isn't a fontsize value present, return size_medium
        {
            query = " INSERT INTO config_lookup " +
                    " (lookup_key,lookup_value) " +
                    " VALUES ('fontsize', 'size_medium') ";
            mDb.noReturnQuery(query);
            returnValue = "size_medium";
        }
        else {
            returnValue = AiSTr.denullifyString(results[0][0]);
        }

        return returnValue;
    }

    /* setFontSize */
    // Sets the current size the user has for their default font size of the app
    public void setFontSize(String input)
    {
        // An UPDATE only, so it relies on getFontSize having created the 'fontsize' row.
        String query = " Update config_lookup " +
                " SET lookup_value = '" + input + "' " +
                " WHERE lookup_key = 'fontsize' ";
        mDb.noReturnQuery(query);
    }

    // sync stuff
    public Integer[] getAppObjectIds()
    {
        String theQuery = "SELECT	" +
                " DISTINCT	meta_value" +
                " FROM       section_content_meta" +
                " WHERE      meta_key = 'externalid'";
        String[][] result = mDb.query(theQuery);
        Integer[] returnValue = new Integer[mDb.mQueryCount];
        for (int i = 0; i < result.length; i++) {
            int currentId = Integer.valueOf(AiSTr.denullifyInt(result[i][0]));
            returnValue[i] = currentId;
        }
        return returnValue;

    }

    // This is the main method for saving
    // app sections data into the local db.
    public void saveSectionsFromHashMap(HashMap<String, String> input) {
        // Save the bulk of the incoming data
        setupOnDeviceSections(input);

        // Now get and save app name data
        String appTitle = input.get("apptitle");
        // On any failure, such as a bad escape sequence, the title is kept as it arrived. When
        // decoding works, HTML entities are also resolved.
        try {
            appTitle = Html.fromHtml(URLDecoder.decode(appTitle, "UTF-8")).toString();
        }
        catch (Exception e){}

        // Now we update the apptitledata
        String query = "UPDATE" +
                "		config_lookup " +
                "SET" +
                "		lookup_value = '" + AiSTr.dbEscape(appTitle) + "' " +
                "WHERE" +
                "		lookup_key = 'apptitle'";
        mDb.noReturnQuery(query);
    }

    public void checkPlaylists()
    {
        String query = "SELECT id FROM ondevice_sections ";
        String[][] results = mDb.query(query);
        String[] sectionIdsLocal = new String[results.length];
        for (int i = 0; i < results.length; i++) {
            sectionIdsLocal[i] = AiSTr.denullifyString(results[i][0]);
        }

        query = "SELECT DISTINCT ondevice_section_id FROM playlist_to_section";
        results = mDb.query(query);
        String[] playlistOnSectionId = new String[results.length];
        for (int i = 0; i < results.length; i++)
            playlistOnSectionId[i] = AiSTr.denullifyString(results[i][0]);

        // Links are compared as strings against the local ids. Any playlist_to_section row whose
        // section no longer exists is deleted.
        for (int i = 0; i < playlistOnSectionId.length; i++)
        {
            boolean isValid = false;
            for (int j = 0; j < sectionIdsLocal.length; j++)
            {
                if (playlistOnSectionId[i].equals(sectionIdsLocal[j]))
                {
                    isValid = true;
                    break;
                }
            }
            if (!isValid)
            {
                query = "DELETE FROM playlist_to_section " +
                        " WHERE ondevice_section_id = " + playlistOnSectionId[i];
                mDb.noReturnQuery(query);
            }
        }
    }
    public void saveLinkData(HashMap<String, String> input)
    {
        // The section is found by the "primaryId" external id and its content is replaced by the
        // "donateurl" value. Nothing changes when no section matches.
        String includedinExId = input.get("primaryId");

        String query = "SELECT id " +
                " FROM ondevice_sections " +
                " WHERE external_id = " + includedinExId;

        String[][] result = mDb.query(query);
        if(result.length > 0)
        {
            int id = AiSTr.denullifyInt(result[0][0]);

            // All content rows of the section are removed, so exactly one remains after the
            // insert.
            query = "DELETE FROM section_content " +
                    " WHERE ondevice_section_id = " + id;
            mDb.noReturnQuery(query);

            query = "INSERT INTO section_content " +
                    " ( ondevice_section_id, content ) " +
                    " VALUES( " + id + ", '" + AiSTr.dbEscape(input.get("donateurl")) + "')";

            mDb.noReturnQuery(query);
        }
    }

    public void saveMetaData(HashMap<String, String> input, String[] metaKeys)
    {
        // Get the external ID we need to work with
        String includedinExId = input.get("includedin");

        // Now determine whether we need to add or update
        String query = "SELECT COUNT(*) " +
                " FROM section_content " +
                " WHERE ondevice_section_id = " +
                " (SELECT id FROM ondevice_sections " +
                "	WHERE external_id = " + includedinExId + ")";
        String[][] result = mDb.query(query);
        // Nothing is saved when the count query returns no row, or below when no section has this
        // external id.
        if (result.length < 1)
            return;
        int count = Integer.valueOf(AiSTr.denullifyInt(result[0][0]));

        // Now we've got the count, let's proceed


        query = "SELECT id FROM ondevice_sections " +
                " WHERE external_id = " + includedinExId;
        result = mDb.query(query);
        int sectionId = 0;
        if(result.length > 0)
            if (result[0][0] != null) {
                sectionId = AiSTr.denullifyInt(result[0][0]);


                // A count of exactly 1 updates that row's meta in place. A count of 0 or more than
                // 1 rebuilds the section so it ends with one content row.
                if (count != 1) { // need to add section content rows

                    // Remove any duplicates.  Only should happen on imports on existing data
                    // where we don't want duplicates.
                    if (count > 1) {
                        query = "SELECT	id " +
                                " FROM	section_content " +
                                " WHERE	ondevice_section_id = " + sectionId;
                        result = mDb.query(query);
                        // Delete all of the dupes
                        for (int i = 0; i < result.length; i++) {
                            // delete the meta first
                            query = "DELETE FROM section_content_meta " +
                                    " WHERE section_content_id = " + result[i][0];
                            mDb.noReturnQuery(query);

                            // Now the section content
                            query = "DELETE FROM section_content " +
                                    " WHERE id = " + result[i][0];
                            mDb.noReturnQuery(query);
                        }
                    }


                    query = "INSERT INTO section_content " +
                            " ( ondevice_section_id )" +
                            " VALUES( " + sectionId + " ) ";
                    mDb.noReturnQuery(query);

                    // Now try to add to our meta table
                    for (int i = 0; i < metaKeys.length; i++) {
                        // The subselect expects the single content row inserted just above to be
                        // the only row for the section.
                        query = "INSERT INTO section_content_meta " +
                                " (section_content_id, meta_key, meta_value) " +
                                " VALUES ( " +
                                " 	(SELECT id FROM section_content WHERE ondevice_section_id = " + sectionId + "), '" + metaKeys[i] + "', '" +
                                AiSTr.dbEscape(input.get(metaKeys[i])) + "')";

                        mDb.noReturnQuery(query);
                    }

                } else  // There is only one row, so update it
                {
                    // UPDATE does not create keys: a key in metaKeys with no existing meta row
                    // stays absent.
                    for (int i = 0; i < metaKeys.length; i++) {
                        query = "UPDATE section_content_meta " +
                                " SET  meta_value = '" + AiSTr.dbEscape(input.get(metaKeys[i])) + "' " +
                                " WHERE meta_key = '" + metaKeys[i] + "'" +
                                " AND section_content_id =  " +
                                " 	(SELECT id FROM section_content WHERE ondevice_section_id = " + sectionId + ")";
                        mDb.noReturnQuery(query);
                    }

                }
            }
    }

    /**
     * All-or-nothing: null is returned when no content row exists at this position or when any
     * requested key has no meta row.
     */
    public HashMap<String, String> getMetaData(int position, String[] keys)
    {
        HashMap<String, String> returnHashMap = new HashMap<>();
        int sectionId = -1;
        String query = "SELECT id FROM section_content " +
                " WHERE ondevice_section_id = " +
                " (SELECT id FROM ondevice_sections " +
                " 	WHERE position_index = " + position + ")";
        String[][] results = mDb.query(query);
        // With several content rows the last one returned is used.
        for (int i = 0; i < results.length; i++)
            sectionId = AiSTr.denullifyInt(results[i][0]);

        // Now get the values
        if (sectionId != -1)
        {
            for (int i = 0; i < keys.length; i++) {
                query = "SELECT meta_value " +
                        " FROM section_content_meta " +
                        " WHERE section_content_id = " + sectionId + " AND " +
                        " meta_key = '" + keys[i] + "'";
                results = mDb.query(query);
                if (results.length < 1)
                    return null;

                returnHashMap.put(keys[i], AiSTr.denullifyString(results[0][0]));


            }
        }
        else
            return null;

        return returnHashMap;

    }
    // sync_utility stuff
    // This method will take all of the incoming sections and make it so they match those in the
    // hashmap it's given.  This will include adding and updating sections
    private void setupOnDeviceSections(HashMap<String, String> input) {
        // The way this method will work at a high level is like so:
        // -Get the local ID's of each section that is currently on the device
        // -Get the local ID's of every section that is contained in the incoming data
        // -add and/or update all sections so everything exists as it should
        // -Introspect  any old data that is on the device but not in the new incoming data, and delete it

        // Get all of the section IDs currently on the device
        Integer[] currentSectionIds = currentSectionIds();

        // Now get the id's in the incoming data
        Integer[] incomingSectionIds = new Integer[input.size()];

        // Prep the input data so we can loop through it
        Integer priority = 0;
        // Counts only keys that split on "_" into exactly two parts with "tag" first. "tag_3"
        // counts, while "tag_3_x" and "title_3" do not.
        int itemCount = 0;
        // This first part makes sure the count is accurate.  The count is the number of incoming
        // objects that are to be analyzed
        Iterator theIterator = input.entrySet().iterator();
        while (theIterator.hasNext()) {
            Map.Entry mapElement = (Map.Entry) theIterator.next();
            String[] compareElement = ((String) mapElement.getKey()).split("_");
            if (compareElement.length == 2)
                if (compareElement[0].equals("tag"))
                    itemCount++;
        }

        // itemCount is raised inside the loop whenever "tag_N" is absent, so gaps in the numbering
        // are stepped over. Example: keys tag_0 and tag_2 give itemCount 2; at priority 1 tag_1 is
        // missing, itemCount becomes 3, and priority 2 is still processed.
        for (priority = 0; priority < itemCount; priority++)
            /*
            This goes through the data and:
            - builds a hashmap key from the data appended with an integer
            - Checks the value belonging to the Hash key with the priority value appended to it.
              If it has a valid value we have valid data and we start processing it and adding
              entries to our total count.  If not then we have a gap in our supposedly
              contiguous (option) list of key value pairs.  We must increment our count then to
              avoid processing bad data
             */
        {
            if (input.get("tag_" + priority) != null) {
                // Save the incoming section data
                HashMap<String, String> saveInput = new HashMap<>();
                saveInput.put("sf_tag", input.get("tag_" + priority));
                saveInput.put("display_label", input.get("title_" + priority));
                saveInput.put("position_index", input.get("priority_" + priority));
                saveInput.put("external_id", input.get("externalid_" + priority));
                saveInput.put("titles_enabled", input.get("titlesenabled_" + priority));
                saveInput.put("layout", input.get("layout_" + priority));
                saveInput.put("parent_id", input.get("parentid_" + priority));
                saveInput.put("image", input.get("image_" + priority));

                // The below items don't come in so we'll add them here
                saveInput.put("ui_location", "1");
                saveInput.put("last_update", input.get("lastsync"));

                // Add the incoming sectionId value to our array of kept values
                Integer externalId = Integer.valueOf(input.get("externalid_" + priority));
                // externalid_N must parse as an integer, otherwise Integer.valueOf throws
                // NumberFormatException and the rest of the sync stops.
                incomingSectionIds[priority] = externalId;

                // These values may be url encoded, so we'll need to try to decode these here...
                try {
                    String saveTitle = URLDecoder.decode(input.get("title_" + priority),
                            "UTF-8");
                    saveInput.put("display_label", saveTitle);
                } catch (Exception e) {
                }

                // The below items don't come in so we'll add them here
                saveInput.put("ui_location", "1");
                saveInput.put("last_update", input.get("lastsync"));

                // Now we need to determine if we need to add the section or update it
                if (externalSectionIdExists(externalId))
                    updateSection(saveInput);
                else
                    addSection(saveInput);

            } else
                itemCount++;
        }

        // Now that this is done we need to check if there are any of the pre-existing ID's that
        // are not in the newest set.  If they are then they should be deleted
        for (Integer theId : currentSectionIds) {
            // A section already on the device is deleted when its external id is absent from this
            // sync. Only its ondevice_sections row is deleted here, by external_id.
            if (!Arrays.asList(incomingSectionIds).contains(theId)) {
                // Build query
                String theQuery = " DELETE FROM ondevice_sections " +
                        " WHERE external_id = " + theId;
                mDb.noReturnQuery(theQuery);
            }
        }

        // Now we will hash the sections info
        new SFBackgroundSync(mApplication).addHash(0, "section");

    }

    /*
    This method takes a hash map of data for a section and adds it to the ondevice_sections
    table.  If it finds the image it also adds that to the ondevice_section_meta table with the
    thumbnailorigin value from the server
     */
    public void addSection(HashMap<String, String> input) {
        String displayLabel = input.get("display_label");
        try {
            displayLabel = URLDecoder.decode(displayLabel, "UTF-8");
        } catch (Exception e) {
        }

        // id is given as NULL so the table assigns it. Each numeric field goes through
        // Integer.valueOf, so a missing or non-numeric value throws before the insert runs.
        String query = "INSERT INTO	ondevice_sections " +
                "				(id, sf_tag, display_label, " +
                "				ui_location, position_index, last_update, " +
                "				external_id, titles_enabled, layout, " +
                "				parent_id ) " +
                "				VALUES " +
                "				( NULL, '" + AiSTr.dbEscape(input.get("sf_tag")) + "', '" +
                AiSTr.dbEscape(displayLabel) + "', " +
                "				1, " + Integer.valueOf(input.get("position_index")) + ", " +
                Integer.valueOf(input.get("last_update")) + ", " +
                "				" + Integer.valueOf(input.get("external_id")) + ", " +
                Integer.valueOf(input.get("titles_enabled")) + ", " +
                Integer.valueOf(input.get("layout")) + ", " +
                "				" + Integer.valueOf(input.get("parent_id")) + ")";
        mDb.query(query);

        // The image step uses this id as the new row's id, and runs only when it is at least 1.
        Integer sectionId = mDb.getLastIdFromTable("ondevice_sections");

        // Now get the image url and add it to the section meta
        if (sectionId >= 1){
            String imageUrl = input.get("image");

            try {
                imageUrl = URLDecoder.decode(imageUrl, "UTF-8");
            } catch (Exception e) {}

            replaceSectionImage(sectionId, imageUrl);
        }
    }

    /* updateSection */
    /* the below method updates the local ondevice_section table with the passed data.  it looks
    for the section id first, then updates the data.
     */
    public void updateSection(HashMap<String, String> input) {
        // Get the local id of the section
        Integer sectionId = 0;
        String theQuery = "SELECT id " +
                " FROM ondevice_sections " +
                " WHERE external_id = " + Integer.valueOf(input.get("external_id"));

        // The local id is found by external id. If several rows match, the last one wins; 0 means
        // none matched and nothing is updated.
        String[][] result = mDb.query(theQuery);
        for (int i = 0; i < result.length; i++)
            sectionId = AiSTr.denullifyInt(result[i][0]);

        // Make sure we've got an accurate external id
        if (sectionId >= 1) {
            String displayLabel = input.get("display_label");
            try {
                displayLabel = URLDecoder.decode(displayLabel, "UTF-8");
            } catch (Exception e) {
            }
            theQuery = "UPDATE" +
                    "		ondevice_sections " +
                    "SET" +
                    "		sf_tag = '" + AiSTr.dbEscape(input.get("sf_tag")) + "', " +
                    "		display_label = '" + AiSTr.dbEscape(displayLabel) + "', " +
                    "		ui_location = 1, " +
                    "			position_index = " + Integer.valueOf(input.get("position_index")) + ", " +
                    "		last_update = " + Integer.valueOf(input.get("last_update")) + ", " +
                    "		external_id = " + Integer.valueOf(input.get("external_id")) + ", " +
                    "			titles_enabled = " + Integer.valueOf(input.get("titles_enabled")) + ", " +
                    "		layout = " + Integer.valueOf(input.get("layout")) + ", " +
                    "		parent_id = " + Integer.valueOf(input.get("parent_id")) +
                    " WHERE" +
                    "		id = " + sectionId;
            mDb.noReturnQuery(theQuery);


            String imageUrlLocal = "";
            theQuery = "SELECT meta_value " +
                    " FROM ondevice_section_meta " +
                    " WHERE ondevice_section_data_id = " + sectionId +
                    " AND meta_key = 'thumbnailorigin'";
            result = mDb.query(theQuery);
            for (int i = 0; i < result.length; i++)
                imageUrlLocal = AiSTr.denullifyString(result[i][0]);

            String imageUrlServer = input.get("image");

            // Both urls are decoded before comparing, so an encoded and a plain form of the same
            // url count as equal. With no stored origin the local value is "", and an empty server
            // url then matches it.
            try {
                imageUrlLocal = URLDecoder.decode(imageUrlLocal, "UTF-8");
                imageUrlServer = URLDecoder.decode(imageUrlServer, "UTF-8");
            } catch (Exception e) {}

            // Now compare the url of both the local and incoming data

            if (!imageUrlLocal.equals(imageUrlServer))
                replaceSectionImage(sectionId, imageUrlServer);

        }

    }

    /*
    This method replaces any old image and adds the new image
     */
    public void replaceSectionImage(Integer sectionId, String url) {
        // We start by purging the old section data
        String theQuery = "DELETE FROM ondevice_section_meta " +
                " WHERE ondevice_section_data_id = " + sectionId;
        mDb.noReturnQuery(theQuery);

        try {
            url = URLDecoder.decode(url, "UTF-8");
        } catch (Exception e) {
        }

        // We add a default row first.  Even if it fails this will guarantee we have a row to refer
        // to when we try to go for the image file!!
        theQuery = "INSERT INTO ondevice_section_meta " +
                " (ondevice_section_data_id, meta_key, meta_value)" +
                " VALUES("
                + sectionId + ", 'thumbnail', '')";
        mDb.noReturnQuery(theQuery);

        theQuery = "INSERT INTO ondevice_section_meta " +
                " (ondevice_section_data_id, meta_key, meta_value)" +
                " VALUES("
                + sectionId + ", 'thumbnailorigin', '" + AiSTr.dbEscape(url) + "')";
        mDb.noReturnQuery(theQuery);

        // Now tr to get the image file...
        if (url.length() > 0) {
            SFCustomDownload dl = new SFCustomDownload();
            String savedFile = "";
            try {
                savedFile = dl.downloadFile(url);

            } catch (Exception e) {
                Log.e("PROBLEM", "Something happened trying to get this: " + url);
            }

            // Now let's update the row
            theQuery = "UPDATE ondevice_section_meta " +
                    " SET meta_value = '" + AiSTr.dbEscape(savedFile) + "'" +
                    " WHERE ondevice_section_data_id = " + sectionId +
                    " AND  meta_key = 'thumbnail'";

            mDb.noReturnQuery(theQuery);
        }
    }

    /* currentSectionIds */
    /* this method simply returns the values of all the external id's in the table
     */
    public Integer[] currentSectionIds() {
        String theQuery = "SELECT external_id " +
                " FROM ondevice_sections";
        String[][] result = mDb.query(theQuery);
        // Holds external ids, not local ids.
        Integer[] returnValue = new Integer[mDb.mQueryCount];
        for (int i = 0; i < result.length; i++) {
            int currentId = Integer.valueOf(AiSTr.denullifyInt(result[i][0]));
            returnValue[i] = currentId;
        }
        return returnValue;
    }

    /* externalSectionIdExists */
    /* This method returns true if the section represented by the incoming id already exists
       in our database and false if it does not.  This is done by checking the db for the section
       external id.
     */
    public boolean externalSectionIdExists(Integer externalId) {
        // Default return value
        boolean returnValue = false;

        // Construct query
        String theQuery = "SELECT	COUNT(*) AS count " +
                " FROM ondevice_sections " +
                " WHERE external_id = " + externalId;
        String[][] result = mDb.query(theQuery);
        for (int i = 0; i < result.length; i++) {
            int count = Integer.valueOf(AiSTr.denullifyInt(result[i][0]));
            // True when at least one section carries this external id.
            if (count > 0)
                returnValue = true;
        }

        return returnValue;
    }

    /* deleteAllDatabaseData
    Removes all data from the local tables
     */
    public void deleteAllDatabaseData() {
        // Start with Lookup data we need to query again on sync_utility
        String query = "DELETE FROM config_lookup";
        // Bible tables and bible_access_history are not cleared. Clearing config_lookup means the
        // UPDATE-only setters do nothing until their keys are inserted again.
        mDb.noReturnQuery(query);

        query = "DELETE FROM ondevice_section_meta";
        mDb.noReturnQuery(query);
        query = "DELETE FROM ondevice_sections";
        mDb.noReturnQuery(query);
        query = "DELETE FROM section_content";
        mDb.noReturnQuery(query);
        query = "DELETE FROM section_content_meta";
        mDb.noReturnQuery(query);
        query = "DELETE FROM sync_objects";
        mDb.noReturnQuery(query);
        query = "DELETE FROM playlist_to_section";
        mDb.noReturnQuery(query);
        query = "DELETE FROM post_to_section";
        mDb.noReturnQuery(query);
        query = "DELETE FROM sermon_to_playlist";
        mDb.noReturnQuery(query);

    }

    /**
     * This is the whole accepted list for saveThemeFromHashMap; a new theme must be added here to
     * be storable.
     */
    public String[] validThemes() {
        String[] returnValue = {"inspire"};
        return returnValue;
    }


    // Hash values stuff follows here

    /**
     * saveSyncTime
     * This just saves the current time to the sync data
     */


    public static void saveSyncTime()
    {
        // Each static helper fetches its own database handle from the application. Like the UPDATE
        // below, it needs a 'last_sync' row to exist.
        AiDb db = SFApplication.getInstance().getDb();

        String theQuery = "UPDATE " +
                "    config_lookup " +
                "SET " +
                "  	lookup_value = '" + String.valueOf(SFUtil.currentTimestamp()) + "'" +
                " WHERE " +
                "  lookup_key = 'last_sync'";
        db.noReturnQuery(theQuery);
    }

    public static void saveSyncTime(int input)
    {
        AiDb db = SFApplication.getInstance().getDb();

        String theQuery = "UPDATE " +
                "    config_lookup " +
                "SET " +
                "  	lookup_value = '" + String.valueOf(input) + "'" +
                " WHERE " +
                "  lookup_key = 'last_sync'";
        db.noReturnQuery(theQuery);
    }

    /*
    changeExternalId
    * This method is used to change an id of a remote object when we need to replace a temp id with
    * a new remote id
    * */
    public static void changeExternalId(String tempId, String newId)
    {
        // Every 'externalid' meta row holding tempId is changed, across all content.
        AiDb db = SFApplication.getInstance().getDb();
        String theQuery = "UPDATE section_content_meta " +
                "SET meta_value = '" + newId + "'" +
                " WHERE meta_key = 'externalid' AND meta_value = '" + tempId + "'";
        db.noReturnQuery(theQuery);
    }

    /* recordDemoDataRearranged
    * This method is used as it's name suggests to record that we have rearranged the content ID's
    * within the database.  The flag is only added if it isn't already there.
    * */
    public static void recordDemoDataRearranged()
    {
        AiDb db = SFApplication.getInstance().getDb();
        String theQuery = "SELECT COUNT(*) as count FROM config_lookup WHERE" +
                " lookup_key = 'demoidsrearranged'";
        String[][] result = db.query(theQuery);
        Integer[] integers = new Integer[db.mQueryCount];
        int count = 0;
        for (int i = 0; i < result.length; i++)
            count = Integer.valueOf(AiSTr.denullifyInt(result[i][0]));

        // The flag row is inserted once; repeated calls add nothing.
        if (count < 1)
        {
            theQuery = "INSERT INTO config_lookup ( lookup_key, lookup_value ) VALUES" +
                    "	( 'demoidsrearranged', '1' )";
            db.noReturnQuery(theQuery);
        }

    }

    public String getLinkStringToHash(int externalId)
    {
        String returnValue = "";

        // Build query
        String theQuery = "SELECT    " +
                " content " +
                " FROM      section_content " +
                " WHERE     ondevice_section_id = " +
                " (" + "SELECT id FROM ondevice_sections WHERE external_id = " + externalId + ")";
        String[][] result = mDb.query(theQuery);
        if (result.length > 0)
            returnValue = AiSTr.denullifyString(result[0][0]) + externalId;

        return returnValue;
    }

    public String getConnectStringToHash(int externalId)
    {
        String returnValue= "";

        // Build query
        String theQuery = "SELECT    " +
                " meta_key, meta_value" +
                " FROM      section_content_meta" +
                " WHERE     section_content_id = " +
                " (" + "SELECT id FROM section_content WHERE ondevice_section_id = " +
                "	(SELECT id FROM ondevice_sections WHERE external_id = " + externalId + "))";
        String[][] result = mDb.query(theQuery);
        if (result.length > 0)
        {
            HashMap<String, String> map = new HashMap<>();
            for (int i=0; i < result.length; i++)
                map.put(AiSTr.denullifyString(result[i][0]), AiSTr.denullifyString(result[i][1]));

            // A missing key becomes the text "null" in the concatenation. Example: with only email
            // "a@b" and externalId 5 this is "a@bnullnullnullnull5".
            returnValue = map.get("email") + map.get("phone") +
                    map.get("facebook") + map.get("twitter") +
                    map.get("content") + externalId;
        }

        return returnValue;
    }



    public String getLocationStringToHash(int externalId)
    {
        String returnValue = "";

        // Build query
        String theQuery = "SELECT    " +
                " meta_key, meta_value" +
                " FROM      section_content_meta" +
                " WHERE     section_content_id = " +
                " (" + "SELECT id FROM section_content WHERE ondevice_section_id = " +
                "	(SELECT id FROM ondevice_sections WHERE external_id = " + externalId + "))";
        String[][] result = mDb.query(theQuery);
        if (result.length > 0)
        {
            HashMap<String, String> map = new HashMap<>();
            for (int i=0; i < result.length; i++)
                map.put(AiSTr.denullifyString(result[i][0]), AiSTr.denullifyString(result[i][1]));

            // As above, missing keys appear as "null", and externalId is always last. Example: "1
            // Main" + "Town" + "ST" + "12345" + 7 gives "1 MainTownST123457".
            returnValue = map.get("address") + map.get("city") +
                    map.get("state") + map.get("zip") + externalId;
        }

        return returnValue;
    }

    public String getStreamStringToHash(int externalId)
    {
        String returnValue = "";

        // Build query
        String theQuery = "SELECT    " +
                " meta_key, meta_value" +
                " FROM      section_content_meta" +
                " WHERE     section_content_id = " +
                " (" + "SELECT id FROM section_content WHERE ondevice_section_id = " +
                "	(SELECT id FROM ondevice_sections WHERE external_id = " + externalId + "))";
        String[][] result = mDb.query(theQuery);
        if (result.length > 0)
        {
            HashMap<String, String> map = new HashMap<>();
            for (int i=0; i < result.length; i++)
                map.put(AiSTr.denullifyString(result[i][0]), AiSTr.denullifyString(result[i][1]));

            returnValue = "";
            // Unlike the link, connect and location strings, externalId is not appended here.
            // Missing keys appear as "null".
            String[] keys = { "streamid", "includedIn", "type", "content", "url" };
            for (int i = 0; i < keys.length; i++) {
                returnValue += map.get(keys[i]);
            }
        }

        return returnValue;
    }

    /*
    This method will check the type of imcoming object, grab the raw data needed to make a string
    to hash out of it, concatenate it together and then return it to the calling immediate caller.
    This immediate caller is not intended to be the calling method.  The point of this method is to
    be a code reduction piece.  It's not efficient for us to do SQL in multiple places so we're isolating
    that to here and we'll have the table data concatenation that's needed for each type to be here
    too.
    * */
    public String getStringToHash(int syncObjectId, String objectType)
    {
        String returnValue = "";

        String theQuery;


        if (objectType.equals("theme"))
        {
            theQuery = "SELECT    " +
                    " lookup_value" +
                    " FROM      config_lookup" +
                    " WHERE     lookup_key = 'navcolor' ";
            returnValue = AiSTr.denullifyString(mDb.query(theQuery)[0][0].trim());
        }
        else if (objectType.equals("section"))
        {
            theQuery = "SELECT    " +
                    " id, position_index, display_label, layout, parent_id, external_id, sf_tag, titles_enabled" +
                    " FROM      ondevice_sections" +
                    "			ORDER BY position_index";
            String[][] result = mDb.query(theQuery);
            for (int i=0; i < result.length; i++) {
                String imgUrl = "";
                // Get section values
                int sectionId = AiSTr.denullifyInt(result[i][0]);
                int position = AiSTr.denullifyInt(result[i][1]);
                String label = AiSTr.denullifyString(result[i][2]);
                int layout = AiSTr.denullifyInt(result[i][3]);
                int parentId = AiSTr.denullifyInt(result[i][4]);
                int externalId = AiSTr.denullifyInt(result[i][5]);
                String sfTag = AiSTr.denullifyString(result[i][6]);
                int titlesEnabled = AiSTr.denullifyInt(result[i][7]);

                // Get the image data
                theQuery = "SELECT 	meta_value " +
                        "FROM 		ondevice_section_meta " +
                        "WHERE 		meta_key = 'thumbnailorigin' AND " +
                        "			ondevice_section_data_id = " + sectionId;
                // The section hash concatenates each section's fields with no separators, in
                // position_index order. Reordering sections, or changing any field or image
                // origin, changes the hash.
                String[][] imgResult = mDb.query(theQuery);
                for (int j = 0; j < imgResult.length; j++)
                    imgUrl = AiSTr.denullifyString(imgResult[0][0]);

                returnValue += position + label + layout + parentId + externalId + sfTag +
                        titlesEnabled + imgUrl;

            }
        }
        else if (objectType.equals("inbox"))
        {
            // The inbox is hashed separately in saveInboxHash()
        }
        else // Treat normal
        {

            // Prep some key things we're going to add
            int sectionContentId = 0;
            String inCond = "";

            // Get our keys
            ArrayList<String> keys = getHashFieldMap(objectType);

            // Prepare our containers for data
            HashMap<String, String> values = new HashMap<>(); // Container for incoming data

            // Get the section content ID from the external ID
            theQuery = "SELECT    " +
                    " section_content_id" +
                    " FROM      section_content_meta" +
                    " WHERE     meta_key = 'externalid' AND" +
                    "			meta_value = " +
                    "'" +
                    syncObjectId +
                    "'";
            String[][] result = mDb.query(theQuery);
            for (int i = 0; i < result.length; i++)
                sectionContentId = AiSTr.denullifyInt(result[i][0]);

            // Build the longer key list for queries
            for (int i = 1; i < keys.size(); i++) {
                String key = keys.get(i);
                inCond += "'" + key + "'";
                if (i + 1 != keys.size()) inCond += ", ";
            }

            // Get data from section_content table
            if (objectType.equals("location") || objectType.equals("connect"))
            {
                if(objectType.equals("location"))
                {

                }

                // The point of this is to put the street address into the return value so we have that
                // there.
                theQuery = "SELECT meta_value " +
                        "FROM section_content_meta " +
                        " WHERE section_content_id = " + sectionContentId + " AND" +
                        " meta_key = '" + keys.get(0 ) + "'";
                result = mDb.query(theQuery);
                for (int i = 0; i < result.length; i++)
                {
                    String rawReturnValue = AiSTr.denullifyString(result[i][0]);
                    returnValue += rawReturnValue.trim();
                }
            }
            else
            {
                theQuery = "SELECT " +
                        "    content" +
                        " FROM " +
                        " section_content" +
                        " WHERE" +
                        " id = " + sectionContentId;
                result = mDb.query(theQuery);

                // Add each value to the output
                for (int i = 0; i < result.length; i++) {

                    String rawReturnValue = AiSTr.denullifyString(result[i][0]);
                    returnValue += rawReturnValue.trim();
                }
            }

            // Get the data for the section content
            theQuery = "SELECT     " +
                    "meta_key, meta_value" +
                    " FROM       section_content_meta" +
                    " WHERE      section_content_id = " + sectionContentId +
                    " AND " +
                    "			meta_key IN ( " + inCond + " ) ";
            result = mDb.query(theQuery);

            // Prepare the database return values for manipulation
            for (int j = 0; j < result.length; j++)
                values.put(AiSTr.denullifyString(result[j][0]), AiSTr.denullifyString(result[j][1]));

            // Loop through the hash map metadata by name so we add the values in the right order
            // to the output value
            for (int i = 1; i < keys.size(); i++) {
                // First look up what field name we're looking for
                String key = keys.get(i);


                // If our return value has this value then we concatenate it into our string
                if (values.get(key) != null) {
                    String rawReturnValue = values.get(key);
                    // add field to hash output
                    returnValue += rawReturnValue.trim();
                }
            }
        }


        return returnValue;
    }

    public ArrayList<String> getHashFieldMap(String objectType)
    {
        // The order of each list is part of the hash: getStringToHash treats entry 0 on its own
        // and appends the rest in this order. An unknown type gets an empty list.
        ArrayList<String> returnValue = new ArrayList<>();

        if (objectType.equals("post") || objectType.equals("newsletter"))
        {
            String[] values = { "title", "content", "postdate", "thumbnailorigin", "includedin" };
            returnValue.addAll(Arrays.asList(values));
        }
        else if (objectType.equals("sermon"))
        {
            String[] values = { "title", "description", "sermondate", "seriestitle", "preacher",
                    "audiourl", "notesurl", "videourl", "isdownloadable" };
            returnValue.addAll(Arrays.asList(values));
        }
        else if (objectType.equals("playlist"))
        {
            String[] values = { "title", "preacher", "thumbnailorigin", "includedIn" };
            returnValue.addAll(Arrays.asList(values));
        }
        else if (objectType.equals("connect"))
        {
            String[] values = { "email", "phone", "facebook", "twitter", "content", "includedin" };
            returnValue.addAll(Arrays.asList(values));
        }
        else if (objectType.equals("location"))
        {
            String[] values = { "address", "city", "state", "zip" };
            returnValue.addAll(Arrays.asList(values));
        }
        else if (objectType.equals("donate"))
        {
            String[] values = { "donateurl", "includedin" };
            returnValue.addAll(Arrays.asList(values));
        }

        return returnValue;
    }

    public void hashImage(int externalId)
    {
        new SFUtil();
        String returnValue = getPathOfImageToHash(externalId);

        // Nothing is hashed when the content has no thumbnail. The file is read from
        // appfiles/custom under the app files directory.
        if (!returnValue.equals("")) {

            try {
                // Should make a sharedinstance method to get files path
                String path = SFApplication.getInstance().getFilesDir() + "/appfiles/custom/" + returnValue;
                returnValue = SFUtil.md5HashOfPath(path);
                addHashData(externalId, returnValue, "image");

            } catch (Exception e) {
                e.printStackTrace();
                Log.e("error", "ERROR hashing image ");
            }
        }
    }

    public String getPathOfImageToHash(int externalId)
    {
        String returnValue = "";
        String theQuery = "SELECT	meta_value " +
                "FROM	section_content_meta " +
                "WHERE	meta_key = 'thumbnail' AND " +
                "		section_content_id = " +
                "		(SELECT section_content_id " +
                "		FROM	section_content_meta " +
                "		WHERE	meta_key = 'externalid' AND meta_value = " + externalId + ")";
        String[][] rawReturnValue = mDb.query(theQuery);

        // "" when no thumbnail row exists.
        if (rawReturnValue.length < 1)
            return returnValue;

        return AiSTr.denullifyString(rawReturnValue[0][0]);
    }

    public int getExternalIdById(int id)
    {

        int returnValue = -1;

        String query = "SELECT meta_value " +
                " FROM section_content_meta" +
                " WHERE meta_key = externalid " +
                " AND section_content_id = " + id;

        return returnValue;
    }


    public String getTagById(int id)
    {
        AiDb db = SFApplication.getInstance().getDb();

        String query = "SELECT sf_tag " +
                " FROM ondevice_sections " +
                " WHERE id = (SELECT ondevice_section_id FROM section_content WHERE id = " +
                id +") ";

        String[][] results = db.query(query);

        return results[0][0];
    }

    public void firstTimeAddHashes(ArrayList allObjectsHashData)
    {
        for (int i = 0; i < allObjectsHashData.size(); i++)
        {
            String[] syncMetaData = (String[]) allObjectsHashData.get(i);
            String theId = syncMetaData[0];
            String theHashValue = syncMetaData[1];
            String theType = syncMetaData[2];

            if (theType.equals("contact") && theType.equals("location") && !theType.equals("donate"))
            {
            }
        }
    }

    public void addHashData(int syncObjectId, String hashValue, String objectType)
    {
        AiDb db = SFApplication.getInstance().getDb();

        // Does this go to theme, or section, or the rest?
        String query;
        // Theme and section hashes are single rows with sync_object_id 0, and section is stored
        // under the plural type "sections".
        if (objectType.equals("theme") || objectType.equals("section")) {
            if (objectType.equals("section"))
                objectType = "sections";


            // Have to see if the entry needs to be added or updated
            if (SFApplication.getInstance().isHashTableEmpty) {
                query = "INSERT INTO sync_objects " +
                        "( sync_object_id, hash_value, object_type ) " +
                        "VALUES ( 0, '" + hashValue + "', '" + objectType + "')";

            } else {
                query = "UPDATE	sync_objects " +
                        "SET hash_value = '" + hashValue + "' " +
                        "WHERE object_type = '" + objectType + "'";
            }
        }
        else
        {
            // Every other type is keyed on the pair (sync_object_id, object_type). An existing
            // pair is updated, otherwise a row is inserted.
            query = "SELECT	COUNT(*) AS count " +
                    "FROM sync_objects " +
                    "WHERE sync_object_id = " + syncObjectId + " AND object_type = '" + objectType + "'";
            String[][] result = db.query(query);
            int count = AiSTr.denullifyInt(result[0][0]);

            if (count > 0)
            {
                query = "UPDATE	sync_objects " +
                        "SET hash_value = '" + hashValue + "' " +
                        "WHERE sync_object_id = " + syncObjectId + " AND object_type = '" + objectType + "' ";

            }
            else
            {
                query = "INSERT INTO sync_objects " +
                "(sync_object_id, hash_value, object_type) " +
                "VALUES	( " + syncObjectId + ", " +
                "'" + hashValue + "', " +
                "'" + objectType + "' )";
            }
        }

        mDb.noReturnQuery(query);
    }

    /**
     * Deletes rows of every object_type that share this id, not only one type.
     */
    public void removeHashData(int syncObjectId)
    {
        AiDb db = SFApplication.getInstance().getDb();

        String query = "DELETE FROM	sync_objects WHERE sync_object_id = " + syncObjectId;

        db.noReturnQuery(query);
    }

    // detail section fragment stuff
    public int getParentId(int externalID)  {

        // Expects content with this external id; only the first row is read.
        String theQuery = " SELECT parent_id FROM section_content WHERE id = " +
                "	( SELECT section_content_id " +
                "	FROM section_content_meta " +
                "	WHERE meta_key = 'externalid' " +
                "	AND meta_value = " + externalID + " )";

        String[][] results = mDb.query(theQuery);
        return AiSTr.denullifyInt(results[0][0]);
    }

    public int getLayout(int position) {
        int returnValue;
        String theQuery = "Select layout " +
                "From ondevice_sections  " +
                "WHERE position_index = " + position;
        String[][] results = mApplication.getDb().query(theQuery);
        returnValue = AiSTr.denullifyInt(results[0][0]);
        return returnValue;
    }

    public boolean getIsTitleEnabled(int position) {
        boolean returnValue = true;
        String theQuery = "Select titles_enabled " +
                "From ondevice_sections  " +
                "WHERE position_index = " + position;
        String[][] results = mApplication.getDb().query(theQuery);
        // Titles count as enabled when no section sits at this position.
        if (results.length > 0)
            returnValue = AiSTr.dbToBool(AiSTr.stringToInt(results[0][0]));
        return returnValue;
    }

    public String getPostContentByExternalId(String externalId) {
        String theQuery = "Select meta_value  " +
                "From section_content_meta  " +
                "WHERE meta_key = 'content'  " +
                "AND section_content_id IN ";
        theQuery += "	(SELECT section_content_id ";
        theQuery += "	FROM section_content_meta ";
        theQuery += "	WHERE meta_key = 'externalid' ";
        theQuery += "	AND meta_value = '" + externalId + "')";
        String[][] results = mDb.query(theQuery);

        String returnValue = results.length > 0 ? AiSTr.denullifyString(results[0][0]) : "";

        // Truncate the value to 100 characters to display in the view
        if (returnValue.length() > 100)
            returnValue = returnValue.substring(0, 100);

        return returnValue;
    }

    public String getSermonDescriptionByExternalId(String externalId) {

        String theQuery = "Select meta_value  " +
                "From section_content_meta  " +
                "WHERE meta_key = 'description'  " +
                "AND section_content_id IN ";
        theQuery += "	(SELECT section_content_id ";
        theQuery += "	FROM section_content_meta ";
        theQuery += "	WHERE meta_key = 'externalid' ";
        theQuery += "	AND meta_value = '" + externalId + "')";
        String[][] results = mDb.query(theQuery);

        String returnValue = results.length > 0 ?  AiSTr.denullifyString(results[0][0]) : "";


        // Truncate the value to 100 characters to display in the view
        if (returnValue.length() > 100)
            returnValue = returnValue.substring(0, 100);

        return returnValue;
    }


    // Used when a detail section is a post
    public int getParentPositionForPostSectionId(int sectionId) {

        int returnValue = -1;
        String theQuery = "SELECT position_index " +
                " FROM ondevice_sections " +
                " WHERE id IN ";
        theQuery += "	(SELECT ondevice_section_id ";
        theQuery += "	FROM post_to_section ";
        theQuery += "	WHERE post_section_content_id = " + sectionId + ")";
        String[][] results = mDb.query(theQuery);

        // -1 when the post is linked to no section.
        if (results.length > 0)
            returnValue = AiSTr.denullifyInt(results[0][0]);

        return returnValue;
    }

    public int getParentPositionForPlaylistSectionId(int sectionId) {

        int returnValue = -1;
        String theQuery = "SELECT position_index " +
                " FROM ondevice_sections " +
                " WHERE id = ";
        theQuery += "	(SELECT ondevice_section_id ";
        theQuery += "	FROM playlist_to_section ";
        theQuery += "	WHERE playlist_section_content_id = " + sectionId + ")";
        String[][] results = mDb.query(theQuery);

        // -1 when the playlist is linked to no section.
        if (results.length > 0)
            returnValue = AiSTr.denullifyInt(results[0][0]);

        return returnValue;
    }

    public int getPostSectionIdByExternalId(int externalId) {

        int returnValue = -1;
        String theQuery = "SELECT post_section_content_id " +
                " FROM post_to_section " +
                " WHERE post_section_content_id IN ";
        theQuery += "	(SELECT section_content_id ";
        theQuery += "	FROM section_content_meta ";
        theQuery += "	WHERE meta_key = 'externalid' ";
        theQuery += "	AND meta_value = '" + externalId + "')";
        String[][] results = mDb.query(theQuery);

        if (results.length > 0)
            returnValue = AiSTr.denullifyInt(results[0][0]);

        return returnValue;
    }

    public int getPlaylistSectionIdBySermonExternalId(int externalId) {

        int returnValue = -1;
        String theQuery = "SELECT playlist_section_content_id " +
                " FROM sermon_to_playlist " +
                " WHERE sermon_section_content_id IN ";
        theQuery += "	(SELECT section_content_id ";
        theQuery += "	FROM section_content_meta ";
        theQuery += "	WHERE meta_key = 'externalid' ";
        theQuery += "	AND meta_value = '" + externalId + "')";
        String[][] results = mDb.query(theQuery);

        if (results.length > 0)
            returnValue = AiSTr.denullifyInt(results[0][0]);

        return returnValue;
    }


    /* getInboxSectionId
    This is a convenience method to ge the section id for the inbox
     */
    public int getInboxSectionId() {
        int returnValue = -1;

        String theQuery = "SELECT id " +
                " FROM ondevice_sections " +
                " WHERE sf_tag = 'inbox' ";
        String[][] results = mDb.query(theQuery);
        // -1 when there is no inbox section.
        if (results.length > 0)
            returnValue = AiSTr.denullifyInt(results[0][0]);

        return returnValue;
    }

    /* getTitlesEnabledByPlaylistId
    This is a convenience method to get value of trues_enabled for a particular given section when
     only the playlist content id is known
     */
    public boolean getTitlesEnabledByPlaylistId(int playlistID) {
        // Titles count as enabled when the playlist is linked to no section.
        boolean returnValue = true; // Default is titles enabled
        String theQuery = "SELECT titles_enabled " +
                " FROM ondevice_sections " +
                " WHERE id IN ";
        theQuery += "	(SELECT ondevice_section_id ";
        theQuery += "	FROM playlist_to_section ";
        theQuery += "	WHERE playlist_section_content_id = " + playlistID + " )";
        String[][] results = mDb.query(theQuery);
        if (results.length > 0)
            returnValue = AiSTr.dbToBool(AiSTr.stringToInt(results[0][0]));

        return returnValue;
    }

    /* saveInboxItems
    This takes all of new incoming objectids and adds thm to the database
     */
    public void saveInboxItems(ArrayList<HashMap<String, String>> input) {
        // Get our target section id
        int targetOndeviceSectionId = getInboxSectionId();

        // Get the notification ids potentially on device
        getNotificationSectionIds(targetOndeviceSectionId);

        // An item counts as already present when its postdate (as position_index) and title (as
        // content) both match an existing row.
        for (int i = 0; i < input.size(); i++) {
            // Obviously create a quick helper var
            HashMap<String, String> data = input.get(i);

            // now pull out the individual pieces of data
            String externalid = AiSTr.denullifyString(data.get("externalid"));
            String postdate = AiSTr.denullifyString(data.get("postdate"));
            String payload = AiSTr.denullifyString(data.get("payload"));
            String title = AiSTr.denullifyString(data.get("title"));
            String image = AiSTr.denullifyString(data.get("image"));
            String objecttype = AiSTr.denullifyString(data.get("objecttype"));

            String[] keys = {"objecttype", "payload", "postdate", "image", "externalid"};
            String[] values = new String[5];
            values[0] = objecttype;
            values[1] = payload;
            values[2] = postdate;
            values[3] = image;
            values[4] = externalid;


            // Check to see if this datapoint already exists in our db
            String theQuery = "SELECT id " +
                    " FROM section_content " +
                    " WHERE position_index = " + AiSTr.stringToInt(postdate) +
                    "	AND	content = '" + AiSTr.dbEscape(title) + "'";
            String[][] results = mDb.query(theQuery);


            // Only add it if it isn't there yet
            if (results.length == 0) {
                // Get a new sectioncontent id
                int id = mDb.insertBlank("section_content", "id");

                // Put the rest of the section data in it
                theQuery = "UPDATE section_content " +
                        " SET " +
                        "	ondevice_section_id = " + targetOndeviceSectionId + ", " +
                        "		parent_id = 0, " +
                        "		position_index = " + AiSTr.stringToInt(postdate) + ", " +
                        "		content = '" + AiSTr.dbEscape(title) + "', " +
                        "		last_update = " + SFUtil.currentTimestamp() +
                        "  WHERE id = " + id;
                mDb.noReturnQuery(theQuery);

                // Finally add the meta data
                for (int j = 0; j < keys.length; j++) {
                    theQuery = "INSERT INTO " +
                            " section_content_meta " +
                            " (section_content_id, meta_key, meta_value) " +
                            " VALUES (" + id + ", '" + keys[j] + "', '" + AiSTr.dbEscape(values[j]) + "')";
                    mDb.noReturnQuery(theQuery);
                }
            }
        }
    }

    public Integer[] getNotificationSectionIds(int targetOndeviceSectionId) {
        String theQuery = "SELECT id " +
                " FROM section_content " +
                " WHERE ondevice_section_id = " + targetOndeviceSectionId;
        String[][] results = mDb.query(theQuery);
        Integer[] returnValue = new Integer[results.length];
        for (int i = 0; i < results.length; i++)
            returnValue[i] = AiSTr.denullifyInt(results[i][0]);

        return returnValue;
    }

    public void processInbox(ArrayList<HashMap<String, String>> input) {
        // Here's an easy way to do this:
        // Get the inbox section
        // Remove any content it has
        // Insert the new inbox items
        // Now go back through the section and hash the data

        // Find the section
        Integer sectionId = 0;
        // The inbox is rebuilt in full: old rows are removed, then the input is inserted. With
        // several inbox sections the last id returned is used.
        String theQuery = "SELECT id " +
                " FROM ondevice_sections " +
                " WHERE sf_tag = 'inbox'";
        String[][] results = mDb.query(theQuery);
        for (int i = 0; i < results.length; i++)
            sectionId = AiSTr.denullifyInt(results[i][0]);

        // Now purge the contents of that section
        theQuery = "SELECT	id " +
                " FROM	section_content " +
                " WHERE	ondevice_section_id = " + sectionId;
        results = mDb.query(theQuery);
        for (int i = 0; i < results.length; i++) {
            Integer id = AiSTr.denullifyInt(results[i][0]);
            // Meta is removed before its content row while the id is still in hand.
            theQuery = "DELETE FROM section_content_meta " +
                    " WHERE section_content_id = " + id;
            mDb.noReturnQuery(theQuery);

            theQuery = "DELETE FROM section_content " +
                    " WHERE id = " + id;
            mDb.noReturnQuery(theQuery);
        }

        // Now we insert the new data into the database
        ArrayList<String> queries = new ArrayList<>();

        // Preare section_content rows
        for (int i = 0; i < input.size(); i++) {
            HashMap<String, String> object = input.get(i);
            theQuery = "INSERT INTO	section_content " +
                    "				(id, ondevice_section_id, parent_id, position_index, content, last_update) VALUES" +
                    "			(NULL, " + sectionId + ", 0, " +
                    "				" + Integer.valueOf(object.get("postdate")) + ", " +
                    "				'" + AiSTr.dbEscape(object.get("title")) + "', " +
                    "				" + Integer.valueOf(object.get("postdate")) + ")";


            mDb.noReturnQuery(theQuery);

            // get the section content id
            Integer sectionContentId = mDb.getLastIdFromTable("section_content");

            // insert meta;
            queries.add("INSERT INTO section_content_meta (section_content_id, meta_key, meta_value) " +
                    "VALUES (" + sectionContentId + ", 'objecttype', '" + AiSTr.dbEscape(object.get("objecttype")) + "')");
            queries.add("INSERT INTO section_content_meta (section_content_id, meta_key, meta_value) " +
                    "VALUES (" + sectionContentId + ", 'payload', '" + AiSTr.dbEscape(object.get("payload")) + "')");
            queries.add("INSERT INTO section_content_meta (section_content_id, meta_key, meta_value) " +
                    "VALUES (" + sectionContentId + ", 'image', '" + AiSTr.dbEscape(object.get("image")) + "')");
            queries.add("INSERT INTO section_content_meta (section_content_id, meta_key, meta_value) " +
                    "VALUES (" + sectionContentId + ", 'externalid', '" + AiSTr.dbEscape(object.get("externalid")) + "')");
            queries.add("INSERT INTO section_content_meta (section_content_id, meta_key, meta_value) " +
                    "VALUES (" + sectionContentId + ", 'postdate', '" + AiSTr.dbEscape(object.get("postdate")) + "')");
        }

        // Go through and insert the data for the meta values
        Iterator<String> iterator = queries.iterator();
        while (iterator.hasNext())
            mDb.noReturnQuery(iterator.next());

        saveInboxHash();
    }

    public void saveInboxHash() {
        // Prepare a string to hash
        String stringToHash = "";

        // Get the section content and the order
        String theQuery = "SELECT " +
                "		sc.content as content, " +
                "		sc.position_index as position, " +
                "		sc.id as id " +
                "FROM " +
                "		section_content sc, " +
                "		ondevice_sections ods " +
                "WHERE " +
                "      ods.sf_tag = 'inbox' AND " +
                "			sc.ondevice_section_id = ods.id  " +
                "ORDER BY	sc.position_index";
        String[][] results = mDb.query(theQuery);
        for (int i = 0; i < results.length; i++) {
            String content = AiSTr.denullifyString(results[i][0]);
            Integer position = AiSTr.denullifyInt(results[i][1]);
            Integer id = AiSTr.denullifyInt(results[i][2]);

            // Get the meta data for each item
            HashMap<String, String> interimMetaData = new HashMap<>();

            // Get the data for the section content
            theQuery = "SELECT meta_key, meta_value " +
                    "FROM section_content_meta " +
                    "WHERE section_content_id = " + id;

            String[][] metaResults = mDb.query(theQuery);

            // Prepare the database return values for manipulation
            for (int j = 0; j < metaResults.length; j++) {
                String key = AiSTr.denullifyString(metaResults[j][0]);
                String value = AiSTr.denullifyString(metaResults[j][1]);
                interimMetaData.put(key, value);
            }

            // Now we can start preparing our string data
            stringToHash += content + interimMetaData.get("payload") + position +
                    interimMetaData.get("image") + interimMetaData.get("externalid");
        }

        // When we're done cycling through the data we should have our string to hash
        stringToHash = SFUtil.md5(stringToHash);
        // This is an UPDATE only, so it has an effect only once an 'inbox' row exists in
        // sync_objects.
        theQuery = "UPDATE sync_objects " +
                " SET hash_value = '" + stringToHash + "'" +
                " WHERE object_type = 'inbox'";
        mDb.noReturnQuery(theQuery);
    }

    /**
     * Lists every stored version, downloaded or not.
     */
    public String[] getBibleVersionsOnDevice() {
        String theQuery = "SELECT abbreviation " +
                " FROM bible_versions ";
        String[][] versions = mDb.query(theQuery);
        String[] returnValue = new String[versions.length];
        for (int i = 0; i < versions.length; i++)
            returnValue[i] = AiSTr.denullifyString(versions[i][0]);
        return returnValue;
    }

    /**
     * Books are unlinked first because the subselect finds the version id by abbreviation, and
     * that lookup fails once the bible_versions row is deleted. Shared bible_books rows are left
     * alone.
     */
    public void removeBibleVersion(String version) {
        // First delete all info for that bible version
        String theQuery = "DELETE FROM bible_version_to_book " +
                " WHERE version_id = " +
                "	(SELECT id FROM bible_versions WHERE abbreviation = '" + version + "')";
        mDb.noReturnQuery(theQuery);

        // Now we delete the row for the bible itself
        theQuery = "DELETE FROM bible_versions " +
                " WHERE abbreviation = '" + version + "'";
        mDb.noReturnQuery(theQuery);

        // Now get rid of the bible reference
        theQuery = "DELETE FROM section_content_meta " +
                " WHERE meta_key = 'version'  AND meta_value = '" + version + "'";
        mDb.noReturnQuery(theQuery);
    }

    /**
     * A blank version row is inserted first for its id, and the fields are then filled by UPDATE.
     */
    public void addBibleVersion(JSONObject obj, String version) {
        // Version ID
        int id = 0;

        // Get our a version id
        id = mDb.insertBlank("bible_versions", "id");

        // Now transcribe the other data
        try {
            String full_name = String.valueOf(obj.get("full_name"));
            full_name = URLDecoder.decode(full_name, "UTF-8");
            String copyright = String.valueOf(obj.get("copyright"));
            copyright = URLDecoder.decode(copyright, "UTF-8");
            String sync_version = String.valueOf(obj.get("sync_version"));
            String language = String.valueOf(obj.get("language"));
            String api_provider = String.valueOf(obj.get("api_provider"));
            String api_key = String.valueOf(obj.get("api_key"));
            String path = String.valueOf(obj.get("path"));
            String access_time = String.valueOf(obj.get("access_time"));

            String theQuery = " UPDATE bible_versions " +
                    " SET abbreviation = '" + AiSTr.dbEscape(version) + "', " +
                    "	full_name = '" + AiSTr.dbEscape(full_name) + "', " +
                    "	copyright = '" + AiSTr.dbEscape(copyright) + "', " +
                    "	sync_version = '" + AiSTr.dbEscape(sync_version) + "', " +
                    "	language = '" + AiSTr.dbEscape(language) + "', " +
                    "	api_provider = '" + AiSTr.dbEscape(api_provider) + "', " +
                    "	api_key = '" + AiSTr.dbEscape(api_key) + "', " +
                    "	path = '" + AiSTr.dbEscape(path) + "', " +
                    "	is_downloaded = 0, " +
                    "	access_time = " + access_time +
                    "  WHERE id = " + id;
            mDb.noReturnQuery(theQuery);

            // Now let's go through the other data and add rows once we deserialized it some
            JSONObject bookInfo = (JSONObject) obj.get("book_info");
            // This is read once before the loop, so bible_books is filled only while the table
            // starts empty, from the first version added; later versions add only their
            // bible_version_to_book rows.
            boolean booksAdded = bibleBooksPopulated();

            // Prepare reference for book id
            for (Iterator iterator = bookInfo.keys(); iterator.hasNext();) {
                String key = (String) iterator.next();

                // Now add the book data
                if (bookInfo.get(key) instanceof JSONObject) {
                    JSONObject bookData = (JSONObject) bookInfo.get(key);
                    addBibleBookForVersion(bookData, id);
                    if (booksAdded == false)
                        addBibleBooks(bookData, key);
                }
            }

            // Now we need to add the key/value for tracking what version is on the device
            theQuery = " SELECT id FROM section_content  " +
                    "WHERE ondevice_section_id = " +
                    " 	(SELECT id FROM ondevice_sections " +
                    "		WHERE sf_tag = 'bible')";
            String[][] results = mDb.query(theQuery);
            if (results.length > 0) {
                int scId = AiSTr.denullifyInt(results[0][0]);
                theQuery = " INSERT INTO section_content_meta  " +
                        " (section_content_id, meta_key, meta_value) " +
                        " VALUES (" + scId + ", 'version', '" + AiSTr.dbEscape(version) + "')";
                mDb.noReturnQuery(theQuery);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("error", "Exception in add bible version");
        }
    }

    /**
     * True when bible_books has any row.
     */
    public boolean bibleBooksPopulated() {
        boolean returnValue = false;

        // He we see if there's anything in the table for bible books.  If there is then there's
        // no reason to perpetually add this data
        String theQuery = "SELECT COUNT(*) as count FROM bible_books ";
        String[][] results = mDb.query(theQuery);
        Integer count = AiSTr.denullifyInt(results[0][0]);
        if (count < 1) {
            theQuery = "DELETE FROM bible_books ";
            mDb.noReturnQuery(theQuery);
        } else
            returnValue = true;

        return returnValue;
    }

    public void addBibleBooks(JSONObject obj, String abbreviation) {
        int id = 0;
        String full_name = "";

        try {
            // The book id is the JSON "order" and the abbreviation is the key the book had in
            // book_info.
            id = obj.getInt("order");
            full_name = URLDecoder.decode(String.valueOf(obj.get("name")), "UTF-8");

            String theQuery = "INSERT INTO bible_books " +
                    " (id, abbreviation, full_name ) " +
                    " VALUES (" + id + ", '" + AiSTr.dbEscape(abbreviation) + "', '" + AiSTr.dbEscape(full_name) + "') ";
            mDb.noReturnQuery(theQuery);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void addBibleBookForVersion(JSONObject obj, int versionId) {
        int book_id = 0;
        int last_chapter = 0;
        int book_order = 0;

        try {
            // book_id and book_order both come from "order", and addBibleBooks uses the same
            // "order" as bible_books.id, so the join in getBooksData depends on every version
            // keeping the same numbering.
            book_id = obj.getInt("order");
            last_chapter = obj.getInt("last_chapter");
            book_order = obj.getInt("order");

            String theQuery = "INSERT INTO bible_version_to_book " +
                    " (version_id, book_id, last_chapter, book_order ) " +
                    " VALUES (" + versionId + ", " + book_id + ", " + last_chapter + ", " + book_order + ")";
            mDb.noReturnQuery(theQuery);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void holyHash(int syncObjectData, int externalObjectId) {
        String stringToHash = "";

        // Get bible versions on the device
        String theQuery = "SELECT	abbreviation " +
                " FROM bible_versions " +
                " ORDER BY abbreviation ";
        String[][] results = mDb.query(theQuery);
        // Abbreviations are sorted, so the hash does not depend on row order. Example: versions
        // "A" and "B" with syncObjectData 7 give md5 of "A7B7".
        for (int i = 0; i < results.length; i++)
            stringToHash += AiSTr.denullifyString(results[i][0]) + syncObjectData;

        // Now hash it and save it back to the database
        stringToHash = SFUtil.md5(stringToHash);
        addHashData(externalObjectId, stringToHash, "bible");
    }

    public void addCalendar(String calendarId, String includedIn, String parsedContent,
                            String content) {
        // Get/set the section content id of us
        int sectionContentId = 0;
        // An existing content row of the section is reused; otherwise a blank one is made. If the
        // section itself is missing, the method returns without writing.
        String theQuery = "SELECT id FROM section_content  " +
                "WHERE ondevice_section_id = " +
                " 	(SELECT id FROM ondevice_sections " +
                "	WHERE external_id = " + includedIn + ")";
        String[][] results = mDb.query(theQuery);

        // Check to see if we have an external id that exists or not
        if (!(results == null || results.length <= 0))
            sectionContentId = AiSTr.denullifyInt(results[0][0]);
        else {
            theQuery = " SELECT id FROM ondevice_sections " +
                    " WHERE external_id =  " + includedIn;
            if (mDb.query(theQuery).length > 0)
                sectionContentId = mDb.insertBlank("section_content", "id");
            else {
                Log.e("error", "ERROR: Can't find ondevice_section_id");
                return;
            }

        }

        // Now add the content/parsed data to the section_content table
        theQuery = " UPDATE section_content  " +
                "SET ondevice_section_id = " +
                "	( SELECT id FROM ondevice_sections " +
                "	WHERE external_id = " + includedIn + " ), " +
                "  content = '" + AiSTr.dbEscape(calendarId) + "', " +
                " last_update = " + SFUtil.currentTimestamp() +
                " WHERE id = " + sectionContentId;
        mDb.noReturnQuery(theQuery);

        // Delete pre-existing rows
        theQuery = "DELETE FROM section_content_meta " +
                " WHERE section_content_id = " + sectionContentId;
        mDb.noReturnQuery(theQuery);

        // Add meta
        String[] keys = {"calendarid", "includedin", "parsedcontent", "content"};
        String[] values = new String[4];
        values[0] = AiSTr.dbEscape(calendarId);
        values[1] = AiSTr.dbEscape(includedIn);
        values[2] = AiSTr.dbEscape(parsedContent);
        values[3] = AiSTr.dbEscape(content);

        // insert the meta values
        for (int i = 0; i < keys.length; i++) {
            theQuery = " INSERT INTO section_content_meta " +
                    " (section_content_id, meta_key, meta_value) " +
                    " VALUES ( " + sectionContentId + ", '" + keys[i] + "', '" + values[i].trim() + "') ";
            mDb.noReturnQuery(theQuery);
        }
    }

    public void hashCalendar(int calendarId, String includedIn) {
        String theQuery;
        String[] keys = {"calendarid", "includedin", "content"};
        String[] values = new String[3];
        String sectionContentId;
        String[][] results;

        // Get the section_content id values
        theQuery = " SELECT section_content_id FROM section_content_meta " +
                " WHERE meta_key = 'includedin' AND meta_value = '" + AiSTr.dbEscape(includedIn) + "'";
        results = mDb.query(theQuery);

        // Check to see if we have an external id that exists or not.  IF it does save it
        if ((results == null || results.length <= 0))
            return;
        else {
            sectionContentId = results[0][0];
        }

        // starting here we'll be wrapping this in a try, as we don't want to break things
        try {

            // Populate the values
            for (int i = 0; i < keys.length; i++) {
                theQuery = " SELECT meta_value FROM section_content_meta " +
                        " WHERE meta_key = '" + keys[i] + "' AND section_content_id = " + sectionContentId;
                results = mDb.query(theQuery);

                // Only save the value if there is one
                if ((results == null || results.length <= 0))
                    continue;
                else {
                    values[i] = results[0][0];
                }
            }

            // Now concatenate them into a hash
            String hash = values[0].trim() + values[1].trim() + values[2].trim();
            hash = SFUtil.md5(hash);

            // Now save it to the hashes
            addHashData(calendarId, hash, "calendar");
        } catch (Exception e) {
            e.getStackTrace();
            Log.e("ERROR", "Could not hash calendar");
        }
    }

    public String getEventData() {
        String returnString = "";

        // Get the position of the data so we know what we're returning
        int position = mApplication.currentCalendarPosition;

        // Now we go get the data according to the position we were just passed
        String theQuery = " SELECT meta_value FROM section_content_meta " +
                " WHERE meta_key = 'parsedcontent' " +
                " AND section_content_id = " +
                "	( SELECT id FROM section_content " +
                "		WHERE ondevice_section_id = " +
                "		( SELECT id FROM ondevice_sections " +
                "			WHERE position_index = " + position + ")" +
                "   )";
        String[][] results = mDb.query(theQuery);
        if (!(results == null || results.length <= 0))
            returnString = results[0][0];
        return returnString;
    }

    public void debugQuery(String theQuery)
    {
        // Runs the given text as a statement and returns nothing.
        mDb.noReturnQuery(theQuery);
    }


    /*********************************************************************************************
     * Video stream stuff
     */
    public void setStreamData(String content)
    {
        // Set up our query
        String query = " SELECT id FROM section_content " +
                "	WHERE ondevice_section_id = " +
                "		( SELECT id FROM ondevice_sections " +
                "		WHERE position_index = " + mApplication.currentVideoStreamPosition + " ) ";
        // Only an existing 'content' meta row is changed; nothing is inserted when it is missing
        // or no content sits at the current stream position.
        String[][] results = mDb.query(query);
        int sectionContentId;
        if (!(results == null || results.length <= 0)) {
            sectionContentId = AiSTr.denullifyInt(results[0][0]);
            query = " UPdate section_content_meta " +
                    " SET meta_value = '" + AiSTr.dbEscape(content) + "' " +
                    " WHERE section_content_id = " + sectionContentId + " AND meta_key = 'content'";
            mDb.noReturnQuery(query);
        }
    }
}
