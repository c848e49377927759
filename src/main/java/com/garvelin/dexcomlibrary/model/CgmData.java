/*
 * Wraps a list of glucose values, kept by reference, and prints it as "{ glucose=" followed by the
 * list's own text and a closing brace.
 */
package com.garvelin.dexcomlibrary.model;

import java.util.List;

public class CgmData
{
    private List<Glucose> m_glucoseValues;


    public CgmData( final List<Glucose> glucoseValues )
    {
        m_glucoseValues = glucoseValues;
    }


    public List<Glucose> getGlucoseValues()
    {
        return m_glucoseValues;
    }


    @Override
    public String toString()
    {
        String result = "{ glucose=" + m_glucoseValues;
        result += " }";
        return result;
    }


}
