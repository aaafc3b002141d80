/*
 * Base for startup tasks. Subclasses put their work in run.
 */
package org.obdeno.taurus.system;

/**
 * 资源启动器：web上下文刷新时由SystemManager调用run
 */
public abstract class ResourceBooter {

	protected abstract void run();
}
