/*
 * Represents one user-logged event (carbs, exercise, insulin, health or other medicine) with a
 * type, subtype, event time and integer value, mapped to database columns. Static factories pick
 * the type and subtype, validate the subtype where several are allowed, and scale dose amounts to
 * hundredths. They then call the public constructor, which stamps the current system time and
 * clears the deleted flag. markDeleted returns a deleted copy tied to the same record id and
 * leaves this object unchanged. Two image flags are kept only in memory, with plain getters and
 * setters.
 */
package com.garvelin.dexcomlibrary.model;

import com.garvelin.dexcomlibrary.model.enums.UserEventSubType;
import com.garvelin.dexcomlibrary.model.enums.UserEventType;
import com.garvelin.dexcomlibrary.time.SystemTime;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class UserEvent
{
	/**
	 * The public constructor does not set this, so it stays null until database code fills it;
	 * while it is null, getRecordID throws NullPointerException when unboxing it.
	 */
	@DatabasePrimaryKey
	@DatabaseColumn("record_id")
	private Integer m_recordID;

	/**
	 * Unlike the other fields, the two image flags carry no DatabaseColumn annotation, and
	 * markDeleted does not copy them.
	 */
	private boolean containsImage = false;

	private boolean isShowingImages = false;

	@DatabaseColumn("event_type")
	private UserEventType m_eventType;

	@DatabaseColumn("event_sub_type")
	private UserEventSubType m_eventSubType;

	@DatabaseColumn("event_time")
	private SystemTime m_eventTime;

	@DatabaseColumn("event_value")
	private int m_eventValue;

	@DatabaseColumn("recorded_time_stamp")
	private SystemTime m_recordedTimeStamp;
	
	@DatabaseColumn(value = "event_is_deleted", version = 5)
	private boolean m_isDeleted;

	@SuppressWarnings("unused")
	private UserEvent()
	{}
	
	/**
	 * The three carb factories differ only in subtype, and carbAmount is stored unscaled as the
	 * event value.
	 */
	public static UserEvent createCarbsMealEvent(SystemTime timeStamp, int carbAmount) {
		return new UserEvent(UserEventType.Carbs, UserEventSubType.CarbsSubTypeMeal, timeStamp, carbAmount);
	}
	
	public static UserEvent createCarbsOtherEvent(SystemTime timeStamp, int carbAmount) {
		return new UserEvent(UserEventType.Carbs, UserEventSubType.CarbsSubTypeOther, timeStamp, carbAmount);
	}
	
	public static UserEvent createCarbsSnackEvent(SystemTime timeStamp, int carbAmount) {
		return new UserEvent(UserEventType.Carbs, UserEventSubType.CarbsSubTypeSnack, timeStamp, carbAmount);
	}
	
	public static UserEvent createExerciseEvent(SystemTime timeStamp, UserEventSubType exerciseIntensity, int durationMinutes) {
		// The value is the duration in minutes. A null or non-exercise subtype fails all three
		// checks and throws IllegalArgumentException.
		if (exerciseIntensity != UserEventSubType.ExerciseSubTypeLight && exerciseIntensity != UserEventSubType.ExerciseSubTypeMedium && exerciseIntensity != UserEventSubType.ExerciseSubTypeHeavy) {
			throw new IllegalArgumentException("An Exercise event's subtype must be one of {"+ UserEventSubType.ExerciseSubTypeLight.name() +", "+ UserEventSubType.ExerciseSubTypeMedium.name() +", "+ UserEventSubType.ExerciseSubTypeHeavy.name() +"}.");
		}
		return new UserEvent(UserEventType.Exercise, exerciseIntensity, timeStamp, durationMinutes);
	}
	
	public static UserEvent createFastActingInsulinEvent(SystemTime timeStamp, double insulinAmount) {
		// Insulin is stored in hundredths, rounded to the nearest hundredth. 2.5 becomes 250, and
		// 0.29 * 100 evaluates to 28.999999999999996 and is stored as 29.
		return new UserEvent(UserEventType.Insulin, UserEventSubType.InsulinSubTypeFast, timeStamp, (int) Math.round(insulinAmount * 100));
	}
	
	public static UserEvent createHealthEvent(SystemTime timeStamp, UserEventSubType healthEventSubType) {
		// Health events carry no amount, so the value is always 0. Null is rejected like any
		// subtype outside the six listed.
		if (healthEventSubType != UserEventSubType.HealthSubTypeIllness && healthEventSubType != UserEventSubType.HealthSubTypeStress && healthEventSubType != UserEventSubType.HealthSubTypeHighSymptoms && healthEventSubType != UserEventSubType.HealthSubTypeLowSymptoms && healthEventSubType != UserEventSubType.HealthSubTypeCycle && healthEventSubType != UserEventSubType.HealthSubTypeAlcohol) {
			throw new IllegalArgumentException("A Health event's subtype must be one of {"+ UserEventSubType.HealthSubTypeIllness.name() +", "+ UserEventSubType.HealthSubTypeStress.name() +", "+ UserEventSubType.HealthSubTypeHighSymptoms.name() +", "+ UserEventSubType.HealthSubTypeLowSymptoms.name() +", "+ UserEventSubType.HealthSubTypeCycle.name() +", "+ UserEventSubType.HealthSubTypeAlcohol.name() +"}.");
		}
		return new UserEvent(UserEventType.Health, healthEventSubType, timeStamp, 0);
	}
	
	public static UserEvent createLongActingInsulinEvent(SystemTime timeStamp, double insulinAmount) {
		// Uses the same hundredths scaling as fast-acting insulin, so 1.25 becomes 125. Math.round
		// returns a long, so amounts whose hundredths exceed the int range wrap when cast.
		return new UserEvent(UserEventType.Insulin, UserEventSubType.InsulinSubTypeLong, timeStamp, (int) Math.round(insulinAmount * 100));
	}
	
	public static UserEvent createOtherMedicineEvent(SystemTime timeStamp, double medicationAmount) {
		// Other medicine uses subtype EventSubTypeNone and the same hundredths scaling, so 0.5
		// becomes 50.
		return new UserEvent(UserEventType.OtherMedicine, UserEventSubType.EventSubTypeNone, timeStamp, (int) Math.round(medicationAmount * 100));
	}

	/**
	 * The database record identifier
	 */

	public int getRecordID()
	{
		return m_recordID;
	}

	/**
	 * Creates a new UserEvent copied from the current data and flagged as deleted
	 */
	public UserEvent markDeleted()
	{
		// The copy is built through the public constructor, so it gets a new recorded timestamp
		// and its image flags are reset to false.
		UserEvent userEvent = new UserEvent(this.getEventType(), this.getEventSubType(), this.getEventTime(), this.getEventValue());
		userEvent.m_isDeleted = true;
		// Copying the record id makes the deleted copy refer to the same database row as the
		// original.
		userEvent.m_recordID = this.m_recordID;
		return userEvent;
	}

	@Override
	public String toString() {
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		return gson.toJson(this);
	}

	/**
	 *  Constructor used if record is to be added to the database
	 */

	public UserEvent(
			UserEventType eventType, 
			UserEventSubType eventSubType,
			SystemTime eventTime,
			int eventValue) 
	{
		super();

		m_eventType = eventType;
		m_eventSubType = eventSubType;
		m_eventTime = eventTime;
		m_eventValue = eventValue;
		m_recordedTimeStamp = SystemTime.getCurrentSystemTime();
		m_isDeleted = false;
	}

	/**
	 * In-memory flag only; it is false until setContainsImage is called.
	 */
	public boolean containsImage(){
		return containsImage;
	}

	/**
	 * The user event sub type, e.g. Fast, Medium, Light, Illness, Stress
	 *
	 */
	public UserEventSubType getEventSubType()
	{
		return m_eventSubType;
	}

	/**
	 * The time the event happened.
	 *
	 */
	public SystemTime getEventTime()
	{
		return m_eventTime;
	}

	/**
	 * The event category, such as Carbs, Insulin, Health
	 */

	public UserEventType getEventType()
	{
		return m_eventType;
	}

	/**
	 * The size of the event. The units depend on the event type
	 *
	 */
	public int getEventValue()
	{
		return m_eventValue;
	}

	/**
	 * The time the event record was created
	 *
	 */

	public SystemTime getRecordedTimeStamp()
	{
		return m_recordedTimeStamp;
	}

	public boolean isDeleted()
	{
		return m_isDeleted;
	}

	public boolean isShowingImages(){
		return isShowingImages;
	}

	public void setContainsImage (boolean containsImage){
		this.containsImage = containsImage;
	}

	public void setShowingImages(boolean showingImages) {
		isShowingImages = showingImages;
	}
}
