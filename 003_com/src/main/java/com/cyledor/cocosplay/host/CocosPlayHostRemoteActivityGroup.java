/*
 * Inherits all of CocosPlayHostActivityGroup unchanged and adds no members of its own.
 */
package com.cyledor.cocosplay.host;

public class CocosPlayHostRemoteActivityGroup extends CocosPlayHostActivityGroup {
        // 需要单独进程的插件ProxyActivity在AndroidManifest.xml中添加
}
