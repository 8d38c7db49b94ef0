/*
 * Maps one row of the ObjectTemplate table onto public fields: the constructor takes the
 * application's database and loads string_data, int_data and active for mId. Callers can fill the
 * fields from a form map with populateMemberVars and validate them with checkMemberVars. Then add
 * creates a blank row, marks it active and writes the fields, while save only updates the row
 * already at mId. remove either deletes the row or clears its active flag. The static methods list
 * ids or full objects, and idFromTitle finds a row by its string_data.
 */
package com.cyreza.base;

import com.selriro.sfchurchapp_0874140506816e41.base.SFApplication;

import java.util.HashMap;

public class ObjectTemplate implements AiOT {

    // constructor
    public ObjectTemplate( int idIn ) {

        // A negative id becomes 0. assignMemberVars then queries id 0, and if no row matches, the
        // fields keep their blank defaults.
        if (idIn < 0) {
            idIn = 0;
        }

        // mDb must be set before assignMemberVars runs, because that method queries through it.
        this.mDb = SFApplication.getInstance().getDb();
        this.mId = idIn;
        this.assignMemberVars();

    } // end ObjectTemplate( int idIn )

    public String mStringData;
    public int mIntData;
    public int mActive;

    public AiDb mDb;
    public int mId;

    // returns "ok" or the concatenated ids of the failed checks
    public String checkMemberVars( boolean isNew ) {
        // Codes are appended in a fixed order with no separator: blank string, blank int,
        // duplicate string, duplicate int. Two failures therefore give one long string.
        String returnValue = "";
        AiICs ic = new AiICs();

        if ( !ic.checkBlank( mStringData )) {
            returnValue += "2131165278";
        }
        // The int is turned into text first, so the blank check sees its decimal form; for
        // example, 0 becomes "0".
        if ( !ic.checkBlank( Integer.toString(mIntData) )) {
            returnValue += "2131165276";
        }

        // A new record's duplicate checks get only the column. An existing record's checks also
        // get the "id" column and mId.
        if ( isNew ) {
            if ( !ic.checkDuplicates(mStringData, "ObjectTemplate", "string_data") ) {
                returnValue += "2131165279";
            }
            if ( !ic.checkDuplicates(mIntData, "ObjectTemplate", "int_data") ) {
                returnValue += "2131165277";
            }
        } else {
            if ( !ic.checkDuplicates(mStringData, "ObjectTemplate", "string_data", "id", mId ) ) {
                returnValue += "2131165279";
            }
            if ( !ic.checkDuplicates(mIntData, "ObjectTemplate", "int_data", "id", mId ) ) {
                returnValue += "2131165277";
            }
        }

        if ( returnValue.length() < 1 ) { returnValue = "ok"; }
        return returnValue;
    }

    /**
     * Reads only the "stringData" and "intData" keys. It leaves mId and mActive untouched and
     * always returns true.
     */
    public boolean populateMemberVars( HashMap<String, String> input ) {
        boolean returnValue = true;

        this.mStringData = AiSTr.denullifyString( input.get("stringData") );
        this.mIntData = AiSTr.stringToInt( input.get("intData") );

        return returnValue;
    }

    public void assignMemberVars() {
        // Defaults are set before the query so that, when no row matches, no earlier values
        // remain.
        this.mStringData = "";
        this.mIntData = 0;
        this.mActive = 0;
        String sql = "SELECT string_data, int_data, active FROM ObjectTemplate WHERE id = " + this.mId;
        String[][] result = this.mDb.query( sql );

        // If several rows come back, the last one's values are kept. With no rows, the defaults
        // above stay.
        for ( int i = 0; i < result.length; i++ ) {
            this.mStringData = AiSTr.denullifyString( result[i][0] );
            this.mIntData = AiSTr.stringToInt( result[i][1] );
            this.mActive = AiSTr.stringToInt( result[i][2] );
        }

    }

    // id is the new id, returns 0 if not successful
    public int add() {
        int returnValue = 0;

        // mId must be assigned before setActive and save, since both use it in their WHERE clause.
        // An id of 0 skips both.
        this.mId = this.mDb.insertBlank( "ObjectTemplate", "id" );

        if ( this.mId != 0 ) {
            returnValue = this.mId;
            this.setActive( 1 );
            this.save();
        }

        return returnValue;
    }


    // save, returns the current id
    public int save() {
        // Only string_data and int_data are written; active changes only through setActive. The id
        // returned is the one held before the update.
        int returnValue = this.mId;

        String sql =
                "UPDATE" +
                "\t\tObjectTemplate " +
                "SET " +
                "\t\tstring_data = '" + AiSTr.dbEscape(this.mStringData) + "', " +
                "int_data =  " + this.mIntData + " " +
                "WHERE id = " + this.mId;
        this.mDb.noReturnQuery( sql );

        return returnValue;
    }

    public boolean remove( boolean delete ) {
        boolean returnValue = true;

        // true removes the row outright. false keeps it but sets active to 0. Either way the
        // method returns true.
        if ( delete ) {
            String sql = "DELETE FROM ObjectTemplate WHERE id = " + this.mId;
            this.mDb.noReturnQuery( sql );
        } else {
            this.setActive( 0 );
        }


        return returnValue;
    }

    public boolean setActive( int newValue ) {

        boolean returnValue = true;
        // Only 0 and 1 are accepted. A value such as 2 returns false without running any query.
        if ( newValue == 0 || newValue == 1 ) {
            String sql = "UPDATE ObjectTemplate SET active = " + newValue + " WHERE id = " + this.mId;
            this.mDb.noReturnQuery(sql);
        } else {
            returnValue = false;
        }

        return returnValue;

    }

    public static ObjectTemplate[] getAll( String orderBy, boolean includeInactive ) {

        // Each id builds a full ObjectTemplate, which runs its own SELECT, so listing n rows costs
        // n + 1 queries.
        Integer[] inputArray = getAllIds( orderBy, includeInactive );
        ObjectTemplate objectTemplate[] = new ObjectTemplate[inputArray.length];

        for(int i = 0; i < inputArray.length; i++){
            objectTemplate[i]= new ObjectTemplate(inputArray[i]);
        }

        return objectTemplate;

    } // end public static ObjectTemplate[] getAll( String orderBy, boolean includeInactive )

    public static Integer[] getAllIds(String orderBy, boolean includeInactive ) {

        AiDb db = SFApplication.getInstance().getDb();
        String sql = "SELECT id FROM ObjectTemplate ";

        // Unless includeInactive is set, only rows with active = 1 are listed.
        if ( !includeInactive ) {
            sql += "WHERE active = 1 ";
        }

        // orderBy is placed as-is after ORDER BY, so it must be a valid column expression.
        sql += "ORDER BY " + orderBy;
        String result[][] = db.query(sql);

        Integer[] outputArray = new Integer[result.length];
        for (int i = 0; i < result.length; i++) {
            outputArray[i] = new Integer( AiSTr.stringToInt(result[i][0]) );
        }
        return outputArray;

    } // end getAllIds

    public static int idFromTitle(String title){
        int returnValue = 0;

        AiDb db = SFApplication.getInstance().getDb();
        // Both sides are lowercased, so the title "Easter" matches a stored "EASTER". When several
        // rows match, the first one returned wins.
        String sql = "SELECT id FROM ObjectTemplate WHERE LOWER( string_data ) = '" + AiSTr.dbEscape( title.toLowerCase() ) + "'";
        String result[][] = db.query(sql);

        if (result.length > 0) {
            // The id text is parsed with the Integer constructor, which throws
            // NumberFormatException on non-numeric text. When no row matches, the method returns
            // 0.
            Integer id = new Integer(new String(result[0][0]));
            returnValue = id;
        }
        return returnValue;
    }

} // end class ObjectTemplate
