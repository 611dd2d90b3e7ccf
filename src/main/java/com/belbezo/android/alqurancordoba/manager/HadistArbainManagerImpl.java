/*
 * Stores hadith entries in the hadist_arbain table and reads them back. parseHadits parses an XML
 * stream, then decodeXml replaces the table contents with one row per hadits element, numbered in
 * document order. The query methods run through the SqliteHelper base, which takes the schema from
 * colums() and builds each result with cursorToImpl.
 */
package com.belbezo.android.alqurancordoba.manager;

import android.content.Context;
import android.database.Cursor;

import com.belbezo.android.alqurancordoba.business.sql.impl.HadistArbainImpl;
import com.belbezo.android.alqurancordoba.business.sql.impl.JadwalShalatImpl;
import com.fenvibex.android.sql.SqliteHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class HadistArbainManagerImpl extends SqliteHelper {

	public static final String COLUMN_TITLE = "title";
	public static final String COLUMN_NUMBER = "number";
	public static final String COLUMN_CONTENT = "content";
	public static final String COLUMN_JUZ = "juz";
	public static final String COLUMN_PAGE = "page";
	/**
	 * This map is shared by all instances. colums() refills it on each call, so the same five
	 * entries are simply overwritten.
	 */
	private static Map<String, String> COLUMNS = new HashMap<String, String>();
	public static final String TABLE_NAME = "hadist_arbain";

	public HadistArbainManagerImpl(Context context) {
		super(context, "cordobatablet.db", 2);
	}

	@Override
	public String tableName() {
		return TABLE_NAME;
	}
	
	public List<HadistArbainImpl> findHadistByTitle(String title) {
		// quotes are doubled so the title stays inside the SQL string literal
		String escapedTitle = title != null ? title.replace("'", "''") : null;
		return queryHelper(allColums(), COLUMN_TITLE + " like '%" + escapedTitle + "%'", null, null);
	}


	public HadistArbainImpl getHadistByNumber(int number) {
		List<HadistArbainImpl> result = queryHelper(allColums(), COLUMN_NUMBER + "=" + number, null, null);
		// A hadith is returned only when exactly one row has this number; no match or duplicate
		// numbers give null.
		return (result != null && result.size() == 1) ? result.get(0):null;
	}

	public List<HadistArbainImpl> findAllHadist() {
		return queryHelper(allColums());
	}
	
	public List<JadwalShalatImpl> parseHadits(InputStream io) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// external entities are not resolved; parsers without these features keep their defaults
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		try {
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		// The entity features are set before newDocumentBuilder, because the factory applies its
		// settings to the builders it creates afterwards.
		DocumentBuilder builder = factory.newDocumentBuilder();
		// Parse errors surface as SAXException or IOException before decodeXml runs, so a bad
		// stream leaves the existing rows untouched.
		Document doc = builder.parse(io);
		return decodeXml(doc);
	}
	
	private List<JadwalShalatImpl> decodeXml(Document doc) {
		List<JadwalShalatImpl> listJadwalShalat = new ArrayList<JadwalShalatImpl>();
		NodeList hadistArbain = doc.getElementsByTagName("hadits_arbain");
		// All existing rows are deleted first, so each import replaces the table instead of adding
		// to it.
		truncate();
		// The number keeps counting across every group. For example, groups holding three and two
		// hadits give numbers 1 to 5.
		int number = 0;
		for (int i = 0; i < hadistArbain.getLength(); i++) {
			Element group = (Element) hadistArbain.item(i);
			String strJuz = group.getAttribute("juz");
			// A missing juz attribute yields an empty string, and parseInt then throws
			// NumberFormatException; rows saved before that point stay in the table.
			int juz = Integer.parseInt(strJuz);
			NodeList hadits= group.getElementsByTagName("hadits");
			for (int j = 0; j < hadits.getLength(); j++) {
				number++;
				Element haditsElement = (Element) hadits.item(j); 
				NodeList page = haditsElement.getElementsByTagName("hal");
				NodeList content = haditsElement.getElementsByTagName("content");
				HadistArbainImpl impl = new HadistArbainImpl();
				impl.setJuz(juz);
				// Only the first hal and content child is read. A hadits element without them
				// makes item(0) null, and the call on it throws.
				impl.setPage(Integer.parseInt(page.item(0).getTextContent()));
				int halaman = Integer.parseInt(page.item(0).getTextContent());
				String strContent = content.item(0).getTextContent();
				// For example, hal 12 in juz 3 gives the title "Hadits Arbain halaman ke-12 Juz
				// ke-3".
				impl.setTitle("Hadits Arbain halaman ke-" + halaman + " Juz ke-" + juz);
				impl.setContent(strContent);
				impl.setNumber(number);
				saveEntity(impl);
			}
		}
		close();
		return listJadwalShalat;
	}

	@Override
	public Map<String, String> colums() {
		// Every column is NOT NULL, so each saved entity needs a title and content.
		COLUMNS.put(COLUMN_NUMBER, "INTEGER NOT NULL");
		COLUMNS.put(COLUMN_JUZ, "INTEGER NOT NULL");
		COLUMNS.put(COLUMN_PAGE, "INTEGER NOT NULL");
		COLUMNS.put(COLUMN_TITLE, "TEXT NOT NULL");
		COLUMNS.put(COLUMN_CONTENT, "TEXT NOT NULL");
		return COLUMNS;
	}

	@Override
	public Object cursorToImpl(Cursor cursor) {
		HadistArbainImpl hadistImpl = new HadistArbainImpl();
		// Columns are looked up by name, so their order in the table does not matter.
		hadistImpl.setId(cursor.getLong(cursor
				.getColumnIndex("id")));
		hadistImpl.setJuz(cursor.getInt(cursor
				.getColumnIndex(COLUMN_JUZ)));
		hadistImpl.setPage(cursor.getInt(cursor
				.getColumnIndex(COLUMN_PAGE)));
		hadistImpl.setNumber(cursor.getInt(cursor
				.getColumnIndex(COLUMN_NUMBER)));
		hadistImpl.setTitle(cursor.getString(cursor
				.getColumnIndex(COLUMN_TITLE)));
		hadistImpl.setContent(cursor.getString(cursor
				.getColumnIndex(COLUMN_CONTENT)));
		return hadistImpl;
	}
	
}
