/*
 * Holds one plugin class and an instance of it, filled in by setters and read by getters. Both are
 * null until set, and nothing here checks that the object belongs to the class.
 */
package com.cyledor.cocosplay.host.plugin.metadata;

/**
 * 宿主代理组件与插件对象的映射：插件类及其实例
 */
public class CocosPlayPluginMetaInfo {

    private Class<?> mPluginClass;
    private Object   mPluginObject;

    public void setPluginClass(Class<?> pluginClass) {
        mPluginClass = pluginClass;
    }

    public Class<?> getPluginClass() {
        return mPluginClass;
    }

    public void setPluginObject(Object pluginObject) {
        mPluginObject = pluginObject;
    }

    public Object getPluginObject() {
        return mPluginObject;
    }
}
