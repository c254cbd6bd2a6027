/*
 * Shows the import_no_data_sos string as the whole screen: onCreate builds one TextView in code
 * and makes it the content view.
 */
package com.IxtaLio;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

// Result screen of the SMS import
public class X36_ImportNoData_SOS extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView result_txt = new TextView(this);
        result_txt.setText(R.string.import_no_data_sos);
        setContentView(result_txt);
    }
}
