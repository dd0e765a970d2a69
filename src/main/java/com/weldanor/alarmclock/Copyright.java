package com.weldanor.alarmclock;

import android.app.ListActivity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Copyright extends ListActivity {

	private static Map parseEntry(XmlResourceParser parser) throws IOException,
			XmlPullParserException {
		// The attributes are read first, while the parser is still on the includes start tag;
		// moving the parser makes them unavailable.
		final String url = parser.getAttributeValue(null, "url");
		final String license = parser.getAttributeValue(null, "license");

		// nextTag skips whitespace text, so this loop steps over end tags until the next start
		// tag, which must be subject.
		while (parser.nextTag() != XmlPullParser.START_TAG)
			;
		if (!parser.getName().equals("subject"))
			throw new XmlPullParserException("Expected subject, got "
					+ parser.getName());
		final String subjectType = parser.getAttributeValue(null, "type");
		final String subjectTitle = parser.nextText();

		while (parser.nextTag() != XmlPullParser.START_TAG)
			;
		if (!parser.getName().equals("author"))
			throw new XmlPullParserException("Expected author, got "
					+ parser.getName());
		final String authorName = parser.nextText();

		// Skips to the next end tag, which closes the includes element when it holds only subject
		// and author.
		while (parser.nextTag() != XmlPullParser.END_TAG)
			;

		final Map entry = new HashMap();
		entry.put("url", url);
		entry.put("license", license);
		// For example, type "library" and title "Foo" become "library - Foo".
		entry.put("subject", subjectType + " - " + subjectTitle);
		entry.put("author", authorName);
		return entry;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ArrayList<Map> entries = new ArrayList<Map>();

		XmlResourceParser xml = getResources().getXml(R.xml.copyright);
		try {
			// Only "includes" start tags start an entry; a parse or read error ends the loop and
			// keeps the entries read so far.
			for (int e = xml.getEventType(); e != XmlPullParser.END_DOCUMENT; e = xml
					.next()) {
				if (e == XmlPullParser.START_TAG) {
					if (xml.getName().equals("includes"))
						entries.add(parseEntry(xml));
				}
			}
		} catch (XmlPullParserException e) {
		} catch (IOException e) {
		}

		try {
			final PackageInfo packageInfo = getPackageManager()
					.getPackageInfo(this.getPackageName(), 0);
			Map map;
			if (entries.isEmpty())
				map = new HashMap();
			else
				map = entries.get(0);
			// Replace url with website's.
			map.put("url", getString(R.string.url_about));
			// Append our own name as author.
			map
					.put("author", getString(R.string.app_name) + "\n"
							+ (String) map.get("author"));
			// Show the version as subject.
			map.put("subject", "Version " + packageInfo.versionName);
			entries.set(0, map);
		} catch (PackageManager.NameNotFoundException e) {
			// Unreachable.
		}

		setListAdapter(new TwoLineAdapter(this, entries, new String[] {
				"author", "subject" }, new int[] { android.R.id.text1,
				android.R.id.text2 }));
		ListView lv = getListView();
		lv.setTextFilterEnabled(true);
		lv.setOnItemClickListener(new CopyrightItemClickListener(this, entries));
	}

}
