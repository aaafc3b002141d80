/*
 * Checks a sentence for sensitive words under a business code and returns the matches.
 */
package org.obdeno.taurus.service.basedata;

import java.util.List;

public interface SensitiveWordService {
	
	List<String> hasSensitiveWord(String sentence,String bizCode);
	
}
