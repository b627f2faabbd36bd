/*
 * Robolectric tests that drive MainActivity through the Phone helper the way a user would, with a
 * temporary folder standing in as external storage. Each test builds its files and system figures,
 * clicks buttons by label or number, and checks the text that Phone.screen returns, which includes
 * dialogs, toasts and started intents. The phone is kept in a field so that the After method can
 * close it whether or not the test fails. Most checks use assertOrder, so they test both presence
 * and order on the screen.
 */
package com.elvodor.clearphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;

import com.elvodor.clearphone.stub.Phone;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Phone phone;

    @After public void close() { if (phone != null) phone.close(); }

    private Phone start(boolean shizuku) throws Exception { phone = new Phone(folder.getRoot(), shizuku); return phone; }

    private File file(String path, long length, int fill) throws Exception {
        File f = new File(folder.getRoot(), path); f.getParentFile().mkdirs();
        // setLength zero-fills the file and write puts the one fill byte at offset 0. Files of
        // equal length and fill are therefore identical, and a different fill changes only the
        // first byte.
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) { r.setLength(length); r.write(fill); }
        return f;
    }

    /**
     * Counts how many of the given paths still exist under the folder. The duplicate tests use it
     * to check that exactly one copy of a group survives.
     */
    private int existing(String... paths) {
        int n = 0; for (String p : paths) if (new File(folder.getRoot(), p).exists()) n++;
        return n;
    }

    private static void assertOrder(String screen, String... parts) {
        int at = -1;
        // Each part is searched from one past the previous match's start, so i > at fails only
        // when the part is missing after the previous one; indexOf returns -1 in that case.
        for (String p : parts) { int i = screen.indexOf(p, at + 1); assertTrue(p + " after " + at + " in\n" + screen, i > at); at = i; }
    }

    @Test public void homeShowsStorageRamAndAllFilesCardUntilGranted() throws Exception {
        start(false);
        // The counts are blocks of ShadowStatFs.BLOCK_SIZE (4096): total 1000 blocks is 4,096,000
        // bytes, shown as 3.9 MB, and available 250 blocks is 1,024,000 bytes, shown as 1000 KB.
        // The used figure of 2.9 MB is total minus available (3,072,000 bytes), not total minus
        // free.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 400, 250);
        // 8L << 30 is 8 GiB and 3L << 29 is 1.5 GiB, which the screen shows as "1.5 ГБ свободно из
        // 8.0 ГБ".
        ActivityManager.MemoryInfo ram = new ActivityManager.MemoryInfo(); ram.totalMem = 8L << 30; ram.availMem = 3L << 29;
        shadowOf(phone.activity.getSystemService(ActivityManager.class)).setMemoryInfo(ram);
        // These figures are set after the activity started, so only the refresh makes it read
        // them.
        phone.click("Обновить");
        String home = phone.screen();
        assertOrder(home, "Занято 2.9 МБ из 3.9 МБ", "Свободно 1000 КБ", "ОЗУ: 1.5 ГБ свободно из 8.0 ГБ", "Нет доступа ко всем файлам");
        phone.click("Дать доступ ко всем файлам");
        String after = phone.screen();
        assertOrder(after, "intent: android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION package:com.elvodor.clearphone", "(all-files access turned on");
        // Only the screen after Phone's access marker is checked, because the card legitimately
        // appears in the part printed before the grant.
        assertFalse(after, after.substring(after.indexOf("(all-files")).contains("Нет доступа ко всем файлам"));
    }

    @Test public void largeFilesFromTwentyMegabytesLargestFirstAndDelete() throws Exception {
        // 30 << 20 is 30 MB, and the 20 MB file makes 50.0 MB in total. edge.zip at exactly 20 MB
        // is listed but small.zip, one byte short, is not, so the threshold is inclusive.
        File big = file("Movies/big.mkv", 30 << 20, 1);
        file("Download/edge.zip", 20 << 20, 1);
        file("Download/small.zip", (20 << 20) - 1, 1);
        // Files under Android/data and Android/obb are expected to be skipped however large they
        // are.
        file("Android/data/app/cache.bin", 50 << 20, 1);
        file("Android/obb/app/main.obb", 50 << 20, 1);
        start(false).click("Большие файлы");
        String shown = phone.screen();
        assertOrder(shown, "Найдено 2 файлов от 20 МБ, всего 50.0 МБ", "Movies/big.mkv", "Download/edge.zip");
        assertFalse(shown, shown.contains("small") || shown.contains("Android"));
        // Clicks by number on the last printed screen; the assertions after it show that this is
        // the delete button of big.mkv, the first row.
        phone.click("2");
        assertTrue(phone.screen().contains("Удалить файл?"));
        phone.click("Удалить");
        String after = phone.screen();
        assertFalse(big.exists());
        assertFalse(after, after.contains("big.mkv"));
        assertTrue(after, after.contains("toast: Удалено: 30.0 МБ"));
    }

    @Test public void openSharesTheFileThroughTheProvider() throws Exception {
        file("Movies/clip.mp4", 20 << 20, 'A');
        start(false).click("Большие файлы");
        phone.click("Открыть");
        // Builds the same URI form FilesProvider decodes, with the whole absolute path encoded
        // into one segment.
        String uri = "content://com.elvodor.clearphone.files/" + Uri.encode(new File(folder.getRoot(), "Movies/clip.mp4").getAbsolutePath());
        String shown = phone.screen();
        assertTrue(shown, shown.contains("intent: android.intent.action.CHOOSER (read grant) > android.intent.action.VIEW " + uri + " video/mp4 (read grant)"));
        // Reading through the provider must give the fill byte written at offset 0.
        try (InputStream in = phone.activity.getContentResolver().openInputStream(Uri.parse(uri))) { assertEquals('A', in.read()); }
    }

    @Test public void duplicatesGroupedByContentOrderedByWasteAndDeleted() throws Exception {
        // Each file is 100,000 bytes, shown as 98 KB. The two extra copies waste 200,000 bytes,
        // shown as 195 KB.
        for (String p : new String[]{"a/1.jpg", "b/2.jpg", "c/3.jpg"}) file(p, 100_000, 7);
        // Same length but a different first byte, so the file must not join the group.
        file("a/other.jpg", 100_000, 8);
        // 150,000 bytes is shown as 146 KB, and one extra copy wastes that much. The whole saving
        // is 350,000 bytes, shown as 342 KB. The 195 KB group is expected first because it wastes
        // more.
        for (String p : new String[]{"d/1.mp3", "e/2.mp3"}) file(p, 150_000, 9);
        // The two text files are identical, yet at 65,535 bytes they are expected to be left out.
        for (String p : new String[]{"f/1.txt", "f/2.txt"}) file(p, 65_535, 9);
        start(false).click("Дубликаты");
        String shown = phone.screen();
        assertOrder(shown, "Групп: 2 · можно освободить 342 КБ", "98 КБ × 3 копии", "Лишних: 2 · 195 КБ", "146 КБ × 2 копии");
        assertFalse(shown, shown.contains("other.jpg") || shown.contains(".txt"));
        // The label Удалить is also on the screen, so Phone.click prefers the dialog's button to
        // confirm.
        phone.click("Удалить лишние (2)"); phone.click("Удалить");
        String after = phone.screen();
        assertOrder(after, "Дубликаты · можно освободить 146 КБ", "146 КБ × 2 копии", "toast: Удалено копий: 2");
        assertFalse(after, after.contains("× 3"));
        assertEquals(1, existing("a/1.jpg", "b/2.jpg", "c/3.jpg"));
        phone.click("Удалить все лишние копии"); phone.click("Удалить");
        assertOrder(phone.screen(), "Дубликатов не найдено.", "toast: Удалено копий: 1");
        assertEquals(1, existing("d/1.mp3", "e/2.mp3"));
    }

    @Test public void folderSizesCountEverythingBelowLargestFirst() throws Exception {
        // Music counts everything below it: 3 MB two levels deep plus 1 MB gives 4.0 MB. loose.bin
        // at the root is left out of the 6.0 MB total and of the list.
        file("Music/a/b/song.mp3", 3 << 20, 1);
        file("Music/c.mp3", 1 << 20, 1);
        file("DCIM/photo.jpg", 2 << 20, 1);
        file("loose.bin", 10 << 20, 1);
        start(false).click("Размер папок");
        assertOrder(phone.screen(), "Всего в памяти пользователя: 6.0 МБ", "Music", "4.0 МБ", "DCIM", "2.0 МБ");
    }

    private static PackageInfo app(String pkg, int flags) {
        PackageInfo p = new PackageInfo(); p.packageName = pkg;
        p.applicationInfo = new ApplicationInfo(); p.applicationInfo.packageName = pkg; p.applicationInfo.flags = flags;
        // Dropping the first four characters turns "com.maps" into the label "maps".
        p.applicationInfo.nonLocalizedLabel = pkg.substring(4);
        return p;
    }

    @Test public void appsListUserAndUpdatedSystemAppsWithSizes() throws Exception {
        start(false);
        // An updated system app is listed, while com.phone, a plain system app, is expected to
        // stay hidden.
        shadowOf(phone.activity.getPackageManager()).installPackage(app("com.maps", ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP));
        shadowOf(phone.activity.getPackageManager()).installPackage(app("com.games", 0));
        shadowOf(phone.activity.getPackageManager()).installPackage(app("com.phone", ApplicationInfo.FLAG_SYSTEM));
        StorageStatsManager ssm = phone.activity.getSystemService(StorageStatsManager.class);
        for (String pkg : new String[]{"com.maps", "com.games", phone.activity.getPackageName()}) {
            // The size is code + data + cache, with data equal to the package name's length in MB.
            // com.maps gives 1+8+1 = 10 MB, com.games 11 MB and com.elvodor.clearphone (22
            // characters) 24 MB, hence the expected largest-first order.
            StorageStats s = new StorageStats(); s.codeBytes = 1 << 20; s.dataBytes = pkg.length() << 20; s.cacheBytes = 1 << 20;
            shadowOf(ssm).addStorageStats(StorageManager.UUID_DEFAULT, pkg, Process.myUserHandle(), s);
        }
        phone.click("Приложения");
        String shown = phone.screen();
        assertOrder(shown, "Приложения (3)", "ClearPhone", "24.0 МБ", "games", "11.0 МБ", "maps", "10.0 МБ");
        assertFalse(shown, shown.contains("com.phone") || shown.contains("Нет доступа к статистике"));
        // The first Удалить belongs to the top row, the app itself.
        phone.click("Удалить");
        assertTrue(phone.screen().contains("intent: android.intent.action.DELETE package:com.elvodor.clearphone"));
        phone.click("Настройки");
        assertTrue(phone.screen().contains("intent: android.settings.APPLICATION_DETAILS_SETTINGS package:com.elvodor.clearphone"));
        // This package has no registered stats, so reopening the list must show the no-access
        // notice and "размер недоступен".
        shadowOf(phone.activity.getPackageManager()).installPackage(app("com.new1", 0));
        phone.back(); phone.click("Приложения");
        assertOrder(phone.screen(), "Нет доступа к статистике", "new1", "размер недоступен");
        phone.click("Открыть настройки доступа");
        assertTrue(phone.screen().contains("intent: android.settings.USAGE_ACCESS_SETTINGS"));
    }

    @Test public void backReturnsHomeThenCloses() throws Exception {
        start(false).click("Размер папок");
        phone.back();
        assertTrue(phone.screen().contains("Личная уборка телефона"));
        assertFalse(phone.activity.isFinishing());
        // Back on the home screen finishes the activity instead of going anywhere.
        phone.back();
        assertTrue(phone.activity.isFinishing());
    }

    @Test public void speedWithoutShizukuOffersHelp() throws Exception {
        start(false).click("Ускорение и кэш");
        assertOrder(phone.screen(), "Shizuku: не запущен", "Открыть Shizuku", "Как включить Shizuku");
        phone.click("Открыть Shizuku");
        assertTrue(phone.screen().contains("toast: Shizuku не установлен"));
        phone.click("Как включить Shizuku");
        assertOrder(phone.screen(), "--- Как включить Shizuku ---", "1. Установите Shizuku.", "Понятно");
    }

    @Test public void speedRequestsShizukuAndRunsCommands() throws Exception {
        start(true).click("Ускорение и кэш");
        String shown = phone.screen();
        assertOrder(shown, "Shizuku: запущен", "Доступ приложения: не выдан", "Запросить доступ Shizuku");
        assertFalse(shown, shown.contains("Очистить кэш приложений"));
        phone.click("Запросить доступ Shizuku");
        assertOrder(phone.screen(), "Доступ приложения: выдан", "Очистить кэш приложений", "toast: Доступ Shizuku выдан");
        phone.click("Оптимизировать приложения (dexopt)");
        // Expects the output, then the error text, then the exit code, as produced by running the
        // command on this machine.
        assertOrder(phone.screen(), "Оптимизация:\nГотово\n", "cmd: not found", "Код выхода: 0");
        // Counts this process's open descriptors before a command runs. The check after it fails
        // if reading the command's output or error streams leaves descriptors open.
        int open = new File("/proc/self/fd").list().length;
        phone.click("Анимации 0.5x (может не работать на MIUI)");
        // 127 is the shell's exit code for a command it cannot find.
        assertOrder(phone.screen(), "Анимации:\n", "settings: not found", "Код выхода: 127");
        assertEquals("descriptors left open by the command", open, new File("/proc/self/fd").list().length);
    }
}
