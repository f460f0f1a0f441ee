package org.brivinia.android.quiz.football.free.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Makes the quiz database on the device from the SQL script in the assets, one statement a line,
 * the first time the app starts, and opens it afterwards. A database that is already there keeps
 * its scores.
 */
public class DataBaseHelper {
	private static final String DB_NAME = "quiz.db";
	private static final String DB_SCRIPT = "quiz.sql";
	private Context context;

	public DataBaseHelper(Context context) {
		this.context = context;
	}

	public void createDataBase() throws IOException {
		File dbFile = context.getDatabasePath(DB_NAME);
		// An existing file is never rebuilt or checked, so a changed quiz.sql only reaches devices
		// that have no database yet.
		if (dbFile.exists()) {
			return;
		}
		// The databases folder may not exist on a first start, and openOrCreateDatabase needs it.
		dbFile.getParentFile().mkdirs();
		BufferedReader script = new BufferedReader(new InputStreamReader(context.getAssets().open(DB_SCRIPT), "UTF-8"));
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
		boolean created = false;
		try {
			// One transaction for the whole script: if any statement fails, nothing is kept and
			// the finally block deletes the file.
			db.beginTransaction();
			String line;
			while ((line = script.readLine()) != null) {
				line = line.trim();
				// Each line must hold a whole statement, so a statement split over several lines
				// fails.
				if (line.length() > 0 && !line.startsWith("--")) {
					db.execSQL(line);
				}
			}
			db.setTransactionSuccessful();
			created = true;
		} finally {
			db.endTransaction();
			db.close();
			script.close();
			// A half-made database would be taken as there on the next start.
			if (!created) {
				context.deleteDatabase(DB_NAME);
			}
		}
	}

	public SQLiteDatabase openDataBase() {
		return SQLiteDatabase.openDatabase(context.getDatabasePath(DB_NAME).getPath(), null,
				SQLiteDatabase.OPEN_READWRITE);
	}
}
