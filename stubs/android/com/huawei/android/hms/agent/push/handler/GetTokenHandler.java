// Stand-in for HMS Agent's com.huawei.android.hms.agent.push.handler.GetTokenHandler: the result code of a
// push-token request (0 = requested; see HMSAgent's RESULT_* codes).
package com.huawei.android.hms.agent.push.handler;

public interface GetTokenHandler {

    void onResult(int rst);
}
