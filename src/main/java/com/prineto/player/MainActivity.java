/*
 * Drives the whole player UI from one activity, with every screen built in code. It loads the
 * service list, signs in, lists movies, series and episodes, and plays the chosen title. Blocking
 * HTTP work goes through work(), which runs a Job on a new thread and posts the outcome back as a
 * StatusUpdate. The shared status bar and the Retry button show that outcome. Each screen is
 * swapped in through show(), which also sets what Back does. Watch history, resume positions and
 * saved logins all live in one SharedPreferences file. A RecoveryPolicy paces reconnects after
 * playback errors.
 */
package com.prineto.player;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Service list, sign-in, movie and series lists and the player, with the UI built in code. **/
public final class MainActivity extends Activity implements AdapterView.OnItemSelectedListener
{
    /**
     * A job may throw checked exceptions; work() catches them and shows the message as the failure
     * detail.
     */
    interface Job { void run() throws Exception; }

    /**
     * Keeps the reconnect state for the current title; play() resets it for each new title.
     */
    private final RecoveryPolicy recovery = new RecoveryPolicy();
    /**
     * Holds logins, watch history and resume positions in the private "player" file.
     */
    private SharedPreferences prefs;
    private ArrayAdapter<ServiceCatalog.Service> services;
    private FrameLayout content;
    private TextView status, detail;
    private ProgressBar progress;
    private Button retryButton;
    private Spinner chooser;
    private EditText user, pass;
    private VideoView video;
    /**
     * The last list shown, so Back from the player returns to it.
     */
    private View list;
    /**
     * retry is what the Retry button runs, replaced by each work() call and each final playback
     * failure; back is what the Back key runs, or null to let the system handle it.
     */
    private Runnable retry, back;
    private ServiceCatalog.Service service;
    /**
     * username and password are copied from the fields at sign-in and reused by every later API
     * call and stream URL.
     */
    private String username, password, playing, progressKey;
    /**
     * Reads playing when it runs, not when it is created, so a delayed reconnect reopens whatever
     * URL open() last set.
     */
    private final Runnable reopen = () -> open(playing);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(new BrandedBackground(getResources()));
        prefs = getSharedPreferences("player", MODE_PRIVATE);
        FrameLayout root = new FrameLayout(this);
        // The content frame is added before the status bar, so the bar at the bottom draws on top
        // of every screen.
        content = add(root, new FrameLayout(this));
        LinearLayout bar = column();
        root.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        status = add(bar, new TextView(this));
        detail = add(bar, new TextView(this));
        progress = add(bar, new ProgressBar(this));
        retryButton = button(bar, "Retry", v -> retry.run());
        setContentView(root);

        LinearLayout form = column();
        add(form, new ImageView(this)).setImageResource(R.drawable.logo);
        chooser = add(form, new Spinner(this));
        services = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item);
        chooser.setAdapter(services);
        chooser.setOnItemSelectedListener(this);
        user = add(form, new EditText(this));
        user.setHint("Username");
        pass = add(form, new EditText(this));
        pass.setHint("Password");
        pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        button(form, "Sign in", v -> signIn());
        show(form, null);

        video = new VideoView(this);
        // Each prepare counts as the stream being ready, clears the status, then seeks to the
        // saved position as adjusted by WatchProgress.restore before starting.
        video.setOnPreparedListener(player -> {
            recovery.onReady(SystemClock.elapsedRealtime());
            showStatus("", false, "", View.GONE);
            video.seekTo((int) WatchProgress.restore(prefs.getLong(progressKey, 0), video.getDuration()));
            video.start();
        });
        // Returning false leaves the info events to the VideoView's own handling.
        video.setOnInfoListener((player, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) recovery.onBuffering(SystemClock.elapsedRealtime());
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) recovery.onReady(SystemClock.elapsedRealtime());
            return false;
        });
        video.setOnCompletionListener(player -> save());
        // The position is saved before anything else, so an error does not lose progress. A delay
        // of zero or more schedules a reopen of the same URL. A negative delay stops retrying and
        // arms Retry to start a fresh round of attempts.
        video.setOnErrorListener((player, what, extra) -> {
            save();
            long delay = recovery.nextDelayMs(SystemClock.elapsedRealtime());
            if (delay >= 0)
            {
                showStatus("Reconnecting", false, "Attempt " + recovery.attempts(), View.VISIBLE);
                content.postDelayed(reopen, delay);
            }
            else
            {
                video.stopPlayback();
                retry = () -> {
                    recovery.reset();
                    open(playing);
                };
                showStatus("Playback failed", true, "Error " + what, View.GONE);
            }
            // Returning true marks the error as handled, so VideoView does not also call the
            // completion listener.
            return true;
        });
        // The panel URL is read inside the job, so Retry picks up a changed panel.url property.
        // The services are added on the UI thread because the adapter belongs to the spinner.
        work("Loading services", () -> {
            List<ServiceCatalog.Service> loaded = ServiceCatalog.parse(
                    new JSONObject(get(System.getProperty("panel.url", BuildConfig.PANEL_URL))));
            runOnUiThread(() -> services.addAll(loaded));
        });
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves only while the player is on screen; otherwise the video view has no parent and
        // there is no position to keep.
        if (video.getParent() != null) save();
    }

    @Override
    public void onBackPressed()
    {
        if (back != null) back.run();
        else super.onBackPressed();
    }

    /**
     * Package-private so StatusUpdate can call it. The Retry button is shown only while it is
     * enabled.
     */
    void showStatus(String text, boolean enabled, String detail, int progressVisibility)
    {
        status.setText(text);
        retryButton.setEnabled(enabled);
        retryButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
        this.detail.setText(detail);
        progress.setVisibility(progressVisibility);
    }

    /** Runs job off the UI thread behind a status that Retry repeats when it fails. **/
    private void work(String text, Job job)
    {
        // Retry is armed before the thread starts, so pressing it reruns the same text and job.
        retry = () -> work(text, job);
        showStatus(text, false, "", View.VISIBLE);
        new Thread(() -> {
            String failure = null;
            try
            {
                job.run();
            }
            catch (Exception error)
            {
                // A null message becomes the text "null".
                failure = String.valueOf(error.getMessage());
            }
            // On success the status is cleared and Retry hidden; on failure "<text> failed" is
            // shown with the message and Retry enabled. The progress bar is hidden in both cases.
            runOnUiThread(new StatusUpdate(this, failure == null ? "" : text + " failed",
                    failure != null, failure == null ? "" : failure, View.GONE));
        }).start();
    }

    private static String get(String url) throws Exception
    {
        URLConnection connection = new URL(url).openConnection();
        // Only the connect timeout is set. The \A delimiter makes next() return the whole body as
        // one token, and an empty body makes next() throw, which work() reports as a failure.
        connection.setConnectTimeout(10000);
        try (Scanner body = new Scanner(connection.getInputStream(), "UTF-8"))
        {
            return body.useDelimiter("\\A").next();
        }
    }

    private String api(String action) throws Exception
    {
        // Only the login is URL-encoded. The action is appended raw, so it must be empty or start
        // with '&'; for example, api("") gives just the login query that signIn uses.
        return get(service.server + "/player_api.php?username=" + URLEncoder.encode(username, "UTF-8")
                + "&password=" + URLEncoder.encode(password, "UTF-8") + action);
    }

    /** Fills the fields with the login saved for the chosen service. **/
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        // A saved per-service login wins. The shared "username"/"password" keys are used only when
        // none is saved and the service passes legacyCompatible.
        String key = ServiceCatalog.credentialKey(services.getItem(position));
        boolean legacy = !prefs.contains(key) && ServiceCatalog.legacyCompatible(services.getItem(position));
        JSONObject login = new JSONObject();
        try
        {
            // Unparseable saved JSON leaves the empty object, so both fields are cleared.
            login = new JSONObject(prefs.getString(key, "{}"));
        }
        catch (JSONException ignored) {}
        user.setText(legacy ? prefs.getString("username", "") : login.optString("username"));
        pass.setText(legacy ? prefs.getString("password", "") : login.optString("password"));
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}

    private void signIn()
    {
        // The service and fields are read on the UI thread before the job, and the job uses these
        // copies.
        service = (ServiceCatalog.Service) chooser.getSelectedItem();
        username = user.getText().toString();
        password = pass.getText().toString();
        work("Signing in", () -> {
            JSONObject info = new JSONObject(api("")).optJSONObject("user_info");
            // Any user_info without auth equal to 1 counts as a failed login, and the exception
            // text becomes the visible failure detail.
            if (info == null || info.optInt("auth") != 1) throw new Exception("Wrong username or password");
            // The login is stored under the service's own key only after the server accepts it.
            prefs.edit().putString(ServiceCatalog.credentialKey(service), new JSONObject()
                    .put("username", username).put("password", password).toString()).apply();
            runOnUiThread(this::showHome);
        });
    }

    private void showHome()
    {
        LinearLayout home = column();
        button(home, "Movies", v -> browse(1));
        button(home, "Series", v -> browse(2));
        show(home, null);
    }

    /** Lists the recently watched movies (1) or series (2) first, then the service's. **/
    private void browse(int type)
    {
        // The key is taken on the UI thread and shared by the reading job and by play(), which
        // later writes to it.
        String key = WatchHistory.storageKey(service.id, username, type);
        work(type == 1 ? "Loading movies" : "Loading series", () -> {
            JSONArray recent = WatchHistory.read(prefs.getString(key, null), type);
            JSONArray all = new JSONArray(api(type == 1 ? "&action=get_vod_streams" : "&action=get_series"));
            List<String> labels = new ArrayList<>();
            List<Runnable> actions = new ArrayList<>();
            // The recent entries and the full list are walked as one index range. With 1 recent
            // entry and 2 items, i = 0 reads recent[0], while i = 1 and 2 read all[0] and all[1].
            for (int i = 0; i < recent.length() + all.length(); i++)
            {
                boolean old = i < recent.length();
                JSONObject item = old ? recent.getJSONObject(i) : all.getJSONObject(i - recent.length());
                // Only recent series are labelled with their last episode title.
                labels.add(item.optString("name") + (old && type == 2 ? " (" + item.optString("recent_episode_title") + ")" : ""));
                // A recent series plays its remembered episode directly, while a series from the
                // full list opens its episode list. Movies from either part play directly, and a
                // missing extension falls back to "mp4".
                actions.add(type == 2 && !old ? () -> episodes(item) : () -> play(type, item.optString(type == 1
                        ? "stream_id" : "recent_episode_id"), item.optString(type == 1 ? "container_extension"
                        : "recent_episode_extension", "mp4"), WatchHistory.entry(item, type, null)));
            }
            runOnUiThread(() -> showList(labels, actions));
        });
    }

    private void episodes(JSONObject series)
    {
        work("Loading episodes", () -> {
            JSONObject seasons = new JSONObject(api("&action=get_series_info&series_id="
                    + series.optString("series_id"))).getJSONObject("episodes");
            List<String> numbers = new ArrayList<>();
            seasons.keys().forEachRemaining(numbers::add);
            // Season keys are sorted numerically, so "10" comes after "2". A non-numeric key makes
            // parseInt throw, and the load fails.
            numbers.sort(Comparator.comparingInt(Integer::parseInt));
            List<String> labels = new ArrayList<>();
            List<Runnable> actions = new ArrayList<>();
            for (String number : numbers)
            {
                JSONArray season = seasons.getJSONArray(number);
                for (int i = 0; i < season.length(); i++)
                {
                    JSONObject episode = season.getJSONObject(i);
                    labels.add(episode.optString("title"));
                    // Each episode is recorded under its series, so the series shows up in the
                    // recent list with this episode.
                    actions.add(() -> play(2, episode.optString("id"), episode.optString("container_extension", "mp4"),
                            WatchHistory.entry(series, 2, episode)));
                }
            }
            runOnUiThread(() -> showList(labels, actions));
        });
    }

    private void showList(List<String> labels, List<Runnable> actions)
    {
        ListView view = new ListView(this);
        view.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        view.setOnItemClickListener((parent, item, position, id) -> actions.get(position).run());
        // Kept so the player's Back can restore this same list, while Back from the list itself
        // goes home.
        list = view;
        show(view, this::showHome);
    }

    /** Remembers the title first among the recently watched of its type and opens it. **/
    private void play(int type, String id, String extension, JSONObject entry)
    {
        String key = WatchHistory.storageKey(service.id, username, type);
        // The history is written before playback starts, so it is updated even if the stream never
        // opens.
        prefs.edit().putString(key, WatchHistory.remember(WatchHistory.read(prefs.getString(key, null), type),
                entry).toString()).apply();
        // A new title starts with a fresh set of reconnect attempts.
        recovery.reset();
        // The stream URL puts the login into the path unencoded, for example
        // server/movie/<user>/<password>/<id>.<extension>.
        open(service.server + (type == 1 ? "/movie/" : "/series/") + username + "/" + password + "/" + id + "." + extension);
    }

    private void open(String url)
    {
        playing = url;
        // The progress key is derived from the URL. For URLs that WatchProgress gives no key, it
        // is empty and save() stores nothing.
        progressKey = WatchProgress.key(service.id, username, url);
        video.setVideoURI(Uri.parse(url));
        show(video, () -> {
            // Back saves the position before stopping, then cancels any pending reconnect so it
            // cannot restart playback off screen.
            save();
            video.stopPlayback();
            content.removeCallbacks(reopen);
            show(list, this::showHome);
        });
    }

    private void save()
    {
        if (!progressKey.isEmpty()) prefs.edit().putLong(progressKey, video.getCurrentPosition()).apply();
    }

    private void show(View screen, Runnable back)
    {
        content.removeAllViews();
        content.addView(screen);
        // A null back hands the Back key to the system.
        this.back = back;
    }

    private LinearLayout column()
    {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    private <T extends View> T add(ViewGroup parent, T view)
    {
        parent.addView(view);
        return view;
    }

    private Button button(ViewGroup parent, String label, View.OnClickListener click)
    {
        Button button = add(parent, new Button(this));
        button.setText(label);
        button.setOnClickListener(click);
        return button;
    }
}
