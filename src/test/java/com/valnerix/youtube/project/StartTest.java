package com.valnerix.youtube.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.valnerix.youtube.R;
import com.valnerix.youtube.project.activity.MainActivity;
import com.valnerix.youtube.project.app.App;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @BeforeClass
    public static void server() {
        AppRun.server();
    }

    @Test
    public void mainActivityShowsHomeWithBottomNavigation() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs posted work so the home list is filled before the checks.
        ShadowLooper.idleMainLooper();

        BottomNavigationView nav = activity.findViewById(R.id.bottom_nav);
        assertNotNull(nav);
        // Five tabs, with home selected at start.
        assertEquals(5, nav.getMenu().size());
        assertEquals(R.id.action_home, nav.getSelectedItemId());
        RecyclerView genres = activity.findViewById(R.id.rv_jenres);
        assertEquals(View.VISIBLE, genres.getVisibility());
        assertTrue(genres.getAdapter().getItemCount() > 0);
    }
}
