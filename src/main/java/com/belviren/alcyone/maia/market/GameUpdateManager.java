/*
 * Promotes other apps listed in a JSON config of pipe-separated parallel arrays, all indexed like
 * packageNames. The constructor finds this app's own entry to decide whether promotion is enabled
 * and which roll weights apply. It builds DownloadItems for other apps that are not installed,
 * then starts a background thread that caches the missing promo images under cacheDir. Later calls
 * rotate through eligible entries with the shared nextIndex cursor. launchNextGame starts Hours
 * with a cached image, while openNextGame, rollAndOpen and showExitDialog put a pick into
 * currentIndex and open that store link, or a fixed homepage when nothing qualifies. An entry is
 * eligible when its package, image URL and store link differ from the empty marker and its package
 * is not installed.
 */
package com.belviren.alcyone.maia.market;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.belviren.alcyone.StringTable;
import com.belviren.alcyone.countrywoman.Entry;
import com.belviren.alcyone.countrywoman.EventCategory;
import com.belviren.alcyone.countrywoman.UiStrings;
import com.belviren.alcyone.util.AppUtils;
import com.belviren.alecto.storage.StorageHelper;
import com.belviren.common.io.FileUtils;
import com.belviren.common.core.Renderable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class GameUpdateManager implements Renderable {
    private Entry activity;
    private MarketCallback callback;
    private JSONObject config;
    private String cacheDir;
    /**
     * Parallel arrays, each indexed like packageNames: titles feed the exit dialog text, urls name
     * the images to cache, and storeLinks are the destinations.
     */
    private String[] urls, titles, storeLinks, packageNames;
    /**
     * nextIndex is the rotation cursor shared by launchNextGame and pickNextIndex, so each call
     * continues where the last stopped. currentIndex holds the last pick for openCurrentStore and
     * is 0 until a pick happens.
     */
    private int currentIndex, nextIndex;
    private boolean enabled = true;//默认是启用的
    private List<DownloadItem> items;

    /**
     * Maps a game id to the threshold used by rollAndOpen. It is null when this app is not listed,
     * when its weight string equals the no-weights marker, or when any pair fails to parse.
     */
    private HashMap<String, Integer> weights;
    /**
     * Static, so every instance shares one set of URLs being downloaded. It is synchronized
     * because downloads run on background threads, and add() claims a URL in one step.
     */
    private static Set<String> pendingFiles = Collections.synchronizedSet(new HashSet<String>());

    public GameUpdateManager(MarketCallback callback, Entry activity, String data) {
        this.activity = activity;
        this.callback = callback;
        parseConfig(data);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void parseConfig(String data) {
        if (data == null) {
            return;
        }

        // On API 23+ without the external write permission, the app's own storage path is used;
        // otherwise external storage is preferred when writable. The same suffix is appended
        // either way, and every later file lookup uses this cacheDir.
        if (Build.VERSION.SDK_INT >= 23 && activity.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            cacheDir = activity.getStoragePath() + StringTable.strings[9];
        } else {
            if (AppUtils.isExternalStorageWritable()) {
                cacheDir = StorageHelper.getExternalStoragePath() + StringTable.strings[9];
            } else {
                cacheDir = activity.getStoragePath() + StringTable.strings[9];
            }
        }

        try {
            config = new JSONObject(data);

            // titles：产品的名称
            titles = readArray(config, StringTable.strings[10]);
            // urls：广告图片的下载连接
            urls = readArray(config, StringTable.strings[11]);
            // storeLinks：商店链接
            storeLinks = readArray(config, StringTable.strings[12]);
            // packageNames：所有平台app的包名
            packageNames = readArray(config, StringTable.strings[13]);

            final String[] enables = readArray(config, StringTable.strings[14]);
            final String[] weights = readArray(config, StringTable.strings[15]);
            final String[] names = readArray(config, StringTable.strings[16]);

            // 目前的包名
            String currentPkgName = activity.getGamePackageName();

            // Only the first entry matching this app's package sets enabled and weights; if none
            // matches, they keep true and null.
            for (int i = 0; i < packageNames.length; i++) {
                if (currentPkgName.equals(packageNames[i])) {
                    enabled = enables[i].equalsIgnoreCase(StringTable.strings[17]);

                    this.weights = parseWeights(weights[i]);

                    if (!enabled) {
                        callback.setFlag(StringTable.strings[7], false);
                    }
                    break;
                }
            }

            items = new ArrayList<DownloadItem>();
            String emptyMarker = StringTable.strings[18];
            // Every array is indexed by the position in packageNames. A shorter array throws inside
            // the try, which skips the rest of the setup, including the background download.
            for (int i = 0; i < packageNames.length; i++) {
                // 跳过当前的包名、空的url \ pkgname、已安装的游戏
                // 連結的url\pkgname為空 || currentPkgName:目前游戏的包名, packageNames[i]:外围的包名
                if (currentPkgName.equals(packageNames[i])
                        || packageNames[i].equals(emptyMarker)
                        || urls[i].equals(emptyMarker)
                        || storeLinks[i].equals(emptyMarker)
                        || AppUtils.isAppInstalled(activity, packageNames[i])) {
                    continue;
                }

                DownloadItem item = new DownloadItem();

                // name receives the names entry, which GalleryAdapter loads as the thumbnail, and
                // url receives the store link rather than the image URL.
                item.setName(names[i]);
                item.setUrl(storeLinks[i]);

                items.add(item);
            }

            // 异步的下载Ad图片
            new Thread(new Runnable() {
                @Override
                public void run() {
                    downloadMissing(config);
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses comma-separated id:value pairs, so "x:30,y:70" gives {x=30, y=70}, and a repeated id
     * keeps its last value. Spaces are not trimmed, so " y:70" gives the key " y". A pair with no
     * colon, a non-numeric value or null data throws, and null is returned instead of a partial
     * map.
     */
    private HashMap<String, Integer> parseWeights(String data) {
        try {
            if (!data.equals(StringTable.strings[5])) {
                final String[] array = data.split(",");
                String[] pair;

                HashMap<String, Integer> weights = new HashMap<String, Integer>(array.length);
                for (int i = 0; i < array.length; i++) {
                    pair = array[i].split(":");
                    weights.put(pair[0], Integer.parseInt(pair[1]));
                }

                return weights;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Splits on a literal pipe, escaped because split takes a regex, so "a|b|c" gives three
     * entries. split drops trailing empty strings, so "a|b||" gives only two, which makes that
     * array shorter than the others.
     */
    private String[] readArray(JSONObject config, String key) throws Exception {
        return config.getString(key).split("\\|");
    }


    /**
     * Runs on the background thread; config is only checked for null, while the arrays and
     * cacheDir are read from fields. If release() nulls those fields during a pass, the outer
     * catch ends the pass.
     */
    private void downloadMissing(final JSONObject config) {
        if (config == null) {
            return;
        }

        // 下载缺少的广告图片
        try {
            String emptyMarker = StringTable.strings[18];
            File file;
            File parentFile;
            String url;
            for (int i = 0; i < packageNames.length; i++) {
                if (packageNames[i].equals(emptyMarker)
                        || urls[i].equals(emptyMarker)
                        || storeLinks[i].equals(emptyMarker)
                        || AppUtils.isAppInstalled(activity, packageNames[i])) {
                    continue;
                }

                // The cached file name comes from the image URL. launchNextGame and showExitDialog
                // derive the same name to find the download.
                // urls[i]是url；cacheDir是路径
                file = new File(cacheDir, FileUtils.toFileName(urls[i]));
                if (file.exists()) {
                    continue;
                }

                parentFile = file.getParentFile();
                if (!parentFile.exists()) {
                    parentFile.mkdirs();
                }

                url = urls[i];

                try {
                    // A URL already in progress is skipped, not waited for. It is unlisted even
                    // when the download throws, so a later pass tries it again.
                    if (pendingFiles.add(url)) {
                        try {
                            FileUtils.download(file, url);
                        } finally {
                            pendingFiles.remove(url);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            activity.logEvent(StringTable.strings[31], EventCategory.defaultCategory);
            // 退出整个APP
            activity.exitApp();
        }
    };

    private DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // 取消Dialog
            dialog.dismiss();
            activity.logEvent(StringTable.strings[32], EventCategory.defaultCategory);
            System.gc();
        }
    };

    private DialogInterface.OnClickListener moreGamesListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            openHomepage();
            activity.logEvent(StringTable.strings[33], EventCategory.defaultCategory);
            System.gc();
        }
    };

    /**
     * Neutral button used when the promo image is not yet cached; it opens the store link at the
     * currentIndex that showExitDialog just picked.
     */
    private DialogInterface.OnClickListener googlePlayListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            openCurrentStore();
            activity.logEvent(StringTable.strings[34], EventCategory.defaultCategory);
        }
    };

    /**
     * Tapping the promo image opens the same store link and logs the same event as
     * googlePlayListener, but does not dismiss the dialog.
     */
    private View.OnClickListener imageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openCurrentStore();
            activity.logEvent(StringTable.strings[34], EventCategory.defaultCategory);
        }
    };

    /**
     * Returns the live list, not a copy, and release() clears it in place, so holders of this
     * reference see it empty. It is null when data was null or parsing stopped before the list was
     * made.
     */
    public List<DownloadItem> getItems() {
        return items;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Makes at most one pass over packageNames. The first eligible entry starts Hours if its image
     * is cached, then advances nextIndex, and true is returned either way. It returns false when
     * disabled, released or nothing is eligible.
     */
    public boolean launchNextGame() {
        String name = StringTable.strings[19];

        if (config == null || !enabled) {
            activity.logEvent(name, new Object[]{StringTable.strings[20]});
            return false;
        }

        try {
            File file;
            Intent intent;
            String url;
            String emptyMarker = StringTable.strings[18];

            // i only counts attempts, so each slot is tried at most once, and nextIndex wraps to 0
            // at the end. Example with three entries, nextIndex 2 and entry 2 installed: the
            // cursor wraps to 0, entry 0 qualifies and is used, and nextIndex ends at 1.
            int i = 0;
            while (i < packageNames.length) {
                i++;

                // 跳过空的url \ pkgname; 跳过已安装的游戏
                if (packageNames[nextIndex].equals(emptyMarker)
                        || urls[nextIndex].equals(emptyMarker)
                        || storeLinks[nextIndex].equals(emptyMarker)
                        || AppUtils.isAppInstalled(activity, packageNames[nextIndex])) {
                    nextIndex++;
                    if (nextIndex == packageNames.length) {
                        nextIndex = 0;
                    }
                    continue;
                }

                // The file name is derived as in downloadMissing, so this finds the image that
                // thread stored.
                file = new File(cacheDir, FileUtils.toFileName(urls[nextIndex]));

                if (file.exists()) {
                    intent = new Intent();

                    url = storeLinks[nextIndex];
                    // Hours receives the store link and the absolute path of the cached image as
                    // extras.
                    intent.putExtra(StringTable.strings[21], url);
                    intent.putExtra(StringTable.strings[22], file.getAbsolutePath());
                    intent.setClass(activity, Hours.class);
                    activity.startActivity(intent);
                    activity.logEvent(name, new Object[]{url});
                }

                nextIndex++;
                if (nextIndex == packageNames.length) {
                    nextIndex = 0;
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        activity.logEvent(name, new Object[]{StringTable.strings[23]});
        return false;
    }

    /**
     * Unlike launchNextGame, this ignores the image cache and sends the user straight to the next
     * eligible store link, or to the homepage. The pick advances nextIndex even when promotion is
     * disabled.
     */
    public void openNextGame() {
        currentIndex = pickNextIndex();

        if (currentIndex != -1 && enabled) {
            openCurrentStore();
            activity.logEvent(StringTable.strings[24], EventCategory.defaultCategory);
        } else {
            openHomepage();
        }
    }

    public void rollAndOpen(String gameId) {

        // 1~99
        int random = (int) (Math.random() * 99 + 1);

        if (weights != null) {
            Integer weight = weights.get(gameId);
            if (weight != null && random < weight) {
            } else {
                return;
            }
        } else {
            return;
        }

        currentIndex = pickNextIndex();

        if (currentIndex != -1 && enabled) {
            openCurrentStore();
            activity.logEvent(StringTable.strings[25], EventCategory.defaultCategory);
        } else {
            openHomepage();
        }
    }

    /**
     * Fallback destination when no entry is eligible or promotion is disabled; the More games
     * button also uses it.
     */
    private void openHomepage() {
        activity.openUrl("http://game.publisher.example");

        activity.logEvent(StringTable.strings[26], new Object[]{"http://game.publisher.example"});
    }

    /**
     * Builds one of three layouts. No pick, or disabled promotion, gives a plain exit prompt with
     * More games. A pick whose image is not cached gives a text message with a store button. A
     * cached image gives an image dialog. Each call advances the shared rotation, so repeated
     * exits show different entries.
     */
    public void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Not cancelable, so the user must choose one of the buttons.
        builder.setCancelable(false);

        builder.setNegativeButton(UiStrings.dialogStrings.cancel, cancelListener);

        // Dialog使用的url\button
        currentIndex = pickNextIndex();
        if (currentIndex == -1 || !enabled) {
            // 没有可显示的广告：只显示更多游戏和确定按钮
            builder.setNeutralButton(UiStrings.dialogStrings.more_game, moreGamesListener);

            builder.setPositiveButton(UiStrings.dialogStrings.ok, exitListener);

            builder.setTitle(UiStrings.dialogStrings.exit_message);
            builder.show();

            activity.logEvent(StringTable.strings[30], EventCategory.defaultCategory);
            return;
        }

        builder.setPositiveButton(UiStrings.dialogStrings.exit_game, exitListener);

        // 储存路径 + 页面文件名
        File file = new File(cacheDir, FileUtils.toFileName(urls[currentIndex]));

        if (!file.exists()) {
            // 补充按钮
            builder.setNeutralButton(UiStrings.dialogStrings.get_it_on_googleplay, googlePlayListener);

            builder.setTitle(UiStrings.dialogStrings.exit_message);
            // The message names the title at the same index as the store link the neutral button
            // opens.
            builder.setMessage(StringTable.strings[27] + titles[currentIndex]);
            builder.show();

            activity.logEvent(StringTable.strings[28], EventCategory.defaultCategory);
            return;
        }

        builder.setNeutralButton(UiStrings.dialogStrings.more_game, moreGamesListener);

        ImageView imageView = new ImageView(activity);

        try {
            // decodeFile returns null instead of throwing for an undecodable file, which leaves
            // the image view empty.
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            imageView.setImageBitmap(bitmap);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);

            imageView.setOnClickListener(imageClickListener);

            AlertDialog dialog = builder.create();
            dialog.setView(imageView, 0, 0, 0, 0);

            // The neutral button only exists once the dialog is shown, so it is colored red from
            // the show listener.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    Button btn = ((AlertDialog) dialog)
                            .getButton(AlertDialog.BUTTON_NEUTRAL);
                    btn.setTextColor(Color.RED);
                }
            });
            dialog.show();

            // Layout params are read only after show(), because the new ImageView gets them when
            // the dialog adds it. The height becomes 70% of the screen, e.g. 1344 px on a 1920 px
            // screen.
            ViewGroup.LayoutParams params = imageView.getLayoutParams();
            params.height = (int) (activity.getScreenHeight() * 0.7f);
            imageView.setLayoutParams(params);
            dialog.getWindow().setGravity(Gravity.CENTER);
        } catch (Exception e) {
            e.printStackTrace();

            builder.setTitle(UiStrings.dialogStrings.exit_message);
            builder.setMessage(StringTable.strings[27] + titles[currentIndex]);
            builder.show();
        }
        activity.logEvent(StringTable.strings[29], EventCategory.defaultCategory);
    }

    /**
     * Uses the same eligibility and wrap-around as launchNextGame but returns the index and leaves
     * the cursor one past it. With four entries and entry 3 eligible at nextIndex 3, it returns 3
     * and nextIndex wraps to 0. It returns -1 when config is null or no entry qualifies within
     * packageNames.length tries.
     */
    private int pickNextIndex() {
        if (config == null) {
            return -1;
        }

        // 确保不会有无穷循环
        int maxCounter = 0;
        int id = -1;
        String emptyMarker = StringTable.strings[18];
        while (maxCounter < packageNames.length) {
            maxCounter++;

            // 跳过空的url \ pkgname; 跳过已安装的游戏
            if (packageNames[nextIndex].equals(emptyMarker)
                    || urls[nextIndex].equals(emptyMarker)
                    || storeLinks[nextIndex].equals(emptyMarker)
                    || AppUtils.isAppInstalled(activity, packageNames[nextIndex])) {
                nextIndex++;
                if (nextIndex == packageNames.length) {
                    nextIndex = 0;
                }
                continue;
            }

            id = nextIndex++;
            if (nextIndex == packageNames.length) {
                nextIndex = 0;
            }
            break;
        }

        return id;
    }

    /**
     * When Google Play is available, builds a view intent from the link plus a suffix and this
     * app's package name, aimed at a component named in the string table. If starting it throws,
     * or Play is unavailable, openUrl opens the bare link instead. Only the intent path logs an
     * event.
     */
    public void openMarketLink(String url) {
        if (AppUtils.isGooglePlayAvailable(activity)) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(url +
                                StringTable.strings[35]
                                + activity.getPackageName()));
                intent.setClassName(StringTable.strings[36]
                        , StringTable.strings[37]);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);

                activity.logEvent(StringTable.strings[38], new Object[]{url});
            } catch (Exception e) {
                activity.openUrl(url);
            }
        } else {
            activity.openUrl(url);
        }
    }

    /**
     * Uses whatever currentIndex the last pick left, or 0 if no pick has happened.
     */
    private void openCurrentStore() {
        openMarketLink(storeLinks[currentIndex]);
    }

    @Override
    public void release() {
        // With config null, launchNextGame returns false and pickNextIndex returns -1 from then
        // on; weights and enabled are left unchanged.
        config = null;
        urls = null;
        titles = null;
        storeLinks = null;
        cacheDir = null;
        packageNames = null;

        exitListener = null;
        cancelListener = null;
        moreGamesListener = null;
        imageClickListener = null;
        googlePlayListener = null;

        if (items != null) {
            items.clear();
            items = null;
        }
    }
}
