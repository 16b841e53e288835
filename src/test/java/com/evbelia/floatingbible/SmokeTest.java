package com.evbelia.floatingbible;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;
import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void runs() {
        Context c = RuntimeEnvironment.getApplication();
        assertEquals(400, c.getResources().getInteger(R.integer.data_version));
        assertEquals("Floating Bible", c.getString(R.string.app_name));
        System.out.println("APP " + c.getClass());
    }
}
