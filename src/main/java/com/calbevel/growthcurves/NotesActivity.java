package com.calbevel.growthcurves;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * Edits the notes handed over in the "notes" extra. Notes are kept as HTML: the field shows their
 * text, and save returns the edited text as HTML with RESULT_OK; cancel returns RESULT_CANCELED.
 */
public class NotesActivity extends GrowthcurvesFragmentActivity {

    private EditText notesField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notes_activity);

        notesField = (EditText) findViewById(R.id.notes);

        String notes = getIntent().getStringExtra(MainActivity.INTENT_KEY_NOTES);
        notesField.setText(Html.fromHtml(notes).toString().trim());

        Button saveButton = (Button) findViewById(R.id.save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent data = new Intent();
                data.putExtra(MainActivity.INTENT_KEY_NOTES, Html.toHtml(notesField.getText()).trim());

                setResult(RESULT_OK, data);
                finish();
            }
        });

        Button cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
