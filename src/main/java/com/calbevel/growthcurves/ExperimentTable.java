/*
 * Builds and drives a scrollable grid for entering an experiment's measurements. A strip of
 * time-point headers runs across the top, a column of editable sample names runs down the side,
 * and a ROWS by COLUMNS block of numeric cells fills the rest. onCreateView inflates the layout,
 * links the four scroll views in partner pairs and calls layoutTable, which creates every header
 * and cell with listeners that write edits straight into the experiment field. setExperiment fills
 * those existing views from the model, so it can only run after onCreateView. The cell listeners
 * read the experiment field, so it needs to be set before the user types. setEditMode switches
 * between typing values and editing time-point dates.
 */
package com.calbevel.growthcurves;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import com.actionbarsherlock.app.SherlockFragment;
import com.plastaq.utility.ObservableHorizontalScrollView;
import com.plastaq.utility.ObservableScrollView;
import com.plastaq.utility.SimpleTextWatcher;

import java.util.Calendar;
import java.util.Date;

/**
 * Data entry widget for an experiment.
 */
public class ExperimentTable extends SherlockFragment {

    /* Note: the headers and the data table live in separate scroll views. Each scroll view
     * has a partner scroll view that listens to its scrolling events and scrolls itself to
     * the same position. For example, the column header scrolls together with the vertically
     * scrolling data table so that they appear as a single continuous table to the user,
     * but the header is in its own scroll view.
     */

    private TableLayout columnHeader;
    /**
     * Holds one time-point TextView per data column, and the child index equals the column index.
     * The cell listeners and setExperiment both look headers up by that index.
     */
    private TableRow rowHeader;
    /**
     * addRow adds rows to this table and to columnHeader in the same order, so row i of one always
     * lines up with row i of the other.
     */
    private TableLayout dataTable;
    private ObservableScrollView columnHeaderScroll;
    private ObservableHorizontalScrollView rowHeaderScroll;
    private ObservableScrollView dataScrollVertical;
    private ObservableHorizontalScrollView dataScrollHorizontal;

    /**
     * Holds the reset button. It is hidden when the view is created and shown only in edit mode.
     */
    private View resetOverlay;
    /**
     * When true, data cells stop taking focus and tapping a time-point header opens the date
     * dialog instead.
     */
    private boolean editMode = false;

    /**
     * Shared by every cell and header listener. It is assigned only in setExperiment.
     */
    private Experiment experiment;

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them.
     */
    public ExperimentTable() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.experiment_table, container, false);

        columnHeader = (TableLayout)view.findViewById(R.id.column_header);
        rowHeader = (TableRow)view.findViewById(R.id.row_header);
        dataTable = (TableLayout)view.findViewById(R.id.data_table);
        columnHeaderScroll = (ObservableScrollView)view.findViewById(R.id.column_header_scroll);
        rowHeaderScroll = (ObservableHorizontalScrollView)view.findViewById(R.id.row_header_scroll);
        dataScrollVertical = (ObservableScrollView)view.findViewById(R.id.data_scroll_vertical);
        dataScrollHorizontal = (ObservableHorizontalScrollView)view.findViewById(R.id.data_scroll_horizontal);

        // The horizontal pair keeps time-point headers over their data columns, and the vertical
        // pair keeps sample names beside their data rows.
        rowHeaderScroll.setScrollListener(new ObservableHorizontalScrollView.ScrollListener() {
            public void onScrollChanged(HorizontalScrollView horizontalScrollView, int l, int t, int oldLeft, int oldTop) {
                dataScrollHorizontal.scrollTo(l, t);
            }
        });
        columnHeaderScroll.setScrollListener(new ObservableScrollView.ScrollListener() {
            public void onScrollChanged(ScrollView scrollView, int l, int t, int oldLeft, int oldTop) {
                dataScrollVertical.scrollTo(l, t);
            }
        });
        dataScrollVertical.setScrollListener(new ObservableScrollView.ScrollListener() {
            public void onScrollChanged(ScrollView scrollView, int l, int t, int oldLeft, int oldTop) {
                columnHeaderScroll.scrollTo(l, t);
            }
        });
        dataScrollHorizontal.setScrollListener(new ObservableHorizontalScrollView.ScrollListener() {
            public void onScrollChanged(HorizontalScrollView horizontalScrollView, int l, int t, int oldLeft, int oldTop) {
                rowHeaderScroll.scrollTo(l, t);
            }
        });

        resetOverlay = view.findViewById(R.id.reset_overlay);
        resetOverlay.setVisibility(View.GONE);

        Button resetButton = (Button)view.findViewById(R.id.reset_values);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirming clears the model's data, then runs setExperiment on the same object
                // so every header and cell is repainted from the cleared values.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                        .setTitle("Reset Experiment")
                        .setMessage("Are you sure you want to reset the experiment?")
                        .setPositiveButton("Reset", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                experiment.resetData();
                                setExperiment(experiment);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.cancel();
                            }
                        });
                builder.show();
            }
        });

        // Creates all headers and data rows once per view creation. setExperiment later only
        // changes their text.
        layoutTable();

        return view;
    }


    /**
     * The new row's index is the current child count, so calls made in sequence yield 0, 1, 2 and
     * so on. Each listener captures that index, so every edit lands in the matching model row.
     */
    private void addRow() {
        final int dataRow = dataTable.getChildCount();

        TableRow row = new TableRow(getActivity());
        dataTable.addView(row);
        for (int i = 0; i < Experiment.COLUMNS; i++) {

            final int dataCol = i;
            final EditText editText = (EditText)getActivity().getLayoutInflater().inflate(R.layout.data_cell, row, false);

            // The count is taken before this cell is added, so it equals the column index. Columns
            // 0, 2 and 4 get the odd style and columns 1, 3 and 5 the even style, which gives
            // alternating stripes.
            final boolean isOdd = row.getChildCount() % 2 == 0;

            editText.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    try {

                        // The background is refreshed before parsing, so a cell that becomes empty
                        // or unparsable still switches to the matching style.
                        setDataCellBackground(editText, isOdd);

                        // Empty or non-numeric text throws here and is handled by the catch below.
                        float newValue = Float.valueOf(charSequence.toString());
                        experiment.setValue(dataRow, dataCol, newValue);

                        // The first value entered in an undated column stamps that column with the
                        // current time and shows it in the matching time-point header.
                        if (experiment.sampleDates.get(dataCol) == null) {

                            TextView tv = (TextView)rowHeader.getChildAt(dataCol);
                            Date now = new Date();
                            experiment.sampleDates.set(dataCol, now);
                            formatRowHeaderCell(tv, now);
                        }

                        // An unnamed row gets a default built from its 1-based position: row 0
                        // becomes Sample01, row 11 becomes Sample12, and row 99 becomes Sample100,
                        // because %02d only sets a minimum width. Setting the header text also
                        // fires the name listener, which stores the same name again.
                        if (experiment.sampleNames.get(dataRow) == null || experiment.sampleNames.get(dataRow).isEmpty()) {

                            TableRow tr = (TableRow)columnHeader.getChildAt(dataRow);
                            TextView tv = (TextView)tr.getChildAt(0);
                            String name = String.format("Sample%02d", dataRow + 1);
                            experiment.sampleNames.set(dataRow, name);
                            tv.setText(name);
                        }
                    }
                    catch (NumberFormatException e) {
                        // Cleared or unparsable input is stored as negative infinity, and
                        // setExperiment shows any negative value as a blank cell.
                        experiment.setValue(dataRow, dataCol, Float.NEGATIVE_INFINITY);
                    }
                }
            });

            row.addView(editText);
            setDataCellBackground(editText, isOdd);
        }

        // Builds the matching sample-name row for the side column, with one EditText per row.
        TableRow tr = new TableRow(getActivity());
        final EditText editText = (EditText)getActivity().getLayoutInflater().inflate(R.layout.column_header_cell, tr, false);
        editText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Each change to the name field replaces the stored name for this row, so the
                // model always holds the visible text.
                experiment.sampleNames.set(dataRow, charSequence.toString());
            }
        });

        // Row 0 gets the odd drawable, so name striping counts from 1, the same way the data cells
        // do.
        if (dataRow % 2 == 0) {
            editText.setBackgroundResource(R.drawable.odd_sample_name_cell);
        } else {
            editText.setBackgroundResource(R.drawable.even_sample_name_cell);
        }
        tr.addView(editText);
        columnHeader.addView(tr);
    }

    public boolean isEditMode() {

        return editMode;
    }

    /**
     * Creates one time-point header per column, each with its own touch listener, then adds ROWS
     * data rows through addRow.
     */
    private void layoutTable() {

        // add the time points to the row header
        for (int i = 0; i < Experiment.COLUMNS; i++) {
            final int dataCol = i;
            final TextView tv = (TextView)getActivity().getLayoutInflater().inflate(R.layout.row_header_cell, rowHeader, false);
            tv.setBackgroundResource(R.drawable.time_point_header);
            tv.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent e) {

                    // Only the finger-up action opens the dialog, so a single tap opens it once.
                    // Returning false leaves the event unconsumed, so the view still handles it
                    // normally.
                    if (isEditMode() && e.getAction() == MotionEvent.ACTION_UP) {

                        showDateTimeDialog(tv, dataCol);
                    }
                    return false;
                }
            });
            rowHeader.addView(tv);
        }

        // populate data table
        for (int i = 0; i < Experiment.ROWS; i++) {

            addRow();
        }
    }


    /**
     * The pickers start at the column's stored date, or at the current time if the column has
     * none. Confirming stores the chosen moment in the model and reformats that column's header.
     */
    private void showDateTimeDialog(final TextView tv, final int dataCol) {

        Calendar calendar = Calendar.getInstance();
        if (experiment.sampleDates.get(dataCol) != null) {
            calendar.setTime(experiment.sampleDates.get(dataCol));
        }

        View root = getActivity().getLayoutInflater().inflate(R.layout.date_time_dialog, null);

        final DatePicker dp = (DatePicker)root.findViewById(R.id.date_picker);
        dp.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null);

        final TimePicker tp = (TimePicker)root.findViewById(R.id.time_picker);
        tp.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        tp.setCurrentMinute(calendar.get(Calendar.MINUTE));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle("Set Date")
                .setView(root)
                .setPositiveButton("Set", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        // Clearing focus makes the pickers commit any value typed into their text
                        // fields before the getters below read them.
                        dp.clearFocus();
                        tp.clearFocus();

                        // Fields not set below keep the current clock values. Seconds and
                        // milliseconds are forced to 0.
                        Calendar cal = Calendar.getInstance();
                        cal.set(Calendar.YEAR, dp.getYear());
                        cal.set(Calendar.MONTH, dp.getMonth());
                        cal.set(Calendar.DAY_OF_MONTH, dp.getDayOfMonth());
                        cal.set(Calendar.HOUR_OF_DAY, tp.getCurrentHour());
                        cal.set(Calendar.MINUTE, tp.getCurrentMinute());
                        cal.set(Calendar.SECOND, 0);
                        cal.set(Calendar.MILLISECOND, 0);

                        Date newDate = cal.getTime();
                        experiment.sampleDates.set(dataCol, newDate);
                        formatRowHeaderCell(tv, newDate);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
        Dialog dateTimeDialog = builder.create();
        dateTimeDialog.show();
    }

    /**
     * A null date shows as an empty header, which is how a column that was never sampled appears.
     */
    private void formatRowHeaderCell(TextView tv, Date date) {

        if (date != null) {
            tv.setText(DateFormat.format(Experiment.TIMESTAMP_DATE_FORMAT, date));
        }
        else {
            tv.setText("");
        }
    }

    /**
     * Picks one of four drawables from two facts: whether the cell has text, and whether it is in
     * an odd-styled column.
     */
    private void setDataCellBackground(EditText editText, boolean isOdd) {

        if (editText.getText().length() > 0) {
            if (isOdd) {
                editText.setBackgroundResource(R.drawable.odd_grid_cell_with_value);
            }
            else {
                editText.setBackgroundResource(R.drawable.even_grid_cell_with_value);
            }
        }
        else {
            if (isOdd) {
                editText.setBackgroundResource(R.drawable.odd_grid_cell_empty);
            }
            else {
                editText.setBackgroundResource(R.drawable.even_grid_cell_empty);
            }
        }
    }

    /**
     * Turning edit mode on fades the reset overlay in over 250 ms, gives time-point headers their
     * editable look and makes data cells unfocusable, so taps go to date editing instead of
     * typing. Turning it off reverses all three.
     */
    public void setEditMode(boolean editMode) {

        this.editMode = editMode;

        if (editMode) {
            resetOverlay.setVisibility(View.VISIBLE);
            AlphaAnimation anim = new AlphaAnimation(0, 1);
            anim.setDuration(250);
            resetOverlay.startAnimation(anim);
            for (int i = 0; i < rowHeader.getChildCount(); i++) {
                rowHeader.getChildAt(i).setBackgroundResource(R.drawable.edit_time_point_cell_header);
            }
        } else {
            resetOverlay.setVisibility(View.GONE);
            AlphaAnimation anim = new AlphaAnimation(1, 0);
            anim.setDuration(250);
            resetOverlay.startAnimation(anim);
            for (int i = 0; i < rowHeader.getChildCount(); i++) {
                rowHeader.getChildAt(i).setBackgroundResource(R.drawable.time_point_header);
            }
        }

        for (int i = 0; i < dataTable.getChildCount(); i++) {
            TableRow row = (TableRow)dataTable.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                EditText et = (EditText)row.getChildAt(j);
                et.setFocusable(!editMode);
                et.setFocusableInTouchMode(!editMode);
            }
        }
    }

    /**
     * Calling setText on these views triggers their text listeners, so loading runs the same
     * write-back path as typing. Sample names are filled before values, so a row's stored name is
     * already in place when its value listeners check for a missing name.
     */
    public void setExperiment(Experiment experiment) {

        this.experiment = experiment;

        // show the time points in the row header
        for (int i = 0; i < Experiment.COLUMNS; i++) {
            TextView tv = (TextView)rowHeader.getChildAt(i);
            Date date = experiment.sampleDates.get(i);
            formatRowHeaderCell(tv, date);
        }

        for (int i = 0; i < Experiment.ROWS; i++) {
            TableRow row = (TableRow)columnHeader.getChildAt(i);
            EditText et = (EditText)row.getChildAt(0);
            et.setText(experiment.sampleNames.get(i));
        }

        // populate data table
        for (int row = 0; row < Experiment.ROWS; row++) {

            TableRow tr = (TableRow)dataTable.getChildAt(row);
            for (int col = 0; col < Experiment.COLUMNS; col++) {
                EditText et = (EditText)tr.getChildAt(col);
                float value = experiment.getValue(row, col);
                // Negative values, including the negative infinity stored for unparsable input,
                // show as blank cells. For example, -1.0 appears empty while 0.0 appears as 0.0.
                if (value >= 0) {
                    et.setText(String.valueOf(value));
                } else {
                    et.setText(null);
                }
            }
        }
    }
}
