/*
 * Static helpers that tests share to drive the app under Robolectric. The looper helpers either
 * run the main thread until a condition holds in wall-clock time or advance its fake clock.
 * startMain and endMain keep the one MainActivity a test uses in a static field, so every test
 * that starts it must end it. The rest run the stubs scripts through bash, connect plain Paho
 * clients to the local broker, and dump the visible texts of a screen.
 */
package com.zensanor.wifirelay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import com.squareup.picasso.PicassoProvider;

import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

/**
 * The host's part in runs and tests: what Android and the user do around the app under
 * Robolectric (run the looper, follow started activities, bind services, answer the account
 * chooser, drive the stand-ins' scripts).
 */
public final class AppHost {
    public static final String EMAIL = "lan.nguyen@example.com";

    /** Runs the main looper until done holds, while the app's background threads work. */
    public static void idleUntil(BooleanSupplier done) {
        // A wall-clock deadline of 20 s, since the work being waited for runs on real threads
        // outside the looper.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            // Runs the tasks already due on the main looper before each check, so results that
            // background threads posted reach the app.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            try {
                // The short sleep gives background threads real time between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void idleFor(long millis) {
        // Moves the looper's clock forward and runs what falls due; 0 runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Starts the activity that the app asked for last, which must be of the given class. */
    public static <T extends Activity> T follow(Class<T> type) {
        // Idling first lets a startActivity that the app posted take place.
        shadowOf(Looper.getMainLooper()).idle();
        // Consumes the intent, so a later peek sees only newer starts.
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertNotNull("no activity started", next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /**
     * Set by startMain and cleared by endMain, so one activity at a time.
     */
    private static ActivityController<MainActivity> main;

    /**
     * Starts MainActivity with Picasso's provider created, then connects it to Paho's MqttService,
     * as Android would: the service connection arrives after the launch.
     */
    public static MainActivity startMain() {
        Intent intent = new Intent(app(), MqttService.class);
        ComponentName component = new ComponentName(app(), MqttService.class);
        // The service is created and bound once, before the activity, so its binder is ready to
        // hand out.
        IBinder binder = Robolectric.buildService(MqttService.class, intent).create().get().onBind(intent);
        shadowOf(app()).declareComponentUnbindable(component);
        // Registered before setup, since the activity may load images while it is created.
        Robolectric.setupContentProvider(PicassoProvider.class);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Only the connections the activity bound during setup exist at this point, and each is
        // answered with the service's binder.
        for (ServiceConnection connection : shadowOf(app()).getBoundServiceConnections()) {
            connection.onServiceConnected(component, binder);
        }
        return main.get();
    }

    /** Ends MainActivity, if a test started it, so that its broker connection goes too. */
    public static void endMain() {
        if (main != null) {
            // Walks the rest of the lifecycle, then gives posted teardown work 100 ms of looper
            // time; when no test started main it stays null and nothing runs.
            main.pause().stop().destroy();
            idleFor(100);
            main = null;
        }
    }

    /** The account chooser's answer for the given account. */
    public static Intent chosenAccount(String email, String name, String photoUrl) {
        // The three extras the account chooser's result carries; the tests pass null for photoUrl
        // when there is no avatar.
        return new Intent().putExtra(GoogleSignInClient.EXTRA_EMAIL, email)
                .putExtra(GoogleSignInClient.EXTRA_DISPLAY_NAME, name)
                .putExtra(GoogleSignInClient.EXTRA_PHOTO_URL, photoUrl);
    }

    /** Signs the account in on the device, as an earlier run of the app would have. */
    public static void signIn(String email, String name, String photoUrl) {
        // Creating the client and then feeding it the chooser's answer leaves the account
        // recorded, so getLastSignedInAccount returns it, as AccountTest relies on.
        GoogleSignIn.getClient(app(), GoogleSignInOptions.DEFAULT_SIGN_IN);
        GoogleSignIn.getSignedInAccountFromIntent(chosenAccount(email, name, photoUrl));
    }

    /** Runs stubs/start.sh or stubs/stop.sh with the given stand-in names. */
    public static void standIns(String script, String... names) throws Exception {
        // Two extra slots hold bash and the script path: standIns("stop", "web") runs bash
        // stubs/stop.sh web from the working directory.
        String[] command = new String[names.length + 2];
        command[0] = "bash";
        command[1] = "stubs/" + script + ".sh";
        System.arraycopy(names, 0, command, 2, names.length);
        // Output goes to the test console; waitFor blocks until the script ends, and any nonzero
        // exit fails the test.
        assertEquals(0, new ProcessBuilder(command).directory(new File(System.getProperty("user.dir")))
                .inheritIO().start().waitFor());
    }

    /** The relay device's side of the broker: plain MQTT on 127.0.0.1:1883. */
    public static MqttClient deviceSide() throws MqttException {
        // A fresh random client id on each call lets several device clients connect at once, and
        // memory persistence leaves no files; connect blocks and throws if the broker is down.
        MqttClient device = new MqttClient("tcp://127.0.0.1:1883", MqttClient.generateClientId(), new MemoryPersistence());
        device.connect();
        return device;
    }

    /** Subscribes as the device; what arrives on the topic is queued. */
    public static BlockingQueue<String> listen(MqttClient device, String topic) throws MqttException {
        BlockingQueue<String> got = new LinkedBlockingQueue<>();
        // The callback runs on Paho's thread; the blocking queue hands payloads to the test
        // thread, decoded with the platform charset.
        device.subscribe(topic, (t, message) -> got.add(new String(message.getPayload())));
        return got;
    }

    /** The next message queued, while the looper runs. */
    public static String next(BlockingQueue<String> got) {
        String[] message = {null};
        // The one-element array lets the lambda keep what it polled; the wait lasts up to 20 s
        // with the looper running, so the app can publish meanwhile.
        idleUntil(() -> (message[0] = got.poll()) != null);
        return message[0];
    }

    /** Restarts the web stand-in, so that its users and devices are empty. */
    public static void freshServer() throws Exception {
        // Only the web one is stopped; start.sh then runs with no names.
        standIns("stop", "web");
        standIns("start");
    }

    /** The activity, its title and the texts it shows. */
    public static String screen(Activity activity) {
        // The result reads like MainActivity "Title" | first text | second text.
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName())
                .append(" \"").append(activity.getTitle()).append("\"");
        texts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        // A view that is not visible hides its whole subtree, so its children are not visited.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Texts are collected depth first in child order; empty ones add nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
