package org.obdeno.example.service;

import org.obdeno.example.model.DemoUser;
import org.obdeno.taurus.common.BusinessException;
import org.obdeno.taurus.system.SystemManager;
import org.springframework.transaction.annotation.Transactional;

/**
 * Registers users in a transaction; called by other services inside their distributed transaction.
 */
public class DemoTxService {

    @Transactional
    public String register(String userName) {
        if (userName.startsWith("refused")) {
            throw new BusinessException("name refused: " + userName);
        }
        SystemManager.getBaseService().save(new DemoUser(userName, 0, "tx@x"));
        return "registered " + userName;
    }
}
