/*
 * Hashes strings with SHA-256 into lowercase hex, and encrypts strings with keys kept in the
 * Android Keystore. The public encrypt goes through encryptWithKeyGenerator, which creates an
 * AES-GCM key under KEY_ALIAS the first time it is needed and then Base64-encodes the ciphertext.
 * The RSA path follows a fixed order: it creates an RSA key pair, then generateAESKey stores a
 * random AES key wrapped with that key pair in shared preferences, then getSecretKey unwraps it
 * for the AES cipher. Every failure in the public methods is logged and turned into an empty
 * string.
 */
package com.garvelin.util

import android.content.Context
import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.nio.charset.StandardCharsets
import java.security.Key
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.Calendar

import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.security.auth.x500.X500Principal

/**
 * Utils class for hashing and encrypting strings using common algorithms.
 */
object EncryptionUtil {

  /**
   * The provider name serves both to load the keystore and to generate keys inside it.
   */
  private const val ANDROID_KEY_STORE = "AndroidKeyStore"
  /**
   * One alias serves both key paths, and each path checks containsAlias before it creates a key.
   */
  private const val KEY_ALIAS = "AndroidKeyAlias"
  private val FIXED_IV = byteArrayOf(0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0)
  private const val ANDROID_OPEN_SSL = "AndroidOpenSSL"
  private const val RSA_MODE = "RSA/ECB/PKCS1Padding"
  /**
   * These name the private preferences file and the entry that holds the RSA-wrapped AES key as
   * Base64.
   */
  private const val KEY_STORE_PREFS = "keyStorePrefs"
  private const val ENCRYPTED_KEY = "encryptedKey"
  private const val AES_MODE = "AES/GCM/NoPadding"

  /**
   * Digests the UTF-8 bytes, so any input yields 32 bytes and 64 hex characters; if SHA-256 is
   * unavailable the error is logged and "" is returned.
   */
  @JvmStatic
  fun sha256Hash(text: String): String {
    val logger = Logging.getLoggerForThisClass()
    return try {
      val digest = MessageDigest.getInstance("SHA-256")
      val hash = digest.digest(text.toByteArray(StandardCharsets.UTF_8))
      bytesToHex(hash)
    } catch (e: NoSuchAlgorithmException) {
      logger.e(e.localizedMessage)
      ""
    }
  }

  /**
   * Encrypts string in Android specific secure way
   */
  fun encrypt(input: String, context: Context): String {
    val log = Logging.getLoggerForThisClass()
    // Any keystore or cipher exception is caught and logged, and the empty result then signals the
    // failure.
    return try {
      encryptWithKeyGenerator(input)
    } catch (ex: Exception) {
      log.e(ex.localizedMessage)
      ""
    }
  }

  private fun encryptWithKeyGenerator(input: String): String {
    val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE).also {
      // The AndroidKeyStore must be loaded before it is queried, and it takes no stream or
      // password.
      it.load(null)
    }
    // The key is created only on the first call, and every later call reuses the stored key.
    if(!keyStore.containsAlias(KEY_ALIAS)) {
      //Create new key if needed
      val keyGenerator = KeyGenerator.getInstance(
        KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE)
      // Limits the key to GCM with no padding, which matches AES_MODE. Turning off randomized
      // encryption lets cipher.init below accept caller-supplied GCM parameters.
      val parameterSpec = KeyGenParameterSpec.Builder(
        KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setRandomizedEncryptionRequired(false)
        .build()
      keyGenerator.init(parameterSpec)
      // The key is stored under the alias as a side effect, and the code fetches it back with
      // getKey.
      keyGenerator.generateKey()
    }

    val key = keyStore.getKey(KEY_ALIAS, null)

    val cipher = Cipher.getInstance(AES_MODE)
    // The 128-bit tag adds 16 bytes: "abc" becomes 19 bytes, which Base64.DEFAULT writes as 28
    // characters plus a trailing newline.
    cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, FIXED_IV))

    // Kotlin's toByteArray() defaults to UTF-8.
    val encodedBytes = cipher.doFinal(input.toByteArray())
    return Base64.encodeToString(encodedBytes, Base64.DEFAULT)
  }

  private fun encryptWithRSAPair(input: String, context: Context): String {
    val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE).also {
      it.load(null)
    }
    if(!keyStore.containsAlias(KEY_ALIAS)) {
      // Generate a key pair for encryption
      val start = Calendar.getInstance()
      val end = Calendar.getInstance()
      // The self-signed certificate is valid for 30 years from creation.
      end.add(Calendar.YEAR, 30)

      val builder = KeyPairGeneratorSpec.Builder(context)
        .setAlias(KEY_ALIAS)
        .setSubject(X500Principal("CN=$KEY_ALIAS"))
        .setSerialNumber(BigInteger.TEN)
        .setStartDate(start.time)
        .setEndDate(end.time).build()

      val generator = KeyPairGenerator.getInstance(
        KeyProperties.KEY_ALGORITHM_RSA, ANDROID_KEY_STORE)
      generator.initialize(builder)
      generator.generateKeyPair()
    }

    // This must run after the key pair exists, because rsaEncrypt reads the public key from that
    // entry.
    generateAESKey(context, keyStore)

    val data = input.toByteArray()
    return encrypt(context, data, keyStore)
  }

  /**
   * Runs only when no wrapped key is stored. It draws 16 random bytes (AES-128), wraps them with
   * RSA and saves them; commit() writes synchronously, so getSecretKey can read the value right
   * away.
   */
  private fun generateAESKey(context: Context, keyStore: KeyStore) {

    val pref = context.getSharedPreferences(KEY_STORE_PREFS, Context.MODE_PRIVATE)
    if (pref.getString(ENCRYPTED_KEY, null) == null) {
      val secret = ByteArray(16)
      SecureRandom().nextBytes(secret)
      val encryptedKey = rsaEncrypt(secret, keyStore)
      val encryptedKeyB64 = Base64.encodeToString(encryptedKey, Base64.DEFAULT)

      val editor = pref.edit()
      editor.putString(ENCRYPTED_KEY, encryptedKeyB64)
      editor.commit()
    }
  }

  private fun encrypt(context: Context, input: ByteArray, keyStore: KeyStore): String {
    val c = Cipher.getInstance(AES_MODE, "BC")
    c.init(Cipher.ENCRYPT_MODE, getSecretKey(context, keyStore), IvParameterSpec(FIXED_IV))
    val encodedBytes = c.doFinal(input)
    return Base64.encodeToString(encodedBytes, Base64.DEFAULT)
  }

  /**
   * Reverses generateAESKey: it decodes the Base64, RSA-decrypts with the private key and wraps
   * the raw bytes as an AES key. It expects generateAESKey to have run first.
   */
  private fun getSecretKey(context: Context, keyStore: KeyStore): Key {
    val pref = context.getSharedPreferences(KEY_STORE_PREFS, Context.MODE_PRIVATE)
    val encryptedKeyB64 = pref.getString(ENCRYPTED_KEY, null)
    val encryptedKey = Base64.decode(encryptedKeyB64, Base64.DEFAULT)
    val key = rsaDecrypt(encryptedKey, keyStore)
    return SecretKeySpec(key, "AES")
  }

  /**
   * Reads the decrypted stream one byte at a time until -1, gathers the bytes in a list, then
   * copies them into an array.
   */
  private fun rsaDecrypt(encrypted: ByteArray, keyStore: KeyStore): ByteArray {
    val privateKeyEntry = keyStore.getEntry(KEY_ALIAS, null) as KeyStore.PrivateKeyEntry
    val output = Cipher.getInstance(RSA_MODE, ANDROID_OPEN_SSL)
    output.init(Cipher.DECRYPT_MODE, privateKeyEntry.privateKey)
    val cipherInputStream = CipherInputStream(
      ByteArrayInputStream(encrypted), output)
    val values = ArrayList<Byte>()
    var nextByte: Int
    while (true) {
      nextByte = cipherInputStream.read()
      if(nextByte == -1) {
        break
      }
      // read() returns 0..255, and toByte() restores the signed value; for example, 200 becomes
      // -56.
      values.add(nextByte.toByte())
    }

    val bytes = ByteArray(values.size)
    for (i in bytes.indices) {
      bytes[i] = values[i].toByte()
    }
    return bytes
  }

  private fun rsaEncrypt(secret: ByteArray, keyStore: KeyStore): ByteArray {
    val privateKeyEntry = keyStore.getEntry(KEY_ALIAS, null) as KeyStore.PrivateKeyEntry
    val inputCipher = Cipher.getInstance(RSA_MODE, ANDROID_OPEN_SSL)
    inputCipher.init(Cipher.ENCRYPT_MODE, privateKeyEntry.certificate.publicKey)

    val outputStream = ByteArrayOutputStream()
    val cipherOutputStream = CipherOutputStream(
      outputStream, inputCipher)
    cipherOutputStream.write(secret)
    // close() finishes the cipher and flushes the final block, so the output must be read only
    // after it.
    cipherOutputStream.close()

    return outputStream.toByteArray()
  }

  /**
   * Masks each byte to 0..255 and left-pads one-digit hex with '0'; for example, 0x0A gives "0a"
   * and -1 gives "ff".
   */
  private fun bytesToHex(hash: ByteArray): String {
    val hexString = StringBuffer()
    for (i in hash.indices) {
      val hex = Integer.toHexString(0xff and hash[i].toInt())
      if(hex.length == 1) {
        hexString.append('0')
      }
      hexString.append(hex)
    }
    return hexString.toString()
  }

}
