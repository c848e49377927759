/*
 * Decodes serial bytes from a stream of audio samples. Each sample becomes a slope over a short
 * window, and the slope maxima set symmetric thresholds that decay when the signal goes quiet.
 * Slopes that cross those thresholds become logical edges placed at their midpoints. Once enough
 * samples have passed the first edge of a frame, parseByte reads the bit level at bit-period
 * intervals and appends any byte whose stop bit is high to a buffer that getReceivedBytes drains.
 * processBuffer sets the order for each sample: thresholds, decay, byte parsing, edge completion,
 * then detection of a new slope, all sharing one SignalCharacteristics and the edge list, while an
 * optional listener receives positions and values for plotting.
 */
package com.garvelin.devicesync.metersync.audio;

import com.garvelin.devicesync.metersync.DeviceParameters;
import com.garvelin.devicesync.util.TimeLog;
import com.garvelin.util.Logging;

import java.security.InvalidParameterException;
import java.util.LinkedList;

import org.apache.http.util.ByteArrayBuffer;

import static com.garvelin.util.Logging.Tags.ALGORITHM;
import static com.garvelin.util.Logging.Tags.NONE;

public class AudioParsingAlgorithm {

    /**
     * A slope must beat the current maximum of its sign by at least this much before edge
     * detection is enabled.
     */
    private static final int NOISE_THRESHOLD = 20;
    /**
     * Decay is only evaluated at sample indices that are multiples of 8, because the index is
     * masked with 7.
     */
    private static final int AUDIO_PARAMETER_DECAY_RATE_MASK = 0x07;
    private static final int AUDIO_PARAMETER_DECAY_COUNT = 8;
    /**
     * Numerator 5 with a downshift of 3 scales the maxima by 5/8 per decay step, e.g. 400 becomes
     * 2000 >> 3 = 250.
     */
    private static final int AUDIO_PARAMETER_DECAY_NUMERATOR = 5;
    private static final int AUDIO_PARAMETER_DECAY_DOWNSHIFT = 3;

    /**
     * One start bit, eight data bits and one stop bit; this also caps how many edges detectEdges
     * queues for a single byte.
     */
    static final int BITS_PER_SERIAL_BYTE = 10;
    private static final int STOP_BIT_MASK = 1<<8;  // Data is transmitted in 10 bit frames which are decoded into 8 bit bytes. The 8 bit byte is stored in bits 0..7 of the first integer, and stop bit is stored in bit 8.

    /**
     * Three samples per slope means each slope is taken across the current sample and the one two
     * positions back, halved.
     */
    private static final int SAMPLES_PER_SLOPE = 3;

    /**
     * Holds the last samplesPerSlope - 1 samples, oldest at index 0; previousAudioSamplesCount
     * counts the warm-up fill after a reset.
     */
    private short[] previousAudioSamples;
    private int previousAudioSamplesCount;
    private int samplesPerSlope;
    private int slopeThresholdNumerator;
    private int slopeThresholdDownshift;
    private int noiseThreshold;
    private int decayCount;
    private int decayNumerator;
    private int decayDownshift;
    /**
     * Edges of the frame in progress, in arrival order; parseByte consumes them from the front.
     */
    LinkedList<Edge> detectedEdges;
    private ByteArrayBuffer mReceivedBuffer;

    /**
     * With the 44100 rate used in resetAlgorithm, 19200 baud gives 2.296875 samples per bit.
     */
    private double samplesPerBit;
    private double samplesPerHalfBit;
    private int samplesPerByte;
    /**
     * Absolute sample index at which the queued edges are parsed as a byte; it is set when the
     * first edge of a frame is queued.
     */
    int lastSampleInByte;

    /**
     * Selects the polarity: when true a positive slope is a logical rising edge, and when false
     * the mapping is inverted.
     */
    boolean logicHigh;

    /**
     * Tracks slope direction rather than logical level: after a positive slope ends FALLING is
     * expected, so another positive slope is ignored until a negative one starts; UNKNOWN accepts
     * either.
     */
    private Edge.EdgeType nextExpectedEdge;
    private SignalCharacteristics signalCharacteristics;

    final AudioParsingListener algorithmListener;

    final Logging logger = Logging.getLogger(getClass().getSimpleName());

    public AudioParsingAlgorithm(DeviceParameters deviceParameters) {
        this(deviceParameters, null);
    }

    /**
     * Needs at least one queued edge, otherwise it throws. With exactly one edge it discards the
     * list and returns false. Otherwise it treats the first edge as the start bit and samples the
     * level at the middle of each following bit. Returns true only when a byte with a high stop
     * bit was appended.
     */
    private boolean parseByte() {
        boolean bitVal = false;
        int byteVal = 0;

        if (detectedEdges.isEmpty()) {
            throw new InvalidParameterException("detectedEdges is equal to zero.");
        } else if (detectedEdges.size() < 2) {

            if (logger.isLoggable(ALGORITHM, 2))
                logger.v(ALGORITHM, "Error: Fewer than 2 edges at " + (int)Math.floor(detectedEdges.get( 0 ).slopeMidpoint) + " (" + detectedEdges.get( 0 ).slopeMidpoint + ")");
            detectedEdges.clear();
            return false;

        } else {
            StringBuilder sb = null;
            if (logger.isLoggable(ALGORITHM, 2))
                sb = new StringBuilder();

            if (detectedEdges.get(0).edgeType != Edge.EdgeType.FALLING)
                logger.e(NONE, "First edge is not falling");

            // The first sample point lies half a bit after the start edge, at the centre of the
            // start bit; each later point adds a whole bit, so every bit is read near its centre.
            double bitStart = detectedEdges.get(0).slopeMidpoint + samplesPerHalfBit;
            if (sb != null) {
                sb.append("Edge:  ");
                sb.append((int) Math.floor(detectedEdges.get(0).slopeMidpoint));
                sb.append(" (");
                sb.append(detectedEdges.get(0).slopeMidpoint);
                sb.append(")\n");
            }

            //Consume the start bit
            detectedEdges.remove(0);

            if (algorithmListener != null) {
                algorithmListener.addBitPoint((int)Math.floor(bitStart));
            }
            if (sb != null) {
                sb.append("Start: ");
                sb.append((int)Math.floor(bitStart));
                sb.append(" (");
                sb.append(bitStart);
                sb.append(")\n");
            }

            // Process each bit in the byte; the bit level holds until the next edge.
            double startOfLastBit = 0;
            int currEdge = 0;
            // Runs nine times: pos 0 to 7 are the data bits and pos 8 is the stop bit, which lands
            // in bit 8 of byteVal. For example, at 9600 baud (4.59375 samples per bit) with the
            // start edge at 100.0, pos 0 is read at 106.890625 and pos 8 at 143.640625.
            for (int pos = 0; pos < (BITS_PER_SERIAL_BYTE-1); pos++) {
                bitStart = bitStart + samplesPerBit;
                // Every edge whose midpoint lies before this sample point is consumed, and the
                // type of the last one sets the level; with no edge the previous level holds, as
                // in a non-return-to-zero line. Edges past the stop-bit point stay queued.
                while (detectedEdges.size() > currEdge && detectedEdges.get(0).slopeMidpoint < bitStart) {
                    bitVal = (detectedEdges.get(currEdge).edgeType == Edge.EdgeType.RISING);
                    if (sb != null) {
                        sb.append("Edge:  ");
                        sb.append((int) Math.floor(detectedEdges.get(currEdge).slopeMidpoint));
                        sb.append(" (");
                        sb.append(detectedEdges.get(currEdge).slopeMidpoint);
                        sb.append(")\n");
                    }
                    detectedEdges.remove( currEdge );
                }
                if (bitVal) {
                    byteVal |= (0x01 << pos);
                }
                if (sb != null) {
                    if (BITS_PER_SERIAL_BYTE -2 == pos) {
                        sb.append("Stop:  ");
                        sb.append((int) Math.floor(bitStart));
                        sb.append(" (");
                        sb.append(bitStart);
                        sb.append(")\n");
                    } else {
                        sb.append((bitVal)?"1:     ":"0:     ");
                        sb.append((int) Math.floor(bitStart));
                        sb.append(" (");
                        sb.append(bitStart);
                        sb.append(")\n");
                    }
                }
                if (algorithmListener != null) {
                    algorithmListener.addBitPoint((int)Math.floor(bitStart));
                    if (0 == pos) {
                        startOfLastBit = bitStart; // Saved for recording the received byte
                    }
                }
            }
            // Keeps data bits 0 to 7 only; the stop bit in bit 8 is checked separately below.
            byte receivedByte = (byte) (byteVal & 0xFF);
            if (sb != null) {
                String tmp = "----- Byte 0x" + Integer.toHexString(receivedByte & 0xFF) + " -----\n";
                sb.insert(0, tmp);
                logger.v(ALGORITHM, sb.toString());
            }

            // Check stop bit
            if (0 == (byteVal & STOP_BIT_MASK)) {
                if (logger.isLoggable(ALGORITHM, 2))
                    logger.v(ALGORITHM, "Error: Stop bit is not high.");
                return false;
            }

            mReceivedBuffer.append(receivedByte);
            if (algorithmListener != null) {
                algorithmListener.recordReceivedByte ((int) Math.floor (startOfLastBit), receivedByte);
            }
        }
        return true;
    }

    /**
     * Runs only when the index is a multiple of 8. While fewer than decayCount steps have passed
     * since the last new maximum, both maxima shrink by 5/8. Once the count is reached after a
     * major slope change, everything resets and edge detection stops until another major change is
     * seen. The thresholds themselves are left alone here; they drop only when a later slope beats
     * a decayed maximum and recalculateThresholds mirrors it.
     */
    void decayParameters(SignalCharacteristics characteristics, int index) {
        if (0 == (index & AUDIO_PARAMETER_DECAY_RATE_MASK )) {
            if (characteristics.decayCount >= getDecayCount()) {
                // We've exceed the no-decay time since the last slope threshold has been exceeded
                if (characteristics.majorSlopeChangeSeen) {
                    // If we fail to reach the threshold before we cycle to zero, we should reset our current slope thresholds
                    if (logger.isLoggable(ALGORITHM, 2))
                        logger.v(ALGORITHM, "Previous decays didn't result in a rebound. Resetting thresholds at " + index);
                    characteristics.maxNegativeSlope = 0;
                    characteristics.maxPositiveSlope = 0;
                    characteristics.decayCount = 0;
                    characteristics.majorSlopeChangeSeen = false;
                    setNextExpectedEdge(Edge.EdgeType.UNKNOWN);
                }
            } else {
                // * binds tighter than >>, so this is (max * 5) >> 3; the arithmetic shift rounds
                // negatives down, e.g. -3 * 5 = -15 >> 3 = -2.
                characteristics.maxPositiveSlope = characteristics.maxPositiveSlope * getDecayNumerator() >> getDecayDownshift();
                characteristics.maxNegativeSlope = characteristics.maxNegativeSlope * getDecayNumerator() >> getDecayDownshift();
                if (logger.isLoggable(ALGORITHM, 2))
                    logger.v(ALGORITHM, "Cutting max down to " + characteristics.maxPositiveSlope + "/" + characteristics.maxNegativeSlope);
                characteristics.decayCount++;
            }
        }
    }

    /**
     * Acts only while a slope is in progress. The slope ends on the first sample whose slope falls
     * back inside the threshold band, and it becomes an edge unless the frame already has ten
     * edges or this would be a rising edge opening a frame. Returns true only when an edge was
     * queued.
     */
    boolean detectEdges(SignalCharacteristics characteristics, int currentSlope, int index) {

        boolean logicalNegativeEdge;
        logicalNegativeEdge = !logicHigh;

        if (characteristics.slopeInProgress) {
            //If we found the bottom or the top of the slope, stop looking for it.
            if (characteristics.positiveSlopeInProgress) {
                if (currentSlope < characteristics.positiveSlopeThreshold) {
                    characteristics.slopeInProgress = false;
                    setNextExpectedEdge(Edge.EdgeType.FALLING);
                }
            } else {
                if (currentSlope > characteristics.negativeSlopeThreshold) {
                    characteristics.slopeInProgress = false;
                    setNextExpectedEdge(Edge.EdgeType.RISING);
                }
            }

            //If we didn't find the bottom or the top of the slope, keep looking.
            if (characteristics.slopeInProgress) {
                return false;
            }

            // Is there room for more edges?
            int currentEdges = detectedEdges.size();
            if (currentEdges >= BITS_PER_SERIAL_BYTE) {
                if (logger.isLoggable(ALGORITHM, 2))
                    logger.v(ALGORITHM, "Too many edges for byte. Dropping edge: start=" + characteristics.slopeStart + " end=" + characteristics.slopeEnd);
                return false;
            }
            // XOR with the inverted logic level turns slope direction into logical direction: with
            // logicHigh true, a positive slope is a rising edge.
            characteristics.logicalPositiveEdge = logicalNegativeEdge ^ characteristics.positiveSlopeInProgress;

            // Check for spurious start bit positive edge
            if ((0 == currentEdges) && (characteristics.logicalPositiveEdge)) {
                if (logger.isLoggable(ALGORITHM, 2))
                    logger.v(ALGORITHM, "Skipping spurious positive edge at " + index);
                return false;
            }

            Edge newEdge = new Edge();
            newEdge.slopeStart = characteristics.slopeStart;
            newEdge.edgeType = characteristics.logicalPositiveEdge ? Edge.EdgeType.RISING : Edge.EdgeType.FALLING;
            // The slope ends on the previous sample, the last one still beyond the threshold, so
            // e.g. a start of 40 detected at index 45 gives an end of 44 and a midpoint of 42.0.
            characteristics.slopeEnd = index - 1;
            newEdge.slopeMidpoint = newEdge.slopeStart + ((characteristics.slopeEnd - newEdge.slopeStart) / 2.0);

            if (algorithmListener != null) {
                algorithmListener.addEdgePoint((int) Math.floor(newEdge.slopeMidpoint));
            }
            if (logger.isLoggable(ALGORITHM, 2))
                logger.v(ALGORITHM, "Edge " + newEdge.edgeType + " at position " + newEdge.slopeMidpoint);
            if (0 == currentEdges) {
                // Fixes when the frame is parsed, e.g. a midpoint of 42.0 with 46 samples per byte
                // gives 88.
                lastSampleInByte = (int) Math.floor(newEdge.slopeMidpoint) + getSamplesPerByte();
                if (logger.isLoggable(ALGORITHM, 2))
                    logger.v(ALGORITHM, "lastSampleInByte is " + lastSampleInByte + " determined at position " + index);
            }
            detectedEdges.add(newEdge);
            return true;
        }
        return false;
    }

    /**
     * Marks a slope as started when the current slope crosses a threshold in a direction
     * nextExpectedEdge allows. The start is recorded one sample back, because the slope spans the
     * samples before the current one. Returns true when a slope starts.
     */
    boolean detectSlopeStart(SignalCharacteristics characteristics, int currentSlope, int index) {
        //Detect the start of sloping. This may occur before our start bit's positive edge, in the middle of a byte,
        //or at the very start of the next byte. Vaguely, all of these would be the start of the stop bit portion.
        if (currentSlope > characteristics.positiveSlopeThreshold) {
            if (getNextExpectedEdge() != Edge.EdgeType.FALLING) {
                characteristics.slopeInProgress = true;
                characteristics.positiveSlopeInProgress = true;
                characteristics.slopeStart = index - 1;
                return true;
            } else {
                if (logger.isLoggable(ALGORITHM, 2))
                    logger.v(ALGORITHM, "Found rising slope but looking for falling slope at "+index);
            }
        } else if (currentSlope < characteristics.negativeSlopeThreshold) {
            if (getNextExpectedEdge() != Edge.EdgeType.RISING) {
                characteristics.slopeInProgress = true;
                characteristics.positiveSlopeInProgress = false;
                characteristics.slopeStart = index - 1;
                return true;
            } else {
                if (logger.isLoggable(ALGORITHM, 2))
                    logger.v(ALGORITHM, "Found falling slope but looking for rising slope at "+index);
            }
        }
        return false;
    }

    /**
     * Synchronized with processBuffer, so no byte can be appended between the copy and the clear
     * and then lost.
     */
    public synchronized byte[] getReceivedBytes() {
        byte[] returnBuf = mReceivedBuffer.toByteArray();
        mReceivedBuffer.clear();
        return returnBuf;
    }

    public synchronized int getReceivedLength() {
        return mReceivedBuffer.length();
    }

    /**
     * Both thresholds are set from one slope's magnitude, so a new maximum of either sign moves
     * both sides at once, e.g. with numerator 3 and downshift 2 a slope of -200 gives thresholds
     * of 150 and -150 and maxima of 200 and -200.
     */
    void mirrorThresholds(int currentSlope, SignalCharacteristics characteristics) {
        int slopeThreshold = Math.abs( currentSlope );
        characteristics.positiveSlopeThreshold = getSlopeThresholdNumerator() * slopeThreshold >> getSlopeThresholdDownshift();
        characteristics.negativeSlopeThreshold = characteristics.positiveSlopeThreshold * -1;
        characteristics.maxPositiveSlope = slopeThreshold;
        characteristics.maxNegativeSlope = slopeThreshold * -1;
    }

    /**
     * bufferOffset must be the absolute position of buffer[0] in the stream, since
     * lastSampleInByte, the decay mask and all plotted positions compare absolute indices. Sample
     * history carries across calls, so consecutive buffers are processed as one stream.
     */
    public synchronized void processBuffer(short[] buffer, int bufferOffset) {
        short currentSample;
        short oldestSample;
        int currentSlope;

        TimeLog.processBufferStart ();                          // Mark time on entry to method
        for (int bufferIndex = 0; bufferIndex < buffer.length; bufferIndex++) {
            currentSample = buffer[bufferIndex];
            int index = bufferOffset + bufferIndex;

            // Initialize buffers before calculating any slopes.
            if (previousAudioSamplesCount < (samplesPerSlope - 1)) {
                previousAudioSamples[previousAudioSamplesCount] = currentSample;
                previousAudioSamplesCount++;
                continue;
            }

            oldestSample = previousAudioSamples[0];

            // Move all samples back one in the sample buffer.
            for (int slopeIndex = 0; slopeIndex < (samplesPerSlope - 2); slopeIndex++) {
                previousAudioSamples[slopeIndex] = previousAudioSamples[slopeIndex + 1];
            }

            // Add the current sample to the sampleBuffer
            previousAudioSamples[samplesPerSlope - 2] = currentSample;

            // Calculate Slope
            currentSlope = (currentSample - oldestSample) / (samplesPerSlope - 1);

            if (algorithmListener != null) {
                algorithmListener.plotSlope(index, currentSlope);
            }

            // Thresholds and decay are updated before edge logic, so the current slope is judged
            // against thresholds that may already include itself.
            recalculateThresholds(signalCharacteristics, currentSlope, index);

            decayParameters(signalCharacteristics, index);

            if (algorithmListener != null) {
                algorithmListener.plotSlopeThresholds (index, signalCharacteristics.positiveSlopeThreshold, signalCharacteristics.negativeSlopeThreshold);
                algorithmListener.plotSlopeMaximums (index, signalCharacteristics.maxPositiveSlope, signalCharacteristics.maxNegativeSlope);
            }

            //Don't say we can detect an edge until we're past a significant slope that is the
            //start of the stop bit (regardless of whether we actually saw the start).
            if (signalCharacteristics.majorSlopeChangeSeen) {
                // Parsing happens before detectEdges, so an edge completed on this same sample is
                // not folded into the byte being parsed.
                if ((detectedEdges.size() > 0) && (index >= lastSampleInByte)) {
                    if (logger.isLoggable(ALGORITHM, 2))
                        logger.v(ALGORITHM, "Parsing byte from edge list " + index);
                    parseByte();
                }
                detectEdges(signalCharacteristics, currentSlope, index);

                // detectEdges may just have ended a slope, so a new slope can start on the same
                // sample.
                if (!signalCharacteristics.slopeInProgress) {
                    detectSlopeStart(signalCharacteristics, currentSlope, index);
                    if (algorithmListener != null) {
                        algorithmListener.plotLogicLevel(index, signalCharacteristics.logicalPositiveEdge);
                    }
                }
            }
        }
        TimeLog.processBufferEnd ();                            // Mark time on exit from method
    }

    /**
     * A zero slope changes nothing. A positive slope that beats a nonzero maximum by at least the
     * noise threshold enables edge detection, e.g. a maximum of 100 and a slope of 125 give 25 >=
     * 20. Any slope beyond its maximum restarts the decay count and re-derives both thresholds.
     * Right after a reset the maxima are zero, so the first slope only sets a maximum and cannot
     * count as a major change.
     */
    void recalculateThresholds(SignalCharacteristics characteristics, int currentSlope, int index) {
        if (currentSlope > 0) {

            if (!characteristics.majorSlopeChangeSeen
                    && (0 != characteristics.maxPositiveSlope)
                    && ((currentSlope - characteristics.maxPositiveSlope) >= getNoiseThreshold()) ) {
                if (logger.isLoggable(ALGORITHM, 2))
                    logger.v(ALGORITHM, "Saw major positive slope at " + index);
                characteristics.majorSlopeChangeSeen = true;
            }

            if (currentSlope > characteristics.maxPositiveSlope) {
                characteristics.decayCount = 0;
                mirrorThresholds(currentSlope, characteristics);
                if (logger.isLoggable(ALGORITHM, 2))
                {
                    logger.v(ALGORITHM, "New Max " + currentSlope + " at " + index);
                    logger.v(ALGORITHM, "New thresholds: " + characteristics.positiveSlopeThreshold + ", " + characteristics.negativeSlopeThreshold);
                }
            }
        } else if (currentSlope < 0) {

            if (!characteristics.majorSlopeChangeSeen
                    && (0 != characteristics.maxNegativeSlope)
                    && ((characteristics.maxNegativeSlope - currentSlope) >= getNoiseThreshold()) ) {
                characteristics.majorSlopeChangeSeen = true;
                if (logger.isLoggable(ALGORITHM, 2))
                    logger.v(ALGORITHM, "Saw major negative slope at " + index);
            }

            if (currentSlope < characteristics.maxNegativeSlope) {
                characteristics.decayCount = 0;
                mirrorThresholds(currentSlope, characteristics);
                if (logger.isLoggable(ALGORITHM, 2))
                {
                    logger.v(ALGORITHM, "New Min " + currentSlope + " at " + index);
                    logger.v(ALGORITHM, "New thresholds: " + characteristics.positiveSlopeThreshold + ", " + characteristics.negativeSlopeThreshold);
                }
            }
        }
    }

    /**
     * Discards all decoding state, including queued edges and bytes not yet read, and rebuilds it
     * from the device parameters. The sample rate is fixed at 44100. The 24 used at 19200 baud is
     * just over the 22.97 samples that ten bits take; every other rate uses 46.
     */
    public synchronized void resetAlgorithm (DeviceParameters deviceParameters) {
        samplesPerBit = 44100.0 / deviceParameters.getBaudRate();
        samplesPerHalfBit = samplesPerBit / 2.0;
        if (deviceParameters.getBaudRate() == 19200L) {
            samplesPerByte = 24;
        } else {
            samplesPerByte = 46;
        }
        logicHigh = deviceParameters.getInputLogicHigh().value;

        signalCharacteristics = new SignalCharacteristics();
        detectedEdges = new LinkedList<>();
        mReceivedBuffer = new ByteArrayBuffer( 0 );
        lastSampleInByte = 0;
        setNextExpectedEdge(Edge.EdgeType.UNKNOWN);

        setSamplesPerSlope ( SAMPLES_PER_SLOPE );
        setSlopeThresholdNumerator(deviceParameters.getSlopeThresholdNumerator());
        setSlopeThresholdDownshift(deviceParameters.getSlopeThresholdDownshift());
        setNoiseThreshold( NOISE_THRESHOLD );
        setDecayCount( AUDIO_PARAMETER_DECAY_COUNT );
        setDecayNumerator( AUDIO_PARAMETER_DECAY_NUMERATOR );
        setDecayDownshift( AUDIO_PARAMETER_DECAY_DOWNSHIFT );
    }

    /**
     * The listener may be null; every call to it is guarded. It is assigned before resetAlgorithm
     * runs.
     */
    public AudioParsingAlgorithm(DeviceParameters deviceParameters, AudioParsingListener listener) {
        algorithmListener = listener;
        resetAlgorithm(deviceParameters);
    }

    private Edge.EdgeType getNextExpectedEdge () {
        return nextExpectedEdge;
    }

    private int getSlopeThresholdDownshift () {
        return slopeThresholdDownshift;
    }

    private int getSlopeThresholdNumerator () {
        return slopeThresholdNumerator;
    }

    private void setSlopeThresholdDownshift (int slopeThresholdDownshift) {
        this.slopeThresholdDownshift = slopeThresholdDownshift;
    }

    private void setSlopeThresholdNumerator (int slopeThresholdNumerator) {
        this.slopeThresholdNumerator = slopeThresholdNumerator;
    }

    int getDecayCount () {
        return decayCount;
    }

    int getDecayDownshift () {
        return decayDownshift;
    }

    int getDecayNumerator () {
        return decayNumerator;
    }

    int getNoiseThreshold() {
        return noiseThreshold;
    }

    int getSamplesPerByte() {
        return samplesPerByte;
    }

    int getSamplesPerSlope () {
        return samplesPerSlope;
    }

    void setDecayCount (int decayCount) {
        this.decayCount = decayCount;
    }

    void setDecayDownshift (int decayDownshift) {
        this.decayDownshift = decayDownshift;
    }

    void setDecayNumerator (int decayNumerator) {
        this.decayNumerator = decayNumerator;
    }

    void setNextExpectedEdge (Edge.EdgeType nextExpectedEdge) {
        this.nextExpectedEdge = nextExpectedEdge;
    }

    void setNoiseThreshold(int noiseThreshold) {
        this.noiseThreshold = noiseThreshold;
    }

    /**
     * Reallocates the history and restarts warm-up. Values below 2 leave no room for history or
     * make the slope divisor zero.
     */
    void setSamplesPerSlope (int samplesPerSlope) {
        this.samplesPerSlope = samplesPerSlope;
        previousAudioSamples = new short[samplesPerSlope-1];
        previousAudioSamplesCount = 0;
    }
}
