/*
 * A fastjson value filter that HTML-escapes every String value during serialization with the
 * shared escaper and passes other values through unchanged.
 */
package org.obdeno.taurus.web.security;

import com.alibaba.fastjson.serializer.ValueFilter;

/**
 * 利用fastjson的特性来过滤掉所有Controller返回值输入值里的恶意横竖代码
 *
 */
public class HtmlEncodeFilter implements ValueFilter {

    @Override
    public Object process(Object object, String name, Object value) {
        if (value == null || !(value instanceof String)) {
            return value;
        }
        return VelocityEscapeHtmlOutput.escaper.escape((String) value);
    }

}
