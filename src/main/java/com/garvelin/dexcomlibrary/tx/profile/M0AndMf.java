/*
 * Maps a four-digit sensor code string to a pair of whole numbers, M0 and Mf, which are fixed at
 * construction and reported multiplied by 100. Only the fifteen listed codes are accepted. Any
 * other code throws InvalidSensorCodeException, and a null code throws NullPointerException from
 * the string switch.
 */
package com.garvelin.dexcomlibrary.tx.profile;

public class M0AndMf {
	
	private int m0;
	private int mf;
	
	/**
	 * Matching is by exact string equality, so " 5915" or "05915" fall through to the default
	 * case.
	 */
	public M0AndMf(String sensorCode) {
		switch (sensorCode) {
			case "5915":
                    m0 = 31;
                    mf = 36;
                    break;
            case "5917":
                    m0 = 30;
                    mf = 35;
                    break;
            case "5931":
                    m0 = 29;
                    mf = 34;
                    break;
            case "5937":
                    m0 = 28;
                    mf = 33;
                    break;
            case "5951":
                    m0 = 31;
                    mf = 35;
                    break;
            case "5955":
                    m0 = 30;
                    mf = 34;
                    break;
            case "7171":
                    m0 = 27;
                    mf = 33;
                    break;
            case "9117":
                    m0 = 27;
                    mf = 32;
                    break;
            case "9159":
                    m0 = 26;
                    mf = 32;
                    break;
            case "9311":
                    m0 = 26;
                    mf = 31;
                    break;
            case "9371":
                    m0 = 25;
                    mf = 31;
                    break;
            case "9515":
                    m0 = 25;
                    mf = 30;
                    break;
            case "9551":
                    m0 = 24;
                    mf = 30;
                    break;
            case "9577":
                    m0 = 24;
                    mf = 29;
                    break;
            case "9713":
                    m0 = 23;
                    mf = 29;
                    break;
            default:
                throw new InvalidSensorCodeException(
                                "Attempted to find M0 and Mf for invalid Sensor Code: " + sensorCode);
   
		}
	}
	
	/**
	 * The value is scaled by 100 on each call. For code "5915" the fields hold 31 and 36, so getM0
	 * returns 3100 and getMf returns 3600.
	 */
	public int getM0() {
		return this.m0 * 100;
	}
	
	public int getMf() {
		return this.mf * 100;
	}
	
}
