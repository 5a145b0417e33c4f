/* Stand-in for the platform (not part of the permission module): the type of a bill entity, with its bill-number
   property. */
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    private String billNo = "billno";

    public BillEntityType(String name, String table) {
        super(name, table);
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }
}
