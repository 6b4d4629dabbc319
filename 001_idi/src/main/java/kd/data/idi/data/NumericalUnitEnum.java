/*
 * Scales a number into a display unit and rounds it half up, with one constant per unit, keyed by
 * a code from "0" to "5" and carrying a display symbol. Callers look a unit up by code, then pass
 * the value and a precision to calUnitScale.
 */
package kd.data.idi.data;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;

public enum NumericalUnitEnum {

    NULL("0", ""){
        @Override
        public BigDecimal calUnitScale(BigDecimal value, int precision){
            // A precision of zero or less keeps the value and its scale as given; otherwise it
            // rounds half up, e.g. 1.255 at precision 2 gives 1.26.
            BigDecimal newValue = precision <= 0 ? value : value.setScale(precision, BigDecimal.ROUND_HALF_UP);
            return newValue;
        }
    },
    THOUSAND("1", ResManager.loadKDString("千", "NumericalUnitEnum_0", "data-idi-core")){
        @Override
        public BigDecimal calUnitScale(BigDecimal value, int precision){
            // Dividing by a power of ten always has an exact quotient, so the one-argument divide
            // cannot fail here; the scale grows by 3 to keep the requested digits, e.g. 12345 at
            // precision 2 gives 12.34500.
            BigDecimal newValue = value.divide(new BigDecimal(1000));
            int newPrecision = precision + 3;
            return newValue.setScale(newPrecision, BigDecimal.ROUND_HALF_UP);
        }
    },
    TENTHOUSAND("2", ResManager.loadKDString("万", "NumericalUnitEnum_1", "data-idi-core")){
        @Override
        public BigDecimal calUnitScale(BigDecimal value, int precision){
            // Same pattern with 10000 and 4 extra places: 12345 at precision 2 gives 1.234500.
            BigDecimal newValue = value.divide(new BigDecimal(10000));
            int newPrecision = precision + 4;
            return newValue.setScale(newPrecision, BigDecimal.ROUND_HALF_UP);
        }
    },
    HUNDREDMILLION("3", ResManager.loadKDString("亿", "NumericalUnitEnum_2", "data-idi-core")){
        @Override
        public BigDecimal calUnitScale(BigDecimal value, int precision){
            BigDecimal newValue = value.divide(new BigDecimal(100000000));
            int newPrecision = precision + 8;
            return newValue.setScale(newPrecision, BigDecimal.ROUND_HALF_UP);
        }
    },
    PERCENTAGE("4", "%"){
        @Override
        public BigDecimal calUnitScale(BigDecimal value, int precision){
            BigDecimal newValue = value.multiply(new BigDecimal(100));
            // The scale drops by 2 but never below 0: 0.1234 at precision 4 gives 12.34, and at
            // precision 1 gives 12.
            int newPrecision = precision - 2;
            return newValue.setScale(Math.max(newPrecision, 0), BigDecimal.ROUND_HALF_UP);
        }
    },
    PERMILLAGE("5", "‰"){
        @Override
        public BigDecimal calUnitScale(BigDecimal value, int precision){
            BigDecimal newValue = value.multiply(new BigDecimal(1000));
            // Same with 1000 and 3 fewer places: 0.01234 at precision 5 gives 12.34.
            int newPrecision = precision - 3;
            return newValue.setScale(Math.max(newPrecision, 0), BigDecimal.ROUND_HALF_UP);
        }
    };

    private String code;

    private String name;


    NumericalUnitEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }


    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /**
     * Null and unknown codes fall back to NULL, so the result is never null.
     */
    public static NumericalUnitEnum convertFromMatchType(String code) {
        if (code == null) {
            return NULL;
        }
        for (NumericalUnitEnum e : values()) {
            if (code.equals(e.code)) {
                return e;
            }
        }

        return NULL;
    }

    public abstract BigDecimal calUnitScale(BigDecimal value, int precision);

}
