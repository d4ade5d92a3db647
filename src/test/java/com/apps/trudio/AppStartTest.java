package com.apps.trudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.util.NovelDatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Rule public TrudioRule app = new TrudioRule();

    @Test
    public void startsFromTheLauncherIntoTheHomeSectionsOfTheShippedDatabase() throws Exception {
        MainActivity main = app.launch();
        List<String> texts = new ArrayList<>();
        collect(main.findViewById(R.id.fragment), texts);
        assertTrue(texts.toString(), texts.contains(main.getString(R.string.recently_played)));
        assertEquals(5, (int) new NovelDatabaseHelper(main).getMigrationVersion());
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
