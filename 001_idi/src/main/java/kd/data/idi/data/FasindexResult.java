/*
 * Carries the output of an indicator run: a title plus a list of card entries, each holding a
 * value, its value kind and the dimension rows that locate it. The clone methods of the card and
 * row types let callers copy a card's dimension rows before changing them.
 */
package kd.data.idi.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：
 * 指标执行返回结果
 */
public class FasindexResult {

    private String title;
    private List<FasindexCardDataResult> cardData;

    public FasindexResult(){}

    public FasindexResult(String title, List<FasindexCardDataResult> cardData) {
        this.title = title;
        this.cardData = cardData;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<FasindexCardDataResult> getCardData() {
        return cardData;
    }

    public void setCardData(List<FasindexCardDataResult> cardData) {
        this.cardData = cardData;
    }

    public static class FasindexCardDataResult {
        private Object value;
        private List<FasindexRow> dimension;
        private FasindexConfig.ValueTypeEnum valueType;

        public FasindexCardDataResult(){}

        public FasindexCardDataResult(Object value, List<FasindexRow> dimension) {
            this.value = value;
            this.dimension = dimension;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        public List<FasindexRow> getDimension() {
            return dimension;
        }

        public void setDimension(List<FasindexRow> dimension) {
            this.dimension = dimension;
        }

        public FasindexConfig.ValueTypeEnum getValueType() {
            return valueType;
        }

        public void setValueType(FasindexConfig.ValueTypeEnum valueType) {
            this.valueType = valueType;
        }

        /**
         * Builds a new card and fills its dimension list with a clone of each row, so editing the
         * copy's rows leaves this card's rows unchanged; dimension must be non-null or the size
         * call throws NullPointerException.
         */
        @Override
        public FasindexCardDataResult clone() {
            FasindexCardDataResult copyResult = new FasindexCardDataResult();
            List<FasindexRow> newdimension = new ArrayList<>(dimension.size());
            for (FasindexRow fasindexRow : dimension) {
                newdimension.add( fasindexRow.clone() );
            }
            copyResult.dimension=newdimension;
            return copyResult;
        }
    }

    public static class FasindexRow {
        /**
         * These public fields are read and written directly; dimensionId is a boxed Long and may
         * be null.
         */
        public Long dimensionId;
        public Object displayDimension;

        public Object value;

        @Override
        public FasindexRow clone() {
            // Copies the three field references, so the value and displayDimension objects
            // themselves are shared with the source row.
            FasindexRow newRow = new FasindexRow();
            newRow.dimensionId = dimensionId;
            newRow.displayDimension = displayDimension;
            newRow.value = value;
            return newRow;
        }
    }

}
