package com.torleno.druginfonative;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Builds content databases for tests from the schema that ships with the main code.
 */
public final class TestContent {

	public static final String DB_FILE_NAME = "iMDX.sqlite";

	/** A small content set: four drugs in two classes, each with a Dosing section, a whole monograph for Aspirin, what's new, about. */
	public static final String[] SAMPLE = {
		"insert into drug_idx values (3, 'Aspirin'), (7, 'Bayer Low Dose'), (12, 'Heparin'), (20, 'Warfarin')",
		"insert into drug_generic_name values (3, 'acetylsalicylic acid'), (7, 'aspirin'), (12, 'heparin sodium'), (20, 'warfarin sodium')",
		"insert into drug_class_idx values (1, 'Anticoagulants'), (2, 'Analgesics')",
		"insert into drug_class_int values (1, 12), (1, 20), (2, 3), (2, 7)",
		"insert into drug_section values (1, 'Dosing'), (2, 'Black Box Warning'), (3, 'Uses'), (4, 'Drug Interactions'), (5, 'Generic Names')",
		"insert into drug_sub_section values (10, 1, 'Adult Dosing'), (11, 1, 'Pediatric Dosing'), (20, 2, 'Warning'), (30, 3, 'Indications'), (40, 4, 'Interactions'), (50, 5, 'Names')",
		"insert into drug_mono values (3, 10, '<p>Adult dose text</p>'), (3, 11, ''), (3, 20, '<p>Bleeding risk</p>'), (3, 30, '<p>Pain</p>'), (3, 40, '<p>Warfarin</p>'), (3, 50, '<p>ASA</p>')",
		"insert into drug_mono values (12, 10, '<p>Heparin dose</p>'), (12, 30, '<p>Anticoagulation</p>')",
		"insert into drug_mono values (7, 10, '<p>Low dose</p>'), (20, 10, '<p>Warfarin dose</p>')",
		"insert into drug_whats_new values ('Warfarin', 'added'), ('Oldrug', 'deleted')",
		"insert into drug_about values ('version', '2026.4'), ('expiration', '2099-12-31')",
		"insert into customer_password values ('expired-pass', '2001-01-01')",
	};

	private TestContent() {
	}

	/** Creates the database file from the shipped schema, then runs the given statements. */
	public static File build(File file, String... statements) {
		file.getParentFile().mkdirs();
		file.delete();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		try {
			for (String statement : schema().replaceAll("(?m)^--.*$", "").split(";")) {
				if (statement.trim().length() > 0) {
					db.execSQL(statement);
				}
			}
			for (String statement : statements) {
				db.execSQL(statement);
			}
		} finally {
			db.close();
		}
		return file;
	}

	/** The sample content in the database file the app's DAOs open. */
	public static File buildSample(Context context) {
		return build(context.getDatabasePath(DB_FILE_NAME), SAMPLE);
	}

	/**
	 * Waits for the static content check a former test's MainActivity may have left and forgets it,
	 * so the next start-up runs its own check.
	 */
	public static void resetContentCheck() throws InterruptedException {
		Thread check = MainActivity.contentCheckThread;
		if (check != null) {
			check.join();
		}
		MainActivity.contentCheckThread = null;
	}

	public static String schema() {
		try (InputStream in = TestContent.class.getResourceAsStream("/com/torleno/druginfonative/db/content_schema.sql")) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString(StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
