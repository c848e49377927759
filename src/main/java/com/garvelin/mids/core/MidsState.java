/*
 * Caches the patient's current treatment plan, read as the first plan row that is not
 * soft-deleted, and answers questions about plan history by querying the patient adjustment table.
 * Every adjustment query orders by timestampUtc descending, so lists and first results run newest
 * to oldest. Most queries are limited to rows at or after the latest PRESCRIBED adjustment, which
 * bounds the current plan. getCompletedPlanMap splits the full history into earlier plans at
 * PRESCRIBED rows, and isLastPlanExpirationAcked combines the newest of those with the cached plan
 * status. The cache is filled by update(), which the constructor calls, and emptied by clear();
 * database failures are printed and turn into null results.
 */
package com.garvelin.mids.core;

import android.content.Context;

import com.garvelin.data.database.DatabaseHelper;
import com.garvelin.i18n.LocalizedDateUtil;
import com.garvelin.mids.gkmodel.GKPatientAdjustment;
import com.garvelin.mids.gkmodel.GKPatientAdjustment.AlertType;
import com.garvelin.mids.gkmodel.GKPatientAdjustment.IntPlanChange;
import com.garvelin.mids.gkmodel.GKPatientAdjustment.PatientAction;
import com.garvelin.mids.gkmodel.GKPatientAdjustment.TreatmentPlanAttributes;
import com.garvelin.mids.gkmodel.GKPatientAdjustment.TreatmentPlanChanges;
import com.garvelin.mids.gkmodel.GKTreatmentPlan;
import com.garvelin.mids.gkmodel.GKTreatmentPlan.Status;
import com.garvelin.mids.util.MidsDateUtility;
import com.garvelin.util.DateUtil;
import com.garvelin.util.Logging;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map.Entry;

/**
 * Holds a cache of the state of the MIDS program relating to the patient and an active plan. The cache can be updated with update().
 * 
 */
public class MidsState
{
	private static final Logging logger = Logging.getLoggerForThisClass();

	/**
	 * Data necessary to display a completed prescription
	 */
	public static class CompletedPlanData implements Serializable
	{
		private Date startDate;
		private Date endDate;
		private String insulinName;
		private String dose;

		/**
		 * Leaves insulinName and dose null, so getInsulinDataString then formats them as "null
		 * (null)".
		 */
		public CompletedPlanData(Date startDate, Date endDate)
		{
			this.startDate = startDate;
			this.endDate = endDate;
		}

		/**
		 * Omits the year from the start date when both dates fall in the same year, as
		 * DateUtil.isSameYear decides, and always shows it on the end date.
		 */
		public String getDateRangeString()
		{
			if (DateUtil.isSameYear(getStartDate(), getEndDate()))
			{
				return String.format("%s - %s",
						LocalizedDateUtil.formatEndMidsDateNoYear(startDate),
						LocalizedDateUtil.formatEndMidsDateWithYear(endDate));
			}
			else
			{
				return String.format("%s - %s",
						LocalizedDateUtil.formatEndMidsDateWithYear(startDate),
						LocalizedDateUtil.formatEndMidsDateWithYear(endDate));
			}
		}

		public String getInsulinDataString()
		{
			return String.format("%s (%s)", insulinName, dose);
		}

		/**
		 * Both bounds are exclusive: a date equal to the start or the end returns false.
		 */
		public boolean isDateBetweenStartAndEnd(Date date)
		{
			return date.after(getStartDate()) && date.before(getEndDate());
		}

		/**
		 * getCompletedPlanMap builds these with the dose as a decimal string, which is "-1" when
		 * no dose was found.
		 */
		public CompletedPlanData(Date startDate, Date endDate, String insulinName, String dose)
		{
			this.startDate = startDate;
			this.endDate = endDate;
			this.insulinName = insulinName;
			this.dose = dose;
		}

		public Date getEndDate()
		{
			return endDate;
		}

		public String getLastInsulinName()
		{
			return insulinName;
		}

		public String getLastSelectedDose()
		{
			return dose;
		}

		public Date getStartDate()
		{
			return startDate;
		}

	}

	/**
	 * Null before the first successful update, after clear(), or when no plan row exists; the
	 * status methods below read only this field and never touch the database.
	 */
	GKTreatmentPlan plan;

	protected MidsState(Context context)
	{
		update(context);
	}

	/**
	 * Returns adjustments at or after the instant, inclusive so the row at that instant is part of
	 * the result, newest first, with INCONSISTENT and ALERT rows included; null if the query
	 * fails.
	 */
	private List<GKPatientAdjustment> getAdjustmentsAfterDate(Context context,
			Date adjustmentDate)
	{
		try
		{
			return MidsManager.getPatientAdjustmentDao(DatabaseHelper.getHelper(context))
				.queryBuilder().orderBy("timestampUtc", false).where().ge("timestampUtc", adjustmentDate).query();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Alert rows of one type whose timestamp lies between the two dates, bounds inclusive as SQL
	 * BETWEEN is, newest first; null on query failure.
	 */
	public List<GKPatientAdjustment> getAlertsBetweenDates(Context context, Date startDate,
			Date endDate, AlertType alertType)
	{
		try
		{
			logger.i(Logging.Tags.MIDS, "Finding alerts between " + startDate.toString() + " and " + endDate.toString());
			return MidsManager.getPatientAdjustmentDao(DatabaseHelper.getHelper(context)).queryBuilder()
				.orderBy("timestampUtc", false).where().between("timestampUtc", startDate, endDate)
				.and().eq("patientAction", GKPatientAdjustment.PatientAction.ALERT)
				.and().eq("alertType", alertType).query();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	public List<GKPatientAdjustment> getAlertsInTitrationPeriod(Context context, Date startDate,
			AlertType alertType)
	{
		try
		{
			logger.i(Logging.Tags.MIDS, "Finding alerts from " + startDate.getTime());
			// The window's end is the MIDS current time from MidsDateUtility, so the caller
			// supplies only the start.
			Date midsNowDate = MidsDateUtility.INSTANCE.getNowUtc(context);
			return MidsManager.getPatientAdjustmentDao(DatabaseHelper.getHelper(context))
				.queryBuilder().orderBy("timestampUtc", false).where()
				.between("timestampUtc", startDate, midsNowDate).and()
				.eq("patientAction", GKPatientAdjustment.PatientAction.ALERT)
				.and().eq("alertType", alertType).query();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	public List<GKPatientAdjustment> getAllAdjustments(Context context)
	{
		try
		{
			// Whole history across all plans with INCONSISTENT rows excluded; getCompletedPlanMap
			// depends on this newest-first order.
			return MidsManager.getPatientAdjustmentDao(DatabaseHelper.getHelper(context))
				.queryBuilder().orderBy("timestampUtc", false).where()
				.ne("patientAction", PatientAction.INCONSISTENT)
				.query();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	public List<GKPatientAdjustment> getAllAdjustmentsForCurrentPlan(Context context)
	{
		try
		{
			// Scoping to the latest prescription limits results to the current plan; with no
			// prescription at all the method returns null, not an empty list.
			GKPatientAdjustment prescription = getLatestPrescribedAdjustment(context);
			if (prescription != null)
			{
				return MidsManager.getPatientAdjustmentDao(DatabaseHelper.getHelper(context))
					.queryBuilder().orderBy("timestampUtc", false).where()
					.ne("patientAction", PatientAction.INCONSISTENT)
					.and().ge("timestampUtc", prescription.timestampUtc).query();
			}
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	public List<GKPatientAdjustment> getAllResettingAdjustments(Context context)
	{
		try
		{
			GKPatientAdjustment prescription = getLatestPrescribedAdjustment(context);
			if (prescription != null)
			{
				// Keeps every non-ALERT action that resets the titration period since the latest
				// prescription.
				return MidsManager.getPatientAdjustmentDao(DatabaseHelper.getHelper(context))
					.queryBuilder().orderBy("timestampUtc", false).where()
					.ne("patientAction", PatientAction.ALERT).and()
					.eq("resetTitrationPeriod", true).and()
					.ge("timestampUtc", prescription.timestampUtc).query();
			}
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Groups earlier plans' adjustments, newest plan first, each keyed by its dates, insulin and
	 * dose. The history is cut just after each PRESCRIBED row, so each group runs from a plan's
	 * newest event down to its own prescription. Example with history [CONFIRM, PRESCRIBED,
	 * EXPIRED, CONFIRM, PRESCRIBED] and the cached plan still running: rows 0-1 belong to the
	 * current plan and are skipped, giving one group of rows 2-4; if the plan has ended, groups of
	 * rows 0-1 and 2-4 result. Returns null when no group is found.
	 */
	public LinkedHashMap<CompletedPlanData, List<GKPatientAdjustment>> getCompletedPlanMap(
			Context context)
	{
		List<GKPatientAdjustment> adjustments = getAllAdjustments(context);
		List<Integer> endedByProviderIndices = new ArrayList<Integer>();

		boolean hasEnded = hasPlanEnded();
		LinkedHashMap<CompletedPlanData, List<GKPatientAdjustment>> completedPlanAdjustmentMap = null;
		// A plan that has not ended, with only one stored adjustment, yields null at once without
		// scanning.
		if (!hasEnded && adjustments.size() == 1)
		{
			return completedPlanAdjustmentMap;
		}

		int adjIndex = 0;
		if (!hasEnded)
		{
			// first adjustment index may be a "prescribed" adjustment, indicating a new completed plan
			for (int i = 0; i < adjustments.size(); i++)
			{
				if (adjustments.get(i).patientAction == PatientAction.PRESCRIBED)
				{
					// Grouping starts after the newest PRESCRIBED row; if none is found, adjIndex
					// stays 0 and the whole history is grouped.
					adjIndex = i + 1;
					break;
				}
			}
		}

		// fill out end indices
		for (int i = adjIndex; i < adjustments.size(); i++)
		{
			if (adjustments.get(i).patientAction.equals(PatientAction.PRESCRIBED))
			{
				endedByProviderIndices.add(i);
			}
		}

		if (endedByProviderIndices.size() > 0)
		{
			completedPlanAdjustmentMap = new LinkedHashMap<CompletedPlanData, List<GKPatientAdjustment>>(endedByProviderIndices.size());
			for (int i = 0; i < endedByProviderIndices.size(); i++)
			{
				// subList's end is exclusive, so +1 keeps the PRESCRIBED row as the group's last,
				// oldest element; the group is a view backed by the queried list.
				int stopIndex = endedByProviderIndices.get(i) + 1;
				List<GKPatientAdjustment> planAdjustments = (adjustments.subList(adjIndex,
						stopIndex));

				//subList may start on Prescribed or EndedByProvider action, need to fill out information because of that
				String lastInsulinName = "";
				// -1 and "" mean not yet found; the scan runs newest to oldest and keeps the first
				// value found for each, except that an end event with full attributes overwrites
				// both.
				int lastDosage = -1;
				for (int adjustmentIndex = 0; adjustmentIndex < planAdjustments.size(); adjustmentIndex++)
				{
					GKPatientAdjustment adjustment = planAdjustments.get(adjustmentIndex);
					PatientAction adjAction = adjustment.patientAction;
					TreatmentPlanAttributes planAttribs = adjustment.treatmentPlanAttributes;
					if ((adjAction == PatientAction.ENDED_BY_PROVIDER || adjAction == PatientAction.EXPIRED || adjAction == PatientAction.EXPIRED_AND_PROVIDER_ACKED)
							&& planAttribs != null && planAttribs.currentDose != null && planAttribs.insulinType != null)
					{
						lastDosage = planAttribs.currentDose;
						lastInsulinName = adjustment.treatmentPlanAttributes.insulinType.toCapitalizedString();
					}
					else if (adjAction == PatientAction.CONFIRM || adjAction == PatientAction.REJECT)
					{
						// Confirm and reject rows carry the dose and insulin directly on the
						// adjustment, and they fill only what is still missing.
						if (lastDosage == -1)
						{
							lastDosage = adjustment.selectedDose;
						}
						if (lastInsulinName.equals(""))
						{
							lastInsulinName = adjustment.insulinType.toCapitalizedString();
						}
					}
					else if (adjustment.treatmentPlanChanges != null)
					{
						// Other rows contribute the new values of recorded plan changes, again
						// only where still missing.
						TreatmentPlanChanges planChanges = adjustment.treatmentPlanChanges;
						IntPlanChange currentDose = planChanges.currentDose;
						if (currentDose != null && lastDosage == -1)
						{
							lastDosage = currentDose.newValue;
						}
						if (adjustment.treatmentPlanChanges.insulinType != null
								&& lastInsulinName.equals(""))
						{
							lastInsulinName = adjustment.treatmentPlanChanges.insulinType.newValue.toCapitalizedString();
						}
					}
					// The scan stops as soon as both values are known.
					if (lastDosage != -1 && !lastInsulinName.equals(""))
					{
						break;
					}
				}

				// The PRESCRIBED row's local date becomes the start and the group's newest row's
				// local date the end; a dose never found is stored as "-1".
				completedPlanAdjustmentMap.put(
					new CompletedPlanData(adjustments.get(endedByProviderIndices.get(i))
						.getLocalDate(), adjustments.get(adjIndex).getLocalDate(), lastInsulinName, Integer.toString(lastDosage)),
					planAdjustments);
				// The next group begins right after this prescription.
				adjIndex = stopIndex;
			}
		}
		return completedPlanAdjustmentMap;
	}

	/**
	 * LinkedHashMap keeps insertion order, so the first entry is the most recently completed plan;
	 * null when there is none.
	 */
	public Entry<CompletedPlanData, List<GKPatientAdjustment>> getLastCompletedPlanEntry(
			Context context)
	{
		LinkedHashMap<CompletedPlanData, List<GKPatientAdjustment>> completedPlanMap = getCompletedPlanMap(context);
		if (completedPlanMap != null)
		{
			return completedPlanMap.entrySet().iterator().next();
		}
		return null;
	}

	/**
	 * Newest adjustment with the given action since the latest prescription, or null.
	 */
	public GKPatientAdjustment getLatestAdjustmentByPatientAction(Context context, PatientAction action)
	{
		try
		{
			GKPatientAdjustment prescription = getLatestPrescribedAdjustment(context);
			if (prescription != null)
			{
				return MidsManager.getPatientAdjustmentDao(DatabaseHelper.getHelper(context))
					.queryBuilder().orderBy("timestampUtc", false).where()
					.eq("patientAction", action).and()
					.ge("timestampUtc", prescription.timestampUtc).queryForFirst();
			}
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Newest row since the latest prescription that has a selectedDose, whatever its action.
	 */
	public GKPatientAdjustment getLatestDoseAdjustment(Context context)
	{
		try
		{
			GKPatientAdjustment prescription = getLatestPrescribedAdjustment(context);
			if (prescription != null)
			{
				return MidsManager.getPatientAdjustmentDao(DatabaseHelper.getHelper(context))
					.queryBuilder().orderBy("timestampUtc", false).where()
					.isNotNull("selectedDose").and()
					.ge("timestampUtc", prescription.timestampUtc).queryForFirst();
			}
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Newest PRESCRIBED row; its timestamp is the lower bound for every current-plan query here.
	 */
	public GKPatientAdjustment getLatestPrescribedAdjustment(Context context)
	{
		try
		{
			return MidsManager.getPatientAdjustmentDao(DatabaseHelper.getHelper(context))
				.queryBuilder().orderBy("timestampUtc", false).where()
				.eq("patientAction", PatientAction.PRESCRIBED)
				.queryForFirst();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Same filter as getAllResettingAdjustments, but only the newest match is returned.
	 */
	public GKPatientAdjustment getLatestResettingAdjustment(Context context)
	{
		try
		{
			GKPatientAdjustment prescription = getLatestPrescribedAdjustment(context);
			if (prescription != null)
			{
				return MidsManager.getPatientAdjustmentDao(DatabaseHelper.getHelper(context))
					.queryBuilder().orderBy("timestampUtc", false).where()
					.ne("patientAction", PatientAction.ALERT).and()
					.eq("resetTitrationPeriod", true).and()
					.ge("timestampUtc", prescription.timestampUtc).queryForFirst();
			}
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	public GKPatientAdjustment getLatestRevision(Context context)
	{
		return getLatestAdjustmentByPatientAction(context, PatientAction.REVISED);
	}

	/**
	 * Folds program suspension into "suspended" and every started, resumed or revised state into
	 * "started"; other statuses give null.
	 */
	public String getStatusString()
	{
		GKTreatmentPlan.Status status = plan.status;
		if (status == Status.PRESCRIBED)
		{
			return "prescribed";
		}
		else if (status == Status.SUSPENDED || status == Status.SUSPENDED_BY_PROGRAM)
		{
			return "suspended";
		}
		else if (status == Status.SUSPENDED_BY_PATIENT)
		{
			return "suspended_by_patient";
		}
		else if (status == Status.STARTED || status == Status.RESUMED || status == Status.STARTED_REVISION || status == Status.REVISED)
		{
			return "started";
		}
		return null;
	}

	/**
	 * False when there is no cached plan or it has no status; otherwise the status decides.
	 */
	public boolean hasActivePlan()
	{
		if (plan != null && plan.status != null)
		{
			return plan.status.isActive();
		}
		return false;
	}

	public boolean hasPlanEnded()
	{
		if (plan != null && plan.status != null)
		{
			return plan.status.hasEnded();
		}
		return false;
	}

	public boolean isLastPlanExpirationAcked(Context context)
	{
		// With no plan stored, the last completed plan is checked below.
		if (plan != null && !hasPlanEnded() && plan.status != Status.PRESCRIBED)
		{
			return true; //an active plan should not need to be acked
		}

		// A plan that is absent, has ended, or is still PRESCRIBED falls through to the last
		// completed plan; having none counts as acknowledged.
		Entry<CompletedPlanData, List<GKPatientAdjustment>> lastCompletedPlan = getLastCompletedPlanEntry(context);
		if (lastCompletedPlan == null)
		{
			return true;
		}

		GKPatientAdjustment expirationEvent = null;
		for (GKPatientAdjustment patientAdjustment : lastCompletedPlan.getValue())
		{
			// The first match is the plan's newest end event, since its rows run newest first.
			if (patientAdjustment.patientAction == PatientAction.EXPIRED || patientAdjustment.patientAction == PatientAction.ENDED_BY_PROVIDER)
			{
				expirationEvent = patientAdjustment;
				break;
			}
		}

		if (expirationEvent != null)
		{

			// The query includes the end event's own instant and every later row, so an
			// acknowledgement recorded during a newer plan also counts.
			List<GKPatientAdjustment> adjustmentsAfterExpiration = getAdjustmentsAfterDate(context,
					expirationEvent.timestampUtc);
			if (adjustmentsAfterExpiration == null)
			{
				// A failed query reports the ending as unacknowledged.
				return false;
			}
			else
			{
				for (GKPatientAdjustment adjustment : adjustmentsAfterExpiration)
				{
					if (adjustment.patientAction == PatientAction.ACK_ENDING)
					{
						return true;
					}
				}
			}
		}
		else
		{
			// A completed plan with no EXPIRED or ENDED_BY_PROVIDER row needs no acknowledgement.
			return true;
		}

		return false;
	}

	/**
	 * The query sets no order, so with several rows not soft-deleted the database picks which one
	 * is returned; on failure the previous cached plan is kept.
	 */
	void update(Context context)
	{
		logger.d(Logging.Tags.MIDS, "Updating MidsState");
		try
		{
			this.plan = MidsManager.getTreatmentPlanDao(DatabaseHelper.getHelper(context))
				.queryBuilder().where().eq("softDeleted", false).queryForFirst();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
	}

	void clear()
	{
		// Afterwards hasActivePlan and hasPlanEnded return false until the next update.
		this.plan = null;
	}
}
