/*
 * Robolectric tests, with native graphics, of the activity's app icon, performance, media picker
 * and gallery channels. send() delivers a call and idles the main looper once without waiting, so
 * a test can answer a started picker or permission request before awaiting the reply with call().
 * install() adds a fake package with a 48x32 icon to the shadow package manager. Pickers and
 * permission prompts are answered by feeding results back to the activity, and each reply is then
 * checked for its value or error code.
 */
package app.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;

import com.divankhayal.app.ChannelReply;
import com.divankhayal.app.MainActivity;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaChannelHandlerTest {
    /**
     * Channel names the activity answers on.
     */
    private static final String ICONS = "com.divan.app_icons";
    private static final String PICKERS = "com.divan.media_pickers";
    private static final String GALLERY = "com.divan.gallery_saver";
    private MainActivity a;
    private DartExecutor dart;

    @Before
    public void start() {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = a.getFlutterEngine().getDartExecutor();
    }

    /** Delivers the call without waiting for its reply. */
    private ChannelReply send(String channel, String method, Object args) {
        ChannelReply r = new ChannelReply();
        dart.invokeMethod(channel, method, args, r);
        // Runs main-thread work the call posted, so the started activity or permission request is
        // recorded before the test looks at it.
        shadowOf(Looper.getMainLooper()).idle();
        return r;
    }

    private ChannelReply call(String channel, String method, Object args) throws Exception {
        return send(channel, method, args).await(10);
    }

    private File png(int width, int height, String name) throws Exception {
        File file = new File(a.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An empty ARGB bitmap of the given size, saved as a PNG at quality 100 in the cache
            // dir.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        // Label and icon are set through the shadow, so lookups by package or family can find this
        // app.
        shadowOf(a.getPackageManager()).installPackage(info);
        // 48x32, so the tests can tell this icon apart once it is decoded.
        shadowOf(a.getPackageManager()).setApplicationIcon(packageName,
                new BitmapDrawable(a.getResources(), Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void getAppIconByPackageListOrFamily() throws Exception {
        install("org.telegram.messenger", "Telegram");
        // The package list is tried in order: the missing first name is skipped and the second
        // one's icon is returned.
        byte[] png = (byte[]) call(ICONS, "getAppIcon",
                Map.of("packages", List.of("no.such.app", "org.telegram.messenger"))).value;
        Bitmap icon = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The decoded PNG keeps the icon's 48x32 size.
        assertEquals(48, icon.getWidth());
        assertEquals(32, icon.getHeight());
        // A lowercase family name also finds the installed app.
        assertNotNull(call(ICONS, "getAppIcon", Map.of("family", "telegram")).value);
        // No match answers a null success, not an error.
        ChannelReply none = call(ICONS, "getAppIcon", Map.of("packages", List.of("no.such.app"), "family", "Signal"));
        assertNull(none.value);
        assertNull(none.errorCode);
    }

    @Test
    public void shareVideoPinsTheAppWithAReadableUri() throws Exception {
        install("com.instagram.android", "Instagram");
        // A video under the app's files dir, which the file provider maps to the content uri
        // below.
        File video = new File(a.getFilesDir(), "reels/clip.mp4");
        video.getParentFile().mkdirs();
        Files.write(video.toPath(), new byte[] {1, 2, 3});
        List<String> app = List.of("com.instagram.android");
        assertEquals(true, call(ICONS, "shareVideo", Map.of("path", video.getPath(), "packages", app, "text", "hi")).value);
        Intent sent = shadowOf(a).getNextStartedActivity();
        Uri uri = Uri.parse("content://com.divankhayal.app.fileprovider/files/reels/clip.mp4");
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.instagram.android", sent.getPackage());
        // The stream extra is a content uri, not a file path.
        assertEquals(uri, sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        assertEquals("hi", sent.getStringExtra(Intent.EXTRA_TEXT));
        // Read access is granted through the flag, and the uri is also carried in the ClipData.
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(uri, sent.getClipData().getItemAt(0).getUri());

        // The story mode sends a different action, with the uri as the intent's data.
        assertEquals(true, call(ICONS, "shareVideo",
                Map.of("path", video.getPath(), "family", "instagram", "mode", "instagram_story")).value);
        sent = shadowOf(a).getNextStartedActivity();
        assertEquals("com.instagram.share.ADD_TO_STORY", sent.getAction());
        assertEquals(uri, sent.getData());

        // A temp file outside the files dir, which shareVideo must refuse.
        File outside = File.createTempFile("clip", ".mp4");
        // A missing file, an uninstalled package and a file outside the files dir each answer
        // false.
        for (Map<String, Object> args : List.<Map<String, Object>>of(
                Map.of("path", video.getPath() + ".gone", "packages", app),
                Map.of("path", video.getPath(), "packages", List.of("no.such.app")),
                Map.of("path", outside.getPath(), "packages", app))) {
            assertEquals(false, call(ICONS, "shareVideo", args).value);
        }
    }

    @Test
    public void performanceSignalsFollowPowerManager() throws Exception {
        ShadowPowerManager power = shadowOf(a.getSystemService(PowerManager.class));
        // Light thermal status is reported as 1 and is not enough to reduce motion.
        power.setCurrentThermalStatus(PowerManager.THERMAL_STATUS_LIGHT);
        assertEquals(Map.of("powerSaveMode", false, "thermalStatus", 1, "shouldReduceMotion", false),
                call("com.divan.performance", "getPerformanceSignals", null).value);
        // Power save mode alone turns on shouldReduceMotion.
        power.setIsPowerSaveMode(true);
        assertEquals(true, ((Map<?, ?>) call("com.divan.performance", "getPerformanceSignals", null).value).get("shouldReduceMotion"));
        power.setIsPowerSaveMode(false);
        // Moderate thermal status without power save also turns it on.
        power.setCurrentThermalStatus(PowerManager.THERMAL_STATUS_MODERATE);
        assertEquals(true, ((Map<?, ?>) call("com.divan.performance", "getPerformanceSignals", null).value).get("shouldReduceMotion"));
        for (String channel : List.of(ICONS, "com.divan.performance", PICKERS, GALLERY)) {
            // Each of the four channels answers unknown methods as not implemented.
            assertTrue(call(channel, "unknown", null).notImplemented);
        }
    }

    @Test
    public void pickPlaylistCoverStoresADownsizedCover() throws Exception {
        ChannelReply cover = send(PICKERS, "pickPlaylistCover", null);
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.intent.getAction());
        // The cover picker asks for images with request code 7101.
        assertEquals(7101, picker.requestCode);
        // While a pick is pending, a cover or intro pick answers picker_busy, so the two methods
        // share one pending pick.
        assertEquals("picker_busy", call(PICKERS, "pickPlaylistCover", null).errorCode);
        assertEquals("picker_busy", call(PICKERS, "pickPlaylistIntro", null).errorCode);
        Uri picked = Uri.fromFile(png(3000, 1000, "big.png"));
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        Bitmap stored = BitmapFactory.decodeFile((String) cover.await(10).value);
        // A 3000x1000 pick is stored at 1500x500, half size with its aspect ratio kept.
        assertEquals(1500, stored.getWidth());
        assertEquals(500, stored.getHeight());

        ChannelReply cancelled = send(PICKERS, "pickPlaylistCover", null);
        // A cancelled pick answers a null success, not an error.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(cancelled.await(10).value);
        assertNull(cancelled.errorCode);
    }

    @Test
    public void pickPlaylistIntroKeepsACopy() throws Exception {
        ChannelReply intro = send(PICKERS, "pickPlaylistIntro", null);
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        // The intro picker asks for any audio type, with request code 7102.
        assertEquals("audio/*", picker.intent.getType());
        assertEquals(7102, picker.requestCode);
        File audio = new File(a.getCacheDir(), "intro.mp3");
        Files.write(audio.toPath(), new byte[] {4, 5, 6});
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(audio)));
        // The reply is the path of a stored copy holding the picked bytes.
        assertArrayEquals(new byte[] {4, 5, 6}, Files.readAllBytes(new File((String) intro.await(10).value).toPath()));
    }

    @Test
    public void saveToGalleryWritesMediaStoreWithTitle() throws Exception {
        File image = png(40, 30, "photo.png");
        // The reply is the new MediaStore row's uri, queried below for its title.
        String row = (String) call(GALLERY, "saveImageToGallery", Map.of("path", image.getPath(), "title", "Sunset")).value;
        try (Cursor c = a.getContentResolver().query(Uri.parse(row), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Sunset", c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
        }
        File empty = new File(a.getCacheDir(), "empty.mp4");
        empty.createNewFile();
        // A blank path is rejected before any file check.
        assertEquals("gallery_invalid_path", call(GALLERY, "saveVideoToGallery", Map.of("path", " ")).errorCode);
        assertEquals("gallery_missing_file", call(GALLERY, "saveVideoToGallery", Map.of("path", empty.getPath() + "x")).errorCode);
        // An existing but empty file is treated as missing too.
        assertEquals("gallery_missing_file", call(GALLERY, "saveVideoToGallery", Map.of("path", empty.getPath())).errorCode);
    }

    @Test
    public void legacySaveWaitsForTheStoragePermission() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // Pretends the device runs API 28, which makes saving ask for storage permission first.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            Map<String, Object> args = Map.of("path", png(4, 4, "clip.mp4").getPath(), "title", "Clip");
            ChannelReply granted = send(GALLERY, "saveVideoToGallery", args);
            // While the permission request is pending, another save answers gallery_save_busy.
            assertEquals("gallery_save_busy", call(GALLERY, "saveVideoToGallery", args).errorCode);
            ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
            // The request code the activity must send back with the user's answer.
            assertEquals(7103, asked.requestCode);
            // The grant completes the waiting save with a non-null value.
            a.onRequestPermissionsResult(7103, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
            assertNotNull(granted.await(10).value);

            ChannelReply denied = send(GALLERY, "saveVideoToGallery", args);
            // A new save answered with a denial fails with gallery_permission_denied.
            a.onRequestPermissionsResult(7103, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
            assertEquals("gallery_permission_denied", denied.await(10).errorCode);
        } finally {
            // SDK_INT is a static field, so it is restored even when an assertion fails, to keep
            // it from leaking into other tests.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
