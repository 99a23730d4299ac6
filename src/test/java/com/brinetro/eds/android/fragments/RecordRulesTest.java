/*
 * Checks, without any screen, the order each sort mode of RecordsListFragment gives and a Record's
 * save and load through its file in a temporary folder.
 */
package com.brinetro.eds.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brinetro.eds.android.helpers.records.Record;
import com.brinetro.eds.android.helpers.records.RecordField;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.std.StdFs;

import org.json.JSONException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The records list's sort modes, and a record's file: saved, loaded again, missing or not a record.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordRulesTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	@SuppressWarnings("unchecked")
	public void eachSortModeOrdersTheRecords() throws Exception
	{
		Path dir = StdFs.makePath(tmp.getRoot().getPath());
		List<Record> recs = new ArrayList<Record>();
		String[] titles = {"b", "C", "a"};
		// Records r0, r1, r2 get sort indexes 0, 1, 2, titles b, C, a and times 20, 10, 30, so
		// each mode yields a distinct order of the titles.
		long[] times = {20, 10, 30};
		for(int i = 0; i < 3; i++)
		{
			Record r = new Record(dir, "r" + i);
			r.title = titles[i];
			r.sortIndex = i;
			r.modifiedTime = times[i];
			recs.add(r);
		}
		// Modes 0 and 1 keep sort-index order (b, C, a), 2 and 3 order titles ignoring case each
		// way, 4 and 5 order by time each way (C at 10, b at 20, a at 30).
		String[] expected = {"bCa", "bCa", "abC", "Cba", "Cba", "abC"};
		RecordsListFragment f = RecordsListFragment.newInstance(0);
		for(int mode = 0; mode < 6; mode++)
		{
			f.setSortMode(mode);
			// Shuffling first keeps the insertion order from passing for a sorted one.
			Collections.shuffle(recs);
			Collections.sort(recs, f.comparator);
			assertEquals("mode " + mode, expected[mode], recs.get(0).title + recs.get(1).title + recs.get(2).title);
		}
	}

	@Test
	public void aRecordFileLoadsAgain() throws Exception
	{
		Path dir = StdFs.makePath(tmp.getRoot().getPath());
		Record r = new Record(dir, "default");
		// No file named "default" exists yet, and loading it gives no entries.
		r.load();
		assertEquals(0, r.entries.size());
		// With no template file in the folder the three field types loaded are the ones checked
		// below.
		RecordField[] types = RecordField.load(dir);
		for(RecordField t: types)
		{
			r.entries.add(t.createEntry());
			r.entries.get(r.entries.size() - 1).value = t.type + " value";
		}
		r.title = "Title";
		r.properties.put("colour", "red");
		r.save();
		r.title = "changed";
		// The second save must replace the first, so the file holds the title "changed".
		r.save();

		// This constructor takes the record's whole path, not a folder and a name.
		Record again = new Record(dir.combine("default"));
		again.load();
		assertEquals("changed", again.getTitle());
		assertEquals("red", again.getProperties().getString("colour"));
		assertEquals(3, again.entries.size());
		for(int i = 0; i < 3; i++)
		{
			assertEquals(types[i], again.entries.get(i).fieldType);
			assertEquals(types[i].type + " value", again.entries.get(i).value);
		}

		// JSON with only a title is not a record, so load must throw JSONException; the assertion
		// fails the test if it returns.
		Files.write(new File(tmp.getRoot(), "notes").toPath(), "{\"title\":\"x\"}".getBytes("UTF-8"));
		try
		{
			new Record(dir, "notes").load();
			assertTrue("not a record", false);
		}
		catch(JSONException e)
		{
		}
	}
}
