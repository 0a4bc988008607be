/*
 * Plain holder pairing a service class name with its parsed manifest entry and an isRemoteProcess
 * flag.
 */
package com.cyledor.cocosplay.host.plugin.service;

import android.content.pm.PackageParser;

public class CocosPlayPluginServiceMetaInfo {
	public String serviceClassName;
	public PackageParser.Service service;
	public boolean isRemoteProcess;
}
