/*
 * Holds one user-configurable alert setting (kind, threshold, repeat interval, enabled flag, sound
 * and schedule index), mapped to database columns. Outside the no-argument constructor, it can
 * only be created through the nested Builder. build() checks that a schedule index was set, then
 * passes the values to the private constructor. That constructor rejects non-user alert kinds,
 * stores the repeat interval as whole minutes and stamps the current system time.
 * getDefaultUserAlert picks one of eight preset builder chains by alert kind, and getRepeatTime
 * turns the stored minutes back into a TimeSpan.
 */
package com.garvelin.dexcomlibrary.model;

import com.garvelin.dexcomlibrary.model.enums.AlertKind;
import com.garvelin.dexcomlibrary.model.enums.AlertSound;
import com.garvelin.dexcomlibrary.time.SystemTime;
import com.garvelin.dexcomlibrary.time.TimeSpan;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class UserAlertProperties {
	// Default threshold for the user-selected high alert, used only by getDefaultHighAlert.
	private static final int DEFAULT_HIGH_USER_ALERT = 180;
	// A zero-length repeat, which the constructor stores as 0 minutes.
	private static final TimeSpan REPEAT_NEVER = TimeSpan.Zero;

	@DatabaseColumn("record_id")
	private final Integer m_recordID = 0;

	@DatabaseColumn("alert_type")
	private AlertKind m_alertType;

	@DatabaseColumn("is_daytime_alert")
	private boolean m_isDaytimeAlert;

	@DatabaseColumn("threshold")
	private int m_threshold;

	@DatabaseColumn("repeat_time")
	private int m_repeatTime;

	@DatabaseColumn("is_enabled")
	private boolean m_isEnabled;

	@DatabaseColumn("alert_sound")
	private AlertSound m_alertSound;

	@DatabaseColumn(value = "alert_schedule_index", version = 5)
	private int m_alertScheduleIndex;

	@DatabaseColumn("recorded_time_stamp")
	private SystemTime m_recordedTimeStamp;

	// Default Users Alerts /////////////////////////////////////////////////////////////////////////
	private static UserAlertProperties getDefaultFallRateAlert() {
		// Each default method builds a new instance on every call, and each sets schedule index 0
		// so that build() accepts it.
		return new Builder()
				.setAlertType(AlertKind.RateDownAlarm)
				.setIsDaytimeAlert(true)
				.setThreshold(3)
				.setRepeatTime(REPEAT_NEVER)
				.setIsEnabled(false)
				.setAlertSound(AlertSound.HighAlert)
				.setAlertScheduleIndex(0)
				.build();
	}

	private static UserAlertProperties getDefaultHighAlert() {
		return new Builder()
				.setAlertType(AlertKind.UserSelectHighGlucose)
				.setIsDaytimeAlert(true)
				.setThreshold(DEFAULT_HIGH_USER_ALERT)
				.setRepeatTime(TimeSpan.Zero)
				.setIsEnabled(false)
				.setAlertSound(AlertSound.HighAlert)
				.setAlertScheduleIndex(0)
				.build();
	}

	private static UserAlertProperties getDefaultLowAlert() {
		return new Builder()
				.setAlertType(AlertKind.UserSelectLowGlucose)
				.setIsDaytimeAlert(true)
				.setThreshold(80)
				.setRepeatTime(TimeSpan.Zero)
				.setIsEnabled(false)
				.setAlertSound(AlertSound.HighAlert)
				.setAlertScheduleIndex(0)
				.build();
	}

	// The threshold of 30 given here does not survive: for OutOfRange the constructor overwrites
	// the threshold with the repeat time, so this default ends with threshold 20 and a repeat of
	// 20 minutes.
	private static UserAlertProperties getDefaultNoDataAlert() {
		return new Builder()
				.setAlertType(AlertKind.OutOfRange)
				.setIsDaytimeAlert(true)
				.setThreshold(30)
				.setRepeatTime(TimeSpan.fromMinutes(20))
				.setIsEnabled(true)
				.setAlertSound(AlertSound.HighAlert)
				.setAlertScheduleIndex(0)
				.build();
	}

	private static UserAlertProperties getDefaultNoReadingsAlert() {
		return new Builder()
				.setAlertType(AlertKind.NoReadings)
				.setIsDaytimeAlert(true)
				.setThreshold(0)
				.setRepeatTime(TimeSpan.fromMinutes(20))
				.setIsEnabled(true)
				.setAlertSound(AlertSound.HighAlert)
				.setAlertScheduleIndex(0)
				.build();
	}

	private static UserAlertProperties getDefaultRiseRateAlert() {
		return new Builder()
				.setAlertType(AlertKind.RateUpAlarm)
				.setIsDaytimeAlert(true)
				.setThreshold(3)
				.setRepeatTime(REPEAT_NEVER)
				.setIsEnabled(false)
				.setAlertSound(AlertSound.HighAlert)
				.setAlertScheduleIndex(0)
				.build();
	}

	private static UserAlertProperties getDefaultUrgentLowAlert() {
		return new Builder()
				.setAlertType(AlertKind.UrgentLowGlucose)
				.setIsDaytimeAlert(true)
				.setThreshold(55)
				.setRepeatTime(TimeSpan.fromMinutes(30))
				.setIsEnabled(true)
				.setAlertSound(AlertSound.HighAlert)
				.setAlertScheduleIndex(0)
				.build();
	}

	private static UserAlertProperties getDefaultUrgentLowSoonAlert() {
		return new Builder()
				.setAlertType(AlertKind.UrgentLowSoonGlucose)
				.setIsDaytimeAlert(true)
				.setThreshold(55)
				.setRepeatTime(TimeSpan.fromMinutes(30))
				.setIsEnabled(true)
				.setAlertSound(AlertSound.HighAlert)
				.setAlertScheduleIndex(0)
				.build();
	}

	/**
	 * Gets a UserAlertProperties object containing the app's default settings for the requested alert type.
	 */
	public static UserAlertProperties getDefaultUserAlert(AlertKind alertType) {
		// The kinds are checked in order against the eight that have defaults, and any other kind
		// falls through to the exception. A null kind fails every comparison and then throws
		// NullPointerException at alertType.name().
		if (alertType == AlertKind.UrgentLowGlucose) return getDefaultUrgentLowAlert();
		if (alertType == AlertKind.UrgentLowSoonGlucose) return getDefaultUrgentLowSoonAlert();
		if (alertType == AlertKind.UserSelectLowGlucose) return getDefaultLowAlert();
		if (alertType == AlertKind.UserSelectHighGlucose) return getDefaultHighAlert();
		if (alertType == AlertKind.RateUpAlarm) return getDefaultRiseRateAlert();
		if (alertType == AlertKind.RateDownAlarm) return getDefaultFallRateAlert();
		if (alertType == AlertKind.OutOfRange) return getDefaultNoDataAlert();
		if (alertType == AlertKind.NoReadings) return getDefaultNoReadingsAlert();
		throw new IllegalArgumentException(
				"Error: Non-user alert was passed into UserAlertProperties.getDefaultUserAlert(). " +
						"The alert type was: " + alertType.name() + ".");
	}

	public TimeSpan getRepeatTime() {
		// m_repeatTime holds whole minutes, so a stored 20 comes back as a 20-minute TimeSpan.
		return TimeSpan.fromMinutes(m_repeatTime);
	}

	@Override
	public String toString() {
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		return gson.toJson(this);
	}

	// + Constructors & Builder ////////////////////////////////////////////////////////////////////
	@SuppressWarnings("unused")
	private UserAlertProperties() {
		// used by database handling code
	}

	private UserAlertProperties(
			AlertKind alertType,
			boolean isDaytimeAlert,
			int threshold,
			TimeSpan repeatTime,
			boolean isEnabled,
			AlertSound alertSound,
			int alertScheduleIndex) {
		// Throws for kinds whose isUserAlert() is false. A null kind, for example from a Builder
		// whose setAlertType was never called, throws NullPointerException here instead.
		if (!alertType.isUserAlert())
			throw new IllegalArgumentException(
					"Error: Non-user alert was passed into UserAlertProperties constructor. " +
							"The alert type was: " + alertType.name() + ".");

		m_alertType = alertType;

		m_isDaytimeAlert = isDaytimeAlert;

		m_threshold = threshold;

		// Only the int returned by getTotalMinutes is kept, so any precision that method drops is
		// lost for good.
		m_repeatTime = repeatTime.getTotalMinutes();

		// OutOfRange alert's threshold should always equal its repeat time
		if (alertType == AlertKind.OutOfRange) m_threshold = m_repeatTime;

		m_isEnabled = isEnabled;

		m_alertSound = alertSound;
		m_alertScheduleIndex = alertScheduleIndex;
		// The recorded time is always the moment of construction, also for objects rebuilt through
		// Builder(other), because the builder carries no timestamp.
		m_recordedTimeStamp = SystemTime.getCurrentSystemTime();
	}

	// Mutable collector of constructor arguments whose setters return this for chaining. Like the
	// outer class, it holds the repeat time as minutes.
	public static class Builder {
		private AlertKind m_alertType;
		private boolean m_isDaytimeAlert;
		private int m_threshold;
		private int m_repeatTime;
		private boolean m_isEnabled;
		private AlertSound m_alertSound;
		/**
		 * -1 marks the index as unset, and build() refuses it. Every chain must therefore call
		 * setAlertScheduleIndex, or copy an object, with a value other than -1.
		 */
		private int m_alertScheduleIndex = -1;

		public Builder() {
		}

		public UserAlertProperties build() {
			if (m_alertScheduleIndex == -1) {
				throw new IllegalArgumentException("Must set AlertScheduleIndex field");
			} else {
				// The stored minutes are turned back into a TimeSpan only for the constructor to
				// turn them into minutes again, so the value passes through unchanged.
				return new UserAlertProperties(
						m_alertType,
						m_isDaytimeAlert,
						m_threshold,
						TimeSpan.fromMinutes(m_repeatTime),
						m_isEnabled,
						m_alertSound,
						m_alertScheduleIndex);
			}
		}

		public Builder setRepeatTime(TimeSpan repeatTime) {
			m_repeatTime = repeatTime.getTotalMinutes();
			return this;
		}

		/**
		 * Copies every setting except the record id and the recorded timestamp, so building from
		 * the copy yields a new object with a fresh timestamp. build() succeeds unless the copied
		 * schedule index is -1.
		 */
		public Builder(UserAlertProperties other) {
			this.m_alertType = other.m_alertType;
			this.m_isDaytimeAlert = other.m_isDaytimeAlert;
			this.m_threshold = other.m_threshold;
			this.m_repeatTime = other.m_repeatTime;
			this.m_isEnabled = other.m_isEnabled;
			this.m_alertSound = other.m_alertSound;
			this.m_alertScheduleIndex = other.m_alertScheduleIndex;
		}

		public Builder setAlertScheduleIndex(int alertScheduleIndex) {
			m_alertScheduleIndex = alertScheduleIndex;
			return this;
		}

		public Builder setAlertSound(AlertSound alertSound) {
			m_alertSound = alertSound;
			return this;
		}

		public Builder setAlertType(AlertKind alertType) {
			m_alertType = alertType;
			return this;
		}

		public Builder setIsDaytimeAlert(boolean isDaytimeAlert) {
			m_isDaytimeAlert = isDaytimeAlert;
			return this;
		}

		public Builder setIsEnabled(boolean isEnabled) {
			m_isEnabled = isEnabled;
			return this;
		}

		public Builder setThreshold(int threshold) {
			m_threshold = threshold;
			return this;
		}
	}
	// - Constructors & Builder ////////////////////////////////////////////////////////////////////

	public int getAlertScheduleIndex() {
		return m_alertScheduleIndex;
	}

	public AlertSound getAlertSound() {
		return m_alertSound;
	}

	public AlertKind getAlertType() {
		return m_alertType;
	}

	public SystemTime getRecordedTimeStamp() {
		return m_recordedTimeStamp;
	}

	public int getThreshold() {
		return m_threshold;
	}

	public boolean isDaytimeAlert() {
		return m_isDaytimeAlert;
	}

	public boolean isEnabled() {
		return m_isEnabled;
	}
}
