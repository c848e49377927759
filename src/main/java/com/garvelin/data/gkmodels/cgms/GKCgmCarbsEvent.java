/*
 * Carb event record linked to a CGM, stored in its own indexed table and exposed through
 * GKCarbEntry. JSON conversion goes through the inner GKCgmCarbsEventGson, which adds only carbs
 * and eventTime to the base fields, with eventTime travelling as an ISO 8601 GMT string.
 * timestampGMT is stored in the table but is not part of the JSON form.
 */
package com.garvelin.data.gkmodels.cgms;

import android.content.Context;
import android.os.Parcelable;

import com.garvelin.data.gkmodels.GKCarbEntry;
import com.garvelin.data.gkmodels.Gsonable;
import com.garvelin.util.DateUtil;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

import net.belnozo.easycopy.annotation.EasyCopy;
import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.annotation.EasyParcel;

@EasyParcel
@EasyCopy
@DatabaseTable(tableName = GKCgmCarbsEvent.TABLE_NAME)
public class GKCgmCarbsEvent extends GKCgmObject implements GKCarbEntry
{
	public static final String TABLE_NAME = "gkcgmcarbsevent";

	//database fields
	@DatabaseField(canBeNull = false, columnName = "cgmCarbs", defaultValue = "0") public float carbs = 0f;

	/**
	 * The column is non-null and indexed, but the no-argument constructor leaves this null, so a
	 * value has to be assigned before the row is saved.
	 */
	@DatabaseField(canBeNull = false, columnName = "eventTime", dataType = DataType.DATE_LONG, index = true) public Date eventTime = null;

	@DatabaseField(canBeNull = false, columnName = "timestamp", dataType = DataType.DATE_LONG, index = true) public Date timestampGMT;

	//json objects
	public static final String CARBS_JSON_NAME = "cgmCarbs";
	public static final String EVENT_TIME_JSON_NAME = "eventTime";
	public static final String TIMESTAMP_JSON_NAME = "timestamp";

	public static final String CGM_CARBS_ID = "cgm_carbs_id";

	public static final Parcelable.Creator<GKCgmCarbsEvent> CREATOR = Parcelables.getCreator(GKCgmCarbsEvent.class);

	public GKCgmCarbsEvent()
	{
	}

	public GKCgmCarbsEvent(float carbs, Date eventTime, Date systemTime, Date displayTime)
	{
		super(systemTime, displayTime);
		this.carbs = carbs;
		this.eventTime = eventTime;
	}

	public GKCgmCarbsEvent(float carbs, Date eventTime)
	{
		this.carbs = carbs;
		this.eventTime = eventTime;
	}

	/**
	 * Fills the given Gson object with base fields, then carbs and eventTime formatted by
	 * DateUtil, and returns that same object so toGson can return a fresh instance in one step.
	 */
	protected GKCgmCarbsEventGson getGsonFields(Context context, GKCgmCarbsEventGson result)
	{
		super.getGsonFields(context, result);
		result.carbs = carbs;
		result.eventTime = DateUtil.formatDateAsISO8601GmtString(eventTime);
		return result;
	}

	@Override
	public GKCgmObjectGson toGson(android.content.Context context)
	{
		return getGsonFields(context, new GKCgmCarbsEventGson());
	}

	@Override
	public JsonElement getJsonElement(android.content.Context context)
	{
        GKCgmCarbsEventGson gson = new GKCgmCarbsEventGson();
        getGsonFields(gson);
        gson.carbs = carbs;
        gson.eventTime = DateUtil.formatDateAsISO8601GmtString(eventTime);
		return new Gson().toJsonTree(gson, GKCgmCarbsEventGson.class);
	}

	/**
	 * Rebuilds an event from received JSON: base fields via fromGson, carbs directly and eventTime
	 * parsed back from its GMT string; timestampGMT is not set here.
	 */
	public GKCgmCarbsEvent(GKCgmCarbsEventGson gson) {
            super();
            super.fromGson(gson);
            carbs = gson.carbs;
            eventTime = DateUtil.parseDateFromISO8601GmtString(gson.eventTime);
        }

	public class GKCgmCarbsEventGson extends GKCgmObjectGson implements Gsonable<GKCgmCarbsEvent>
	{

		@SerializedName("carbs") public float carbs;
		@SerializedName("eventTime") public String eventTime;
	}

	@Override
	public Float getCarbValue()
	{
		return carbs;
	}

	/**
	 * No calorie data is kept for these events, so this always reports 0.
	 */
	@Override
	public Float getCalories()
	{
		return 0f;
	}

	@Override
	public boolean isFromPump()
	{
		return true;
	}

	@Override
	public String getCarbName()
	{
		return CARB_NAME;
	}

	/**
	 * Fixed name that getCarbName returns for every event.
	 */
	public static final String CARB_NAME = "Food";

	/**
	 * The GKCarbEntry timestamp is the event time, not timestampGMT.
	 */
	@Override
	public Date getTimestamp()
	{
		return eventTime;
	}
}
