/*
 * Holds one recording of audio samples together with the input logic level and the bytes the
 * recording was expected to carry, and reads or writes it as a line-based text file. writeResults
 * emits, in order, a version tag and number, an input-level tag and a 0 or 1, an expected-data tag
 * with one unsigned byte value per line, and a samples tag with one signed short per line.
 * readResults expects that same order. It fills the arrays only after the whole stream parses, but
 * the input level is replaced as soon as its line is read. The description is fixed at
 * construction, while state and sample start index can change later.
 */
package com.garvelin.devicesync.metersync.audio;

import com.garvelin.devicesync.metersync.DeviceParameters;
import com.garvelin.util.Logging;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

public class AudioSampleRecording {

	private short[] audioSamples;
	private DeviceParameters.InputLevel inputLevel;
	/**
	 * May be null when written; writeExpectedData then writes only its tag, and reading the file
	 * back yields an empty array.
	 */
	private byte[] expectedData;
	private final String description;
	/**
	 * Always starts at 0 and changes only through setAudioSampleStartIndex.
	 */
	private int sampleStartIndex;
	private State state;

	public enum State {
		PARAMETER_DETECTION,
		MICROCONTROLLER,
		METER_COMM,
		OTHER,
	}

	private final Logging logger = Logging.getLogger(getClass()
			.getSimpleName());

	/**
	 * Written after the version tag on save; readResults reads that line without comparing it.
	 */
	private static final int RESULTS_FILE_VERSION = 1;
	private static final byte[] NEW_LINE_BYTES = "\n".getBytes();	
	private static final String TAG_VERSION = "--Version--";
	private static final String TAG_INPUT_LOGIC_HIGH = "--InputLogicHigh--";
	private static final String TAG_SAMPLES = "--Samples--";
	
	private static final String TAG_EXPECTED_DATA = "--ExpectedData--";

	/**
	 * Gives a recording with empty arrays and description, LOW input level and state OTHER.
	 */
	public AudioSampleRecording() {
		this(new short[0], DeviceParameters.InputLevel.LOW, new byte[0], "", State.OTHER);
	}

	/**
	 * Turns a null from readLine, which marks end of stream, into an IOException so each required
	 * header line must be present.
	 */
	private String checkEOF(String line) throws IOException {
		if (line == null)
			throw new IOException("Unexpected end of file.");
		else
			return line;
	}

	/**
	 * Each byte is written as its unsigned decimal value on its own line, so 0xEF becomes "239".
	 * No trailing newline is added, and writeSamples starts its own section with a newline.
	 */
	private void writeExpectedData(OutputStream out) throws IOException {

		try {
			out.write(NEW_LINE_BYTES);
			out.write(TAG_EXPECTED_DATA.getBytes());
			
			if(expectedData == null) {
				logger.d(Logging.Tags.NONE, "Expected data was not provided.");
			} else {
				int length = expectedData.length;
				if(length == 0) {
					logger.d(Logging.Tags.NONE, "The expected data length is zero.");
				} else {
					logger.d("Writing " + length + " expected data bytes...");
					for(int i = 0; i < length; i++) {
						out.write(NEW_LINE_BYTES);
						out.write(Integer.toString(expectedData[i] & 0xFF).getBytes());
					}
					logger.d("Finished writing " + length + " bytes.");					
				}
			}
		} catch (IOException e) {
			logger.e("Error writing expected data.", e);
			throw e;
		}
	}
	
	/**
	 * Writes the samples tag followed by one signed decimal value per line, for example -1200,
	 * with no trailing newline, which makes the last sample the final line of the file.
	 */
	private void writeSamples(OutputStream out) throws IOException {		
		try {
			out.write(NEW_LINE_BYTES);
			out.write(TAG_SAMPLES.getBytes());
			
			int length = audioSamples.length;
			
			if(length == 0) {
				logger.d("The sample length is zero.");
			} else {
				logger.d("Writing " + length + " samples...");
				for(int i = 0; i < length; i++) {
					out.write(NEW_LINE_BYTES);
					out.write(Short.toString(audioSamples[i]).getBytes());
				}
				logger.d("Finished writing " + length + " samples.");
			}
		} catch (IOException e) {
			logger.e("Error writing samples.", e);
			throw e;
		}
	}

	/**
	 * Tags must appear in the written order or an IOException names the line found instead. A
	 * non-numeric data or sample line throws NumberFormatException. The reader is opened in
	 * try-with-resources, so the caller's stream is closed on return.
	 */
	public void readResults(InputStream in) throws IOException, NumberFormatException {		
		String curLine = null;	
		ArrayList<Byte> expectedData = new ArrayList<Byte>();
		ArrayList<Short> audioSamples = new ArrayList<Short>();

		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				in));) {
			curLine = checkEOF(reader.readLine());
			if (!curLine.equals(TAG_VERSION))
				throw new IOException("Version tag [" + curLine + "] does not equal " + TAG_VERSION);
			// The version line is read but not checked.
			checkEOF(reader.readLine());
			
			curLine = checkEOF(reader.readLine());
			if (!curLine.equals(TAG_INPUT_LOGIC_HIGH))
				throw new IOException("Input logic high tag [" + curLine + "] does not equal " + TAG_INPUT_LOGIC_HIGH);
			curLine = checkEOF(reader.readLine());
			// Only the exact text "1" gives true; "0" or any other text gives the same result as
			// false.
			this.inputLevel = DeviceParameters.InputLevel.getByValue(curLine.equals("1"));

			curLine = checkEOF(reader.readLine());
			if(!curLine.equals(TAG_EXPECTED_DATA))
				throw new IOException("Expected data tag [" + curLine + "] does not equal " + TAG_EXPECTED_DATA);
			
			// Collects expected-data lines until the samples tag appears; an empty section goes
			// straight to the tag.
			while((curLine = reader.readLine()) != null) {
				if(curLine.equals(TAG_SAMPLES))
					break;
				
				// The unsigned text is narrowed back to a byte, so "239" is stored as -17, the
				// same bit pattern as 0xEF.
				expectedData.add((byte)Integer.parseInt(curLine));
			}
			
			// If the loop ran to end of stream without finding the samples tag, curLine is null
			// here and this throws.
			checkEOF(curLine);

			// Every remaining line up to end of stream is a sample; zero lines leaves an empty
			// array.
			while((curLine = reader.readLine()) != null) {
				audioSamples.add(Short.parseShort(curLine));
			}
		}
		
		// The boxed lists are copied into primitive arrays only after parsing succeeds, so a
		// failed read leaves the previous arrays in place.
		int numExpectedDataBytes = expectedData.size();
		this.expectedData = new byte[numExpectedDataBytes];

		for(int i = 0; i < numExpectedDataBytes; i++) {
			this.expectedData[i] = expectedData.get(i);
		}
		
		int audioSampleLength = audioSamples.size();
		this.audioSamples = new short[audioSampleLength];
		for(int i = 0; i < audioSampleLength; i++) {
			this.audioSamples[i] = audioSamples.get(i);
		}
	}

	/**
	 * Creates or overwrites the file and writes the header lines, then the expected data and
	 * samples sections, all in that order. IOExceptions are logged and rethrown.
	 */
	public void writeResults(File file) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {			
			out.write(TAG_VERSION.getBytes());
			out.write(NEW_LINE_BYTES);
			out.write(Integer.toString(RESULTS_FILE_VERSION).getBytes());
			out.write(NEW_LINE_BYTES);
			out.write(TAG_INPUT_LOGIC_HIGH.getBytes());
			out.write(NEW_LINE_BYTES);
			out.write(Integer.toString(
					(this.inputLevel.value) ? 1 : 0)
					.getBytes());
			writeExpectedData(out);
			writeSamples(out);
			logger.d(Logging.Tags.NONE, "Results file written to "
					+ file.getPath());
		} catch (IOException e) {
			logger.e(Logging.Tags.NONE, "Error writing results file.", e);
			throw e;
		} catch (Exception e) {
			logger.e(Logging.Tags.NONE, "Error writing results file.", e);
		}
	}
	
	/**
	 * Stores the given arrays as they are, so later changes the caller makes to them show up in
	 * this recording.
	 */
	public AudioSampleRecording(short[] audioSamples, DeviceParameters.InputLevel inputLevel, byte[] expectedData,
			String description, State state) {
		this.audioSamples = audioSamples;
		this.inputLevel = inputLevel;
		this.expectedData = expectedData;
		this.description = description;
		this.sampleStartIndex = 0;
		this.state = state;
	}

	public int getAudioSampleStartIndex() {
		return sampleStartIndex;
	}

	public short[] getAudioSamples() {
		return audioSamples;
	}

	public String getDescription() {
		return description;
	}

	public byte[] getExpectedData() {
		return expectedData;
	}

	public DeviceParameters.InputLevel getInputLogicHigh() {
		return inputLevel;
	}
	
	public State getState() {
		return state;
	}

	public void setAudioSampleStartIndex(int audioSampleStartIndex) {
		this.sampleStartIndex = audioSampleStartIndex;
	}
	
	public void setState(State state) {
		this.state = state;
	}
}
