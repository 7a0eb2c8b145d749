/*
 * Covers the journal of saved projects: listing experiments grouped under project headers,
 * emptying it after a confirmation, mailing all projects or one experiment as a CSV file attached
 * to a send intent, previewing an experiment as HTML in a web view, loading a project back onto
 * the main screen, skipping an unreadable project file, and how user text and fitted doubling
 * times appear in both exports.
 */
package com.calbevel.growthcurves;

import static com.calbevel.growthcurves.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class JournalTest {

    private static JournalPreviewActivity openPreview(MainActivity main) {
        JournalActivity journal = openJournal(main);
        // Taps the first list row; the tests that preview have one saved project, so that row is
        // its experiment.
        shadowOf(journal.getListView()).performItemClick(0);
        return follow(journal, JournalPreviewActivity.class).get();
    }

    private static String sentFile(android.app.Activity activity) throws Exception {
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The attached file is read back through the path of the EXTRA_STREAM URI and decoded as
        // UTF-8.
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        return new String(Files.readAllBytes(new File(stream.getPath()).toPath()), "UTF-8");
    }

    /** A project with readings in a row, saved under the given names. */
    private static MainActivity savedProject(String projectName, String experimentName) {
        MainActivity main = startMain();
        cell(main, 0, 0).setText("0.1");
        cell(main, 0, 1).setText("0.2");
        save(main, projectName, experimentName);
        return main;
    }

    @Test
    public void listsEveryExperimentUnderItsProject() {
        MainActivity main = savedProject("Yeast", "600");
        // The second save names the same project, so the overwrite prompt is confirmed and the
        // file then holds experiments 600 and 650.
        save(main, "Yeast", "650");
        confirm();
        // the graph screen saves a project that was never named
        MainActivity unnamed = startMain();
        cell(unnamed, 0, 0).setText("0.3");
        menu(unnamed, R.id.graph);
        // Saving from the chart screen files this nameless project under unnamed, experiment 600.
        menu(follow(unnamed, ChartActivity.class).get(), R.id.save);

        JournalActivity journal = openJournal(main);
        ListView list = journal.getListView();
        ListAdapter adapter = list.getAdapter();
        assertEquals(3, adapter.getCount());
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            // A row shows its section header only when it is the first of its project, so headers
            // land in the string as [name] before that project's experiment names.
            View header = row.findViewById(R.id.section_header);
            if (header.getVisibility() == View.VISIBLE) {
                shown.append('[').append(((TextView) header.findViewById(R.id.project_name)).getText()).append(']');
            }
            shown.append(((TextView) row.findViewById(R.id.experiment_name)).getText()).append(';');
        }
        String rows = shown.toString();
        // The journal does not fix the order of projects or of experiments within one, so either
        // order of each is accepted.
        assertTrue(rows, rows.matches("\\[unnamed\\]600;\\[Yeast\\](600;650;|650;600;)")
                || rows.matches("\\[Yeast\\](600;650;|650;600;)\\[unnamed\\]600;"));
    }

    @Test
    public void emptyJournalDeletesEverySavedProjectAfterConfirming() {
        MainActivity main = savedProject("A", "600");
        save(main, "B", "600");
        JournalActivity journal = openJournal(main);

        menu(journal, R.id.empty_journal);
        // Cancelling leaves both project files; confirming deletes them and empties the list.
        pressDialogButton(android.app.AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, Project.listProjects(journal).length);

        menu(journal, R.id.empty_journal);
        confirm();
        assertEquals(0, Project.listProjects(journal).length);
        assertEquals(0, journal.getListView().getAdapter().getCount());
    }

    @Test
    public void mailJournalSendsAllProjectsAsOneCsvFile() throws Exception {
        MainActivity main = savedProject("Mailed", "600");
        JournalActivity journal = openJournal(main);

        menu(journal, R.id.mail_journal);

        String csv = sentFile(journal);
        assertTrue(csv, csv.startsWith("Project Mailed\r\n"));
        assertTrue(csv, csv.contains("OD : 600\r\n"));
        // Lines end in CRLF, and a sample row is its name followed by its readings, comma
        // separated.
        assertTrue(csv, csv.contains("\r\nSample01,0.1,0.2\r\n"));

        // an experiment without readings has an empty header row and no sample rows
        save(startMain(), "Empty", "600");
        // The journal is reopened so it lists the newly saved project; in the pattern, the line
        // after OD : 600 and the empty lines after it stand where headers and sample rows would
        // be.
        journal = openJournal(main);
        menu(journal, R.id.mail_journal);
        csv = sentFile(journal);
        assertTrue(csv, csv.matches("(?s).*Project Empty\r\nDate [^\r]*\r\n\r\nOD : 600\r\n[^\r]*\r\n\r\n\r\n.*"));
    }

    @Test
    public void previewShowsTheExperimentAsHtml() throws Exception {
        MainActivity main = savedProject("Shown", "600");
        JournalPreviewActivity preview = openPreview(main);

        String html = shadowOf((WebView) preview.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data;
        String css = new String(Files.readAllBytes(new File("src/main/res/raw/preview_css.css").toPath()), "UTF-8");
        // The stylesheet is read from its res/raw source file and must appear inlined verbatim
        // inside a style element.
        assertTrue(html, html.contains("<style>" + css + "</style>"));
        assertTrue(html, html.contains("<td>Shown</td>") && html.contains("<h3>OD : 600</h3>"));
        assertTrue(html, html.contains("<th class='sample-name'>Sample01</th><td>0.1</td><td>0.2</td></tr>"));
        // Time column headers give the date and a zero-padded 12-hour time with AM or PM.
        assertTrue(html, html.matches("(?s).*<th class='date'>\\d\\d/\\d\\d/\\d{4}<br>\\d\\d:\\d\\d[AP]M</th>.*"));
    }

    @Test
    public void loadShowsThatProjectOnTheMainScreen() {
        savedProject("Loaded", "600");
        MainActivity main = startMain();
        // A freshly started main screen shows no project until one is loaded from journal row 0.
        assertEquals("", text(main, R.id.project_name));

        loadFromJournal(main, 0);

        assertEquals("Loaded", text(main, R.id.project_name));
        assertEquals("600", text(main, R.id.experiment_name));
        assertEquals("0.2", cell(main, 0, 1).getText().toString());
    }

    @Test
    public void mailFromThePreviewSendsThatExperimentAsCsv() throws Exception {
        MainActivity main = savedProject("One", "600");
        JournalPreviewActivity preview = openPreview(main);

        menu(preview, R.id.mail_project);

        String csv = sentFile(preview);
        // Mailing one experiment starts the CSV at its OD line, with no Project header before it.
        assertTrue(csv, csv.startsWith("OD : 600\r\n"));
        assertTrue(csv, csv.contains("\r\nSample01,0.1,0.2\r\n"));
    }

    @Test
    public void aDamagedProjectFileIsSkippedWithAMessage() throws Exception {
        MainActivity main = savedProject("Good", "600");
        // A file of invalid JSON beside the good project makes loading report an error by toast,
        // while the good project still gets its one row.
        Files.write(new File(Project.getProjectsDir(main), "damaged").toPath(), "{not json".getBytes("UTF-8"));

        JournalActivity journal = openJournal(main);

        assertEquals("Error loading projects.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(1, journal.getListView().getAdapter().getCount());
    }

    @Test
    public void exportsShowDoublingTimesOnlyOnceFittedAndKeepUserTextAsText() throws Exception {
        MainActivity main = startMain();
        sampleName(main, 0).setText("<b>strain</b>");
        cell(main, 0, 0).setText("0.1");
        main.findViewById(R.id.notes_button).performClick();
        NotesActivity notes = follow(main, NotesActivity.class).get();
        ((android.widget.EditText) notes.findViewById(R.id.notes)).setText("37C, shaking");
        notes.findViewById(R.id.save_button).performClick();
        // The notes screen returns the text as HTML, which returnResult hands back to the main
        // screen.
        returnResult(main, notes);
        save(main, "Exports", "600");

        JournalPreviewActivity preview = openPreview(main);
        menu(preview, R.id.mail_project);
        String csv = sentFile(preview);
        // In the CSV the notes stay HTML but their comma comes out as a space, while the sample
        // name is written exactly as typed.
        assertTrue(csv, csv.contains("notes,<p dir=\"ltr\">37C  shaking</p>\r\n"));
        assertTrue(csv, csv.contains("\r\n<b>strain</b>,0.1\r\n"));
        assertTrue(csv, !csv.contains("doubling time"));
        String html = shadowOf((WebView) preview.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<p class='notes'>37C, shaking"));
        // The HTML preview shows the notes' text and escapes the sample name's angle brackets, so
        // it displays as text rather than markup.
        assertTrue(html, html.contains("&lt;b&gt;strain&lt;/b&gt;") && !html.contains("<b>strain"));
        assertTrue(html, !html.contains("doubling time"));

        // once the graph has fitted and saved doubling times, both exports carry them
        cell(main, 0, 1).setText("0.2");
        menu(main, R.id.graph);
        menu(follow(main, ChartActivity.class).get(), R.id.save);
        preview = openPreview(main);
        menu(preview, R.id.mail_project);
        assertTrue(sentFile(preview).contains(",doubling time,"));
        html = shadowOf((WebView) preview.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<th>doubling time</th>"));
    }
}
