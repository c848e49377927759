/*
 * Rebuilds a byte stream from BLE characteristic values whose first byte is a wrapping sequence
 * number, releasing payloads in sequence order. Each update call parses one value into a packet,
 * drops repeats and inserts it into a sorted queue. It then asks determineNumPacketsToForward how
 * many leading packets may go out, and constructDataFromPackets joins and removes them.
 * currentSequenceNumber, the next expected number, and timeoutStart, set when a gap is first seen,
 * persist across calls. The timeout is only checked inside update, so a gap is flushed only when a
 * later value arrives.
 */
package com.garvelin.devicesync.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BleCharacteristicEngine {
	/**
	 * Sequence numbers come from one unsigned byte, so they run 0 to 255 and wrap to 0.
	 */
	private static final int MAX_SEQUENCE_NUMBER = 256;
	// Sequence numbers below this are ordered after those within this distance of the top of the range
	private static final int ROLLOVER_THRESHOLD = 20;
	// Once this many packets are queued they are forwarded even across gaps in the sequence numbers
	private static final int FORWARDING_THRESHOLD = 10;
	/**
	 * Milliseconds a gap may stay open before update flushes the whole queue.
	 */
	private static final Long TIMEOUT_THRESHOLD = 1000L;

	/**
	 * Kept sorted by BlePacket.compareTo after every insert, so the expected packet, if present,
	 * is at index 0.
	 */
	private final ArrayList<BlePacket> packetQueue = new ArrayList<>();

	/**
	 * The next number expected to be forwarded, not the last one seen.
	 */
	private int currentSequenceNumber = 0;
	private boolean receivedFirstSequenceNumber = false;

	private Long timeoutStart;

	/**
	 * Removes the first numPackets packets from the head of the queue and returns their payloads
	 * joined in order; for example, packets of 19 and 5 bytes give a 24-byte array. It returns
	 * null for zero.
	 */
	private byte[] constructDataFromPackets(int numPackets) {
		if (numPackets == 0) {
			return null;
		}
		int length = 0;
		for (int i = 0; i < numPackets; i++) {
			length += BlePacket.getLength(packetQueue.get(i));
		}
		byte[] newData = new byte[length];
		int currentPos = 0;
		for (int i = 0; i < numPackets; i++) {
			// Index 0 is correct on every pass because the previous packet was just removed from
			// the head.
			int dataLength = BlePacket.getLength(packetQueue.get(0));
			System.arraycopy(BlePacket.getData(packetQueue.get(0)), 0, newData, currentPos, dataLength);
			currentPos += dataLength;
			packetQueue.remove(0);
		}
		return newData;
	}

	/**
	 * Without a full queue, it counts the unbroken run at the head that starts exactly at
	 * currentSequenceNumber. With current 7 and a queue of 7, 8, 10 it returns 2. With a queue of
	 * 8, 9 it returns 0.
	 */
	private int determineNumPacketsToForward() {
		if (packetQueue.size() >= FORWARDING_THRESHOLD) {
			return FORWARDING_THRESHOLD;
		}

		int numPacketsToForward = 0;
		// Starting from one below the expected number makes the head packet pass isNext only when
		// it equals currentSequenceNumber.
		int previousSequenceNumber = lastSequenceNumber();

		for (int i = 0; i < packetQueue.size(); i++) {
			BlePacket packet = packetQueue.get(i);
			int nextSequenceNumber = BlePacket.getSequenceNumber(packet);

			if (isNext(previousSequenceNumber, nextSequenceNumber)) {
				previousSequenceNumber = BlePacket.getSequenceNumber(packet);
				numPacketsToForward++;
			} else {
				break;
			}
		}

		return numPacketsToForward;
	}

	/**
	 * Expects numPacketsToForward of at least 1; it reads the sequence number of the last packet
	 * in the forwarded run.
	 */
	private int getLastForwardedSequenceNumber(int numPacketsToForward) {
		return BlePacket.getSequenceNumber(packetQueue.get(numPacketsToForward - 1));
	}

	/**
	 * The parameter shadows the field: the field becomes the given number plus one, so 255 becomes
	 * 0.
	 */
	private void incrementSequenceNumber(int currentSequenceNumber) {
		this.currentSequenceNumber = (currentSequenceNumber + 1) % MAX_SEQUENCE_NUMBER;
	}

	/**
	 * True across the wrap as well, so 255 followed by 0 counts as consecutive.
	 */
	private boolean isNext(int sequenceNumber1, int sequenceNumber2) {
		return (sequenceNumber1 + 1) % MAX_SEQUENCE_NUMBER == sequenceNumber2;
	}

	/**
	 * Adding the range before the modulo keeps the result non-negative: current 0 yields 255.
	 */
	private int lastSequenceNumber() {
		return (currentSequenceNumber + MAX_SEQUENCE_NUMBER - 1) % MAX_SEQUENCE_NUMBER;
	}

	/**
	 * Returns the joined payload of any packets released by this value, or null when they are held
	 * back, repeated, or the value is null. A null value leaves all state unchanged.
	 */
	public byte[] update(BluetoothGattCharacteristic characteristic) {
		BlePacket packet = new BlePacket();
		byte[] value = characteristic.getValue();
		if (value == null) {
			return null;
		}
		// Byte 0 is the sequence number, masked to 0 to 255, and the rest of the value is payload.
		BlePacket.setLength(packet, value.length - 1);
		BlePacket.setSequenceNumber(packet, value[0] & 0xff);
		BlePacket.setData(packet, Arrays.copyOfRange(value, 1, BlePacket.getLength(packet) + 1));

		// The first packet received sets the expected number, so it is forwarded immediately
		// instead of waiting on a gap.
		if (!receivedFirstSequenceNumber) {
			receivedFirstSequenceNumber = true;
			currentSequenceNumber = BlePacket.getSequenceNumber(packet);
		}
		
		// contains uses BlePacket.equals, which compares sequence numbers only, so a second packet
		// with a queued number is dropped.
		if (packetQueue.contains(packet)) {
			Log.i("BleCharacteristicEngine", "BleCharacterisiticEngine received repeated sequence number.");
			return null;
		}

		packetQueue.add(packet);
		Collections.sort(packetQueue);

		int numPacketsToForward = determineNumPacketsToForward();
		byte[] dataToForward;

		// After a forward the timer is cleared, so a later gap starts a fresh timeout.
		if (numPacketsToForward > 0) {
			// Consecutive packets, or a full queue, are ready to forward
			int lastSequenceNumber = getLastForwardedSequenceNumber(numPacketsToForward);
			incrementSequenceNumber(lastSequenceNumber);
			timeoutStart = null;
			dataToForward = constructDataFromPackets(numPacketsToForward);
		} else if (timeoutStart == null) {
			// gap in sequence numbers, timeout has started
			timeoutStart = System.currentTimeMillis();
			dataToForward = null;
		} else if (System.currentTimeMillis() - timeoutStart > TIMEOUT_THRESHOLD) {
			// gap in sequence numbers, timeout has occurred
			numPacketsToForward = packetQueue.size();
			// Flushing everything queued moves the expected number past the highest packet
			// flushed. For example, with current 5 and 7, 8, 9 queued for over a second, all three
			// are forwarded and current becomes 10.
			incrementSequenceNumber(getLastForwardedSequenceNumber(numPacketsToForward));
			timeoutStart = null;
			dataToForward = constructDataFromPackets(numPacketsToForward);
		} else {
			// gap in sequence numbers, timeout has not occurred
			dataToForward = null;
		}

		return dataToForward;

	}

	/**
	 * Holds one parsed value. Identity for repeat detection is the sequence number alone.
	 */
	private class BlePacket implements Comparable<BlePacket> {
		private int sequenceNumber;
		private int length;
		private byte[] data;

		static byte[] getData(BlePacket packet) {
			return packet.data;
		}

		static int getLength(BlePacket packet) {
			return packet.length;
		}

		static int getSequenceNumber(BlePacket packet) {
			return packet.sequenceNumber;
		}

		static void setData(BlePacket packet, byte[] data) {
			packet.data = data;
		}

		static void setLength(BlePacket packet, int length) {
			packet.length = length;
		}

		static void setSequenceNumber(BlePacket packet, int sequenceNumber) {
			packet.sequenceNumber = sequenceNumber;
		}

		@Override
		public boolean equals(Object object) {
			if (object == null) {
				return false;
			}
			if (object == this) {
				return true;
			}
			if (!(object instanceof BlePacket)) {
				return false;
			}
			BlePacket objectBlePacket = (BlePacket) object;

			return sequenceNumber == objectBlePacket.sequenceNumber;
		}

		@Override
		public int hashCode() {
			return super.hashCode();
		}

		// Packets near the top of the sequence range sort before packets with
		// small sequence numbers, so that rollover keeps the arrival order
		@Override
		public int compareTo(BlePacket other) {
			// With a threshold of 20, any number above 236 sorts before any number below 20, so
			// 250 precedes 3.
			if (sequenceNumber > MAX_SEQUENCE_NUMBER - ROLLOVER_THRESHOLD && other.sequenceNumber < ROLLOVER_THRESHOLD) {
				return -1;
			}
			if (other.sequenceNumber > MAX_SEQUENCE_NUMBER - ROLLOVER_THRESHOLD && sequenceNumber < ROLLOVER_THRESHOLD) {
				return 1;
			}
			// Never returns 0. Equal numbers do not reach the sort because repeats are rejected in
			// update first.
			return (sequenceNumber < other.sequenceNumber) ? -1 : 1;
		}
	}
}
