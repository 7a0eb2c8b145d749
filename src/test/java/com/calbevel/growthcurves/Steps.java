/*
 * Test steps that drive the app's screens under Robolectric: building activities, finding table
 * cells, tapping, choosing menu items, filling dialogs and moving between activities. Screens are
 * chained through the intents an activity started: follow builds the next screen from that intent,
 * and returnResult hands a finished screen's result back. Most steps end with idle, which runs
 * what the main looper has queued, so that dialogs and posted updates exist before the next step
 * looks for them.
 */
package com.calbevel.growthcurves;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** What a user does on the app's screens, for the tests. */
final class Steps {

    static MainActivity startMain() {
        // setup takes the activity through create, start and resume and makes it visible; each
        // call builds a fresh MainActivity over the same app storage.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static EditText cell(Activity activity, int row, int col) {
        TableLayout table = activity.findViewById(R.id.data_table);
        // row counts children of the data table and col counts the children of that row; a child
        // that is not a TableRow or EditText fails the cast.
        return (EditText) ((TableRow) table.getChildAt(row)).getChildAt(col);
    }

    /** The sample name cell of a row. */
    static EditText sampleName(Activity activity, int row) {
        TableLayout table = activity.findViewById(R.id.column_header);
        return (EditText) ((TableRow) table.getChildAt(row)).getChildAt(0);
    }

    /** The time point header of a column. */
    static TextView timePoint(Activity activity, int col) {
        TableRow row = activity.findViewById(R.id.row_header);
        return (TextView) row.getChildAt(col);
    }

    /** In edit mode: taps a time point header and sets its date and time in the dialog. */
    static void setTimePoint(Activity activity, int col, int year, int month, int day, int hour, int minute) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at (5, 5) inside the header, both stamped now, make a tap for the
        // header's touch handling.
        timePoint(activity, col).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        timePoint(activity, col).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
        // The latest alert dialog is the one the tap opened; DatePicker counts month from 0, so
        // the month argument does too.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) dialog.findViewById(R.id.date_picker)).updateDate(year, month, day);
        ((TimePicker) dialog.findViewById(R.id.time_picker)).setCurrentHour(hour);
        ((TimePicker) dialog.findViewById(R.id.time_picker)).setCurrentMinute(minute);
        confirm();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Whether some view on the window, the action bar's included, shows the text. */
    static boolean showsText(Activity activity, String text) {
        return showsText(activity.getWindow().getDecorView(), text);
    }

    private static boolean showsText(View view, String text) {
        // The text must match exactly, and isShown also needs every ancestor visible, so hidden
        // copies don't count; the search is depth first and stops at the first match.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text) && view.isShown()) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    static void menu(Activity activity, int id) {
        // clickMenuItem hands that item id to the activity's menu handling without opening the
        // menu.
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    /** Fills the save dialog and presses OK; returns the dialog. */
    static Dialog save(MainActivity activity, String projectName, String experimentName) {
        menu(activity, R.id.save);
        // The save dialog is a plain Dialog with its own ok view, so it is read as the latest
        // dialog rather than through alert buttons.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.project_name)).setText(projectName);
        ((EditText) dialog.findViewById(R.id.experiment_name)).setText(experimentName);
        dialog.findViewById(R.id.ok).performClick();
        idle();
        return dialog;
    }

    static void pressDialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    static void confirm() {
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
    }

    static List<Project> savedProjects(Context context) throws IOException {
        List<Project> projects = new ArrayList<Project>();
        // Reads every file listProjects returns, in that order; a test that saved one project
        // finds it at index 0.
        for (File file : Project.listProjects(context)) {
            projects.add(Project.loadFromFile(file));
        }
        return projects;
    }

    /** Opens the activity that from started last. */
    static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
        // Taking the next started intent consumes it; the assert fails with both class names if
        // another screen was started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    static JournalActivity openJournal(MainActivity main) {
        menu(main, R.id.journal);
        return follow(main, JournalActivity.class).get();
    }

    /** Opens the journal, taps its row and loads that experiment into the main screen. */
    static void loadFromJournal(MainActivity main, int row) {
        JournalActivity journal = openJournal(main);
        ListView list = journal.getListView();
        shadowOf(list).performItemClick(row);
        JournalPreviewActivity preview = follow(journal, JournalPreviewActivity.class).get();
        menu(preview, R.id.load_project);
        confirm();
        // Results travel back one hop at a time: the preview's goes to the journal first, then the
        // journal's goes to the main screen.
        returnResult(journal, preview);
        returnResult(main, journal);
    }

    /** Hands the finished activity's result back to the one that started it. */
    static void returnResult(Activity from, Activity to) {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        // receiveResult finds the request code under which from started that intent and delivers
        // to's result code and data to from's onActivityResult.
        shadowOf(from).receiveResult(started.intent, shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
        idle();
    }
}
