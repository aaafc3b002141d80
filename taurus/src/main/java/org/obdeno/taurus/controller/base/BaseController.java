package org.obdeno.taurus.controller.base;

import org.obdeno.taurus.common.log.LogHelper;

/**
 * 控制器基类
 */
public abstract class BaseController {

	protected final LogHelper logHelper = LogHelper.getLogger(getClass());
}
