/*
 * Solves the exponential growth relation among four fields (doubling time, starting OD, total
 * growth time and final OD) for whichever one the user has not filled in. A text watcher on each
 * field records in userValueMap whether its text parses as a number and then calls recalculate.
 * Once at least three fields are filled, recalculate locks the fourth and writes its derived value
 * into it. The inRecalculation flag, shared by the watchers, recalculate and resetFields, keeps
 * the activity's own writes from counting as user input. The reset button clears all four fields,
 * unlocks them and marks them empty.
 */
package com.calbevel.growthcurves;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.plastaq.utility.SimpleTextWatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CalculateActivity extends GrowthcurvesFragmentActivity
{

    /**
     * Background of the doubling time field as laid out, captured before any field is locked, so
     * resetFields can restore the normal look after lockField has recolored a field.
     */
    private Drawable defaultEditBackground;
    private EditText  doublingTimeField;
    private EditText  finalODField;

    /**
     * True while the activity itself is writing field text; the watchers skip their work while it
     * is set, because setText fires them synchronously.
     */
    private boolean           inRecalculation;
    private EditText          startingODField;
    private TextView          statusText;
    private EditText          totalGrowthTimeField;
    /**
     * For each of the four fields, whether its text currently parses as a number; resetFields
     * fills every entry with false before any watcher can read one.
     */
    private Map<TextView, Boolean>  userValueMap = new HashMap<TextView, Boolean>();
    /**
     * The four fields in the order doubling time, starting OD, total growth time, final OD;
     * recalculate scans this list to find the field without a user value.
     */
    private ArrayList<EditText> textFields   = new ArrayList<EditText>();

    /**
     * Makes the derived field read-only by removing focus in both touch and non-touch modes, and
     * tints it red; resetFields undoes both.
     */
    private void lockField(EditText f)
    {
        f.setFocusable(false);
        f.setFocusableInTouchMode(false);
        f.setBackgroundColor(getResources().getColor(R.color.IndianRed));
    }

    /**
     * Returns null for empty text or for text Float.valueOf rejects, so "2.5" gives 2.5 while ""
     * and "abc" both give null and count as no value.
     */
    private Float getFloatFromTextField(TextView v)
    {
        Float r = null;
        String text = v.getText().toString();
        if (text.length() != 0)
        {
            try
            {
                r = Float.valueOf(text);
            } catch (NumberFormatException e)
            {
                // return null
            }
        }
        return r;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calculate_activity);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.statusText = (TextView) findViewById(R.id.status_text);

        this.doublingTimeField = (EditText) findViewById(R.id.doubling_time);
        this.startingODField = (EditText) findViewById(R.id.starting_od);
        this.totalGrowthTimeField = (EditText) findViewById(R.id.total_growth_time);
        this.finalODField = (EditText) findViewById(R.id.final_od);
        // Must be read before resetFields and before any lockField call, while the field still has
        // its layout background.
        this.defaultEditBackground = this.doublingTimeField.getBackground();
        this.textFields.add(this.doublingTimeField);
        this.textFields.add(this.startingODField);
        this.textFields.add(this.totalGrowthTimeField);
        this.textFields.add(this.finalODField);
        this.inRecalculation = false;

        // Seeds userValueMap with false for all four fields; recalculate unboxes those entries, so
        // this has to happen before the watchers are attached.
        resetFields();

        final Button resetButton = (Button) findViewById(R.id.reset_button);
        resetButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                resetFields();
            }
        });

        // set up text watchers so we can recalculate automatically when a field changes
        for (final EditText textView : this.textFields)
        {
            textView.addTextChangedListener(new SimpleTextWatcher()
            {
                @Override
                public void afterTextChanged(Editable editable)
                {
                    // don't do anything if we are in a recalculation right now
                    if (!CalculateActivity.this.inRecalculation)
                    {
                        Log.d(getClass().getName(), "field changed " + editable.toString());

                        Float value = CalculateActivity.this.getFloatFromTextField(textView);
                        // A field counts as user-set only while its text parses; clearing or
                        // mistyping it marks it unset again before recalculate counts the fields.
                        CalculateActivity.this.userValueMap.put(textView, value != null);
                        CalculateActivity.this.recalculate();
                    }
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean r;
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                r = true;
                break;

            default:
                r = super.onOptionsItemSelected(item);
        }

        return r;
    }

    // recalculate the appropriate rate or time that has been locked / calculated using the following identities:
    // 1. final_OD = starting_OD * 2^(total_growth_time/doubling_time)
    // 2. doubling_time = total_growth_time/log_2(final_OD/starting_OD)
    private void recalculate()
    {
        // which text field has not changed?
        EditText notChanged = null;
        // notChanged ends as the last field in textFields that has no value.
        int numFieldsWithValues = 0;
        for (EditText editText : this.textFields)
        {
            if (this.userValueMap.get(editText))
                numFieldsWithValues++;
            else
                notChanged = editText;
        }

        Log.d(getClass().getName(), "fields with values = " + numFieldsWithValues);
        Log.d(getClass().getName(), "derived field = " + notChanged);

        // With four fields, fewer than three values leaves the relation underdetermined, so only
        // the placeholder status is shown.
        if (numFieldsWithValues < this.textFields.size() - 1)
        {
            this.statusText.setText(R.string.status_text_placeholder);
        }
        else
        {
            // The derived field is locked so the user cannot type into it, and it stays locked
            // until reset.
            lockField(notChanged);
            Float totalTime = this.getFloatFromTextField(this.totalGrowthTimeField);
            Float doublingTime = this.getFloatFromTextField(this.doublingTimeField);
            Float startingOD = this.getFloatFromTextField(this.startingODField);
            Float finalOD = this.getFloatFromTextField(this.finalODField);

            // Set before the setText calls below so the watchers do not mark the derived field as
            // user input and recurse into recalculate.
            this.inRecalculation = true;
            if (this.doublingTimeField == notChanged)
            {
                // Identity 2: total time 120, starting OD 0.1 and final OD 0.8 give ratio 8 and
                // log2 8 = 3, so the doubling time is 40, shown as "40.00".
                doublingTime = totalTime / (float) (Math.log(finalOD / startingOD) / Math.log(2.0));
                this.doublingTimeField.setText(String.format("%.2f", doublingTime));
            }

            if (this.finalODField == notChanged)
            {
                // Identity 1: starting OD 0.1, total time 60 and doubling time 30 give 0.1 * 2^2 =
                // 0.4.
                finalOD = (float) (startingOD * Math.pow(2.0, totalTime / doublingTime));
                this.finalODField.setText(String.format("%.2f", finalOD));
            }

            if (this.totalGrowthTimeField == notChanged)
            {
                // Identity 2 rearranged: doubling time 20 and an OD ratio of 4 give 20 * 2 = 40.
                totalTime = (float) (doublingTime * Math.log(finalOD / startingOD) / Math.log(2.0));
                this.totalGrowthTimeField.setText(String.format("%.2f", totalTime));
            }

            if (this.startingODField == notChanged)
            {
                // Identity 1 solved for the start: final OD 0.8, total time 60 and doubling time
                // 20 give 0.8 / 2^3 = 0.1.
                startingOD = finalOD / (float) Math.pow(2.0, totalTime / doublingTime);
                this.startingODField.setText(String.format("%.2f", startingOD));
            }
            this.inRecalculation = false;
        }
    }

    private void resetFields()
    {
        // The watchers ignore these writes, so clearing one field does not work it out again
        // from the fields not yet cleared.
        this.inRecalculation = true;
        for (EditText f : this.textFields)
        {
            f.setText("");
            f.setFocusable(true);
            f.setFocusableInTouchMode(true);
            // A new drawable made from the saved one's constant state gives each field its own
            // instance, replacing the red color.
            f.setBackgroundDrawable(this.defaultEditBackground.getConstantState().newDrawable());
            // All fields become unset, so the next entries choose afresh which field is derived.
            this.userValueMap.put(f, false);
        }
        this.inRecalculation = false;
    }

}
