// Stand-in for the host platform: bill status letters (C = audited); a status field holds the letter.
package kd.bos.entity.validate;

public enum BillStatus {
    C
}
