/*
 * Exercises the library's offline parts under Robolectric: XML composing and parsing of DataSets,
 * single tables and DataObject lists; primary-key lookup in DataTable rows; AES stream encryption
 * and decryption; hashing of strings and files; and AhoDB create, insert, select and delete. Files
 * are written to the application's files directory.
 */
package com.ixsaro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ixsaro.data.DataObject;
import com.ixsaro.data.DataSet;
import com.ixsaro.data.DataTable;
import com.ixsaro.db.AhoDB;
import com.ixsaro.security.AhoCryptographyAES;
import com.ixsaro.security.AhoHashing;
import com.ixsaro.xml.AhoXMLComposer;
import com.ixsaro.xml.AhoXMLParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** L1 XML, L9 AES streams, L10 hashing, L11 local tables: the library's calls that need no server. */
@RunWith(RobolectricTestRunner.class)
public class LocalJobsTest {
	private final File dir = RuntimeEnvironment.getApplication().getFilesDir();

	@Test
	public void xmlComposesAndParsesBack() throws Exception {
		// A whole DataSet comes back with its table names. Comparing against NAME checks that the
		// escaping of <, >, &, quotes and Hangul is undone.
		DataSet back = AhoXMLParser.parse(AhoXMLComposer.toXML(Caller.items()), "UTF-8");
		assertEquals(Caller.NAME, back.getTable("item").Rows.getRow(0).getColumn("name"));
		// A table composed on its own is parsed back under the name "default", not under its own
		// name.
		DataSet single = AhoXMLParser.parse(AhoXMLComposer.toXML(Caller.items().getTable("item")), "UTF-8");
		assertEquals("A1", single.getTable("default").Rows.getRow(0).getColumn("code"));

		DataObject item = new DataObject("item");
		item.addColumn("code");
		item.addColumn("name");
		item.addRow(new Object[] { "A1", Caller.NAME });
		// List.of gives an immutable list, so it is copied into an ArrayList for the list form of
		// toXML.
		DataObject parsed = (DataObject) AhoXMLParser.XmlToDataObject(AhoXMLComposer.toXML(new ArrayList<>(List.of(item))), "UTF-8").get(0);
		assertEquals("item", parsed.getTableName());
		assertArrayEquals(new String[] { "code", "name" }, parsed.getColumnNames());
		assertArrayEquals(new Object[] { "A1", Caller.NAME }, parsed.getRow(0));

		DataTable photo = new DataTable("photo"); // a stream cell whose read fails after three bytes
		photo.Columns.Add("data");
		photo.Rows.Add(new Object[] { new InputStream() {
			int left = 3;

			@Override
			public int read() throws IOException {
				if (left-- > 0) return 'x';
				throw new IOException("card removed");
			}
		} });
		// The read failure inside the stream cell surfaces from toXML as IllegalStateException.
		assertThrows(IllegalStateException.class, () -> AhoXMLComposer.toXML(photo));
	}

	/** Rows found by primary key: a composite key set after its rows, a removed row, rows whose values hash alike. */
	@Test
	public void primaryKeyFindsTheRowsTheTableHolds() {
		DataTable stock = new DataTable("stock");
		stock.Columns.Add(new String[] { "area", "item", "qty" });
		stock.Rows.Add(new Object[] { "1", "23", "5" });
		stock.Rows.Add(new Object[] { "12", "3", "7" });
		// The key is set after both rows exist. The two keys read alike when joined ("1"+"23" and
		// "12"+"3" both give "123"), so Find must keep the parts apart.
		stock.setPrimaryKey(new String[] { "area", "item" });
		assertEquals("5", stock.Rows.Find(new Object[] { "1", "23" }).getColumn("qty"));
		assertEquals("7", stock.Rows.Find(new Object[] { "12", "3" }).getColumn("qty"));

		DataTable items = new DataTable("item");
		items.Columns.Add(new String[] { "code", "qty" });
		items.setPrimaryKey("code");
		items.Rows.Add(new Object[] { 12, 345 });
		items.Rows.Add(new Object[] { 1, 2345 });
		items.Rows.Add(new Object[] { 7, 8 });
		// The rows 12/345 and 1/2345 must not be equal, and no row equals null.
		assertFalse(items.Rows.getRow(0).equals(items.Rows.getRow(1)) || items.Rows.getRow(0).equals(null));
		items.Rows.Remove(0);
		items.Rows.Add(new Object[] { 9, 10 });
		// After Remove(0) and another Add, the removed key 12 no longer resolves, and row indices
		// are renumbered 0, 1, 2.
		assertNull(items.Rows.Find(12));
		assertEquals(2345, items.Rows.Find(1).getColumn("qty"));
		for (int i = 0; i < 3; i++)
			assertEquals(i, items.Rows.getRow(i).getRowIndex());
	}

	@Test
	public void aesStreamsRoundTrip() throws Exception {
		String key = "0123456789abcdef";
		ByteArrayOutputStream sealed = new ByteArrayOutputStream();
		try (OutputStream out = AhoCryptographyAES.encryptAES(sealed, key)) {
			out.write(Caller.NAME.getBytes(StandardCharsets.UTF_8));
		}
		// The plaintext's ASCII run must not appear in the sealed bytes.
		assertFalse(sealed.toString(StandardCharsets.UTF_8).contains("500mg"));
		assertEquals(Caller.NAME, new String(AhoCryptographyAES.decryptAES(new ByteArrayInputStream(sealed.toByteArray()), key).readAllBytes(), StandardCharsets.UTF_8));
		// decryptToString returns the text with a trailing line break, which the expected value
		// includes.
		assertEquals(Caller.NAME + "\n", AhoCryptographyAES.decryptToString(new ByteArrayInputStream(sealed.toByteArray()), "UTF-8", key));
		File file = new File(dir, "plain.txt");
		AhoCryptographyAES.decryptToFile(new ByteArrayInputStream(sealed.toByteArray()), key, file.getPath());
		// decryptToFile writes the plaintext to the given path without adding a line break.
		assertEquals(Caller.NAME, Files.readString(file.toPath()));
	}

	@Test
	public void hashingComparesStringsAndFiles() throws Exception {
		assertTrue(AhoHashing.equalsUsingHashing(Caller.NAME, Caller.NAME));
		assertFalse(AhoHashing.equalsUsingHashing(Caller.NAME, "A1"));
		File file = new File(dir, "hashed.txt");
		Files.write(file.toPath(), "hash me".getBytes());
		// A file and a string with the same content give the same hash.
		assertEquals(AhoHashing.getHashCodeFromString("hash me"), AhoHashing.getHashCodeFromFile(file.getPath()));
		// Pins the exact 32-hex-digit digest of the file's bytes.
		assertEquals("17b31dce96b9d6c6d0a6ba95f47796fb", AhoHashing.getHashCodeFromFile(file.getPath())); // the whole MD5 digest
		assertNotEquals(AhoHashing.getHashCodeFromString("hash you"), AhoHashing.getHashCodeFromFile(file.getPath()));
	}

	@Test
	public void ahoDbCreatesInsertsSelectsDeletes() throws Exception {
		AhoDB db = new AhoDB(RuntimeEnvironment.getApplication(), "aho.db");
		DataTable items = Caller.items().getTable("item");
		items.Rows.Add(new String[] { "B2", "해열제" });
		db.createTable("item", new String[] { "code", "name" }, new String[] { "code" });
		assertTrue(db.isTable("item"));
		// Row B2 was added before the insert, so the database table holds A1 and B2.
		db.insertData("item", items);
		assertEquals(Caller.NAME, db.selectData("SELECT name FROM item WHERE code = ?", new String[] { "A1" }).Rows.getRow(0).getColumn("name"));

		items.Rows.Remove(1);
		// After Remove(1), the table passed in holds only A1. Deleting by code therefore removes
		// A1 from the database and leaves B2.
		db.deleteData("item", items, new String[] { "code" });
		DataTable left = db.selectDataAll("item");
		assertEquals(1, left.Rows.getCount());
		assertEquals("해열제", left.Rows.getRow(0).getColumn("name"));
	}
}
