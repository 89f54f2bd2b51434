/*
 * Holds one RSA key pair in mutable fields, encrypting with the private key and decrypting with
 * the public key. Keys come from one of three places: a 2048-bit pair generated from a secret, an
 * upper-case hex X.509 public key, or MIME Base64 X.509 public and PKCS#8 private keys. getPubKey
 * writes the public key in the same hex form that setPubKey reads. Both fields start null and are
 * shared by every caller of this bean, so a key must be set before the method that uses it.
 */
package com.cysalia.licencemanager.util;

import com.cysalia.licence.api.exception.NoKeyException;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.springframework.stereotype.Component;

/**
 * RSA工具类
 */
@Component
public class RSAHelper {
    /**
     * Null until generateKey, setPubKey or loadPublicKey runs; decrypt and getPubKey need it.
     */
    private RSAPublicKey pubKey = null;
    /**
     * Null until generateKey or loadPrivateKey runs; encrypt checks it first.
     */
    private RSAPrivateKey priKey = null;

    /**
     * 生成密钥对
     *
     * @param secret 密码
     */
    public void generateKey(String secret) throws NoSuchAlgorithmException {
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
        // The random source is seeded with the secret's bytes in the platform default charset.
        keyPairGenerator.initialize(2048, new SecureRandom(secret.getBytes()));
        KeyPair keyPair = keyPairGenerator.genKeyPair();
        this.pubKey = (RSAPublicKey) keyPair.getPublic();
        this.priKey = (RSAPrivateKey) keyPair.getPrivate();
    }

    /**
     * 用私钥对数据进行加密
     * @param data 数据
     * @return 密文
     */
    public byte[] encrypt(byte[] data) throws NoKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        if (this.priKey == null) {
            throw new NoKeyException("unknown private key.");
        }
        // Plain "RSA" takes the provider's default mode and padding, and doFinal works on one
        // block. Input must fit a single block, for example 245 bytes for a 2048-bit key under
        // PKCS#1 v1.5 padding, or doFinal throws.
        Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.ENCRYPT_MODE, this.priKey);
        return cipher.doFinal(data);
    }

    /**
     * 用公钥对数据进行解密
     *
     * @param data 数据
     * @return 明文
     */
    public byte[] decrypt(byte[] data) throws NoKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        if (this.pubKey == null) {
            throw new NoKeyException("unknown public key.");
        }
        Cipher cipher = Cipher.getInstance("RSA");
        // Reverses encrypt's private-key operation, so output of encrypt from the matching pair
        // comes back as the original bytes.
        cipher.init(Cipher.DECRYPT_MODE, this.pubKey);
        return cipher.doFinal(data);
    }

    /**
     * 获取公钥数据
     * @return
     */
    public String getPubKey() {
        // Passing false gives upper-case hex of the X.509 encoding, which setPubKey accepts back.
        return Hex.encodeHexString(this.pubKey.getEncoded(), false);
    }

    /**
     * 
     * 读取公钥
     * @param pubKey
     * @throws NoSuchAlgorithmException
     * @throws DecoderException
     * @throws InvalidKeySpecException
     */
    public void setPubKey(String pubKey) throws NoSuchAlgorithmException, DecoderException, InvalidKeySpecException {
        KeyFactory rsaKeyFactory = KeyFactory.getInstance("RSA");
        byte[] pubKeyBytes = Hex.decodeHex(pubKey);

        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(pubKeyBytes);

        this.pubKey = (RSAPublicKey) rsaKeyFactory.generatePublic(keySpec);
    }
    
    /** 
     * 读取公钥数据data（BASE64编码过的），并转换为RSAPublicKey 
     */  
    public void loadPublicKey(String publicKeyStr) throws Exception{  
        try {  
            // The MIME decoder skips line breaks and other characters outside the Base64 alphabet,
            // so wrapped key text decodes once its header and footer lines are removed.
            byte[] buffer= Base64.getMimeDecoder().decode(publicKeyStr);  
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");  
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(buffer);  
            this.pubKey = (RSAPublicKey) keyFactory.generatePublic(keySpec);                   
        } catch (NoSuchAlgorithmException e) {  
            throw new Exception("无此算法");  
        } catch (InvalidKeySpecException e) {  
            throw new Exception("公钥非法");  
        } catch (NullPointerException e) {  
            throw new Exception("公钥数据为空");  
        }  
    }  
    /** 
     * 读取私钥数据data（BASE64编码过的），并转换为RSAPrivateKey 
     *  
     */  
    public void loadPrivateKey(String privateKeyStr) throws Exception{  
        try {  
            byte[] buffer= Base64.getMimeDecoder().decode(privateKeyStr);  
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(buffer);  
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");  
            this.priKey =  (RSAPrivateKey) keyFactory.generatePrivate(keySpec);   
        } catch (NoSuchAlgorithmException e) {  
            throw new Exception("无此算法");  
        } catch (InvalidKeySpecException e) {  
            throw new Exception("私钥非法");  
        } catch (NullPointerException e) {  
            throw new Exception("私钥数据为空");  
        }  
    }

    /**
     * Sample run: parses a fixed hex public key, hex-decodes a fixed ciphertext, decrypts it and
     * prints the bytes as UTF-8. It throws unless the ciphertext came from the matching private
     * key.
     */
    public static void main(String[] args) throws Exception {
        RSAHelper rsaHelper = new RSAHelper();
        rsaHelper.setPubKey("305C300D06092A864886F70D0101010500034B00304802410081EC074B07DBDC52E58E7890C0B5C2A858D594298571276467E07EB1FF42BA5CF0DE97C1A2257D41F45842203FAA2D40858A4DB245C25B4327784BBD6D202EEF0203010001");
        String message = "16F23470EF303C5717F351CD5980B63FB5EEE59C33A1AFFBBC8DFFC4D8EAA04D07C11300D5ECFF39AD71AF36905CA84CBF314BB2D7225AA281262A1A086D3178";
        byte[] bytes = Hex.decodeHex(message);
        byte[] result = rsaHelper.decrypt(bytes);
        System.out.println(new String(result, "UTF-8"));
    }
}
