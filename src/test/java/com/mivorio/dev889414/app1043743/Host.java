package com.mivorio.dev889414.app1043743;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import com.sun.net.httpserver.HttpServer;

import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The phone and the network that the tests run on: the stand-in radio server and the media player's setup. */
final class Host {
    static final int PORT = 18089;

    private Host() {
    }

    /** The stand-in server on the port that the shipped track arrays name; one for the whole run. */
    static void start() throws IOException {
        try {
            RadioServer.start(PORT);
        } catch (BindException alreadyRunning) {
            // started by an earlier test class
        }
        // Every data source plays as a one-second track, ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * A station on this machine whose status page is not in the status form: the URL of its stream.
     * Each time the page is asked for, asked counts one.
     */
    static String badStation(AtomicInteger asked) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            byte[] page = "<html><body>Server offline</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background tasks finish and their results reach the main thread, until the condition holds. */
    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    /**
     * Does what the phone does with the services that the app started: the playback service gets
     * its intents, and each intent service handles its own, until none is left.
     */
    static void runServices(Application app, AudioService audio) {
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, 1);
            } else {
                try {
                    @SuppressWarnings("unchecked")
                    Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(name);
                    Robolectric.buildIntentService(type, intent).create().handleIntent();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            idle();
        }
    }

    /** The playback service that binding to it reaches. */
    static ServiceController<AudioService> bindableAudioService(Application app) {
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                controller.get().onBind(new Intent()));
        return controller;
    }

    /** Collects the local broadcasts with the given actions. */
    static List<Intent> listen(Context context, String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }
}
