/*
 * Lists every experiment of every saved project, grouped under project headings. From here the
 * user can preview one experiment, delete all project files, or mail every project as a CSV
 * attachment. loadProjects fills two caches, projects and a flattened experiments list; the
 * experiments list backs the list adapter, so list positions index it directly. A chosen
 * experiment is passed to JournalPreviewActivity through that class's static field. When the
 * preview reports OK, the project file name and experiment name at the selected position go back
 * to the caller and the journal closes.
 */
package com.calbevel.growthcurves;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.plastaq.utility.Functions;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class JournalActivity extends SherlockListActivity {

    /**
     * Identifies the preview launch when its result comes back in onActivityResult.
     */
    private final static int LOAD_EXPERIMENT_REQUEST_CODE = 1;

    private List<Project> projects;
    private List<Experiment> experiments;

    /**
     * Records the last tapped position so the result handler knows which experiment the preview
     * confirmed.
     */
    private int selectedExperiment;

    /**
     * Builds the name from the current local time: growthcurves_, eight digits of yyyyMMdd, an
     * underscore, four digits of HHmm, then .csv. The preview screen uses the same scheme.
     */
    public static String getCSVExportFileName() {
        Date now = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat timeFormat = new SimpleDateFormat("HHmm");
        return String.format("growthcurves_%s_%s.csv", dateFormat.format(now), timeFormat.format(now));
    }

    public JournalActivity() {

        projects = new ArrayList<Project>();
        experiments = new ArrayList<Experiment>();
    }

    /**
     * Rebuilds both caches from disk. A file that fails to load is logged, reported in a toast and
     * skipped, and the remaining files still load. A new adapter is installed each time so the
     * list shows the reloaded data.
     */
    private void loadProjects() {

        projects.clear();
        experiments.clear();

        File[] projectFiles = Project.listProjects(this);
        for (File file : projectFiles) {

            try {

                Project project = Project.loadFromFile(file);
                projects.add(project);

                // Experiments are appended project by project, which keeps each project's
                // experiments next to each other as the adapter's header logic expects. Within a
                // project, the order follows the iteration order of its experiments map.
                for (Experiment experiment : project.experiments.values()) {
                    experiments.add(experiment);
                }
            }
            catch (IOException e) {
                Log.e(getClass().getName(), "error loading projects", e);
                Toast.makeText(this, "Error loading projects.", Toast.LENGTH_LONG).show();
            }
        }

        JournalAdapter adapter = new JournalAdapter(this, R.layout.journal_list_item);
        setListAdapter(adapter);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled preview leaves the journal open.
        if (requestCode == LOAD_EXPERIMENT_REQUEST_CODE && resultCode == RESULT_OK) {

            Intent newData = new Intent();
            Experiment experiment = experiments.get(selectedExperiment);
            newData.putExtra(MainActivity.INTENT_KEY_PROJECT_FILE_NAME, experiment.project.fileName);
            newData.putExtra(MainActivity.INTENT_KEY_EXPERIMENT_NAME, experiment.name);

            setResult(RESULT_OK, newData);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.journal_activity);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        loadProjects();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.journal_menu, menu);
        return true;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

        selectedExperiment = position;

        Intent intent = new Intent(this, JournalPreviewActivity.class);
        // The preview reads this static field rather than an intent extra, so it has to be set
        // before the activity starts.
        JournalPreviewActivity.experiment = experiments.get(position);
        startActivityForResult(intent, LOAD_EXPERIMENT_REQUEST_CODE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        if (item.getItemId() == android.R.id.home) {

            this.finish();
            handled = true;
        }
        else if (item.getItemId() == R.id.empty_journal) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.empty_journal))
                    .setMessage(getText(R.string.empty_journal_confirm_message))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Deletes every project file, then reloads so both caches and the list
                            // empty out.
                            File[] projects = Project.listProjects(JournalActivity.this);
                            for (File project : projects) {
                                boolean deleted = project.delete();

                                // TODO: do something with file not deleted
                                //noinspection ConstantConditions,AssertWithSideEffects
                                assert deleted;
                            }

                            loadProjects();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // noop
                        }
                    });
            builder.show();

            handled = true;
        }
        else if (item.getItemId() == R.id.mail_journal) {

            try {

                String fileName = getCSVExportFileName();
                // The file is shared by a file URI, so it is written to the external storage root
                // where the receiving app can open it.
                File tmpFile = new File(Environment.getExternalStorageDirectory(), fileName);
                PrintWriter printWriter = new PrintWriter(tmpFile);
                for (Project project : projects) {
                    // Writes one CSV block per loaded project, in load order. Files that failed to
                    // load are not included.
                    printWriter.write(ProjectCSVRenderer.renderProject(project));
                }
                printWriter.close();

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_SUBJECT, "Journal From Growthcurves");
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(tmpFile));
                startActivity(intent);
            }
            catch (Exception e) {

                // Any failure while writing the file or starting the send is logged and shown as
                // an alert. The menu item still counts as handled.
                Log.e(getClass().getName(), "error mailing journal", e);
                Functions.showAlertMessage(this, "Error", "Error mailing journal.");
            }

            handled = true;
        }
        else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;

    }


    /**
     * Each row shows the experiment name. The first experiment of each project also shows a
     * section header with the project name.
     */
    private class JournalAdapter extends ArrayAdapter<Experiment> {

        private int layoutResourceID;

        private JournalAdapter(Context context, int layoutResourceID) {

            super(context, layoutResourceID, experiments);
            this.layoutResourceID = layoutResourceID;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {

            Experiment experiment = experiments.get(position);

            // Rows may be recycled, so each branch below sets the header's visibility explicitly
            // and a reused row never keeps an old header state.
            View itemView = convertView;
            if (itemView == null) {

                itemView = getLayoutInflater().inflate(layoutResourceID, viewGroup, false);
            }

            TextView experimentNameView = (TextView)itemView.findViewById(R.id.experiment_name);
            experimentNameView.setText(experiment.name);

            View projectHeader = itemView.findViewById(R.id.section_header);
            // Projects are compared by reference, so a header appears at position 0 and wherever
            // the project object changes. For experiments A1, A2 and B1, headers show at positions
            // 0 and 2.
            if (
                    position != 0 &&
                            experiments.get(position - 1).project == experiment.project
                    ) {

                projectHeader.setVisibility(View.GONE);
            }
            else {
                projectHeader.setVisibility(View.VISIBLE);
                TextView projectNameView = (TextView)projectHeader.findViewById(R.id.project_name);
                // An empty project name shows the unnamed string resource instead.
                if (experiment.project.name.length() > 0) {
                    projectNameView.setText(experiment.project.name);
                } else {
                    projectNameView.setText(getString(R.string.unnamed));
                }
            }
            return itemView;
        }
    }
}
