/*
 * Inherits all of CocosPlayHostProvider, including its static provider map, and adds no members.
 */
package com.cyledor.cocosplay.host;

public class CocosPlayHostRemoteProvider extends CocosPlayHostProvider {
    // 需要单独进程的插件ContentProvider在AndroidManifest.xml中添加
}
