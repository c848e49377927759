/*
 * Holds program enrollment data that Gson maps from JSON: a last-updated string at the top level
 * and a nested ProgramInfo object whose fields are all strings. Each getter reads through to the
 * nested object, which both constructors create, so an instance built in code starts with a
 * non-null ProgramInfo. isEnrolled decides enrollment from the participant ID and start date
 * alone.
 */
package com.garvelin.dexcomlibrary.model;

import com.google.gson.annotations.SerializedName;

public class GpllcProgramInfo {
    /**
     * Kept as the raw string; no date parsing happens in this class.
     */
    @SerializedName("LastTimeUpdated")
    String m_lastUpdateDate;

    @SerializedName("programInfo")
    ProgramInfo m_programInfo;

    /**
     * No-arg constructor that Gson can use; creating ProgramInfo here means the getters return
     * null rather than throwing when the JSON has no programInfo key.
     */
    public GpllcProgramInfo() {
        m_programInfo = new ProgramInfo();
    }

    /**
     * Each getter dereferences m_programInfo without a check and would throw if it were null; only
     * isEnrolled guards against that.
     */
    public String getCgmProgramEndDate() {
        return m_programInfo.cgmProgramEndDate;
    }

    public String getCgmProgramStartDate() {
        return m_programInfo.cgmProgramStartDate;
    }

    public String getCohortId() {
        return m_programInfo.cohortId;
    }

    public String getCohortType() {
        return m_programInfo.cohortType;
    }

    public String getGpllcChatToken() {
        return m_programInfo.gpllcChatToken;
    }

    public String getGpllcChatTokenExpiration() {
        return m_programInfo.gpllcChatTokenExpiration;
    }

    public String getParticipantEndDate() {
        return m_programInfo.participantEndDate;
    }

    public String getParticipantId() {
        return m_programInfo.participantId;
    }

    public String getParticipantStartDate() {
        return m_programInfo.participantStartDate;
    }

    public String getParticipantType() {
        return m_programInfo.participantType;
    }

    public String getProgramId() {
        return m_programInfo.programId;
    }

    public String getProgramName() {
        return m_programInfo.programName;
    }

    public String getTransmitterId() {
        return m_programInfo.transmitterId;
    }

    /**
     * Nested holder whose field names match the JSON keys under programInfo; the dates and the
     * token expiration stay unparsed strings.
     */
    static class ProgramInfo {

        @SerializedName("programId")
        String programId;

        @SerializedName("programName")
        String programName;

        @SerializedName("participantId")
        String participantId;

        @SerializedName("participantType")
        String participantType;

        @SerializedName("cohortId")
        String cohortId;

        @SerializedName("cohortType")
        String cohortType;

        @SerializedName("cgmProgramStartDate")
        String cgmProgramStartDate;

        @SerializedName("cgmProgramEndDate")
        String cgmProgramEndDate;

        @SerializedName("participantStartDate")
        String participantStartDate;

        @SerializedName("participantEndDate")
        String participantEndDate;

        @SerializedName("transmitterId")
        String transmitterId;

        @SerializedName("gpllcChatToken")
        String gpllcChatToken;

        @SerializedName("gpllcChatTokenExpiration")
        String gpllcChatTokenExpiration;

    }

    /**
     * Builds the same shape that deserialization produces, for creating an instance in code; each
     * argument maps directly onto the nested field of the same name.
     */
    public GpllcProgramInfo(String lastUpdated,
                            String programId,
                            String programName,
                            String participantId,
                            String participantType,
                            String cohortId,
                            String cohortType,
                            String cgmProgramStartDate,
                            String cgmProgramEndDate,
                            String participantStartDate,
                            String participantEndDate,
                            String transmitterId,
                            String gpllcChatToken,
                            String gpllcChatTokenExpiration) {

        m_programInfo = new ProgramInfo();
        this.m_lastUpdateDate = lastUpdated;

        m_programInfo.programId = programId;
        m_programInfo.programName = programName;
        m_programInfo.participantId = participantId;
        m_programInfo.participantType = participantType;
        m_programInfo.cohortId = cohortId;
        m_programInfo.cohortType = cohortType;
        m_programInfo.cgmProgramStartDate = cgmProgramStartDate;
        m_programInfo.cgmProgramEndDate = cgmProgramEndDate;
        m_programInfo.participantStartDate = participantStartDate;
        m_programInfo.participantEndDate = participantEndDate;
        m_programInfo.transmitterId = transmitterId;
        m_programInfo.gpllcChatToken = gpllcChatToken;
        m_programInfo.gpllcChatTokenExpiration = gpllcChatTokenExpiration;
    }

    public String getLastUpdateDate() {
        return m_lastUpdateDate;
    }
    /**
     * Enrolled means participantId and participantStartDate are both non-null and non-empty; an
     * empty string for either gives false. End dates and program or cohort fields are not
     * consulted, so an entry with a participantEndDate still counts as enrolled.
     */
    public boolean isEnrolled() {
        return (m_programInfo != null &&
                m_programInfo.participantId != null &&
                m_programInfo.participantId.length() > 0 &&
                m_programInfo.participantStartDate != null &&
                m_programInfo.participantStartDate.length() > 0);
    }

}
