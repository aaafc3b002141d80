/*
 * Runs a named scheduled task on request and reports the outcome to a remote log callback.
 * executeJob gathers beans annotated with Job from the application context, falling back to the
 * web context when there are none. processJob scans each bean's declared methods for a JobMethod
 * whose value equals taskName, invokes each match with no arguments, and sends one callback per
 * invocation carrying logId and a result text. Only when no bean has a match does executeJob send
 * a single not-found callback.
 */
package org.obdeno.taurus.controller;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;
import java.util.Map;

import org.obdeno.taurus.common.log.LogBuilder;
import org.obdeno.taurus.common.log.LogHelper;
import org.obdeno.taurus.job.Job;
import org.obdeno.taurus.job.JobMethod;
import org.obdeno.taurus.util.Const;
import org.obdeno.taurus.util.HttpUtil;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/schedule")
public class JobController {

	@Value("${bulterServer}")
	private String bulterServer="";
	private final LogBuilder logBuilder = LogHelper.getLogger(JobController.class).getBuilder();
	private static final String EXECUTE_SUCCESS_DESC="执行成功";
	private static final String EXECUTE_NOT_FOUND_DESC="未找到要执行的任务";
	private static final String EXECUTE_ERROR_DESC="执行任务出错";
	@ResponseBody
	@RequestMapping("/executeJob")
	public void executeJob(String taskName,Long logId) {
		boolean foundTask = false;
		Map<String,Object> jobs= Const.Application_context.getBeansWithAnnotation(Job.class);
		// The web context is consulted only when the first context yields no Job beans, never
		// merged with it.
		if(jobs == null || jobs.size() == 0){
			jobs= Const.Web_Application_context.getBeansWithAnnotation(Job.class);
		}
		for(Object job : jobs.values()){
			// The non-short-circuit |= lets every bean be scanned even after a match, so a task
			// name shared by several beans runs on all of them.
			foundTask |= processJob(job, taskName, logId);
		}
		if(!foundTask) {
			logBuilder.info("no found task:{}",taskName);
			JSONObject param = new JSONObject();
			param.put("logId", logId);
			param.put("desc", EXECUTE_NOT_FOUND_DESC);
			executeCallback(param);
		}
	}
	private boolean processJob(Object job,String taskName,Long logId) {
		boolean foundTask = false;
		Method[] methods = job.getClass().getDeclaredMethods();
		if(methods != null && methods.length > 0) {
			for(Method method : methods) {
				JobMethod jm = method.getAnnotation(JobMethod.class);
				// Duplicate names within one class also all run, each sending its own callback.
				if(jm!=null && jm.value().equals(taskName)){
					JSONObject param = new JSONObject();
					param.put("logId", logId);
					try {
						// The flag is set before invoking, so a task that throws still counts as
						// found and suppresses the not-found report.
						foundTask = true;
						// No arguments are passed, so an annotated method declaring parameters
						// fails here and is reported as an error.
						method.invoke(job, new Object[0]);
						logBuilder.info("execute task:{} 成功",taskName);
						param.put("desc", EXECUTE_SUCCESS_DESC);
					} catch (Exception e) {
						logBuilder.error("execute task["+taskName+"] error",e);
						param.put("desc", EXECUTE_ERROR_DESC+"["+e.getMessage()+"]");
					}finally {
						// The callback runs in finally, so exactly one report goes out per matched
						// method, success or failure.
						executeCallback(param);
					}
				}
			}
		}
		return foundTask;
	}
	private void executeCallback(JSONObject params) {
		HttpUtil.call(bulterServer+"/log/callback", params, HttpUtil.HttpMethodGet);
	}

}
