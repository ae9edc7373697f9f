package com.wellelio.mandelbrot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/** The jobs, used from the main screen as MainActivity is launched from the launcher. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest
{
    private Activity activity;
    private View canvas;

    @Before
    public void launch() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        activity = Robolectric.buildActivity(launcher, intent).setup().visible().get();
        canvas = activity.findViewById(R.id.signature_canvas);
    }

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
        assertEquals(text, 1, found.size());
        return found.get(0);
    }

    private void press(String word)
    {
        assertTrue(find(activity.getWindow(), word).performClick());
    }

    private void tap(float x, float y)
    {
        long now = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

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
        assertEquals(before.getPixel(x, y), after.getPixel(canvas.getWidth() / 2, canvas.getHeight() / 2));
    }

    @Test
    public void backRestoresEachEarlierViewAndStopsAtTheStart()
    {
        Bitmap start = screen();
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
}
