package com.priralin.dailyconfesson;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.priralin.dailyconfesson.model.CurrentUser;
import com.priralin.dailyconfesson.util.Utility;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import pictureserver.PictureServer;

/**
 * Runs each test against the picture server replacement (one per test JVM, on a data folder made
 * here) with HOST_URL pointed at it, and with the app's clock at 2026-12-17 10:00.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String HOST_PROPERTY = "dailyconfesson.host_url";
    static final String TODAY = "2026-12-17";

    static {
        if (System.getProperty(HOST_PROPERTY) == null) {
            try {
                File data = new File("target/test-data");
                File pictures = new File(data, "pictures");
                pictures.mkdirs();
                String[] dates = {TODAY, "2026-12-16", "2026-12-01", "2026-12-31", "2027-02-28",
                        "2027-01-05", "2025-06-10", "2025-06-11"};
                for (String date : dates) {
                    BufferedImage image = new BufferedImage(40, 60, BufferedImage.TYPE_INT_RGB);
                    ImageIO.write(image, "png", new File(pictures, date + "_morning.png"));
                }
                Files.write(new File(data, "comments.txt").toPath(),
                        (TODAY + "_morning.png\tanna\t2026-12-17 08:00:00\tA good word\n").getBytes(StandardCharsets.UTF_8));
                PictureServer server = PictureServer.start(0, data);
                System.setProperty(HOST_PROPERTY, "http://127.0.0.1:" + server.getPort() + "/");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Before
    public void setClockAndPermissions() {
        setClock(2026, Calendar.DECEMBER, 17);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Utility.READ_WRITE_PERMISSION);
        // MainActivity sets the image loader up; screens started on their own in a test need it too.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(RuntimeEnvironment.getApplication()).build());
        }
    }

    /**
     * Moves the app's clock to 10:00 of that day: robolectric.properties instruments the app's
     * package, so System.currentTimeMillis in app code reads Robolectric's clock.
     */
    static void setClock(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day, 10, 0);
        SystemClock.setCurrentTimeMillis(calendar.getTimeInMillis());
    }

    /** Runs the main looper until the condition holds; the web helpers answer from their threads. */
    static void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("timed out");
    }

    /** Registers a new user (name made unique) on the server and returns its id. */
    static String registerOnServer(String name) throws Exception {
        String reply = post("api/register_user", "username=" + name + System.nanoTime() + "&password=pw&email=e");
        return String.valueOf(new JSONObject(reply).getJSONObject("user").getInt("id"));
    }

    /** Registers a user on the server and stores it as the app's current user, as login does. */
    static CurrentUser logIn(String name) throws Exception {
        String id = registerOnServer(name);
        CurrentUser user = new CurrentUser(Integer.parseInt(id), name, name + "@mail.com");
        DatabaseHelper.getInstance().addNewUser(user);
        return user;
    }

    /** Reads a private field of the app's own code, e.g. the picture an activity shows. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    /** Posts a form to the server as another client would, and returns the reply. */
    static String post(String path, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty(HOST_PROPERTY) + path).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
