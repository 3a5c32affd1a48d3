/*
 * Sets up a drawer whose navigation view picks the fragment shown in fragment_container. Each menu
 * selection creates a new fragment, replaces the current one, closes the drawer and returns true
 * so the item shows as selected. openDrawer lets other code open the drawer from outside.
 */
package com.star.dima;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.star.dima.fragments.DownloadsInProgressFragment;
import com.star.dima.fragments.FavouritesFragment;
import com.star.dima.fragments.Movies;
import com.star.dima.fragments.Search;
import com.star.dima.fragments.Settings;
import com.star.dima.fragments.Tvs;
import com.star.dima.fragments.home;
import com.star.dima.fragments.watchlater;

/**
 * Hosts the tabs in one container; the drawer's menu switches between them, home first.
 */
public class MainActivity extends AppCompatActivity {
    private DrawerLayout drawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        drawerLayout = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this::onTabSelected);
        // After a recreation the fragment manager restores the last fragment, so home is added
        // only on a fresh start. Adding it again would replace the restored tab.
        if (savedInstanceState == null) {
            showFragment(new home());
        }
    }

    private boolean onTabSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.nav_movies) {
            showFragment(new Movies());
        } else if (itemId == R.id.nav_tvs) {
            showFragment(new Tvs());
        } else if (itemId == R.id.nav_search) {
            showFragment(new Search());
        } else if (itemId == R.id.nav_favourites) {
            showFragment(new FavouritesFragment());
        } else if (itemId == R.id.nav_watchlater) {
            showFragment(new watchlater());
        } else if (itemId == R.id.nav_downloads) {
            showFragment(new DownloadsInProgressFragment(this));
        } else if (itemId == R.id.nav_settings) {
            showFragment(new Settings());
        } else {
            // Any other item id falls back to home.
            showFragment(new home());
        }
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    private void showFragment(Fragment fragment) {
        // replace removes whatever fragment the container holds. Nothing is added to the back
        // stack, so Back leaves the activity rather than returning to the previous tab.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }

    public void openDrawer() {
        drawerLayout.openDrawer(GravityCompat.START);
    }
}
