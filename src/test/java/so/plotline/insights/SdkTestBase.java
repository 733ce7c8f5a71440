package so.plotline.insights;

import static org.junit.Assert.fail;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import so.plotline.insights.Database.EncryptedPrefs;
import so.plotline.example.ExampleHost;
import so.plotline.stubs.AndroidKeyStoreStub;
import so.plotline.stubs.CampaignServer;

/**
 * Base of the Robolectric tests: a campaign server stand-in serving data() (override it, or
 * setData later), a reset Plotline, and launch() to start ExampleHost, which inits against it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected File dataFile;
    protected CampaignServer server;
    protected ExampleHost activity;

    /** The server's data file: {"init": {...}, "studies": {...}, ...}. */
    protected JSONObject data() throws Exception {
        // Empty init data: no campaigns.
        return new JSONObject().put("init", new JSONObject());
    }

    @Before
    public void startServer() throws Exception {
        // Installed before anything in the test creates encrypted prefs.
        AndroidKeyStoreStub.install();
        // A fresh file per test, so one test's data never reaches another.
        dataFile = File.createTempFile("campaigns", ".json");
        dataFile.deleteOnExit();
        setData(data());
        // The server reads this same file, so setData after start changes what later requests get.
        server = new CampaignServer(dataFile).start();
        // launch() must create and init a new Plotline, not reuse the last test's.
        Plotline.instance = null;
        // The cached prefs belong to the previous test's app
        EncryptedPrefs.prefs = null;
    }

    @After
    public void stopServer() {
        server.stop();
        // Closes the database this test's instance opened.
        if (Plotline.instance != null && Plotline.instance.getDb() != null) Plotline.instance.getDb().close();
        Plotline.instance = null;
    }

    protected void setData(JSONObject data) throws Exception {
        // Replaces the whole file.
        Files.write(dataFile.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
    }

    protected Intent hostIntent() {
        // The endpoint extra points the host at this test's server.
        return new Intent(RuntimeEnvironment.getApplication(), ExampleHost.class).putExtra("endpoint", server.url());
    }

    /** Starts ExampleHost and waits until Plotline has initialized. */
    protected ExampleHost launch() {
        activity = Robolectric.buildActivity(ExampleHost.class, hostIntent()).setup().get();
        // Robolectric reports the app window as hidden, so no element would count as visible.
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        waitUntil(() -> Plotline.instance != null && Plotline.getInstance().getInitialized());
        return activity;
    }

    /** Waits for a request on path; returns the body of the latest one. */
    protected JSONObject waitForRequest(String path) {
        waitUntil(() -> !server.requests(path).isEmpty());
        List<JSONObject> bodies = server.requests(path);
        // The latest request is the last in the list.
        return bodies.get(bodies.size() - 1);
    }

    /** Idles the main looper (10 ms of the fake clock) and sleeps 10 ms, until done or 5 s pass. */
    protected static void waitUntil(BooleanSupplier done) {
        // 500 rounds of 10 ms each come to 5 s. The sleep lets background threads such as network
        // calls run while the main looper is idled.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // BooleanSupplier waits cannot throw checked exceptions, so the interrupt is
                // rethrown unchecked.
                throw new RuntimeException(e);
            }
        }
        fail("condition not met within 5 s");
    }
}
