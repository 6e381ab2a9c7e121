// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.form.control;

/** A control showing HTML. */
public class Html extends Control {
    private String content;

    public void setConent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
