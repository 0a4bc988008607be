/*
 * Runs plugin services inside this host service. For start and bind requests, the dex path,
 * package and class are read from intent extras, and each combination gets one plugin Service
 * instance cached in mPluginServices. A new instance is created through mClassLoader, given the
 * plugin Application, base context, class name, token and activity manager by reflection, and its
 * onCreate is called. The request is then forwarded to the instance's onStartCommand or onBind.
 * Requests the plugin makes go back through CocosPlayHostDispatcher with this host's paths.
 */
package com.cyledor.cocosplay.host;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcelable;

import com.cyledor.cocosplay.host.invocation.CocosPlayHostDispatcher;
import com.cyledor.cocosplay.host.invocation.CocosPlayHostInvoke;
import com.cyledor.cocosplay.host.plugin.context.CocosPlayPluginContext;
import com.cyledor.cocosplay.host.plugin.metadata.CocosPlayPluginMetaInfo;
import com.cyledor.cocosplay.host.plugin.service.CocosPlayPluginBindingServiceMgr;
import com.cyledor.cocosplay.host.utils.CocosPlayHostUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CocosPlayHostService extends CocosPlayHostBaseService {

    @Override
    public void injectApplication(Service service, Application application) {
        CocosPlayHostInvoke.injectPluginServiceField(this, service.getClass(), service, "mApplication", application);
    }

    @Override
    public void injectBaseContext(Service service, Context context) {
        // The lookup also searches superclasses, because attachBaseContext is usually inherited.
        // setAccessible is needed because the method is protected, and reflection failures are
        // only printed.
        final Method attachBaseContextMethod = CocosPlayHostUtils.safeGetSelfOrSuperMethod(service.getClass(), "attachBaseContext", Context.class);
        if (attachBaseContextMethod != null) {
            attachBaseContextMethod.setAccessible(true);
            try {
                attachBaseContextMethod.invoke(service, context);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void injectToken(Service service) {
        // Like mClassName, this is filled by CocosPlayHostInvoke with no explicit value.
        CocosPlayHostInvoke.injectPluginServiceField(this, service.getClass(), service, "mToken");
    }

    @Override
    public void injectClassName(Service service) {
        CocosPlayHostInvoke.injectPluginServiceField(this, service.getClass(), service,"mClassName");
    }

    @Override
    public void injectActivityManager(Service service) {
        // Unlike the other fields, this lookup starts from Service.class instead of the plugin's
        // class.
        CocosPlayHostInvoke.injectPluginServiceField(this, Service.class, service,"mActivityManager");
    }

    @Override
    public int onPluginStartCommand(Intent intent){
        final String targetDexPath = intent.getStringExtra("extra.dex.path");
        final String targetPackageName = intent.getStringExtra("extra.package");
        final String targetClassName = intent.getStringExtra("extra.class");
        // A request without a class name creates nothing and returns START_STICKY.
        if(CocosPlayHostUtils.isEmpty(targetClassName)){
            return Service.START_STICKY;
        }

        // The key joins the three extras with no separator. For example, "/d/p.apk", "pkg" and
        // "Svc" give "/d/p.apkpkgSvc", and a null package or class is appended as "null".
        final StringBuilder cacheKeyBuilder = new StringBuilder(targetDexPath);
        cacheKeyBuilder.append(targetPackageName);
        cacheKeyBuilder.append(targetClassName);
        CocosPlayPluginMetaInfo cocosPlayPluginMetaInfo = mPluginServices.get(cacheKeyBuilder.toString());
        if (cocosPlayPluginMetaInfo == null){
            try {
                final Class<?> serviceClass = mClassLoader.loadClass(targetClassName);
                final Object instance = serviceClass.getConstructor().newInstance();

                cocosPlayPluginMetaInfo = new CocosPlayPluginMetaInfo();
                cocosPlayPluginMetaInfo.setPluginClass(serviceClass);
                cocosPlayPluginMetaInfo.setPluginObject(instance);
                // The entry is cached before injection and onCreate. If those steps throw, the
                // entry stays cached, and later requests with the same key skip creation and use
                // that instance.
                mPluginServices.put(cacheKeyBuilder.toString(), cocosPlayPluginMetaInfo);


                // 初始化插件的Application
                Application pluginApplication = CocosPlayHostApplication.getPluginApplication(mDexPath);

                // Built through the overridable getPluginContext, so the remote subclass supplies
                // its own context type.
                final CocosPlayPluginContext pluginContext = getPluginContext(targetPackageName);

                if(pluginApplication == null){
                    // The Application lookup and creation use the host's mDexPath field, not the
                    // extra.dex.path value from the intent. The class name comes from the plugin
                    // package's application info.
                    final String applicationClassName = CocosPlayPluginContext.getPluginPackage(mDexPath).getPackage().applicationInfo.className;
                    pluginApplication = CocosPlayHostApplication.initAndGetPluginApplication(pluginContext, applicationClassName, mDexPath);
                } // end if

                // Every field is injected before onCreate, so the plugin's onCreate already sees
                // its Application and base context.
                injectApplication((Service)instance, pluginApplication);
                injectActivityManager((Service)instance);
                injectBaseContext((Service)instance, pluginContext);
                injectClassName((Service)instance);
                injectToken((Service)instance);
                callPluginOnCreate(serviceClass, instance);
            }catch(ClassNotFoundException e){
                e.printStackTrace();
            }catch(NoSuchMethodException e){
                e.printStackTrace();
            }catch(InstantiationException e){
                e.printStackTrace();
            }catch(IllegalAccessException e){
                e.printStackTrace();
            }catch(IllegalArgumentException e){
                e.printStackTrace();
            }catch(InvocationTargetException e){
                e.printStackTrace();
            } // end try catch
        } // end if
        // A null here means the class could not be loaded or constructed, because no entry was
        // cached. The start is then reported as START_NOT_STICKY.
        if (cocosPlayPluginMetaInfo == null) {
            return Service.START_NOT_STICKY;
        }

        // The action override applies to the host intent. When extra.plugin.intent is present, the
        // plugin receives that wrapped intent instead, without this action.
        if (!CocosPlayHostUtils.isEmpty(mPluginAction)) {
            intent.setAction(mPluginAction);
        }

        final Service targetService = (Service)cocosPlayPluginMetaInfo.getPluginObject();
        final Parcelable targetIntent = intent.getParcelableExtra("extra.plugin.intent");
        Intent newIntent = null;
        if (targetIntent != null){
            newIntent = (Intent)targetIntent;
        } else {
            newIntent = intent;
        } // end if
        // The constant 1 is passed as both flags and startId on every call, whatever the host
        // received.
        return targetService.onStartCommand(newIntent, 1, 1);
    }

    @Override
    public IBinder onPluginBind(Intent intent){
        // Creates and caches the service exactly as onPluginStartCommand does. The differences:
        // failure returns null, and the host intent goes to onBind directly, without unwrapping
        // extra.plugin.intent.
        final String dexPath = intent.getStringExtra("extra.dex.path");
        final String targetPackageName = intent.getStringExtra("extra.package");
        final String targetClassName = intent.getStringExtra("extra.class");
        if(CocosPlayHostUtils.isEmpty(targetClassName)){
            return null;
        }
        final StringBuilder cacheKeyBuilder = new StringBuilder(dexPath);
        cacheKeyBuilder.append(targetPackageName);
        cacheKeyBuilder.append(targetClassName);
        CocosPlayPluginMetaInfo serviceBinding = mPluginServices.get(cacheKeyBuilder.toString());
        if(serviceBinding == null){
            try {
                final Class<?> serviceClass = mClassLoader.loadClass(targetClassName);
                final Object instance = serviceClass.getConstructor().newInstance();


                serviceBinding = new CocosPlayPluginMetaInfo();
                serviceBinding.setPluginClass(serviceClass);
                serviceBinding.setPluginObject(instance);
                mPluginServices.put(cacheKeyBuilder.toString(), serviceBinding);

                Application pluginApplication = CocosPlayHostApplication.getPluginApplication(mDexPath);

                final CocosPlayPluginContext pluginContext = getPluginContext(targetPackageName);

                if(pluginApplication == null){
                    final String applicationClassName = CocosPlayPluginContext.getPluginPackage(mDexPath).getPackage().applicationInfo.className;
                    pluginApplication = CocosPlayHostApplication.initAndGetPluginApplication(pluginContext, applicationClassName, mDexPath);
                } // end if

                injectApplication((Service)instance, pluginApplication);
                injectActivityManager((Service)instance);
                injectBaseContext((Service)instance, pluginContext);
                injectClassName((Service)instance);
                injectToken((Service)instance);
                callPluginOnCreate(serviceClass, instance);
            }catch(ClassNotFoundException e){
                e.printStackTrace();
            }catch(NoSuchMethodException e){
                e.printStackTrace();
            }catch(InstantiationException e){
                e.printStackTrace();
            }catch(IllegalAccessException e){
                e.printStackTrace();
            }catch(IllegalArgumentException e){
                e.printStackTrace();
            }catch(InvocationTargetException e){
                e.printStackTrace();
            } // end try catch
        } // end if
        if (serviceBinding == null) {
            return null;
        }

        final Service targetService = ((Service)serviceBinding.getPluginObject());
        if (!CocosPlayHostUtils.isEmpty(mPluginAction)) {
            intent.setAction(mPluginAction);
        }
        final IBinder binder = targetService.onBind(intent);
        // Run on every binder the plugin returns before the host hands it to the system.
        checkInjectDescriptor(binder);
        return binder;
    }

    @Override
    public ComponentName startPluginService(Intent intent) {
        intent.putExtra("extra.is.plugin.mode", false);
        return CocosPlayHostDispatcher.startService(this, mDexPath, mOptPath, mLibPath,mPluginPackageName, intent);
    }

    @Override
    public boolean stopPluginService(Intent intent) {
        intent.putExtra("extra.is.plugin.mode", false);
        return CocosPlayHostDispatcher.stopService(this, mDexPath, mOptPath, mLibPath,mPluginPackageName, intent);
    }

    @Override
    public void startPluginActivityForResult(Intent intent, int requestCode, boolean isForResult) {
        intent.putExtra("extra.is.plugin.mode", false);
        CocosPlayHostDispatcher.startActivity(this, mDexPath, mOptPath, mLibPath,mPluginPackageName, intent,requestCode,isForResult);
    }

    /**
     * Reads Binder's private mDescriptor and sets it to "CocosPlayHostService" only when it is
     * null. A null binder or an object that is not a Binder makes the reflective get throw, and
     * the general catch only prints that.
     */
    private void checkInjectDescriptor(final IBinder binder){
        try {
            final Field descriptorField = CocosPlayHostUtils.safeGetField(Binder.class, "mDescriptor");
            if(descriptorField != null){
                descriptorField.setAccessible(true);
                String descriptor = (String)descriptorField.get(binder);
                if(descriptor == null){
                    descriptor = "CocosPlayHostService";
                    descriptorField.set(binder, descriptor);
                } // end if
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected CocosPlayPluginContext getPluginContext(String packageName){
        // Built on this service itself, with mode 0 and the host's paths and class loader.
        return new CocosPlayPluginContext(this,0,mDexPath, mOptPath, mLibPath, packageName, mClassLoader);
    }

    private void callPluginOnCreate(final Class<?> serviceClass, Object instance) {
        // Calls the plugin's no-argument onCreate by reflection. An exception thrown inside
        // onCreate arrives as InvocationTargetException and is printed, and the caller goes on to
        // forward the request.
        final Method onCreateMethod = CocosPlayHostUtils.safeGetMethod(serviceClass, "onCreate");
        onCreateMethod.setAccessible(true);
        try {
            onCreateMethod.invoke(instance);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } // end try catch
    }

    @Override
    public void requestDestroyService() {
        // Passing this, a Context rather than an Intent, selects the static
        // stopPluginService(Context) overload, not the dispatcher-based instance method.
        this.stopPluginService(this);
    }

    public static void stopPluginService(Context context){
        CocosPlayPluginBindingServiceMgr.unBindAllServices(context);
        // Stops CocosPlayHostService by class, so the remote subclass needs its own stop method.
        context.stopService(new Intent(context, CocosPlayHostService.class));
    }
}
