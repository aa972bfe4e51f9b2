/*
 * Launcher activity that passes the bundled config to GameUpdateManager, shows the manager's items
 * in a horizontal gallery and then asks it for a launch-screen ad. The activity is handed to the
 * manager twice, as context and as MarketCallback, so flag changes land in this activity's own
 * preferences. Back and destroy are forwarded to that manager, which onCreate sets before either
 * of them can run.
 */
package com.belviren.alcyone.countrywoman;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belviren.alcyone.maia.market.GalleryAdapter;
import com.belviren.alcyone.maia.market.GameUpdateManager;
import com.belviren.alcyone.maia.market.MarketCallback;
import com.belviren.common.io.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * The launcher: reads the cross-promotion config that ships with the app, shows its games in a
 * gallery and asks for the launch-screen ad. Back shows the exit dialog.
 */
public class Entry extends Activity implements MarketCallback {
    private static final String TAG = "Entry";
    /** The cross-promotion config in the assets. */
    private static final String CONFIG = "market.json";

    private GameUpdateManager market;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built first, because the adapter and the click listener both read its items. readConfig
        // may return null here when the asset is missing or unreadable.
        market = new GameUpdateManager(this, this, readConfig());

        RecyclerView gallery = new RecyclerView(this);
        gallery.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        GalleryAdapter adapter = new GalleryAdapter(this, market.getItems());
        adapter.setOnItemClickListener(new GalleryAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Calls getItems again at click time with the adapter's position, so this works
                // only while that call returns items in the order the adapter shows them.
                market.openMarketLink(market.getItems().get(position).getUrl());
            }
        });
        gallery.setAdapter(adapter);
        setContentView(gallery);

        // Last step of onCreate. Any activity it starts is the first one recorded for this Entry,
        // which is why MarketTest's setUp discards that intent.
        market.launchNextGame();
    }

    /**
     * Reads the whole asset into memory and decodes it as UTF-8. On an IOException it prints the
     * trace and returns null instead of failing onCreate.
     */
    private String readConfig() {
        try (InputStream in = getAssets().open(CONFIG)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            FileUtils.copy(in, out);
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onBackPressed() {
        // Replaces the default Back behaviour, so the activity does not finish here. The tests
        // expect it to finish only through the dialog's positive button.
        market.showExitDialog();
    }

    @Override
    protected void onDestroy() {
        // Releases the manager before the activity goes away. The tests expect the gallery adapter
        // to report zero items afterwards.
        market.release();
        super.onDestroy();
    }

    @Override
    public void setFlag(String key, boolean value) {
        // apply writes asynchronously to this activity's private preferences, the same
        // getPreferences file the tests read the flag back from.
        getPreferences(MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }

    /**
     * Base directory of the ad image cache. Callers append strings[9] to it.
     */
    public String getStoragePath() {
        return getFilesDir().getAbsolutePath();
    }

    public String getGamePackageName() {
        return getPackageName();
    }

    public int getScreenHeight() {
        return getResources().getDisplayMetrics().heightPixels;
    }

    /** Analytics is not part of this app: events go to the log. */
    public void logEvent(String name, EventCategory category) {
        Log.i(TAG, category + ": " + name);
    }

    public void logEvent(String name, Object[] params) {
        Log.i(TAG, name + " " + Arrays.toString(params));
    }

    public void exitApp() {
        finish();
    }

    public void openUrl(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
