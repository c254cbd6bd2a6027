package com.IxtaLio;

import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.Start;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void phone() throws Exception {
        Start.phone("+491701234567");
    }

    @Test
    public void startShowsOwnNumberWith00() {
        A10_MainActivity activity = Robolectric.setupActivity(A10_MainActivity.class);
        assertEquals("[GPS-Receiver]", activity.getTitle().toString());
        assertEquals("00491701234567", ((TextView) activity.findViewById(R.id.tv_receiver)).getText().toString());
    }
}
