package com.calbevel.growthcurves;

import java.util.ArrayList;
import java.util.Date;

/**
 * Sample grid indexed [row][col]. Each row is a sample lane and each column a time point whose
 * date is in sampleDates.
 */
public class Experiment
{
    public static final int    COLUMNS                = 24;
    public static final int    ROWS                   = 24;
    public static final String TIMESTAMP_DATE_FORMAT = "MM/dd/yyyy h:mma";
    public double[]            doublingTimes          = new double[Experiment.COLUMNS];
    public Date                lastModifiedDate;
    public String              name;
    public String              notes                  = "";
    /**
     * Marked transient so it is skipped when the object is serialized.
     */
    public transient Project   project;
    public boolean[]           pointSelections        = new boolean[Experiment.COLUMNS];
    public ArrayList<Date>     sampleDates            = new ArrayList<Date>();
    public ArrayList<String>   sampleNames            = new ArrayList<String>();
    /**
     * NEGATIVE_INFINITY marks an unset cell; any value >= 0 counts as entered.
     */
    private float[][]          data;

    public Experiment()
    {
        this.name = "600";
        this.lastModifiedDate = new Date();

        resetData();
    }

    /**
     * Finds the bounds of data entry in the sample matrix. Loops through the sample matrix looking
     * for the non-negative entry with the highest row and column numbers, and assumes entry starts
     * at row 0, column 0.
     * 
     * @return GridSize object representing the extent of the entry starting at row 0, column 0
     */
    public GridSize nonzeroSampleRange()
    {
        GridSize r = new GridSize();
        for (int row = 0; row < Experiment.ROWS; row++)
            for (int col = 0; col < Experiment.COLUMNS; col++)
                if (this.data[row][col] >= 0)
                {
                    r.rows = Math.max(row + 1, r.rows);
                    r.columns = Math.max(col + 1, r.columns);
                }

        return r;
    }

    public float[][] getData()
    {
        return this.data;
    }

    public float getValue(int row, int col)
    {
        return this.data[row][col];
    }

    //clear stored run data
    public void resetData()
    {
        // A new array is made instead of clearing in place, so an array handed out earlier by
        // getData is left unchanged.
        this.data = new float[Experiment.ROWS][Experiment.COLUMNS];

        for (int row = 0; row < Experiment.ROWS; row++)
            for (int col = 0; col < Experiment.COLUMNS; col++)
                this.data[row][col] = Float.NEGATIVE_INFINITY;

        // clear the date list
        this.sampleDates.clear();

        // initialize selections, dates, names and doubling times
        this.sampleNames.clear();
        // Leaves sampleDates with exactly COLUMNS entries, all null; the chart reads that many.
        for (int col = 0; col < Experiment.COLUMNS; col++)
        {
            this.pointSelections[col] = false;
            this.sampleDates.add(null);
        }
        // Indexes doublingTimes, which has COLUMNS slots, by row. ROWS and COLUMNS are equal, so
        // every index fits.
        for (int row = 0; row < Experiment.ROWS; row++)
        {
            this.doublingTimes[row] = 0;
            this.sampleNames.add("");
        }

    }

    /**
     * Keeps the given array itself and does not update lastModifiedDate, unlike setValue.
     */
    public void setData(float[][] data)
    {
        this.data = data;
    }

    public void setValue(int row, int col, float f)
    {
        this.data[row][col] = f;
        this.lastModifiedDate = new Date();
    }

//-------------------------
// GridSize class encapsulates the extent of data entry within sample data matrix
//-------------------------

    public static class GridSize
    {
        public int columns;
        public int rows;

        public GridSize()
        {
            this.rows = 0;
            this.columns = 0;
        }
    }
}
