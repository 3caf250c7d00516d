/*
 * Ships a prebuilt SQLite database from the app's assets and runs queries against it. Building the
 * helper opens the database once so that SQLiteOpenHelper calls onCreate or onUpgrade, and those
 * callbacks only set flags. The constructor then closes that handle, copies the asset "sqlite/"
 * plus the name over the database file, and writes dbVersion as user_version so the next open sees
 * no version change. onOpen and close share a counter, so the real connection is released only
 * when the last opener closes.
 */
package za.org.seldafen.liedboek;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SQLDBHelperBase extends SQLiteOpenHelper {
	private String dbName;
	private int dbVersion;
	
	private boolean mInvalidDatabaseFile = false;
	private boolean mIsUpgraded = false;

	/**
	 * Static, and set in each constructor, so copyDatabase and setDatabaseVersion act on the path
	 * of the most recently built helper.
	 */
	private static File DATABASE_FILE;
	
	/**
	 * Raised by onOpen and lowered by close; the underlying close runs only when this reaches
	 * zero.
	 */
	private int mOpenConnections = 0;
	public Context mContext;

	/**
	 * True only when the file was replaced by the asset copy during construction and that copy
	 * succeeded; false when the database was already present and current.
	 */
	protected boolean shouldValidateSonglists;

	public SQLDBHelperBase (Context context, String name, int dbVersion) {
		super(context, name, null, dbVersion);
		this.mContext = context;
		this.dbName = name;
		this.dbVersion = dbVersion;

		// init shouldValidateSonglists to false
		shouldValidateSonglists = false;

		SQLiteDatabase db = null;
		try {
			// this will create an empty database or open existing one
			db = getReadableDatabase();
			
			// close db as we don't want to work with it now
			if (db != null)
				db.close();
			
			// Resolved after the handle is closed, because copyDatabase overwrites this file and
			// needs its path.
			DATABASE_FILE = context.getDatabasePath(name);

			// check if we should copy a database
			if (mInvalidDatabaseFile) {
				Utils.LogMsg(getClass().toString(), "SQLDBHelper", "should create database by copying");
				copyDatabase();
				// A failed copy leaves the flag set; no songlist is checked against a missing database.
				shouldValidateSonglists = !mInvalidDatabaseFile;
			}
            
            // check if we need to upgrade the DB
			if (mIsUpgraded) {
				Utils.LogMsg(getClass().toString(), "SQLDBHelper", "should upgrade database");
				doUpgrade();
				shouldValidateSonglists = !mInvalidDatabaseFile;
			} else {
				Utils.LogMsg(getClass().toString(), "SQLDBHelper", "DB is present and up to date");
			}
		} catch (SQLiteException e) {
			if (db != null && db.isOpen())
				db.close();
		} finally {
			if (db != null && db.isOpen())
				db.close();
		}
	}
	
	private void copyDatabase() {
		Utils.LogMsg(getClass().toString(), "copyDatabase", "copying database");

		AssetManager assetManager = mContext.getResources().getAssets();
		
		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
			inputStream = assetManager.open("sqlite/" + dbName);
			outputStream = new FileOutputStream(DATABASE_FILE);
			
			byte[] buffer = new byte[1024];
			int length;
			while ((length = inputStream.read(buffer)) != -1)
				outputStream.write(buffer, 0, length);
			
		} catch(IOException e) {
			// The partial file goes, so the next start creates and copies the database again.
			Utils.LogMsg(getClass().toString(), "copyDatabase", "copy failed: " + e.getMessage());
			DATABASE_FILE.delete();
			return;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
				}
			}
		}

		// set database version after copying
		setDatabaseVersion();
		// Cleared here so the constructor sets shouldValidateSonglists to true after a successful
		// copy.
		mInvalidDatabaseFile = false;
	}
	
	private void doUpgrade() {
	}


    // writes dbVersion into the copied database file
    private void setDatabaseVersion() {
        SQLiteDatabase db = null;

        try {
            db = SQLiteDatabase.openDatabase(DATABASE_FILE.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
            // SQLiteOpenHelper compares user_version with its own version, so writing dbVersion
            // here stops onCreate or onUpgrade from firing again on the next open.
            db.execSQL("PRAGMA user_version = " + dbVersion);
        } catch (SQLiteException e) {
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Only records the need; the copy runs in the constructor after this handle is closed.
		mInvalidDatabaseFile = true;
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A version change also replaces the file with the asset copy, then takes the upgrade
		// branch in the constructor.
		mInvalidDatabaseFile = true;
		mIsUpgraded = true;
	}
	
	@Override
	public synchronized void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		mOpenConnections++;
		if (!db.isReadOnly()) {
			// Enable foreign key constraints
			db.execSQL("PRAGMA foreign_keys=ON;");
		}
	}
	
	@Override
	public synchronized void close() {
		// For example, two opens make the count 2; the first close leaves the database open at 1,
		// and the second close reaches 0 and closes it.
		mOpenConnections--;
		if (mOpenConnections == 0)
			super.close();
	}
	
	/**
	 * Returns null on any failure, so callers must check for null and close the cursor they get.
	 */
	protected Cursor executeQuery(String sql) {
		Cursor cursor;
		try {
			SQLiteDatabase db = getReadableDatabase();
			cursor = db.rawQuery(sql, null);
		} catch (Exception e) {
			Utils.LogMsg(getClass().toString(), "executeQuery", e.getMessage());
			cursor = null;
		}
		return cursor;
	}
	
	protected Boolean executeMultiStatementSQL(SQLiteDatabase db, String multiStatementSql) {
		Boolean result = false;
		
		try {
			db.beginTransaction();
			// Statements must not contain ";" inside literals. "A;;B" splits into "A", "", "B",
			// and the empty piece is skipped below.
			String[] sqlList = multiStatementSql.split(";");
			for (String sql : sqlList) {
				Utils.LogMsg(getClass().toString(), "executeMultiStatementSQL", "query=\"" + sql + "\"");

				if (sql.matches("\\s*")) {
					Utils.LogMsg(getClass().toString(), "executeMultiStatementSQL", "EMPTY STATEMENT, skipping");
					continue;
				}
				
				db.execSQL(sql);
			}
			db.setTransactionSuccessful();
			result = true;
		} catch (Exception e) {
			result = false;
			Utils.LogMsg(getClass().toString(), "executeMultiStatementSQL", "EXCEPTION - " + e.getMessage());
			// endTransaction in finally then rolls back, because setTransactionSuccessful was not
			// reached; the method therefore returns true or throws.
			throw (e);
		} finally {
			db.endTransaction();
		}
		
		return result;
	}

	protected int readLastInsertRowId(SQLiteDatabase db) {
		int lastInsertID;
		
		try {
			// last_insert_rowid is per connection, so db must be the connection that did the
			// insert. The id is narrowed to int.
			Cursor cursor = db.rawQuery("SELECT last_insert_rowid()", null);

			// we're only expecting one row
			cursor.moveToFirst();

			// get id
			lastInsertID = cursor.getInt(0);

			// close cursor
			cursor.close();
		} catch (Exception e) {
			throw (e);
		}
		
		return lastInsertID;
	}
}
