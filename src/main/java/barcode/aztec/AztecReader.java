/*
 * Locates and decodes an Aztec code by making two passes of the same detector over the image's
 * black matrix. The first pass calls detect(false); the second pass, detect(true), runs only if
 * the first did not produce a decoder result. Points from the pass that succeeded go to any
 * result-point callback given in the hints and into the Result, along with text, raw bytes, bit
 * count and any byte-segment or error-correction metadata.
 */
package barcode.aztec;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.aztec.AztecDetectorResult;

import com.google.zxing.aztec.decoder.Decoder;
import com.google.zxing.aztec.detector.Detector;
import com.google.zxing.common.DecoderResult;

import java.util.List;
import java.util.Map;

/**
 * This implementation can detect and decode Aztec codes in an image.
 */
public final class AztecReader implements Reader {

    /**
     * Passes null hints, so no result-point callback is invoked.
     */
    @Override
    public Result decode(BinaryBitmap image) throws NotFoundException, FormatException {
        return decode(image, null);
    }

    /**
     * Locates and decodes an Aztec code in an image.
     *
     * @return the decoded result
     */
    @Override
    public Result decode(BinaryBitmap image, Map hints) throws NotFoundException, FormatException {
        DecoderResult matrix = null;
        // One detector over the binarized image serves both passes, so the matrix is computed
        // once.
        Detector detector = new Detector(image.getBlackMatrix());
        ResultPoint[] points = null;
        NotFoundException notFoundException = null;
        FormatException formatException = null;
        try {
            AztecDetectorResult detectorResult = detector.detect(false);
            points = detectorResult.getPoints();
            Decoder decoder = new Decoder();
            DecoderResult decoderResult = decoder.decode(detectorResult);
            matrix = decoderResult;
        } catch (NotFoundException e) {
            notFoundException = e;
        } catch (FormatException e) {
            formatException = e;
        }
        // matrix is still null only when the first pass threw, so a successful first pass skips
        // the second.
        if (matrix == null) {
            try {
                AztecDetectorResult detectorResult = detector.detect(true);
                points = detectorResult.getPoints();
                Decoder decoder = new Decoder();
                DecoderResult decoderResult = decoder.decode(detectorResult);
                matrix = decoderResult;
            } catch (NotFoundException | FormatException e) {
                // The first attempt's failure takes precedence
                if (notFoundException != null) {
                    throw notFoundException;
                }
                if (formatException != null) {
                    throw formatException;
                }
                throw e;
            }
        }
        if (hints != null) {
            ResultPointCallback callback = (ResultPointCallback) hints.get(DecodeHintType.NEED_RESULT_POINT_CALLBACK);
            if (callback != null) {
                // points is never null here: reaching this line needs a successful pass, and each
                // pass sets points before decoding.
                for (ResultPoint point : points) {
                    callback.foundPossibleResultPoint(point);
                }
            }
        }

        Result result = new Result(
                matrix.getText(),
                matrix.getRawBytes(),
                matrix.getNumBits(),
                points,
                BarcodeFormat.AZTEC,
                System.currentTimeMillis());
        // Metadata is attached only when the decoder supplied it, so absent entries mean the
        // decoder returned null.
        List<byte[]> byteSegments = matrix.getByteSegments();
        if (byteSegments != null) {
            result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
        }
        String ecLevel = matrix.getECLevel();
        if (ecLevel != null) {
            result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
        }
        return result;
    }

    /**
     * No state is kept between decodes, so there is nothing to clear.
     */
    @Override
    public void reset() {

    }
}
