/*
 * Drives the real activity through its UI under Robolectric, against the local stub panel started
 * by PanelStub. The helpers find views by their text, click them, and settle by pumping the main
 * looper until the progress bar hides. The tests cover sign-in, browsing, watch history, resuming
 * and reconnecting. The nested Start class renders the first screen to text and to
 * target/screen.png.
 */
package com.prineto.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.PanelStub;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    private static final String PANEL = System.getProperty("panel.url"), SERVER = "http://127.0.0.1:18080";
    /**
     * The stream URL that "Harbour Lights" resolves to for the test login.
     */
    private static final String MOVIE = SERVER + "/movie/viewer/open&sesame/101.mkv";
    private MainActivity activity;

    /** The start command's launcher, left out of the plain test run: prints the screen, saves it as target/screen.png. **/
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Start
    {
        /**
         * Native graphics mode lets the decor view actually draw into the bitmap.
         */
        @Test
        public void start() throws Exception
        {
            View window = MainActivityTest.start().getWindow().getDecorView();
            System.out.print(screen(window));
            Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(screen));
            screen.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("target/screen.png"));
        }
    }

    @After
    public void restorePanel()
    {
        System.setProperty("panel.url", PANEL);
    }

    /** The texts on screen, one a line. **/
    private static String screen(View view)
    {
        // Hidden views and all their children are skipped. Buttons and edit fields are TextViews,
        // so their texts are listed too.
        if (view.getVisibility() != View.VISIBLE) return "";
        String texts = view instanceof TextView ? ((TextView) view).getText() + "\n" : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            texts += screen(((ViewGroup) view).getChildAt(i));
        return texts;
    }

    private static View find(View view, String text)
    {
        // Depth-first, children before the view itself, returning the first match.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return view instanceof TextView && text.equals(((TextView) view).getText().toString()) ? view : null;
    }

    /** Runs the main looper until the background work has answered; gives the texts on screen. **/
    private static String settle(MainActivity activity) throws Exception
    {
        // Gives the work at most 500 rounds of 10 ms, about five seconds. A visible progress bar
        // means a job has not yet posted its StatusUpdate, and idle() runs whatever it posted.
        for (int i = 0; i < 500 && ((View) getField(activity, "progress")).getVisibility() == View.VISIBLE; i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return screen(activity.getWindow().getDecorView());
    }

    /** Starts the app against the stub panel. **/
    private static MainActivity start() throws Exception
    {
        PanelStub.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(activity);
        return activity;
    }

    private String click(String text) throws Exception
    {
        View view = find(activity.getWindow().getDecorView(), text);
        // List rows react only through the item-click listener, so they need performItemClick.
        // Other views use checkedPerformClick, which also checks that the view can be clicked.
        if (view.getParent() instanceof ListView)
            ((ListView) view.getParent()).performItemClick(view, ((ListView) view.getParent()).getPositionForView(view), 0);
        else shadowOf(view).checkedPerformClick();
        return settle(activity);
    }

    private String signIn(String password) throws Exception
    {
        // Reuses the current activity, so a second sign-in happens on the same screen.
        if (activity == null) activity = start();
        ((TextView) getField(activity, "user")).setText("viewer");
        ((TextView) getField(activity, "pass")).setText(password);
        return click("Sign in");
    }

    private String playing()
    {
        return shadowOf((VideoView) getField(activity, "video")).getVideoURIString();
    }

    @Test
    public void startListsTheEnabledServicesAndRetriesAnUnreachablePanel() throws Exception
    {
        // The first start lists two services, and the second is checked by its name.
        Spinner chooser = getField(start(), "chooser");
        assertEquals("2 StreamBox Mirror", chooser.getCount() + " " + chooser.getItemAtPosition(1));
        // Port 1 refuses the connection, so loading fails. Restoring the property before Retry
        // proves that the rerun job reads the panel URL again.
        System.setProperty("panel.url", "http://127.0.0.1:1/panel/config.php");
        activity = start();
        assertTrue(settle(activity).contains("Loading services failed"));
        System.setProperty("panel.url", PANEL);
        assertTrue(click("Retry").contains("StreamBox Local"));
    }

    @Test
    public void signInKeepsTheLoginPerService() throws Exception
    {
        // A refused login shows the failure and keeps what was typed.
        assertTrue(signIn("wrong").contains("Signing in failed\nWrong username or password"));
        assertTrue(settle(activity).contains("viewer\nwrong"));
        assertTrue(signIn("open&sesame").contains("Movies\nSeries"));
        // A new activity refills the fields from the login saved for this service.
        assertTrue(settle(start()).contains("viewer\nopen&sesame"));
        // With only the shared keys present and a legacy panel, the fields come from those keys.
        activity.getSharedPreferences("player", MainActivity.MODE_PRIVATE).edit().putString("username", "old").putString("password", "pw").commit();
        System.setProperty("panel.url", SERVER + "/panel/legacy.php");
        assertTrue(settle(start()).contains("old\npw"));
    }

    @Test
    public void playingAMovieMakesItTheFirstRecentMovie() throws Exception
    {
        signIn("open&sesame");
        assertTrue(click("Movies").contains("Harbour Lights\nNight Train"));
        click("Night Train");
        assertEquals(SERVER + "/movie/viewer/open&sesame/102.mp4", playing());
        // The first Back leaves the player for the movie list, and the second goes home.
        activity.onBackPressed();
        activity.onBackPressed();
        // The movie just played now leads the list, ahead of the full catalogue that still
        // contains it.
        assertTrue(click("Movies").contains("Night Train\nHarbour Lights\nNight Train"));
    }

    @Test
    public void playingAnEpisodeRecordsItsSeries() throws Exception
    {
        signIn("open&sesame");
        click("Series");
        assertTrue(click("Coastline").contains("Arrival\nStorm\nReturn"));
        click("Storm");
        activity.onBackPressed();
        activity.onBackPressed();
        // The recent series is labelled with the episode last played, and choosing it plays that
        // episode directly.
        assertTrue(click("Series").contains("Coastline (Storm)\nCoastline"));
        click("Coastline (Storm)");
        assertEquals(SERVER + "/series/viewer/open&sesame/712.mp4", playing());
    }

    @Test
    public void playerResumesWhereItWasLeft() throws Exception
    {
        signIn("open&sesame");
        String key = WatchProgress.key("local", "viewer", MOVIE);
        // A saved position of 5000 ms should be restored when the movie is prepared.
        activity.getSharedPreferences("player", MainActivity.MODE_PRIVATE).edit().putLong(key, 5000).commit();
        click("Movies");
        click("Harbour Lights");
        VideoView video = getField(activity, "video");
        shadowOf(video).setDuration(60000);
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertEquals(5000, video.getCurrentPosition());
        video.seekTo(60000);
        // Completion at the end saves 60000, and the next prepare starts from 0, since a position
        // at the full duration is not resumed.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertEquals(0, video.getCurrentPosition());
        video.seekTo(20000);
        // Back from the player saves the current position under the same key.
        activity.onBackPressed();
        assertEquals(20000, activity.getSharedPreferences("player", MainActivity.MODE_PRIVATE).getLong(key, 0));
    }

    @Test
    public void playerReconnectsThreeTimesThenGivesUp() throws Exception
    {
        signIn("open&sesame");
        click("Movies");
        click("Harbour Lights");
        VideoView video = getField(activity, "video");
        // The expected reconnect delays, then -1 for giving up. Each round swaps in about:blank,
        // so the reopen is visible: one millisecond short of the delay the URI is unchanged, and
        // at the delay the movie is back.
        for (long delay : new long[]{1000, 3000, 8000, -1})
        {
            video.setVideoURI(Uri.parse("about:blank"));
            shadowOf(video).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            if (delay < 0) break;
            assertTrue(screen(activity.getWindow().getDecorView()).contains("Reconnecting\nAttempt"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delay - 1));
            assertEquals("about:blank", playing());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            assertEquals(MOVIE, playing());
        }
        // Retry after giving up resets the attempts and reopens the movie; the status text is left
        // as it was.
        assertTrue(click("Retry").contains("Playback failed"));
        assertEquals(MOVIE, playing());
    }
}
