package com.priveren.ddcs.lillydevice.insulin;

/**
 * The absorption curve of a raw rate value: its three 16-bit samples, lowest first, fitted by
 * InsulinCurveFitter.
 */
class DoseCurve {
    private final long rawRate;

    DoseCurve(long rawRate) {
        this.rawRate = rawRate;
    }

    Coefficients solve() {
        return InsulinCurveFitter.fit(rawRate & 0xFFFF, (rawRate >> 16) & 0xFFFF, (rawRate >> 32) & 0xFFFF);
    }
}
