// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.bill;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

/** Base of a custom web API: the host calls doCustomService with the request parameters. */
public abstract class AbstractBillWebApiPlugin {

    public abstract ApiResult doCustomService(Map<String, Object> params);
}
