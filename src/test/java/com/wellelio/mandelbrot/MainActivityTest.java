/*
 * Robolectric tests that start the app through its launch intent, then drive the canvas view with
 * taps and the Back, Restart, Snapshot and Help buttons. Each check renders the canvas into a
 * bitmap and compares it with earlier renders, or inspects the saved file, the media insert, the
 * toast or the dialog that the action left behind. launch runs before every test and sets the
 * activity and canvas fields, which every helper reads, so each test starts from the start view.
 */
package com.wellelio.mandelbrot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The jobs, used from the main screen as MainActivity is launched from the launcher. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest
{
    /**
     * Replaced before every test by launch, so no state carries over from one test to the next.
     */
    private Activity activity;
    private View canvas;

    @Before
    public void launch() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher class is read from the package's launch intent, not named directly, so the
        // test starts whatever activity the launcher would start.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs the activity through create, start and resume, and visible() attaches its
        // window so views get laid out; without it the canvas width and height stay 0 and screen()
        // cannot make a bitmap.
        activity = Robolectric.buildActivity(launcher, intent).setup().visible().get();
        canvas = activity.findViewById(R.id.signature_canvas);
    }

    /**
     * Draws the canvas as it is now into a new ARGB bitmap the size of the view, so two calls can
     * be compared pixel by pixel with sameAs.
     */
    private Bitmap screen()
    {
        Bitmap bitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        canvas.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static View find(Window window, String text)
    {
        ArrayList<View> found = new ArrayList<>();
        window.getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Exactly one view in the window must carry the text, so a missing label and a duplicated
        // label both fail here, with the text as the message.
        assertEquals(text, 1, found.size());
        return found.get(0);
    }

    private void press(String word)
    {
        // performClick returns true only when a click listener handled the click, so this also
        // checks that the button is wired.
        assertTrue(find(activity.getWindow(), word).performClick());
    }

    /**
     * A down and an up at the same point and time, so the view sees a tap with no movement and
     * metaState 0.
     */
    private void tap(float x, float y)
    {
        long now = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Samples every second pixel in each direction, so a 4x4 bitmap contributes 4 pixels; more
     * than 20 distinct colours separates a drawn fractal from a flat fill.
     */
    private static int colours(Bitmap bitmap)
    {
        Set<Integer> seen = new HashSet<>();
        for (int y = 0; y < bitmap.getHeight(); y += 2)
            for (int x = 0; x < bitmap.getWidth(); x += 2)
                seen.add(bitmap.getPixel(x, y));
        return seen.size();
    }

    @Test
    public void startShowsTheFractalAndFourButtons()
    {
        assertTrue(canvas instanceof CanvasView);
        assertTrue(canvas.getWidth() > 0 && canvas.getHeight() > 0);
        assertTrue(colours(screen()) > 20);
        for (String word : new String[] {"Back", "Restart", "Snapshot", "Help"})
            assertTrue(find(activity.getWindow(), word).isShown());
    }

    @Test
    public void tapZoomsInAroundTheTappedPoint()
    {
        Bitmap before = screen();
        int x = 72;
        int y = 120;
        tap(x, y);
        Bitmap after = screen();

        assertFalse(after.sameAs(before));
        // The tapped point becomes the new centre: the colour at (72, 120) before the tap must
        // appear at the middle pixel afterwards.
        assertEquals(before.getPixel(x, y), after.getPixel(canvas.getWidth() / 2, canvas.getHeight() / 2));
    }

    @Test
    public void backRestoresEachEarlierViewAndStopsAtTheStart()
    {
        Bitmap start = screen();
        // Back with nothing to undo must leave the start view unchanged.
        press("Back");
        assertTrue(screen().sameAs(start));

        tap(72, 120);
        Bitmap first = screen();
        tap(200, 300);
        assertFalse(screen().sameAs(first));

        press("Back");
        assertTrue(screen().sameAs(first));
        press("Back");
        assertTrue(screen().sameAs(start));
        // A third Back, one more than the two taps, must still show the start view.
        press("Back");
        assertTrue(screen().sameAs(start));
    }

    @Test
    public void restartDrawsTheStartViewAgain()
    {
        Bitmap start = screen();
        tap(72, 120);
        tap(200, 300);
        assertFalse(screen().sameAs(start));

        press("Restart");
        assertTrue(screen().sameAs(start));
    }

    @Test
    public void snapshotSavesAJpegOfTheFractalAndSaysSuccess() throws Exception
    {
        // Storage is reported as mounted so the Snapshot path that writes a file is taken.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        press("Snapshot");

        File[] saved = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, saved.length);
        // The name must be IMG_, eight digits, an underscore, four digits and .jpg; the name is
        // also the assertion message.
        assertTrue(saved[0].getName(), saved[0].getName().matches("IMG_\\d{8}_\\d{4}\\.jpg"));
        byte[] data = Files.readAllBytes(saved[0].toPath());
        // The first two bytes 0xFF 0xD8 are the JPEG start-of-image marker.
        assertEquals((byte) 0xFF, data[0]);
        assertEquals((byte) 0xD8, data[1]);
        Bitmap jpeg = BitmapFactory.decodeByteArray(data, 0, data.length);
        // The saved image is half the canvas in each dimension; a 480x800 canvas would give a
        // 240x400 JPEG.
        assertEquals(canvas.getWidth() / 2, jpeg.getWidth());
        assertEquals(canvas.getHeight() / 2, jpeg.getHeight());
        assertTrue(colours(jpeg) > 20);

        List<ShadowContentResolver.InsertStatement> inserts =
                shadowOf(activity.getContentResolver()).getInsertStatements();
        assertEquals(1, inserts.size());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());
        assertEquals(saved[0].getName(),
                     inserts.get(0).getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals("Success", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void snapshotWithStorageNotMountedWritesAndShowsNothing()
    {
        // With storage unmounted, Snapshot must write no file, add no media entry and show no
        // toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        press("Snapshot");

        File folder = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // getExternalFilesDir may give null when storage is unavailable, so either a null folder
        // or an empty one passes.
        assertTrue(folder == null || folder.list().length == 0);
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void helpShowsTheDialogAndCloseDismissesIt()
    {
        press("Help");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(find(dialog.getWindow(), activity.getString(R.string.help_text)).isShown());
        assertEquals(activity.getColor(R.color.colorHelpBkgrnd),
                     ((ColorDrawable) dialog.getWindow().getDecorView().getBackground()).getColor());

        Button close = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Close", close.getText().toString());
        assertEquals(activity.getColor(R.color.colorPrimaryDark), close.getCurrentTextColor());
        // Compound drawables come in the order left, top, right, bottom; only the left icon may be
        // set, and its centre pixel is checked after drawing it at its own bounds.
        Drawable[] sides = close.getCompoundDrawables();
        Bitmap icon = Bitmap.createBitmap(sides[0].getBounds().width(), sides[0].getBounds().height(),
                                          Bitmap.Config.ARGB_8888);
        sides[0].draw(new Canvas(icon));
        assertEquals(0xFFC62828, icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2));
        assertArrayEquals(new Drawable[] {null, null, null}, new Drawable[] {sides[1], sides[2], sides[3]});

        close.performClick();
        // Dismissal is handled on the main looper, so it must be idled before isShowing turns
        // false.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        press("Help");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Pressing Help again must show a new dialog instance, not reuse the closed one.
        assertNotEquals(dialog, ShadowDialog.getLatestDialog());
    }
}
