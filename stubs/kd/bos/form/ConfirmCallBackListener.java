// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.form;

/** Names the callback of a confirm box. */
public class ConfirmCallBackListener {
    private final String callBackId;

    public ConfirmCallBackListener(String callBackId) {
        this.callBackId = callBackId;
    }

    public String getCallBackId() {
        return callBackId;
    }
}
