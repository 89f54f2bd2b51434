/*
 * Runs LicenceService.updateLicenceStatus every 30 seconds, timed from the end of one run to the
 * start of the next, so runs of this method never overlap.
 */
package com.cysalia.licencemanager.task;

import com.cysalia.licencemanager.service.LicenceService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 更新授权状态任务
 */
@Component
@EnableScheduling
public class LicenceStatusUpdate {
    @Autowired
    private LicenceService licenceService;

    /**
     * 周期性更新授权状态
     */
    @Scheduled(fixedDelay = 30000)
    public void updateLicenceStatus() {
        licenceService.updateLicenceStatus();
    }
}
