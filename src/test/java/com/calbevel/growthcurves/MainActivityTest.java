/*
 * Checks the main screen: a new project's empty 24 by 24 grid, how typed readings stamp time
 * points and sample names, edit mode with time-point dates and reset, renaming and the overwrite
 * prompts, the save dialog and its JSON files, and keeping the project across recreation and the
 * back button. Saved results are checked through savedProjects and Project.listProjects.
 */
package com.calbevel.growthcurves;

import static com.calbevel.growthcurves.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnANewProjectWithExperiment600AndAnEmptyGrid() {
        MainActivity activity = startMain();

        assertEquals("600", text(activity, R.id.experiment_name));
        assertEquals("", text(activity, R.id.project_name));
        TableLayout table = (TableLayout) activity.findViewById(R.id.data_table);
        assertEquals(24, table.getChildCount());
        for (int row = 0; row < 24; row++) {
            TableRow tableRow = (TableRow) table.getChildAt(row);
            assertEquals(24, tableRow.getChildCount());
            for (int col = 0; col < 24; col++) {
                assertEquals(0, ((EditText) tableRow.getChildAt(col)).getText().length());
            }
        }
    }

    @Test
    public void typedReadingsAreStoredAndStampTheirTimePointAndSample() throws Exception {
        MainActivity activity = startMain();

        cell(activity, 0, 0).setText("0.1");
        cell(activity, 2, 1).setText("0.25");
        cell(activity, 1, 0).setText("0.5");
        // Replacing a number with text that is not one stores negative infinity for that cell, as
        // checked after saving.
        cell(activity, 1, 0).setText("abc");
        // A sample named before its first reading keeps that name; the others get Sample plus a
        // two-digit index counted from 1, so row 2 becomes Sample03.
        sampleName(activity, 3).setText("E. coli");
        cell(activity, 3, 0).setText("1");

        assertFalse(timePoint(activity, 0).getText().toString().isEmpty());
        assertFalse(timePoint(activity, 1).getText().toString().isEmpty());
        // Only time points with a reading in their column get a stamp; column 2 has none.
        assertEquals("", timePoint(activity, 2).getText().toString());
        assertEquals("Sample01", sampleName(activity, 0).getText().toString());
        assertEquals("Sample03", sampleName(activity, 2).getText().toString());
        assertEquals("E. coli", sampleName(activity, 3).getText().toString());

        save(activity, "Bench", "600");
        Experiment saved = savedProjects(activity).get(0).experiments.get("600");
        // getValue takes row then column, the same order as cell.
        assertEquals(0.1f, saved.getValue(0, 0), 0f);
        assertEquals(0.25f, saved.getValue(2, 1), 0f);
        assertEquals(Float.NEGATIVE_INFINITY, saved.getValue(1, 0), 0f);
        assertEquals(1f, saved.getValue(3, 0), 0f);
        assertEquals("E. coli", saved.sampleNames.get(3));
        // sampleDates entry 0 is set while entry 2 is null, matching time points 0 and 2 on
        // screen.
        assertTrue(saved.sampleDates.get(0) != null && saved.sampleDates.get(2) == null);
    }

    @Test
    public void editModeSetsTimePointDatesAndResetsTheExperiment() {
        MainActivity activity = startMain();
        cell(activity, 0, 0).setText("0.3");

        menu(activity, R.id.edit_mode);
        assertTrue(showsText(activity, "Done"));
        // Edit mode locks the reading cells and opens the project name for typing; its menu item
        // reads Done until toggled back to Edit.
        assertFalse(cell(activity, 0, 0).isFocusable());
        assertTrue(activity.findViewById(R.id.project_name).isFocusable());

        setTimePoint(activity, 1, 2026, 2, 4, 15, 7);
        // setTimePoint takes a zero-based month, so 2 shows as 03, and hour 15 shows as 3 with PM.
        assertEquals("03/04/2026 3:07PM", timePoint(activity, 1).getText().toString());

        activity.findViewById(R.id.reset_values).performClick();
        idle();
        // Reset asks first; after confirming, the reading, the set time point and the stamped
        // sample name are cleared.
        confirm();
        assertEquals("", cell(activity, 0, 0).getText().toString());
        assertEquals("", timePoint(activity, 1).getText().toString());
        assertEquals("", sampleName(activity, 0).getText().toString());

        menu(activity, R.id.edit_mode);
        assertTrue(showsText(activity, "Edit"));
        assertTrue(cell(activity, 0, 0).isFocusable());
    }

    @Test
    public void renamedProjectAndExperimentAreSavedUnderTheirNewNames() throws Exception {
        MainActivity activity = startMain();
        cell(activity, 0, 0).setText("0.4");

        menu(activity, R.id.edit_mode);
        ((EditText) activity.findViewById(R.id.project_name)).setText("Yeast");
        EditText experimentName = (EditText) activity.findViewById(R.id.experiment_name);
        experimentName.setText("OD 600");
        // The experiment name is committed through the Done editor action before edit mode ends.
        experimentName.onEditorAction(EditorInfo.IME_ACTION_DONE);
        menu(activity, R.id.edit_mode);

        // the save dialog offers the new names; saved as they are
        Dialog dialog = save(activity, "Yeast", "OD 600");
        // With both names filled the dialog closes, and the project holds one experiment under the
        // new name.
        assertFalse(dialog.isShowing());
        Project saved = savedProjects(activity).get(0);
        assertEquals("Yeast", saved.name);
        assertEquals(1, saved.experiments.size());
        assertEquals(0.4f, saved.experiments.get("OD 600").getValue(0, 0), 0f);

        // loading it from the journal finds it by its new name
        cell(activity, 0, 0).setText("");
        // Clearing the cell first shows that the 0.4 comes back from the saved file.
        loadFromJournal(activity, 0);
        assertEquals("OD 600", text(activity, R.id.experiment_name));
        assertEquals("0.4", cell(activity, 0, 0).getText().toString());
    }

    @Test
    public void renamingOntoATakenNameAsksBeforeItOverwrites() throws Exception {
        MainActivity activity = startMain();
        cell(activity, 0, 0).setText("0.1");
        save(activity, "P", "600");
        // saving under another experiment name makes a copy, which is then shown
        save(activity, "P", "601");
        assertEquals("601", text(activity, R.id.experiment_name));
        cell(activity, 0, 0).setText("0.9");

        menu(activity, R.id.edit_mode);
        EditText experimentName = (EditText) activity.findViewById(R.id.experiment_name);
        experimentName.setText("600");
        experimentName.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Renaming onto the existing 600 asks first; the negative button keeps 601.
        pressDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("601", text(activity, R.id.experiment_name));

        experimentName.setText("600");
        experimentName.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Confirming replaces the stored 600 with this experiment, which holds 0.9, not the
        // earlier 0.1.
        confirm();
        menu(activity, R.id.edit_mode);
        // a reading typed after the confirmed rename belongs to the new name
        cell(activity, 0, 1).setText("0.4");
        save(activity, "P", "600");
        confirm(); // the project file exists: overwrite it

        Project saved = savedProjects(activity).get(0);
        assertEquals(0.9f, saved.experiments.get("600").getValue(0, 0), 0f);
        assertEquals(0.4f, saved.experiments.get("600").getValue(0, 1), 0f);
        // The saved 600 holds 0.9 from before the rename and 0.4 typed after it, and its own name
        // field agrees with its key.
        assertEquals("600", saved.experiments.get("600").name);
    }

    @Test
    public void saveDialogWritesJsonAndKeepsEmptyNamesOpen() throws Exception {
        MainActivity activity = startMain();
        cell(activity, 0, 0).setText("0.2");

        Dialog dialog = save(activity, "", "600");
        // An empty project name keeps the dialog open and writes no file.
        assertTrue(dialog.isShowing());
        assertEquals(0, Project.listProjects(activity).length);

        save(activity, "First", "600");
        assertEquals(activity.getString(R.string.project_saved), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(1, Project.listProjects(activity).length);
        String json = new String(java.nio.file.Files.readAllBytes(Project.listProjects(activity)[0].toPath()), "UTF-8");
        // The project file is JSON starting with an object, with the project name stored under
        // name.
        assertTrue(json.startsWith("{") && json.contains("\"name\":\"First\""));

        // the same project again asks first; cancel leaves the file as it was
        cell(activity, 0, 0).setText("0.3");
        save(activity, "First", "600");
        pressDialogButton(AlertDialog.BUTTON_NEGATIVE);
        // Cancelling the overwrite keeps 0.2; confirming writes 0.3.
        assertEquals(0.2f, savedProjects(activity).get(0).experiments.get("600").getValue(0, 0), 0f);
        save(activity, "First", "600");
        confirm();
        assertEquals(0.3f, savedProjects(activity).get(0).experiments.get("600").getValue(0, 0), 0f);

        // a renamed project becomes a new file beside the old one
        save(activity, "Second", "600");
        List<Project> projects = savedProjects(activity);
        assertEquals(2, projects.size());
        // The two files hold different uuids, so the renamed project sits beside First rather than
        // replacing it.
        assertNotEquals(projects.get(0).uuid, projects.get(1).uuid);
    }

    @Test
    public void projectSurvivesRotationAndTheBackButton() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        menu(activity, R.id.edit_mode);
        ((EditText) activity.findViewById(R.id.project_name)).setText("Kept");
        menu(activity, R.id.edit_mode);
        cell(activity, 4, 5).setText("0.7");

        // recreate rebuilds the activity as on rotation; the project name and the reading come
        // back in the new instance.
        controller.recreate();
        activity = controller.get();
        assertEquals("Kept", text(activity, R.id.project_name));
        assertEquals("0.7", cell(activity, 4, 5).getText().toString());

        activity.onBackPressed();
        // Back finishes the activity, and a fresh main screen still shows the same project and
        // reading.
        assertTrue(activity.isFinishing());
        MainActivity next = startMain();
        assertEquals("Kept", text(next, R.id.project_name));
        assertEquals("0.7", cell(next, 4, 5).getText().toString());
    }
}
