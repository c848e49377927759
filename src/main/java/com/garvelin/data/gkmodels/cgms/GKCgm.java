/*
 * Represents a sync device record (brand, model, serial number and several counters) that is
 * stored in the cgm table, copied and parceled through generated helpers, and exchanged as JSON
 * through the inner GKCgmGson type. fromGson loads received JSON into the fields, while toGson and
 * getJsonElement build the outgoing form. Each lastNext* counter is a copy of its next* counter
 * taken at the last fromGson call and is never part of the JSON form. The getters expose the
 * identifying fields through GKSyncDevice, with the guid serving as the source.
 */
package com.garvelin.data.gkmodels.cgms;

import android.content.Context;
import android.os.Parcelable;

import com.garvelin.data.gkmodels.GKSyncDevice;
import com.garvelin.data.gkmodels.Gsonable;
import com.garvelin.data.gkmodels.SourceType;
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
@DatabaseTable(tableName = "cgm")
public class GKCgm extends GKCgmObject implements GKSyncDevice
{
	public static final String TABLE_NAME = "cgm";

	@DatabaseField(canBeNull = false, columnName = "brand") public String brand;

	@DatabaseField(canBeNull = false, columnName = "model") public String model;

	@DatabaseField(canBeNull = false, columnName = "serialNumber") public String serialNumber;

	@DatabaseField(canBeNull = false, columnName = "nextEgvIndex", defaultValue = "0") public int nextEgvIndex;

	@DatabaseField(canBeNull = false, columnName = "nextEventIndex", defaultValue = "0") public int nextEventIndex;

	@DatabaseField(canBeNull = false, columnName = "nextReadingIndex", defaultValue = "0") public int nextReadingIndex;

	/**
	 * lastNext* hold the next* values as they were at the last fromGson call; GKCgmGson has no
	 * fields for them, so they are never sent.
	 */
	@DatabaseField(canBeNull = false, columnName = "lastNextEgvIndex", defaultValue = "0") public int lastNextEgvIndex;

	@DatabaseField(canBeNull = false, columnName = "lastNextEventIndex", defaultValue = "0") public int lastNextEventIndex;

	@DatabaseField(canBeNull = false, columnName = "lastNextReadingIndex", defaultValue = "0") public int lastNextReadingIndex;

	/**
	 * Holds the value computed by setDeviceOffset and is sent in the JSON form as
	 * clientDeviceOffset.
	 */
	@DatabaseField(canBeNull = true, columnName = "clientDeviceOffset") public int clientDeviceOffset;

	/**
	 * Stored as epoch milliseconds; fromGson reads it from JSON, but getGsonFields never writes it
	 * back out.
	 */
	@DatabaseField(columnName = "lastSyncTimestamp", dataType = DataType.DATE_LONG) public Date lastSyncTimestamp;

	@DatabaseField(columnName = "referenceDeviceId") public String referenceDeviceId;

	/**
	 * These boxed Booleans may be null; isActivelyUploaded treats a null value as false.
	 */
	@DatabaseField(columnName = "activelyUploaded", defaultValue = "1") public Boolean activelyUploaded;

	@DatabaseField(columnName = "hidden", defaultValue = "0") public Boolean hidden;

	/**
	 * Column-name constants for queries; each equals the columnName of the matching field above.
	 */
	public static final String BRAND_FIELD_NAME = "brand";

	public static final String MODEL_FIELD_NAME = "model";

	public static final String SERIAL_NUMBER_FIELD_NAME = "serialNumber";

	public static final String NEXT_EGV_INDEX_FIELD_NAME = "nextEgvIndex";

	public static final String NEXT_EVENT_INDEX_FIELD_NAME = "nextEventIndex";

	public static final String NEXT_READING_INDEX_FIELD_NAME = "nextReadingIndex";

	public static final String LAST_NEXT_EGV_INDEX_FIELD_NAME = "lastNextEgvIndex";

	public static final String LAST_NEXT_EVENT_INDEX_FIELD_NAME = "lastNextEventIndex";

	public static final String LAST_NEXT_READING_INDEX_FIELD_NAME = "lastNextReadingIndex";

	public static final String CLIENT_DEVICE_OFFSET_FIELD_NAME = "clientDeviceOffset";

    public static final String ACTIVELY_UPLOADED_FIELD_NAME = "activelyUploaded";

	public static final Parcelable.Creator<GKCgm> CREATOR = Parcelables.getCreator(GKCgm.class);

	/**
	 * Copies base fields via super.fromGson, then this class's fields, and parses
	 * lastSyncTimestamp from its ISO 8601 GMT string. Each lastNext* counter is set to the freshly
	 * loaded next* value, so a received nextEgvIndex of 120 gives both nextEgvIndex and
	 * lastNextEgvIndex 120.
	 */
	public void fromGson(GKCgmGson gson)
	{
		super.fromGson(gson);
		this.brand = gson.brand;
		this.model = gson.model;
		this.serialNumber = gson.serialNumber;
		this.nextEgvIndex = gson.nextEgvIndex;
		this.nextEventIndex = gson.nextEventIndex;
		this.nextReadingIndex = gson.nextReadingIndex;
		// Must come after the next* assignments above, since it copies this object's fields rather
		// than the gson values.
		this.lastNextEgvIndex = this.nextEgvIndex;
		this.lastNextEventIndex = this.nextEventIndex;
		this.lastNextReadingIndex = this.nextReadingIndex;
		this.clientDeviceOffset = gson.clientDeviceOffset;
		this.lastSyncTimestamp = DateUtil.parseDateFromISO8601GmtString(gson.lastSyncTimestamp);
		this.referenceDeviceId = gson.referenceDeviceId;
		this.activelyUploaded = gson.activelyUploaded;
		this.hidden = gson.hidden;
	}

	/**
	 * Fills the caller-supplied GKCgmGson, base fields first, and returns that same object, so
	 * toGson can pass a new instance and return it in one step.
	 */
	protected GKCgmGson getGsonFields(Context context, GKCgmGson result)
	{
		super.getGsonFields(context, result);
		result.brand = brand;
		result.model = model;
		result.serialNumber = serialNumber;
		result.nextEgvIndex = nextEgvIndex;
		result.nextEventIndex = nextEventIndex;
		result.nextReadingIndex = nextReadingIndex;
		result.clientDeviceOffset = clientDeviceOffset;
		// Set to null, so lastSyncTimestamp is not sent outward; it only travels inward through
		// fromGson.
		result.lastSyncTimestamp = null;
		result.referenceDeviceId = referenceDeviceId;
		result.activelyUploaded = activelyUploaded;
		result.hidden = hidden;
		return result;
	}

	@Override
	public GKCgmGson toGson(Context context)
	{
		return getGsonFields(context, new GKCgmGson());
	}

	@Override
	public JsonElement getJsonElement(android.content.Context context)
	{
        // Fills base fields through the one-argument getGsonFields, then this class's fields, and
        // converts the result to a Gson tree.
        GKCgmGson gson = new GKCgmGson();
        getGsonFields(gson);
		gson.brand = brand;
		gson.model = model;
		gson.serialNumber = serialNumber;
		gson.nextEgvIndex = nextEgvIndex;
		gson.nextEventIndex = nextEventIndex;
		gson.nextReadingIndex = nextReadingIndex;
		gson.clientDeviceOffset = clientDeviceOffset;
        gson.activelyUploaded = activelyUploaded;
        gson.hidden = hidden;
		return new Gson().toJsonTree(gson, GKCgmGson.class);
	}

	@Override
	public SourceType getSourceType()
	{
		return SourceType.CGM_DEVICE;
	}

    @Override
    public boolean isActivelyUploaded() {
        // A null activelyUploaded counts as not uploaded.
        return activelyUploaded == null ? false : activelyUploaded.booleanValue();
    }

	public void setDeviceOffset(Date deviceTimestamp, Date systemTimestamp)
	{
		// Stores DateUtil.getSecondsSinceDate of the two timestamps; the result is sent in the
		// JSON as clientDeviceOffset.
		clientDeviceOffset = DateUtil.getSecondsSinceDate(deviceTimestamp, systemTimestamp);
	}

	/**
	 * Gives brand, model and serial number empty strings, every counter 0, referenceDeviceId null
	 * and hidden false; activelyUploaded stays null, which isActivelyUploaded reads as false.
	 */
	public GKCgm() {
		this.brand             = "";
		this.model             = "";
		this.serialNumber      = "";
		this.nextEgvIndex      = 0;
		this.nextEventIndex    = 0;
		this.nextReadingIndex  = 0;
		this.lastNextEgvIndex  = 0;
		this.lastNextEventIndex = 0;
		this.lastNextReadingIndex = 0;
		this.clientDeviceOffset = 0;
		this.referenceDeviceId = null;
		this.hidden            = false;
	}

	/**
	 * Sets only brand and model; the other fields keep Java defaults, so serialNumber is null and
	 * the counters are 0, unlike with the no-argument constructor.
	 */
	public GKCgm(String brand, String model) {
		this.brand = brand;
		this.model = model;
	}

	public GKCgm(String brand, String model, String serialNumber, Date systemTime, Date displayTime) {
		super(systemTime, displayTime);
		this.brand = brand;
		this.model = model;
		this.serialNumber = serialNumber;
	}

	public GKCgm(String brand, String model, String serialNumber, int nextEgvIndex, int nextEventIndex, int nextReadingIndex) {
		this.brand = brand;
		this.model = model;
		this.serialNumber = serialNumber;
		this.nextEgvIndex = nextEgvIndex;
		this.nextEventIndex = nextEventIndex;
		this.nextReadingIndex = nextReadingIndex;
	}

	/**
	 * Builds an instance directly from received JSON by delegating to fromGson.
	 */
	public GKCgm(GKCgmGson gson) {
            super();
            fromGson(gson);
        }

	/**
	 * Wire form used by Gson, with each SerializedName as the JSON key. It is a non-static inner
	 * class, so each instance is tied to an enclosing GKCgm.
	 */
	public class GKCgmGson extends GKCgmObjectGson implements Gsonable<GKCgm>
	{

		@SerializedName("brand") public String brand;
		@SerializedName("model") public String model;
		@SerializedName("serialNumber") public String serialNumber;
		@SerializedName("nextEgvIndex") public int nextEgvIndex;
		@SerializedName("nextEventIndex") public int nextEventIndex;
		@SerializedName("nextReadingIndex") public int nextReadingIndex;
		@SerializedName("clientDeviceOffset") public int clientDeviceOffset;
		@SerializedName("lastSyncTimestamp") public String lastSyncTimestamp;
		@SerializedName("referenceDeviceId") public String referenceDeviceId;
		@SerializedName("activelyUploaded") public Boolean activelyUploaded;
		@SerializedName("hidden") public Boolean hidden;
	}

	@Override
	public String getBrand()
	{
		return brand;
	}

	@Override
	public String getModel()
	{
		return model;
	}

	@Override
	public String getSerialNumber()
	{
		return serialNumber;
	}

	/**
	 * The source identifier reported through GKSyncDevice is this record's guid.
	 */
	@Override
	public String getSource()
	{
		return guid;
	}

	@Override
	public java.util.Date getLastSyncTimestamp()
	{
		return lastSyncTimestamp;
	}

	@Override
	public String getReferenceDeviceId()
	{
		return referenceDeviceId;
	}
}
