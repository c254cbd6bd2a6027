/*
 * Input filter that tests each newly inserted character against digits only; one other character
 * rejects the whole insertion, while deletions always pass.
 */
package com.IxtaLio;

import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;

import java.util.regex.Pattern;

// Input Feld auf Inhalte prüfen (nur Ziffern)
public class G10_ValidateFilter_pure_numbers implements InputFilter
{
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        for (int i = start; i < end; i++) {
            String input = String.valueOf(source.charAt(i));
            Pattern pattern = Pattern.compile("[0123456789]*");
            if (!pattern.matcher(input).matches()) {
                Log.d("","Invalid Input");
                // The empty string replaces the whole inserted range, not just the bad character.
                return "";
            }
        }
        return null;
    }
}
