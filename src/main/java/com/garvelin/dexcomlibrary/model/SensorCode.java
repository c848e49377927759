package com.garvelin.dexcomlibrary.model;

/**
 * Wraps a four-character sensor code and holds static checks for the 27-character bar code that
 * carries one.
 */
public class SensorCode
{

	/**
	 * isValidSensorCode rejects this value, so it can mark "no code" without being mistaken for a
	 * real code.
	 */
	public final static String NO_CODE_ENTERED = "0000";
	private String m_sensorCode;

	public SensorCode(String code)
	{
		m_sensorCode = code;
	}

	/**
	 * Indices 13 to 19. Per isValidBarCode, 13 to 18 are digits and 19 is a letter, so the result
	 * ends in a letter. The caller must pass a bar code of at least 20 characters or substring
	 * throws.
	 */
	static public String extractIDNumberFromBarCode(String barCode)
	{
		// The 7 characters starting from index 13.
		return barCode.substring(13, 20);
	}

	/**
	 * Indices 2 to 10, inside the digit-only span that isValidBarCode checks.
	 */
	static public String extractLotNumberFromBarCode(String barCode)
	{
		// The 9 digits starting from index 2.
		return barCode.substring(2, 11);
	}

	/**
	 * For a valid 27-character bar code this is indices 23 to 26. Indices 20 to 22 are never
	 * checked.
	 */
	public static String extractSensorCodeFromBarCode(String barCode)
	{
		// The sensor code is the last four characters
		return barCode.substring(barCode.length() - 4, barCode.length());
	}

	/**
	 * barCode must not be null. Length is checked first so the charAt calls below cannot go out of
	 * range.
	 */
	public static boolean isValidBarCode(String barCode)
	{
		if (barCode.length() != 27)
		{
			return false;
		}

		// Check that the first 19 characters are digits
		for (int i = 0; i < 19; i++)
		{
			if (!Character.isDigit(barCode.charAt(i)))
			{
				return false;
			}
		}

		// Check that the character at index 19 is alphabetic
		if (!Character.isAlphabetic(barCode.charAt(19)))
		{
			return false;
		}

		// Finally check that the 4 digit sensor code is valid
		String sensorCode = extractSensorCodeFromBarCode(barCode);

		return isValidSensorCode(sensorCode);
	}

	/**
	 * Only the codes listed below are accepted. Anything else, including NO_CODE_ENTERED, returns
	 * false.
	 */
	static public boolean isValidSensorCode(String sensorCode)
	{
		switch(sensorCode) {
			case "5915":
			case "5917":
			case "5931":
			case "5937":
			case "5951":
			case "5955":
			case "9117":
			case "9159":
			case "9311":
			case "9371":
			case "9515":
			case "9551":
			case "9577":
			case "9713":
			case "7171":
				return true;
		}

		return false;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof SensorCode))
		{
			return false;
		}

		// Two codes are equal when their strings match exactly, and hashCode uses the same string.
		return ((SensorCode) o).m_sensorCode.equals(m_sensorCode);
	}

	@Override
	public int hashCode()
	{
		return m_sensorCode.hashCode();
	}

	public String getSensorCode()
	{
		return m_sensorCode;
	}

	@Override
	public String toString()
	{
		return m_sensorCode;
	}

}
