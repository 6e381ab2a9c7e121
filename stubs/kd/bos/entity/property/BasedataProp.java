// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.entity.property;

public class BasedataProp extends FieldProp {
}
