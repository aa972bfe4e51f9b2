/*
 * Tests the market behaviour end to end. Each test uses an Entry already created in setUp and
 * loads the shipped config, with its image host rewritten to a loopback HTTP server that serves
 * stubs/. It then drives GameUpdateManager, GalleryAdapter and Hours and checks started intents,
 * cached files and dialogs. The server answers 404 for missing files and for the one path held in
 * unavailable, so a test can make a single download fail. Background work is awaited by
 * alternating main-looper idling with short sleeps.
 */
package com.belviren.alcyone.maia.market;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belviren.alcyone.StringTable;
import com.belviren.alcyone.countrywoman.Entry;
import com.belviren.common.io.FileUtils;
import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The market jobs, each run through Entry and GameUpdateManager under Robolectric, on the shipped
 * config pointed at a local server that serves stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class MarketTest {
    static final String PICASSO = "com.dwasoft.DragonWorldAdventures.com.squareup.picasso";
    /**
     * The values the shipped config is expected to hold. Tests compare the data strings of started
     * intents against them.
     */
    static final String HOMEPAGE = "http://game.publisher.example";
    static final String RED = "https://play.google.com/store/apps/details?id=com.example.redquest";
    static final String GREEN = "https://play.google.com/store/apps/details?id=com.example.greenquest";

    private HttpServer server;
    private String base;
    private ActivityController<Entry> controller;
    private Entry entry;
    /**
     * Read on the server's thread and written by tests on the test thread, hence volatile. A test
     * sets it to one request path to force a 404 there, then resets it.
     */
    private volatile String unavailable = "";

    @Before
    public void setUp() throws IOException {
        // the host's part: Android creates the manifest's providers, Robolectric does not
        Robolectric.setupContentProvider(PicassoProvider.class, PICASSO);
        // Port 0 lets the system pick a free loopback port. The second 0 keeps the default
        // backlog.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Request paths resolve against stubs relative to the working directory, so the tests
            // must run from the module root, as config() also requires.
            Path file = Paths.get("stubs", path);
            byte[] body = Files.exists(file) && !path.equals(unavailable) ? Files.readAllBytes(file) : null;
            // A length of -1 means no body, which is what the 404 sends. Otherwise the exact
            // length is sent.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
        // Built from the port actually bound, ending in a slash like the prefix config() replaces.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // setup runs create, start and resume, so Entry's own manager and launch request have
        // already run. The next line discards whatever that launch started, so each test reads
        // only its own intents.
        controller = Robolectric.buildActivity(Entry.class).setup();
        entry = controller.get();
        shadowOf(entry).getNextStartedActivity();
    }

    @After
    public void tearDown() {
        // Delay 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    /** The shipped config, its images on the test server. */
    private String config() throws IOException {
        // Reads the asset from the source tree instead of through the app, then swaps the config's
        // fixed image prefix for this run's base.
        return new String(Files.readAllBytes(Paths.get("src/main/assets/market.json")), StandardCharsets.UTF_8)
                .replace("http://localhost:8765/", base);
    }

    private File cached(String image) {
        // The location where an ad is expected to be cached: the files dir plus strings[9], with a
        // name made by toFileName from the full image URL. The base's colon and slashes become
        // underscores, while its dots stay.
        return new File(entry.getFilesDir() + StringTable.strings[9], FileUtils.toFileName(base + image));
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 100 rounds, each advancing the main looper 250 ms and sleeping 50 ms, about 5 s of
        // real waiting. The final assertTrue fails the test if the condition never held.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private GameUpdateManager managerWithCachedAds() throws Exception {
        // Entry is passed as both context and callback, as Entry does itself. The constructor is
        // expected to start the ad downloads that await then waits for.
        GameUpdateManager manager = new GameUpdateManager(entry, entry, config());
        await(() -> cached("ad_red.png").exists() && cached("ad_green.png").exists());
        return manager;
    }

    private void install(String packageName) {
        // Registers a fake installed package with Robolectric's package manager. This is how a
        // game or the store app becomes installed for the code under test.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(entry.getPackageManager()).installPackage(info);
    }

    private String opened() {
        // Pops the next recorded started activity, so each call consumes one. Returns null when
        // nothing more was started.
        Intent intent = shadowOf(entry).getNextStartedActivity();
        return intent == null ? null : intent.getDataString();
    }

    private AlertDialog exitDialog(GameUpdateManager manager) {
        manager.showExitDialog();
        // Runs whatever showExitDialog posted before the latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the most recently shown dialog, so a second exitDialog call gets the newer one.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private void click(AlertDialog dialog, int button) {
        // performClick runs the button's handler, and idling then lets any posted work, such as a
        // started activity, run.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void entryShowsEligibleGamesOpensAClickedOneAsksToExitOnBackAndReleasesOnDestroy() {
        // Lets the RecyclerView lay out its children before they are counted.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView gallery = (RecyclerView) ((ViewGroup) entry.findViewById(android.R.id.content)).getChildAt(0);
        // of the four games: this one and Blue Quest, which has no store link, are left out
        assertEquals(2, gallery.getChildCount());

        // Child 1 is the second eligible game in config order, Green Quest.
        gallery.getChildAt(1).performClick();
        assertEquals(GREEN, opened());

        // Calls the override directly. The dialog shows only after the looper is idled.
        entry.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // destroy reaches Entry.onDestroy, which releases the manager. The test expects that to
        // leave the adapter with no items.
        controller.pause().stop().destroy();
        assertEquals(0, gallery.getAdapter().getItemCount());
    }

    @Test
    public void downloadsEveryMissingAdImageIntoTheCache() throws Exception {
        // The manager itself is not needed. Only the files it caches are checked.
        managerWithCachedAds();
        // The cached file equals the served stub byte for byte, so it is a whole download.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/ad_red.png")), Files.readAllBytes(cached("ad_red.png").toPath()));
        // this game is installed and Blue Quest has no store link
        assertFalse(cached("ad_orange.png").exists());
        assertFalse(cached("ad_blue.png").exists());
    }

    @Test
    public void aFailedDownloadIsTriedAgainByTheNextManager() throws Exception {
        // Makes the server answer 404 for the red ad only.
        unavailable = "/ad_red.png";
        // The manager is not kept. Only the downloads its constructor starts matter here.
        new GameUpdateManager(entry, entry, config());
        // Green Quest comes after Red Quest, so its download ends that pass
        await(() -> cached("ad_green.png").exists());
        // The 404 left no file, so the failure is not mistaken for a cached image.
        assertFalse(cached("ad_red.png").exists());
        unavailable = "";
        // A fresh manager on the restored server must fetch the red ad, so a failed image is tried
        // again and not skipped.
        managerWithCachedAds();
    }

    @Test
    public void disabledEntryTurnsTheManagerOffAndClearsTheFlag() throws Exception {
        // String.replace changes every occurrence, so any value that starts "true| now starts
        // "false|". The test takes that to be the enables list, whose first entry is this game's.
        GameUpdateManager manager = new GameUpdateManager(entry, entry, config().replace("\"true|", "\"false|"));
        assertFalse(manager.isEnabled());
        // The default passed to getBoolean is true, so the assertion holds only if false was
        // actually stored.
        assertFalse(entry.getPreferences(Context.MODE_PRIVATE).getBoolean(StringTable.strings[7], true));
        // A disabled manager is expected to start no ad.
        assertFalse(manager.launchNextGame());
    }

    @Test
    public void itemsLeaveOutThisGameTheEmptyMarkerAndInstalledGames() throws Exception {
        // With Red Quest installed, only Green Quest remains of the four entries.
        install("com.example.redquest");
        List<DownloadItem> items = new GameUpdateManager(entry, entry, config()).getItems();
        assertEquals(1, items.size());
        // The test expects an item's name to hold its thumbnail URL and its url to hold the store
        // link.
        assertEquals(base + "thumb_green.png", items.get(0).getName());
        assertEquals(GREEN, items.get(0).getUrl());
    }

    @Test
    public void launchNextGameShowsTheCachedAdWhoseTapOpensTheStore() throws Exception {
        GameUpdateManager manager = managerWithCachedAds();
        // True is expected here because an ad activity was started, which the next line reads.
        assertTrue(manager.launchNextGame());
        Intent intent = shadowOf(entry).getNextStartedActivity();
        assertEquals(Hours.class.getName(), intent.getComponent().getClassName());
        assertEquals(RED, intent.getStringExtra(StringTable.strings[21]));
        assertEquals(cached("ad_red.png").getAbsolutePath(), intent.getStringExtra(StringTable.strings[22]));

        Hours hours = Robolectric.buildActivity(Hours.class, intent).setup().get();
        ImageView image = (ImageView) ((ViewGroup) hours.findViewById(android.R.id.content)).getChildAt(0);
        // The stub ad image is expected to decode at width 480, which shows the cached file was
        // read.
        assertEquals(480, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        image.performClick();
        // The tap opens the store link and finishes Hours.
        assertEquals(RED, shadowOf(hours).getNextStartedActivity().getDataString());
        assertTrue(hours.isFinishing());

        // the next launch moves on to Green Quest
        assertTrue(manager.launchNextGame());
        assertEquals(GREEN, shadowOf(entry).getNextStartedActivity().getStringExtra(StringTable.strings[21]));

        // After release, no ad starts, and openNextGame falls back to the homepage.
        manager.release();
        assertFalse(manager.launchNextGame());
        manager.openNextGame();
        assertEquals(HOMEPAGE, opened());
    }

    @Test
    public void exitDialogWithoutCandidateOffersMoreGamesAndExit() throws Exception {
        // With both promoted games installed, the dialog has no game to offer.
        install("com.example.redquest");
        install("com.example.greenquest");
        AlertDialog dialog = exitDialog(new GameUpdateManager(entry, entry, config()));
        assertEquals("More games", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
        click(dialog, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(HOMEPAGE, opened());
        // A second manager and dialog are needed because the first dialog was already used.
        // BUTTON_POSITIVE is the exit choice.
        click(exitDialog(new GameUpdateManager(entry, entry, config())), DialogInterface.BUTTON_POSITIVE);
        assertTrue(entry.isFinishing());
    }

    @Test
    public void exitDialogWithoutCachedImageOffersTheStore() throws Exception {
        // With the server stopped, every image download fails, so the dialog has no cached image
        // and falls back to text.
        server.stop(0);
        AlertDialog dialog = exitDialog(new GameUpdateManager(entry, entry, config()));
        // strings[27] followed by the game's title.
        assertEquals("Try our game Red Quest", shadowOf(dialog).getMessage().toString());
        click(dialog, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(RED, opened());

        dialog = exitDialog(new GameUpdateManager(entry, entry, config()));
        // Cancel closes the dialog without finishing Entry.
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertFalse(entry.isFinishing());
    }

    @Test
    public void exitDialogWithCachedImageShowsItAndItsTapOpensTheStore() throws Exception {
        AlertDialog dialog = exitDialog(managerWithCachedAds());
        // The test expects the image variant of the dialog to colour its neutral button red.
        assertEquals(Color.RED, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getCurrentTextColor());
        // android.R.id.custom is the frame an AlertDialog puts a custom view into, and the image
        // is its first child.
        ImageView image = (ImageView) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        assertNotNull(image.getDrawable());
        image.performClick();
        assertEquals(RED, opened());
    }

    @Test
    public void openNextGameTakesTurnsThenFallsBackToTheHomepage() throws Exception {
        GameUpdateManager manager = new GameUpdateManager(entry, entry, config());
        // Successive calls take turns through the eligible games in config order.
        manager.openNextGame();
        assertEquals(RED, opened());
        manager.openNextGame();
        assertEquals(GREEN, opened());
        install("com.example.redquest");
        install("com.example.greenquest");
        // With both games installed none is eligible, so the call falls back to the homepage.
        manager.openNextGame();
        assertEquals(HOMEPAGE, opened());
    }

    @Test
    public void rollAndOpenOpensOnlyUnderTheGamesWeight() throws Exception {
        // Raising level_end's weight to 100 makes that roll certain, so the test does not depend
        // on a random draw.
        GameUpdateManager manager = new GameUpdateManager(entry, entry, config().replace("level_end:30", "level_end:100"));
        // pause is not among the weighted events, so nothing opens.
        manager.rollAndOpen("pause");
        assertNull(opened());
        manager.rollAndOpen("level_end");
        assertEquals(RED, opened());

        // Replacing the weight list with strings[5], the no-weights value, means no event opens a
        // game.
        manager = new GameUpdateManager(entry, entry, config().replace("level_end:30,game_over:50", StringTable.strings[5]));
        manager.rollAndOpen("level_end");
        assertNull(opened());
    }

    @Test
    public void openMarketLinkUsesTheStoreAppWhenInstalled() throws Exception {
        GameUpdateManager manager = new GameUpdateManager(entry, entry, config());
        // Without the store app, the intent carries the plain link and no explicit component.
        manager.openMarketLink(RED);
        Intent intent = shadowOf(entry).getNextStartedActivity();
        assertEquals(RED, intent.getDataString());
        assertNull(intent.getComponent());

        // With the store app installed, the link gains strings[35] plus this app's package name
        // and goes to the strings[37] activity.
        install(StringTable.strings[36]);
        manager.openMarketLink(RED);
        intent = shadowOf(entry).getNextStartedActivity();
        assertEquals(RED + StringTable.strings[35] + entry.getPackageName(), intent.getDataString());
        assertEquals(StringTable.strings[37], intent.getComponent().getClassName());
    }

    @Test
    public void galleryLoadsEachThumbnailFromItsName() throws Exception {
        List<DownloadItem> items = new GameUpdateManager(entry, entry, config()).getItems();
        // A separate gallery built on the test's own items, apart from Entry's.
        RecyclerView gallery = new RecyclerView(entry);
        gallery.setLayoutManager(new LinearLayoutManager(entry));
        gallery.setAdapter(new GalleryAdapter(entry, items));
        entry.setContentView(gallery);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, gallery.getChildCount());
        // Thumbnails load asynchronously from the served thumbnail URLs, hence the wait.
        await(() -> ((ImageView) gallery.getChildAt(0)).getDrawable() != null
                && ((ImageView) gallery.getChildAt(1)).getDrawable() != null);
    }
}
