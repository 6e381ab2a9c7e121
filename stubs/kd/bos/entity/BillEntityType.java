// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    String billNo;
    String billStatus;

    public BillEntityType(String name) {
        super(name);
    }

    public String getBillNo() {
        return billNo;
    }

    public String getBillStatus() {
        return billStatus;
    }
}
