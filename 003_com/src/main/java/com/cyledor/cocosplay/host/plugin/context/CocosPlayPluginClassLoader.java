package com.cyledor.cocosplay.host.plugin.context;

import dalvik.system.DexClassLoader;

/**
 * 插件载入器 
 */
public class CocosPlayPluginClassLoader extends DexClassLoader {

    /**
     * 构造函数
     * 
     * @param dexPath dex路径
     * @param optimizedDirectory 优化后存放的路径
     * @param librarySearchPath 库的搜索路径
     * @param parent 父类载入器
     */
    public CocosPlayPluginClassLoader(String dexPath, String optimizedDirectory,
            String librarySearchPath, ClassLoader parent) {
        // optimizedDirectory is where DexClassLoader writes optimized dex output.
        super(dexPath, optimizedDirectory, librarySearchPath, parent);
    }
    
    /** {@inheritDoc} */
    @Override
    public Class<?> loadClass(String className) throws ClassNotFoundException {
        // This only delegates, so lookup keeps the standard parent-first order.
        return super.loadClass(className);
    }
}
