/*
 * A phone cleanup activity that builds every screen in code and swaps screens with setContentView.
 * The int field screen records which screen is open, and every background scan checks it before
 * drawing its results. Scans run on plain worker threads that walk external storage through
 * collectFiles or dirSize, then post their results back with runOnUiThread. Duplicates are found
 * in two passes: files are grouped by length, then confirmed by MD5. Privileged actions on the
 * speed screen go through Shizuku, and runShellAsync shows the output of a remote sh -c process in
 * the output TextView.
 */
package com.elvodor.clearphone;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.ClipData;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import rikka.shizuku.Shizuku;
import rikka.shizuku.ShizukuRemoteProcess;

public class MainActivity extends Activity {

    /**
     * Request code for the runtime storage permission request, used only on API levels below 30
     * where all-files access does not exist.
     */
    private static final int REQ_STORAGE = 10;
    /**
     * Request code passed to Shizuku.requestPermission. The listener built in onCreate reacts only
     * to answers that carry this code.
     */
    private static final int REQ_SHIZUKU = 11;
    /**
     * Binary megabyte, 1,048,576 bytes. Thresholds such as 20 * MB therefore mean 20,971,520
     * bytes.
     */
    private static final long MB = 1024L * 1024L;
    /**
     * Result area of the speed screen, written by runShellAsync. showSpeed creates a new view each
     * time it runs, so this always points at the most recently built one.
     */
    private TextView output;
    /**
     * Kept in a field so that onDestroy can remove the same listener instance it registered.
     */
    private Shizuku.OnRequestPermissionResultListener permissionListener;
    /**
     * Screen ids: 0 home, 1 large files, 2 duplicates, 3 folders, 4 apps, 5 speed. Worker
     * callbacks compare this value with their own id and drop their results if the user has moved
     * to another screen.
     */
    private int screen = 0;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        // Runs when Shizuku answers a permission request. It shows the result in a toast and, if
        // the speed screen is open, rebuilds it so the offered buttons match the new permission
        // state.
        permissionListener = (requestCode, result) -> {
            if (requestCode == REQ_SHIZUKU) {
                toast(result == PackageManager.PERMISSION_GRANTED ? "Доступ Shizuku выдан" : "Доступ Shizuku не выдан");
                if (screen == 5) showSpeed();
            }
        };
        // Any failure while registering is swallowed so the activity still opens; only the speed
        // screen relies on this listener.
        try { Shizuku.addRequestPermissionResultListener(permissionListener); } catch (Throwable ignored) {}
        showHome();
    }

    @Override protected void onDestroy() {
        try {
            if (permissionListener != null) Shizuku.removeRequestPermissionResultListener(permissionListener);
        } catch (Throwable ignored) {}
        super.onDestroy();
    }

    /**
     * On a sub-screen, back returns to home instead of closing the activity. Only on home does the
     * default back behaviour run.
     */
    @Override public void onBackPressed() { if (screen != 0) showHome(); else super.onBackPressed(); }
    /**
     * Home is rebuilt on every resume, so the storage figures and the all-files access card
     * refresh after the user returns from system settings.
     */
    @Override protected void onResume() { super.onResume(); if (screen == 0) showHome(); }

    private void showHome() {
        screen = 0; LinearLayout root = root();
        addTitle(root, "ClearPhone");
        addText(root, "Личная уборка телефона", 13, false);
        // storageInfo returns {total, used, free} for the data partition, in that index order, or
        // all zeros if the query fails.
        long[] st = storageInfo();
        LinearLayout st_card = card(root);
        addText(st_card, "Хранилище", 16, true);
        addText(st_card, "Занято " + fmt(st[1]) + " из " + fmt(st[0]), 14, false);
        addText(st_card, "Свободно " + fmt(st[2]), 14, false);
        addText(st_card, "ОЗУ: " + ramInfo(), 13, false);
        // The access card appears only while access is missing, and it disappears on the next
        // rebuild after access is granted.
        if (!hasAllFiles()) {
            LinearLayout a = card(root);
            addText(a, "Нет доступа ко всем файлам", 14, true);
            addText(a, "Без этого приложение не сможет искать большие файлы и дубликаты.", 12, false);
            addButton(a, "Дать доступ ко всем файлам", v -> requestAllFiles());
        }
        addButton(root, "Большие файлы", v -> showLargeFiles());
        addButton(root, "Дубликаты", v -> showDuplicates());
        addButton(root, "Размер папок", v -> showFolders());
        addButton(root, "Приложения", v -> showApps());
        addButton(root, "Ускорение и кэш", v -> showSpeed());
        addButton(root, "Обновить", v -> showHome());
        show(root, false);
    }

    private void showLargeFiles() {
        screen = 1; LinearLayout root = root(); addTitle(root, "Большие файлы");
        // show with back = true puts a back button at the top, so the user can leave while the
        // scan is still running.
        TextView status = addText(root, "Сканирование...", 13, false); show(root, true);
        new Thread(() -> {
            List<File> files = new ArrayList<>();
            // Walks all of external storage for files of 20 MB or more, skipping Android/data and
            // Android/obb. Each hit is passed to files::add.
            collectFiles(Environment.getExternalStorageDirectory(), 20 * MB, true, files::add);
            // Sorts by length, largest first. The comparator calls length() again, which reads the
            // file system each time.
            files.sort((a, b) -> Long.compare(b.length(), a.length()));
            // Only the 300 largest files are kept, which limits how many cards get built. A scan
            // that finds 450 matches shows 300.
            if (files.size() > 300) files = new ArrayList<>(files.subList(0, 300));
            // Effectively final alias so the UI lambda can capture the list after the reassignment
            // above.
            List<File> shown = files;
            runOnUiThread(() -> {
                if (screen != 1) return; LinearLayout r = root(); addTitle(r, "Большие файлы");
                // The total covers only the files that are shown, so after the cap it is the sum
                // of the 300 largest files.
                long total = 0; for (File f : shown) total += f.length();
                addText(r, "Найдено " + shown.size() + " файлов от 20 МБ, всего " + fmt(total), 13, true);
                if (shown.isEmpty()) addText(r, "Ничего не найдено.", 13, false);
                for (File f : shown) {
                    LinearLayout card = card(r); addText(card, fmt(f.length()), 15, true); addText(card, shortPath(f), 11, false);
                    LinearLayout line = new LinearLayout(this); line.setOrientation(LinearLayout.HORIZONTAL);
                    Button open = new Button(this); open.setAllCaps(false); open.setText("Открыть"); open.setOnClickListener(v -> openFile(f));
                    Button del = new Button(this); del.setAllCaps(false); del.setText("Удалить"); del.setOnClickListener(v -> confirm("Удалить файл?", shortPath(f), () -> {
                        // The size is read before deleting, because File.length returns 0 for a
                        // file that no longer exists.
                        long size = f.length();
                        // On success only this card is hidden. The header count and total keep
                        // their old values until the screen is scanned again.
                        if (f.delete()) { card.setVisibility(View.GONE); toast("Удалено: " + fmt(size)); } else toast("Не удалось удалить файл");
                    }));
                    line.addView(open, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                    line.addView(del, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                    card.addView(line);
                }
                addButton(r, "← Назад", v -> showHome()); replace(r);
            });
        }).start(); status.setText("Поиск файлов от 20 МБ...");
    }

    private void showDuplicates() {
        screen = 2; LinearLayout root = root(); addTitle(root, "Дубликаты");
        TextView status = addText(root, "Сканирование... Это может занять пару минут.", 13, false); show(root, true);
        new Thread(() -> {
            // Group by size first, then confirm duplicates by MD5 within each size group
            Map<Long, List<File>> bySize = new HashMap<>();
            // Files under 64 KB are never considered. For example, two identical 10 KB files are
            // not reported.
            collectFiles(Environment.getExternalStorageDirectory(), 64 * 1024, true, f -> {
                // Buckets files by exact length. Only files in the same bucket can have the same
                // content.
                List<File> l = bySize.get(f.length()); if (l == null) { l = new ArrayList<>(); bySize.put(f.length(), l); } l.add(f);
            });
            List<List<File>> candidates = new ArrayList<>();
            // Sizes that occur only once cannot have duplicates, so those files are never hashed.
            // This keeps hashing to the ambiguous buckets.
            for (List<File> l : bySize.values()) if (l.size() > 1) candidates.add(l);
            // Largest buckets are hashed first, ordered by the length of their first file.
            candidates.sort((a, b) -> Long.compare(b.get(0).length(), a.get(0).length()));
            // checked counts files hashed across all buckets. It drives the progress text.
            List<DupGroup> groups = new ArrayList<>(); int[] checked = {0};
            for (List<File> same : candidates) {
                Map<String, List<File>> byHash = new HashMap<>();
                for (File f : same) {
                    // A file whose hash cannot be computed, so md5 returns null, is left out of
                    // every group.
                    String h = md5(f); if (h != null) { List<File> l = byHash.get(h); if (l == null) { l = new ArrayList<>(); byHash.put(h, l); } l.add(f); }
                    // Every 20th file posts a progress update. n is a fresh final copy for each
                    // lambda, so the text shows the count at that moment.
                    int n = ++checked[0]; if (n % 20 == 0) runOnUiThread(() -> status.setText("Проверено файлов: " + n));
                }
                // Within one size bucket, files that share a hash form a group. The group size is
                // taken from the first file, since all files in the group have the same length.
                for (List<File> real : byHash.values()) if (real.size() > 1) { DupGroup g = new DupGroup(); g.size = real.get(0).length(); g.files = real; groups.add(g); }
            }
            // Groups are ordered by reclaimable space. Three copies of 100 MB waste 200 MB and
            // rank above ten copies of 10 MB, which waste 90 MB.
            groups.sort((a, b) -> Long.compare(b.wasted(), a.wasted()));
            // At most 100 groups are kept, the ones with the most wasted space.
            if (groups.size() > 100) groups = new ArrayList<>(groups.subList(0, 100));
            List<DupGroup> shown = groups; runOnUiThread(() -> renderDuplicates(shown));
        }).start();
    }

    private void renderDuplicates(List<DupGroup> groups) {
        if (screen != 2) return; LinearLayout root = root(); addTitle(root, "Дубликаты");
        // The total sits in a one-element array so that the per-group delete handlers can lower it
        // after the screen is drawn.
        long total = 0; for (DupGroup g : groups) total += g.wasted(); long[] totalRef = {total};
        TextView counter = addText(root, "Групп: " + groups.size() + " · можно освободить " + fmt(total), 14, true);
        if (groups.isEmpty()) addText(root, "Дубликатов не найдено.", 13, false);
        else addButton(root, "Удалить все лишние копии", v -> confirm("Удалить все лишние копии?", "Будет удалено " + fmt(totalRef[0]) + ". В каждой группе останется один файл.", () -> {
            // In each group, every file except index 0 is deleted and the successes are counted.
            // The whole duplicate scan then runs again so the screen reflects what remains.
            int d = 0; for (DupGroup g : groups) for (int i = 1; i < g.files.size(); i++) if (g.files.get(i).delete()) d++; toast("Удалено копий: " + d); showDuplicates();
        }));
        for (DupGroup g : groups) {
            // The second line shows the number of extra copies, which is the file count minus one,
            // and the space they take up.
            LinearLayout card = card(root); addText(card, fmt(g.size) + " × " + g.files.size() + " копии", 15, true); addText(card, "Лишних: " + (g.files.size() - 1) + " · " + fmt(g.wasted()), 12, false);
            for (File f : g.files) addText(card, "• " + shortPath(f), 11, false);
            Button del = new Button(this); del.setAllCaps(false); del.setText("Удалить лишние (" + (g.files.size() - 1) + ")");
            // The first file of each group is kept, the rest are deleted
            del.setOnClickListener(v -> confirm("Удалить лишние копии?", "Останется один файл из группы.", () -> { int d = 0; for (int i = 1; i < g.files.size(); i++) if (g.files.get(i).delete()) d++; card.setVisibility(View.GONE); totalRef[0] -= g.wasted(); counter.setText("Дубликаты · можно освободить " + fmt(Math.max(0, totalRef[0]))); toast("Удалено копий: " + d); }));
            card.addView(del);
        }
        addButton(root, "← Назад", v -> showHome()); replace(root);
    }

    private void showFolders() {
        screen = 3; LinearLayout root = root(); addTitle(root, "Размер папок");
        TextView status = addText(root, "Подсчёт...", 13, false); show(root, true);
        new Thread(() -> {
            // Only the direct subfolders of the storage root are measured. Loose files at the top
            // level are not counted.
            File sdcard = Environment.getExternalStorageDirectory(); List<FolderRow> rows = new ArrayList<>();
            File[] top = sdcard.listFiles();
            // Each folder is measured in full on the worker thread. After each one, a progress
            // message posts the folder name and its size.
            if (top != null) for (File d : top) if (d.isDirectory()) { long s = dirSize(d, 0); rows.add(new FolderRow(d.getName(), s)); runOnUiThread(() -> status.setText("Считаю: " + d.getName() + " (" + fmt(s) + ")")); }
            rows.sort((a, b) -> Long.compare(b.size, a.size));
            // The total is the sum of the top-level folder sizes, shown above one card per folder,
            // largest first.
            runOnUiThread(() -> { if (screen != 3) return; LinearLayout r = root(); addTitle(r, "Размер папок"); long total = 0; for (FolderRow f : rows) total += f.size; addText(r, "Всего в памяти пользователя: " + fmt(total), 14, true); for (FolderRow f : rows) { LinearLayout c = card(r); addText(c, f.name, 15, true); addText(c, fmt(f.size), 13, false); } addButton(r, "← Назад", v -> showHome()); replace(r); });
        }).start();
    }

    private void showApps() {
        screen = 4; LinearLayout root = root(); addTitle(root, "Приложения");
        addText(root, "Загрузка списка...", 13, false); show(root, true);
        new Thread(() -> {
            PackageManager pm = getPackageManager(); List<AppRow> apps = new ArrayList<>(); boolean denied = false;
            // Flags 0 lists installed applications without extra metadata.
            for (ApplicationInfo ai : pm.getInstalledApplications(0)) {
                // Skip preinstalled system apps unless they were updated
                boolean sys = (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0, updated = (ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
                if (sys && !updated) continue;
                // appSize returns -1 when the size query fails. A single failure sets denied,
                // which adds the usage-access card, and that app's size is shown as unavailable.
                long size = appSize(ai.packageName); if (size < 0) denied = true; apps.add(new AppRow(pm.getApplicationLabel(ai).toString(), ai.packageName, size));
            }
            apps.sort((a, b) -> Long.compare(b.size, a.size));
            // Final copy of denied so the UI lambda can capture it.
            boolean access = !denied;
            runOnUiThread(() -> { if (screen != 4) return; LinearLayout r = root(); addTitle(r, "Приложения (" + apps.size() + ")");
                // Shown when any size query failed. Its button opens the system usage-access
                // settings, which appSize depends on.
                if (!access) { LinearLayout card = card(r); addText(card, "Нет доступа к статистике", 14, true); addText(card, "Размеры приложений не показываются. Разрешите «Доступ к истории использования».", 12, false); addButton(card, "Открыть настройки доступа", v -> openUsageAccess()); }
                // Each app card offers the system uninstall prompt and the app details page. Apps
                // with an unknown size of -1 sort last.
                for (AppRow a : apps) { LinearLayout card = card(r); addText(card, a.label, 15, true); addText(card, a.pkg, 11, false); addText(card, (a.size >= 0 ? fmt(a.size) : "размер недоступен"), 13, false); LinearLayout line = new LinearLayout(this); Button del = new Button(this); del.setAllCaps(false); del.setText("Удалить"); del.setOnClickListener(v -> uninstall(a.pkg)); Button settings = new Button(this); settings.setAllCaps(false); settings.setText("Настройки"); settings.setOnClickListener(v -> appDetails(a.pkg)); line.addView(del); line.addView(settings); card.addView(line); }
                addButton(r, "← Назад", v -> showHome()); replace(r); });
        }).start();
    }

    private void showSpeed() {
        screen = 5; LinearLayout root = root(); addTitle(root, "Ускорение и кэш");
        // alive means the Shizuku binder answers a ping. allowed also requires that this app holds
        // the Shizuku permission.
        boolean alive = shizukuReady(), allowed = shizukuAllowed();
        LinearLayout card = card(root); addText(card, alive ? "Shizuku: запущен" : "Shizuku: не запущен", 15, true);
        if (alive) addText(card, allowed ? "Доступ приложения: выдан" : "Доступ приложения: не выдан", 13, false); else addText(card, "Установите Shizuku и запустите службу через ADB или беспроводную отладку.", 12, false);
        // The buttons offered depend on state. If Shizuku is not running, the user gets a way to
        // open it and help text. If it is running without permission, the user can request access.
        if (!alive) { addButton(card, "Открыть Shizuku", v -> openShizuku()); addButton(card, "Как включить Shizuku", v -> showShizukuHelp()); }
        else if (!allowed) addButton(card, "Запросить доступ Shizuku", v -> requestShizuku());
        // The privileged commands appear only when both checks pass, because each one runs through
        // Shizuku.newProcess.
        if (alive && allowed) {
            // Reads free space on /data in KB from the fourth df column, asks the package manager
            // to trim caches toward a very large free-space target, then prints both numbers for
            // comparison.
            addButton(root, "Очистить кэш приложений", v -> runShellAsync("Очистка кэша", "before=$(df /data | tail -1 | awk '{print $4}'); pm trim-caches 128G; after=$(df /data | tail -1 | awk '{print $4}'); echo \"Свободно до: $before КБ\"; echo \"Свободно после: $after КБ\""));
            // am kill-all asks the activity manager to kill background processes. The echo
            // confirms that the command finished.
            addButton(root, "Остановить фоновые приложения", v -> runShellAsync("Остановка фоновых", "am kill-all; echo Готово"));
            // Removes a fixed package list for user 0 only. The restore button below reinstalls
            // the same list, so the two lists must stay identical.
            addButton(root, "Отключить рекламу MIUI и Facebook", v -> runShellAsync("Отключение рекламы", "for p in com.miui.msa.global com.miui.analytics com.facebook.appmanager com.facebook.services com.facebook.system; do pm uninstall --user 0 $p; done"));
            // Starts the package manager's background dexopt job. The command may return before
            // the job finishes.
            addButton(root, "Оптимизировать приложения (dexopt)", v -> runShellAsync("Оптимизация", "cmd package bg-dexopt-job; echo Готово"));
            // Sets all three global animation scales to 0.5, then prints the window scale back so
            // the output shows whether the write took effect.
            addButton(root, "Анимации 0.5x (может не работать на MIUI)", v -> runShellAsync("Анимации", "settings put global window_animation_scale 0.5; settings put global transition_animation_scale 0.5; settings put global animator_duration_scale 0.5; settings get global window_animation_scale"));
            // install-existing restores packages for user 0 that were removed with uninstall
            // --user 0.
            addButton(root, "Вернуть рекламные модули", v -> runShellAsync("Возврат модулей", "for p in com.miui.msa.global com.miui.analytics com.facebook.appmanager com.facebook.services com.facebook.system; do pm install-existing --user 0 $p; done"));
        }
        // This button appears whether or not Shizuku is available. It only opens the developer
        // settings page.
        addButton(root, "Настройки анимаций (вручную)", v -> openDevSettings());
        addButton(root, "← Назад", v -> showHome());
        // The output view is added last and can be selected, so the user can copy command results.
        output = addText(root, "", 12, false); output.setTextIsSelectable(true); show(root, false);
    }

    /**
     * Shows a placeholder, runs the command on a worker thread, then posts the combined text back.
     * output is null-checked because it exists only after showSpeed has run.
     */
    private void runShellAsync(String title, String command) { if (output != null) output.setText(title + "..."); new Thread(() -> { String result = runShell(command); runOnUiThread(() -> { if (output != null) output.setText(title + ":\n" + result); }); }).start(); }
    /**
     * Reads all of stdout, then all of stderr, then waits for the exit code and appends it. Any
     * exception is returned as error text rather than thrown, so callers always get a string. The
     * readers are closed and the process destroyed either way.
     */
    private String runShell(String command) { ShizukuRemoteProcess p = null; try { p = Shizuku.newProcess(new String[]{"sh", "-c", command}, null, null); StringBuilder out = new StringBuilder(); String line; try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) { while ((line = r.readLine()) != null) out.append(line).append('\n'); } try (BufferedReader e = new BufferedReader(new InputStreamReader(p.getErrorStream()))) { while ((line = e.readLine()) != null) out.append(line).append('\n'); } int code = p.waitFor(); out.append("Код выхода: ").append(code); return out.toString().trim(); } catch (Throwable t) { return "Ошибка: " + t; } finally { if (p != null) p.destroy(); } }
    /**
     * Any failure, including Shizuku being absent, counts as not ready.
     */
    private boolean shizukuReady() { try { return Shizuku.pingBinder(); } catch (Throwable t) { return false; } }
    private boolean shizukuAllowed() { try { return shizukuReady() && Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED; } catch (Throwable t) { return false; } }
    /**
     * The answer arrives asynchronously in permissionListener, not here.
     */
    private void requestShizuku() { try { if (!shizukuReady()) toast("Shizuku не запущен"); else if (Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED) toast("Доступ уже выдан"); else Shizuku.requestPermission(REQ_SHIZUKU); } catch (Throwable t) { toast("Ошибка Shizuku: " + t); } }
    /**
     * A missing launch intent is turned into an exception, so a single toast covers the case where
     * the Shizuku manager is not installed.
     */
    private void openShizuku() { try { android.content.Intent i = getPackageManager().getLaunchIntentForPackage("moe.shizuku.privileged.api"); if (i == null) throw new android.content.ActivityNotFoundException(); startActivity(i); } catch (Throwable t) { toast("Shizuku не установлен"); } }
    private void showShizukuHelp() { new AlertDialog.Builder(this).setTitle("Как включить Shizuku").setMessage("1. Установите Shizuku.\n2. Включите беспроводную отладку.\n3. В Shizuku нажмите «Запустить» и выполните сопряжение.\n4. Вернитесь сюда и нажмите «Запросить доступ Shizuku».\n\nЕсли Shizuku уже запущен через ADB, просто запросите доступ.").setPositiveButton("Понятно", null).show(); }
    private void openDevSettings() { try { startActivity(new android.content.Intent(android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)); } catch (Throwable t) { toast("Не удалось открыть настройки для разработчиков"); } }

    private void openUsageAccess() { try { startActivity(new android.content.Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS)); } catch (Throwable t) { toast("Не удалось открыть настройки"); } }
    /**
     * ACTION_DELETE with a package URI opens the system uninstall confirmation. Nothing is removed
     * without the user's approval there.
     */
    private void uninstall(String pkg) { try { startActivity(new android.content.Intent(android.content.Intent.ACTION_DELETE, android.net.Uri.parse("package:" + pkg))); } catch (Throwable t) { toast("Не удалось открыть удаление"); } }

    private void openFile(File f) {
        try {
            // The file's absolute path is encoded into a content URI path. The MIME type is then
            // asked from the content resolver for that URI.
            Uri uri = Uri.parse("content://com.elvodor.clearphone.files/" + Uri.encode(f.getAbsolutePath()));
            android.content.Intent i = new android.content.Intent(android.content.Intent.ACTION_VIEW);
            i.setDataAndType(uri, getContentResolver().getType(uri));
            // The read grant plus the ClipData carrying the same URI let the grant reach whichever
            // app is picked in the chooser.
            i.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
            i.setClipData(ClipData.newRawUri("", uri));
            startActivity(android.content.Intent.createChooser(i, "Открыть файл"));
        } catch (android.content.ActivityNotFoundException e) {
            toast("Нет приложения для просмотра этого файла");
        } catch (Throwable t) {
            toast("Не удалось открыть: " + t.getMessage());
        }
    }
    private void appDetails(String pkg) { try { startActivity(new android.content.Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + pkg))); } catch (Throwable t) { toast("Не удалось открыть настройки приложения"); } }

    private boolean hasAllFiles() {
        // From API 30, all-files access is a separate special permission. Below that, the read
        // permission is checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return Environment.isExternalStorageManager();
        return checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestAllFiles() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // First tries this app's own all-files settings page, then the general list of apps,
            // and finally a toast with manual directions.
            try { startActivity(new android.content.Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:" + getPackageName()))); }
            catch (Throwable t) { try { startActivity(new android.content.Intent(android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)); } catch (Throwable ignored) { toast("Откройте Настройки → Приложения → ClearPhone → Доступ ко всем файлам"); } }
        } else requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_STORAGE);
    }

    /**
     * Sums the code, data and cache bytes for the default storage volume. Returns -1 on any
     * failure, including missing usage access.
     */
    private long appSize(String pkg) { try { StorageStatsManager ssm = (StorageStatsManager) getSystemService(Context.STORAGE_STATS_SERVICE); if (ssm == null) return -1; StorageStats s = ssm.queryStatsForPackage(StorageManager.UUID_DEFAULT, pkg, android.os.Process.myUserHandle()); return s.getAppBytes() + s.getDataBytes() + s.getCacheBytes(); } catch (Throwable t) { return -1; } }

    /**
     * Measures the data partition. Used is derived as total minus available, so 128 GB total with
     * 40 GB free shows 88 GB used.
     */
    private long[] storageInfo() { try { StatFs s = new StatFs(Environment.getDataDirectory().getPath()); long total = s.getTotalBytes(), free = s.getAvailableBytes(); return new long[]{total, total - free, free}; } catch (Throwable t) { return new long[]{0,0,0}; } }

    /**
     * Reports available and total RAM as given by ActivityManager.MemoryInfo, or a fallback text
     * if the query fails.
     */
    private String ramInfo() { try { ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE); ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo(); am.getMemoryInfo(mi); return fmt(mi.availMem) + " свободно из " + fmt(mi.totalMem); } catch (Throwable t) { return "недоступно"; } }

    // Recursively passes files of at least minSize to out; Android/data and Android/obb are skipped when requested
    private void collectFiles(File dir, long minSize, boolean skipAndroidData, java.util.function.Consumer<File> out) {
        // listFiles returns null for unreadable or missing directories, and the whole subtree is
        // then skipped.
        File[] kids = dir.listFiles(); if (kids == null) return;
        // The skip applies to data or obb directories at any depth whose parent is named Android.
        // Every other directory is walked recursively without a depth limit.
        for (File k : kids) { if (k.isDirectory()) { String n = k.getName(); if (skipAndroidData && k.getParentFile() != null && "Android".equals(k.getParentFile().getName()) && ("data".equals(n) || "obb".equals(n))) continue; collectFiles(k, minSize, skipAndroidData, out); } else if (k.isFile() && k.length() >= minSize) out.accept(k); }
    }

    /**
     * Recursion stops below depth 40 and contributes 0. Every file counts, with no minimum size,
     * and unreadable directories add nothing.
     */
    private long dirSize(File dir, int depth) { if (depth > 40) return 0; long total = 0; File[] kids = dir.listFiles(); if (kids == null) return 0; for (File k : kids) total += k.isDirectory() ? dirSize(k, depth + 1) : k.length(); return total; }

    /**
     * Hashes in 64 KB chunks and returns 32 lowercase hex characters. Returns null on any read or
     * digest failure.
     */
    private static String md5(File f) { try (InputStream in = new FileInputStream(f)) { MessageDigest md = MessageDigest.getInstance("MD5"); byte[] b = new byte[65536]; int n; while ((n = in.read(b)) > 0) md.update(b, 0, n); StringBuilder sb = new StringBuilder(); for (byte x : md.digest()) sb.append(String.format(Locale.US, "%02x", x)); return sb.toString(); } catch (Throwable t) { return null; } }
    /**
     * Root column for every screen. The larger bottom padding leaves space under the last button.
     */
    private LinearLayout root() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); l.setPadding(dp(14), dp(14), dp(14), dp(28)); l.setBackgroundColor(0xFFF2F3F5); return l; }
    private void addTitle(LinearLayout p, String t) { TextView v = new TextView(this); v.setText(t); v.setTextSize(24); v.setTypeface(v.getTypeface(), Typeface.BOLD); v.setPadding(0, 0, 0, dp(8)); p.addView(v); }
    private TextView addText(LinearLayout p, String t, int sp, boolean bold) { TextView v = new TextView(this); v.setText(t); v.setTextSize(sp); v.setTextColor(0xFF202124); if (bold) v.setTypeface(v.getTypeface(), Typeface.BOLD); v.setPadding(0, dp(2), 0, dp(2)); p.addView(v); return v; }
    /**
     * White rounded card added at full width. It is returned so callers can fill it.
     */
    private LinearLayout card(LinearLayout p) { LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); c.setPadding(dp(12), dp(10), dp(12), dp(10)); GradientDrawable bg = new GradientDrawable(); bg.setColor(0xFFFFFFFF); bg.setCornerRadius(dp(10)); c.setBackground(bg); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); lp.bottomMargin = dp(8); p.addView(c, lp); return c; }
    private Button addButton(LinearLayout p, String t, View.OnClickListener c) { Button b = new Button(this); b.setAllCaps(false); b.setText(t); b.setOnClickListener(c); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); lp.bottomMargin = dp(6); p.addView(b, lp); return b; }
    /**
     * With back = true, the back button goes in at index 0, above the title. The root is wrapped
     * in a ScrollView and becomes the whole activity content.
     */
    private void show(LinearLayout root, boolean back) { if (back) { Button b = new Button(this); b.setAllCaps(false); b.setText("← Назад"); b.setOnClickListener(v -> showHome()); root.addView(b, 0); } ScrollView sc = new ScrollView(this); sc.setFillViewport(true); sc.addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); setContentView(sc); }
    /**
     * Same as show without the top back button. Result screens add their own back button at the
     * bottom.
     */
    private void replace(LinearLayout root) { ScrollView sc = new ScrollView(this); sc.setFillViewport(true); sc.addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); setContentView(sc); }
    /**
     * The positive button, labelled as delete, runs the action. Cancel just dismisses the dialog.
     */
    private void confirm(String title, String msg, Runnable action) { new AlertDialog.Builder(this).setTitle(title).setMessage(msg).setPositiveButton("Удалить", (d, w) -> action.run()).setNegativeButton("Отмена", null).show(); }
    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
    /**
     * Converts dp to pixels with rounding. At density 2.75, 14 dp gives 38.5 plus 0.5, which
     * truncates to 39 px.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + .5f); }
    /**
     * Strips the external storage root and the leading slash. A file at root/Download/a.mp4
     * becomes Download/a.mp4, and paths outside the root are shown in full.
     */
    private static String shortPath(File f) { String p = f.getAbsolutePath(), s = Environment.getExternalStorageDirectory().getAbsolutePath(); if (p.startsWith(s)) p = p.substring(s.length()); return p.startsWith("/") ? p.substring(1) : p; }
    /**
     * Picks the largest binary unit reached. 1,572,864 bytes gives 1.5 МБ, 1,536 gives 2 КБ
     * because KB values have no decimals, and 1,023 gives 1023 Б.
     */
    private static String fmt(long b) { if (b >= 1024L*MB) return String.format(Locale.US, "%.1f ГБ", b/(1024.0*MB)); if (b >= MB) return String.format(Locale.US, "%.1f МБ", (double)b/MB); if (b >= 1024) return String.format(Locale.US, "%.0f КБ", b/1024.0); return b + " Б"; }

    private static class FolderRow { final String name; final long size; FolderRow(String name, long size){this.name=name;this.size=size;} }
    /**
     * wasted is the space freed by keeping one copy: size times (count − 1), computed in long.
     * Four copies of 50 MB give 150 MB.
     */
    private static class DupGroup { long size; List<File> files; long wasted(){return size * (files.size()-1L);} }
    /**
     * size is -1 when appSize could not read the package's storage stats.
     */
    private static class AppRow { final String label,pkg; final long size; AppRow(String label,String pkg,long size){this.label=label;this.pkg=pkg;this.size=size;} }
}
