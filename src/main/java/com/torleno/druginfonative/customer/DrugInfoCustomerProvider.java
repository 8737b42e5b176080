/*
 * Answers content queries with the distinct drug ids, from the encrypted drug database, that match
 * a comma-separated id list passed as the selection string. On first use, query opens one static
 * connection shared by the whole process. It then binds one parameter per id and hands the cursor
 * to the caller. delete, insert, update and getType return fixed values, and onCreate does no
 * work, so the database is opened only from query.
 */
package com.torleno.druginfonative.customer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.torleno.commonandroid.db.BaseDaoImpl;
import com.torleno.commonandroid.db.DaoException;
import com.torleno.commonandroid.util.DeviceUtil;
import com.torleno.druginfonative.db.DrugsDaoException;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

import java.util.ArrayList;
import java.util.List;

/**
 * Content provider that looks up drug ids in the drug database.
 * Only query is implemented; the other operations are stubs.
 */
public class DrugInfoCustomerProvider extends ContentProvider {

	private static final String DB_FILE_NAME = "iMDX.sqlite";
    /**
     * Static, so every instance in the process shares one connection; it is set once under the
     * lock in open and is never closed here.
     */
    private static SQLiteDatabase sqlDb;
    
    private static final String DRUG_INT_TO_DRUG_INFO_IN_CLAUSE_QUERY = "select distinct drug_id from drug_idx where drug_id IN ";

	public DrugInfoCustomerProvider() {
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		
        open();
        
        Cursor cursor = null;
        try{
	        // Example: selection "12, 7,,3" yields ids {"12","7","3"}, so the loop builds "?,?,?"
	        // and the statement ends "IN (?,?,?)" with the ids bound as arguments instead of
	        // spliced into the SQL.
	        String[] ids = splitSelection(selection);
	        StringBuilder placeholders = new StringBuilder();
	        for (int i = 0; i < ids.length; ++i) {
	            if (i > 0) {
	                placeholders.append(",");
	            }
	            placeholders.append("?");
	        }
	        String query = DRUG_INT_TO_DRUG_INFO_IN_CLAUSE_QUERY + "(" + placeholders + ")";
	        cursor = sqlDb.rawQuery(query, ids);

        } catch (SQLiteException e) {
            throw new DrugsDaoException("fetch drug detail", e);

        } 
        // The cursor is left open and returned, so closing it is the caller's job.
        Log.i(getClass().getSimpleName(), "drug detail size= " + cursor.getCount());
        return cursor;
    }

    private void open() {
        // Locks on the BaseDaoImpl class object, so this check-and-open runs one thread at a time
        // with any other code taking that lock, and concurrent first queries open the database
        // once.
        synchronized (BaseDaoImpl.class) {
             if (sqlDb == null) {
                 try {
             		// Need to load the library explicitly before creating the database
                     SQLiteDatabase.loadLibs(getContext());
                 	// The database key is the device id joined to the package name, so the same
                 	// key is built each time on the same device.
                 	sqlDb = SQLiteDatabase.openOrCreateDatabase(getDbPathname(), DeviceUtil.getDeviceId(getContext()) + getContext().getPackageName(), null);
                 	
                 } catch (SQLiteException e) {
                     throw newDaoException("open database failed: " + getDbPathname(), e);
                 }
            }
        }
    }
    
    private String getDbPathname() {
        // getDatabasePath returns a File; appending "" turns it into its path string.
        return getContext().getDatabasePath(DB_FILE_NAME) + "";
    }

    /**
     * Blank and whitespace-only tokens are dropped, so a null or empty selection gives an empty
     * array.
     */
    private static String[] splitSelection(String selection) {
        List<String> ids = new ArrayList<String>();
        if (selection != null) {
            for (String token : selection.split(",")) {
                String id = token.trim();
                if (id.length() > 0) {
                    ids.add(id);
                }
            }
        }
        return ids.toArray(new String[ids.size()]);
    }
        
    private DaoException newDaoException(String msg, Throwable t) {
        return new DrugsDaoException(msg, t);
    }	

}
