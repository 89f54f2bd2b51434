/*
 * Limits how many websocket connections each product module may hold and rechecks the licence of
 * live connections every 10 seconds. add runs on connection threads: it counts the connection in a
 * per-module counter and puts it in a locked buffer. work moves that buffer into a list that only
 * the scheduled thread walks, drops closed connections, and closes those whose licence no longer
 * verifies. remove only lowers the counter.
 */
package com.cysalia.licencemanager.ws;

import com.cysalia.licence.api.ModuleKey;
import com.cysalia.licencemanager.service.LicenceService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 验证连接的任务, 周期性验证
 */
@Component
@EnableScheduling
public class VerifyTask {
    private static final Logger log = LoggerFactory.getLogger(VerifyTask.class);

    @Autowired
    private LicenceService licenceService;
    /**
     * Per-module connection counts, guarded by locking on the map itself; an entry is removed
     * instead of reaching zero.
     */
    private Map<ModuleKey, Integer> counter = new HashMap<>();
    private List<VerifyConnection> connections = new ArrayList<>();
    /**
     * Hand-off between add and work, locked on itself, so work can walk connections without a
     * lock.
     */
    private List<VerifyConnection> connectionsBuf = new ArrayList<>();

    /**
     * 周期性任务, 验证连接
     */
    @Scheduled(fixedDelay = 10000)
    public void work() {
        // 加入到线表
        synchronized (connectionsBuf) {
            connections.addAll(connectionsBuf);
            connectionsBuf.clear();
        }
        ListIterator<VerifyConnection> it = connections.listIterator();
        while (it.hasNext()) {
            VerifyConnection connect = it.next();
            // Closed connections leave the list here; their counts were already lowered by remove.
            if (!connect.isConnect()) {
                it.remove();
                continue;
            }
            String failedReason = connect.verify();
            if (failedReason != null) {
                it.remove();
                connect.disconnect("授权失败,可能是授权已到期.");
            }
        }
        log.info("当前连接个数: {}", connections.size());
    }

    /**
     * 加入验证连接
     *
     * @param connect 连接
     * @return
     */
    public boolean add(VerifyConnection connect) {
        if (connect == null) {
            return false;
        }
        // The limit takes no module argument, so the same limit applies to every product module.
        int maxAuthCount = licenceService.getMaxConnectCount();
        ModuleKey key = new ModuleKey(connect.getProductId(), connect.getModuleId());
        synchronized (counter) {
            Integer count = counter.getOrDefault(key, 0);
            counter.put(key, count + 1);
            // The count is raised before the check, so refused attempts are counted too. With a
            // limit of 2, counts 0 and 1 are admitted and stored as 1 and 2, and the third attempt
            // sees 2, stores 3 and is refused.
            if (count >= maxAuthCount) {
                log.warn("授权连接数已达上限({}), {}.{}", maxAuthCount, key.getProductId(), key.getModuleId());
                return false;
            } else {
                log.info("已获取{}.{}的第{}个授权", key.getProductId(), key.getModuleId(), count);
            }
        }

        synchronized (connectionsBuf) {
            connectionsBuf.add(connect);
        }
        return true;
    }

    /**
     * 移除验证连接
     *
     * @param connect 连接
     */
    public boolean remove(VerifyConnection connect) {
        ModuleKey key = new ModuleKey(connect.getProductId(), connect.getModuleId());
        synchronized (counter) {
            counter.compute(key, (k, v) -> {
                // A missing or negative count is logged and left as it is; returning null from
                // compute deletes the entry, so a count of 1 goes away.
                if (v == null || v < 0) {
                    log.error("连接个数异常 productId = {}, moduleId = {}, count = {}", connect.getProductId(), connect.getModuleId(), v);
                    return v;
                }
                else if (v == 1) {
                    return null;
                }
                return v - 1;
            });
            log.info("连接被移除, {}.{}.{}", key.getProductId(), key.getModuleId(), counter.getOrDefault(key, 0));
        }
        return true;
    }

    /**
     * 获取指定产品模块当前连接数
     *
     * @param product 产品id
     * @param module 模块id
     * @return 连接数
     */
    public  int getCurrentConnections(String product, String module) {
        ModuleKey key = new ModuleKey(product, module);
        synchronized (counter) {
            return counter.getOrDefault(key, 0);
        }
    }
}
