/*
 * Builds the app's shared services, caches, repositories and view-model factories when the process
 * starts, and hands them out through getters. onCreate initializes Places, runs initServices, then
 * registers an activity tracker. The tracker keeps a set of created but not yet destroyed
 * activities. A second after a destroy, if that set is empty, releaseServices stops and clears
 * many of the objects. The next activity created then rebuilds the whole graph through
 * ensureServices, which treats a null apiClient as the sign that a rebuild is due. Constructor
 * order in initServices follows the dependencies, and each cache is passed as one shared instance
 * to several consumers.
 */
package com.cyteria.home.companion;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;

import androidx.multidex.MultiDexApplication;

import com.google.android.libraries.places.api.Places;
import com.cyteria.home.companion.analytics.AnalyticsTracker;
import com.cyteria.home.companion.auth.AuthRepository;
import com.cyteria.home.companion.auth.SessionRepository;
import com.cyteria.home.companion.cache.DeviceCache;
import com.cyteria.home.companion.cache.DeviceRepository;
import com.cyteria.home.companion.cache.DeviceStateManager;
import com.cyteria.home.companion.cache.DeviceStatusMerger;
import com.cyteria.home.companion.cache.HistoryCache;
import com.cyteria.home.companion.cache.ItemCache;
import com.cyteria.home.companion.cache.LiveDataCache;
import com.cyteria.home.companion.cache.ResponseCache;
import com.cyteria.home.companion.cache.ResultCache;
import com.cyteria.home.companion.cache.ResultHolder;
import com.cyteria.home.companion.cache.ThrottledRequester;
import com.cyteria.home.companion.remoteconfig.RemoteConfigManager;
import com.cyteria.home.companion.account.UserResultCache;
import com.cyteria.home.companion.feedback.DiagnosticInfo;
import com.cyteria.home.companion.net.CompanionApi;
import com.cyteria.home.companion.presentation.CompanionViewModelFactory;
import com.cyteria.home.companion.presentation.IntroViewModelFactory;
import com.cyteria.home.companion.presentation.account.accountdetails.AccountDetailsViewModelFactory;
import com.cyteria.home.companion.presentation.account.accountedit.EmailEditViewModelFactory;
import com.cyteria.home.companion.presentation.account.accountedit.NameEditViewModelFactory;
import com.cyteria.home.companion.presentation.account.accountedit.PasswordEditViewModelFactory;
import com.cyteria.home.companion.presentation.auth.ForgotPasswordViewModelFactory;
import com.cyteria.home.companion.presentation.auth.login.LoginViewModelFactory;
import com.cyteria.home.companion.presentation.auth.signup.SignupPresenter;
import com.cyteria.home.companion.presentation.calls.CallViewModelFactory;
import com.cyteria.home.companion.presentation.calls.TokenViewModelFactory;
import com.cyteria.home.companion.presentation.device.AddCaregiverViewModelFactory;
import com.cyteria.home.companion.presentation.device.DeviceViewModelFactory;
import com.cyteria.home.companion.presentation.device.MyDevicesViewModelFactory;
import com.cyteria.home.companion.presentation.device.EmergencyContactsViewModelFactory;
import com.cyteria.home.companion.presentation.device.PhotoProcessor;
import com.cyteria.home.companion.presentation.history.HistoryController;
import com.cyteria.home.companion.presentation.history.HistoryPresenter;
import com.cyteria.home.companion.presentation.home.HomeViewModelFactory;
import com.cyteria.home.companion.presentation.house.HouseViewModelFactory;
import com.cyteria.home.companion.presentation.introloading.IntroLoadingViewModelFactory;
import com.cyteria.home.companion.presentation.legal.LegalViewModelFactory;
import com.cyteria.home.companion.presentation.menu.MenuViewModelFactory;
import com.cyteria.home.companion.presentation.pairing.PairingFailedViewModelFactory;
import com.cyteria.home.companion.presentation.pairing.PairingViewModelFactory;
import com.cyteria.home.companion.presentation.roomlearning.RoomLearningViewModelFactory;
import com.cyteria.home.companion.presentation.subscription.ExpiryViewModelFactory;
import com.cyteria.home.companion.presentation.support.SupportViewModelFactory;
import com.cyteria.home.companion.presentation.welcome.WelcomeViewModelFactory;
import com.cyteria.home.companion.settings.CompanionSettings;
import com.cyteria.home.companion.voip.CompanionPushHandler;
import com.cyteria.home.companion.voip.VoipRegistrar;

import java.util.HashSet;

public class CyteriaHomeCompanionApplication extends MultiDexApplication {

    /**
     * Service and cache fields are all assigned in initServices; releaseServices sets only some of
     * them back to null.
     */
    private AnalyticsTracker analytics;
    private CompanionApi apiClient;
    private ResponseCache responseCache;
    private AuthRepository authRepository;
    /**
     * Shares its simple class name with the auth package's AuthRepository above, so it is declared
     * with its fully qualified type.
     */
    private com.cyteria.home.companion.account.AuthRepository accountRepository;
    private DeviceRepository deviceRepository;
    private UserResultCache userResultCache;
    private CompanionPushHandler pushHandler;
    private VoipRegistrar voipRegistrar;
    private ResultHolder resultHolder;
    private ThrottledRequester throttledRequester;
    private ItemCache itemCache;
    private RemoteConfigManager remoteConfigManager;
    private DeviceCache deviceCache;

    private DeviceStateManager deviceStateManager;
    private HistoryCache historyCache;
    private LiveDataCache liveDataCache;
    private ResultCache resultCache;
    private DeviceStatusMerger deviceStatusMerger;
    private PhotoProcessor photoProcessor;
    private HistoryController historyController;
    private ExpiryViewModelFactory subscriptionController;
    private EmergencyContactsViewModelFactory emergencyContactsViewModelFactory;
    private HouseViewModelFactory houseController;

    /**
     * These factory and presenter fields are built last in initServices, from the services above.
     */
    private IntroViewModelFactory mainPresenter;
    private CompanionViewModelFactory dashboardPresenter;
    private LoginViewModelFactory loginPresenter;
    private SignupPresenter signupPresenter;
    private HomeViewModelFactory homePresenter;
    private HistoryPresenter historyPresenter;
    private PairingViewModelFactory pairingPresenter;
    private EmailEditViewModelFactory accountEditPresenter;
    private NameEditViewModelFactory accountEditSettings;
    private PasswordEditViewModelFactory accountEditPassword;
    private ForgotPasswordViewModelFactory authPresenter;
    private AccountDetailsViewModelFactory accountDetailsPresenter;
    private DeviceViewModelFactory devicePresenter;
    private LegalViewModelFactory legalPresenter;
    private MenuViewModelFactory menuPresenter;

    private WelcomeViewModelFactory welcomePresenter;
    private SessionRepository sessionRepository;
    private TokenViewModelFactory tokenViewModelFactory;
    private IntroLoadingViewModelFactory introLoadingPresenter;
    private MyDevicesViewModelFactory myDevicesViewModelFactory;
    private SupportViewModelFactory supportPresenter;

    private CallViewModelFactory callsPresenter;
    private RoomLearningViewModelFactory roomLearningPresenter;
    private CompanionSettings preferences;

    private PairingFailedViewModelFactory pairingController;
    private AddCaregiverViewModelFactory addCaregiverViewModelFactory;

    @Override
    public void onCreate() {
        super.onCreate();
        // Only onCreate runs this; a rebuild through ensureServices calls initServices alone, so
        // Places is not initialized a second time.
        Places.initialize(this, getString(R.string.google_api_key));
        initServices();
        // Registered after initServices, so when the first activity is created apiClient is
        // already set and ensureServices builds nothing new.
        registerActivityLifecycleCallbacks(new ActivityTracker());
    }

    private void initServices() {
        // Created first because most of the later constructors take it.
        analytics = new AnalyticsTracker(this);

        // The base URL comes from a string resource. This field is also the marker that
        // ensureServices checks, since releaseServices sets it to null.
        apiClient = new CompanionApi(getString(R.string.api_base_url));
        remoteConfigManager = new RemoteConfigManager();
        authRepository = new AuthRepository(this);
        userResultCache = new UserResultCache();
        // accountRepository needs apiClient, analytics and userResultCache, so those three must
        // exist before this line.
        accountRepository = new com.cyteria.home.companion.account.AuthRepository(apiClient, analytics, userResultCache, getString(R.string.dlink_host));

        // Each initServices call creates fresh caches. Those passed below are handed by reference
        // to deviceRepository, pushHandler and several factories.
        itemCache = new ItemCache();
        deviceCache = new DeviceCache();
        responseCache = new ResponseCache();
        historyCache = new HistoryCache();
        liveDataCache = new LiveDataCache();
        resultCache = new ResultCache();

        // deviceRepository shares the cache instances created just above; other objects receive
        // these same instances, so they all see the same cached data.
        deviceRepository = new DeviceRepository(
                apiClient,
                analytics,
                itemCache,
                deviceCache,
                historyCache,
                responseCache,
                liveDataCache,
                resultCache
        );

        // throttledRequester wraps authRepository and deviceRepository, so both must already exist.
        throttledRequester = new ThrottledRequester(authRepository, deviceRepository);
        preferences = new CompanionSettings(getApplicationContext());
        // sessionRepository depends on preferences, which is created on the line before.
        sessionRepository = new SessionRepository(authRepository, accountRepository, preferences, remoteConfigManager);

        // Gets the application itself as its context, plus authRepository and apiClient.
        voipRegistrar = new VoipRegistrar(this, authRepository, apiClient);
        // pushHandler depends on voipRegistrar, so voipRegistrar is built first.
        pushHandler = new CompanionPushHandler(
                authRepository,
                voipRegistrar,
                accountRepository,
                deviceRepository,
                analytics,
                itemCache,
                deviceCache
        );

        // deviceStateManager takes pushHandler and throttledRequester, so it has to follow both.
        deviceStateManager = new DeviceStateManager(
                analytics,
                authRepository,
                pushHandler,
                apiClient,
                throttledRequester
        );

        photoProcessor = new PhotoProcessor(this);
        // deviceStatusMerger is built from deviceStateManager, and several factories
        // below take deviceStatusMerger, so it comes before them.
        deviceStatusMerger = new DeviceStatusMerger(deviceStateManager);
        // One ResultHolder goes to both dashboardPresenter and devicePresenter, so the two share
        // the same holder.
        resultHolder = new ResultHolder();

        // None of the factories below takes another factory, only services and caches built above,
        // so each one must stay after the objects it receives.
        mainPresenter = new IntroViewModelFactory(analytics, authRepository, accountRepository, deviceRepository, preferences, sessionRepository);
        dashboardPresenter = new CompanionViewModelFactory(
                analytics, authRepository,
                accountRepository,
                deviceRepository,
                preferences,
                sessionRepository,
                throttledRequester,
                deviceStateManager,
                itemCache,
                deviceCache,
                deviceStatusMerger,
                resultHolder
        );
        loginPresenter = new LoginViewModelFactory(authRepository, analytics, sessionRepository, preferences);
        signupPresenter = new SignupPresenter(authRepository, analytics, sessionRepository, preferences);
        homePresenter = new HomeViewModelFactory(deviceRepository, deviceStateManager);
        // historyPresenter and historyController both take deviceRepository, analytics and
        // authRepository; only historyPresenter also gets deviceStatusMerger and historyCache.
        historyPresenter = new HistoryPresenter(deviceRepository, analytics, authRepository, deviceStatusMerger, historyCache);
        pairingPresenter = new PairingViewModelFactory(accountRepository, throttledRequester, analytics, authRepository, itemCache, deviceCache, userResultCache);
        historyController = new HistoryController(deviceRepository, analytics, authRepository);

        accountEditPresenter = new EmailEditViewModelFactory(analytics, authRepository, accountRepository);
        accountEditSettings = new NameEditViewModelFactory(analytics, accountRepository, authRepository);
        accountEditPassword = new PasswordEditViewModelFactory(analytics, accountRepository, authRepository);
        authPresenter = new ForgotPasswordViewModelFactory(analytics, accountRepository);
        // Receives the same itemCache, deviceCache and userResultCache instances as
        // pairingPresenter.
        accountDetailsPresenter = new AccountDetailsViewModelFactory(analytics, authRepository, accountRepository, sessionRepository,
                itemCache, deviceCache, userResultCache );

        devicePresenter = new DeviceViewModelFactory(analytics, deviceRepository, photoProcessor, resultHolder, pushHandler );
        menuPresenter = new MenuViewModelFactory(analytics );

        legalPresenter = new LegalViewModelFactory(preferences);
        welcomePresenter = new WelcomeViewModelFactory(preferences);
        // Version name and code are read from the package manager; either one becomes an empty
        // string if the lookup throws.
        supportPresenter = new SupportViewModelFactory(
                new DiagnosticInfo(
                        getVersionName(this),
                        getVersionCode(this)
                ), apiClient, authRepository, deviceRepository, accountRepository,
                analytics, deviceStatusMerger);

        callsPresenter = new CallViewModelFactory(deviceRepository, analytics, authRepository);
        tokenViewModelFactory = new TokenViewModelFactory(deviceRepository, analytics);
        introLoadingPresenter = new IntroLoadingViewModelFactory(deviceRepository);
        myDevicesViewModelFactory = new MyDevicesViewModelFactory(deviceStatusMerger);
        // Built with no dependencies.
        pairingController = new PairingFailedViewModelFactory();
        roomLearningPresenter = new RoomLearningViewModelFactory(deviceStateManager);
        addCaregiverViewModelFactory = new AddCaregiverViewModelFactory(analytics, deviceRepository, responseCache,
                accountRepository);
        emergencyContactsViewModelFactory = new EmergencyContactsViewModelFactory(analytics, deviceRepository );
        // Like photoProcessor and voipRegistrar, it gets the application itself as a context.
        houseController = new HouseViewModelFactory(this, analytics, deviceRepository, liveDataCache );
        subscriptionController = new ExpiryViewModelFactory(deviceStatusMerger);
    }

    /**
     * Tracks activities only from creation to destruction. Starting, pausing or stopping an
     * activity never leads to a release, and those callbacks are left empty.
     */
    private class ActivityTracker implements ActivityLifecycleCallbacks {
        /**
         * Holds each activity from onActivityCreated until onActivityDestroyed. Adding one that is
         * already present changes nothing.
         */
        HashSet<Activity> openActivities = new HashSet<>();
        /**
         * The no-argument Handler binds to the looper of the thread that creates it. Here that is
         * the thread running onCreate, so the delayed checks run on that thread as well.
         */
        Handler handler = new Handler();

        /**
         * The check runs when the delayed task fires, not when the destroy happens. For example,
         * if one activity is destroyed and another is created 300 ms later, the set is non-empty
         * at the 1000 ms check and nothing is released.
         */
        private void closeIfNoActivities() {
            if (openActivities.isEmpty()) {
                onAllActivitiesClosed();
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            // Added before ensureServices, so the activity that triggers a rebuild is counted like
            // any other.
            openActivities.add(activity);
            // After a release, the next activity created finds apiClient null and gets a fully
            // rebuilt set of objects, including new empty caches.
            ensureServices();
        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Removing an activity that is not in the set has no effect.
            openActivities.remove(activity);
            // Release services if no activity is left after a short delay
            handler.postDelayed(this::closeIfNoActivities, 1000);
        }
    }

    /**
     * Reached only from closeIfNoActivities, once the set is empty.
     */
    private void onAllActivitiesClosed() {
        releaseServices();
    }

    /**
     * Each service that gets a release, shutdown, clear or dispose call is null-checked first.
     * analytics, sessionRepository, the caches, resultHolder and deviceStatusMerger are left as
     * they are, and the next initServices replaces them.
     */
    private void releaseServices() {
        // Cleared so that ensureServices rebuilds everything on the next activity creation.
        apiClient = null;
        if (accountRepository != null) {
            accountRepository.release();
            accountRepository = null;
        }
        if (deviceRepository != null) {
            deviceRepository.shutdown();
            deviceRepository = null;
        }
        if (throttledRequester != null) {
            throttledRequester.clearRequest();
            throttledRequester = null;
        }
        // Only the reference is dropped; no method is called on it.
        preferences = null;

        if (voipRegistrar != null) {
            voipRegistrar.dispose();
            voipRegistrar = null;
        }
        if (authRepository != null) {
            authRepository.dispose();
            authRepository = null;
        }
        // deviceStateManager, pushHandler and photoProcessor are stopped here but keep their
        // references until initServices replaces them.
        if (deviceStateManager != null) {
            deviceStateManager.shutdown();
        }
        if (pushHandler != null) {
            pushHandler.unregisterListeners();
        }
        if (photoProcessor != null) {
            photoProcessor.shutdown();
        }

        // Getters for the factories nulled here return null until an activity is created again.
        // dashboardPresenter, accountEditPassword, houseController and subscriptionController are
        // not cleared and keep their old objects until initServices replaces them.
        mainPresenter = null;
        callsPresenter = null;
        tokenViewModelFactory = null;
        supportPresenter = null;
        loginPresenter = null;
        signupPresenter = null;
        homePresenter = null;

        historyController = null;
        historyPresenter = null;
        pairingPresenter = null;

        accountEditPresenter = null;
        accountDetailsPresenter = null;
        accountEditSettings = null;
        authPresenter = null;
        devicePresenter = null;
        menuPresenter = null;
        legalPresenter = null;

        welcomePresenter = null;
        introLoadingPresenter = null;
        myDevicesViewModelFactory = null;
        pairingController = null;
        roomLearningPresenter = null;

        addCaregiverViewModelFactory = null;
        emergencyContactsViewModelFactory = null;
    }

    /**
     * Checks only apiClient. The other fields are assumed to be null or stale whenever it is,
     * because releaseServices clears it first.
     */
    private void ensureServices() {
        if (apiClient == null) {
            initServices();
        }
    }

    /**
     * Returns the package's versionName, or an empty string if the package lookup throws.
     */
    private static String getVersionName(Context context) {
        String versionName = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    private static String getVersionCode(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Turns the integer code into text, for example 42 into "42"; the fallback after the
            // catch is an empty string.
            return pInfo.versionCode + "";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Each getter returns the field's current value, so callers may see null between a release and
     * the next activity creation.
     */
    public EmergencyContactsViewModelFactory getEmergencyContactsViewModelFactory() {
        return emergencyContactsViewModelFactory;
    }

    public HouseViewModelFactory getHouseController() {
        return houseController;
    }

    public ExpiryViewModelFactory getSubscriptionController() {
        return subscriptionController;
    }

    /**
     * Returns null after releaseServices until ensureServices builds a new repository.
     */
    public DeviceRepository getDeviceRepository() {
        return deviceRepository;
    }

    public IntroViewModelFactory getMainPresenter() {
        return mainPresenter;
    }

    public CompanionViewModelFactory getDashboardPresenter() {
        return dashboardPresenter;
    }

    public LoginViewModelFactory getLoginPresenter() {
        return loginPresenter;
    }

    public SignupPresenter getSignupPresenter() {
        return signupPresenter;
    }

    public WelcomeViewModelFactory getWelcomePresenter() {
        return welcomePresenter;
    }

    public HomeViewModelFactory getHomePresenter() {
        return homePresenter;
    }

    public HistoryPresenter getHistoryPresenter() {
        return historyPresenter;
    }

    public HistoryController getHistoryController() {
        return historyController;
    }

    public SupportViewModelFactory getSupportPresenter() {
        return supportPresenter;
    }

    public PairingViewModelFactory getPairingPresenter() {
        return pairingPresenter;
    }

    public MenuViewModelFactory getMenuPresenter() {
        return menuPresenter;
    }

    public EmailEditViewModelFactory getAccountEditPresenter() {
        return accountEditPresenter;
    }

    public AccountDetailsViewModelFactory getAccountDetailsPresenter() {
        return accountDetailsPresenter;
    }

    public NameEditViewModelFactory getAccountEditSettings() {
        return accountEditSettings;
    }

    public PasswordEditViewModelFactory getAccountEditPassword() {
        return accountEditPassword;
    }

    public ForgotPasswordViewModelFactory getAuthPresenter() {
        return authPresenter;
    }

    public LegalViewModelFactory getLegalPresenter() {
        return legalPresenter;
    }

    public DeviceViewModelFactory getDevicePresenter() {
        return devicePresenter;
    }

    public CallViewModelFactory getCallsPresenter() {
        return callsPresenter;
    }

    public TokenViewModelFactory getTokenViewModelFactory() {
        return tokenViewModelFactory;
    }

    public IntroLoadingViewModelFactory getIntroLoadingPresenter() {
        return introLoadingPresenter;
    }

    public MyDevicesViewModelFactory getMyDevicesViewModelFactory() {
        return myDevicesViewModelFactory;
    }

    public RoomLearningViewModelFactory getRoomLearningPresenter() {
        return roomLearningPresenter;
    }

    public PairingFailedViewModelFactory getPairingController() {
        return pairingController;
    }

    public AddCaregiverViewModelFactory getAddCaregiverViewModelFactory() {
        return addCaregiverViewModelFactory;
    }
}
