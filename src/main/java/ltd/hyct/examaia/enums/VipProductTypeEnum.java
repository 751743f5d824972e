/*
 * Five plain constants naming VIP product types; they carry no fields or methods.
 */
package ltd.hyct.examaia.enums;

public enum VipProductTypeEnum {
    DISCOUNT,
    MONTH,
    QUARTER,
    SEMESTER,
    YEAR
;
}
