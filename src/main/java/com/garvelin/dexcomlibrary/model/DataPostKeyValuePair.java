package com.garvelin.dexcomlibrary.model;

/**
 * Used to save a key value pair for sending data
 */
public class DataPostKeyValuePair
{

    @DatabasePrimaryKey @DatabaseColumn( "sequence_number" )
    private Long m_sequenceNumber;
    @DatabaseColumn( "post_json" )
    private String m_postJSON;


    private DataPostKeyValuePair()
    {
        // For deserialization
    }


    /**
     * The sequence number is the primary key, so each stored post needs a distinct one.
     */
    public DataPostKeyValuePair( long sequenceNumber, String postJSON )
    {
        m_sequenceNumber = sequenceNumber;
        m_postJSON = postJSON;
    }


    public String getPostJSON()
    {
        return m_postJSON;
    }
}
