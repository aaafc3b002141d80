/*
 * Checks an image verification code against the value cached under "image_vertify_code_" plus the
 * id, in the "taurus" cache namespace.
 */
package org.obdeno.taurus.web.auth;

import org.obdeno.taurus.cache.CacheService;
import org.springframework.beans.factory.annotation.Autowired;

public class ImageCodeService {
    @Autowired
    private CacheService cacheService;

    public static final String KEY_PREFIX = "image_vertify_code";

    public static final int EXPIRE_TIME = 300;

    public static final String OBJ_TYPE = "taurus";

    public boolean vertify(String id, String vertifyCode) {
        if ( id == null || vertifyCode == null) {
            return false;
        }
        String cacheKey = KEY_PREFIX + "_" + id;
        String code = cacheService.getString(OBJ_TYPE,cacheKey);
        // Letters are compared ignoring case, and the cached code is deleted on a match, so each
        // code passes only once; null input or a missing code gives false.
        if (code != null && code.equalsIgnoreCase(vertifyCode)) {
            cacheService.del(OBJ_TYPE, cacheKey);
            return true;
        }
        return false;
    }
}
