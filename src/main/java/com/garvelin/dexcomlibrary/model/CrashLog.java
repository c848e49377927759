/*
 * Captures a crash as a database row keyed by the time it was recorded: the exception message, a
 * numbered stack trace covering its cause chain, the app version and the stacks of other threads.
 * The constructor does all the work at once, so neither the Throwable nor the threads are stored.
 */
package com.garvelin.dexcomlibrary.model;

import com.garvelin.dexcomlibrary.time.SystemTime;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Set;

public class CrashLog
{
    @DatabasePrimaryKey @DatabaseColumn( "recorded_time_stamp" )
    private SystemTime m_recordedTimeStamp;
    @DatabaseColumn( "message" )
    private String m_message;
    @DatabaseColumn( "stack_trace" )
    private String m_stackTrace;
    @DatabaseColumn( "app_version" )
    private String m_appVersion;
    @DatabaseColumn( "other_threads" )
    private String m_otherThreads;


    private CrashLog()
    {
        // For deserialization
    }


    public String getStackTrace()
    {
        return m_stackTrace;
    }


    @Override
		 public String toString()
    {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        return gson.toJson( this );
    }


    public CrashLog( Throwable e, String appVersion, Set<Thread> threads )
    {
        m_message = e.getMessage();
        m_stackTrace = getStackTrace( e, 0 );
        m_recordedTimeStamp = SystemTime.getCurrentSystemTime();
        m_appVersion = appVersion;

        // Each thread's frames become one string with one frame per line; threads with an empty
        // stack are skipped, and the strings are stored as a pretty-printed JSON array.
        Thread[] allThreads = threads.toArray( new Thread[threads.size()] );
        ArrayList<String> traces = new ArrayList<String>();
        for ( Thread thread : allThreads )
        {
            StackTraceElement[] stack = thread.getStackTrace();
            StringBuilder builder = new StringBuilder();
            for ( StackTraceElement element : stack )
            {
                builder.append( element );
                builder.append( "\n" );
            }
            if ( builder.length() != 0 )
            {
                traces.add( builder.toString() );
            }
        }
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        m_otherThreads = gson.toJson( traces );
    }


    /**
     * Recurses into the cause first, so the deepest cause is written first and the thrown
     * exception last. With e wrapping cause c, the result is Exception 1 for c, a blank line, then
     * Exception 0 for e. Each frame is written as (index) class.method:line.
     */
    private String getStackTrace( Throwable e, int depth )
    {
        StringBuilder builder = new StringBuilder();
        Throwable cause = e.getCause();
        if ( cause != null )
        {
            builder.append( getStackTrace( cause, depth + 1 ) );
            builder.append( "\n" );
        }
        StackTraceElement[] stack = e.getStackTrace();
        builder.append( "Exception " );
        builder.append( depth );
        builder.append( ": " );
        // Appending the Class object writes its toString, so the text reads "class" followed by
        // the full class name.
        builder.append( e.getClass() );
        builder.append( ": " );
        for ( int i = 0 ; i < stack.length ; ++i )
        {
            builder.append( "(" );
            builder.append( i );
            builder.append( ") " );
            builder.append( stack[i].getClassName() );
            builder.append( "." );
            builder.append( stack[i].getMethodName() );
            builder.append( ":" );
            builder.append( stack[i].getLineNumber() );
            builder.append( "\n" );
        }
        return builder.toString();
    }


    public String getAppVersion()
    {
        return m_appVersion;
    }


    public String getMessage()
    {
        return m_message;
    }


    public String getOtherThreads()
    {
        return m_otherThreads;
    }


    public SystemTime getRecordedTimeStamp()
    {
        return m_recordedTimeStamp;
    }


}
