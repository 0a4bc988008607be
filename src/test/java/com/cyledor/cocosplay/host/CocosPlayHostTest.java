/*
 * Tests the plugin host under Robolectric, with the test acting as the system. launch starts a
 * plugin APK from a bare activity, checks which proxy class the host's intent names, and builds
 * that proxy. Each test then lets the plugin start activities, services, bindings, provider
 * queries or broadcasts, reads the intent the host sends on, and builds or calls the host
 * component itself. PluginLog.events and PluginLog.last hold what the plugin components recorded
 * and are static, so setUp clears them along with the host's static context and plugin Application
 * cache. Many tests compare the recorded events as an ordered list.
 */
package com.cyledor.cocosplay.host;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ListActivity;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyledor.cocosplay.TestSupport;
import com.cyledor.cocosplay.host.invocation.CocosPlayHostDispatcher;
import com.cyledor.cocosplay.host.plugin.context.CocosPlayPluginApplication;
import com.cyledor.cocosplay.host.plugin.context.CocosPlayPluginContext;
import com.cyledor.cocosplay.host.plugin.context.CocosPlayPluginWindow;
import com.cyledor.cocosplay.host.plugin.service.CocosPlayPluginBindingServiceMgr;
import com.example.plugin.MainActivity;
import com.example.plugin.PluginApplication;
import com.example.plugin.PluginFragmentActivity;
import com.example.plugin.PluginGroupActivity;
import com.example.plugin.PluginListActivity;
import com.example.plugin.PluginLog;
import com.example.plugin.PluginService;
import com.example.plugin.PluginTabActivity;
import com.example.plugin.ResultActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

/** The test plays the system: it starts what the host asks to start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CocosPlayHostTest.DeviceTabActivity.class)
public class CocosPlayHostTest {
    /** Robolectric's TabActivity shadow keeps a TabHost of its own; this lets getTabHost fill mTabHost as on a device. */
    @Implements(TabActivity.class)
    public static class DeviceTabActivity extends ShadowActivityGroup {
    }

    /**
     * The plugin APKs are read from target/plugins, so they must exist before the tests run.
     * REMOTE is the plugin whose components declare a process of their own.
     */
    static final String GAME = new File("target/plugins/game.apk").getAbsolutePath();
    static final String REMOTE = new File("target/plugins/remote.apk").getAbsolutePath();
    /**
     * This folder is passed with every APK path to startPluginApp and to the boot dispatcher.
     */
    static final String OPT = new File("target/plugins/opt").getAbsolutePath();

    @Before
    public void setUp() throws Exception {
        // Events are cleared first, so each test's ordered comparison sees only its own plugin
        // calls.
        PluginLog.events.clear();
        // a new Application per test: forget the plugin Applications made for the last one
        Field apps = CocosPlayHostApplication.class.getDeclaredField("sPluginApplications");
        apps.setAccessible(true);
        ((Map<?, ?>) apps.get(null)).clear();
        // The host's static original context and CocosPlayHost.sContext are nulled so nothing from
        // the previous test's Application is carried into this one.
        Field original = CocosPlayHostApplication.class.getDeclaredField("mOriginalContext");
        original.setAccessible(true);
        original.set(null, null);
        CocosPlayHost.sContext = null;
    }

    /** Starts the plugin at apkPath from a launcher activity and returns the proxy it asks for, created and resumed. */
    static <T extends Activity> ActivityController<T> launch(String apkPath, Class<T> expectedProxy) {
        // A bare, fully set-up Activity gives the host a real caller for startActivity, and its
        // shadow records the intent.
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        // The null and "ignored" arguments are passed as they stand. The test only checks which
        // proxy the resulting intent names.
        CocosPlayHost.startPluginApp(launcher, apkPath, OPT, null, "ignored");
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(expectedProxy.getName(), started.getComponent().getClassName());
        // setup drives the proxy through create, start and resume, so the plugin activity inside
        // it is resumed when launch returns.
        return Robolectric.buildActivity(expectedProxy, started).setup();
    }

    @Test
    public void groupProxyUnparcelsWithPluginLoaderUnbindsAndSurvivesFailingKeyHandler() {
        CocosPlayHostActivity proxy = launch(GAME, CocosPlayHostActivity.class).get();
        Activity plugin = proxy.getPluginActivity();
        plugin.startActivity(new Intent(plugin, PluginGroupActivity.class));
        // The plugin's start request goes out through the proxy, so the intent is read from the
        // proxy's shadow and built as the group proxy.
        CocosPlayHostActivityGroup group = Robolectric.buildActivity(CocosPlayHostActivityGroup.class,
                shadowOf(proxy).getNextStartedActivity()).setup().get();
        // the plugin's own Parcelable extras need the plugin class loader
        assertSame(group.mDexClassLoader, group.getPluginActivity().getIntent().getExtras().getClassLoader());

        // The connection does nothing. Only its identity is used as the key for binding and
        // unbinding.
        ServiceConnection connection = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        };
        assertTrue(group.bindPluginService(new Intent(plugin, PluginService.class), connection, Context.BIND_AUTO_CREATE));
        assertTrue(group.unBindPluginService(connection));
        // After the unbind, the binding manager holds no entry for this connection.
        assertNull(CocosPlayPluginBindingServiceMgr.getPluginServiceInfo(connection));

        // the plugin's onKeyDown throws: the host's own back handling takes the key
        assertTrue(group.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    @Test
    public void startPluginAppRunsMainActivityInProxy() {
        ActivityController<CocosPlayHostActivity> c = launch(GAME, CocosPlayHostActivity.class);
        CocosPlayHostActivity proxy = c.get();
        MainActivity plugin = (MainActivity) proxy.getPluginActivity();
        assertTrue(plugin.getApplication() instanceof PluginApplication);
        assertTrue(plugin.getBaseContext() instanceof CocosPlayPluginContext);
        assertTrue(plugin.getWindow() instanceof CocosPlayPluginWindow);
        // The plugin draws into the proxy's window: its content view is the first child of the
        // proxy's android.R.id.content.
        ViewGroup content = proxy.findViewById(android.R.id.content);
        assertSame(plugin.content, content.getChildAt(0));
        // The game's main activity leads to a landscape, translucent proxy. The remote plugin
        // below gets unspecified orientation and the plain Theme, so these values follow the
        // plugin rather than being fixed.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, proxy.getRequestedOrientation());
        assertEquals(android.R.style.Theme_Translucent, proxy.getThemeResId());

        // Back and the proxy's lifecycle steps reach the plugin. Only the plugin calls listed
        // below are recorded, with PluginApplication created before the activity.
        proxy.onBackPressed();
        c.pause().stop().destroy();
        assertEquals(Arrays.asList("PluginApplication.onCreate", "MainActivity.onCreate", "MainActivity.onResume",
                "MainActivity.onBackPressed", "MainActivity.onPause", "MainActivity.onDestroy"), PluginLog.events);
    }

    @Test
    public void pluginDeclaringProcessRunsInRemoteProxy() {
        CocosPlayHostRemoteActivity proxy = launch(REMOTE, CocosPlayHostRemoteActivity.class).get();
        MainActivity plugin = (MainActivity) proxy.getPluginActivity();
        // Unlike the game plugin, the remote plugin's activity gets the host's
        // CocosPlayPluginApplication rather than a PluginApplication.
        assertTrue(plugin.getApplication() instanceof CocosPlayPluginApplication);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, proxy.getRequestedOrientation());
        assertEquals(android.R.style.Theme, proxy.getThemeResId());
        // its service declares the process too
        plugin.startService(new Intent(plugin, PluginService.class));
        assertEquals(CocosPlayHostRemoteService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void pluginStartsItsOtherActivitiesInFittingProxies() {
        CocosPlayHostActivity proxy = launch(GAME, CocosPlayHostActivity.class).get();
        Activity plugin = proxy.getPluginActivity();
        // Each row pairs a plugin activity class with the proxy class that the host must choose
        // for it.
        Object[][] kinds = {
                {PluginListActivity.class, CocosPlayHostListActivity.class},
                {PluginTabActivity.class, CocosPlayHostTabActivity.class},
                {PluginGroupActivity.class, CocosPlayHostActivityGroup.class},
                {PluginFragmentActivity.class, CocosPlayHostFragmentActivity.class},
        };
        for (Object[] kind : kinds) {
            Class<?> pluginClass = (Class<?>) kind[0];
            plugin.startActivity(new Intent(plugin, pluginClass));
            // Every start is read from the proxy's shadow and built right away, so the next loop
            // round sees only its own intent.
            Intent started = shadowOf(proxy).getNextStartedActivity();
            assertEquals(((Class<?>) kind[1]).getName(), started.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Activity child = Robolectric.buildActivity((Class<Activity>) kind[1], started).setup().get();
            Activity childPlugin = ((CocosPlayHostActivityControlInterface) child).getPluginActivity();
            assertSame(pluginClass, childPlugin.getClass());
            assertFalse(child.isFinishing());
            if (childPlugin instanceof ListActivity) {
                // The list proxy shows the plugin's list, which holds two items.
                assertEquals(2, ((ListActivity) child).getListView().getCount());
            }
            if (childPlugin instanceof PluginGroupActivity) {
                // a layout of the plugin APK, inflated with the plugin context into the proxy's window
                ViewGroup content = child.findViewById(android.R.id.content);
                assertEquals("plugin group", ((TextView) content.getChildAt(0)).getText().toString());
            }
        }
        // Each child adds only its onCreate entry, in the order the loop started them, after the
        // main activity's three entries.
        assertEquals(Arrays.asList("PluginApplication.onCreate", "MainActivity.onCreate", "MainActivity.onResume",
                "PluginListActivity.onCreate", "PluginTabActivity.onCreate", "PluginGroupActivity.onCreate",
                "PluginFragmentActivity.onCreate"), PluginLog.events);
    }

    @Test
    public void startActivityForResultDeliversResultToPlugin() {
        CocosPlayHostActivity proxy = launch(GAME, CocosPlayHostActivity.class).get();
        MainActivity plugin = (MainActivity) proxy.getPluginActivity();
        // The second activity runs as the plugin's ResultActivity inside another
        // CocosPlayHostActivity, and request code 7 stays on the forwarded request.
        plugin.startActivityForResult(new Intent(plugin, ResultActivity.class).putExtra("question", "why"), 7);
        ShadowActivity.IntentForResult started = shadowOf(proxy).getNextStartedActivityForResult();
        assertEquals(7, started.requestCode);
        Activity second = Robolectric.buildActivity(CocosPlayHostActivity.class, started.intent).setup().get();
        Activity answering = ((CocosPlayHostActivity) second).getPluginActivity();
        // ResultActivity sets its result and finishes during setup, so its result code and intent
        // can be read from its shadow.
        assertTrue(answering instanceof ResultActivity && answering.isFinishing());
        // the system hands the finished activity's result back to the one that asked
        shadowOf(proxy).receiveResult(started.intent, shadowOf(answering).getResultCode(), shadowOf(answering).getResultIntent());
        // The question "why" comes back as the answer "WHY", and the plugin's onActivityResult saw
        // code 7 with RESULT_OK.
        assertEquals("WHY", plugin.result.getStringExtra("answer"));
        assertTrue(PluginLog.events.contains("MainActivity.onActivityResult 7 " + Activity.RESULT_OK));
    }

    @Test
    public void pluginServiceStartsStopsAndBindsInHostService() throws Exception {
        Activity plugin = launch(GAME, CocosPlayHostActivity.class).get().getPluginActivity();
        Application app = RuntimeEnvironment.getApplication();
        // Cleared after launch, so the expected list below starts with the service's own events.
        PluginLog.events.clear();

        plugin.startService(new Intent(plugin, PluginService.class).putExtra("job", "load"));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(CocosPlayHostService.class.getName(), start.getComponent().getClassName());
        // The test starts the host service by hand with start id 1. The host then creates the
        // plugin service, which becomes PluginLog.last.
        CocosPlayHostService host = Robolectric.buildService(CocosPlayHostService.class, start).create().startCommand(0, 1).get();
        PluginService service = (PluginService) PluginLog.last;
        assertTrue(service.getApplication() instanceof PluginApplication);

        // The plugin's stop request reaches the host as another start command, delivered here with
        // start id 2. It ends in PluginService.onDestroy.
        plugin.stopService(new Intent(plugin, PluginService.class));
        host.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);

        final IBinder[] bound = new IBinder[1];
        ServiceConnection connection = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = binder;
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        };
        assertTrue(plugin.bindService(new Intent(plugin, PluginService.class), connection, Context.BIND_AUTO_CREATE));
        // The bind request is read from the same started-service queue as the start and stop
        // requests.
        Intent bind = shadowOf(app).getNextStartedService();
        // the system binds the host service and hands its binder to the connection it was given
        IBinder binder = host.onBind(bind);
        shadowOf(app).getBoundServiceConnections().get(0).onServiceConnected(bind.getComponent(), binder);
        // The binder the connection got is the LocalBinder of the newly created service instance.
        // The events show a second onCreate after the earlier onDestroy.
        assertSame(PluginLog.last, ((PluginService.LocalBinder) bound[0]).getService());
        assertEquals(Arrays.asList("PluginService.onCreate", "PluginService.onStartCommand load", "PluginService.onDestroy",
                "PluginService.onCreate", "PluginService.onBind"), PluginLog.events);

        // the plugin's own unbind reaches the host: the system binding ends and the proxy stops the service
        plugin.unbindService(connection);
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        // Besides ending the system binding, the unbind sends the host service a start request
        // flagged with extra.stopservice, so the proxy stops the plugin service.
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("extra.stopservice", false));
    }

    @Test
    public void closePluginAppStopsPluginServices() {
        Activity plugin = launch(GAME, CocosPlayHostActivity.class).get().getPluginActivity();
        Application app = RuntimeEnvironment.getApplication();
        plugin.startService(new Intent(plugin, PluginService.class));
        ServiceController<CocosPlayHostService> host =
                Robolectric.buildService(CocosPlayHostService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

        // closePluginApp stops the host service. Destroying it then passes onDestroy on to the
        // plugin service, the last event recorded.
        CocosPlayHost.closePluginApp();
        assertEquals(CocosPlayHostService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        host.destroy();
        assertEquals("PluginService.onDestroy", PluginLog.events.get(PluginLog.events.size() - 1));
    }

    @Test
    public void pluginProviderAnswersQueryThroughPluginResolver() {
        // the system creates the host's providers when its process starts
        CocosPlayHostProvider host = Robolectric.setupContentProvider(CocosPlayHostProvider.class,
                "com.cyledor.cocosplay.host.provider");
        Activity plugin = launch(GAME, CocosPlayHostActivity.class).get().getPluginActivity();
        ContentResolver resolver = plugin.getContentResolver();
        // The plugin's resolver is the host's own HostContentResolver, not the default one.
        assertTrue(resolver instanceof HostContentResolver);
        // HostContentResolver hands every authority to the host provider; Robolectric's resolver finds
        // providers by authority only, so the test gives it that mapping
        ShadowContentResolver.registerProviderInternal("com.example.plugin.provider", host);
        Cursor cursor = resolver.query(Uri.parse("content://com.example.plugin.provider/levels"), null, null, null, null);
        assertTrue(cursor.moveToFirst());
        // The provider's row holds the queried path "levels" and the simple class name of its
        // context. This shows that the plugin provider runs with a CocosPlayPluginContext.
        assertEquals("levels", cursor.getString(0));
        assertEquals("CocosPlayPluginContext", cursor.getString(1));
    }

    @Test
    public void pluginReceiverGetsMatchingBroadcast() {
        launch(GAME, CocosPlayHostActivity.class);
        Application app = RuntimeEnvironment.getApplication();
        PluginLog.events.clear();
        app.sendBroadcast(new Intent("com.example.plugin.OTHER"));
        app.sendBroadcast(new Intent("com.example.plugin.PING"));
        // each declared filter holds alone: OPEN comes with a level, PING without data
        app.sendBroadcast(new Intent("com.example.plugin.OPEN", Uri.parse("level:2")));
        app.sendBroadcast(new Intent("com.example.plugin.PING", Uri.parse("level:3")));
        // The broadcasts are only delivered when the main looper runs its queued work.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("PluginReceiver.onReceive com.example.plugin.PING",
                "PluginReceiver.onReceive com.example.plugin.OPEN"), PluginLog.events);
        // only the remote plugin's receiver declares a process of its own
        assertFalse(CocosPlayPluginContext.getPluginPackage(GAME).getAllPluginBroadcastReceivers().get(0).isRemoteProcess());
        assertTrue(CocosPlayPluginContext.getPluginPackage(REMOTE).getAllPluginBroadcastReceivers().get(0).isRemoteProcess());
    }

    @Test
    public void proxyFinishesWithoutApkOrLoadableClass() {
        Application app = RuntimeEnvironment.getApplication();
        Intent noApk = new Intent(app, CocosPlayHostActivity.class)
                .putExtra("extra.dex.path", new File("target/plugins/none.apk").getAbsolutePath())
                .putExtra("extra.game.name", "none");
        assertTrue(Robolectric.buildActivity(CocosPlayHostActivity.class, noApk).setup().get().isFinishing());
        // A missing APK finishes the proxy and shows this toast text.
        assertEquals("未找到游戏资源", ShadowToast.getTextOfLatestToast());

        // This intent names an APK that exists but a class it does not contain, and carries no
        // game name. The proxy finishes here as well.
        Intent noClass = new Intent(app, CocosPlayHostActivity.class)
                .putExtra("extra.dex.path", GAME).putExtra("extra.class", "com.example.plugin.MissingActivity");
        assertTrue(Robolectric.buildActivity(CocosPlayHostActivity.class, noClass).setup().get().isFinishing());
    }

    @Test
    public void intentNamingNoPluginComponentGoesToSystemUnchanged() {
        CocosPlayHostActivity proxy = launch(GAME, CocosPlayHostActivity.class).get();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.org/"));
        proxy.getPluginActivity().startActivity(view);
        Intent started = shadowOf(proxy).getNextStartedActivity();
        // filterEquals compares action, data, type, component and categories. Together with null
        // extras, this shows that the host passed the intent on untouched.
        assertTrue(view.filterEquals(started));
        assertNull(started.getExtras());
    }

    @Test
    public void hostServiceOutlivesRequestsItCannotServe() {
        Application app = RuntimeEnvironment.getApplication();
        // The host service is built without any intent, with no plugin loaded in it.
        CocosPlayHostService host = Robolectric.buildService(CocosPlayHostService.class).create().get();
        // stop requests that name no plugin file
        assertNull(host.onBind(new Intent(app, CocosPlayHostService.class).putExtra("extra.stopservice", true)));
        assertFalse(host.stopService(new Intent(app, CocosPlayHostService.class)));
        // a service class that the plugin does not ship
        Intent missing = new Intent(app, CocosPlayHostService.class).putExtra("extra.dex.path", GAME)
                .putExtra("extra.class", "com.example.plugin.MissingService");
        // A start command for a missing plugin service class must not throw, and a later bind for
        // it still gets no binder.
        host.onStartCommand(missing, 0, 1);
        assertNull(host.onBind(missing));
    }

    @Test
    public void bootBroadcastReachesEveryPluginInFolder() throws Exception {
        // the game has a boot receiver, the remote plugin none; two folders hold them under swapped
        // names, so in one of them the remote plugin is listed first
        byte[][] apks = {Files.readAllBytes(Paths.get(GAME)), Files.readAllBytes(Paths.get(REMOTE))};
        // Folder 0 holds x=game and y=remote, and folder 1 holds x=remote and y=game. One folder
        // may therefore list the plugin without a boot receiver first.
        for (int i = 0; i < 2; i++) {
            File folder = new File("target/boot/" + i);
            TestSupport.write(new File(folder, "x.apk"), apks[i]);
            TestSupport.write(new File(folder, "y.apk"), apks[1 - i]);
            CocosPlayHostDispatcher.notifyBootReceiverOnSystemBootCompleted(RuntimeEnvironment.getApplication(),
                    folder.getAbsolutePath(), OPT, null);
        }
        // Only the game has a boot receiver, so each folder must yield exactly one BOOT_COMPLETED
        // event, two in all, whichever order the files are listed in.
        assertEquals(Collections.nCopies(2, "PluginReceiver.onReceive " + Intent.ACTION_BOOT_COMPLETED), PluginLog.events);
    }
}
