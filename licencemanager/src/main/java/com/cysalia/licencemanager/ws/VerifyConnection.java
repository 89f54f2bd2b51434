/*
 * Websocket endpoint at /verify/{productId}/{moduleId} that admits a client only while its product
 * module's licence checks out and a connection slot is free. On open it keeps the path ids and
 * session and checks the licence through LicenceService. It then registers with VerifyTask, which
 * caps connections per module and rechecks them, and finally sends the encrypted licence status as
 * text. Closing unregisters from VerifyTask, and incoming messages are ignored. Beans come from a
 * static ApplicationContext that setApplicationContext must set before the first connection.
 */
package com.cysalia.licencemanager.ws;

import com.cysalia.licence.api.LicenceStatus;
import com.cysalia.licencemanager.controller.entity.ResultInfo;
import com.cysalia.licencemanager.service.LicenceService;

import java.io.IOException;

import javax.websocket.CloseReason;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.PathParam;
import javax.websocket.server.ServerEndpoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * 验证连接
 */
@Component
// 连接url
@ServerEndpoint("/verify/{productId}/{moduleId}")
public class VerifyConnection {
    private static final Logger log = LoggerFactory.getLogger(VerifyConnection.class);
    /**
     * Static so that each per-connection instance can reach Spring beans; while it is null, every
     * getBean call below throws NullPointerException.
     */
    private static ApplicationContext applicationContext;
    private String productId = "";
    private String moduleId = "";
    private Session session = null;

    public static void setApplicationContext(ApplicationContext context) {
        VerifyConnection.applicationContext = context;
    }

    public VerifyConnection() {
        log.info("new ConnectionVerify");
    }

    @OnOpen
    public void onOpen(Session session, @PathParam("productId") String productId, @PathParam("moduleId") String moduleId) {
        log.info("connect product = {}, module = {}", productId, moduleId);
        this.productId = productId;
        this.moduleId = moduleId;
        this.session = session;

        // 获取授权失败原因
        String failedReason = verify();
        // Null means the licence is valid; any other value is the close reason sent to the client.
        if (failedReason != null) {
            disconnect(failedReason);
            return;
        }

        VerifyTask verifyTask = applicationContext.getBean(VerifyTask.class);
        // add counts this connection against the module's limit even when it refuses, so the later
        // remove from onClose has an increment to reverse.
        if (!verifyTask.add(this)) {
            disconnect("最大授权连接数已超上限");
        }
        try {
            LicenceService licenceService = applicationContext.getBean(LicenceService.class);
            ResultInfo info = licenceService.statusEncryptByOpenSSL(productId, moduleId);
            // Sends the message of the encrypted status result; lookup and send errors are only
            // printed.
            session.getBasicRemote().sendText(info.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @OnClose
    public void onClose() {
        VerifyTask verifyTask = applicationContext.getBean(VerifyTask.class);
        // Only the module's counter is lowered here; VerifyTask drops this connection from its
        // list on its next run, once isConnect returns false.
        verifyTask.remove(this);
    }

    @OnError
    public void onError(Session session, Throwable error) {
        log.error("error, {}", error.getLocalizedMessage());
    }

    @OnMessage
    public void onMessage(String message, Session session) {
    }

    /**
     * 验证授权, 返回验证结果
     *
     * @return
     */
    public String verify() {
        LicenceService licenceService = applicationContext.getBean(LicenceService.class);
        LicenceStatus status = licenceService.varify(productId, moduleId);
        // Any status other than the four handled here gets the generic verification-error text.
        if (status.equals(LicenceStatus.NORMAL)) {
            return null;
        } else if(status.equals(LicenceStatus.MISMATCH)) {
            return "秘钥不匹配";
        } else if(status.equals(LicenceStatus.EXPIRE)) {
            return "秘钥已过期";
        } else if(status.equals(LicenceStatus.UNKNOWN_MODULE)) {
            return "未知的模块";
        } else {
            return "验证秘钥出错";
        }
    }

    /**
     * 断开连接
     *
     * @param reason 原因
     * @return true 成功断开
     */
    public boolean disconnect(String reason) {
        if (session == null) {
            return false;
        } else {
            try {
                // TRY_AGAIN_LATER is close code 1013, and the reason text travels to the client
                // with it.
                session.close(new CloseReason(CloseReason.CloseCodes.TRY_AGAIN_LATER, reason));
                return  true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * 是否连接状态
     *
     * @return true 连接保持中
     */
    public boolean isConnect() {
        if (this.session == null) {
            return false;
        }
        // A null session means onOpen has not yet run for this instance.
        return this.session.isOpen();
    }

    public String getProductId() {
        return productId;
    }

    public String getModuleId() {
        return moduleId;
    }
}
