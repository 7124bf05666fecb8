// Stand-in for HMS Agent's com.huawei.android.hms.agent.common.handler.ConnectHandler: the result of connecting
// to the HMS service (0 = connected; see HMSAgent's RESULT_* codes).
package com.huawei.android.hms.agent.common.handler;

public interface ConnectHandler {

    void onConnect(int rst);
}
