/*
 * Shows one experiment as an HTML page and lets the user load it, mail it as CSV, or edit its
 * notes. The experiment arrives through the static field that the journal sets before launch.
 * onResume renders it through ProjectHTMLRenderer each time the screen returns, so saved notes
 * appear after editing. Confirming a load only sets RESULT_OK and finishes, leaving the journal to
 * pass the selection back.
 */
package com.calbevel.growthcurves;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.plastaq.utility.Functions;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

public class JournalPreviewActivity extends GrowthcurvesFragmentActivity {

    private final static int REQUEST_CODE_NOTES = 1;

    /**
     * Every method here reads this field and none assigns it, so the caller must set it before the
     * activity starts.
     */
    public static Experiment experiment;

    private WebView webView;
    private String renderedHTML;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The returned notes replace the experiment's notes, and the whole owning project is
        // saved. If the save fails it is logged and alerted, but the new notes stay in memory.
        if (requestCode == REQUEST_CODE_NOTES && resultCode == RESULT_OK) {

            experiment.notes = data.getStringExtra(MainActivity.INTENT_KEY_NOTES);

            try {
                experiment.project.save(this);
                Toast.makeText(this, getString(R.string.project_saved), Toast.LENGTH_LONG).show();
            } catch (IOException e) {
                Log.e(getClass().getName(), "error saving project", e);
                Functions.showAlertMessage(this, "Error saving notes.", null);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.journal_preview_activity);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        webView = (WebView)findViewById(R.id.web_view);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getSupportMenuInflater().inflate(R.menu.journal_preview_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;

        if (item.getItemId() == android.R.id.home) {

            this.finish();
            result = true;
        }

        else {

            // After the load dialog is shown, control goes on to the checks below. Because the
            // item is not mail_project, it reaches the else branch, so the superclass decides the
            // return value, as it also does for view_notes.
            if (item.getItemId() == R.id.load_project) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle("Load Experiment")
                    .setMessage("Current data will be lost. Are you sure you want to load?")
                    .setPositiveButton("Load", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // No data is attached to the result, because the journal supplies the
                            // project and experiment names from its own selection.
                            setResult(RESULT_OK);
                            finish();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                        }
                    });
                builder.show();
            }

            if (item.getItemId() == R.id.mail_project) {
                try {
                    // Uses the journal's timestamped naming scheme and writes to the external
                    // storage root, so the attachment can be shared by a file URI.
                    File tmpFile = new File(Environment.getExternalStorageDirectory(), JournalActivity.getCSVExportFileName());
                    PrintWriter printWriter = new PrintWriter(tmpFile);
                    printWriter.write(ProjectCSVRenderer.renderExperiment(experiment));
                    printWriter.close();

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Experiment From Growthcurves");
                    intent.setType("message/rfc822");
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(tmpFile));
                    startActivity(intent);

                } catch (Exception e) {

                    Log.e(getClass().getName(), "error emailing experiment", e);
                    Functions.showAlertMessage(this, "Error mailing experiment", null);
                }

                result = true;
            }
            else {

                if (item.getItemId() == R.id.view_notes) {

                    // The current notes go out as an extra, and the edited text comes back in
                    // onActivityResult under the same key.
                    Intent intent = new Intent(this, NotesActivity.class);
                    intent.putExtra(MainActivity.INTENT_KEY_NOTES, experiment.notes);
                    startActivityForResult(intent, REQUEST_CODE_NOTES);
                }

                result = super.onOptionsItemSelected(item);
            }
        }

        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The page is rendered on every resume rather than once in onCreate, so changes to the
        // notes show when the user returns.
        renderedHTML = renderExperiment();
        webView.loadDataWithBaseURL(null, renderedHTML, "text/html", "utf-8", null);
    }


    /**
     * Wraps the single experiment in a list so the project renderer prints the project heading
     * with only this experiment. The document header, project and footer are rendered in that
     * order before getHTML collects the result.
     */
    private String renderExperiment() {

        ArrayList<Experiment> experiments = new ArrayList<Experiment>();
        experiments.add(experiment);

        ProjectHTMLRenderer renderer = new ProjectHTMLRenderer(this);
        renderer.renderDocumentHeader();
        renderer.renderProject(experiment.project, experiments);
        renderer.renderDocumentFooter();
        return renderer.getHTML();
    }
}
