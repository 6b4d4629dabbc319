/*
 * Describes one line of a deduction-grade scorecard: its sequence number, the case it covers, the
 * percent deducted and a pass flag. The nested enum lists the cases and maps each one to a stored
 * code string.
 */
package kd.data.idi.data;

public class DeductionGradeConfig {
	public enum DeductionGradeItem {
		STARTCONDITION_NOTMATCH("SC_NOTMATCH"), NO_BILL("NO_BILL"), NO_MATCH_RULE("NO_MATCH_RULE"),NO_INVOICE("NO_INVOICE") ;
        
        private String type;

        DeductionGradeItem(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
        
        /**
         * Looks up by code, not by constant name. "SC_NOTMATCH" gives STARTCONDITION_NOTMATCH,
         * while "STARTCONDITION_NOTMATCH" gives null, as do null and unknown codes; the match is
         * case-sensitive.
         */
        public static DeductionGradeItem convertFromMatchType(String type) {
            if (type != null) {
                for (DeductionGradeItem e : DeductionGradeItem.values()) {
                    if (type.equals(e.type)) {
                        return e;
                    }
                }
            }
            return null;
        }
    }
	
	private int seq;
	private DeductionGradeItem item ;
	private int percent;
	/**
	 * Starts true, so a new line counts as passed until it is set otherwise.
	 */
	private boolean pass = true;
	
	public int getSeq() {
		return seq;
	}
	public void setSeq(int seq) {
		this.seq = seq;
	}
	public DeductionGradeItem getItem() {
		return item;
	}
	public void setItem(DeductionGradeItem item) {
		this.item = item;
	}

	public int getPercent() {
		return percent;
	}
	public void setPercent(int percent) {
		this.percent = percent;
	}

	public boolean isPass() {
		return pass;
	}

	public void setPass(boolean pass) {
		this.pass = pass;
	}
}
