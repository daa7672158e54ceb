/*
 * A Pandora command provider with a level command that forwards its argument to
 * LoggerUtil.setLevel, and a status command returning a newly built ModuleStatus.
 */
package com.taobao.filesync.client.services;

import com.taobao.filesync.client.util.LoggerUtil;
import com.taobao.pandora.api.CommandProvider;
import com.taobao.pandora.common.domain.ModuleStatus;

public class LoggerCommandProviderImpl implements CommandProvider {

	@Override
	public String getHelp() {
		return  "change log level,input level DEBUG/INFO/WARN/ERROR/OFF";
	}

	@Override
	public String getHelp(String command) {
		// Every command shares the single help text.
		return getHelp();
	}

	 public ModuleStatus _status() {
		return new ModuleStatus();
	}

	public void _level(String level) {
		LoggerUtil.setLevel(level);
	}
}
