/*
 * Wires the application's object graph in nested scopes: an application scope of lazily created
 * singletons, a service scope built per serviceBuilder() call, and per-activity, per-fragment and
 * per-view-model scopes created from it. Builder.build() requires an AppModule and defaults the
 * other modules, then AppComponentImpl registers one memoizing provider per shared binding, each
 * delegating to a SwitchingProvider whose integer id selects the factory call. Child scopes keep
 * references to their parents and read the parent's provider fields when a value is needed, so
 * application singletons are shared by every child. View models are produced by a fresh factory
 * call for each request, looked up through a map keyed by class-name strings.
 */
package app.di;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

import app.ads.AdsModule;
import app.ads.AdsRepository;
import app.ads2.AdsStateProvider;
import app.ads2.AppCenterInitializer;
import app.meldetor.ui.MeldeTorEntryName;
import app.meldetor.ui.MeldeTorEntryNameAlt;
import app.meldetor.ui.MeldeTorFlag;
import app.meldetor.ui.MeldeTorInstanceSelectorFragment;
import app.meldetor.ui.InstanceSelectorViewModel;
import app.meldetor.ui.PixelfedRepository;
import app.flip.compose.CreateFlipViewModel;
import app.flip.compose.FlipEntryName;
import app.flip.compose.FlipEntryNameAlt;
import app.flip.compose.FlipFlag;
import app.flip.compose.MagazinePickerViewModel;
import app.flip.compose.TabletDialog;
import app.flip.compose.TabletFragment;
import app.flip.compose.TabletLayout;
import app.magazine.MagazineEditViewModel;
import app.magazine.MagazineEntryName;
import app.magazine.MagazineEntryNameAlt;
import app.magazine.MagazineFlag;
import app.mentions.MentionsEntryName;
import app.mentions.MentionsEntryNameAlt;
import app.mentions.MentionsFlag;
import app.mentions.MentionsRepository;
import app.mentions.MentionsRepositoryFactory;
import app.mentions.MentionsViewModel;
import app.requestlog.InjectionHelper;
import app.requestlog.RequestLogFragment;
import app.settings.ComponentFieldSetter;
import app.settings.FieldAssigner;
import app.settings.MagazineSubscriptionFragment;
import app.settings.PushNotificationsFragment;

import builders.ActivitySubcomponentBuilder;
import builders.FragmentSubcomponentBuilder;
import builders.ServiceSubcomponentBuilder;
import builders.ViewModelSubcomponentBuilder;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;

import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;

import commentary.ActivityRepository;
import commentary.ActivityRepositoryFactory;
import commentary.CommentRepository;
import commentary.CommentaryEntryName;
import commentary.CommentaryEntryNameAlt;
import commentary.CommentaryFlag;
import commentary.CommentaryRepository;
import commentary.CommentaryRepositoryFactory;
import commentary.CommentaryShareKey;
import commentary.CommentaryViewModel;
import commentary.FlipsCommentaryViewModel;
import commentary.FeedRepository;
import commentary.LikesCommentaryViewModel;
import commentary.MagazineRepository;
import commentary.NotificationRepository;
import commentary.ProfileRepository;

import com.flipboard.branch.BranchHelper;
import com.flipboard.branch.BranchLaunchActivity;
import com.flipboard.branch.BranchLaunchInjector;
import com.flipboard.branch.BranchProvider;
import com.flipboard.composeBridge.ComposeBridgeActivity;
import com.flipboard.composeBridge.ComposeBridgeInjector;
import com.flipboard.customFeed.WebdomainRepository;
import com.flipboard.share.ShareRepository;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import customfeed.BoardRepository;
import customfeed.CustomFeedEntryName;
import customfeed.CustomFeedEntryNameAlt;
import customfeed.CustomFeedFlag;
import customfeed.CustomFeedTuningViewModel;
import customfeed.CustomFeedViewModel;
import customfeed.ProfileView;
import customfeed.SectionView;
import customfeed.SourcesRepository;
import customfeed.TopicView;

import app.magazine.DataSource;
import datasource.DataSourceProvider;
import datasource.SessionModule;

import appcontext.AppModule;
import appcontext.ContextModule;

import flipboard.activities.AccountLoginActivity;
import flipboard.activities.AccountLoginEntryName;
import flipboard.activities.AccountLoginEntryNameAlt;
import flipboard.activities.AccountLoginRowFactory;
import flipboard.activities.ActivityClassNames;
import flipboard.activities.ActivityClassNamesAlt;
import flipboard.activities.AlwaysEnabledFlagA;
import flipboard.activities.AlwaysEnabledFlagB;
import flipboard.activities.AlwaysEnabledFlagC;
import flipboard.activities.AlwaysOnFlags;
import flipboard.activities.AlwaysOnFlagsAlt;
import flipboard.activities.BranchFirstLaunchViewModel;
import flipboard.activities.BranchInviteDialog;
import flipboard.activities.BranchLaunchState;
import flipboard.activities.DetailActivity;
import flipboard.activities.DetailActivityFields;
import flipboard.activities.FirstLaunchCoverActivity;
import flipboard.activities.FirstLaunchCoverBinder;
import flipboard.activities.FlipClassNames;
import flipboard.activities.FlipClassNamesAlt;
import flipboard.activities.FlipboardActivity;
import flipboard.activities.FlipboardLocalTvActivity;
import flipboard.activities.RecommendedFollowActivity;
import flipboard.activities.SectionActivity;
import flipboard.activities.TopicPickerActivity;
import flipboard.activities.TopicPickerEntryName;
import flipboard.activities.TopicPickerEntryNameAlt;
import flipboard.activities.TopicPickerEntryNameFourth;
import flipboard.activities.TopicPickerEntryNameThird;
import flipboard.activities.TopicPickerFactory;

import flipboard.app.FlipboardApplication;

import flipboard.gui.FlipListView;
import flipboard.gui.FlipMenuView;
import flipboard.gui.FlipPageView;
import flipboard.gui.MagazineInfoDialog;
import flipboard.gui.MagazineInfoViewModel;

import flipboard.io.RequestLogStore;

import flipboard.jira.ReportIssueActivity;
import flipboard.jira.ReportIssueWiring;

import flipboard.service.FlipboardManager;

import flap.FlapModule;
import flap.FlapProviderFactory;
import flap.FlapService;
import flap.FlapServiceFactory;

import config.AppConfigProvider;
import config.AppStateProvider;
import config.FeedProviderFactory;
import config.InterceptorProvider;
import config.LoaderProvider;

import dagger.internal.DoubleCheck;
import dagger.internal.LazyClassKeyMap;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import preferences.CacheProvider;
import preferences.DatabaseProvider;
import preferences.FileProvider;

import data.DataModule;
import data.NetworkStoreProvider;

import feedback.FeedbackManager;

import retrofit2.CallAdapter;

import okhttp3.OkHttpClient;
import okhttp3.Interceptor;

import api.ApiCache;
import api.ApiCacheModule;
import api.ApiClient;
import api.ApiClientModule;
import api.ApiConfig;
import api.ApiFactory;
import api.ApiInterceptor;
import api.ApiInterceptorModule;
import api.ApiRequestFactory;
import api.ApiRequestModule;
import api.ApiService;
import api.ApiServiceModule;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.ViewModelLifecycle;

import user.SessionProvider;
import user.UserInfoProvider;
import user.UserInfoProviderFactory;
import user.UserRepository;

import kotlin.Unit;

import mastodon.ui.MastodonFragment;
import mastodon.ui.MastodonFragmentInjector;

import mastodon.data.MastodonRepository;

import java.util.List;
import java.util.Map;
import java.util.Set;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;

/**
 * Only builder() and the Builder type are public; every component implementation is a private
 * nested class reached through the object Builder.build() returns.
 */
public final class AppComponent {
  /**
   * Returns a new Builder on each call; each graph built from any builder has its own set of
   * singletons.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Application scope holding the six module instances and one DoubleCheck-wrapped provider per
   * shared binding, so each such binding's factory runs at most once per AppComponentImpl, on its
   * first get(). Bindings exposed through plain methods, such as flapService(), are not memoized
   * and run their factory on every call.
   */
  private static final class AppComponentImpl extends AppComponentBase {
    /**
     * Handed to every SwitchingProvider so the switch can reach this instance's provider fields
     * and the static module accessors.
     */
    private final AppComponentImpl getSelfReference = this;

    private final AppModule appModule;

    private final AppCenterInitializer appCenterInitializer;

    /**
     * Holds the FlapModule received as viewModelModule; it is the first argument to both
     * FlapServiceFactory.provide and FlapProviderFactory.provide.
     */
    private final FlapModule getViewModelModule;

    private final BranchSdkFactory branchSdkFactory;

    private final SessionModule getSessionModule;

    private final DataModule dataModule;

    /**
     * Singleton from id 1, shared by the FlipboardManager factory, the id 13 interceptor and the
     * request-log and report-issue injection sites.
     */
    Provider<RequestLogStore> requestLogStore;

    Provider<FlipboardManager> flipboardManager;

    Provider<BranchProvider> branchProvider;

    Provider<BranchHelper> branchHelper;

    /**
     * Three distinct SharedPreferences singletons exist: prefs from id 5, cachePrefs from id 17
     * and sessionPrefs from id 7. They share one type, so swapping the fields at a call site
     * compiles but gives the consumer a different store.
     */
    Provider<SharedPreferences> prefs;

    Provider<SharedPreferences> cachePrefs;

    Provider<List<Interceptor>> networkInterceptors;

    Provider<ApiService> apiService;

    Provider<ApiConfig> apiConfig;

    Provider<ApiFactory> apiFactory;

    Provider<ApiClient> apiClient;

    /**
     * Holds the ApiRequestFactory from id 18, built from apiCache; provideAccountStore and
     * provideFeedStore both read it.
     */
    Provider<ApiRequestFactory> cachedNetworkStore;

    Provider<ApiCache> apiCache;

    /**
     * Holds the ApiInterceptor from id 21; only provideFeedStore reads it.
     */
    Provider<ApiInterceptor> cachedPrefStore;

    /**
     * Holds the AdsRepository from id 22, which DetailActivity receives on injection.
     */
    Provider<AdsRepository> cachedLocalStore;

    /**
     * Holds the CommentaryRepository from id 23; CommentaryViewModel, FlipsCommentaryViewModel and
     * LikesCommentaryViewModel all receive this one instance.
     */
    Provider<CommentaryRepository> cachedUserStore;

    Provider<ActivityRepository> cachedSearchStore;

    Provider<FeedbackManager> cachedFeedbackStore;

    Provider<MentionsRepository> cachedAdStore;

    /**
     * Holds the UserInfoProvider from id 20, built from userRepository; used by the FLAP
     * interceptors and CreateFlipViewModel.
     */
    Provider<UserInfoProvider> cachedSessionStore;

    Provider<SharedPreferences> sessionPrefs;

    Provider<UserRepository> userRepository;

    Provider<ShareRepository> shareRepository;

    Provider<DataSource> dataSource;

    Provider<Function2<Application, String, Unit>> urlLauncher;

    Provider<Interceptor> authInterceptor;

    Provider<OkHttpClient> httpClient;

    /**
     * Stores the modules before calling initialize and initialize2, because the providers created
     * there reach these fields through the static accessors once they are resolved. Creating a
     * provider resolves nothing; each factory waits for its first get().
     */
    AppComponentImpl(AppModule appModule,
        AppCenterInitializer appCenterInitializer,
        FlapModule viewModelModule,
        BranchSdkFactory branchSdkFactory,
        SessionModule sessionModule,
        DataModule dataModule) {

      this.appModule = appModule;
      this.branchSdkFactory = branchSdkFactory;
      this.appCenterInitializer = appCenterInitializer;
      this.dataModule = dataModule;
      this.getSessionModule = sessionModule;
      this.getViewModelModule = viewModelModule;
      // initialize assigns ids 0 to 24 and initialize2 ids 25 and 26, giving 27 provider fields;
      // all must be assigned before any get(), because the switch calls get() on sibling fields
      // and an unassigned one would throw NullPointerException.
      initialize(appModule, appCenterInitializer, viewModelModule, branchSdkFactory, sessionModule, dataModule);
      initialize2(appModule, appCenterInitializer, viewModelModule, branchSdkFactory, sessionModule, dataModule);

    }

    /**
     * These static accessors let the nested SwitchingProvider read module fields: getCacheModule
     * returns the AppCenterInitializer, getServiceModule the BranchSdkFactory and getNetworkModule
     * the SessionModule.
     */
    static AppModule getAppModule(AppComponentImpl appComponentImpl) {
      return appComponentImpl.appModule;
    }

    static AppCenterInitializer getCacheModule(AppComponentImpl appComponentImpl) {
      return appComponentImpl.appCenterInitializer;
    }

    static BranchSdkFactory getServiceModule(AppComponentImpl appComponentImpl) {
      return appComponentImpl.branchSdkFactory;
    }

    static SessionModule getNetworkModule(AppComponentImpl appComponentImpl) {
      return appComponentImpl.getSessionModule;
    }

    static DataModule getDataModule(AppComponentImpl appComponentImpl) {
      return appComponentImpl.dataModule;
    }

    /**
     * The assignment order differs from id order and has no effect, since each DoubleCheck only
     * stores its SwitchingProvider and dependencies are looked up through the component when get()
     * first runs.
     */
    private void initialize(final AppModule appModule, final AppCenterInitializer appCenterInitializer, final FlapModule viewModelModule, final BranchSdkFactory branchSdkFactory, final SessionModule sessionModule, final DataModule dataModule) {
      this.requestLogStore = DoubleCheck.provider(new SwitchingProvider<RequestLogStore>(getSelfReference, 1));
      this.networkInterceptors = DoubleCheck.provider(new SwitchingProvider<List<Interceptor>>(getSelfReference, 2));
      this.branchHelper = DoubleCheck.provider(new SwitchingProvider<BranchHelper>(getSelfReference, 4));
      this.prefs = DoubleCheck.provider(new SwitchingProvider<SharedPreferences>(getSelfReference, 5));
      this.branchProvider = DoubleCheck.provider(new SwitchingProvider<BranchProvider>(getSelfReference, 3));
      this.sessionPrefs = DoubleCheck.provider(new SwitchingProvider<SharedPreferences>(getSelfReference, 7));
      this.userRepository = DoubleCheck.provider(new SwitchingProvider<UserRepository>(getSelfReference, 6));
      this.flipboardManager = DoubleCheck.provider(new SwitchingProvider<FlipboardManager>(getSelfReference, 0));
      this.urlLauncher = DoubleCheck.provider(new SwitchingProvider<Function2<Application, String, Unit>>(getSelfReference, 8));
      this.shareRepository = DoubleCheck.provider(new SwitchingProvider<ShareRepository>(getSelfReference, 9));
      this.dataSource = DoubleCheck.provider(new SwitchingProvider<DataSource>(getSelfReference, 10));
      this.httpClient = DoubleCheck.provider(new SwitchingProvider<OkHttpClient>(getSelfReference, 11));
      this.apiClient = DoubleCheck.provider(new SwitchingProvider<ApiClient>(getSelfReference, 12));
      this.authInterceptor = DoubleCheck.provider(new SwitchingProvider<Interceptor>(getSelfReference, 13));
      this.apiConfig = DoubleCheck.provider(new SwitchingProvider<ApiConfig>(getSelfReference, 14));
      this.cachePrefs = DoubleCheck.provider(new SwitchingProvider<SharedPreferences>(getSelfReference, 17));
      this.apiService = DoubleCheck.provider(new SwitchingProvider<ApiService>(getSelfReference, 16));
      this.apiFactory = DoubleCheck.provider(new SwitchingProvider<ApiFactory>(getSelfReference, 15));
      this.apiCache = DoubleCheck.provider(new SwitchingProvider<ApiCache>(getSelfReference, 19));
      this.cachedNetworkStore = DoubleCheck.provider(new SwitchingProvider<ApiRequestFactory>(getSelfReference, 18));
      this.cachedSessionStore = DoubleCheck.provider(new SwitchingProvider<UserInfoProvider>(getSelfReference, 20));
      this.cachedPrefStore = DoubleCheck.provider(new SwitchingProvider<ApiInterceptor>(getSelfReference, 21));
      this.cachedLocalStore = DoubleCheck.provider(new SwitchingProvider<AdsRepository>(getSelfReference, 22));
      this.cachedSearchStore = DoubleCheck.provider(new SwitchingProvider<ActivityRepository>(getSelfReference, 24));
      this.cachedUserStore = DoubleCheck.provider(new SwitchingProvider<CommentaryRepository>(getSelfReference, 23));

    }

    /**
     * Assigns the last two ids; as in initialize, nothing is resolved here, so splitting the work
     * across two methods does not change behaviour.
     */
    private void initialize2(final AppModule appModule, final AppCenterInitializer appCenterInitializer, final FlapModule viewModelModule, final BranchSdkFactory branchSdkFactory, final SessionModule sessionModule, final DataModule dataModule) {
      this.cachedFeedbackStore = DoubleCheck.provider(new SwitchingProvider<FeedbackManager>(getSelfReference, 25));
      this.cachedAdStore = DoubleCheck.provider(new SwitchingProvider<MentionsRepository>(getSelfReference, 26));

    }

    /**
     * Sets three members on the passed application and returns it. Reading flipboardManager here
     * resolves id 0 and its whole dependency chain at this point, while
     * AppConfigProvider.provide() is called on every injection rather than cached.
     */
    private FlipboardApplication injectFlipboardApplication(FlipboardApplication flipboardApplication) {
      ApplicationInjector.injectFlipboardManager(flipboardApplication, flipboardManager.get());
      ApplicationInjector.injectUrlLauncher(flipboardApplication, urlLauncher.get());
      ApplicationInjector.injectAppConfig(flipboardApplication, AppConfigProvider.provide());
      return flipboardApplication;
    }

    /**
     * Returns an empty immutable set on each call; callers get no entries and cannot add any.
     */
    @Override
    public Set<Boolean> emptyBooleanSet() {
      return ImmutableSet.<Boolean>of();
    }

    /**
     * Returns the id 10 singleton, built from the SessionModule and a single flapService() call
     * made on first access.
     */
    @Override
    public DataSource dataSource() {
      return dataSource.get();
    }

    @Override
    public void injectApplication(FlipboardApplication flipboardApplication) {
      injectFlipboardApplication(flipboardApplication);
    }

    /**
     * Not memoized: each call returns whatever CustomFeedProvider.provideCustomFeed() gives, the
     * same call CustomFeedViewModel uses in the view-model switch.
     */
    @Override
    public WebdomainRepository webdomainRepository() {
      return CustomFeedProvider.provideCustomFeed();
    }

    @Override
    public ShareRepository shareRepository() {
      return shareRepository.get();
    }

    /**
     * Assembles a FlapService on every call from the FlapModule, three singletons and three values
     * that are rebuilt each time. Singletons that take a FlapService (ids 9, 10, 23, 24 and 26)
     * each keep the one assembled on their first resolution, while the per-call repository methods
     * below assemble a new one each time.
     */
    @Override
    public FlapService flapService() {
      // provideAccountStore and provideFeedStore both return an Interceptor, so their positions
      // decide which parameter of FlapServiceFactory.provide each fills; swapping them still
      // compiles.
      return FlapServiceFactory.provide(getViewModelModule, httpClient.get(), apiClient.get(), authInterceptor.get(), provideAccountStore(), provideFeedStore(), provideLoader());
    }

    /**
     * The returned builder gets this instance as parent, so every service component it builds
     * reads the same application singletons.
     */
    @Override
    public ServiceSubcomponentBuilder serviceBuilder() {
      // Each call returns a new builder; a SavedStateHandleHolder must be set before build().
      return new ServiceComponentBuilder(getSelfReference);
    }

    /**
     * Not memoized: each call runs BoardRepositoryFactory.provide on a newly assembled
     * FlapService; view-model ids 5 and 6 each trigger one.
     */
    BoardRepository provideResultsStore() {
      return BoardRepositoryFactory.provide(flapService());
    }

    /**
     * Used together with provideTracker by view-model id 1, each one assembling its own
     * FlapService.
     */
    MastodonRepository provideTabBar() {
      return MastodonRepositoryProvider.provideMastodonRepository(flapService());
    }

    /**
     * Builds the Function0<String> from the AppModule context on each call; view-model ids 3, 4
     * and 6 each receive a separate one.
     */
    Function0<String> provideDetailStore() {
      return ContextStringProvider.provideContextString(ContextModule.provideContext(appModule));
    }

    /**
     * Built per call from the AppModule context; only MagazineEditViewModel (view-model id 4) uses
     * it.
     */
    Function2<String, Integer, Drawable> provideHeaderText() {
      return IconProvider.provideIcon(ContextModule.provideContext(appModule));
    }

    /**
     * Combines five singletons (apiConfig, apiFactory, cachedNetworkStore, apiClient,
     * cachedSessionStore) through FlapProviderFactory with the FlapModule; the factory call itself
     * repeats each time flapService() runs.
     */
    Interceptor provideAccountStore() {
      return FlapProviderFactory.provide(getViewModelModule, apiConfig.get(), apiFactory.get(), cachedNetworkStore.get(), apiClient.get(), cachedSessionStore.get());
    }

    /**
     * Shares apiConfig, cachedNetworkStore, apiFactory and cachedSessionStore with
     * provideAccountStore and adds cachedPrefStore; it takes no module argument.
     */
    Interceptor provideFeedStore() {
      return FeedProviderFactory.provide(apiConfig.get(), cachedNetworkStore.get(), apiFactory.get(), cachedPrefStore.get(), cachedSessionStore.get());
    }

    /**
     * Wraps LoaderProvider.provide() in a one-element immutable set; ImmutableSet.of throws
     * NullPointerException on a null element, so a null result fails here.
     */
    Set<CallAdapter.Factory> provideLoader() {
      return ImmutableSet.<CallAdapter.Factory>of(LoaderProvider.provide());
    }

    PixelfedRepository provideTracker() {
      return PixelfedRepositoryProvider.providePixelfedRepository(flapService());
    }

    SourcesRepository provideClient() {
      return SourcesRepositoryProvider.provideSourcesRepository(flapService());
    }

    // Each id stands for one application-wide binding; the switch creates it on demand.
    private static final class SwitchingProvider<T> implements Provider<T> {
      /**
       * Parent component whose fields and modules the switch reads at get() time, not at
       * construction.
       */
      private final AppComponentImpl appComponentImpl;

      /**
       * Selects the binding in get(); only 0 to 26 have cases.
       */
      private final int id;

      SwitchingProvider(AppComponentImpl appComponentImpl, int id) {
        this.appComponentImpl = appComponentImpl;
        this.id = id;
      }

      /**
       * Runs the factory for id on every call; caching comes only from the DoubleCheck wrapped
       * around this instance. The unchecked cast relies on the id matching the type argument
       * chosen in initialize, such as id 5 with SharedPreferences; a mismatch surfaces as
       * ClassCastException where the value is used.
       */
      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        switch (id) {
          // Resolving id 0 first resolves ids 1, 2, 3 and 6; id 3 pulls ids 4 and 5 and id 6 pulls
          // id 7, so the first FlipboardManager request can create eight singletons.
          case 0:
            return (T) (ServiceProvider.provideService(ContextModule.provideContext(AppComponentImpl.getAppModule(appComponentImpl)), appComponentImpl.requestLogStore.get(), appComponentImpl.networkInterceptors.get(), appComponentImpl.branchProvider.get(), appComponentImpl.userRepository.get()));

          case 1:
            return (T) (IoHandlerProvider.provideIoHandler());

          case 2:
            return (T) (AppStateProvider.provide());

          // branchProvider is created by SectionUpdater.create from the BranchSdkFactory module,
          // the branchHelper singleton (id 4) and prefs (id 5).
          case 3:
            return (T) (SectionUpdater.create(AppComponentImpl.getServiceModule(appComponentImpl), appComponentImpl.branchHelper.get(), appComponentImpl.prefs.get()));

          case 4:
            return (T) (BranchHelperProvider.provideBranch());

          case 5:
            return (T) (DatabaseProvider.provide(ContextModule.provideContext(AppComponentImpl.getAppModule(appComponentImpl))));

          // userRepository takes sessionPrefs (id 7), not prefs (id 5); VoidActionProvider is
          // called afresh each time this case runs, which DoubleCheck limits to once.
          case 6:
            return (T) (SessionProvider.provide(ContextModule.provideContext(AppComponentImpl.getAppModule(appComponentImpl)), appComponentImpl.sessionPrefs.get(), VoidActionProvider.provideVoidAction()));

          case 7:
            return (T) (CacheProvider.provide(ContextModule.provideContext(AppComponentImpl.getAppModule(appComponentImpl))));

          // urlLauncher comes from the AppCenterInitializer module reached through getCacheModule.
          case 8:
            return (T) (AdsStateProvider.provide(AppComponentImpl.getCacheModule(appComponentImpl)));

          // Ids 9 and 10 each call flapService() once on first resolution, so shareRepository and
          // dataSource hold different FlapService assemblies.
          case 9:
            return (T) (NetworkStoreProvider.provide(AppComponentImpl.getDataModule(appComponentImpl), appComponentImpl.flapService()));

          case 10:
            return (T) (DataSourceProvider.provide(AppComponentImpl.getNetworkModule(appComponentImpl), appComponentImpl.flapService()));

          // httpClient and the FlipboardManager (id 0) both receive the single networkInterceptors
          // list from id 2.
          case 11:
            return (T) (InterceptorProvider.provide(appComponentImpl.networkInterceptors.get()));

          case 12:
            return (T) (PreferencesProvider.providePreferences(appComponentImpl.prefs.get()));

          case 13:
            return (T) (IoHandlerWrapperProvider.provideIoHandlerWrapper(appComponentImpl.requestLogStore.get()));

          case 14:
            return (T) (ApiConfigProvider.provide());

          // apiFactory depends on apiService (id 16), which needs the context, apiConfig, prefs
          // and cachePrefs; initialize assigns 16 before 15, which does not matter since neither
          // resolves there.
          case 15:
            return (T) (ApiServiceModule.provide(appComponentImpl.apiService.get()));

          case 16:
            return (T) (ApiClientModule.provide(ContextModule.provideContext(AppComponentImpl.getAppModule(appComponentImpl)), appComponentImpl.apiConfig.get(), appComponentImpl.prefs.get(), appComponentImpl.cachePrefs.get()));

          case 17:
            return (T) (FileProvider.provide(ContextModule.provideContext(AppComponentImpl.getAppModule(appComponentImpl))));

          // cachedNetworkStore is derived from apiCache (id 19), which in turn reads prefs.
          case 18:
            return (T) (ApiCacheModule.provide(appComponentImpl.apiCache.get()));

          case 19:
            return (T) (ApiInterceptorModule.provide(appComponentImpl.prefs.get()));

          case 20:
            return (T) (UserInfoProviderFactory.provide(appComponentImpl.userRepository.get()));

          case 21:
            return (T) (ApiRequestModule.provide(ContextModule.provideContext(AppComponentImpl.getAppModule(appComponentImpl)), appComponentImpl.apiConfig.get()));

          case 22:
            return (T) (AdsModule.provide());

          // Resolving id 23 first also resolves cachedSearchStore (id 24), whose factory needs
          // flipboardManager (id 0), so it can pull in the whole id 0 chain. Ids 23 and 24 each
          // call flapService(), giving two FlapService assemblies on that first resolution.
          case 23:
            return (T) (CommentaryRepositoryFactory.provide(appComponentImpl.flapService(), appComponentImpl.cachedSearchStore.get(), StringListProvider.provideStringList(), AttributionInfo.provide(), CrashLoggerProvider.provideCrashLogger()));

          case 24:
            return (T) (ActivityRepositoryFactory.provide(appComponentImpl.flapService(), appComponentImpl.flipboardManager.get()));

          // Built with its no-argument constructor; the DoubleCheck around id 25 keeps it to one
          // instance per component.
          case 25:
            return (T) (new FeedbackManager());

          case 26:
            return (T) (MentionsRepositoryFactory.provide(appComponentImpl.flapService()));

          default:
            // Reached only for an id with no case; it fails at once, carrying the id in the
            // AssertionError.
            throw new AssertionError(id);
        }
      }
    }
  }

  /**
   * Created per serviceBuilder().build() call, so each instance has its own cached ActivityRetainedLifecycle.
   */
  private static final class ServiceComponentImpl extends ServiceComponent {
    /**
     * Parent passed on to every activity and view-model builder created from this service
     * component.
     */
    private final AppComponentImpl appComponent;

    private final ServiceComponentImpl componentSelf = this;

    /**
     * Memoized per instance, so cache() returns the same ActivityRetainedLifecycle for the life of
     * this service component.
     */
    Provider<ActivityRetainedLifecycle> providesCache;

    ServiceComponentImpl(AppComponentImpl appComponent, SavedStateHandleHolder serviceModule) {

      this.appComponent = appComponent;
      initialize(serviceModule);

    }

    private void initialize(final SavedStateHandleHolder serviceModule) {
      this.providesCache = DoubleCheck.provider(new SwitchingProvider<ActivityRetainedLifecycle>(appComponent, componentSelf, 0));

    }

    /**
     * Each call returns a new builder; all activity components it produces share this service
     * component and the application parent.
     */
    @Override
    public ActivitySubcomponentBuilder activityBuilder() {
      return new ActivityComponentBuilder(appComponent, componentSelf);
    }

    @Override
    public ActivityRetainedLifecycle cache() {
      return providesCache.get();
    }

    /**
     * Only id 0 has a case; any other id throws AssertionError.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final AppComponentImpl appComponent;

      private final ServiceComponentImpl serviceImpl;

      private final int id;

      SwitchingProvider(AppComponentImpl appComponent, ServiceComponentImpl serviceImpl, int id) {
        this.appComponent = appComponent;
        this.serviceImpl = serviceImpl;
        this.id = id;
      }

      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        switch (id) {
          case 0:
            return (T) (ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory.provideActivityRetainedLifecycle());

          default:
            throw new AssertionError(id);
        }
      }
    }
  }

  /**
   * Per-activity scope keeping only parent references; it defines no providers, so every member it
   * injects is an application singleton read when inject runs.
   */
  private static final class ActivityComponentImpl extends ActivityComponent {
    private final AppComponentImpl appComponent;

    private final ServiceComponentImpl serviceImpl;

    private final ActivityComponentImpl componentSelf = this;

    ActivityComponentImpl(AppComponentImpl appComponent,
        ServiceComponentImpl serviceImpl, Activity activity) {

      this.appComponent = appComponent;
      this.serviceImpl = serviceImpl;
    }

    /**
     * branchProvider is read before branchHelper; resolving branchProvider already creates
     * branchHelper through id 3, so the second get() returns that cached instance.
     */
    private BranchLaunchActivity injectBranchLaunchActivity(BranchLaunchActivity branchLaunchActivity) {
      BranchLaunchInjector.injectBranchProvider(branchLaunchActivity, appComponent.branchProvider.get());
      BranchLaunchInjector.injectBranchHelper(branchLaunchActivity, appComponent.branchHelper.get());
      return branchLaunchActivity;
    }

    private ComposeBridgeActivity injectComposeBridgeActivity(ComposeBridgeActivity composeBridgeActivity) {
      ComposeBridgeInjector.injectFlipboardManager(composeBridgeActivity, appComponent.flipboardManager.get());
      return composeBridgeActivity;
    }

    /**
     * setGlobalState receives the AdsRepository singleton held in cachedLocalStore (id 22).
     */
    private DetailActivity injectDetailActivity(DetailActivity detailActivity) {
      DetailActivityFields.setGlobalState(detailActivity, appComponent.cachedLocalStore.get());
      return detailActivity;
    }

    private FirstLaunchCoverActivity injectFirstLaunchCoverActivity(FirstLaunchCoverActivity firstLaunchCoverActivity) {
      FirstLaunchCoverBinder.setBranchSession(firstLaunchCoverActivity, appComponent.branchProvider.get());
      return firstLaunchCoverActivity;
    }

    /**
     * setSender receives the RequestLogStore singleton, the same instance RequestLogFragment is
     * given.
     */
    private ReportIssueActivity injectReportIssueActivity(ReportIssueActivity reportIssueActivity) {
      ReportIssueWiring.setSender(reportIssueActivity, appComponent.requestLogStore.get());
      return reportIssueActivity;
    }

    @Override
    public void inject(DetailActivity detailActivity) {
      injectDetailActivity(detailActivity);
    }

    @Override
    public void inject(BranchLaunchActivity branchLaunchActivity) {
      injectBranchLaunchActivity(branchLaunchActivity);
    }

    /**
     * No members are set for this activity type; the other empty inject overloads below likewise
     * set nothing.
     */
    @Override
    public void inject(TopicPickerActivity topicPickerActivity) {
    }

    @Override
    public void inject(FirstLaunchCoverActivity firstLaunchCoverActivity) {
      injectFirstLaunchCoverActivity(firstLaunchCoverActivity);
    }

    @Override
    public void inject(ReportIssueActivity reportIssueActivity) {
      injectReportIssueActivity(reportIssueActivity);
    }

    @Override
    public void inject(SectionActivity sectionActivity) {
    }

    @Override
    public void inject(FlipboardLocalTvActivity flipboardLocalTvActivity) {
    }

    @Override
    public void inject(FlipboardActivity flipboardActivity) {
    }

    @Override
    public void inject(AccountLoginActivity accountLoginActivity) {
    }

    @Override
    public void inject(RecommendedFollowActivity recommendedFollowActivity) {
    }

    @Override
    public void inject(ComposeBridgeActivity composeBridgeActivity) {
      injectComposeBridgeActivity(composeBridgeActivity);
    }

    /**
     * Each call builds the flag map anew and a new ViewModelComponentBuilder holding this
     * activity's parents but not the activity itself.
     */
    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getInjectorFactory() {
      return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(provideActivityMap(), new ViewModelComponentBuilder(appComponent, serviceImpl));
    }

    @Override
    public FragmentSubcomponentBuilder getFragmentBuilder() {
      return new FragmentComponentBuilder(appComponent, serviceImpl, componentSelf);
    }

    /**
     * Maps 16 class-name strings to Boolean flags read on each call; LazyClassKeyMap lets these
     * string keys be looked up by Class. buildOrThrow throws IllegalArgumentException if two
     * entries share a key, so a duplicate name fails on the first call instead of replacing an
     * entry.
     */
    public Map<Class<?>, Boolean> provideActivityMap() {
      return LazyClassKeyMap.of(ImmutableMap.<String, Boolean>builderWithExpectedSize(16)
        .put(AccountLoginEntryNameAlt.accountLoginEntryClassNameAlt, AlwaysEnabledFlagB.isEnabled())
        .put(MeldeTorEntryNameAlt.entryClassName, MeldeTorFlag.isEnabled())
        .put(CommentaryEntryNameAlt.entryClassName, CommentaryFlag.isEnabled())
        .put(FlipEntryNameAlt.entryClassName, FlipFlag.isEnabled())
        .put(MagazineEntryNameAlt.entryClassName, MagazineFlag.isEnabled())
        .put(ProfileView.entryClassName, SectionView.isEnabled())
        .put(CustomFeedEntryNameAlt.entryClassName, CustomFeedFlag.isEnabled())
        .put(TopicPickerEntryNameFourth.topicPickerFallbackClassNameAlt, AlwaysEnabledFlagC.isEnabled())
        .put(CommentaryShareKey.entryClassName, CommentRepository.isEnabled())
        .put(NotificationRepository.entryClassName, FeedRepository.isEnabled())
        .put(FlipMenuView.entryClassName, FlipListView.isEnabled())
        .put(TabletDialog.entryClassName, TabletLayout.isEnabled())
        .put(MentionsEntryNameAlt.entryClassName, MentionsFlag.isEnabled())
        .put(ActivityClassNamesAlt.flipActivityClassAlt, AlwaysOnFlags.isEnabled())
        .put(FlipClassNamesAlt.flipActivityClassAlt, AlwaysOnFlagsAlt.isEnabled())
        .put(TopicPickerEntryNameAlt.topicPickerEntryClassNameAlt, AlwaysEnabledFlagA.isEnabled())
        .buildOrThrow());
    }
  }

  /**
   * Per-fragment scope that, like the activity scope, keeps only parent references and hands out
   * application singletons at inject time.
   */
  private static final class FragmentComponentImpl extends FragmentComponent {
    private final AppComponentImpl appComponent;

    private final ServiceComponentImpl serviceImpl;

    private final ActivityComponentImpl activityImpl;

    private final FragmentComponentImpl componentSelf = this;

    FragmentComponentImpl(AppComponentImpl appComponent,
        ServiceComponentImpl serviceImpl, ActivityComponentImpl activityImpl,
        Fragment fragment) {

      this.appComponent = appComponent;
      this.serviceImpl = serviceImpl;
      this.activityImpl = activityImpl;
    }

    @Override
    public void inject(MagazineInfoDialog magazineInfoDialog) {
    }

    /**
     * Delegates to the owning activity, so fragments see the activity's flag map, and a new
     * ViewModelComponentBuilder is still made on each call.
     */
    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getInjectorFactory() {
      return activityImpl.getInjectorFactory();
    }

    @Override
    public void inject(RequestLogFragment f) {
      injectRequestLogFragment(f);
    }

    @Override
    public void inject(MeldeTorInstanceSelectorFragment fragment) {
    }

    @Override
    public void inject(MagazineSubscriptionFragment f) {
      injectMagazineSubscriptionFragment(f);
    }

    @Override
    public void inject(PushNotificationsFragment f) {
      injectPushNotificationsFragment(f);
    }

    @Override
    public void inject(MastodonFragment mftf) {
      injectMastodonFragment(mftf);
    }

    /**
     * The fragment receives the RequestLogStore singleton (id 1), shared with ReportIssueActivity
     * and the FlipboardManager factory.
     */
    private RequestLogFragment injectRequestLogFragment(RequestLogFragment requestLogFragment) {
      InjectionHelper.setRequestLog(requestLogFragment, appComponent.requestLogStore.get());
      return requestLogFragment;
    }

    /**
     * MagazineSubscriptionFragment and PushNotificationsFragment receive the same dataSource
     * singleton through different setter helpers.
     */
    private MagazineSubscriptionFragment injectMagazineSubscriptionFragment(MagazineSubscriptionFragment magazineSubscriptionFragment) {
      ComponentFieldSetter.setComponentField(magazineSubscriptionFragment, appComponent.dataSource.get());
      return magazineSubscriptionFragment;
    }

    private PushNotificationsFragment injectPushNotificationsFragment(PushNotificationsFragment pushNotificationsFragment) {
      FieldAssigner.setComponentField(pushNotificationsFragment, appComponent.dataSource.get());
      return pushNotificationsFragment;
    }

    /**
     * Reading flipboardManager here resolves the id 0 chain if no earlier injection has done so.
     */
    private MastodonFragment injectMastodonFragment(MastodonFragment mastodonFragment) {
      MastodonFragmentInjector.injectFlipboardManager(mastodonFragment, appComponent.flipboardManager.get());
      return mastodonFragment;
    }
  }

  /**
   * Per-view-model scope whose providers are not wrapped in DoubleCheck, so every get() runs the
   * factory again and returns a fresh result.
   */
  private static final class ViewModelComponentImpl extends ViewModelComponent {
    private final AppComponentImpl appComponent;

    private final ServiceComponentImpl serviceImpl;

    private final ViewModelComponentImpl componentSelf = this;

    Provider<CustomFeedTuningViewModel> customFeedTuningViewModel;

    Provider<CustomFeedViewModel> customFeedViewModel;

    Provider<BranchLaunchState> branchLaunchState;

    Provider<InstanceSelectorViewModel> instanceSelectorViewModel;

    Provider accountLoginRow;

    Provider<CommentaryViewModel> commentaryViewModel;

    Provider<CreateFlipViewModel> createFlipViewModel;

    Provider<MagazineEditViewModel> magazineEditViewModel;

    Provider<MentionsViewModel> mentionsViewModel;

    Provider<BranchFirstLaunchViewModel> branchFirstLaunchViewModel;

    Provider topicPickerFactory;

    Provider<BranchInviteDialog> branchInviteDialog;

    Provider<MagazinePickerViewModel> magazinePickerViewModel;

    Provider<LikesCommentaryViewModel> likesCommentaryViewModel;

    Provider<MagazineInfoViewModel> magazineInfoViewModel;

    Provider<FlipsCommentaryViewModel> commentaryViewModel2;

    ViewModelComponentImpl(AppComponentImpl appComponent,
        ServiceComponentImpl serviceImpl, SavedStateHandle savedStateHandle,
        ViewModelLifecycle viewModelStore) {

      this.appComponent = appComponent;
      this.serviceImpl = serviceImpl;
      initialize(savedStateHandle, viewModelStore);

    }

    private void initialize(final SavedStateHandle savedStateHandle,
        final ViewModelLifecycle viewModelStore) {
      // Each provider field is paired with a fixed switch id; getViewModelProviders decides which
      // class name reaches which field, so both places must change together.
      this.accountLoginRow = new SwitchingProvider<>(appComponent, serviceImpl, componentSelf, 0);
      this.instanceSelectorViewModel = new SwitchingProvider<InstanceSelectorViewModel>(appComponent, serviceImpl, componentSelf, 1);
      this.commentaryViewModel = new SwitchingProvider<CommentaryViewModel>(appComponent, serviceImpl, componentSelf, 2);
      this.createFlipViewModel = new SwitchingProvider<CreateFlipViewModel>(appComponent, serviceImpl, componentSelf, 3);
      this.magazineEditViewModel = new SwitchingProvider<MagazineEditViewModel>(appComponent, serviceImpl, componentSelf, 4);
      this.customFeedTuningViewModel = new SwitchingProvider<CustomFeedTuningViewModel>(appComponent, serviceImpl, componentSelf, 5);
      this.customFeedViewModel = new SwitchingProvider<CustomFeedViewModel>(appComponent, serviceImpl, componentSelf, 6);
      this.branchLaunchState = new SwitchingProvider<BranchLaunchState>(appComponent, serviceImpl, componentSelf, 7);
      this.commentaryViewModel2 = new SwitchingProvider<FlipsCommentaryViewModel>(appComponent, serviceImpl, componentSelf, 8);
      this.likesCommentaryViewModel = new SwitchingProvider<LikesCommentaryViewModel>(appComponent, serviceImpl, componentSelf, 9);
      this.magazineInfoViewModel = new SwitchingProvider<MagazineInfoViewModel>(appComponent, serviceImpl, componentSelf, 10);
      this.magazinePickerViewModel = new SwitchingProvider<MagazinePickerViewModel>(appComponent, serviceImpl, componentSelf, 11);
      this.mentionsViewModel = new SwitchingProvider<MentionsViewModel>(appComponent, serviceImpl, componentSelf, 12);
      this.branchFirstLaunchViewModel = new SwitchingProvider<BranchFirstLaunchViewModel>(appComponent, serviceImpl, componentSelf, 13);
      this.branchInviteDialog = new SwitchingProvider<BranchInviteDialog>(appComponent, serviceImpl, componentSelf, 14);
      this.topicPickerFactory = new SwitchingProvider<>(appComponent, serviceImpl, componentSelf, 15);
    }

    /**
     * Rebuilds the 16-entry map on every call, keyed by class-name strings; values are cast to the
     * raw Provider type to fit javax.inject.Provider<ViewModel>. For example, the
     * MentionsEntryName key reaches mentionsViewModel, id 12, which builds a new MentionsViewModel
     * around the MentionsRepository singleton. A class not listed has no entry, and a duplicate
     * key makes buildOrThrow throw IllegalArgumentException.
     */
    @Override
    public Map<Class<?>, javax.inject.Provider<ViewModel>> getViewModelProviders() {
      return LazyClassKeyMap.of(ImmutableMap.<String, javax.inject.Provider<ViewModel>>builderWithExpectedSize(16)
        .put(AccountLoginEntryName.accountLoginEntryClassName, (Provider) accountLoginRow)
        .put(MeldeTorEntryName.entryClassName, (Provider) instanceSelectorViewModel)
        .put(CommentaryEntryName.entryClassName, (Provider) commentaryViewModel)
        .put(FlipEntryName.entryClassName, (Provider) createFlipViewModel)
        .put(MagazineEntryName.entryClassName, (Provider) magazineEditViewModel)
        .put(TopicView.entryClassName, (Provider) customFeedTuningViewModel)
        .put(CustomFeedEntryName.entryClassName, (Provider) customFeedViewModel)
        .put(TopicPickerEntryNameThird.topicPickerFallbackClassName, (Provider) branchLaunchState)
        .put(ProfileRepository.entryClassName, (Provider) commentaryViewModel2)
        .put(MagazineRepository.entryClassName, (Provider) likesCommentaryViewModel)
        .put(FlipPageView.entryClassName, (Provider) magazineInfoViewModel)
        .put(TabletFragment.entryClassName, (Provider) magazinePickerViewModel)
        .put(MentionsEntryName.entryClassName, (Provider) mentionsViewModel)
        .put(ActivityClassNames.flipActivityClass, (Provider) branchFirstLaunchViewModel)
        .put(FlipClassNames.flipActivityClass, (Provider) branchInviteDialog)
        .put(TopicPickerEntryName.topicPickerEntryClassName, (Provider) topicPickerFactory)
        .buildOrThrow());
    }

    /**
     * No default view models are supplied; the map is empty and immutable.
     */
    @Override
    public Map<Class<?>, Object> getDefaultViewModels() {
      return ImmutableMap.<Class<?>, Object>of();
    }

    /**
     * Ids 0 to 15 have cases; each get() builds a new value from application singletons and
     * per-call helper values.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final AppComponentImpl appComponent;

      private final ServiceComponentImpl serviceImpl;

      private final ViewModelComponentImpl viewModelImpl;

      private final int id;

      SwitchingProvider(AppComponentImpl appComponent,
          ServiceComponentImpl serviceImpl, ViewModelComponentImpl viewModelImpl, int id) {
        this.appComponent = appComponent;
        this.serviceImpl = serviceImpl;
        this.viewModelImpl = viewModelImpl;
        this.id = id;
      }

      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        switch (id) {
          case 0:
            return (T) (AccountLoginRowFactory.create(appComponent.branchProvider.get()));

          case 1:
            // provideTabBar and provideTracker each assemble a FlapService, so one
            // InstanceSelectorViewModel costs two flapService() calls.
            return (T) (new InstanceSelectorViewModel(appComponent.provideTabBar(), appComponent.provideTracker()));

          case 2:
            // Combines three application singletons (ids 23, 6 and 24) with nine helper values
            // fetched afresh; the argument order must match the constructor's parameter order.
            return (T) (new CommentaryViewModel(appComponent.cachedUserStore.get(), appComponent.userRepository.get(), appComponent.cachedSearchStore.get(), StringPairProvider.provideStringPair(), SectionLinkHandlerProvider.provideSectionLinkHandler(), FranchiseMeta.provide(), ContextActionProvider.provideContextAction(), BooleanProvider.provideBoolean(), FourStringActionProvider.provideFourStringAction(), TripleStringProvider.provideTripleString(), AttributionInfo.provide(), DeviceInfoProvider.provide()));

          case 3:
            // Assembles a new FlapService and a new context-string function for each view model,
            // alongside the shared userRepository and cachedSessionStore singletons.
            return (T) (new CreateFlipViewModel(appComponent.flapService(), SettingsProvider.provideSettings(), appComponent.provideDetailStore(), KeyValueProvider.provideKeyValue(), appComponent.userRepository.get(), StringProvider.provideString(), BooleanProvider.provideBoolean(), appComponent.cachedSessionStore.get(), CrashLoggerProvider.provideCrashLogger()));

          case 4:
            return (T) (new MagazineEditViewModel(appComponent.provideDetailStore(), KeyValueProvider.provideKeyValue(), appComponent.provideHeaderText()));

          case 5:
            return (T) (new CustomFeedTuningViewModel(appComponent.provideResultsStore()));

          case 6:
            // Draws two FlapService assemblies, one through provideResultsStore and one through
            // provideClient, plus fresh custom-feed, key-value and context-string values.
            return (T) (new CustomFeedViewModel(appComponent.provideResultsStore(), appComponent.provideClient(), CustomFeedProvider.provideCustomFeed(), KeyValueProvider.provideKeyValue(), appComponent.provideDetailStore()));

          case 7:
            return (T) (new BranchLaunchState(appComponent.branchProvider.get()));

          case 8:
            // FlipsCommentaryViewModel and LikesCommentaryViewModel receive the same
            // CommentaryRepository singleton (id 23), so any state held there is visible to both.
            return (T) (new FlipsCommentaryViewModel(appComponent.cachedUserStore.get()));

          case 9:
            return (T) (new LikesCommentaryViewModel(appComponent.cachedUserStore.get()));

          case 10:
            // Takes the FeedbackManager singleton (id 25) and the dataSource singleton (id 10);
            // the section link handler is fetched anew each time.
            return (T) (new MagazineInfoViewModel(appComponent.cachedFeedbackStore.get(), appComponent.dataSource.get(), SectionLinkHandlerProvider.provideSectionLinkHandler()));

          case 11:
            return (T) (new MagazinePickerViewModel(SavedMagazineListProvider.provideSavedMagazineList(), MagazineListProvider.provideMagazineList(), MagazinePickerOptionsProvider.provideOptions()));

          case 12:
            return (T) (new MentionsViewModel(appComponent.cachedAdStore.get()));

          case 13:
            return (T) (new BranchFirstLaunchViewModel(appComponent.branchProvider.get()));

          case 14:
            // Both arguments are application singletons, so every BranchInviteDialog shares the
            // same BranchProvider and FlipboardManager.
            return (T) (new BranchInviteDialog(appComponent.branchProvider.get(), appComponent.flipboardManager.get()));

          case 15:
            return (T) (TopicPickerFactory.create(appComponent.branchProvider.get()));

          default:
            // Reached only for an id with no case, failing with AssertionError that carries the
            // id.
            throw new AssertionError(id);
        }
      }
    }
  }

  /**
   * setActivity throws NullPointerException at once for null, and build() throws
   * IllegalStateException if setActivity was never called.
   */
  private static final class ActivityComponentBuilder implements ActivitySubcomponentBuilder {
    private final AppComponentImpl appComponent;

    private final ServiceComponentImpl serviceImpl;

    private Activity activity;

    private ActivityComponentBuilder(AppComponentImpl appComponent,
        ServiceComponentImpl serviceImpl) {
      this.appComponent = appComponent;
      this.serviceImpl = serviceImpl;
    }

    @Override
    public ActivityComponentBuilder setActivity(Activity activity) {
      this.activity = Preconditions.<Activity>checkNotNull(activity);
      return this;
    }

    @Override
    public ActivityComponent build() {
      Preconditions.checkBuilderRequirement(activity, Activity.class);
      return new ActivityComponentImpl(appComponent, serviceImpl, activity);
    }
  }

  /**
   * Same contract as the activity builder: a null fragment fails in setFragment, a missing one in
   * build().
   */
  private static final class FragmentComponentBuilder implements FragmentSubcomponentBuilder {
    private final AppComponentImpl appComponent;

    private final ServiceComponentImpl serviceImpl;

    private final ActivityComponentImpl activityImpl;

    private Fragment fragment;

    private FragmentComponentBuilder(AppComponentImpl appComponent,
        ServiceComponentImpl serviceImpl, ActivityComponentImpl activityImpl) {
      this.appComponent = appComponent;
      this.serviceImpl = serviceImpl;
      this.activityImpl = activityImpl;
    }

    @Override
    public FragmentComponentBuilder setFragment(Fragment fragment) {
      this.fragment = Preconditions.<Fragment>checkNotNull(fragment);
      return this;
    }

    @Override
    public FragmentComponent build() {
      Preconditions.checkBuilderRequirement(fragment, Fragment.class);
      return new FragmentComponentImpl(appComponent, serviceImpl, activityImpl, fragment);
    }
  }

  private static final class ServiceComponentBuilder implements ServiceSubcomponentBuilder {
    private final AppComponentImpl appComponent;

    private SavedStateHandleHolder serviceModule;

    private ServiceComponentBuilder(AppComponentImpl appComponent) {
      this.appComponent = appComponent;
    }

    /**
     * Rejects null immediately with NullPointerException.
     */
    @Override
    public ServiceComponentBuilder setServiceModule(SavedStateHandleHolder serviceModule) {
      this.serviceModule = Preconditions.<SavedStateHandleHolder>checkNotNull(serviceModule);
      return this;
    }

    @Override
    public ServiceComponent build() {
      // A service component cannot be built without an explicit SavedStateHandleHolder; there is no default
      // for it.
      Preconditions.checkBuilderRequirement(serviceModule, SavedStateHandleHolder.class);
      return new ServiceComponentImpl(appComponent, serviceModule);
    }
  }

  /**
   * Both setters must be called before build(); savedStateHandle is checked first, so when both
   * are missing the IllegalStateException names SavedStateHandle.
   */
  private static final class ViewModelComponentBuilder implements ViewModelSubcomponentBuilder {
    private final AppComponentImpl appComponent;

    private final ServiceComponentImpl serviceImpl;

    private SavedStateHandle savedStateHandle;

    private ViewModelLifecycle viewModelStore;

    private ViewModelComponentBuilder(AppComponentImpl appComponent,
        ServiceComponentImpl serviceImpl) {
      this.appComponent = appComponent;
      this.serviceImpl = serviceImpl;
    }

    @Override
    public ViewModelComponentBuilder setSavedStateHandle(SavedStateHandle savedStateHandle) {
      this.savedStateHandle = Preconditions.<SavedStateHandle>checkNotNull(savedStateHandle);
      return this;
    }

    @Override
    public ViewModelComponentBuilder setViewModelStore(ViewModelLifecycle viewModelStore) {
      this.viewModelStore = Preconditions.<ViewModelLifecycle>checkNotNull(viewModelStore);
      return this;
    }

    @Override
    public ViewModelComponent build() {
      Preconditions.checkBuilderRequirement(savedStateHandle, SavedStateHandle.class);
      Preconditions.checkBuilderRequirement(viewModelStore, ViewModelLifecycle.class);
      return new ViewModelComponentImpl(appComponent, serviceImpl, savedStateHandle, viewModelStore);
    }
  }

  /**
   * Only appModule has a setter; the other five module fields start null and are always filled
   * with new instances in build().
   */
  public static final class Builder {
    private AppModule appModule;

    private AppCenterInitializer appCenterInitializer;

    private FlapModule getViewModelModule;

    private BranchSdkFactory branchSdkFactory;

    private SessionModule getSessionModule;

    private DataModule dataModule;

    private Builder() {
    }

    public Builder appModule(AppModule appModule) {
      this.appModule = Preconditions.checkNotNull(appModule);
      return this;
    }

    /**
     * Throws IllegalStateException if appModule was not set. Defaults are written back into the
     * builder fields, so a second build() reuses those module instances but still creates a
     * separate AppComponentImpl with its own singletons.
     */
    public AppComponentBase build() {
      Preconditions.checkBuilderRequirement(appModule, AppModule.class);
      if (appCenterInitializer == null) {
        this.appCenterInitializer = new AppCenterInitializer();
      }
      if (getViewModelModule == null) {
        this.getViewModelModule = new FlapModule();
      }
      if (branchSdkFactory == null) {
        this.branchSdkFactory = new BranchSdkFactory();
      }
      if (getSessionModule == null) {
        this.getSessionModule = new SessionModule();
      }
      if (dataModule == null) {
        this.dataModule = new DataModule();
      }
      return new AppComponentImpl(appModule, appCenterInitializer, getViewModelModule, branchSdkFactory, getSessionModule, dataModule);
    }
  }
}
