/*
 * Serves HTTP endpoints under /api/v1/licence that hand licence work to LicenceService and keep a
 * licence.lic file in the configured licence directory. When licence text is submitted, the
 * service checks it, and on success it is written to that file before the service is asked to
 * update its status. Deletion removes the same file and updates status the same way. The remaining
 * endpoints read the apply code, the current licence info, or one module's status in RSA or
 * OpenSSL form.
 */
package com.cysalia.licencemanager.controller;

import com.cysalia.licence.api.exception.CodeLengthException;
import com.cysalia.licence.api.exception.NoKeyException;
import com.cysalia.licencemanager.common.ErrorCode;
import com.cysalia.licencemanager.common.LicenceException;
import com.cysalia.licencemanager.controller.entity.LicenceCode;
import com.cysalia.licencemanager.controller.entity.LicenceInfo;
import com.cysalia.licencemanager.controller.entity.ResultInfo;
import com.cysalia.licencemanager.controller.entity.StatusInfo;
import com.cysalia.licencemanager.service.LicenceService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.codec.DecoderException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * 授权接口类
 *
 */
@RestController
@Api(tags = "licence授权接口")
@RequestMapping("/api/v1/licence")
public class LicenceController {

	private static Logger logger = LoggerFactory.getLogger(LicenceController.class);
	@Autowired
	private LicenceService licenceService;

	/**
	 * Directory for licence.lic, taken from the licence.path property and shared by the
	 * status-submit and delete endpoints.
	 */
	@Value("${licence.path}")
	private String licencePath;

	@ApiOperation("获取注册码")
	@GetMapping("/applycode")
	public String getApplyCode() {
		return licenceService.getApplyCode();
	}

	@ApiOperation("添加秘钥")
	@PostMapping
	public ResponseEntity<?> addLicence(@RequestParam("file") MultipartFile file) throws CodeLengthException, NoSuchAlgorithmException, DecoderException, IOException, IllegalBlockSizeException, NoKeyException, BadPaddingException, InvalidKeyException, NoSuchPaddingException {
		// An empty upload gets a 200 reply with a null body instead of an error.
		if (file.isEmpty()) {
			return ResponseEntity.ok(null);
		} else {
			// Reads the upload as UTF-8 text and joins its lines back with CRLF, so "a\nb" comes
			// back as "a\r\nb\r\n". The text is only echoed to the caller; nothing is checked or
			// stored.
			InputStreamReader isReader = new InputStreamReader(file.getInputStream(), "utf-8");
			BufferedReader bufReader = new BufferedReader(isReader);
			StringBuffer sb = new StringBuffer();
			String tmpStr = null;
			while ((tmpStr = bufReader.readLine()) != null) {
				sb.append(tmpStr);
				sb.append("\r\n");
			}
			return ResponseEntity.ok(sb.toString());
		}
	}

	@ApiOperation("根据许可码获取许可状态")
	@PostMapping("licenceStatus")
	public ResponseEntity<?> getLicenceStatus(@RequestBody LicenceCode licenceCode) throws IOException, NoSuchPaddingException, DecoderException, CodeLengthException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, NoKeyException, InvalidKeyException {
		// Null or empty text is rejected before the service is called.
		if (licenceCode.getLicenceCodes() == null || licenceCode.getLicenceCodes().isEmpty()) {
			throw new LicenceException(ErrorCode.GET_LICENCECODE_ERROR);
		}
		// Every "==" is turned into CRLF, so "AB==CD" becomes "AB\r\nCD". Any other "==" in the
		// text is replaced as well.
		String reLicenceCodes = licenceCode.getLicenceCodes().replaceAll("==", "\r\n");

		boolean isSuccess = licenceService.checkLicenceValid(reLicenceCodes);
		if (isSuccess) {
			// Creates the directory, including any missing parents, so the first valid licence can
			// be written.
			File path = new File(licencePath);
			if (!path.exists())
				path.mkdirs();
			// The fixed name matches the one the delete endpoint looks for, and FileWriter
			// truncates, so a new licence replaces the earlier one.
			File finalPath = new File(licencePath, "licence.lic");
			FileWriter fwriter = null;
			// A write failure is only printed; the method still goes on to update status and
			// return 200.
			try {
				fwriter = new FileWriter(finalPath);
				fwriter.write(reLicenceCodes);
			} catch (IOException ex) {
				ex.printStackTrace();
			} finally {
				if (fwriter != null) {
					try {
						fwriter.flush();
						fwriter.close();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
			}
			// Called only after the writer is flushed and closed, so the status update comes after
			// the new content is on disk.
			licenceService.updateLicenceStatus();
			return ResponseEntity.ok(licenceService.getLicenceInfo());
		} else {
			LicenceInfo licenceInfo = new LicenceInfo();
			licenceInfo.setLicenceStatus("无效许可");
			// An invalid licence gets a 403 whose body has only licenceStatus set, and any
			// existing licence file is left as it was.
			return new ResponseEntity(licenceInfo, HttpStatus.FORBIDDEN);
		}
		
	}
	
	@ApiOperation("根据文件获取授权模块列表")
	@GetMapping
	public ResponseEntity<?> getModuleList() throws IOException, NoSuchPaddingException, DecoderException, CodeLengthException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, NoKeyException, InvalidKeyException {
		return ResponseEntity.ok(licenceService.getLicenceInfo());
	}

	@ApiOperation("得到指定模块状态(RSA加密)")
	@GetMapping("/status")
	public ResponseEntity<StatusInfo> varify1(@RequestParam(required = true)String productName,
										   @RequestParam(required = true)String moduleName
											) throws IOException, NoSuchAlgorithmException, NoKeyException, BadPaddingException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException
	{
		// Both parameters are required, so Spring rejects a request missing either one before this
		// method runs.
		StatusInfo statusInfo = licenceService.statusEncryptByRSA(productName, moduleName);
		return ResponseEntity.ok(statusInfo);
	}

	@ApiOperation("得到指定模块状态(openssl加密)")
	@GetMapping("/status2")
	public ResponseEntity<ResultInfo> varify2(@RequestParam(required = true)String productName,
							   @RequestParam(required = true)String moduleName
	) throws Exception
	{
		ResultInfo resultInfo = licenceService.statusEncryptByOpenSSL(productName, moduleName);
		return ResponseEntity.ok(resultInfo);
	}

	@ApiOperation("删除许可")
	@DeleteMapping
	public ResponseEntity<?> deleteLicece() throws IOException {
		// If the file the submit endpoint writes is absent, the full path is logged and
		// NO_LICENCE_FOUND is raised.
		File file = new File(licencePath, "licence.lic");
		if (!file.exists()) {
			logger.info("licence文件不存在{}", file.getCanonicalPath());
			throw new LicenceException(ErrorCode.NO_LICENCE_FOUND);
		}
		// The result of delete() is not checked; status is updated and 200 returned either way.
		file.delete();
		licenceService.updateLicenceStatus();
		return ResponseEntity.ok().build();
	}
}
