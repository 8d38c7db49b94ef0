/*
 * Stand-in for the Android support library's FileProvider (android.support.v4.content), which the
 * served support-v4 r7 lacks. It shares files under the paths named in the provider's
 * android.support.FILE_PROVIDER_PATHS meta-data (files-path and cache-path entries) as
 * content://<authority>/<name>/<path> URIs, and opens them for reading.
 */
package android.support.v4.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FileProvider extends ContentProvider {

	private static final String META_DATA_FILE_PROVIDER_PATHS = "android.support.FILE_PROVIDER_PATHS";

	private Map<String, File> mRoots;

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public void attachInfo(Context context, ProviderInfo info) {
		// Unlike the support library, which throws SecurityException for an exported provider or
		// one without grantUriPermissions, this stub checks neither.
		super.attachInfo(context, info);
		mRoots = readRoots(context, info.authority);
	}

	public static Uri getUriForFile(Context context, String authority, File file) {
		String path;
		try {
			path = file.getCanonicalPath();
		} catch (IOException e) {
			throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
		}
		// The first matching root in HashMap order is taken; the support library picks the most
		// specific root.
		for (Map.Entry<String, File> root : readRoots(context, authority).entrySet()) {
			String rootPath = root.getValue().getPath();
			if (path.startsWith(rootPath + "/")) {
				return new Uri.Builder().scheme("content").authority(authority)
						.encodedPath(Uri.encode(root.getKey()) + "/" + Uri.encode(path.substring(rootPath.length() + 1), "/"))
						.build();
			}
		}
		throw new IllegalArgumentException("Failed to find configured root that contains " + path);
	}

	private static Map<String, File> readRoots(Context context, String authority) {
		Map<String, File> roots = new HashMap<String, File>();
		ProviderInfo info = context.getPackageManager().resolveContentProvider(authority, PackageManager.GET_META_DATA);
		if (info == null) {
			throw new IllegalArgumentException("Couldn't find meta-data for provider with authority " + authority);
		}
		XmlResourceParser parser = info.loadXmlMetaData(context.getPackageManager(), META_DATA_FILE_PROVIDER_PATHS);
		if (parser == null) {
			throw new IllegalArgumentException("Missing " + META_DATA_FILE_PROVIDER_PATHS + " meta-data");
		}
		try {
			int type;
			while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
				if (type != XmlPullParser.START_TAG) {
					continue;
				}
				File base = null;
				// Only files-path and cache-path are read here; the support library also maps
				// external-path, external-files-path and external-cache-path.
				if ("files-path".equals(parser.getName())) {
					base = context.getFilesDir();
				} else if ("cache-path".equals(parser.getName())) {
					base = context.getCacheDir();
				}
				if (base != null) {
					String path = parser.getAttributeValue(null, "path");
					File root = path == null ? base : new File(base, path);
					roots.put(parser.getAttributeValue(null, "name"), root.getCanonicalFile());
				}
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("Failed to parse " + META_DATA_FILE_PROVIDER_PATHS + " meta-data", e);
		} finally {
			parser.close();
		}
		return roots;
	}

	private File getFileForUri(Uri uri) throws FileNotFoundException {
		String path = uri.getEncodedPath();
		int splitIndex = path.indexOf('/', 1);
		File root = splitIndex < 0 ? null : mRoots.get(Uri.decode(path.substring(1, splitIndex)));
		if (root == null) {
			throw new FileNotFoundException("Unable to find configured root for " + uri);
		}
		try {
			File file = new File(root, Uri.decode(path.substring(splitIndex + 1))).getCanonicalFile();
			if (!file.getPath().startsWith(root.getPath() + "/")) {
				throw new SecurityException("Resolved path jumped beyond configured root");
			}
			return file;
		} catch (IOException e) {
			throw new FileNotFoundException("Failed to resolve canonical path for " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		File file;
		try {
			file = getFileForUri(uri);
		} catch (FileNotFoundException e) {
			return null;
		}
		// The projection is ignored and both columns are always returned; the support library
		// returns only requested columns.
		MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, 1);
		cursor.addRow(new Object[] {file.getName(), file.length()});
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		String name = uri.getLastPathSegment();
		int dot = name == null ? -1 : name.lastIndexOf('.');
		if (dot >= 0) {
			String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
			if (mime != null) {
				return mime;
			}
		}
		return "application/octet-stream";
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// The mode is ignored and the file always opens read-only; the support library honours
		// write modes.
		return ParcelFileDescriptor.open(getFileForUri(uri), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("No external inserts");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("No external updates");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// The support library deletes the file here and returns 1 or 0; this stub throws.
		throw new UnsupportedOperationException("No external deletes");
	}
}
