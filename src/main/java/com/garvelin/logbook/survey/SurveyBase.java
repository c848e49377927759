/*
 * Empty abstract base type with no members or behaviour.
 */
package com.garvelin.logbook.survey;

public abstract class SurveyBase
{
}
