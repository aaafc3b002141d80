/*
 * Checks an object's fields against the NotEmpty, MaxLength and MinLength annotations, and answers
 * uniqueness questions by building an example object through reflection and passing it to the base
 * service's getByExample. Validation stops at the first violation by throwing a BusinessException
 * that carries the field name and error code.
 */
package org.obdeno.taurus.common.validator;

import java.lang.reflect.Field;

import org.obdeno.taurus.common.BusinessException;
import org.obdeno.taurus.plugin.SqlPluginHelper;
import org.obdeno.taurus.system.SystemManager;
import org.obdeno.taurus.util.ReflectHelper;
import org.obdeno.taurus.util.TaurusConst.ValidatorError;

public class TaurusValidator {
	
	public static void commonValidate(Object obj){
		// Only fields declared on the runtime class are checked, not inherited ones, in the order
		// reflection returns them.
		for(Field f : obj.getClass().getDeclaredFields()){
			Object value = null;
			try {
				value = ReflectHelper.getValueByFieldName(obj, f.getName());
			} catch (Exception e) {
				// A failed read leaves value null, so a NotEmpty field that cannot be read is
				// reported as empty.
				e.printStackTrace();
			}
			
			NotEmpty anno = f.getAnnotation(NotEmpty.class);
			if (anno!=null){
				if(value==null || "".equals(value)){
					throw new BusinessException(f.getName(),ValidatorError.Not_Empty);
				}
			}
			
			MaxLength maxLength = f.getAnnotation(MaxLength.class);
			if (maxLength!=null){
				// Any type is measured through String.valueOf, so an Integer 12345 has length 5; a
				// null value skips both length checks.
				if(value!=null && String.valueOf(value).length()>maxLength.value()){
					throw new BusinessException(f.getName(),ValidatorError.Max_Length);
				}
			}

			MinLength minLength = f.getAnnotation(MinLength.class);
			if (minLength!=null){
				if(value!=null && String.valueOf(value).length()<minLength.value()){
					throw new BusinessException(f.getName(),ValidatorError.Min_Length);
				}
			}
		}		
	}
	
	public static boolean exsits(Class<?> clazz, String[] fields, Object[] values) {
		try {
			// Needs an accessible no-arg constructor; fields and values are paired by index, so
			// values must hold at least fields.length entries.
			Object obj = clazz.newInstance();
			for(int i=0;i<fields.length;++i){
				ReflectHelper.setValueByFieldName(obj, fields[i],values[i]);
			}
			Object po = SystemManager.getBaseService().getByExample(obj);
			if(po==null){
				return false;
			}
		} catch (Exception e) {
			// Every failure, including reflection or query errors, is rethrown as a
			// BusinessException wrapping the cause.
			throw new BusinessException("数据唯一性验证失败", e);
		} 
		return true;
	}	
	
	public static boolean exsitsNotMe(Class<?> clazz, String[] fields, Object[] values,Object myId) {
		try {
			Object obj = clazz.newInstance();
			for(int i=0;i<fields.length;++i){
				ReflectHelper.setValueByFieldName(obj, fields[i],values[i]);
			}
			Object po = SystemManager.getBaseService().getByExample(obj);
			if(po==null){
				return false;
			}
			
			// A match whose id equals myId is the caller's own record, so it does not count as a
			// duplicate.
			Field idField = SqlPluginHelper.getIdOfClass(clazz);
			Object poIdValue = ReflectHelper.getValueByFieldName(po, idField.getName());
			if(poIdValue.equals(myId)){
				return false;
			}
		} catch (Exception e) {
			throw new BusinessException("数据唯一性验证失败", e);
		} 
		return true;
	}	
}
