/*
 * Runs RecordEditorActivity under Robolectric over a temporary records folder, once through a
 * whole session of template, records, sorting, deleting and reloading, and once on a wide screen
 * where deleting one record must leave another's open editor alone. The helpers act as the user
 * does: menu builds, prepares and selects an options item, dialog fetches a dialog fragment by its
 * tag, and editor reaches the view held by the fragment tagged "RecordEditorFragment". Each action
 * is followed by idling the main looper, and waitForLoad also waits for a reload of the list to
 * end. Field boxes are found by their position in fieldsHolder, so the order in which fields are
 * added fixes the indexes used later.
 */
package com.brinetro.eds.android.activities.recordseditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.brinetro.eds.android.R;
import com.brinetro.eds.android.dialogs.DeleteRecordDialog;
import com.brinetro.eds.android.fragments.RecordEditorFragment;
import com.brinetro.eds.android.helpers.records.Record;
import com.brinetro.eds.android.test.util.TestUtil;
import com.brinetro.eds.android.views.RecordEditorView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * J23 on a device folder: the default-fields template, records added from it (date and time set
 * through the pickers), the save prompt on Back, sorting, viewing and editing, deleting, and the
 * record files listed again by a new screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordEditorActivityTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void templateAddEditSortDeleteAndReload() throws Exception
	{
		File dir = tmp.newFolder("records");
		// A file that is not a record: the list stays empty, and at the end it is one of the three
		// files left in the folder.
		Files.write(new File(dir, "notes.txt").toPath(), "not a record".getBytes("UTF-8"));
		TestUtil.startService(true);
		RecordEditorActivity act = start(dir);
		assertEquals(Arrays.asList(), rows(act));

		// the template: a text, a date and a time field
		menu(act, R.id.editDefaultFieldsMenuItem);
		// Puts the template's editor into edit mode, so the field-type grid accepts the touches
		// below.
		menu(act, R.id.editRecordMenuItem);
		RecordEditorView v = editor(act);
		// Each touched type goes to the top, so adding cells 2, 1, 0 leaves field 0 from cell 0,
		// field 1 from cell 1 and field 2 from cell 2; the later picker clicks show these are the
		// text, date and time fields.
		dragIn(v, 2);
		dragIn(v, 1);
		dragIn(v, 0);
		text(v, 0, 1).setText("Phone");
		text(v, 1, 1).setText("Born");
		text(v, 2, 1).setText("Alarm");
		menu(act, R.id.saveChangesMenuItem);
		// The template is saved as JSON in a file named "default", holding one "fields" entry for
		// each field added.
		JSONObject def = new JSONObject(new String(Files.readAllBytes(new File(dir, "default").toPath()), "UTF-8"));
		assertEquals(3, def.getJSONArray("fields").length());
		act.onBackPressed();
		waitForLoad(act);
		// The template file is not listed as a record.
		assertEquals(Arrays.asList(), rows(act));

		// a new record starts from the template; Back asks to save
		menu(act, R.id.addRecordMenuItem);
		v = editor(act);
		// The new record takes the labels of the template's fields.
		assertEquals("Born", text(v, 1, 1).getText().toString());
		((EditText) v.findViewById(R.id.recordTitleEditText)).setText("bob");
		text(v, 0, 2).setText("555");
		// Clicking the date field's value box shows a DatePickerDialog through a fragment tagged
		// "RecordFieldPicker"; the idle lets that fragment be added.
		text(v, 1, 2).performClick();
		idle();
		DatePickerDialog dd = (DatePickerDialog) dialog(act, "RecordFieldPicker");
		// DatePicker months count from zero, so month 4 is May and the box reads 1990-05-17.
		dd.updateDate(1990, 4, 17);
		dd.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("1990-05-17", text(v, 1, 2).getText().toString());
		text(v, 2, 2).performClick();
		idle();
		TimePickerDialog td = (TimePickerDialog) dialog(act, "RecordFieldPicker");
		td.updateTime(7, 5);
		td.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The hour 7 and minute 5 come back padded to two digits each.
		assertEquals("07:05", text(v, 2, 2).getText().toString());
		// Back with unsaved changes shows the save prompt, whose positive button saves the record
		// and returns to the list.
		act.onBackPressed();
		waitForLoad(act);
		((AlertDialog) dialog(act, "SaveChangesDialog")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForLoad(act);
		assertEquals(Arrays.asList("bob"), rows(act));

		// a second record, saved from the menu
		menu(act, R.id.addRecordMenuItem);
		v = editor(act);
		((EditText) v.findViewById(R.id.recordTitleEditText)).setText("Alice");
		menu(act, R.id.saveChangesMenuItem);
		act.onBackPressed();
		waitForLoad(act);

		// sorting by title both ways
		sort(act, 2);
		assertEquals(Arrays.asList("Alice", "bob"), rows(act));
		sort(act, 3);
		assertEquals(Arrays.asList("bob", "Alice"), rows(act));

		// view bob, edit and save
		click(act, "bob");
		v = editor(act);
		// A record opened from the list starts in view mode, so the edit item is needed before its
		// value can change.
		assertFalse(v.editMode);
		assertEquals("555", text(v, 0, 2).getText().toString());
		menu(act, R.id.editRecordMenuItem);
		text(v, 0, 2).setText("556");
		menu(act, R.id.saveChangesMenuItem);
		act.onBackPressed();
		waitForLoad(act);

		// delete Alice
		click(act, "Alice");
		menu(act, R.id.deleteRecordMenuItem);
		((AlertDialog) dialog(act, "DeleteRecordDialog")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Arrays.asList("bob"), rows(act));
		// The three files are notes.txt, the "default" template and bob's record.
		assertEquals(3, dir.list().length);

		// the files load again
		act = start(dir);
		assertEquals(Arrays.asList("bob"), rows(act));
		click(act, "bob");
		assertEquals("556", text(editor(act), 0, 2).getText().toString());
		assertEquals("1990-05-17", text(editor(act), 1, 2).getText().toString());
	}

	/**
	 * Run with the xlarge-land qualifiers, under which the list and the editor of "a" are used on
	 * the same screen.
	 */
	@Test
	@Config(qualifiers = "xlarge-land")
	public void deletingAnotherRecordKeepsTheOpenEditor() throws Exception
	{
		File dir = tmp.newFolder("records");
		TestUtil.startService(true);
		RecordEditorActivity act = start(dir);
		for(String title: new String[]{"a", "b"})
		{
			menu(act, R.id.addRecordMenuItem);
			((EditText) editor(act).findViewById(R.id.recordTitleEditText)).setText(title);
			menu(act, R.id.saveChangesMenuItem);
		}
		click(act, "a");
		menu(act, R.id.editRecordMenuItem);
		// The dialog is shown directly for record "b", found by title, since the editor shows "a"
		// and the menu's delete item would act on it.
		for(Record r: act.recordsByName.values())
			if("b".equals(r.getTitle()))
				DeleteRecordDialog.showDialog(act.getSupportFragmentManager(), r);
		idle();
		((AlertDialog) dialog(act, "DeleteRecordDialog")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Arrays.asList("a"), rows(act));
		// the editor of a stays open, and an edit in it outlives a reload of the list
		((EditText) editor(act).findViewById(R.id.recordTitleEditText)).setText("a2");
		// A reload of the list must not drop the unsaved title, so Back still shows the save
		// prompt.
		act.loadRecords();
		waitForLoad(act);
		act.onBackPressed();
		idle();
		assertNotNull(dialog(act, "SaveChangesDialog"));
	}

	private static RecordEditorActivity start(File dir) throws Exception
	{
		// The folder's file URI is the intent's data; setup runs the activity to resumed, and the
		// first load is awaited before it is used.
		RecordEditorActivity act = Robolectric.buildActivity(RecordEditorActivity.class, new Intent(null, Uri.fromFile(dir))).setup().visible().get();
		waitForLoad(act);
		return act;
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitForLoad(RecordEditorActivity act) throws InterruptedException
	{
		idle();
		// A fragment tagged "LoadRecordsTask" is present while the list loads; polling stops after
		// 500 rounds of 20 ms, about 10 s, even if it is still there.
		for(int i = 0; i < 500 && act.getSupportFragmentManager().findFragmentByTag("LoadRecordsTask") != null; i++)
		{
			Thread.sleep(20);
			idle();
		}
	}

	private static List<String> rows(RecordEditorActivity act)
	{
		ListView lv = (ListView) act.findViewById(R.id.recordsList);
		List<String> res = new ArrayList<String>();
		for(int i = 0; i < lv.getAdapter().getCount(); i++)
			res.add(lv.getAdapter().getItem(i).toString());
		return res;
	}

	private static void click(RecordEditorActivity act, String title)
	{
		ListView lv = (ListView) act.findViewById(R.id.recordsList);
		lv.performItemClick(null, rows(act).indexOf(title), 0);
		idle();
	}

	private static void sort(RecordEditorActivity act, int mode) throws InterruptedException
	{
		menu(act, R.id.sortMenuItem);
		AlertDialog d = (AlertDialog) dialog(act, "SortDialog");
		// The sort dialog's list rows are in mode order, so clicking row mode selects that mode.
		d.getListView().performItemClick(null, mode, mode);
		idle();
	}

	private static RecordEditorView editor(RecordEditorActivity act)
	{
		RecordEditorFragment f = (RecordEditorFragment) act.getSupportFragmentManager().findFragmentByTag("RecordEditorFragment");
		return f.editorView;
	}

	/**
	 * The label (1) or value (2) box of the field at index i.
	 */
	private static EditText text(RecordEditorView v, int i, int box)
	{
		return (EditText) ((ViewGroup) v.fieldsHolder.getChildAt(i)).getChildAt(box);
	}

	/**
	 * Touches a cell of the field-type grid, which adds that type at the top of the fields.
	 */
	private static void dragIn(RecordEditorView v, int cell)
	{
		View c = v.fieldGrid.getChildAt(cell);
		// The touch is dispatched to the editor view, not the grid, so the cell's position is
		// offset by the grid's own position, and 2 px puts it just inside the cell's corner.
		float x = v.fieldGrid.getLeft() + c.getLeft() + 2, y = v.fieldGrid.getTop() + c.getTop() + 2;
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	private static void menu(RecordEditorActivity act, int id) throws InterruptedException
	{
		// The PopupMenu only supplies an empty Menu; creating and then preparing the panel fills
		// it and sets each item's visibility for the current state, so the assertion checks that
		// the item is offered.
		Menu menu = new PopupMenu(act, act.getWindow().getDecorView()).getMenu();
		act.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		act.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		assertTrue(menu.findItem(id).isVisible());
		act.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
		// Menu actions such as save or delete can start a reload of the list, which is awaited
		// before the next step.
		waitForLoad(act);
	}

	private static Dialog dialog(RecordEditorActivity act, String tag)
	{
		DialogFragment f = (DialogFragment) act.getSupportFragmentManager().findFragmentByTag(tag);
		// The tag is the failure message, naming the dialog that did not appear.
		assertNotNull(tag, f);
		return f.getDialog();
	}
}
