/*
 * Replacement of the device's contacts provider (authority com.android.contacts): an in-memory
 * SQLite database filled from the file named by the system property "contacts.data" (default
 * stubs/host/contacts.json: [{"name", "phones": [{"number", "type"}], "emails": [{"address",
 * "type"}]}]). It answers the Contacts, Phone and Email content URIs with the projection,
 * selection, arguments and order given. Register it with Robolectric.setupContentProvider.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.FileInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactsProvider extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, has_phone_number INTEGER, times_contacted INTEGER, last_time_contacted INTEGER, photo_id INTEGER)");
		db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT, data2 TEXT)");
		db.execSQL("CREATE TABLE emails (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT, data2 TEXT)");
		try {
			JSONArray people = new JSONArray(HomeServer.read(new FileInputStream(System.getProperty("contacts.data", "stubs/host/contacts.json"))));
			for (int i = 0; i < people.length(); i++) {
				JSONObject person = people.getJSONObject(i);
				JSONArray phones = person.optJSONArray("phones");
				JSONArray emails = person.optJSONArray("emails");
				ContentValues contact = new ContentValues();
				contact.put("display_name", person.getString("name"));
				contact.put("has_phone_number", phones != null && phones.length() > 0 ? 1 : 0);
				contact.put("times_contacted", 0);
				contact.put("last_time_contacted", 0);
				contact.put("photo_id", 0);
				long id = db.insert("contacts", null, contact);
				for (int j = 0; phones != null && j < phones.length(); j++)
					insertData("phones", id, phones.getJSONObject(j).getString("number"), phones.getJSONObject(j).optString("type"));
				for (int j = 0; emails != null && j < emails.length(); j++)
					insertData("emails", id, emails.getJSONObject(j).getString("address"), emails.getJSONObject(j).optString("type"));
			}
		} catch (Exception e) {
			throw new IllegalStateException("Can't read the contacts data", e);
		}
		return true;
	}

	private void insertData(String table, long contactId, String data1, String data2) {
		ContentValues values = new ContentValues();
		values.put("contact_id", contactId);
		values.put("data1", data1);
		values.put("data2", data2);
		db.insert(table, null, values);
	}

	private static String table(Uri uri) {
		if (uri.equals(ContactsContract.Contacts.CONTENT_URI))
			return "contacts";
		if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI))
			return "phones";
		if (uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI))
			return "emails";
		// Only these three URIs are answered here. The platform contacts provider also serves
		// others, such as raw contacts, data rows and lookup URIs, which throw here.
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Android's LOCALIZED collation is the platform's own; NOCASE sorts names the same way here.
		String order = sortOrder == null ? null : sortOrder.replace("COLLATE LOCALIZED", "COLLATE NOCASE");
		return db.query(table(uri), projection, selection, selectionArgs, null, null, order);
	}

	@Override
	public String getType(Uri uri) {
		// Always null here, whereas the platform provider returns MIME types for these URIs, such
		// as the contact directory type.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
