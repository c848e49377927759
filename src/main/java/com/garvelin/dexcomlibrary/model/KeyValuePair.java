/*
 * String key and value stored as one database row keyed by the key. toString renders both fields
 * as pretty-printed JSON, building a new Gson on each call.
 */
package com.garvelin.dexcomlibrary.model;

import com.google.gson.GsonBuilder;

/**
 * Key-Value Pair persisted in the database.
 */
public class KeyValuePair
{
    @DatabasePrimaryKey
    @DatabaseColumn("key")
    private String m_key;

    @DatabaseColumn("value")
    private String m_value;

    @Override
    public String toString()
    {
        return new GsonBuilder().setPrettyPrinting().create().toJson(this);
    }

    public KeyValuePair(String key, String value)
    {
        m_key = key;
        m_value = value;
    }

    public String getKey()
    {
        return m_key;
    }

    public String getValue()
    {
        return m_value;
    }

    private KeyValuePair()
    {

    }
}
