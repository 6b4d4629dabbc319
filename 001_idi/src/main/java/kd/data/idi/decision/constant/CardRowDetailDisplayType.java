/*
 * Maps each style for showing a card row's detail to its fixed integer code: 0, 1 or 2.
 */
package kd.data.idi.decision.constant;

public enum CardRowDetailDisplayType {
    
    HOVER(0), FOLD(1), TABLE(2);
    
    private int type;
    
    private CardRowDetailDisplayType(int type) {
        this.type = type;
    }
    
    public int getType() {
        return type;
    }
}
