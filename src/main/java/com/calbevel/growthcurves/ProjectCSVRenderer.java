/*
 * Renders projects and experiments as CSV text with CRLF line endings. A project begins with a
 * header and its save date, followed by one block per experiment. Each block holds the name,
 * optional notes, a timestamp, a header row of sample dates, and one row per sample, limited to
 * the rows and columns that nonzeroSampleRange reports.
 */
package com.calbevel.growthcurves;

import android.text.format.DateFormat;

import com.plastaq.utility.Functions;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ProjectCSVRenderer {

    final static String EOL = "\r\n";

    public static String renderExperiment(Experiment experiment) {

        Experiment.GridSize gridSize = experiment.nonzeroSampleRange();

        StringBuilder builder = new StringBuilder();

        builder.append("OD : ").append(experiment.name).append(EOL);

        // Commas in the notes become spaces, so the notes stay in a single cell.
        if (experiment.notes.length() > 0) {
            builder.append("notes,").append(experiment.notes.replaceAll(",", " ")).
                    append(EOL);
        }

        final String experimentDateStr = DateFormat.format(Experiment.TIMESTAMP_DATE_FORMAT, experiment.lastModifiedDate).toString();
        builder.append(experimentDateStr).append(EOL);

        // The doubling-time column appears only if at least one value is positive. For example,
        // all zeros leave it out of the header and every row.
        boolean showDoublingTimes = false;

        for (double d : experiment.doublingTimes) {
            if (d > 0) {
                showDoublingTimes = true;
            }
        }

        List<String> timeValues = new ArrayList<String>();

        // The empty first header cell sits above the column of sample names.
        timeValues.add("");

        if (showDoublingTimes) {
            timeValues.add("doubling time");
        }

        for (int i = 0; i < gridSize.columns; i++) {

            Date date = experiment.sampleDates.get(i);

            // A column without a date gets an empty header cell.
            if (date != null) {
                final String dateStr = DateFormat.format(Experiment.TIMESTAMP_DATE_FORMAT, date).toString();
                timeValues.add(dateStr);
            } else {
                timeValues.add("");
            }
        }

        builder.append(Functions.join(timeValues, ",")).append(EOL);

        for (int i = 0; i < gridSize.rows; i++) {

            List<String> values = new ArrayList<String>();

            values.add(experiment.sampleNames.get(i));

            if (showDoublingTimes) {
                values.add(String.valueOf(experiment.doublingTimes[i]));
            }

            for (int j = 0; j < gridSize.columns; j++) {

                float val = experiment.getValue(i, j);
                // Negative values are written as empty cells; zero and above are written as
                // numbers.
                if (val >= 0) {
                    values.add(String.valueOf(val));
                } else {
                    values.add("");
                }
            }

            builder.append(Functions.join(values, ",")).append(EOL);
        }

        return builder.toString();
    }

    public static String renderProject(Project project) {
        StringBuilder builder = new StringBuilder();

        builder.append("Project ").append(project.name).append(EOL);
        final String dateStr = DateFormat.format(Experiment.TIMESTAMP_DATE_FORMAT, project.saveDate).toString();
        builder.append("Date ").append(dateStr).append(EOL);
        builder.append(EOL);

        // Experiments follow the iteration order of the HashMap, which is unspecified.
        for (Experiment experiment : project.experiments.values()) {
            builder.append(renderExperiment(experiment));
            builder.append(EOL);
        }

        return builder.toString();
    }
}
