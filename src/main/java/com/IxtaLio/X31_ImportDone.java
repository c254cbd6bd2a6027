/*
 * Shows the import_done string as the whole screen: onCreate builds one TextView in code and makes
 * it the content view, with no layout.
 */
package com.IxtaLio;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

// Result screen of the SMS import
public class X31_ImportDone extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView result_txt = new TextView(this);
        result_txt.setText(R.string.import_done);
        setContentView(result_txt);
    }
}
