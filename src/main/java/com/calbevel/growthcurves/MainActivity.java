/*
 * Hosts the editing screen for one experiment of a project: it holds the current project and
 * experiment, hands the experiment to the table fragment, and keeps the project and experiment
 * name fields in step with them. Every switch of project or experiment goes through loadProject,
 * which resets each experiment's project link and refreshes the fragment and both name fields.
 * State survives as Jackson JSON in two places: in the instance-state bundle across recreation,
 * and in private shared preferences that are written when Back is pressed and consumed once by the
 * next fresh onCreate. The notes and journal screens report back through onActivityResult, and the
 * options menu drives saving, charting, calculation and edit mode.
 */
package com.calbevel.growthcurves;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.plastaq.utility.SimpleTextWatcher;
import com.sbstrm.appirater.Appirater;

import java.io.File;
import java.io.IOException;

public class MainActivity extends GrowthcurvesFragmentActivity {

    /**
     * Extra carrying the experiment name that a journal result selects; loadProject looks it up in
     * the loaded project.
     */
    public final static String INTENT_KEY_EXPERIMENT_NAME = "experiment_number";

    /**
     * Extra carrying a project file name, resolved against the projects directory in
     * onActivityResult.
     */
    public final static String INTENT_KEY_PROJECT_FILE_NAME = "project";
    /**
     * Used both ways: it sends the current notes to the notes screen and reads the edited notes
     * back from its result.
     */
    public final static String INTENT_KEY_NOTES = "notes";

    /**
     * Request codes that let onActivityResult tell the journal result from the notes result.
     */
    private static final int REQUEST_CODE_JOURNAL = 1;

    private static final int REQUEST_CODE_NOTES = 2;

    private static final String BUNDLE_KEY_PROJECT = "project";

    /**
     * Also used as the shared-preferences key for the experiment name saved on Back.
     */
    private static final String BUNDLE_KEY_EXPERIMENT_NAME = "experiment_name";

    /**
     * The project being edited; loadProject sets it together with experiment, which is looked up
     * in project.experiments by name.
     */
    private Project project;

    private Experiment experiment;

    private ExperimentTable experimentTable;

    /**
     * Changed only through setEditMode, so that the table, the name fields and the menu title
     * follow it.
     */
    private boolean editMode = false;

    private EditText projectNameField;

    private EditText experimentNameField;

    /**
     * Preferences file and key that hold the project JSON written in onBackPressed.
     */
    private static final String PROJECT_STATE_KEY = "PROJECT_STATE_KEY";

    private static final String PROJECT_STATE_PREFS = "PROJECT_STATE_PREFS";

    /**
     * Kept so that setEditMode can retitle the edit item; it is null until onCreateOptionsMenu
     * runs.
     */
    private Menu menu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_activity);

        final ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(false);

        // The fragment must be found before any loadProject call, because loadProject passes the
        // experiment to it.
        experimentTable = (ExperimentTable) getSupportFragmentManager().
                findFragmentById(R.id.experiment_table);

        // A non-null bundle means the activity is being recreated, so the bundle is used and the
        // preferences are left untouched.
        if (savedInstanceState != null) {
            restoreStateFromBundle(savedInstanceState);
        }

        else {
            final SharedPreferences prefs = getSharedPreferences(PROJECT_STATE_PREFS,
                    Activity.MODE_PRIVATE);

            String projectState = prefs.getString(PROJECT_STATE_KEY, null);

            String experimentName = prefs.getString(BUNDLE_KEY_EXPERIMENT_NAME, null);

            // Restores only when both values were saved. The entries are removed before parsing,
            // so saved state is used at most once, even if parsing fails.
            if (projectState != null && experimentName != null) {
                Log.d(getClass().getName(), "restoring project state from prefs " + projectState);
                final SharedPreferences.Editor editor = prefs.edit();
                editor.remove(PROJECT_STATE_KEY);
                editor.remove(BUNDLE_KEY_EXPERIMENT_NAME);
                editor.commit();

                final ObjectMapper mapper = new ObjectMapper();
                try {
                    Project p = mapper.readValue(projectState, Project.class);
                    // If the saved name is missing from the parsed project, project stays null and
                    // the blank-project branch below runs.
                    if (p.experiments.containsKey(experimentName)) {
                        loadProject(p, experimentName);
                    }
                } catch (IOException e) {
                    Log.e(getClass().getName(), "error restoring project from prefs", e);
                }
            }

            // Reached on first launch, after a failed parse, or when the saved name was absent. A
            // new project starts with one default experiment.
            if (project == null) {
                Project newProject = new Project();

                Experiment e = new Experiment();
                newProject.addExperiment(e);

                // Loads the experiment under whatever name it was given on construction.
                loadProject(newProject, e.name);
            }
        }

        ImageButton notesButton = (ImageButton) findViewById(R.id.notes_button);

        notesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, NotesActivity.class);

                intent.putExtra(INTENT_KEY_NOTES, MainActivity.this.experiment.notes);

                startActivityForResult(intent, REQUEST_CODE_NOTES);

            }
        });

        projectNameField = (EditText) findViewById(R.id.project_name);

        projectNameField.addTextChangedListener(new SimpleTextWatcher() {

            @Override
            public void afterTextChanged(Editable editable) {
                // Every change copies the field text into the project's name, including the change
                // made by setText inside loadProject.
                if (project != null) {
                    project.name = MainActivity.this.projectNameField.getText().toString();
                }
            }
        });

        experimentNameField = (EditText) findViewById(R.id.experiment_name);

        experimentNameField.setOnEditorActionListener(new EditText.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(final TextView textView, int actionID, KeyEvent keyEvent) {
                // Only the Done action renames. Returning false keeps the default handling of the
                // action.
                if (actionID == EditorInfo.IME_ACTION_DONE) {

                    final String newName = experimentNameField.getText().toString();

                    if (newName.equals(experiment.name)) {
                        return false;
                    }

                    // The new name collides with another experiment, so the user is asked before
                    // that entry is replaced.
                    if (project.experiments.containsKey(newName)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this)
                                .setTitle("Overwrite Experiment")
                                .setMessage("An experiment with that name already exists. " +
                                        "Do you want to overwrite it?")
                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.cancel();
                                        // Cancel puts the current name back in the field and
                                        // leaves the project unchanged.
                                        textView.setText(MainActivity.this.experiment.name);
                                    }
                                }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        try {
                                            // The current experiment is copied under the new name,
                                            // replacing the other entry. The original stays in the
                                            // map under its old name.
                                            Experiment clone = cloneExperiment(experiment);
                                            clone.name = newName;

                                            project.experiments.put(newName, clone);
                                            // The grid edits the clone from now on.
                                            loadProject(project, newName);
                                        } catch (IOException e) {
                                            throw new RuntimeException(e);
                                        }

                                        dialogInterface.dismiss();
                                    }
                                });
                        builder.show();
                    } else {

                        // A free name renames in place by moving the same object to a new key. The
                        // remove must run while the name is still the old key.
                        project.experiments.remove(MainActivity.this.experiment.name);
                        MainActivity.this.experiment.name = textView.getText().toString();
                        project.addExperiment(MainActivity.this.experiment);
                    }
                }
                return false;
            }
        });

        Appirater.appLaunched(this);
    }

    /**
     * Makes a deep copy by a JSON round trip through Jackson. The project link is then set by hand
     * so that the copy belongs to the same project as the source.
     */
    private Experiment cloneExperiment(Experiment experiment) throws IOException {
        ObjectMapper mapper = new ObjectMapper();

        String json = mapper.writeValueAsString(experiment);

        Experiment newExperiment = mapper.readValue(json, Experiment.class);

        newExperiment.project = experiment.project;

        return newExperiment;
    }

    /**
     * Makes newProject current and points every one of its experiments back at it. It then fetches
     * the experiment named experimentName, hands it to the table and shows both names.
     * experimentName is expected to be a key of newProject.experiments.
     */
    private void loadProject(Project newProject, String experimentName) {

        project = newProject;

        for (Experiment e : project.experiments.values()) {
            e.project = project;
        }

        experiment = project.experiments.get(experimentName);

        experimentTable.setExperiment(experiment);

        TextView projectNameView = (TextView) findViewById(R.id.project_name);
        // This setText also fires the project-name watcher, which writes the same name back into
        // the project.
        projectNameView.setText(project.name);

        TextView experimentNameView = (TextView) findViewById(R.id.experiment_name);
        experimentNameView.setText(experiment.name);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A journal result names a project file and an experiment, and the file is read fresh from
        // the projects directory. A read error only logs and shows a toast, so the current project
        // stays loaded.
        if (requestCode == REQUEST_CODE_JOURNAL && resultCode == RESULT_OK) {
            try {
                String experimentName = data.getStringExtra(INTENT_KEY_EXPERIMENT_NAME);
                String fileName = data.getStringExtra(INTENT_KEY_PROJECT_FILE_NAME);

                File dir = Project.getProjectsDir(this);
                Project newProject = Project.loadFromFile(new File(dir, fileName));

                loadProject(newProject, experimentName);
            } catch (IOException e) {
                Log.e(getClass().getName(), "error loading project", e);
                Toast.makeText(this, "Error loading project.", Toast.LENGTH_LONG).show();
            }
        }

        if (requestCode == REQUEST_CODE_NOTES && resultCode == RESULT_OK) {
            // A notes result replaces the notes of the current experiment; a cancelled result
            // leaves them as they are.
            experiment.notes = data.getStringExtra(INTENT_KEY_NOTES);
        }
    }

    /**
     * Before leaving, stores the whole project as JSON plus the current experiment name, so the
     * next fresh onCreate reopens them. A serialization error only logs, and Back still proceeds.
     */
    @Override
    public void onBackPressed() {

        Log.d(this.getClass().getName(), "back button pressed");

        SharedPreferences prefs = getSharedPreferences(PROJECT_STATE_PREFS, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        final ObjectMapper mapper = new ObjectMapper();

        try {
            editor.putString(PROJECT_STATE_KEY, mapper.writeValueAsString(project));
            editor.putString(BUNDLE_KEY_EXPERIMENT_NAME, experiment.name);
            // commit writes synchronously, so the state is stored before the activity finishes.
            editor.commit();
        } catch (JsonProcessingException e) {
            Log.e(this.getClass().getName(), "error saving project state ", e);
        }

        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);

        getSupportMenuInflater().inflate(R.menu.main_menu, menu);

        this.menu = menu;

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Any menu action other than the edit toggle leaves edit mode first.
        if (item.getItemId() != R.id.edit_mode) {
            if (editMode) {
                setEditMode(false);
            }
        }

        switch (item.getItemId()) {

            case R.id.save:
                showSaveDialog();
                return true;

            case R.id.journal:
                Intent intent = new Intent(this, JournalActivity.class);

                startActivityForResult(intent, REQUEST_CODE_JOURNAL);
                return true;

            case R.id.graph:
                intent = new Intent(this, ChartActivity.class);

                // The chart gets the experiment through a static setter rather than an intent
                // extra, so it has to be set before the activity starts.
                ChartActivity.setExperiment(experiment);

                startActivity(intent);

                return true;

            case R.id.calculate:
                intent = new Intent(this, CalculateActivity.class);
                startActivity(intent);
                return true;

            case R.id.edit_mode:

                setEditMode(!editMode);

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    /**
     * This runs after onCreate, which has already restored from the same bundle, so the same
     * project is loaded again.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        restoreStateFromBundle(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // The name is stored even when serialization fails. restoreStateFromBundle ignores the
        // pair unless both values are non-null.
        outState.putString(BUNDLE_KEY_EXPERIMENT_NAME, experiment.name);

        final ObjectMapper mapper = new ObjectMapper();

        String projectJSON = null;

        try {
            projectJSON = mapper.writeValueAsString(project);
        } catch (JsonProcessingException e) {

            Log.e(this.getClass().getName(), "error saving project state", e);
        }

        outState.putString(BUNDLE_KEY_PROJECT, projectJSON);
    }

    /**
     * Reads the experiment name and project JSON written by onSaveInstanceState, and acts only
     * when both are present.
     */
    private void restoreStateFromBundle(Bundle savedInstanceState) {

        String experimentName = savedInstanceState.getString(BUNDLE_KEY_EXPERIMENT_NAME);

        String projectJSON = savedInstanceState.getString(BUNDLE_KEY_PROJECT);

        if (experimentName != null && projectJSON != null) {
            ObjectMapper mapper = new ObjectMapper();

            Project p = null;

            try {
                p = mapper.readValue(projectJSON, Project.class);

            } catch (IOException e) {
                Log.e(this.getClass().getName(), "error saving project state", e);
            }

            loadProject(p, experimentName);
        }
    }

    /**
     * Saves to the file named by the project's UUID. If that file exists, the write waits for
     * confirmation in a dialog. In that case the method returns before anything is written, and an
     * IOException from the confirmed write is reported by a toast rather than thrown.
     */
    private void saveProject(final Project project) throws IOException {
        File savePath = project.getSavePath(this);
        if (savePath.exists()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle("Project Exists")
                        .setMessage("Overwrite Existing Data?")
                        .setPositiveButton("Save", new DialogInterface.OnClickListener() {


                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                try {
                                    project.save(MainActivity.this);
                                    Toast.makeText(MainActivity.this,
                                            MainActivity.this.getString(R.string.project_saved),
                                            Toast.LENGTH_LONG).show();
                                } catch (IOException e) {
                                    Log.e(getClass().getName(), "error saving project", e);
                                    Toast.makeText(MainActivity.this,
                                            "Error Saving Project", Toast.LENGTH_LONG).show();
                                }
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.cancel();
                            }
                        });
            builder.show();


        } else {
            project.save(this);

            Toast.makeText(this, getString(R.string.project_saved),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Focusability controls whether the name fields can be typed into, and the edit background
     * marks them as editable. menu must already have been set by onCreateOptionsMenu.
     */
    private void setEditMode(final boolean newEditMode) {

        editMode = newEditMode;

        experimentTable.setEditMode(editMode);

        projectNameField.setFocusable(editMode);
        projectNameField.setFocusableInTouchMode(editMode);

        experimentNameField.setFocusable(editMode);
        experimentNameField.setFocusableInTouchMode(editMode);

        if (editMode) {
            experimentNameField.setBackgroundResource(R.drawable.edit_time_point_cell_header);
            projectNameField.setBackgroundResource(R.drawable.edit_time_point_cell_header);
        } else {
            //noinspection deprecation
            experimentNameField.setBackgroundDrawable(null);
            //noinspection deprecation
            projectNameField.setBackgroundDrawable(null);
        }

        MenuItem menuItem = menu.findItem(R.id.edit_mode);

        if (editMode) {
            menuItem.setTitle(R.string.done);
        } else {
            menuItem.setTitle(R.string.edit);
        }
    }

    /**
     * Asks for a project name and an experiment name, prefilled with the current names captured
     * when the dialog opens. OK chooses among three outcomes by comparing the typed names with
     * those captured names.
     */
    private void showSaveDialog() {

        final Dialog saveDialog = new Dialog(this);

        saveDialog.setTitle(getString(R.string.save_project));
        saveDialog.setContentView(R.layout.save_dialog);

        final EditText projectNameField = (EditText) saveDialog.findViewById(
                R.id.project_name);

        final EditText experimentNameField = (EditText) saveDialog.findViewById(
                R.id.experiment_name);

        final String projectName = project.name;
        final String experimentName = experiment.name;

        projectNameField.setText(projectName);
        experimentNameField.setText(experimentName);

        Button cancelButton = (Button) saveDialog.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveDialog.dismiss();
            }
        });

        Button okButton = (Button) saveDialog.findViewById(R.id.ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Both names are required; otherwise the dialog stays open
                if (projectNameField.getText().length() == 0
                        || experimentNameField.getText().length() == 0) {
                    return;
                }

                try {

                    String newProjectName = projectNameField.getText().toString();
                    String newExperimentName = experimentNameField.getText().toString();

                    // The project is renamed away from a non-empty name. A new Project with a new
                    // UUID, and so a new file, takes only the current experiment, and the old
                    // project's file keeps its data. Example: renaming "A" to "B" writes a second
                    // file.
                    if (! newProjectName.equals(projectName) && MainActivity.this.project.name.length() != 0) {

                        MainActivity.this.project = new Project();

                        MainActivity.this.project.name = newProjectName;
                        MainActivity.this.experiment.name = newExperimentName;

                        // addExperiment also points the experiment's project link at the new
                        // project.
                        project.addExperiment(MainActivity.this.experiment);
                        saveProject(MainActivity.this.project);

                        loadProject(MainActivity.this.project, MainActivity.this.experiment.name);

                    } else {
                        // Same project name, or the first naming of an unnamed project: the UUID
                        // and save file stay the same and only the name changes.
                        MainActivity.this.project.name = newProjectName;

                        if (newExperimentName.equals(experimentName)) {
                            saveProject(project);
                        } else {
                            // New experiment name: any experiment already under that name is
                            // dropped, and a copy of the current experiment is saved under it. The
                            // original stays under its old name, and the copy becomes current.
                            MainActivity.this.project.experiments.remove(newExperimentName);

                            Experiment newExperiment = cloneExperiment(experiment);

                            newExperiment.name = newExperimentName;

                            project.addExperiment(newExperiment);

                            saveProject(project);

                            loadProject(project, newExperiment.name);
                        }
                    }
                } catch (IOException e) {

                    Log.e(this.getClass().getName(), "error saving project", e);

                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this).
                            setTitle("Error Saving Project").
                            setMessage("Something went wrong saving your project.").
                            setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.cancel();
                                }
                            });

                    builder.show();

                } finally {
                    // Closes the dialog whether saving succeeded or failed.
                    saveDialog.dismiss();
                }

            }
        });

        saveDialog.show();
    }

}
