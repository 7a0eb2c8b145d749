/*
 * Holds a named set of experiments keyed by name, plus a random UUID, and reads and writes itself
 * as Jackson JSON in the app's private projects directory. Save files are named by the UUID, so
 * renaming a project does not change where it is saved. loadFromFile restores each experiment's
 * project link and takes the save date from the file's modification time.
 */
package com.calbevel.growthcurves;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Project {

    public static final String PROJECTS_DIR = "projects";

    public transient String fileName;

    public String name = "";

    public Date saveDate;

    /**
     * Keyed by experiment name. addExperiment uses the experiment's current name as the key and
     * replaces any entry with the same name.
     */
    public Map<String, Experiment> experiments = new HashMap<String, Experiment>();

    /**
     * Random for each new instance. A project read from JSON takes the stored value, which ties it
     * to its save file.
     */
    public String uuid = UUID.randomUUID().toString();

    public static Project loadFromFile(File file) throws IOException {

        ObjectMapper objectMapper = new ObjectMapper();

        Project project = objectMapper.readValue(file, Project.class);
        project.fileName = file.getName();

        for (Experiment experiment : project.experiments.values()) {
            experiment.project = project;
        }

        // The date comes from the file's modification time, not from the JSON.
        project.saveDate = new Date(file.lastModified());

        return project;
    }

    public static File[] listProjects(Context context) {
        File dir = getProjectsDir(context);
        File[] files = dir.listFiles();

        // Sorts case-insensitively by file name, that is, by UUID.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File fileA, File fileB) {
                return fileA.getName().toLowerCase().compareTo(fileB.getName().toLowerCase());
            }
        });

        return files;
    }

    /**
     * Returns the projects directory, creating it if necessary.
     */
    public static File getProjectsDir(Context context) {
        return context.getDir(PROJECTS_DIR, Context.MODE_PRIVATE);
    }

    public Experiment addExperiment(Experiment experiment) {
        experiment.project = this;

        experiments.put(experiment.name, experiment);

        return experiment;
    }

    public File getSavePath(Context context) {
        final File dir = getProjectsDir(context);

        return new File(dir, uuid);
    }

    public void save(Context context) throws IOException {
        ObjectMapper objectMapper = new ObjectMapper();

        objectMapper.writeValue(getSavePath(context), this);
    }
}
