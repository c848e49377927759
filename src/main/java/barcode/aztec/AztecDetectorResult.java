package barcode.aztec;

import com.google.zxing.ResultPoint;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DetectorResult;

/**
 * Encapsulates the result of detecting a barcode in an image. This includes the raw
 * matrix of black/white pixels in the image, as well as points of interest in the image
 * as result points.
 */
public final class AztecDetectorResult extends DetectorResult {

    private final boolean compact;
    private final int nbDatamatrixBlocks;
    private final int nbLayers;

    /**
     * Carries the compact flag and the data-block and layer counts found during detection. The
     * bits and corner points are stored by the superclass.
     */
    public AztecDetectorResult(BitMatrix bits,
                               ResultPoint[] points,
                               boolean compact,
                               int nbDatamatrixBlocks,
                               int nbLayers) {
        super(bits, points);
        this.compact = compact;
        this.nbDatamatrixBlocks = nbDatamatrixBlocks;
        this.nbLayers = nbLayers;
    }

    public int getNbLayers() {
        return nbLayers;
    }

    public int getNbDatamatrixBlocks() {
        return nbDatamatrixBlocks;
    }

    public boolean isCompact() {
        return compact;
    }

}
