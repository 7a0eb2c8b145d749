/*
 * Builds one HTML preview document as a string by appending to a single shared StringBuilder.
 * Callers first call renderDocumentHeader, which inlines CSS read from a raw resource and opens
 * the html and body elements. They then call renderProject, which writes a project header table
 * followed by one data table per experiment, and then renderDocumentFooter to close the elements.
 * getHTML returns everything appended so far. User-entered names and notes pass through
 * escapeHtml.
 */
package com.calbevel.growthcurves;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import com.plastaq.utility.Functions;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Date;

public class ProjectHTMLRenderer {

    /**
     * Accumulates output across all render calls and is never cleared, so reusing one renderer
     * appends to the earlier output.
     */
    private StringBuilder builder;

    private Context context;


    ProjectHTMLRenderer(Context context) {
        this.context = context;
        builder = new StringBuilder();
    }

    public String getHTML() {
        return builder.toString();
    }

    // user-entered text is written as plain text, never as markup
    private static String escapeHtml(Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    public void renderDocumentHeader() {
        InputStream is = context.getResources().openRawResource(R.raw.preview_css);
        // If reading the stream fails, css stays empty and the document is still produced, just
        // unstyled.
        String css = "";
        try {
            css = Functions.readStream(is);
         } catch (IOException e) {
             Log.e(getClass().getName(), "error reading css", e);
         }

        builder.append("<!doctype html>");
        builder.append("<html>");
        builder.append("<head>");
        builder.append("<style>").append(css).append("</style>");
        builder.append("</head>");
        builder.append("<body>");
    }

    public void renderDocumentFooter() {
        builder.append("</body>");
        builder.append("</html>");
    }

    private void renderExperiment(Experiment experiment) {
        // The doubling-time column appears only when at least one entry is positive. Once it is
        // shown, a row whose value is 0 still prints "0 min" and a negative row prints a blank
        // cell.
        boolean showDoublingTimes = false;
        for (double d : experiment.doublingTimes) {
            if (d > 0) {
                showDoublingTimes = true;
            }
        }
        // Every loop below is bounded by this range, so pointSelections, sampleDates, sampleNames
        // and doublingTimes must have at least that many entries.
        Experiment.GridSize gridSize = experiment.nonzeroSampleRange();

        builder.append("<h3>OD : ").append(escapeHtml(experiment.name))
                .append("</h3>");

        if (experiment.notes.length() > 0) {
            // Notes are stored as HTML. fromHtml strips the markup to plain text, which is then
            // re-encoded, so any tags show as their text content only.
            String notes = Html.fromHtml(experiment.notes).toString();
            builder.append("<p class='notes'>").append(escapeHtml(notes)).append("</p>");
        }

        builder.append("<table class='data'>");

        // render column styles
        builder.append("<colgroup>");
        // for empty corner
        builder.append("<col>");
        if (showDoublingTimes) {
            builder.append("<col>"); //for doubling time
        }
        // The number of col elements must match the header cells: the corner, the optional
        // doubling-time column, and one per sample column. Selected sample columns get the
        // 'selected' class.
        for (int col =0; col < gridSize.columns; col++) {
            if (experiment.pointSelections[col]) {
                builder.append("<col class='selected'>");
            } else {
                builder.append("<col>");
            }
        }
        builder.append("</colgroup>");

        builder.append("<thead>");
        builder.append("<tr>");
        // empty corner
        builder.append("<th>&nbsp;</th>");

        if (showDoublingTimes) {
            builder.append("<th>doubling time</th>");
        }

        for (int col=0; col < gridSize.columns; col++) {
            Date date = experiment.sampleDates.get(col);
            builder.append("<th class='date'>");
            // A missing date leaves an empty header cell.
            if (date != null) {
                builder.append(DateFormat.format("MM/dd/yyyy<br>hh:mma", date));
            }
            builder.append("</th>");
        }
        builder.append("</tr>");
        builder.append("</thead>");

        for (int row=0; row < gridSize.rows; row++) {
            builder.append("<tr>");
            builder.append("<th class='sample-name'>");
            builder.append(escapeHtml(experiment.sampleNames.get(row)));
            builder.append("</th>");

            if (showDoublingTimes) {
                if (experiment.doublingTimes[row] >= 0) {
                    // Rounds to whole minutes, so 42.6 becomes "43 min".
                    String dt = String.format("%.0f min", experiment.doublingTimes[row]);
                    builder.append("<td class='doubling-time'>")
                            .append(dt)
                            .append("</td>");
                } else {
                    builder.append("<td class='doubling-time'>&nbsp;</td>");
                }

            }
            for (int col=0; col<gridSize.columns; col++) {
                builder.append("<td>");
                float value = experiment.getValue(row, col);
                // Negative readings count as no data and leave the cell empty. Other values use
                // float's default text form, so 0.25 prints as "0.25".
                if (value >= 0) {
                    builder.append(value);
                }
                builder.append("</td>");
            }
            builder.append("</tr>");

        }

        builder.append("</table>");
    }

    public void renderProject(Project project, Collection<Experiment> experiments) {
        builder.append("<section>");

        // Receives the same builder as the field, so the header lands before the experiments.
        renderProjectHeader(project, builder);
        for (Experiment experiment : experiments) {
            renderExperiment(experiment);
        }
        builder.append("</section>");

    }

    private void renderProjectHeader(Project project, StringBuilder builder) {
        builder.append("<table class='project'>");

        builder.append("<tr>");
        builder.append("<th>Project</th>");
        // An empty project name is shown as "--".
        String name = project.name.length() == 0 ? "--" : project.name;
        builder.append("<td>")
                .append(escapeHtml(name))
                .append("</td>");
        builder.append("</tr>");

        // The generated date text is appended without escaping.
        String dateStr = DateFormat.format(Experiment.TIMESTAMP_DATE_FORMAT, project.saveDate).toString();
        builder.append("<tr>");
        builder.append("<th>Date</th>");
        builder.append("<td>")
                .append(dateStr)
                .append("</td>");
        builder.append("</tr>");

        builder.append("</table>");



    }
}
