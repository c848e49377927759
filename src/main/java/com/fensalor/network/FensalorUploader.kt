package com.fensalor.network

import android.os.Build
import com.fensalor.config.FensalorEngineConfigurationManager
import com.fensalor.device.FensalorConnectionType
import com.fensalor.extensions.linearBackoff
import com.fensalor.extensions.retry
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.withContext
import java.util.UUID
import com.fenlevio.fensalor.jni.UploadClient

internal class FensalorUploader(
    private val fensalorPhoneInformation: FensalorPhoneInformationProvider,
    private val engineConfiguration: FensalorEngineConfigurationManager,
    private val fensalorJniUploader: UploadClient,
    private val caCertPath: String,
    private val ioDispatcher: CoroutineContext,
) {
  /**
   * This is not a suspend function, so the JNI call blocks the caller's thread. A null response
   * becomes ERROR_CODE_UNKNOWN.
   */
  fun getUploadResponse(dataResponse: FensalorUploadDeviceDataResponse): FensalorResource<FensalorUploadResponse> =
      fensalorJniUploader.getUploadResponse(
        url = engineConfiguration.engineConfig.uploadConfig.garvelinUrl,
        token = engineConfiguration.engineConfig.uploadConfig.token,
        eventId = dataResponse.eventId,
        caCertPath = caCertPath,
        ).let { uploadResponse ->
          if (uploadResponse != null) {
            FensalorResource.Success(uploadResponse)
          } else {
            FensalorResource.Error(ERROR_CODE_UNKNOWN)
          }
        }

  /**
   * Each attempt rereads engineConfig, so a configuration change between retries applies to the
   * next attempt.
   */
  suspend fun uploadDeviceData(
      fensalorConnectionType: FensalorConnectionType,
      extractorName: String,
      data: ByteArray,
  ): FensalorResource<FensalorUploadDeviceDataResponse> =
      // Retries while the analyzer upload ends in an error result
      retry(ERROR_RETRY_ATTEMPTS, linearBackoff(ERROR_RETRY_DELAY), { it is FensalorResource.Error }) {
        // Keeps the blocking JNI upload off the caller's dispatcher.
        withContext(ioDispatcher) {
          // A new UUID is drawn on each retry attempt, so only the attempt that succeeds has its
          // UUID wrapped in the returned response.
          UUID.randomUUID().toString().let { uuid ->
            return@withContext fensalorJniUploader.sendDataToAnalyzer(
              connectionType = fensalorConnectionType.name.lowercase(),
              extractorName = extractorName,
              bytes = data,
              analyzeUrl = engineConfiguration.engineConfig.uploadConfig.analyzerUrl,
              authorization = "Bearer ${engineConfiguration.engineConfig.uploadConfig.token}",
              country = engineConfiguration.engineConfig.uploadConfig.country,
              uuid = uuid,
              os = "android ${Build.VERSION.RELEASE}",
              caCertPath = caCertPath,
              deviceCode = engineConfiguration.engineConfig.uploadConfig.garvelinCode,
              id = fensalorPhoneInformation.deviceId,
              deviceName = fensalorPhoneInformation.deviceManufacturer,
              deviceModel = fensalorPhoneInformation.deviceModel,
              deviceOSVersion = fensalorPhoneInformation.softwareVersion,
              swid = engineConfiguration.engineConfig.uploadConfig.swid,
            ).let { analyzerResponse ->
              if (analyzerResponse == ERROR_CODE_NONE) {
                // The analyzer returns 0 for success; any other code is passed back as an Error,
                // which makes retry try again.
                FensalorResource.Success(FensalorUploadDeviceDataResponse(uuid))
              } else {
                FensalorResource.Error(analyzerResponse)
              }
            }
          }
        }
      }

  companion object {
    private const val ERROR_CODE_NONE = 0
    /**
     * Used only when the upload response is null.
     */
    private const val ERROR_CODE_UNKNOWN = -1
    private const val ERROR_RETRY_ATTEMPTS = 3
    private val ERROR_RETRY_DELAY = 1.seconds
  }
}
