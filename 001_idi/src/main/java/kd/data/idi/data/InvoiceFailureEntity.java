/*
 * Pairs an image number with an invoice number to identify one invoice that failed a check.
 */
package kd.data.idi.data;

public class InvoiceFailureEntity {

  /**
   * 影像编号
   */
  private String imageNumber;

  /**
   * 发票号码
   */
  private String invoiceNo;

  public String getImageNumber() {
    return imageNumber;
  }

  public void setImageNumber(String imageNumber) {
    this.imageNumber = imageNumber;
  }

  public String getInvoiceNo() {
    return invoiceNo;
  }

  public void setInvoiceNo(String invoiceNo) {
    this.invoiceNo = invoiceNo;
  }
}
