/*
 * Tests the licence manager end to end on a server running on a random port, with the licence file
 * kept in a temporary directory. Each test starts with no licence file and a refreshed service
 * state. It then drives the REST endpoints, the WebSocket verify endpoint and the scheduled
 * update, and checks the responses, the stored file and the service's verdicts. Helpers build
 * expired global-module licence codes for this machine's apply code and decrypt RSA replies.
 */
package com.cysalia.licencemanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.cysalia.licence.api.ApplyCode;
import com.cysalia.licence.api.Licence;
import com.cysalia.licence.api.LicenceStatus;
import com.cysalia.licence.api.Util;
import com.cysalia.licencemanager.common.ErrorCode;
import com.cysalia.licencemanager.controller.entity.LicenceInfo;
import com.cysalia.licencemanager.controller.entity.ModuleInfo;
import com.cysalia.licencemanager.controller.entity.ResultInfo;
import com.cysalia.licencemanager.controller.entity.StatusInfo;
import com.cysalia.licencemanager.service.LicenceService;
import com.cysalia.licencemanager.task.LicenceStatusUpdate;
import com.cysalia.licencemanager.util.RSAHelper;
import com.cysalia.licencemanager.ws.VerifyConnection;
import com.cysalia.licencemanager.ws.VerifyTask;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.Session;

import org.apache.commons.codec.binary.Hex;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.LinkedMultiValueMap;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class LicencemanagerApplicationTests {

    /**
     * Static, so the directory exists before the Spring context starts and can supply
     * licence.path.
     */
    @TempDir
    static Path licenceDir;

    @DynamicPropertySource
    static void licencePath(DynamicPropertyRegistry registry) {
        // Points licence.path at the temporary directory, which is where licenceFile expects
        // licence.lic.
        registry.add("licence.path", () -> licenceDir.toString());
    }

    @LocalServerPort
    private int port;

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private LicenceService licenceService;

    @Autowired
    private LicenceStatusUpdate licenceStatusUpdate;

    @Autowired
    private VerifyTask verifyTask;

    /**
     * Base64 PKCS#8 private key from configuration; replyPublicKey derives its public half to read
     * status2 replies.
     */
    @Value("${Rsa.privateKey}")
    private String replyPrivateKey;

    @BeforeEach
    void startAsMainDoes(@Autowired ApplicationContext context) throws Exception {
        // VerifyConnection receives the context through a static setter rather than by injection,
        // so each test sets it.
        VerifyConnection.setApplicationContext(context);
        // Deleting the file and then refreshing the service means each test starts with no licence
        // loaded, whatever an earlier test stored.
        Files.deleteIfExists(licenceFile());
        licenceService.updateLicenceStatus();
    }

    private Path licenceFile() {
        return licenceDir.resolve("licence.lic");
    }

    private ApplyCode applyCode() {
        ApplyCode applyCode = new ApplyCode();
        // The endpoint returns the spaced hex form, and formString parses it into this machine's
        // apply code.
        applyCode.formString(rest.getForObject("/api/v1/licence/applycode", String.class));
        return applyCode;
    }

    /** 一个已过期的全局模块许可码, 行以 "==" 相连, 与客户端上传的格式一致 */
    private static String expiredCode(ApplyCode applyCode) throws Exception {
        Date now = new Date();
        Licence licence = new Licence();
        // The all_product/all_module pair makes this a global module, so it also covers pairs such
        // as p/m; the names are null and the connection count is 2.
        licence.addModule(Util.createModule(applyCode, "all_product", "all_module", null, null,
                Util.getDateAddDays(now, -10), Util.getDateAddDays(now, -5), 2));
        // Trimming removes the final line break, so no == is left at the end, and the stored file
        // holds exactly the lines joined by CRLF.
        return licence.toDocument().trim().replace(System.lineSeparator(), "==");
    }

    private ResponseEntity<LicenceInfo> postLicenceCodes(String codes) {
        return rest.postForEntity("/api/v1/licence/licenceStatus", Map.of("licenceCodes", codes), LicenceInfo.class);
    }

    private void assertErrorMessage(ErrorCode errorCode, ResponseEntity<String> response) {
        assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, response.getStatusCode());
        // Errors come back as HTTP 500 with a JSON body whose message field holds the error code's
        // text.
        assertEquals(errorCode.getMessage(), JSONObject.parseObject(response.getBody()).getString("message"));
    }

    private static String decrypt(String publicKeyHex, String hexData) throws Exception {
        RSAHelper helper = new RSAHelper();
        helper.setPubKey(publicKeyHex);
        // The reply is RSA ciphertext in hex; it is decoded to bytes, decrypted with the public
        // key and read as UTF-8.
        return new String(helper.decrypt(Hex.decodeHex(hexData)), "utf-8");
    }

    @Test
    void applyCodeIsThisMachinesAndStable() {
        String code = rest.getForObject("/api/v1/licence/applycode", String.class);
        // The code is four groups of eight uppercase hex digits, and the endpoint must match the
        // direct service call.
        assertTrue(code.matches("([0-9A-F]{8} ){3}[0-9A-F]{8}"), code);
        assertEquals(code, licenceService.getApplyCode());
    }

    /** 带文件名的上传内容, multipart 才把它当作文件 */
    private static ByteArrayResource uploadedFile(byte[] content) {
        return new ByteArrayResource(content) {
            @Override
            public String getFilename() {
                return "licence.lic";
            }
        };
    }

    @Test
    void uploadEchoesTextAndIgnoresEmptyFile() {
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("file", uploadedFile("第一行\nline2".getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        ResponseEntity<String> echoed = rest.postForEntity("/api/v1/licence", form, String.class);
        // The LF in the upload comes back as CRLF, and a CRLF is added after the last line as
        // well.
        assertEquals("第一行\r\nline2\r\n", echoed.getBody());

        form.set("file", uploadedFile(new byte[0]));
        ResponseEntity<String> empty = rest.postForEntity("/api/v1/licence", form, String.class);
        assertEquals(HttpStatus.OK, empty.getStatusCode());
        // An empty file gets 200 with no body rather than an error.
        assertNull(empty.getBody());
    }

    @Test
    void storedExpiredCodeIsWrittenReloadedAndListed() throws Exception {
        ApplyCode applyCode = applyCode();
        String code = expiredCode(applyCode);

        ResponseEntity<LicenceInfo> stored = postLicenceCodes(code);
        assertEquals(HttpStatus.OK, stored.getStatusCode());
        // Posting stores the code even though it has expired, and the reply reports 许可过期.
        assertEquals("许可过期", stored.getBody().getLicenceStatus());
        assertEquals(code.replace("==", "\r\n"), Files.readString(licenceFile()));

        LicenceInfo listed = rest.getForObject("/api/v1/licence", LicenceInfo.class);
        assertEquals("许可过期", listed.getLicenceStatus());
        assertEquals(applyCode.getString(), listed.getApplyCode());
        assertEquals(2, listed.getMaxConnectCount());
        // The listing shows the apply code, the module's connection count 2, and EXPIRE with -5
        // days because the end date was five days ago.
        assertEquals(LicenceStatus.EXPIRE, listed.getModuleInfos().get(0).getModuleStatus());
        assertEquals(-5, listed.getModuleInfos().get(0).getAvailableDays());

        // 并发列出时, 每个应答的日期都与单独列出时一样
        ModuleInfo first = listed.getModuleInfos().get(0);
        // Runs 600 calls on eight threads; every reply must format the same start/end pair as the
        // single listing, and any different string would add a second entry to the set.
        ExecutorService pool = Executors.newFixedThreadPool(8);
        Set<String> dates = new HashSet<>();
        for (Future<LicenceInfo> info : pool.invokeAll(Collections.nCopies(600, (Callable<LicenceInfo>) licenceService::getLicenceInfo))) {
            ModuleInfo module = info.get().getModuleInfos().get(0);
            dates.add(module.getStartDate() + " " + module.getEndDate());
        }
        pool.shutdown();
        assertEquals(Set.of(first.getStartDate() + " " + first.getEndDate()), dates);
    }

    @Test
    void emptyOrInvalidCodesAreRefusedAndLeaveNoFile() {
        // An empty licenceCodes value is an error (500), not an invalid licence.
        assertErrorMessage(ErrorCode.GET_LICENCECODE_ERROR,
                rest.postForEntity("/api/v1/licence/licenceStatus", Map.of("licenceCodes", ""), String.class));

        ResponseEntity<LicenceInfo> invalid = postLicenceCodes("0123 NOT HEX");
        // Text that is not hex gives 403 with 无效许可, and nothing is written to disk.
        assertEquals(HttpStatus.FORBIDDEN, invalid.getStatusCode());
        assertEquals("无效许可", invalid.getBody().getLicenceStatus());
        assertFalse(Files.exists(licenceFile()));
    }

    @Test
    void listingWithoutLicenceOrWithForeignOneFails() throws Exception {
        // With no licence file, listing fails with PARSE_LICENCE_FAILED.
        assertErrorMessage(ErrorCode.PARSE_LICENCE_FAILED, rest.getForEntity("/api/v1/licence", String.class));

        // A licence for another machine's apply code, written directly and then loaded by the
        // refresh, also fails to list.
        Files.writeString(licenceFile(), expiredCode(new ApplyCode("another machine")));
        licenceService.updateLicenceStatus();
        assertErrorMessage(ErrorCode.PARSE_LICENCE_FAILED, rest.getForEntity("/api/v1/licence", String.class));
    }

    @Test
    void statusOfUnknownModuleIsEncryptedWithFreshKey() throws Exception {
        StatusInfo first = rest.getForObject("/api/v1/licence/status?productName=p&moduleName=m", StatusInfo.class);
        // With no licence loaded, p/m is UNKNOWN_MODULE with -1 days; both fields are hex
        // ciphertext that the pubKey sent in the same reply can read.
        assertEquals("UNKNOWN_MODULE", decrypt(first.getPubKey(), first.getStatus()));
        assertEquals("-1", decrypt(first.getPubKey(), first.getAvailableDays()));

        StatusInfo second = rest.getForObject("/api/v1/licence/status?productName=p&moduleName=m", StatusInfo.class);
        // Each request uses a new key pair, so two replies carry different public keys.
        assertFalse(first.getPubKey().equals(second.getPubKey()));
    }

    @Test
    void status2IsSignedWithTheReplyKey() throws Exception {
        // With the expired global licence stored, p/m falls back to it.
        postLicenceCodes(expiredCode(applyCode()));

        ResultInfo result = rest.getForObject("/api/v1/licence/status2?productName=p&moduleName=m", ResultInfo.class);
        // The message decrypts with the public half of Rsa.privateKey into JSON holding status,
        // availableDays and a 17-digit timestamp.
        JSONObject json = JSONObject.parseObject(decrypt(replyPublicKey(), result.getMessage()));
        assertEquals("EXPIRE", json.getString("status"));
        assertEquals("-5", json.getString("availableDays"));
        assertTrue(json.getString("timestamp").matches("\\d{17}"));
    }

    /** Rsa.privateKey 的公钥部分, 即 README 中给产品的公钥 */
    private String replyPublicKey() throws Exception {
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        // The cast holds for an RSA key in CRT form, which carries the public exponent; the
        // modulus and that exponent rebuild the public key.
        RSAPrivateCrtKey key = (RSAPrivateCrtKey) keyFactory.generatePrivate(
                new PKCS8EncodedKeySpec(Base64.getDecoder().decode(replyPrivateKey)));
        byte[] publicKey = keyFactory.generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent())).getEncoded();
        return Hex.encodeHexString(publicKey, false);
    }

    @Test
    void deleteRemovesLicenceAndFailsWithoutOne() throws Exception {
        postLicenceCodes(expiredCode(applyCode()));

        ResponseEntity<String> deleted = rest.exchange("/api/v1/licence", HttpMethod.DELETE, null, String.class);
        assertEquals(HttpStatus.OK, deleted.getStatusCode());
        // Deleting removes both the file and the loaded state, so p/m becomes UNKNOWN_MODULE
        // again.
        assertFalse(Files.exists(licenceFile()));
        assertEquals(LicenceStatus.UNKNOWN_MODULE, licenceService.varify("p", "m"));

        // A second delete finds no file and fails with NO_LICENCE_FOUND.
        assertErrorMessage(ErrorCode.NO_LICENCE_FOUND, rest.exchange("/api/v1/licence", HttpMethod.DELETE, null, String.class));
    }

    @Test
    void expiredModuleConnectionIsClosedWithReasonAndNotCounted() throws Exception {
        postLicenceCodes(expiredCode(applyCode()));

        CompletableFuture<CloseReason> closed = new CompletableFuture<>();
        // The client does nothing when the session opens; it waits for the server to close the
        // session and records the reason.
        ContainerProvider.getWebSocketContainer().connectToServer(new Endpoint() {
            @Override
            public void onOpen(Session session, EndpointConfig config) {
            }

            @Override
            public void onClose(Session session, CloseReason closeReason) {
                closed.complete(closeReason);
            }
        }, ClientEndpointConfig.Builder.create().build(), URI.create("ws://localhost:" + port + "/verify/p/m"));

        // The server closes the expired module's connection with the reason 秘钥已过期; the test waits
        // up to 10 seconds for it.
        assertEquals("秘钥已过期", closed.get(10, TimeUnit.SECONDS).getReasonPhrase());
        // The refused connection is not counted for p/m.
        assertEquals(0, verifyTask.getCurrentConnections("p", "m"));
    }

    @Test
    void scheduledUpdateReloadsChangedLicenceFile() throws Exception {
        ApplyCode applyCode = applyCode();
        // The file is written directly, without the upload endpoint, and the scheduled task is
        // then run by hand.
        Files.writeString(licenceFile(), expiredCode(applyCode));
        licenceStatusUpdate.updateLicenceStatus();
        assertEquals(LicenceStatus.EXPIRE, licenceService.varify("p", "m"));

        // Replacing the file with another machine's licence changes the verdict to MISMATCH on the
        // next run, so the task reloads a changed file.
        Files.writeString(licenceFile(), expiredCode(new ApplyCode("another machine")));
        licenceStatusUpdate.updateLicenceStatus();
        assertEquals(LicenceStatus.MISMATCH, licenceService.varify("p", "m"));
    }

    @Test
    void swaggerListsTheController() {
        // Both the Swagger UI and the v2 API docs are served, and the docs list the status2
        // endpoint.
        assertEquals(HttpStatus.OK, rest.getForEntity("/swagger-ui.html", String.class).getStatusCode());
        String docs = rest.getForObject("/v2/api-docs", String.class);
        assertTrue(docs.contains("/api/v1/licence/status2"), docs);
    }
}
