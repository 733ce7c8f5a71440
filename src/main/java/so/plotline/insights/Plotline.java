/*
 * Holds the SDK's process-wide singleton state and runs its startup. init stores the key and
 * endpoint, prepares prefs, the database and identity, and registers lifecycle callbacks. It then
 * either reuses cached init data or posts /init. The fresh-cache and failure branches call
 * onInitData directly, and the success branch hands it to InitDataSaver. onInitData marks init
 * done and replays events buffered before it. loadInitData rebuilds the study, flow and journey
 * stores, event sets and flags from one JSON object.
 */
package so.plotline.insights;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Pair;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import so.plotline.insights.Database.EncryptedPrefs;
import so.plotline.insights.Database.InitData;
import so.plotline.insights.Database.InitDataSaver;
import so.plotline.insights.Database.PlotlineDatabase;
import so.plotline.insights.Database.WidgetUpdate;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.DrawableUtils;
import so.plotline.insights.Helpers.StyleConfig;
import so.plotline.insights.Models.FlowManager;
import so.plotline.insights.Models.FragmentRegion;
import so.plotline.insights.Models.JourneyManager;
import so.plotline.insights.Models.StudyRegistry;
import so.plotline.insights.Models.UserIdentity;
import so.plotline.insights.Network.ApiCallback;
import so.plotline.insights.Network.ApiClient;
import so.plotline.insights.Tasks.TaskExecutor;

/**
 * The SDK's start and its shared state: the stores, the settings from the init data, the db, the
 * identity and the resumed activity.
 */
public class Plotline {
    public static Plotline instance;

    /**
     * The method is synchronized, so concurrent first callers share one instance.
     */
    public static synchronized Plotline getInstance() {
        if (instance == null) instance = new Plotline();
        return instance;
    }

    public Context appContext;
    /**
     * endpoint is null until init, and ApiClient concatenates it with each request path.
     */
    public String apiKey = "", endpoint;
    // Sent with each request, so the server answers in this language ("" : not set)
    public String locale = "";
    public final UserIdentity identity = new UserIdentity();
    public PlotlineDatabase db;
    public boolean initialized = false;
    // The application ActivityCallback is registered on (once per application, across restarts)
    public static Application callbackApplication;
    public final List<Pair<String, JSONObject>> preInitEvents = new ArrayList<>();

    public final FlowManager flowStore = new FlowManager();
    public final StudyRegistry studyStore = new StudyRegistry();
    public final JourneyManager journeyStore = new JourneyManager();

    // Settings from the init data
    public JSONObject initData = new JSONObject();
    /**
     * loadInitData replaces these sets with new ones rather than changing them in place.
     */
    public Set<String> events = new HashSet<>(), metricEvents = new HashSet<>(), storedEvents = new HashSet<>();
    public String metricEventsType = "NONE";
    public Map<String, ArrayList<Object>> compositeEvents = new HashMap<>();
    /**
     * sessionCount grows through incrementSessionCount and is compared with sessionCampaignLimit
     * in hasExceededFlowsLimit.
     */
    public int sessionCampaignLimit = 0, sessionCount = 0;
    public boolean registerAttributesEvents, registerActivityEvents, checkAccessibilityNodeInfo,
            detectOverlappingFragments, captureMode;

    public boolean studyShown = false;
    public Activity resumedActivity;
    public String currentPage = "";
    // Filled by a host that draws its own (non-view) elements: (page, element id) -> region
    public final Map<Pair<String, String>, FragmentRegion> composeCoordinates = new ConcurrentHashMap<>();
    public final Set<String> composeWidgets = new HashSet<>();

    public static void init(Context context, String apiKey, String userId, String endpoint) {
        Plotline p = getInstance();
        // Only the application context is kept, so the singleton holds no activity.
        Context app = context.getApplicationContext();
        p.appContext = app;
        p.apiKey = apiKey;
        p.endpoint = endpoint;
        EncryptedPrefs.initPrefs(app);
        p.initializeDb(app);
        // A null userId is passed on as an empty string.
        p.identity.identify(app, userId == null ? "" : userId);
        // Registered now, so the first activity's resume is seen (its event waits for init).
        if (callbackApplication != app) {
            callbackApplication = (Application) app;
            callbackApplication.registerActivityLifecycleCallbacks(new ActivityCallback());
        }

        InitData cached = InitDataSaver.getCachedInitData();
        String cachedString = cached != null ? cached.data : null;
        JSONObject body = new JSONObject();
        try {
            body.put("deviceInfo", ApiClient.deviceInfo(app));
            // Cached data is loaded before any network call, so the stores are filled even when
            // /init later fails. Its "version" is echoed in the request body.
            if (cachedString != null) {
                JSONObject cachedData = new JSONObject(cachedString);
                p.loadInitData(cachedData);
                body.putOpt("version", cachedData.opt("version"));
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        // A cached row younger than its initCacheTTL (ms) is used without asking the server
        if (cached != null && System.currentTimeMillis() - cached.createdAt < cached.cacheTtl) {
            // An empty object makes onInitData skip loadInitData, so the cached data just loaded
            // stays in place.
            p.onInitData(new JSONObject());
            return;
        }
        ApiClient.post("/init", body, new ApiCallback() {
            @Override
            public void onResponse(JSONObject response) {
                // InitDataSaver gets the cached string along with the fresh response, and
                // onInitData is its completion callback.
                new InitDataSaver(cachedString, response, p::onInitData).execute();
            }

            @Override
            public void onFailure() {
                // Goes on with the cached data, if any
                p.onInitData(new JSONObject());
            }
        });
    }

    /** Loads the fresh init data ({} keeps what was loaded), marks init done, replays buffered events. */
    public void onInitData(JSONObject data) {
        // An empty object leaves the current stores and settings untouched.
        if (data.length() > 0) loadInitData(data);
        initialized = true;
        // The first resume came before the init data that turns capture mode on
        if (captureMode && resumedActivity != null) CaptureButton.attach(resumedActivity);
        DebugHelper.log("Init finished: " + studyStore.studies.size() + " studies, " + flowStore.flowsById.size()
                + " flows, " + journeyStore.journeysById.size() + " journeys");
        List<Pair<String, JSONObject>> buffered;
        // The list is copied and cleared in one synchronized block, so each buffered event is
        // taken once. Events are then tracked outside the lock.
        synchronized (preInitEvents) {
            buffered = new ArrayList<>(preInitEvents);
            preInitEvents.clear();
        }
        // The replayed events pass a null callback.
        for (Pair<String, JSONObject> event : buffered) Track.trackEvent(event.first, event.second, null);
    }

    public void loadInitData(JSONObject data) {
        // initData is set first and the stores are cleared before parsing. An exception below
        // therefore leaves the stores partly filled or empty.
        initData = data;
        studyStore.clearStudies();
        flowStore.clearFlows();
        journeyStore.clearJourneys();
        // Everything is read in one try block. An exception stops the rest, so later settings keep
        // their previous values. For example, a bad "styles" object leaves the event sets from the
        // last load.
        try {
            studyStore.parseStudies(array(data, "studies"));
            flowStore.loadFlows(array(data, "flows"));
            journeyStore.loadJourneys(array(data, "journeys"));
            if (data.optJSONObject("styles") != null) new StyleConfig().parseStyles(data.getJSONObject("styles"));
            events = new HashSet<>(DrawableUtils.toStringList(array(data, "events")));
            metricEvents = new HashSet<>(DrawableUtils.toStringList(array(data, "metricEvents")));
            storedEvents = new HashSet<>(DrawableUtils.toStringList(array(data, "storedEvents")));
            metricEventsType = data.optString("metricEventsType", "NONE");
            Map<String, ArrayList<Object>> composite = new HashMap<>();
            JSONObject compositeJson = data.optJSONObject("compositeEvents");
            if (compositeJson != null) {
                // Each key must map to a JSON array. Otherwise getJSONArray throws, and the
                // remaining settings are skipped.
                for (Iterator<String> it = compositeJson.keys(); it.hasNext(); ) {
                    String name = it.next();
                    JSONArray categories = compositeJson.getJSONArray(name);
                    ArrayList<Object> list = new ArrayList<>();
                    for (int i = 0; i < categories.length(); i++) list.add(categories.get(i));
                    composite.put(name, list);
                }
            }
            // The map is built locally and assigned only after all keys parse, so readers never
            // see a half-filled map.
            compositeEvents = composite;
            sessionCampaignLimit = data.optInt("sessionCampaignLimit", 0);
            registerAttributesEvents = data.optBoolean("shouldRegisterAttributesEvents", false);
            registerActivityEvents = data.optBoolean("shouldRegisterActivityEvents", false);
            checkAccessibilityNodeInfo = data.optBoolean("shouldCheckAccessibilityNodeInfo", false);
            detectOverlappingFragments = data.optBoolean("shouldDetectOverlappingFragments", false);
            captureMode = data.optBoolean("captureMode", false);
            // The widgets are processed on the executor, after this method has returned.
            if (data.optJSONArray("widgets") != null)
                TaskExecutor.execute(new WidgetUpdate(data.getJSONArray("widgets"), false, true));
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * A missing or non-array key gives an empty array, so the parsers above see zero entries
     * instead of null.
     */
    public static JSONArray array(JSONObject data, String key) {
        JSONArray res = data.optJSONArray(key);
        return res != null ? res : new JSONArray();
    }

    /** Uses the locale from now on and stores it, so identify applies it again at the next start. */
    public static void setLocale(Context context, String locale) {
        getInstance().locale = locale;
        EncryptedPrefs.putPref(context, "locale", locale);
    }

    // The host's identity calls
    public static void identify(String userId) {
        // This uses appContext, which is null until init has run.
        getInstance().identity.identify(getInstance().appContext, userId);
    }

    public static void logout() {
        Plotline p = getInstance();
        // The identity is cleared first, and then a new device id replaces the old one.
        p.identity.clearIdentity(p.appContext);
        p.identity.resetDeviceId(p.appContext);
    }

    public static void setFcmToken(String token) {
        Plotline p = getInstance();
        p.identity.setFcmToken(token);
        // The token is stored on the identity before it is pushed, so the push sends this token.
        p.identity.pushFcmToken(p.appContext);
    }

    public synchronized void initializeDb(Context context) {
        // This is synchronized with a null check, so the database is created only once even if
        // init runs again.
        if (db == null) db = new PlotlineDatabase(context.getApplicationContext());
    }

    public PlotlineDatabase getDb() { return db; }
    public boolean getInitialized() { return initialized; }
    public String getEndpoint() { return endpoint; }
    public String getApiKey() { return apiKey; }
    public UserIdentity getIdentity() { return identity; }
    public Context getAppContext() { return appContext; }
    public JSONObject getInitData() { return initData; }
    public boolean getCaptureMode() { return captureMode; }
    public FlowManager getFlowStore() { return flowStore; }
    public StudyRegistry getStudyStore() { return studyStore; }
    public JourneyManager getJourneyStore() { return journeyStore; }
    public Set<String> getEvents() { return events; }
    public Set<String> getMetricEvents() { return metricEvents; }
    public Set<String> getStoredEvents() { return storedEvents; }
    public String getMetricEventsType() { return metricEventsType; }
    public Map<String, ArrayList<Object>> getCompositeCodeEventsMap() { return compositeEvents; }
    public boolean shouldRegisterAttributesEvents() { return registerAttributesEvents; }
    public boolean getShouldRegisterActivityEvents() { return registerActivityEvents; }
    public boolean getShouldCheckAccessibilityNodeInfo() { return checkAccessibilityNodeInfo; }
    public boolean getShouldDetectOverlappingFragments() { return detectOverlappingFragments; }
    public boolean getStudyShown() { return studyShown; }
    public void setStudyShown(boolean shown) { studyShown = shown; }
    public Activity getResumedActivity() { return resumedActivity; }
    public String getCurrentPage() { return currentPage; }
    /**
     * This always reports "NATIVE".
     */
    public String getFramework() { return "NATIVE"; }
    public Map<Pair<String, String>, FragmentRegion> getComposeCoordinates() { return composeCoordinates; }
    public Set<String> getComposeWidgets() { return composeWidgets; }

    /**
     * The lock matches the one in onInitData, so an event is either buffered before the replay
     * copy or stays for the next one.
     */
    public void addPreInitEvent(String name, JSONObject attributes) {
        synchronized (preInitEvents) {
            preInitEvents.add(new Pair<>(name, attributes));
        }
    }

    /** Campaigns shown this session against sessionCampaignLimit (0: no limit). */
    public boolean hasExceededFlowsLimit() {
        // With a limit of 3, counts 0, 1 and 2 pass and 3 is exceeded. A limit of 0 or less never
        // counts as exceeded.
        return sessionCampaignLimit > 0 && sessionCount >= sessionCampaignLimit;
    }

    public void incrementSessionCount() {
        sessionCount++;
    }

    /** The resumed FragmentActivity's visible fragments, with their visible children. */
    public List<Fragment> getCurrentFragments() {
        List<Fragment> res = new ArrayList<>();
        // A null activity, or one that is not a FragmentActivity, gives an empty list.
        if (resumedActivity instanceof FragmentActivity)
            addVisible(((FragmentActivity) resumedActivity).getSupportFragmentManager().getFragments(), res);
        return res;
    }

    /**
     * The walk is depth-first, so each parent comes before its children. The children of a hidden
     * fragment are skipped even if they are visible themselves.
     */
    public static void addVisible(List<Fragment> fragments, List<Fragment> res) {
        for (Fragment f : fragments) {
            if (!f.isVisible()) continue;
            res.add(f);
            addVisible(f.getChildFragmentManager().getFragments(), res);
        }
    }
}
