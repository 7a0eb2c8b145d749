/*
 * Robolectric tests that notes typed in NotesActivity reach the saved experiment. The notes screen
 * is opened either from the main screen's button or from the journal preview's menu. Each path
 * follows the started intent and edits through editNotes. The preview test also checks that the
 * notes appear in the page its WebView loads.
 */
package com.calbevel.growthcurves;

import static com.calbevel.growthcurves.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NotesTest {

    /**
     * Needs from to have just started NotesActivity, since follow asserts the class of the next
     * started intent; button is the save or cancel id, and either must finish the screen.
     */
    private static void editNotes(android.app.Activity from, String text, int button) {
        NotesActivity notes = follow(from, NotesActivity.class).get();
        ((EditText) notes.findViewById(R.id.notes)).setText(text);
        notes.findViewById(button).performClick();
        assertTrue(notes.isFinishing());
        returnResult(from, notes);
    }

    @Test
    public void notesFromTheMainScreenReachTheExperimentAndCancelKeepsThem() throws Exception {
        MainActivity main = startMain();

        main.findViewById(R.id.notes_button).performClick();
        editNotes(main, "grown at 37C", R.id.save_button);
        main.findViewById(R.id.notes_button).performClick();
        // Reopening shows the saved text, so the main screen kept the notes and passed them into
        // the next intent.
        NotesActivity reopened = follow(main, NotesActivity.class).get();
        assertEquals("grown at 37C", ((EditText) reopened.findViewById(R.id.notes)).getText().toString());

        main.findViewById(R.id.notes_button).performClick();
        editNotes(main, "thrown away", R.id.cancel_button);
        // Saving after the cancelled edit must still hold the first notes, not the discarded text.
        save(main, "Notes", "600");

        String notes = savedProjects(main).get(0).experiments.get("600").notes;
        assertTrue(notes, notes.contains("grown at 37C"));
    }

    @Test
    public void notesEditedInThePreviewAreSavedAndShown() throws Exception {
        MainActivity main = startMain();
        cell(main, 0, 0).setText("0.1");
        save(main, "Preview", "600");
        JournalActivity journal = openJournal(main);
        shadowOf(journal.getListView()).performItemClick(0);
        ActivityController<JournalPreviewActivity> controller = follow(journal, JournalPreviewActivity.class);

        menu(controller.get(), R.id.view_notes);
        // Pausing before the edit and resuming after it mirrors the preview being covered, so the
        // WebView check sees what the preview shows once it is back in front.
        controller.pause();
        editNotes(controller.get(), "lag phase 2 h", R.id.save_button);
        controller.resume();

        assertTrue(savedProjects(main).get(0).experiments.get("600").notes.contains("lag phase 2 h"));
        WebView webView = (WebView) controller.get().findViewById(R.id.web_view);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("lag phase 2 h"));
    }
}
