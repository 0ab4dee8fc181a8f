package com.solsazo.naghamat;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric, for the tests and the start: Robolectric only records
 * startService and bindService, so this runs each recorded intent on one real instance of its
 * service and binds the services' own binders; it gives the media decoder's shadow the media info
 * of every data source; and it runs the main looper until a condition holds.
 */
final class Host {
    /** The duration that the decoder's shadow reports for every playable source. */
    static final int DURATION = 3000;

    private static final Map<String, Service> services = new HashMap<>();
    private static int startId;
    private static Application process;

    private Host() {
    }

    /** The application; the first call in a test sets up its process. */
    static Application app() {
        if (process != RuntimeEnvironment.getApplication())
            newProcess();
        return process;
    }

    /** Launches Audio515176 through the launcher intent, with an extra intent setup when given. */
    static ActivityController<Audio515176> launch(Intent intent) {
        Application app = app();
        if (intent == null)
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<Audio515176> controller = Robolectric.buildActivity(Audio515176.class, intent).setup();
        settle();
        return controller;
    }

    /**
     * Robolectric gives each test a new application: that is a new process, whose services are
     * created anew and whose statics start empty (the support library's LocalBroadcastManager, which
     * earlier tests' activities and services still listen on, and the app's registries).
     */
    private static void newProcess() {
        process = RuntimeEnvironment.getApplication();
        services.clear();
        try {
            Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            Field context = LocalBroadcastManager.class.getDeclaredField("mAppContext");
            context.setAccessible(true);
            Object instance = broadcasts.get(null);
            if (instance != null && context.get(instance) != process)
                broadcasts.set(null, null);
            Field maps = AudioCacheService.class.getDeclaredField("cacheMaps");
            maps.setAccessible(true);
            maps.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Audio515176_PlaylistManager.setCurrentPlaylist(null);
        // A device's external storage is mounted; Robolectric's is not until told.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(Host::mediaInfo);
        ShadowApplication shadow = shadowOf(app());
        for (Class<?> cls : new Class<?>[]{AudioCacheService.class, AudioService.class}) {
            for (String action : new String[]{null, "com.solsazo.naghamat.audio.action.START",
                    "com.solsazo.naghamat.audio.action.PLAY"}) {
                Intent bind = new Intent(action, null, app(), cls);
                shadow.setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                        service(cls.getName()).onBind(bind));
            }
        }
    }

    @SuppressWarnings("unchecked")
    static <S extends Service> S service(String className) {
        Service service = services.get(className);
        if (service == null) {
            try {
                service = Robolectric.buildService((Class<S>) Class.forName(className)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, service);
        }
        return (S) service;
    }

    static <S extends Service> S service(Class<S> cls) {
        return service(cls.getName());
    }

    /** Runs the recorded service intents; the binding intents, recorded too, start nothing. */
    static void pump() {
        ShadowApplication shadow = shadowOf(app());
        Intent intent;
        while ((intent = shadow.getNextStartedService()) != null) {
            String cls = intent.getComponent().getClassName();
            String action = intent.getAction();
            if ((action == null && cls.equals(AudioCacheService.class.getName()))
                    || "com.solsazo.naghamat.audio.action.START".equals(action))
                continue;
            service(cls).onStartCommand(intent, 0, ++startId);
        }
    }

    /** Pumps and idles until the condition holds, for 10 s at most. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            pump();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not reached");
            sleep(10);
        }
    }

    /** Gives background work about half a second of real time to finish, pumping meanwhile. */
    static void settle() {
        for (int i = 0; i < 25; i++) {
            pump();
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
        pump();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the main looper's clock on (playback positions follow it). */
    static void advance(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        pump();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * What the function reads from each local broadcast of these actions (category DEFAULT), in
     * order of arrival; null values are left out.
     */
    static List<String> record(Function<Intent, String> value, String... actions) {
        List<String> values = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String text = value.apply(intent);
                if (text != null)
                    values.add(text);
            }
        }, filter);
        return values;
    }

    static String text(Audio515176 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static View row(Audio515176 activity, int position) {
        activity.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        activity.recyclerView.layout(0, 0, 480, 800);
        return activity.layoutManager.findViewByPosition(position);
    }

    /** The context menu that a long press on the row builds, through the row's own listener. */
    static ContextMenu contextMenu(Audio515176 activity, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, position).createContextMenu(menu);
        return menu;
    }

    /** Selects the context-menu item of that group on the row; null when the menu has none. */
    static MenuItem selectContextItem(Audio515176 activity, int position, int groupId) {
        ContextMenu menu = contextMenu(activity, position);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == groupId) {
                activity.onContextItemSelected(item);
                return item;
            }
        }
        return null;
    }

    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        String name = sourceName(source);
        // A URL that does not answer cannot be opened by the decoder.
        if (name.startsWith("http")) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(name).openConnection();
                connection.setConnectTimeout(1000);
                connection.setRequestMethod("HEAD");
                connection.getResponseCode();
                connection.disconnect();
            } catch (Exception e) {
                return null;
            }
        }
        return new ShadowMediaPlayer.MediaInfo(DURATION, 0);
    }

    private static String sourceName(DataSource source) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            return String.valueOf(field.get(source));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A server on 127.0.0.1 (a free port) that answers every request with this body; its URL is
     * "http://127.0.0.1:" + server.getAddress().getPort() + path. Stop it with stop(0).
     */
    static HttpServer serve(String contentType, byte[] body) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            exchange.sendResponseHeaders(200, head ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (!head)
                    out.write(body);
            }
        });
        server.start();
        return server;
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
