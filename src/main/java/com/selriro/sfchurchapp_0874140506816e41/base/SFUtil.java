package com.selriro.sfchurchapp_0874140506816e41.base;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import com.cyreza.base.AiDb;
import com.cyreza.base.AiSTr;
import com.selriro.sfchurchapp_0874140506816e41.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SFUtil
{
	//	Resize a bitmap
	public static Bitmap getResizedBitmap( Bitmap bm, int newWidth, int newHeight )
	{
		int width = bm.getWidth();
		int height = bm.getHeight();
		// Float division; a source of width or height 0 gives an infinite or NaN scale.
		float scaleWidth = ( ( float ) newWidth ) / width;
		float scaleHeight = ( ( float ) newHeight ) / height;

		// CREATE A MATRIX FOR THE MANIPULATION
		Matrix matrix = new Matrix();

		// RESIZE THE BIT MAP
		matrix.postScale( scaleWidth, scaleHeight );

		// "RECREATE" THE NEW BITMAP
		Bitmap resizedBitmap = Bitmap.createBitmap(
				bm,
				0,
				0,
				width,
				height,
				matrix,
				false );
		return resizedBitmap;
	}

	//	Get the details on the display
	public static DisplayMetrics displayMetrics()
	{
		SFApplication application = SFApplication.getInstance();
		DisplayMetrics metrics = new DisplayMetrics();
		// Requires a current activity; throws NullPointerException if none is registered.
		application.getCurrentActivity().getWindowManager().getDefaultDisplay().getMetrics( metrics );

		Log.e(
				"METRICS",
				"D: " + metrics.density
		);

		Log.e(
				"METRICS",
				"D: " + metrics.densityDpi
		);

		Log.e(
				"METRICS",
				"M: " + metrics
		);

		return metrics;
	}

	public static int densityIdentifier()
	{
		return displayMetrics().densityDpi;
	}

	public static HashMap<String, String> htmlEnvelope()
	{
		SFApplication application = SFApplication.getInstance();
		String fontSize;
		String lineHeight;

		// Any value other than "size_small" or "size_large", including an unknown one, falls back
		// to regular sizes.
		if ( application.getFontSize().equals( "size_small" ) )
		{
			fontSize = application.getString( R.string.sf_font_size_small ) + "px";
			lineHeight = application.getString( R.string.sf_line_height_small );
		}
		else if ( application.getFontSize().equals( "size_large" ) )
		{
			fontSize = application.getString( R.string.sf_font_size_large ) + "px";
			lineHeight = application.getString( R.string.sf_line_height_large );
		}
		else
		{
			fontSize = application.getString( R.string.sf_font_size_regular ) + "px";
			lineHeight = application.getString( R.string.sf_line_height_regular );
		}

		HashMap<String, String> returnValue = new HashMap<String, String>();

		// Callers wrap content as head + content + tail; the head already opens body, so the tail
		// only closes body and html.
		returnValue.put(
				"head",
				"<html>\n" +
				"\t<head>\n" +
				"\t\t<style>\n" +
				"\t\t\tbody\n" +
				"\t\t\t{\n" +
				"\t\t\t\tfont-size:" + fontSize + ";\n" +
				"\t\t\t\tfont-family:'Open Sans';\n" +
				"\t\t\t\tcolor:#E0E0E0;\n" +
				"\t\t\t\tbackground:#272727;\n" +
				"\t\t\t\tmargin-left:18px;\n" +
				"\t\t\t\tmargin-right:18px;\n" +
				"\t\t\t\tmargin-bottom:40px;\n" +
				"\t\t\t\tline-height:" + lineHeight + ";\n" +
				"\t\t\t\t-webkit-user-select: none;\n" +
				"\t\t\t\tuser-select: none;\n" +
				"\t\t\t}\n" +
				"\t\t\tbody *:not(a) { color:#E0E0E0 !important; }\n" +
				"\t\t\ta,a:visited\n" +
				"\t\t\t{\n" +
				"\t\t\t\tcolor:#fffac2 !important;\n" +
				"\t\t\t\t<!-- text-decoration:none !important; -->\n" +
				"\t\t\t}\n" +
				"\t\t\timg, iframe\n" +
				"\t\t\t{\n" +
				"\t\t\t\tmax-width: 100% !important;\n" +
				"\t\t\t\theight: auto;\n" +
				"\t\t\t}\n" +
				"\t\t\t.sflb_section " +
				"\t\t\t{\n" +
				"\t\t\t\tbackground:none !important;\n" +
				"\t\t\t\twidth: 100% !important;\n" +
				"\t\t\t}\n" +
				"\t\t</style>\n" +
				"\t</head>\n" +
				"<body height='100%' width='100%'>\n"
		);

		returnValue.put(
				"tail",
				"\t</body>\n" +
				"</html>"
		);

		return returnValue;
	}

	public static String htmlFullScreenVideoEnvelope( String content )
	{
		// Result unused; the envelope does not depend on application settings.
		SFApplication.getInstance();
		String returnValue =
				"<html>\n" +
				"\t<head>\n" +
				"\t\t<style>\n" +
				"\t\t\tbody\n" +
				"\t\t\t{\n" +
				"\t\t\t\tbackground:#272727;\n" +
				"\t\t\t\tmargin:0px;\n" +
				"\t\t\t\tpadding:0px;\n" +
				"\t\t\t\t-webkit-user-select: none;\n" +
				"\t\t\t\tuser-select: none;\n" +
				"\t\t\t}\n" +
				"\t\t\timg, iframe\n" +
				"\t\t\t{\n" +
				"\t\t\t\twidth: 100% !important;\n" +
				"\t\t\t\theight: 100% !important;\n" +
				"\t\t\t}\n" +
				"\t\t</style>\n" +
				"\t</head>\n" +
				"<body height='100%' width='100%'>\n" +
				content +
				"\t</body>\n" +
				"</html>";

		return returnValue;
	}

	//	Checks if an email address is valid according to loose criteria
	public static boolean emailIsValid( String email )
	{
		boolean returnValue = true;

		//	Is the string large enough? Minimum 6 characters (1@p.te) Obviously,
		//	this can be longer but this at least protects against empty input
		if ( email.length() < 6 )
		{
			returnValue = false;
		}
		else
		{
			//	Parse the email up by at
			String[ ] pieces = email.split( "@" );

			//	Verify that it split into 2 pieces
			if ( ( pieces.length != 2 ) || ( pieces[ 0 ].length() < 1 ) || ( pieces[ 1 ].length() < 4 ) )
			{
				returnValue = false;
			}
		}

		return returnValue;
	}

	//	Builds the event data but does not send it anywhere
	public static void logSiteEvent( String screen )
	{
		HashMap<String, String> eventData = new HashMap<String, String>();
		// The map is discarded on return, so the screen argument has no effect.
		eventData.put( "userTag", "0874140506816e41" );
	}

	public static float dp2px( int dp )
	{
		SFApplication application = SFApplication.getInstance();
		Resources r = application.getCurrentActivity().getResources();
		float px = TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics() );
		return px;
	}

	public static long currentTimestamp()
	{
		// Unix time in whole seconds, truncated.
		return System.currentTimeMillis() / 1000L;
	}

	public static String md5( final String input )
	{
		final String MD5 = "MD5";
		try
		{
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest.getInstance( MD5 );
			// getBytes uses the platform default charset, so non-ASCII input can hash differently
			// across devices.
			digest.update( input.getBytes() );
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for ( int i = 0; i < messageDigest.length; i++ )
			{
				// OR with 0x100 forces three hex digits, so substring(1,3) keeps two with a
				// leading zero, e.g. 0x0A gives "10a" then "0a".
				hexString.append( Integer.toHexString( 0xFF & messageDigest[ i ] | 0x100 ).substring( 1, 3 ) );
			}

			return hexString.toString();

		}
		catch ( NoSuchAlgorithmException e )
		{
		}

		// Reached only when MD5 is unavailable.
		return null;
	}

	public static byte[] createChecksum( String filename ) throws Exception
	{
		// Stays null when the file does not exist; md5HashOfPath then fails on b.length.
		byte[ ] complete = null;

		File image = new File( filename );
		if ( image.exists() )
		{

			InputStream fis = new FileInputStream( filename );

			byte[ ] buffer = new byte[ 1024 ];
			MessageDigest digest = MessageDigest.getInstance( "MD5" );
			int numRead;

			try
			{
				do
				{
					// read may return 0 without reaching the end, hence the check before update and
					// looping until -1.
					numRead = fis.read( buffer );
					if ( numRead > 0 )
					{
						digest.update( buffer, 0, numRead );
					}
				}
				while ( numRead != -1 );
			}
			finally
			{
				fis.close();
			}
			complete = digest.digest();
		}

		return complete;
	}

	public static String md5HashOfPath( String imagePath ) throws Exception
	{
		byte[ ] b = SFUtil.createChecksum( imagePath );

		String result = "";

		for ( int i = 0; i < b.length; i++ )
		{
			// Adding 0x100 before formatting keeps leading zeros, e.g. 5 becomes "105" and then
			// "05".
			result += Integer.toString( ( b[ i ] & 0xff
			) + 0x100, 16 ).substring( 1 );
		}

		return result;
	}

    public void hashAll() {

        // Runs hashObjects off the calling thread; no result or error is reported back.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                hashObjects();  //long running operation
            }
        });

        t.start();
    }
	public void hashOfBase(){
        AiDb database = SFApplication.getInstance().getDb();
        String sql = "SELECT meta_key,meta_value FROM section_content_meta WHERE  section_content_id = 1";
        String values[][] = database.query(sql);

        HashMap<String, String> hashMap = new HashMap<String, String>();

        for(int i =0;i<values.length;i++){
            hashMap.put(values[i][0],values[i][1]);
        }

        String[] fieldsToCheck = { "", "", "" };
        // Missing keys add the text "null".
        fieldsToCheck[0] += hashMap.get("email");
        fieldsToCheck[0] += hashMap.get("phone");
        fieldsToCheck[0] += hashMap.get("facebook");
        fieldsToCheck[0] += hashMap.get("twitter");
        fieldsToCheck[0] += hashMap.get("content");
        fieldsToCheck[1] += hashMap.get("address");
        fieldsToCheck[1] += hashMap.get("city");
        fieldsToCheck[1] += hashMap.get("state");
        fieldsToCheck[1] += hashMap.get("zip");

        fieldsToCheck[2] += hashMap.get("donateurl");

        String[] outs = new String[3];
		for(int i = 0;i<outs.length;i++){
            // Each group is hashed separately so changes in contact, location and donate fields
            // can be told apart.
            outs[i] = md5(fieldsToCheck[i]);
        }
        sql = "INSERT INTO sync_objects ( hash_value, object_type ) VALUES ( '"+outs[0]+"', 'connect' )";
        database.query(sql);
        sql = "INSERT INTO sync_objects ( hash_value, object_type ) VALUES ( '"+outs[1]+"', 'location' )";
        database.query(sql);
        sql = "INSERT INTO sync_objects ( hash_value, object_type ) VALUES ( '"+outs[2]+"', 'donate' )";
        database.query(sql);

	}


	public void hashObjects(){
		SFAppData appData = new SFAppData();
		AiDb database = SFApplication.getInstance().getDb();
		String sql =
				"	SELECT COUNT(*) " +
						"		AS count " +
						"		FROM section_content";

		String[][]data = database.query(sql);
		// Section ids are assumed to run 0..count-1; getSyncData is called with each index as the
		// id.
		int count = AiSTr.denullifyInt(data[0][0]);
		ArrayList<String[]> allObjectsHashData = new ArrayList<String[]>();
		for(int i =0;i<count;i++){
			allObjectsHashData.add(getSyncData(i));
		}
		appData.firstTimeAddHashes(allObjectsHashData);

	}

	public String[] getSyncData(int i){
		SFAppData appData = new SFAppData();
		String[] toReturn = new String[3];
		String tag = appData.getTagById(i);
		ArrayList<String> metaDataToQuery = appData.getHashFieldMap(tag);
		String stringToHash = new String("");

		for(int y =0;y<metaDataToQuery.size();y++){
			stringToHash+=metaDataToQuery.get(y);
		}
		// Integer.valueOf rejects a non-numeric external id, aborting the whole hashing pass.
		toReturn[0] =(Integer.valueOf(appData.getExternalIdById(i))).toString();
		toReturn[1] = md5(stringToHash);
		toReturn[2] = tag;

		return toReturn;
	}

	public static CharSequence stripHtml( String html )
	{
		// 160 is a non-breaking space and 65532 the object replacement character Html.fromHtml
		// inserts for images; both become plain spaces.
		return Html.fromHtml( html ).toString().replace( '\n', ' ' ).replace( ( char ) 160, ' ' ).replace( ( char ) 65532, ' ' ).trim();
	}

	public static BitmapFactory.Options commonImgOpt()
	{
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// Decodes at half width and height, a quarter of the pixels; inScaled false stops density
		// rescaling on top of that.
		opt.inSampleSize = 2;
		opt.inScaled = false;

		return opt;
	}

	public static String stripImg( String html )
	{
		String out = html;

		//	Strip the extra space if it's at the top
		int beginningImg = out.indexOf( "<img" );
		// Only an image within the first 300 characters counts as at the top; blank &nbsp; divs
		// before it are removed so no gap remains once the image is stripped.
		if ( ( beginningImg > -1 ) && ( beginningImg < 300 ) )
		{
			out =
					out.substring( 0, beginningImg ).replaceAll( "<div>(\\s*)&nbsp;(\\s*)</div>", "<!-- space removed -->" ) +
					out.substring( beginningImg );
		}

		// Non-greedy match removes each img tag up to its own closing bracket rather than to the
		// last one in the text.
		out = out.replaceAll( "<img(.*?)>", "" );
		out = out.replaceAll( "</img>", "" );

		return out;
	}

	public static boolean unpackZip( String path, String zipname )
	{
		InputStream is;
		ZipInputStream zis;
		boolean returnValue = false;
		try
		{
			String filename;

			//	Add a slash
			if ( !path.substring( path.length() - 1 ).equals( "/" ) )
			{
				path = path + "/";
			}

			is = new FileInputStream( path + zipname );
			zis = new ZipInputStream( new BufferedInputStream( is ) );
			File baseDir = new File( path );
			ZipEntry ze;
			byte[ ] buffer = new byte[ 1024 ];
			int count;

			while ( ( ze = zis.getNextEntry() ) != null )
			{
				filename = ze.getName();
				File outFile = new File( path + filename );

				//	Only extract entries that resolve to a location inside the target folder
				if ( !isInsideFolder( baseDir, outFile ) )
				{
					zis.closeEntry();
					continue;
				}

				// Need to create directories if not exists, or
				// it will generate an Exception...
				if ( ze.isDirectory() )
				{
					outFile.mkdirs();
					continue;
				}

				// A file's folder may come later in the archive, or have no entry of its own
				outFile.getParentFile().mkdirs();
				FileOutputStream fout = new FileOutputStream( outFile );

				while ( ( count = zis.read( buffer ) ) != -1 )
				{
					fout.write( buffer, 0, count );
				}

				fout.close();
				zis.closeEntry();
			}

			zis.close();
			// False on any IOException; files already extracted stay on disk and streams may be
			// left open.
			returnValue = true;
		}
		catch ( IOException e )
		{
			e.printStackTrace();
		}

		return returnValue;
	}

	//	Checks whether the target resolves to a location below the base folder
	public static boolean isInsideFolder( File base, File target ) throws IOException
	{
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();

		// Without the trailing separator "/data/app" would also match "/data/app2/file".
		if ( !basePath.endsWith( File.separator ) )
		{
			basePath = basePath + File.separator;
		}

		return targetPath.startsWith( basePath );
	}

	//	Builds a view intent for a facebook URL, using the Facebook app when the URL ends in a numeric page id
	public static Intent getFacebookIntent( String facebookUrl, Context caller )
	{
		Intent returnValue = null;
		URI uri;

		try
		{
			uri = new URI( facebookUrl );
			String path = uri.getPath();
			String idStr = path.substring( path.lastIndexOf( '/' ) + 1 ).trim();
			// Only a purely numeric last path segment counts as a page id; e.g.
			// "/pages/Name/12345" gives "12345", while "/mychurch" has letters stripped and falls
			// back to the web URL.
			String cleanIdStr = idStr.replaceAll( "[^0-9]", "" );

			//	Is there no id, or did we remove any characters? If so, we need to build a regular url
			if ( idStr.isEmpty() || !cleanIdStr.equals( idStr ) )
			{
				returnValue = new Intent( Intent.ACTION_VIEW, Uri.parse( facebookUrl ) );
			}
			//	Otherwise, we can try putting it in the outsider Facebook app
			else
			{
				try
				{
					//	Get the current version of Facebook if present. If it's not, this will throw an exception
					caller.getPackageManager().getPackageInfo( "com.facebook.katana", 0 );

					returnValue = new Intent( Intent.ACTION_VIEW, Uri.parse( "fb://page/" + idStr ) );
				}
				catch ( Exception ex )
				{
					//	If we're here, then we weren't able to find the package for facebook which means
					//	it isn't installed. Go with a regular URL
					returnValue = new Intent( Intent.ACTION_VIEW, Uri.parse( facebookUrl ) );
				}
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			returnValue = new Intent( Intent.ACTION_VIEW, Uri.parse( facebookUrl ) );
		}

		return returnValue;
	}
}
