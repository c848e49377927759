/*
 * Maps int codes to medication constants with camel-case descriptions. Codes 23, 24 and 25 are
 * each shared by two constants that also share a description, so neither a code nor a description
 * tells the two apart. dialUnitsMultiplier feeds GlucoseReading.convert, and getMedicationId sorts
 * a medication into an InsulinType.
 */
package app.insulin;

public enum MedicationType {
    STERILE_ISOTONIC_SOLUTION(0, "sterileIsotonicSolution"),
    GLUCAGON(1, "glucagon"),
    HUMALOGU_100(2, "humalogU100"),
    HUMALOGU_200(3, "humalogU200"),
    HUMALOGMIX_5050(4, "humalogMix5050"),
    HUMALOGMIX_7525(5, "humalogMix7525"),
    HUMALOGRU_100(6, "humalogRU100"),
    HUMALOGRU_500(7, "humalogRU500"),
    HUMULINMIX_7030(8, "humulinMix7030"),
    HUMULINN(9, "humulinN"),
    BASAGLARU_100(10, "basaglarU100"),
    TRULICITY(11, "trulicity"),

    HUMALOG_U100_JUNIOR_KWIK_PEN(12, "humalogU100JuniorKwikPen"),
    HUMALOG_U100_LUXURA_HD(13, "humalogU100LuxuraHD"),
    ADMELOG(14, "admelog"),
    APIDRA(15, "apidra"),
    INSULIN_LISPRO_INJECTION(16, "insulinLisproInjection"),
    LANTUS(17, "lantus"),
    LEVEMIR(18, "levemir"),
    NOVOLOG(19, "novolog"),
    TRESIBAU100(20, "tresibau100"),
    TRESIBAU200(21, "tresibau200"),
    TOUJEO(22, "toujeo"),

    LYUMJEV_U100(23, "lyumjevU100"),
    ULTRA_RAPID_LISPRO_U100(23, "lyumjevU100"), //Alias for item 23.

    LYUMJEV_U200(24, "lyumjevU200"),
    ULTRA_RAPID_LISPRO_U200(24, "lyumjevU200"), //Alias for item 24.

    LYUMJEV_JUNIOR_KWIK_PEN(25, "lyumjevJuniorKwikPen"),
    ULTRA_RAPID_LISPRO_JUNIOR_KWIK_PEN(25, "lyumjevJuniorKwikPen"), //Alias for item 25.

    UNIDENTIFIED(65535, "unidentified");

    private final int value;
    private final String description;

    private MedicationType(int value, String description) {
        this.value=value;
        this.description=description;
    }

    /**
     * Scans in declaration order and returns the first match, so a shared code resolves to the
     * first-declared constant: getInstance(23) gives LYUMJEV_U100, never ULTRA_RAPID_LISPRO_U100,
     * and an unknown code gives null.
     */
    public static MedicationType getInstance(int value) {
        for(MedicationType id: MedicationType.values()) {
            if(id.getValue()==value) {
                return id;
            }
        }
        return null;
    }

    public static MedicationType getVendorMedicationId(long vendorId, DoseRecord i) {
        return null;
    }

    /**
     * Descriptions are compared case-insensitively, and because aliases share descriptions the
     * ULTRA_RAPID_LISPRO_JUNIOR_KWIK_PEN test also matches LYUMJEV_JUNIOR_KWIK_PEN. Those two and
     * the two Humalog U100 pens return 0.5, halving a raw 7 to 3.5 in convert; every other
     * constant returns 1.0.
     */
    public float dialUnitsMultiplier() {
        if(getDescription().equalsIgnoreCase(HUMALOG_U100_JUNIOR_KWIK_PEN.getDescription())||
                getDescription().equalsIgnoreCase(HUMALOG_U100_LUXURA_HD.getDescription())||
                getDescription().equalsIgnoreCase(ULTRA_RAPID_LISPRO_JUNIOR_KWIK_PEN.getDescription())) {
            return 0.5f;
        }
        return 1.0f;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Classifies the argument and never reads this. STERILE_ISOTONIC_SOLUTION, GLUCAGON, TRULICITY
     * and UNIDENTIFIED match no case and return null, a null argument makes the switch throw
     * NullPointerException, and each alias gets the same result as its pair.
     */
    public InsulinType getMedicationId(MedicationType medicationType) {
        switch (medicationType) {
            case HUMALOGU_100:
            case HUMALOG_U100_LUXURA_HD:
            case HUMALOG_U100_JUNIOR_KWIK_PEN:
            case HUMALOGU_200:
            case ADMELOG:
            case APIDRA:
            case INSULIN_LISPRO_INJECTION:
            case NOVOLOG:

            case LYUMJEV_U100:
            case LYUMJEV_U200:
            case LYUMJEV_JUNIOR_KWIK_PEN:

            case ULTRA_RAPID_LISPRO_U100:
            case ULTRA_RAPID_LISPRO_U200:
            case ULTRA_RAPID_LISPRO_JUNIOR_KWIK_PEN:
                return InsulinType.RAPID_ACTING_INSULIN;
            case HUMALOGRU_500:
            case HUMALOGRU_100:
                return InsulinType.SHORT_ACTING_INSULIN;
            case HUMULINN:
                return InsulinType.INTERMEDIATE_ACTING_INSULIN;
            case BASAGLARU_100:
            case LANTUS:
            case LEVEMIR:
            case TOUJEO:
            case TRESIBAU200:
            case TRESIBAU100:
                return InsulinType.LONG_ACTING_INSULIN;
            case HUMALOGMIX_7525:
            case HUMALOGMIX_5050:
            case HUMULINMIX_7030:
                return InsulinType.PRE_MIXED_INSULIN;
        }

        return null;
    }

    public int getValue() {
        return value;
    }
}
