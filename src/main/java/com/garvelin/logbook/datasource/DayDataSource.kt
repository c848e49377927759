/*
 * Builds the view model for one GMT day of log data. The companion `create` loads readings,
 * insulin and basal entries for the window from the day's start to its last millisecond. It then
 * works out the day's total insulin and picks one device label for the readings. Instances from
 * `create` only get the reading, insulin and basal sources. The other `lateinit` sources must be
 * assigned before `isDayViewEmpty` is read. `getDayDataSourceDevice` returns null whenever the
 * readings point to more than one kind of device.
 */
package com.garvelin.logbook.datasource

import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.database.GarvelinDatabaseHelper
import com.garvelin.data.gkmodels.GKReadingEntry
import com.garvelin.data.gkmodels.cgms.GKEgv
import com.garvelin.data.gkmodels.pumps.GKBolus
import com.garvelin.data.gkmodels.pumps.GKDailyInsulinSummary
import com.garvelin.library.utilities.Statistics
import com.garvelin.localpersistence.SyncDeviceStorageManager
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.util.DateUtil
import java.sql.SQLException
import java.util.Date

open class DayDataSource {
	var readingDataSource: ReadingDataSource? = null
		protected set
	lateinit var carbsDataSource: CarbsDataSource

	lateinit var insulinDataSource: InsulinDataSource
		protected set

	lateinit var basalDataSource: BasalDataSource
		protected set
	lateinit var medicationDataSource: MedicationDataSource

	lateinit var exerciseDataSource: ExerciseDataSource

	lateinit var notesDataSource: NotesDataSource

	lateinit var validicDataSource: ValidicDataSource

	lateinit var ketoneDataSource: KetoneDataSource

	lateinit var readings: List<GKReadingEntry>
	var dayDataSource: DataSourceDevice? = null
	var startDate: Date? = null
		protected set
	var insulin = 0f

	constructor() {}
	/**
	 * Used only by `create`. The public no-arg constructor leaves `readings` unset, so reading it
	 * from such an instance throws.
	 */
	private constructor(startDate: Date?, readings: List<GKReadingEntry>, insulin: Float) {
		this.startDate = startDate
		this.readings = readings
		this.insulin = insulin
	}

	open fun hasBgData(): Boolean {
		return readingDataSource?.hasBgData() ?: false
	}

	open fun hasCgmData(): Boolean {
		return readingDataSource?.hasCgmData() ?: false
	}

	/**
	 * Reads every `lateinit` source, so it throws if any is unassigned. If `isEmpty` is false,
	 * `&&` stops before touching them.
	 */
	val isDayViewEmpty: Boolean
		get() = isEmpty && readings.isEmpty() && carbsDataSource.data.isEmpty() && insulinDataSource.data.isEmpty() &&
				medicationDataSource.data.isEmpty() && exerciseDataSource.data.isEmpty() && notesDataSource.data.isEmpty() && validicDataSource.data.isEmpty() && ketoneDataSource.data.isEmpty()

	/**
	 * A null `readingDataSource` counts as having no BG or CGM data.
	 */
	val isEmpty: Boolean
		get() = !hasBgData() && !hasCgmData() && insulin == 0f

	companion object {
		@JvmStatic
		suspend fun create(
			databaseHelper: GarvelinDatabaseHelper,
			startDate: Date,
			showBothDataSources: Boolean,
		): DayDataSource? =
			try {
				// The same `dayStart` and span go to all three sources, so they cover one window:
				// 86,399,999 ms is 24 h minus 1 ms.
				val dayStart = DateUtil.getStartOfDayGMT(startDate)

				// last millisecond of the day
				val maxTimeSpecified: Long = 86_399_999L

				// readings
				val readingDataSource = ReadingDataSourceFactory.create(
					databaseHelper,
					showBothDataSources,
					dayStart,
					maxTimeSpecified,
					1
				)

				// INSULIN
				val insulinDataSource = InsulinDataSource(databaseHelper, 1)
				insulinDataSource.reload(dayStart, maxTimeSpecified)

				// basal data
				val basalDataSource = BasalDataSource(databaseHelper, 1)
				basalDataSource.reload(dayStart, maxTimeSpecified)

				val readings = readingDataSource.data

				// daily summaries or missing basal data: total from non-bolus insulin entries, else from basals
				val hasSummaries = insulinDataSource.data.any { it is GKDailyInsulinSummary }
				// With any daily summary present, or no basal entries, the total is summed from
				// non-bolus insulin entries. Otherwise it is summed from the basal entries alone.
				val insulin: Float = if (hasSummaries || basalDataSource.data.isEmpty()) {
					val insulinReadings = insulinDataSource.data.filter { it !is GKBolus }
					Statistics.calculateTotalInsulin(insulinReadings)
				} else {
					Statistics.calculateTotalBasalsInsulinForDate(basalDataSource.data)
				}
				val dayDataSourceDevice =
					getDayDataSourceDevice(readings, databaseHelper as DatabaseHelper)
				DayDataSource(dayStart, readings, insulin).apply {
					dayDataSource = dayDataSourceDevice
					this@apply.readingDataSource = readingDataSource
					this@apply.insulinDataSource = insulinDataSource
					this@apply.basalDataSource = basalDataSource
				}

			} catch (e: SQLException) {
				e.printStackTrace()
				null
			}

		private suspend fun getDayDataSourceDevice(
			readings: List<GKReadingEntry>,
			databaseHelper: DatabaseHelper,
		): DataSourceDevice? {
			val dataSources = mutableListOf<DataSourceDevice>()
			val cgmGuids = mutableListOf<String>()
			// Each EGV is classified by `cgmType` if set. Otherwise its `cgmGuid`, or failing that
			// its `pumpGuid`, goes into one GUID list for the table lookups below.
			readings.mapNotNull { it as? GKEgv }.forEach { egv ->
				if (egv.cgmType != null) {
					// `toDataSourceDevice` never yields `Glucomen`; that device is detected only
					// through `isGlucoMenDaySynced`.
					when (toDataSourceDevice(egv.cgmType)) {
						is DataSourceDevice.Dexcom -> dataSources.add(DataSourceDevice.Dexcom())
						is DataSourceDevice.Libre -> dataSources.add(DataSourceDevice.Libre())
						is DataSourceDevice.Glucomen -> {}
						null -> {}
					}
				} else if (egv.cgmGuid != null) {
					cgmGuids.add(egv.cgmGuid)
				} else if (egv.pumpGuid != null) {
					cgmGuids.add(egv.pumpGuid)
				}
			}

			if (isGlucoMenDaySynced(readings, databaseHelper)) {
				dataSources.add(DataSourceDevice.Glucomen())
			}

			val sources = mutableSetOf<String>()
			// `Set.add` returns true only for a name's first occurrence, so this keeps one entry
			// per device name.
			val distinctDataSources = dataSources.filter { sources.add(it.name) }

			if (distinctDataSources.size > 1) {
				// if more than one data source, don't show device data source for day view
				return null
			}

			// get device types of the referenced cgms and pumps
			val cgmBases =
				databaseHelper.cgmDao.queryBuilder().where().`in`("_id", cgmGuids).query()
			val cgmSources =
				cgmBases.map { SyncDeviceType.fromString(it?.referenceDeviceId) }
			val pumpBases =
				databaseHelper.pumpDao.queryBuilder().where().`in`("_id", cgmGuids).query()
			val pumpSources =
				pumpBases.map { SyncDeviceType.fromString(it?.referenceDeviceId) }
			cgmSources.forEach {
				when {
					it.isDexcom() -> {
						dataSources.add(DataSourceDevice.Dexcom())
					}

					it.isLibre() -> {
						dataSources.add(DataSourceDevice.Libre())
					}
				}
			}
			// From pump records, only a Dexcom reference type adds a source.
			pumpSources.forEach {
				when {
					it.isDexcom() -> {
						dataSources.add(DataSourceDevice.Dexcom())
					}

					else -> {}
				}
			}

			val finalSources = mutableSetOf<String>()
			val finalDistinctDataSources = dataSources.filter { finalSources.add(it.name) }
			// Checked again after the database lookups. For example, Libre from a `cgmType` plus
			// Dexcom from a cgm row gives 2 distinct names, so the result is null.
			if (finalDistinctDataSources.size > 1) {
				// if more than one data source, don't show device data source for day view
				return null
			}

			// At most one distinct name is left here, so the first raw entry stands for the whole
			// list. The result is null when no source was found.
			return dataSources.firstOrNull()
		}

		private fun isGlucoMenDaySynced(
			readings: List<GKReadingEntry>,
			databaseHelper: DatabaseHelper,
		): Boolean {
			val glucoMenCgmGuids =
				SyncDeviceStorageManager
					.getGuidsForCgm(
						databaseHelper,
						SyncDeviceType.MENARINI_GLUCOMEN_DAY_CLOUD,
					)
			// A day counts as GlucoMen-synced if any EGV's `cgmGuid` is among the GUIDs stored for
			// that sync type.
			return readings
				.any { it is GKEgv && glucoMenCgmGuids.contains(it.cgmGuid) }
		}

		private fun toDataSourceDevice(cgmType: String?): DataSourceDevice? =
			when {
				// Dexcom matches by substring, while Libre needs exact equality with
				// "FREESTYLE_LIBRE_2".
				cgmType?.contains(DataSourceDevice.Dexcom().name) == true -> DataSourceDevice.Dexcom()
				cgmType == DataSourceDevice.Libre().name -> DataSourceDevice.Libre()
				else -> null
			}

		/**
		 * `name` is the identity used for de-duplication. Each subtype fixes it through its
		 * default.
		 */
		sealed class DataSourceDevice(
			open val name: String,
		) {
			data class Dexcom(
				override val name: String = "DEXCOM",
			) : DataSourceDevice(name)

			data class Glucomen(
				override val name: String = "GLUCOMEN",
			) : DataSourceDevice(name)

			data class Libre(
				override val name: String = "FREESTYLE_LIBRE_2",
			) : DataSourceDevice(name)
		}
	}
}
